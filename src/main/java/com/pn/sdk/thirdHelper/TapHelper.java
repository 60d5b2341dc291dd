/*
 * Wraps TapTap login behind static calls that do nothing unless a tap_clientid value is
 * configured. initTapTap sets up the SDK with that client id and must run first. login registers a
 * callback that turns each outcome into an ILoginListener call, then starts the login flow on the
 * UI thread. logout ends the session.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.TapLoginHelper;

public class TapHelper {
    private static final String TAG = "PnSDK TapTapHelper";

    public static void initTapTap(final Activity activity) {
        PnLog.d(TAG, "initTapTap()");
        if (isConfigTap()) {
            String clientid = PnConfigParameterUtil.getConfig("tap_clientid");//client id
            LoginSdkConfig loginConfig = new LoginSdkConfig();

            TapLoginHelper.init(activity, clientid, loginConfig);
        }
    }


    /**
     * Every call registers a new callback bound to the given listener; success passes the access
     * token as JSON with true, cancel passes empty strings with false, and error passes the error
     * JSON with false; the third argument is always empty.
     */
    private static void registerLoginResult(final ILoginListener listener) {
        PnLog.d(TAG, "registerLoginResult()");
        if (isConfigTap()) {
            TapLoginHelper.TapLoginResultCallback loginCallback = new TapLoginHelper.TapLoginResultCallback() {
                @Override
                public void onLoginSuccess(AccessToken accessToken) {
                    PnLog.d(TAG, "onLoginSuccess");
                    listener.onLoginResult(true, accessToken.toJsonString(), "");
                }

                @Override
                public void onLoginCancel() {
                    PnLog.d(TAG, "loginCancel");
                    listener.onLoginResult(false, "", "");
                }

                @Override
                public void onLoginError(AccountGlobalError e) {
                    PnLog.d(TAG, "loginFail: " + e.toJsonString());
                    listener.onLoginResult(false, e.toJsonString(), "");
                }
            };

            TapLoginHelper.registerLoginCallback(loginCallback);
        }
    }

    public static void login(final Activity activity, final ILoginListener listener) {
        PnLog.d(TAG, "login()");
        if (isConfigTap()) {
            // The callback is registered just before the login starts, on the UI thread, so this
            // listener is in place when the result arrives; only the public_profile scope is
            // requested.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    registerLoginResult(listener);
                    TapLoginHelper.startTapLogin(activity, new String[]{"public_profile"});
                }
            });
        }
    }

    public static void logout() {
        PnLog.d(TAG, "logout()");
        if(isConfigTap()){
            TapLoginHelper.logout();
        }
    }

    /**
     * Reads the config on each call, so a missing or empty tap_clientid makes initTapTap, login
     * and logout no-ops.
     */
    private static boolean isConfigTap(){
        PnLog.d(TAG, "isConfigTap()");
        boolean ret = false;
        String clientId = PnConfigParameterUtil.getConfig("tap_clientid");
        if (TextUtils.isEmpty(clientId)) {
            PnLog.d(TAG, "tapClientId is empty, not config tap");
        } else {
            PnLog.d(TAG, "has tapClientId , config tap");
            ret = true;
        }
        return ret;
    }

}
