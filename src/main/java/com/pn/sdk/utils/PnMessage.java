/*
 * Shows short messages either as a plain Android Toast or through a hidden WebView page that
 * receives a key, plus an optional parameter, via a JavaScript call. The WebView is created once,
 * on the main thread, and kept in a static field. The first call loads the toast page and runs its
 * script when loading ends; each later call runs the script on the existing view at once. Keys and
 * parameters are escaped before being placed inside single-quoted JavaScript strings.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.wrappWebview.CallJsThread;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

/**
 * 展示Toast
 *
 */

public class PnMessage {

    private final static String TAG = "PnSDK PnMessage";

    /**
     * Created by the first showMessageTranslate call and reused by all later ones; it is only
     * touched inside code run through JsUtils.executeMain.
     */
    private static PnWebView mPnWebView = null;


    /**
     * 展示toast
     *
     * @param message
     */
    public static void showMessage(final String message) {
        showMessage(message, Toast.LENGTH_SHORT);
    }

    /**
     * 展示toast
     *
     * @param message
     * @param during
     */
    public static void showMessage(final String message, int during) {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(PnApplication.mPnApplication, message, during).show();
        }
    }

    /**
     * 展示Toast
     *
     * @param key
     */
    public static void showMessageTranslate(final String key) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                final String jsMethodName = "javascript:" + "PnSDKEntry('" + escapeJs(key) + "')";
                if (mPnWebView == null) {
                    mPnWebView = new PnWebView(PnApplication.mPnApplication);
                    // Registers the bridge under the name PnSDKNative before the page loads, so
                    // the page can find it.
                    mPnWebView.addJavascriptInterface(new JsApi(mPnWebView, null), "PnSDKNative");
                    String url = "file:///android_asset/pnsdk/ui/pages/toast.html";
                    mPnWebView.loadUrl(url);
                    mPnWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            PnLog.i(TAG, "onPageFinished：" + "url: " + url + "  jsMethodName: " + jsMethodName);
                            // This client keeps the script built for the first call, so only that
                            // first message is sent when loading ends.
                            JsUtils.executeMain(new CallJsThread(view, jsMethodName));
                        }
                    });
                } else {
                    PnLog.i(TAG, "mPnWebView != null ," + "onPageFinished：" + "url: " + mPnWebView.getOriginalUrl() + "  jsMethodName: " + jsMethodName);
                    // Later calls skip loading and send their script directly to the page already
                    // in place.
                    JsUtils.executeMain(new CallJsThread(mPnWebView, jsMethodName));
                }
            }
        });
    }

    /**
     * 展示Toast
     *
     * @param key
     * @param param
     */
    public static void showMessageTranslate(final String key, final String param) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                // For key k and param p this builds PnSDKEntry('k','p'): the key and its parameter.
                final String jsMethodName = "javascript:" + "PnSDKEntry('" + escapeJs(key) + "','" + escapeJs(param) + "')";
                if (mPnWebView == null) {
                    mPnWebView = new PnWebView(PnApplication.mPnApplication);
                    mPnWebView.addJavascriptInterface(new JsApi(mPnWebView, null), "PnSDKNative");
                    String url = "file:///android_asset/pnsdk/ui/pages/toast.html";
                    mPnWebView.loadUrl(url);
                    mPnWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            PnLog.i(TAG, "onPageFinished：" + "url: " + url + "  jsMethodName: " + jsMethodName);
                            JsUtils.executeMain(new CallJsThread(view, jsMethodName));
                        }
                    });
                } else {
                    PnLog.i(TAG, "mPnWebView != null ," + "onPageFinished：" + "url: " + mPnWebView.getOriginalUrl() + "  jsMethodName: " + jsMethodName);
                    JsUtils.executeMain(new CallJsThread(mPnWebView, jsMethodName));
                }
            }
        });
    }

    /**
     * 转义拼接到js单引号字符串中的内容
     */
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before each quote would be doubled too. For example, it's becomes it\'s, and a
        // null value becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
