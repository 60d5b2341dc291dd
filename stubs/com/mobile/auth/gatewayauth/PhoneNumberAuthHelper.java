/* Stand-in for the Aliyun number authentication SDK's PhoneNumberAuthHelper: one-tap login needs a SIM
   card and the carrier's gateway, and nothing here has one, so every token request fails with
   {"code":"600007","msg":"no SIM card"}. */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {

    private static final String TAG = "AliyunNumberAuth";

    private static PhoneNumberAuthHelper instance;

    private TokenResultListener listener;
    private String authSdkInfo;

    private PhoneNumberAuthHelper() {
    }

    /** One helper per process; each call replaces the listener. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    public void setAuthSDKInfo(String sdkInfo) {
        this.authSdkInfo = sdkInfo;
        Log.d(TAG, "setAuthSDKInfo: set=" + (sdkInfo != null && !sdkInfo.isEmpty()));
    }

    public void getLoginToken(Context context, int timeout) {
        Log.d(TAG, "getLoginToken: timeout=" + timeout + "ms, sdkInfo set="
                + (authSdkInfo != null && !authSdkInfo.isEmpty()) + " -> no SIM card");
        if (listener == null) {
            Log.d(TAG, "getLoginToken: no TokenResultListener, result dropped");
            return;
        }
        JSONObject message = new JSONObject();
        try {
            message.put("code", "600007");
            message.put("msg", "no SIM card");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onTokenFailed(message.toString());
    }
}
