/* Stand-in for the Facebook Android SDK's AppEventsLogger: an analytics tracker that logs each event
 * (app id, name, value, parameters) with android.util.Log under tag "AppEventsLogger". */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId, AccessToken accessToken) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        Log.d(TAG, "logEvent appId=" + applicationId + " name=" + eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.d(TAG, "logEvent appId=" + applicationId + " name=" + eventName + " value=" + valueToSum);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.d(TAG, "logEvent appId=" + applicationId + " name=" + eventName + " value=" + valueToSum
                + " params=" + parameters);
    }
}
