/*
 * Shows a web page in a WebView with a native JavaScript bridge, and each time a page finishes
 * loading it hands the page the fragment's arguments as a JSON object through PnSDKEntry. The URL
 * and the values both come from the fragment arguments. Subclasses change which argument keys are
 * sent by overriding entryKeys. Nothing is loaded when the fragment has no arguments.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心 / 问题反馈 webview (navigate.html)
 */
public class PnNavigateFragment extends BaseFragment {
    protected final String TAG = "PnSDK " + getClass().getSimpleName() + " ";

    /**
     * The Android Fragment class constructor
     */
    public PnNavigateFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = view.findViewById(R.id.pnWebview);
        // The bridge is added before any page loads, so scripts can reach it as PnSDKNative from
        // the first page on.
        pnWebview.addJavascriptInterface(new JsApi(getActivity(), this), "PnSDKNative");
        return view;
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            final Bundle arguments = getArguments();
            String url = arguments.getString("url");
            // The client is set before loadUrl, so the start and finish of the first page are
            // caught too.
            pnWebview.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    PnLog.i(TAG, "onPageFinished：url: " + url);

                    String params = "";
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // A key missing from the arguments gives null, and put with a null value
                        // removes the key, so that key is left out of the object.
                        for (String key : entryKeys()) {
                            jsonObject.put(key, arguments.getString(key));
                        }
                        params = jsonObject.toString();//转为字符串

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Keys type and srvid with values 1 and 2 give
                    // javascript:PnSDKEntry({"type":"1","srvid":"2"}).
                    String jsMethodName = "javascript:PnSDKEntry("+ params + ")";
                    PnLog.d(TAG, ">>jsMethodName: " + jsMethodName);
                    JsUtils.executeMain(new CallJsThread(view, jsMethodName));

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    PnLog.d(TAG, "onPageStarted:  " + url);
                    showCloseBtnLayout(url);
                    super.onPageStarted(view, url, favicon);
                }
            });

            PnLog.d(TAG, "loadurl: " + url);
            pnWebview.loadUrl(url);
        }

    }


    /**
     * The arguments handed to the page with PnSDKEntry.
     */
    protected String[] entryKeys() {
        return new String[]{"type", "srvid", "nickname", "version", "extra"};
    }
}
