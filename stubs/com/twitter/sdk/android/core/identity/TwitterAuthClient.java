/* Stand-in for Twitter Kit's TwitterAuthClient: sign-in through the Twitter app (com.twitter.android).
 * Without the app it answers failure at once; with it, it starts the app for a result and keeps the
 * callback (the project routes no activity result back to Twitter, so that result is not read). */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    private static final String TAG = "TwitterAuthClient";

    public static final String TWITTER_PACKAGE = "com.twitter.android";
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.action.AUTHORIZE";
    public static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> pendingCallback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        try {
            activity.getPackageManager().getPackageInfo(TWITTER_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "authorize: " + TWITTER_PACKAGE + " not installed");
            callback.failure(new TwitterException("Twitter app not installed"));
            return;
        }
        pendingCallback = callback;
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.setPackage(TWITTER_PACKAGE);
        Log.d(TAG, "authorize: starting " + TWITTER_PACKAGE);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
