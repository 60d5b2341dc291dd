package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pn.sdk.utils.PnLog;

/**
 * Opens the app's page in the Play Store, where the user can rate it.
 */
public class StoreReviewHelper {
    private static final String TAG = "PnSDK StoreReviewHelper";

    /**
     * Opens "market://details?id=&lt;package&gt;"; when no app handles it, the Play Store web page
     * "https://play.google.com/store/apps/details?id=&lt;package&gt;" is opened instead.
     */
    public static void openStoreReview(Activity activity) {
        if (activity == null) {
            PnLog.e(TAG, "openStoreReview(), activity is null , return!");
            return;
        }
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            PnLog.d(TAG, "openStoreReview(), no market app, open the web page");
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        PnLog.d(TAG, "openStoreReview(), uri: " + intent.getData());
        activity.startActivity(intent);
    }
}
