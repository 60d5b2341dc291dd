/* Stand-in for the ByteDance / Ocean Engine AppLog SDK's AppLog: a plain tracker that sends nothing
   anywhere; every call logs what it got under the tag "ByteDance". */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppLog {

    static final String TAG = "ByteDance";

    public static void setEnableLog(boolean enable) {
        Log.d(TAG, "AppLog.setEnableLog: " + enable);
    }

    public static void init(Context context, InitConfig config) {
        Log.d(TAG, "AppLog.init: " + config
                + ", package=" + (context == null ? null : context.getPackageName()));
    }

    public static void setUserUniqueID(String id) {
        Log.d(TAG, "AppLog.setUserUniqueID: " + id);
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.d(TAG, "AppLog.onEventV3: " + event + " " + params);
    }
}
