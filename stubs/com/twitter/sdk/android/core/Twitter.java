/* Stand-in for Twitter Kit's Twitter: kit start-up (logged only). */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.util.Log;

public class Twitter {

    private static final String TAG = "Twitter";

    public static void initialize(Context context) {
        Log.d(TAG, "initialize " + context.getPackageName());
    }
}
