/*
 * Handles the app's network and update steps: it checks connectivity, fetches update information
 * over HTTP, and shows dialogs that send the user to a download page or to the wireless settings.
 * The methods share no state. getUpdateInfo returns the response text or null, and settingNetwork
 * casts its Context to Activity.
 */
package main.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Objects;

import eldetia.game.config.config;

import main.model.AppConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 检查更新工具类
 */
public class UpdateUtils {

    private static final String LOG_TAG = "UpdateUtils";
    /**
     * platform:android平台
     */
    public static final String PLATFORM_ANDROID = "android";


    /**
     * 检查网络
     * @param context context
     * @return boolean
     */
    public static boolean isOpenNetwork(Context context) {
        // When the config's m_bCheckNetwork flag is false, the check is skipped and the network
        // counts as open.
        if (!config.GetInstance().m_bCheckNetwork) {
            return true;
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network must exist, be available and be connected. With no active network the
        // result is false.
        if (connManager.getActiveNetworkInfo() != null
                && connManager.getActiveNetworkInfo().isAvailable()
                && connManager.getActiveNetworkInfo().isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * 显示更新对话框
     * @param context context
     * @param appConfig appConfig
     * @return AlertDialog
     */
    public static AlertDialog showUpdateDialog(Context context, AppConfig appConfig) {
        // The dialog is not cancelable, so back cannot close it. Its only button sends a VIEW
        // intent for the download URL.
        return new AlertDialog.Builder(context)
                .setTitle(appConfig.getUpdateTitle())
                .setMessage(appConfig.getUpdateContent())
                .setPositiveButton(android.R.string.ok, (dialog, which) ->{
                    // 显示系统浏览器
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appConfig.getDownloadUrl()));
                    context.startActivity(intent);
                })
                .setCancelable(false)
                .show();
    }


    /**
     * 获取app更新信息
     * @param packageName 包名
     * @return String
     */
    public static String getUpdateInfo(String packageName) {
        // execute() blocks until the response arrives, so this must run off the Android main
        // thread, where network calls are refused.
        OkHttpClient client = new OkHttpClient();
        // For example, packageName "a.b" requests ".../update/a.b_taiwan.json".
        // The system property eldetia.update.url replaces the base, e.g. to point at a local server.
        String url = System.getProperty("eldetia.update.url", "https://update.example/game/update/") + packageName + "_taiwan.json";
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response after the body is read. The body text is returned
        // whatever the HTTP status.
        try (Response response = client.newCall(request).execute()) {
            Log.d(LOG_TAG, "getUpdateInfo url:" + url + ", response:" + response);
            return Objects.requireNonNull(response.body()).string();
        } catch (Exception e) {
            // Any failure, a missing body included, is reported to Sentry as a message, and the
            // method then returns null.
            SentryUtils.captureMessage("getUpdateInfo error, url:" + url + ", e:" + e.getMessage());
        }
        return null;
    }


    /**
     * 配置是否联网
     * @param context context
     * @param requestCode 请求code
     */
    public static void settingNetwork(final Context context, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResUtils.getStringId(context, "network_failed"))
               .setMessage(ResUtils.getStringId(context, "network_failed_message"));
        builder.setPositiveButton(ResUtils.getStringId(context, "yes"), (dialog, id) -> {
            // startActivityForResult hands requestCode back to the calling Activity's
            // onActivityResult. A context that is not an Activity makes the cast throw, and that
            // is reported to Sentry.
            try {
                Intent intent;
                // Above API 10 the settings action is used. Older systems are sent to the wireless
                // settings screen by explicit component.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                } else {
                    intent = new Intent();
                    ComponentName comp = new ComponentName("com.android.settings",
                            "com.android.settings.WirelessSettings");
                    intent.setComponent(comp);
                    intent.setAction("android.intent.action.VIEW");
                }

                ((Activity)context).startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                SentryUtils.captureException(e);
            }
        });
        // Declining closes the dialog and finishes the Activity.
        builder.setNegativeButton(ResUtils.getStringId(context, "no"), (dialog, id) -> {
            dialog.cancel();
            ((Activity)context).finish();
        });
        AlertDialog alertDialog = builder.create();
        // An outside touch does not dismiss the dialog, so the user has to pick a button or press
        // back.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
