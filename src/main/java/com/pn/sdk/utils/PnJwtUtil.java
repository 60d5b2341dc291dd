/*
 * Turns the JWT stored in PnSP into a PnAccountInfo by Base64-decoding the middle, dot-separated
 * segment and copying known claims from its JSON. parseJwt reads the token, decoded picks the
 * segment, and getJson turns its bytes into UTF-8 text. Any error along that chain is caught in
 * parseJwt, so callers always get an object back, possibly with no fields filled.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.pn.sdk.bean.PnAccountInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Jwt 相关
 */
public class PnJwtUtil {
    private final static String TAG = "PnSDK PnJwtUtil";
    /**
     * 解析jwt，返回登录信息
     */
    public static PnAccountInfo parseJwt() {
        PnAccountInfo pnSDKPassport = new PnAccountInfo();
        try {
            String jwt = (String) PnSP.get(PnSP.KEY_JWT, "");
            PnLog.d(TAG, "jwt isEmpty: " + TextUtils.isEmpty(jwt));
            // Index 1 is the payload segment. An empty or undotted token makes split return one
            // element, so split[1] throws here and the catch below runs.
            JSONObject jwtPayloadObject = new JSONObject(PnJwtUtil.decoded(jwt, 1));
            PnLog.d(TAG, "jwt passport json: " + jwtPayloadObject.toString());
            // The token is stored only after the payload parses. On any failure the returned
            // object has no jwt and holds only the claims copied before the error.
            pnSDKPassport.setJwt(jwt);
            if (jwtPayloadObject.has("uid")){
                pnSDKPassport.setUid(jwtPayloadObject.getString("uid"));
            }
            if (jwtPayloadObject.has("iat")){
                pnSDKPassport.setIat(jwtPayloadObject.getString("iat"));
            }

            if (jwtPayloadObject.has("guid")){
                pnSDKPassport.setGuid(jwtPayloadObject.getString("guid"));
            }
            if (jwtPayloadObject.has("appid")){
                pnSDKPassport.setAppid(jwtPayloadObject.getString("appid"));
            }

            if (jwtPayloadObject.has("exp")){
                pnSDKPassport.setExp(jwtPayloadObject.getString("exp"));
            }

            if (jwtPayloadObject.has("vfp")){
                pnSDKPassport.setVfp(jwtPayloadObject.getString("vfp"));
            }

            if (jwtPayloadObject.has("identifier")){
                pnSDKPassport.setIdentifier(jwtPayloadObject.getString("identifier"));
            }

            if (jwtPayloadObject.has("provider")){
                pnSDKPassport.setProvider(jwtPayloadObject.getString("provider"));
            }

            if (jwtPayloadObject.has("age")){
                // getInt also accepts a numeric string such as "18"; any other value throws and
                // stops the copying of the claims after it.
                pnSDKPassport.setAge(jwtPayloadObject.getInt("age"));
            }

            if (jwtPayloadObject.has("idmd5")){
                pnSDKPassport.setIdmd5(jwtPayloadObject.getString("idmd5"));
            }
        } catch (Exception e) {
            PnLog.e("解析JWT异常！");
            e.printStackTrace();
        }
        return pnSDKPassport;
    }

    private static String decoded(String JWTEncoded, int index) throws Exception {
        String result = "";
        try {
            // Only UnsupportedEncodingException is caught here. Other errors, such as a missing
            // segment or bad Base64, go up to parseJwt.
            String[] split = JWTEncoded.split("\\.");
            result = getJson(split[index]);
        } catch (UnsupportedEncodingException e) {
            //Error
        }
        return result;
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }
}
