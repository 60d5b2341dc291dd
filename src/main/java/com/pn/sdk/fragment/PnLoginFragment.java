/*
 * Login page in the base fragment's WebView, drawn transparent with JsApi exposed as PnSDKNative.
 * When PnUtils reports the atauth provider, it prepares AliMobileLoginHelper with this context.
 * The close layout starts hidden and is reset for each page by showCloseBtnLayout, and back
 * presses are never consumed here.
 */
package com.pn.sdk.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pn.sdk.R;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

/**
 * 登录modalview
 */
public class PnLoginFragment extends BaseFragment {
    private final String TAG = "PnSDK PnLoginFragment ";

    /**
     * The Android Fragment class constructor
     */
    public PnLoginFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        PnLog.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = view.findViewById(R.id.pnWebview);

        pnWebview.addJavascriptInterface(new JsApi(getActivity(), this), "PnSDKNative");
        pnWebview.setBackgroundColor(Color.TRANSPARENT); //设置背景为透明
        if(PnUtils.containProvider("atauth")) {
            // The returned instance is discarded, so the call matters only for its side effect.
            AliMobileLoginHelper.getInstance(getContext(), null, Api.getAliAuthSdkinfo());
        }
        return view;
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the layout and clears canBack before loading; onPageStarted then shows it again
        // for any non-file url.
        setHiddenClose(true);

        if (getArguments() != null) {
            String url = getArguments().getString("url");
            PnLog.d(TAG, "loadurl: " + url);
            pnWebview.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    PnLog.d(TAG, "login, onPageStarted:  " + url);
                    showCloseBtnLayout(url);
                    super.onPageStarted(view, url, favicon);
                }
            });
            pnWebview.loadUrl(url);
        } else {
            PnLog.e(TAG, "onViewCreated getArguments is null!");
        }

    }

    /**
     * Always false, so PnBackHandlerHelper is never consulted and back presses fall through to
     * default handling.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
