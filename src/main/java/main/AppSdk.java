/*
 * Each method runs a call to the matching function on the global AppSdk object through
 * JSBridge.runJavascript. Object payloads are serialized to JSON with fastjson, escaped, and
 * passed as a single-quoted string, so the script receives text that it must parse.
 */
package main;

import com.alibaba.fastjson.JSON;

/**
 * 调用JavaScript的默认全局同名方法，供SDK回调调用
 */
public final class AppSdk {

    private AppSdk() {}

    public static void onLogin(Object data) {
        // For example, a map holding name it's becomes AppSdk.onLogin('{"name":"it\'s"}').
        JSBridge.runJavascript(String.format("AppSdk.onLogin('%s')", JSBridge.escapeJs(JSON.toJSONString(data))));
    }

    public static void onLogout() {
        JSBridge.runJavascript("AppSdk.onLogout()");
    }

    public static void onSwitchAccount() {
        JSBridge.runJavascript("AppSdk.onSwitchAccount()");
    }

    public static void onUserInfo(Object data) {
        JSBridge.runJavascript(String.format("AppSdk.onUserInfo('%s')", JSBridge.escapeJs(JSON.toJSONString(data))));
    }

    public static void onUserCert(String data) {
        // A raw string is escaped but not JSON-encoded.
        JSBridge.runJavascript(String.format("AppSdk.onUserCert('%s')", JSBridge.escapeJs(data)));
    }

    public static void onPause() {
        JSBridge.runJavascript("AppSdk.onPause()");
    }

    public static void onResume() {
        JSBridge.runJavascript("AppSdk.onResume()");
    }

    public static void onPaySuccess(Object data) {
        // A null payload calls the function with no argument rather than a serialized value.
        if (data != null) {
            JSBridge.runJavascript(String.format("AppSdk.onPaySuccess('%s')", JSBridge.escapeJs(JSON.toJSONString(data))));
        } else {
            JSBridge.runJavascript("AppSdk.onPaySuccess()");
        }
    }

    public static void onPayFailed(Object data) {
        JSBridge.runJavascript(String.format("AppSdk.onPayFailed('%s')", JSBridge.escapeJs(JSON.toJSONString(data))));
    }

    public static void onPaymentRequest(String orderId) {
        // A null orderId is formatted as the text null inside the quotes.
        JSBridge.runJavascript(String.format("AppSdk.onPaymentRequest('%s')", JSBridge.escapeJs(orderId)));
    }

    public static void onSkuDetailsResponse(Object data) {
        JSBridge.runJavascript(String.format("AppSdk.onSkuDetailsResponse('%s')", JSBridge.escapeJs(JSON.toJSONString(data))));
    }
}
