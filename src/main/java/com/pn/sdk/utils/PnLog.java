package com.pn.sdk.utils;

import android.util.Log;

/**
 * The SDK's log. Every line goes to android.util.Log; the one-argument forms use the tag "PnSDK".
 */
public class PnLog {
    private static final String DEFAULT_TAG = "PnSDK";

    /**
     * Turned on by a page writing "pnsdk.log" to the clipboard (JsApi clipboard read). While it is
     * false, i_permission lines (app id, hash key) are not written.
     */
    public static boolean isOutLog = false;

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    /**
     * Info line with a sensitive value; written only when isOutLog is on.
     */
    public static void i_permission(String tag, String msg) {
        if (isOutLog) {
            i(tag, msg);
        }
    }
}
