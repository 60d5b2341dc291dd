/*
 * Base for the SDK's WebView fragments. Subclasses create pnWebview in onCreateView; this class
 * then installs an error handler, manages the close-button layout in the host activity's window,
 * routes back presses, and tears the WebView down in onDestroy. setShowCloseLayout records in
 * canBack whether the layout is shown, and onBackPressed declines the press while it is. A
 * subclass that sets its own WebViewClient after super.onViewCreated replaces the error handler.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pn.sdk.R;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.backHandler.IFragmentBackHandler;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.PnWebView;

public abstract class BaseFragment extends Fragment implements IFragmentBackHandler {
    private final String TAG = "PnSDK BaseFragment";
    /**
     * Subclasses assign this in onCreateView, before onViewCreated uses it; onDestroy sets it back
     * to null.
     */
    protected PnWebView pnWebview;
    protected SingleFragmentManager singleFragmentManager;
    /**
     * Set through setHiddenClose; a page load error resets it to false without changing the
     * layout.
     */
    private boolean hiddenClose = false;
    /**
     * When true at destroy time, triggers PnApplication.checkRestartAntiAddiction.
     */
    public boolean openedAddiction = false;

    /**
     * The Android Fragment class constructor
     */
    public BaseFragment() {
        super();
    }

    public void setSingleFragmentManager(SingleFragmentManager manager){
        singleFragmentManager = manager;
    }

    public SingleFragmentManager getSingleFragmentManager() {
        return singleFragmentManager;
    }

    public PnWebView getPnWebview() {
        return pnWebview;
    }

    //重写该方法，做一些初始化操作，比如设置事件监听等
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PnLog.d(TAG, "onCreateView()");

        pnWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                PnLog.d(TAG, "页面加载发生错误1");
                hiddenClose = false;
            }
        });
    }

    public boolean isHiddenClose() {
        return hiddenClose;
    }


    /**
     * Stores the flag at once and applies the layout via runOnUiThread, which runs immediately on
     * the UI thread and queues otherwise. Without an attached activity only the flag changes.
     */
    public void setHiddenClose(boolean hiddenClose) {
        this.hiddenClose = hiddenClose;
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setShowCloseLayout(!hiddenClose);
                }
            });
        } else {
            PnLog.e(TAG, "setHiddenClose(), getActivity is null!");
        }

    }

    @Override
    public void onDestroy() {
        PnLog.v(TAG, "onDestroy onClearWebview , clear webview!");
        super.onDestroy();

        // 开启过防沉迷时，重新检查防沉迷
        if(openedAddiction){
            PnLog.d(TAG, "AntiAddiction , openedAddiction is true!");
            PnApplication.checkRestartAntiAddiction();
        }

        // Detaches the client so no callbacks reach the destroyed fragment, and loads about:blank
        // to drop the current page.
        if(pnWebview!=null){
            pnWebview.stopLoading();
            pnWebview.setWebViewClient(null);
            pnWebview.clearHistory();
            pnWebview.clearCache(true);
            pnWebview.loadUrl("about:blank");
            pnWebview = null;
        }
    }

    public void showCloseBtnLayout(String url) {
        if(!TextUtils.isEmpty(url)){
            PnLog.d(TAG, "showCloseBtnLayout , url: " + url);
            Window window = getActivity().getWindow();
            if(window==null){
                PnLog.e(TAG, "showCloseBtnLayout() , window is null , return!");
                return;
            }

            final View parentView = window.getDecorView();
            if(parentView==null){
                PnLog.e(TAG, "showCloseBtnLayout() , parentView is null , return!");
                return;
            }

            if(!TextUtils.isEmpty(url) && url.contains("file://")){//本地页面一律隐藏关闭按钮
                PnLog.d(TAG, "加载本地页面，不显示关闭按钮: " + url);
                setShowCloseLayout(false);
            }else{
                PnLog.d(TAG, "加载url  默认显示软按钮");
                setShowCloseLayout(true);

                final View closeBtn = parentView.findViewById(R.id.closeBtn);
                if(closeBtn==null) {
                    PnLog.e(TAG, "showCloseBtnLayout() , closeView is null , return!");
                    return;
                }

                if(url.contains("disable_close_btn")){
                    closeBtn.setVisibility(View.INVISIBLE);
                }else{
                    closeBtn.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * canBack is updated before the lookups, so back handling follows the request even when the
     * activity, window or layout is missing. Must run on the UI thread.
     */
    public void setShowCloseLayout(boolean show) {
        canBack = show;
        PnLog.v(TAG, "setShowCloseLayout("+ show + ") ");

        Activity fragmentActivity = getActivity();
        if(fragmentActivity == null) {
            PnLog.e(TAG, "setShowCloseLayout() , getActivity() is null,return!");
            return;
        }

        Window window = fragmentActivity.getWindow();
        if(window==null){
            PnLog.e(TAG, "setShowCloseLayout() , window is null,return!");
            return;
        }

        View decorView = window.getDecorView();
        if(decorView==null){
            PnLog.e(TAG, "setShowCloseLayout() , decorView is null,return!");
            return;
        }
        final View closeLayout = decorView.findViewById(R.id.btnLayout);
        if(closeLayout==null) {
            PnLog.e(TAG, "setShowCloseLayout() , closeView is null,return!");
            return;
        }

        if(!show){
            closeLayout.setVisibility(View.GONE);
            PnLog.v(TAG, "setShowCloseLayout()  closeView GONE");
        }else{
            closeLayout.setVisibility(View.VISIBLE);
            PnLog.d(TAG, "setShowCloseLayout()  closeView VISIBLE");
        }
    }

    public void setReplaceUrl(String url) {
        PnLog.d(TAG, "**--setReplaceUrl()--** " + url);
        pnWebview.loadUrl(url);
    }

    /**
     * Starts false, so back presses go to PnBackHandlerHelper until the layout is shown.
     */
    private boolean canBack = false;

    @Override
    public boolean onBackPressed() {
        // While the close layout is shown this returns false; otherwise it returns the helper's
        // result for this fragment.
        return canBack ? false : PnBackHandlerHelper.handleBackPress(this);
    }
}
