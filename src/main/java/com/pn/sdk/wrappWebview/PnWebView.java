/*
 * WebView subclass that gives every instance the same setup from each constructor: JavaScript and
 * DOM storage turned on, default caching, a wide-viewport layout fitted to the screen, a
 * transparent background, and remote debugging for debuggable builds.
 */
package com.pn.sdk.wrappWebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pn.sdk.utils.PnLog;

public class PnWebView extends WebView {
    private final String TAG = "PnSDK PnWebView";
    public PnWebView(Context context) {
        super(context);
        // Each constructor calls init after super, so an instance built in code or inflated from
        // XML gets the same settings.
        init();
    }

    public PnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * 初始化WebView
     *
     */
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setAppCacheEnabled(true);
        // Overview mode together with the wide viewport lays a page out at its full width and then
        // zooms out so it fits the view.
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true); //缩放至屏幕的大小
        //使背景透明
        this.setBackgroundColor(Color.TRANSPARENT);
        //debug builds only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            //开启调试
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        PnLog.d(TAG,"onScrollChanged");
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    /**
     * Both overrides only pass through to WebView; the annotation silences the lint check on the
     * interface method.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
    }

}
