/*
 * Static methods relay requests to the MainActivity in mainActivity, mostly by posting lambdas to
 * a main-looper Handler so that UI work runs on the main thread. Results go back to the script as
 * JavaScript source strings run through ConchJNI.RunJS. JSON arguments are usually parsed before
 * posting, so a parse error is caught and reported through SentryUtils on the calling thread and
 * nothing is posted. Callback methods take a function name and call it with one escaped,
 * single-quoted JSON string.
 */
package main;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import eldetia.game.browser.ConchJNI;

import main.model.ClientInfo;
import main.model.DeviceInfo;
import main.model.JsStack;
import main.model.ReportInfo;
import main.utils.AppUtils;
import main.utils.SentryUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class JSBridge {

    private static final String LOG_TAG = JSBridge.class.getSimpleName();

    /**
     * Bound to the main looper, so posted tasks run one by one on the UI thread in the order
     * posted.
     */
    public final static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null until assigned. Posted lambdas read it when they run, not when they are posted.
     */
    public static MainActivity mainActivity = null;

    public static void runJavascript(String method) {
        // The whole string is run as source, and no result comes back.
        ConchJNI.RunJS(method);
    }

    /**
     * 转义后可放入JavaScript单引号字符串
     */
    static String escapeJs(String value) {
        if (value == null) {
            // Null stays null, and when formatted into a quoted call it becomes the text null.
            return null;
        }
        // Backslashes are replaced first so that the backslashes added for quotes and line breaks
        // are not doubled again. For example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public static void login() {
        handler.post(() -> mainActivity.login());
    }

    public static void logout() {
        handler.post(() -> mainActivity.logout());
    }

    public static void submitRoleData(final String data) {
        Log.d(LOG_TAG, "submitRoleData:" + data);
        handler.post(() -> mainActivity.submitRoleData(data));
    }

    public static void deviceInfo(final String callback) {
        handler.post(() -> {
            try {
                // The callback name is joined in unescaped, giving cb('{...}'). A failure to
                // collect or serialize the data is reported instead of escaping the Handler task.
                runJavascript(callback + "('" + escapeJs(JSON.toJSONString(DeviceInfo.deviceInfo(mainActivity))) + "')");
            } catch (Exception e) {
                SentryUtils.captureException(e);
            }
        });
    }

    public static void clientInfo(final String callback) {
        handler.post(() -> {
            try {
                runJavascript(callback + "('" + escapeJs(JSON.toJSONString(ClientInfo.clientInfo(mainActivity))) + "')");
            } catch (Exception e) {
                SentryUtils.captureException(e);
            }
        });
    }

    public static void captureException(final String data) {
        Log.d(LOG_TAG, "captureException:" + data);
        // Runs on the caller's thread without posting, and fastjson parse errors are not caught
        // here.
        SentryUtils.captureJavaScriptError(JSON.parseObject(data, JsStack.class));
    }

    public static void hideSplash() {
        handler.post(() -> {
            // Splash updates are skipped when the activity has no splash dialog.
            if (mainActivity.getSplashDialog() != null) {
                mainActivity.getSplashDialog().dismissSplash();
            }
        });
    }

    /**
     * 设置tips字体颜色
     * @param color #ff00ff
     */
    public static void setFontColor(final String color) {
        handler.post(() -> {
            if (mainActivity.getSplashDialog() != null) {
                // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB, and the string is
                // parsed only when the task runs.
                mainActivity.getSplashDialog().setFontColor(Color.parseColor(color));
            }
        });
    }

    /**
     * 设置tips
     * @param tips JSONArray<String>
     */
    public static void setTips(final JSONArray tips) {
        handler.post(() -> {
            if (mainActivity.getSplashDialog() != null) {
                try {
                    // The array is copied in order. Any JSONException drops the whole update and
                    // is reported.
                    String[] rows = new String[tips.length()];
                    for (int i = 0; i < tips.length(); i++) {
                        rows[i] = tips.getString(i);
                    }
                    mainActivity.getSplashDialog().setTips(rows);
                } catch (JSONException e) {
                    SentryUtils.captureException(e);
                }
            }
        });
    }

    /**
     * 设置背景色
     * @param color #ffffff
     */
    public static void bgColor(final String color) {
        handler.post(() -> {
            if (mainActivity.getSplashDialog() != null) {
                mainActivity.getSplashDialog().setBackgroundColor(Color.parseColor(color));
            }
        });
    }

    /**
     * 加载百分比
     * @param loading 百分比
     */
    public static void loading(final double loading) {
        handler.post(() -> {
            if (mainActivity.getSplashDialog() != null) {
                // The cast truncates, so 99.9 shows as 99.
                mainActivity.getSplashDialog().setPercent((int) loading);
            }
        });
    }

    /**
     * 是否显示文本信息
     * @param show true: show, false: hide
     */
    public static void showTextInfo(final boolean show) {
        handler.post(() -> {
            if (mainActivity.getSplashDialog() != null) {
                mainActivity.getSplashDialog().showTextInfo(show);
            }
        });
    }

    public static void showNetworkAlert() {
        handler.post(() -> {
            // The check is on the splash dialog but the alert comes from the activity, so the
            // alert appears only while a splash dialog exists.
            if (mainActivity.getSplashDialog() != null) {
                mainActivity.showNetworkAlert();
            }
        });
    }

    public static void pay(final String billInfo) {
        handler.post(() -> mainActivity.pay(billInfo));
    }

    public static void appReview(final String reportInfo) {
        Log.d(LOG_TAG, "appReview:" + reportInfo);
        try {
            // Parsed before posting, so malformed JSON is reported here and appReview is never
            // called.
            final ReportInfo info = JSON.parseObject(reportInfo, ReportInfo.class);
            handler.post(() -> mainActivity.appReview(info));
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    public static void showUserCenter(final String option) {
        try {
            // The same ReportInfo parsing as appReview, with the same failure behaviour.
            final ReportInfo info = JSON.parseObject(option, ReportInfo.class);
            handler.post(() -> mainActivity.showUserCenter(info));
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    public static void switchAccount() {
        handler.post(() -> mainActivity.switchAccount());
    }

    public static void showFeedbackView(final String option) {
        Log.d(LOG_TAG, "showFeedbackView:" + option);
        try {
            final ReportInfo info = JSON.parseObject(option, ReportInfo.class);
            handler.post(() -> mainActivity.showFeedbackView(info));
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    public static void showUserCertView() {
        handler.post(() -> mainActivity.showUserCertView());
    }

    public static void loadFinish() {
        // The script's load-finished signal maps to loadReady on the activity.
        handler.post(() -> mainActivity.loadReady());
    }

    public static void logger(final String message) {
        Log.i(LOG_TAG, message);
    }

    /**
     * 页面开始-空实现
     * @param value 页面名称
     */
    public static void onPageStart(final String value) {
        // Only logs; no page tracking happens.
        Log.d(LOG_TAG, "onPageStart:" + value);
    }

    /**
     * 页面结束-空实现
     * @param value 页面名称
     */
    public static void onPageEnd(final String value) {
        Log.d(LOG_TAG, "onPageEnd:" + value);
    }

    /**
     * 自定义事件统计-空实现
     */
    public static void onEvent(final String data) {
        Log.d(LOG_TAG, "onEvent:" + data);
    }

    /**
     * 通用统计事件-空实现
     */
    public static void onPlayerLogin(final String playerId) {
        Log.d(LOG_TAG, "onPlayerLogin:" + playerId);
    }

    /**
     * 通用统计事件，退出登录 空实现，退出登录
     */
    public static void onPlayerLogout() {
        Log.d(LOG_TAG, "onPlayerLogout");
    }

    /**
     * 检查登录状态
     */
    public static void isLogging(final String callback) {
        Log.d(LOG_TAG, "isLogging:" + callback);
        try {
            // Runs at once on the caller's thread. The boolean goes in unquoted, for example
            // cb(true).
            runJavascript(callback + "(" + mainActivity.isLogging() + ")");
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    /**
     * 屏幕是否常亮
     * @param val true, false
     */
    public static void screenOn(final String val) {
        Log.d(LOG_TAG, "screenOn:" + val);
        try {
            // parseBoolean never throws, so anything other than true in any letter case means
            // false.
            final boolean on = Boolean.parseBoolean(val);
            handler.post(() -> AppUtils.screenOn(mainActivity, on));
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    /**
     * 屏幕亮度
     * @param level 亮度
     */
    public static void screenBrightness(final String level) {
        Log.d(LOG_TAG, "screenBrightness:" + level);
        try {
            // Non-numeric text throws NumberFormatException here, which is reported, and nothing
            // is posted.
            final float value = Float.parseFloat(level);
            handler.post(() -> AppUtils.screenBrightness(mainActivity, value));
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    /**
     * 显示模式
     * @param id 显示模式id
     */
    public static void setDisplayMode(final String id) {
        Log.d(LOG_TAG, "setDisplayMode:" + id);
        try {
            // For example, the text 2 becomes mode 2. The surface view is fetched from the
            // activity when the task runs.
            final int value = Integer.parseInt(id);
            handler.post(() -> AppUtils.setDisplayModeId(mainActivity, value, mainActivity.getSurfaceView()));
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    /**
     * 重启提示弹窗
     */
    public static void showRestartDialog(final String param) {
        Log.d(LOG_TAG, "showRestartDialog:" + param);
        try {
            final JSONObject dialogInfo = JSON.parseObject(param);
            // Missing keys give null for the title, content or button text.
            handler.post(() -> AppUtils.showRestartDialog(mainActivity, MainActivity.class, dialogInfo.getString("title"), dialogInfo.getString("content"), dialogInfo.getString("button")));
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }

    public static void querySkuDetails(final String param) {
        Log.d(LOG_TAG, "querySkuDetails:" + param);
        try {
            // For example, ["sku_a","sku_b"] becomes a two-element list that is handed to the
            // activity on the main thread.
            final List<String> skuList = JSON.parseArray(param, String.class);
            handler.post(() -> mainActivity.querySkuDetails(skuList));
        } catch (Exception e) {
            SentryUtils.captureException(e);
        }
    }
}
