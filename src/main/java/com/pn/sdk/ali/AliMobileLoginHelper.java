package com.pn.sdk.ali;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.utils.PnLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * @describe 阿里云号码认证（一键登录）工具类
 */
public class AliMobileLoginHelper {

    private final static String TAG = "PnSDK AliMobileLoginHelper";

    /** How long the number authentication may take to get a token, in milliseconds. */
    private static final int LOGIN_TOKEN_TIMEOUT = 5000;

    /** Readable messages for the result codes of the number authentication. */
    private static final Map<String, String> ERROR_MESSAGES = new HashMap<>();

    static {
        ERROR_MESSAGES.put("600007", "未检测到SIM卡，请使用其他方式登录");
    }

    private static AliMobileLoginHelper instance;

    private final Context mContext;
    private final PhoneNumberAuthHelper mAuthHelper;
    private TokenResultListener mTokenResultListener;

    private AliMobileLoginHelper(Context context, TokenResultListener listener, String sdkInfo) {
        mContext = context.getApplicationContext();
        mTokenResultListener = listener;
        mAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, listener);
        mAuthHelper.setAuthSDKInfo(sdkInfo);
    }

    /**
     * One helper per process. Each call sets the listener that receives the next token result;
     * a null listener only prepares the number authentication (results are then dropped).
     */
    public static synchronized AliMobileLoginHelper getInstance(Context context, TokenResultListener listener, String sdkInfo) {
        PnLog.v(TAG, "**--getInstance()--** listener: " + (listener != null));
        if (instance == null) {
            instance = new AliMobileLoginHelper(context, listener, sdkInfo);
        } else {
            instance.mTokenResultListener = listener;
            PhoneNumberAuthHelper.getInstance(instance.mContext, listener);
            instance.mAuthHelper.setAuthSDKInfo(sdkInfo);
        }
        return instance;
    }

    /**
     * Asks the number authentication for a login token; the result goes to the listener given to
     * the last getInstance call.
     */
    public void getLoginToken(int screenOrientation, String arg1, String arg2) {
        PnLog.v(TAG, "**--getLoginToken()--** screenOrientation: " + screenOrientation
                + " , arg1: " + arg1 + " , arg2: " + arg2);
        if (mTokenResultListener == null) {
            PnLog.e(TAG, "getLoginToken()>> TokenResultListener is null , return!");
            return;
        }
        mAuthHelper.getLoginToken(mContext, LOGIN_TOKEN_TIMEOUT);
    }

    /**
     * Turns the failure message of onTokenFailed (JSON text with "code" and "msg") into a message
     * for the player. Returns "" when the message is empty or not such JSON.
     */
    public static String getErrorMsg(String message) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        String code;
        try {
            code = new JSONObject(message).optString("code");
        } catch (JSONException e) {
            PnLog.e(TAG, "getErrorMsg()>> message is not json: " + message);
            return "";
        }
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        String msg = ERROR_MESSAGES.get(code);
        if (msg == null) {
            msg = "一键登录失败（" + code + "）";
        }
        return msg;
    }
}
