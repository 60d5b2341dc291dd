/*
 * Loads the page given by the url argument into the shared web view layout and, once a page
 * finishes, calls its PnSDKEntry with msg and seconds. onViewCreated reads url, msg and seconds,
 * installs a client for page starts and loads url, then waitCallJs swaps in a second client. That
 * client does the same page-start handling and also runs the PnSDKEntry call after each finished
 * load. The JsApi bridge is registered as PnSDKNative before any page loads.
 */
package com.pn.sdk.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pn.sdk.R;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.CallJsThread;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;

/**
 * wait fragment, loads the page and passes msg and seconds to PnSDKEntry
 */
public class PnWaitFragment extends BaseFragment {

    private final String TAG = "PnSDK PnWaitFragment ";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = view.findViewById(R.id.pnWebview);
        pnWebview.addJavascriptInterface(new JsApi(this.getActivity(), this),"PnSDKNative");
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments nothing is loaded and waitCallJs is not reached.
        if(getArguments() != null){
            final String url = getArguments().getString("url");
            final String msg = getArguments().getString("msg");
            // getInt falls back to 0 when seconds is missing, so the page then receives '0'.
            final int seconds = getArguments().getInt("seconds");

            PnLog.d(TAG, "msg:" + msg + " seconds: " + seconds);
            PnLog.d(TAG, "loadurl: " + url);

            pnWebview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    PnLog.d(TAG, "wait, onPageStarted:  " + url);

                    showCloseBtnLayout(url);
                    super.onPageStarted(view, url, favicon);
                }
            });

            // The client set in waitCallJs replaces the one set above right after this call on the
            // same thread, before WebView delivers any page callbacks, so the callbacks go to that
            // second client.
            pnWebview.loadUrl(url);
            waitCallJs(pnWebview, msg, seconds);
        }

    }

    /**
     * Installs a client that keeps the close-button handling and adds the script call, so it must
     * repeat onPageStarted or that handling would be lost.
     */
    private void waitCallJs(WebView webView, final String msg, final int seconds) {
        PnLog.d(TAG, "waitCallJs:msg:  " + msg + " seconds: " + seconds);

        // msg is JSON-quoted and seconds is wrapped in single quotes; msg wait and seconds 3 give
        // javascript:PnSDKEntry("wait",'3'), and a null msg is sent as the string "null".
        final String jsMethodName = "javascript:PnSDKEntry(" + JSONObject.quote(String.valueOf(msg)) + ",'" + seconds + "')";
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PnLog.d(TAG, "wait, onPageStarted:  " + url);

                showCloseBtnLayout(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This fires after every finished load, so each navigation inside the view calls
                // PnSDKEntry again with the same values.
                super.onPageFinished(view, url);

                PnLog.i(TAG, "onPageFinished：url: " + url + "  jsMethodName: " +jsMethodName);

                /**这里执行的是WebView 中调用 H5 的方法**/
                JsUtils.executeMain(new CallJsThread(view, jsMethodName));
            }
        });
    }
}
