/*
 * Posts a local notification with a title and body that opens the app's launch activity when
 * tapped. sendNotification takes its context from PnApplication.mPnApplication and picks a small
 * icon through getIconResource. On Android 8.0 and later it makes sure the pnPush channel exists,
 * then posts under the current value of the static counter nId, which then advances. The method is
 * synchronized so concurrent callers never share an id or request code.
 */
package com.pn.sdk.workManagerPush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

public class NotificationHelper {

    private final static String TAG = "PnSDK NotificationHelper";
    /**
     * Used both as the notification id and as the PendingIntent request code, starting at 1000;
     * each post uses it and then adds one, so notifications don't replace each other.
     */
    private static int nId = 1000;

    public static synchronized void sendNotification(String title, String messageBody) {
        PnLog.v(TAG,"**--sendNotification()--**" );

        PnLog.d(TAG,"title: " + title + " messageBody: " + messageBody);

        PackageManager packageManager = PnApplication.mPnApplication.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(PnApplication.mPnApplication.getPackageName());

        // If the launch activity is already running, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent fire only once; the notification's id as its
        // request code gives each notification its own.
        PendingIntent pendingIntent = PendingIntent.getActivity(PnApplication.mPnApplication, nId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Must match the channel created below, because on Android 8.0 and later a notification
        // sent to a channel that does not exist is not shown.
        String channelId = "pnPush";

        int iconSource=getIconResource(packageManager,intent);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(PnApplication.mPnApplication, channelId)
                        .setSmallIcon(iconSource)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) PnApplication.mPnApplication.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Re-creating an existing channel with the same settings changes nothing, so doing
            // this on every post is harmless.
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(nId /* ID of notification */, notificationBuilder.build());
        // For example, the first post uses 1000 and the second 1001.
        nId++;
    }

    /**
     * Prefers the icon named in the manifest by the Firebase messaging default_notification_icon
     * meta-data, with -1 meaning not found. Failing that, it uses the icon of the activity that
     * the launch intent resolves to.
     */
    private static int getIconResource(PackageManager packageManager,Intent intent){
        int iconSource=-1;

        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(PnApplication.mPnApplication.getPackageName(), PackageManager.GET_META_DATA);
            if (null!=appInfo && null!=appInfo.metaData){
                iconSource = appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(iconSource==-1){
            PnLog.d(TAG,"获得icon失败");
            ResolveInfo resInfo = packageManager.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
            iconSource = resInfo.getIconResource();
            PnLog.d(TAG,"AndroidManifest中没有配置meta data，,使用AppIcon");
        }

        return iconSource;
    }


}
