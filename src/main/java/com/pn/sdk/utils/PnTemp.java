package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * Access to the non-persistent cache PnApplication.tempCache (e.g. "privateSigned", which
 * Api.isSigned() reads).
 */
public class PnTemp {
    private static final String TAG = "PnSDK PnTemp";

    public static void remove(String key) {
        PnLog.d(TAG, "remove: " + key);
        if (PnApplication.tempCache != null) {
            PnApplication.tempCache.remove(key);
        }
    }
}
