/*
 * Runs a JavaScript snippet in a given WebView from its own thread, and logs the call and any
 * value the script returns.
 */
package com.pn.sdk.wrappWebview;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pn.sdk.utils.PnLog;

public class CallJsThread extends Thread {
    private final String TAG = "PnSDK CallJsThread";
    String jsMethodName;
    WebView mWebView;
    public CallJsThread(WebView webView, String jsonMethod) {
        jsMethodName = jsonMethod;
        this.mWebView = webView;
    }

    @Override
    public void run() {
        // On KitKat and later, evaluateJavascript hands the result back through a callback. Older
        // versions fall back to a javascript: URL, which returns nothing to log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(jsMethodName,new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    PnLog.i(TAG,"调用js: "+ jsMethodName);
                    PnLog.d(TAG,"调用js返回值:"+ value);
                }
            });
        } else {
            PnLog.i(TAG,"调用js: "+ jsMethodName);
            mWebView.loadUrl("javascript:"+ jsMethodName);
        }
    }
}
