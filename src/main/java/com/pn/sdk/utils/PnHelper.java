/*
 * Small UI helpers: a time-based repeat-click guard shared through one static timestamp, lookups
 * of resources by name, and toasts posted to the main thread. getStringByLanguage builds Resources
 * for a requested locale and resolves the string name against the package's resource ids.
 * showToast hands the text to PnMessage on the main thread.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pn.sdk.application.PnApplication;

import java.util.Locale;

public class PnHelper {
    private static final String TAG = "SDK XDHelper";
    private static final int SPACE_TIME= 500;// 设置重复点击时间
    /**
     * Time of the latest isDoubleClick call in milliseconds, shared by all callers;
     * initLastClickTime sets it back to 0 so the next click is not treated as a repeat.
     */
    private static long lastClickTime;

    public static void initLastClickTime(){
        lastClickTime = 0;
    }

    /**
     * 判断是否重复点击
     * */
    public static synchronized boolean  isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        boolean doubleClick;
        // Clicks 400 ms apart give 400, which is not above 500, so the result is true; clicks
        // exactly 500 ms apart also count as a repeat. The timestamp is updated on every call, so
        // a steady stream of fast taps keeps returning true.
        if (currentTime - lastClickTime > SPACE_TIME) {
            doubleClick = false;
        }else{
            doubleClick = true;
        }
        lastClickTime = currentTime;
        return doubleClick;
    }

    /**
     * 获取指定语言的字符串资源
     * @param activity
     * @param id  string 资源名
     * @param lan
     * @return
     */
    public static String getStringByLanguage(Activity activity,String id, String lan){
        Locale locale = LocaleConfigurationWrapper.getLocale(lan);
        Resources resources = LocaleConfigurationWrapper.getLocaleResource(activity, locale);
        // A name with no matching resource gives id 0, and getString then throws
        // Resources.NotFoundException.
        return resources.getString(PnHelper.getIdentifier(activity, id, "string"));
    }

    public static String getStringByLanguage(Context activity,String id, String lan){
        Locale locale = LocaleConfigurationWrapper.getLocale(lan);
        Resources resources = LocaleConfigurationWrapper.getLocaleResource(activity, locale);
        return resources.getString(PnHelper.getIdentifier(activity, id, "string"));
    }
    /**
     * 获取资源中id
     * @param name
     * @param defType
     * @return
     */
    public static int getIdentifier(String name, String defType) {
        return PnApplication.mPnApplication.getResources().getIdentifier(name, defType, PnApplication.mPnApplication.getPackageName());
    }


    /**
     * 获取资源中id
     * @param name
     * @param defType
     * @return
     */
    public static int getIdentifier(Context ctx, String name, String defType) {
        return ctx.getApplicationContext().getResources().getIdentifier(name, defType, ctx.getPackageName());
    }

    private static void showToast(final String msg, final int duration) {
        PnLog.d(TAG, "showToast msg: " + msg);
        // getMainExecutor exists from API 28. Older versions post through a Handler on the main
        // Looper, since a Toast needs a thread with a Looper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PnApplication.mPnApplication.getMainExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    PnMessage.showMessage(msg, duration);
                }
            });
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    PnMessage.showMessage(msg, duration);
                }
            });
        }
    }

    public static void showToast(final String msg) {
      showToast(msg,Toast.LENGTH_SHORT);
    }
}
