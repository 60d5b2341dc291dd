/*
 * Handles Firebase Cloud Messaging callbacks. A message carrying a notification payload has its
 * optional image downloaded and is posted as a notification on the pnsdk channel that opens the
 * app's launch activity. A refreshed token is stored in PnSP under firebaseToken. The static nId
 * counter serves as both notification id and PendingIntent request code, and advancing it after
 * each post keeps successive messages from replacing one another.
 */
package com.pn.sdk.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.workManagerPush.PnWorker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PnFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static and not persisted, so ids restart from 0 whenever the process is recreated.
     */
    private static int nId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages, which have no notification payload, are only logged here.
        PnLog.d(TAG, "From: " + remoteMessage.getFrom());

        // 接收消息，判断是否为message notification
        if (remoteMessage.getNotification() != null) {
            String notifyBody = remoteMessage.getNotification().getBody();
            String notifyTitle = remoteMessage.getNotification().getTitle();
            Bitmap bitmap = null;
            Uri imageUrl = remoteMessage.getNotification().getImageUrl();
            // The image is fetched synchronously on this callback's thread. A null bitmap, from no
            // URL or a failed download, just leaves out the large icon.
            if (imageUrl != null) {
                String imageUri = imageUrl.toString();
                bitmap = getBitmapfromUrl(imageUri);
                PnLog.d(TAG, "Message Notification imageUrl:" + imageUri);
            }
            PnLog.d(TAG, "Message Notification notifyTitle: " + notifyTitle + "  Body: " + notifyBody);

            sendNotification(notifyTitle, notifyBody, bitmap);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        PnLog.d(TAG, "Firebase token update: " + token);

        // The token is only stored locally under the key firebaseToken; nothing else is done with
        // it here.
        PnSP.put("firebaseToken", token);

    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Schedule async work using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PnWorker.class).build();
        WorkManager.getInstance(PnApplication.mPnApplication).beginWith(work).enqueue();
    }

    private void handleNow() {
        PnLog.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String title, String messageBody, Bitmap bitmap) {
        final PackageManager pm = getPackageManager();
        // Tapping the notification opens the app's launch activity. CLEAR_TOP clears activities
        // stacked above an existing instance, and FLAG_ONE_SHOT lets the intent fire only once;
        // the notification's id as its request code gives each notification its own.
        final Intent intent = pm.getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, nId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The builder and the channel created below must share this id, because on Android O and
        // later a notification posted to a nonexistent channel is not shown.
        String channelId = "pnsdk";
        int resource = getIconResource(pm, intent);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(bitmap)
                        .setSmallIcon(resource)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The first message posts with id and request code 0, the next with 1, and so on.
        notificationManager.notify(nId, notificationBuilder.build());
        nId++;
    }

    /** Get notification icon */
    private int getIconResource(final PackageManager pm, final Intent intent) {
        int resource = -1;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                // 读取AndroidManifest中配置的默认通知图标meta-data
                resource = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (resource == -1) {
            PnLog.d(TAG, "获得icon失败");
            ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            resource = resolveInfo.getIconResource();
            PnLog.d(TAG, "AndroidManifest中没有配置meta data，,使用AppIcon");
        }
        return resource;
    }

    private final String TAG = "PnSDK PnFirebaseMessagingService";

    /**
     * Downloads and decodes on the calling thread, closing the stream and disconnecting on every
     * path. Any exception prints and returns null, and decodeStream may itself return null for
     * undecodable data.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        Bitmap bitmap;
        try {
            URL url= new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }
}
