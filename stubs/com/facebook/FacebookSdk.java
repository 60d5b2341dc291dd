/* Stand-in for the Facebook Android SDK's FacebookSdk: initialisation state and version. Like the real
 * SDK it counts as initialised from the start when an app id is configured; here the app id is the
 * string resource "facebook_appid" of the application. */
package com.facebook;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";

    /** Version string of this stand-in. */
    public static final String SDK_VERSION = "1.0.0-standin";

    private static volatile boolean initialized = false;

    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** Marks the SDK initialised when the context's "facebook_appid" string resource is non-empty. */
    public static synchronized void sdkInitialize(Context context) {
        if (initialized) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        int id = app.getResources().getIdentifier("facebook_appid", "string", app.getPackageName());
        String appId = id == 0 ? null : app.getString(id);
        initialized = !TextUtils.isEmpty(appId);
        Log.d(TAG, "sdkInitialize appId=" + appId + " initialized=" + initialized);
    }

    /**
     * The real SDK initialises itself when the application starts; the stand-in does the same check
     * against the running application the first time it is asked.
     */
    public static boolean isInitialized() {
        if (!initialized) {
            Application app = ActivityThread.currentApplication();
            if (app != null) {
                sdkInitialize(app);
            }
        }
        return initialized;
    }
}
