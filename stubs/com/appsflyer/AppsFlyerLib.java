/* Stand-in for the AppsFlyer SDK's AppsFlyerLib (6.x API: init/start/logEvent): a plain tracker that
   sends nothing anywhere and has no attribution data to deliver; every call logs what it got under
   the tag "AppsFlyer". */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.d(TAG, "init: devKey set=" + (devKey != null && !devKey.isEmpty())
                + ", conversionListener=" + (listener != null)
                + ", package=" + (context == null ? null : context.getPackageName()));
        return this;
    }

    public void start(Context context) {
        Log.d(TAG, "start: package=" + (context == null ? null : context.getPackageName()));
    }

    public void setDebugLog(boolean debug) {
        Log.d(TAG, "setDebugLog: " + debug);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "logEvent: " + eventName + " " + eventValues);
    }
}
