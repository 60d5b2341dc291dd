package com.pn.sdk.firebase;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

/**
 * Notification switch of the app: whether notifications are enabled, and the system page that
 * changes it.
 */
public class FirebaseHelper {
    private static final String TAG = "PnSDK FirebaseHelper";

    /**
     * @return true when the user allows this app's notifications
     */
    public static boolean areNotificationsEnabled() {
        Context context = PnApplication.mPnApplication.getApplicationContext();
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        PnLog.d(TAG, "areNotificationsEnabled: " + enabled);
        return enabled;
    }

    /**
     * Opens the system's notification settings page of this app.
     */
    public static void goNotifactionSetting() {
        Context context = PnApplication.mPnApplication.getApplicationContext();
        PnLog.d(TAG, "goNotifactionSetting, package: " + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
