/*
 * Shows the payment page in the shared web view layout and passes the purchase arguments to the
 * page's script. onCreateView inflates the layout and exposes a JsApi bridge to the page as
 * PnSDKNative. onViewCreated reads url, product, srvid, nonce and extra from the arguments,
 * installs a WebViewClient and then loads url. When a page finishes loading, the client calls the
 * page's PnSDKEntry with a JSON object of those values plus paytype google. Each page start passes
 * its URL to showCloseBtnLayout.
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

public class PnPaymentFragment extends BaseFragment {
    private final String TAG = "PnSDK PnPaymentFragment ";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root;
        // the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = view.findViewById(R.id.pnWebview);
        // Registered before any page loads, so scripts on the first page can already reach
        // PnSDKNative.
        pnWebview.addJavascriptInterface(new JsApi(this.getActivity(), this, true), "PnSDKNative");
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments there is no URL, so the web view is left blank instead of loading
        // null.
        if (getArguments() == null) {
            PnLog.e(TAG, "获取支付参数失败，return");
            return;
        }

        final String url = getArguments().getString("url");
        final String product = getArguments().getString("product");
        final String srvid = getArguments().getString("srvid");
        final String nonce = getArguments().getString("nonce");
        final String extra = getArguments().getString("extra");

        PnLog.d(TAG, "loadurl: " + url);

        // onPageFinished runs after every finished load in this web view, not only the first, so a
        // page that navigates or reloads gets PnSDKEntry again with the same values.
        pnWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                PnLog.i(TAG, "onPageFinished：url: " + url);

                // Stays empty if building the JSON throws, and the call then becomes PnSDKEntry()
                // with no argument.
                String paramsJson = "";
                JSONObject params = new JSONObject();
                try {
                    // JSONObject.put with a null value drops the key, so an argument missing from
                    // the Bundle is left out instead of sent as null; with only product p1 and
                    // srvid s1 set, the object holds product, srvid and paytype.
                    params.put("product", product);
                    params.put("srvid", srvid);
                    params.put("nonce", nonce);
                    params.put("extra", extra);
                    params.put("paytype", "google");
                    paramsJson = params.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                /**这里执行的是WebView 中调用 H5 的方法**/
                String jsMethodName = "javascript:PnSDKEntry(" + paramsJson + ")";
                PnLog.v(TAG, "payment>>jsMethodName: " + jsMethodName);
                JsUtils.executeMain(new CallJsThread(view, jsMethodName));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PnLog.d(TAG, "payment, onPageStarted:  " + url);

                // Runs for each page start, redirects included, so the close button state follows
                // every URL the view loads.
                showCloseBtnLayout(url);
                super.onPageStarted(view, url, favicon);
            }
        });

        pnWebview.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
