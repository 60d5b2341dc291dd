/* Stand-in for the Aliyun number authentication SDK's TokenResultListener (result of a login token
   request). */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {

    void onTokenSuccess(String token);

    void onTokenFailed(String message);
}
