/* Stand-in for the TapTap login SDK's TapLoginHelper: sign-in through the TapTap app (com.taptap).
 * Without the app it answers onLoginError at once; with it, it opens the SDK's own TapLoginActivity,
 * which starts the app for a result and hands that result to the registered callback. */
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class TapLoginHelper {

    private static final String TAG = "TapLoginHelper";

    public static final String TAPTAP_PACKAGE = "com.taptap";
    public static final String ACTION_LOGIN = "com.taptap.sdk.action.LOGIN";
    /** Extras of the sign-in request: the client id and ArrayList<String> of the asked permissions. */
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int REQUEST_CODE = 0x7a9;

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    private static String clientId;
    private static TapLoginResultCallback loginCallback;

    public static synchronized void init(Activity activity, String clientId, LoginSdkConfig config) {
        TapLoginHelper.clientId = clientId;
        Log.d(TAG, "init clientId=" + clientId);
    }

    public static synchronized void registerLoginCallback(TapLoginResultCallback callback) {
        loginCallback = callback;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        TapLoginResultCallback callback;
        String id;
        synchronized (TapLoginHelper.class) {
            callback = loginCallback;
            id = clientId;
        }
        try {
            activity.getPackageManager().getPackageInfo(TAPTAP_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "startTapLogin: " + TAPTAP_PACKAGE + " not installed");
            callback.onLoginError(new AccountGlobalError("TapTap not installed"));
            return;
        }
        Intent intent = new Intent(activity, TapLoginActivity.class);
        intent.putExtra(EXTRA_CLIENT_ID, id);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));
        Log.d(TAG, "startTapLogin clientId=" + id + " permissions=" + Arrays.toString(permissions));
        activity.startActivity(intent);
    }

    static synchronized TapLoginResultCallback getLoginCallback() {
        return loginCallback;
    }

    /** Only a completed sign-in would leave a session behind; none is kept here, so this only logs. */
    public static void logout() {
        Log.d(TAG, "logout");
    }
}
