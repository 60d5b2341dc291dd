/* Stand-in for the TapDB analytics SDK's TapDB entry point (com.tapdb.sdk.TapDB): a plain tracker that
   sends nothing anywhere; every call logs what it got under the tag "TapDB". */
package com.tapdb.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Logs each analytics call under the tag TapDB and sends nothing, unlike the real TapDB SDK, which
 * reports these events to its servers; setHost only changes what init logs.
 */
public class TapDB {

    private static final String TAG = "TapDB";

    private static String host;

    public static void setHost(String host) {
        TapDB.host = host;
        Log.d(TAG, "setHost: " + host);
    }

    public static void init(Context context, String appId, String channel, String version) {
        Log.d(TAG, "init: appId=" + appId + ", channel=" + channel + ", version=" + version
                + ", host=" + (host == null ? "(default)" : host)
                + ", package=" + (context == null ? null : context.getPackageName()));
    }

    public static void setUser(String userId) {
        Log.d(TAG, "setUser: " + userId);
    }

    public static void setName(String name) {
        Log.d(TAG, "setName: " + name);
    }

    public static void setLevel(int level) {
        Log.d(TAG, "setLevel: " + level);
    }

    public static void setServer(String server) {
        Log.d(TAG, "setServer: " + server);
    }

    public static void onCharge(String orderId, String product, long amount, String currency, String payment) {
        Log.d(TAG, "onCharge: orderId=" + orderId + ", product=" + product + ", amount=" + amount
                + ", currency=" + currency + ", payment=" + payment);
    }
}
