/* Stand-in for the Alibaba Cloud push SDK's CloudPushService: there is no push channel to reach here,
   so register answers onFailed; the device id is computed from the app key and the package name. */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CloudPushService {

    private static final String TAG = "AliyunPush";

    private final String appKey;
    private final String packageName;

    public CloudPushService(String appKey, String packageName) {
        this.appKey = appKey;
        this.packageName = packageName;
    }

    public void register(Context context, CommonCallback callback) {
        Log.d(TAG, "register: appKey=" + appKey + ", package=" + packageName + " -> no push service here");
        callback.onFailed("NETWORK", "no push service here");
    }

    public String getDeviceId() {
        String source = (appKey == null ? "" : appKey) + ":" + (packageName == null ? "" : packageName);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setNotificationSmallIcon(int iconId) {
        Log.d(TAG, "setNotificationSmallIcon: " + iconId);
    }
}
