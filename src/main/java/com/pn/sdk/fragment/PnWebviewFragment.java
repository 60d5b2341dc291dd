/*
 * Loads any page given by the url argument into the shared web view layout, with a JsApi bridge
 * registered as PnSDKNative. Before loading, onViewCreated sets the inherited openedAddiction flag
 * when PnApplication.checkAntiAddiction accepts the URL, and passes the URL to
 * PnUtils.checkCloseBtnStatus. Its WebViewClient only passes each starting URL to
 * showCloseBtnLayout; no script entry point is called after load.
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
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

/**
 * 通用方法 加载页面，通过参数加载页面URL，参数名 url
 */
public class PnWebviewFragment extends BaseFragment {

    private final String TAG = "PnSDK PnWebviewFragment ";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = view.findViewById(R.id.pnWebview);
        pnWebview.addJavascriptInterface(new JsApi(this.getActivity(), this, true), "PnSDKNative");
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments there is no URL to load, so setup stops and the view stays blank.
        if (getArguments() == null) {
            PnLog.e(TAG, "获取页面url失败，return");
            return;
        }

        String url = getArguments().getString("url");
        // Only sets the flag to true and never clears it, so a flag already set on this instance
        // stays set.
        if (PnApplication.checkAntiAddiction(url)) {
            PnLog.d(TAG, "AntiAddiction, mBaseFragment.openedAddiction = true!");
            openedAddiction = true;
        }

        // Runs before loadUrl, so the close button state is set from the requested URL before any
        // page-start callback arrives.
        PnUtils.checkCloseBtnStatus(this, url);

        PnLog.d(TAG, "loadurl: " + url);

        pnWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PnLog.d(TAG, "webview, onPageStarted:  " + url);

                // Each later page start, redirects included, updates the close button again from
                // the new URL.
                showCloseBtnLayout(url);
                super.onPageStarted(view, url, favicon);
            }
        });

        pnWebview.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
