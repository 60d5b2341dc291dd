/*
 * Connects a WebView page to the native SDK. The page calls Method with a JSON string whose
 * "method" field selects an action, and results go back by running PnSDK.resolvePromise with a
 * JSON object that carries the caller's promiseId. Actions cover login, a key-value store (an
 * in-memory cache or persistent storage), opening URLs, wait and close pages, broadcasts, local
 * notifications and purchases. Purchases go to WeChat, Alipay or Google Play Billing; billing
 * listener callbacks answer the promiseId saved in mPromiseId by the latest billing request. Calls
 * from JavaScript arrive off the UI thread, so WebView and fragment work is posted through
 * JsUtils.executeMain, and the host activity is finished once SingleFragmentManager holds no
 * fragments.
 */
package com.pn.sdk.wrappWebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alipay.sdk.app.EnvUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliPayHelper;
import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.firebase.FirebaseHelper;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.StoreReviewHelper;
import com.pn.sdk.utils.ClipboardUtil;
import com.pn.sdk.utils.Parameter;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.IWechatPaymentListener;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.workManagerPush.WorkManagerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * web 交互 java类
 *
 */

public class JsApi {
    private static final String TAG = "PnSDK JsApi";
    /*浏览器控件对象*/
    private WebView mWebView;

    /*活动对象*/
    private Activity mActivity;
    /**
     * Fragment that hosts this page. close removes it, hideClose toggles its close button, and
     * homepage and "301" opens change its state. It stays null when the WebView-only constructor
     * is used.
     */
    private BaseFragment mBaseFragment;
    /*Fragment管理器*/
    private SingleFragmentManager singleFragmentManager;
    private BlockingQueue<BaseFragment> baseFragmentsQueue;
    /**
     * 登录
     */
    private final String API_LOGIN = "login";
    /**
     * 登出
     */
    private final String API_LOGOUT = "logout";
    /**
     * 初始化
     */
    private final String API_INIT = "init";
    /**
     * 关闭浏览器控件
     */
    private final String API_CLOSE = "close";
    private final String API_EXIT = "exit";
    /**
     * 弹提示框
     */
    private final String API_TOAST = "toast";
    /**
     * 打开一个网址
     */
    private final String API_OPEN = "open";

    /**
     * 打开商店评价
     */
    private final String API_STORE_REVIEW = "storereview";
    /**
     * 回到本地 main.html
     */
    private final String API_HOMEPAGE = "homepage";
    /**
     * 获取参数
     */
    private final String API_PARAMS = "params";
    /**
     * 存参数
     */
    private final String API_SP_SAVE = "save";
    /**
     * 取参数
     */
    private final String API_SP_GET = "get";
    /**
     * 发送事件
     */
    private final String API_EVENT = "event";
    /**
     * 打开通知设置
     */
    private final String API_FCM = "fcm";
    /**
     * 发送广播
     */
    private final String API_NOTIFY = "notify";
    /**
     * 显示一个Wait.html
     */
    private final String API_WAIT = "wait";
    /**
     * 获取未完成交易
     */
    private final String API_GET_PENDING_TRANSACTION = "getPendingTransaction";
    /**
     * 获取商品信息
     */
    private final String API_GET_PRODUCT = "getProduct";
    /**
     * 发送支付请求
     */
    private final String API_PAY = "pay";
    /**
     * 完成支付
     */
    private final String API_FINISH_TRANSACTION = "finishTransaction";

    /**
     * 弹提示框(未翻译)
     */
    private final String API_ANDROID_TOAST = "androidToast";

    /**
     * js隐藏关闭按钮
     */
    private final String API_HIDE_CLOSE = "hideClose";

    /**
     * js翻译内容
     */
    private final String API_TRANLATES = "tranlates";


    /**
     * The clipboard action reads the clipboard when "data" is empty and writes "data" to it
     * otherwise.
     */
    private final String API_CLIPBOARD = "clipboard";

    /**
     * The log action only copies the page's "msg" and "logs" fields into the native log.
     */
    private final String API_LOG = "log";
    /**
     * The setNotification action schedules a local notification through WorkManagerHelper.
     */
    private final String API_SET_NOTIFICAYION = "setNotification";
    /**
     * The deleteNotifications action removes either the listed local notifications or all of them.
     */
    private final String API_DELETE_NOTIFICAYIONS = "deleteNotifications";

    /**
     * PromiseId of the most recent getPendingTransaction, getProduct or Google pay call. The
     * billing listener answers this id when its callbacks fire, so a newer billing request
     * redirects the replies to any callbacks still pending.
     */
    private String mPromiseId;

    /**
     * 静态参数
     */
    public static final String HTML_BASE_PATH = "file:///android_asset/pnsdk/ui/pages/";
    public static final String PNSDK_NATIVE = "PnSDKNative";
    private boolean billingClientState = false;

    /*Billing管理器*/
    private BillingManager mBillingManager;

    /**
     * 有参构造
     *
     * @param activity 活动对象
     */
    public JsApi(Activity activity, BaseFragment baseFragment) {
        // Builds the bridge for a fragment-hosted page and takes the WebView and fragment manager
        // from that fragment. No BillingManager is created here, so the billing actions only log
        // and return.
        this.mActivity = activity;
        this.mBaseFragment = baseFragment;
        this.mWebView = baseFragment.getPnWebview();
        this.singleFragmentManager = baseFragment.getSingleFragmentManager();
    }

    /**
     * Builds the bridge without an activity or host fragment. Actions that use mActivity or
     * mBaseFragment therefore see null. OpenUrlThread still works, because it can start
     * PnMainActivity when no manager is available.
     */
    public JsApi(WebView webview, SingleFragmentManager fragmentManager) {
        this.mWebView = webview;
        this.singleFragmentManager = fragmentManager;
    }

    /**
     * The payment variant also creates a BillingManager. Its listener reads mPromiseId only when
     * each callback arrives, not when the listener is built.
     */
    public JsApi(Activity activity, BaseFragment baseFragment, boolean isPayment) {
        this(activity, baseFragment);
        if (isPayment) {
            this.mBillingManager = new BillingManager(mActivity, getBillingUpdatesListener());
        }
        this.singleFragmentManager = baseFragment.getSingleFragmentManager();
    }


    /**
     * 与js 交互的方法
     *
     * @param parameter
     */
    @JavascriptInterface
    public void Method(String parameter) {
        // Single dispatcher for every JavaScript call. For example,
        // {"method":"params","promiseId":"3"} resolves promise "3" with the params() object.
        PnLog.v(TAG,"this toSting:"+toString());
        PnLog.d(TAG, "Method: " + parameter);
        JSONObject jsObj = null;
        String method = "";
        String promiseId = "";
        // The input must be valid JSON with a "method" string. A missing promiseId stays "", and
        // that empty string is echoed back in any reply.
        try {
            jsObj = new JSONObject(parameter);
            method = jsObj.getString("method");
            if (jsObj.has("promiseId")) {
                promiseId = jsObj.getString("promiseId");
            }
            PnLog.d(TAG, "promiseId: " + promiseId + "    methodName: " + method);
        } catch (JSONException e) {
            PnLog.e(e.toString());
            e.printStackTrace();
        }
        if (jsObj != null && !method.isEmpty()) {
            PnLog.d(TAG, "object.isNull(defaultvalue): " + jsObj.isNull("defaultvalue"));
            PnLog.d(TAG, "API: " + method);
            switch (method) {
                case API_LOGIN:
                    PnLog.v(TAG, "API_LOGIN");
                    // A missing provider or extra is left as "" instead of aborting the login.
                    String provider = "";
                    try {
                        provider = jsObj.getString("provider");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String extra = "";
                    try {
                        extra = jsObj.getString("extra");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Effectively-final copies, because the anonymous login listener captures
                    // them.
                    String finalPromiseId = promiseId;
                    String finalProvider = provider;
                    String finalExtra = extra;
                    // Registers the activity for sign-in. For the three providers below it is
                    // finished again once authorization succeeds.
                    PnUtils.addSignActivity(mActivity);
                    Api.getInstance().signIn(mActivity, provider, new ILoginListener() {
                        @Override
                        public void onLoginResult(boolean isSuccess, String openid, String msg) {
                            if (isSuccess) {
                                PnLog.v(TAG, "登录成功！");
                                PnSP.put("loginType", finalProvider);
                                JSONObject result = new JSONObject();
                                try {
                                    result.put("openid", openid);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // For wechat, atauth and taptap the openid is only an
                                // authorization result, so requestLogin carries on the server
                                // login and this promise is not resolved here. Every other
                                // provider resolves at once with {"openid": ...}.
                                if (TextUtils.equals(finalProvider, "wechat") || TextUtils.equals(finalProvider, "atauth") || TextUtils.equals(finalProvider, "taptap")) {
                                    PnLog.d(TAG, "登录方式：" + finalProvider + "授权成功");
                                    PnUtils.finshSignActivity();
                                    Api.getInstance().requestLogin(mActivity, finalProvider, openid, finalExtra);
                                } else {
                                    callJs(finalPromiseId, result, "");
                                }
                                PnLog.v(TAG, "登录成功！end");
                            } else {
                                PnLog.v(TAG, "登录失败！");
                                if (TextUtils.equals(finalProvider, "wechat") || TextUtils.equals(finalProvider, "atauth") || TextUtils.equals(finalProvider, "taptap")) {
                                    PnLog.d(TAG, "登录方式：" + finalProvider + "授权失败");
                                    // Both branches resolve with neither result nor error, so the
                                    // page reads a failed login as a missing result.
                                    callJsForStr(finalPromiseId, null, null);
                                } else {
                                    callJsForStr(finalPromiseId, null, null);
                                }
                                PnLog.v(TAG, "登录失败！end");
                            }
                            // Any message from the login layer is shown, whether the login
                            // succeeded or failed.
                            if (!TextUtils.isEmpty(msg)) {
                                PnMessage.showMessage(msg);
                            }
                        }
                    });
                    break;
                case API_LOGOUT:
                    PnLog.v(TAG, "API_LOGOUT");
                    PnSDK.signOut(mActivity);
                    break;
                case API_INIT:
                    PnLog.v(TAG, "API_INIT");
                    // optString returns "" for absent fields, so init always runs, even with empty
                    // credentials.
                    String appid = jsObj.optString("appid");
                    String appkey = jsObj.optString("appkey");
                    String channel = jsObj.optString("channel");
                    String langid = jsObj.optString("langid");
                    PnSDK.startWithAppID(mActivity, appid, appkey, channel, langid);
                    break;
                case API_CLOSE:
                    PnLog.v(TAG, "API_CLOSE");
                    close();
                    break;
                case API_EXIT:
                    PnLog.v(TAG, "API_EXIT");
                    PnUtils.exit(mActivity);
                    break;
                case API_HOMEPAGE:
                    PnLog.v(TAG, "API_HOMEPAGE");
                    this.homePage();
                    break;
                case API_TOAST:
                    PnLog.v(TAG, "API_TOAST");
                    try {
                        // "msg" is required; if it is missing, the JSONException is caught and
                        // nothing is shown. Empty text and the literal "{}" are skipped. This
                        // branch uses the translating message call, whereas androidToast below
                        // shows the text as given.
                        String msg = jsObj.getString("msg");
                        PnLog.d(TAG, "API_TOAST, msg: " + msg);
                        if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
                            PnLog.d(TAG, "API_TOAST,showMessageTranslate msg: " + msg);
                            PnMessage.showMessageTranslate(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case API_ANDROID_TOAST:
                    PnLog.v(TAG, "API_ANDROID_TOAST");
                    try {
                        String msg = jsObj.getString("msg");
                        PnLog.d(TAG, "API_ANDROID_TOAST, msg: " + msg);
                        if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
                            PnMessage.showMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case API_STORE_REVIEW:
                    PnLog.v(TAG, "API_STORE_REVIEW");
                    StoreReviewHelper.openStoreReview(mActivity);
                    break;
                case API_PARAMS:
                    PnLog.v(TAG, "API_PARAMS");
                    callJs(promiseId, params(), "");
                    break;
                case API_SP_SAVE:
                    PnLog.v(TAG, "API_SP_SAVE");
                    try {
                        // "key" and "persistence" are required. A JSON null or absent "value"
                        // becomes Java null. Example: {"key":"k","value":5,"persistence":false}
                        // stores the string "5" in the memory cache.
                        String key = jsObj.getString("key");
                        Object obj;
                        if (jsObj.isNull("value")) {
                            PnLog.d(TAG, "object.isNull(value) == true! ");
                            obj = null;
                        } else {
                            obj = jsObj.get("value");
                        }
                        boolean persistence = (Boolean) jsObj.get("persistence");
                        PnLog.d(TAG, "API_SP_SAVE key: " + key + " value：" + obj);
                        // Non-persistent values are stored as their toString text and a null
                        // removes the key. Persistent values go to PnSP as the raw object,
                        // including null.
                        if (!persistence) {
                            if (obj != null) {
                                PnLog.d(TAG, "!persistence , obj toString: " + obj.toString());
                                PnApplication.tempCache.put(key, obj.toString());
                            } else {
                                PnApplication.tempCache.remove(key);
                                PnLog.e(TAG, "!persistence , obj is null , remove" + key);
                            }
                        } else {
                            PnLog.d(TAG, "persistence");
                            PnSP.put(key, obj);
                        }
                        PnLog.d(TAG, "object.isNull(value): " + jsObj.isNull("value"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case API_SP_GET:
                    PnLog.v(TAG, "API_SP_GET");
                    try {
                        String key = jsObj.getString("key");
                        Object defaultvalueObj;
                        // "defaultvalue" may be null or absent. "persistence" is optional here and
                        // defaults to the memory cache, unlike save, where it is required.
                        if (jsObj.isNull("defaultvalue")) {
                            defaultvalueObj = null;
                            PnLog.d(TAG, "defaultvalueObj is null , defaultValue set empty!  ");
                        } else {
                            defaultvalueObj = jsObj.get("defaultvalue");
                            PnLog.d(TAG, "defaultvalueObj: " + defaultvalueObj);
                        }
                        boolean persistence = false;
                        if (jsObj.has("persistence")) {
                            persistence = (Boolean) jsObj.get("persistence");
                        }
                        String value;
                        // Memory path: the cached string, else the default turned into a string,
                        // else null. Persistent path: String.valueOf of PnSP.get, which gives
                        // "null" when nothing is found. callJsForStr treats "null" like empty and
                        // leaves out "result".
                        if (!persistence) {
                            value = PnApplication.tempCache.get(key);
                            if (value == null && defaultvalueObj != null) {
                                value = String.valueOf(defaultvalueObj);
                            }
                        } else {
                            value = String.valueOf(PnSP.get(key, defaultvalueObj));
                        }
                        PnLog.d(TAG, "API_SP_GET key: " + key + " defaultValue：" + defaultvalueObj + " value：" + value);
                        callJsForStr(promiseId, value, "");
                    } catch (JSONException e) {
                        // A missing key resolves the promise with no result and an error text.
                        callJs(promiseId, null, "获取参数异常");
                        e.printStackTrace();
                    }
                    break;
                case API_OPEN:
                    PnLog.v(TAG, "API_OPEN");
                    try {
                        // Both "url" and "target" must be present, or the open is skipped.
                        String url = jsObj.getString("url");
                        String target = jsObj.getString("target");
                        open(url, target);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case API_NOTIFY:
                    PnLog.v(TAG, "API_NOTIFY");
                    try {
                        // Each recognised notice name sends its own broadcast. The else below
                        // pairs only with the payment check, so the passport and request-payment
                        // notices also reach that log line.
                        String notice = "";
                        if (jsObj.has("notice")) {
                            notice = jsObj.getString("notice");
                        }
                        String data = "";
                        if (TextUtils.equals(notice, "PnSDKPassportNotification")) {
                            PnLog.d(TAG, "sendBroadcast: PnSDKPassportNotification");
                            Intent intent = new Intent("PnSDKPassportNotification");
                            PnApplication.mPnApplication.sendBroadcast(intent);
                        }
                        if (TextUtils.equals(notice, "PnSDKRequestPaymentNotification")) {
                            PnLog.d(TAG, "sendBroadcast: PnSDKRequestPaymentNotification");
                            String productid = "";
                            if (jsObj.has("data")) {
                                productid = jsObj.getString("data");
                            }
                            Intent intent = new Intent("PnSDKRequestPaymentNotification");
                            intent.putExtra("productid", productid);
                            PnApplication.mPnApplication.sendBroadcast(intent);
                        }
                        if (TextUtils.equals(notice, "PnSDKPaymentNotification")) {
                            PnLog.d(TAG, "sendBroadcast: PnSDKPaymentNotification");
                            if (jsObj.has("data")) {
                                data = jsObj.getString("data");
                            }
                            // Empty payment data means failure: billingFailed broadcasts empty
                            // fields and the break ends this case.
                            if (TextUtils.isEmpty(data)) {
                                PnLog.e(TAG, "充值失败，发送广播！");
                                billingFailed();
                                break;
                            } else {
                                Intent intent = new Intent("PnSDKPaymentNotification");
                                PnLog.d(TAG, "充值成功，发送广播！");
                                // "data" must itself be a JSON object string; otherwise the
                                // exception is caught and no broadcast is sent. Example:
                                // {"productid":"p1","orderid":"o1"} puts only those two extras on
                                // the intent, and absent keys are simply not added.
                                JSONObject dataObj = new JSONObject(data);
                                if (dataObj.has("productid")) {
                                    intent.putExtra("productid", dataObj.getString("productid"));
                                }
                                if (dataObj.has("nonce")) {
                                    intent.putExtra("nonce", dataObj.getString("nonce"));
                                }
                                if (dataObj.has("orderid")) {
                                    intent.putExtra("orderid", dataObj.getString("orderid"));
                                }
                                if (dataObj.has("transactionid")) {
                                    intent.putExtra("transactionid", dataObj.getString("transactionid"));
                                }
                                PnApplication.mPnApplication.sendBroadcast(intent);
                            }
                        } else {
                            PnLog.d(TAG + "notify: " + notice + " data: " + data);
                        }

                    } catch (JSONException e) {
                        PnLog.e("PnSDK JsApiAPI_NOTIFY Has Excetion!");
                        e.printStackTrace();
                    }
                    break;
                case API_FCM:
                    PnLog.d(TAG, "API_FCM");
                    FirebaseHelper.goNotifactionSetting();
                    break;
                case API_EVENT:
                    PnLog.d(TAG, "API_EVENT");
                    try {
                        String event = jsObj.getString("event");
                        DataHelper.evtTrack(mActivity, event, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case API_WAIT:
                    PnLog.d(TAG, "API_WAIT");
                    try {
                        // "msg" and "seconds" are both required. Zero seconds closes the wait
                        // page; any other value shows one. The wide catch also absorbs a
                        // non-numeric "seconds".
                        String msg = jsObj.getString("msg");
                        int seconds = jsObj.getInt("seconds");
                        PnLog.d(TAG + "API_WAIT" + "--" + "msg:" + msg + " seconds:" + seconds);

                        if (seconds == 0) {
                            PnLog.d(TAG + "API_WAIT" + "--" + "关闭wait:" + msg + " seconds:" + seconds);
                            this.closeWait();
                        } else {
                            PnLog.d(TAG + "API_WAIT" + "--" + "打开wait:" + msg + " seconds:" + seconds);
                            JsUtils.executeMain(new WaitThread(msg, seconds));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case API_GET_PENDING_TRANSACTION:
                    PnLog.d(TAG, "API_GET_PENDING_TRANSACTION");
                    this.getPendingTransaction(promiseId);
                    break;
                case API_GET_PRODUCT:
                    PnLog.d(TAG, "API_GET_PRODUCT");
                    try {
                        // "productid" is required; if it is absent, no query is made and the
                        // promise stays unresolved.
                        String productid = jsObj.getString("productid");
                        this.getProduct(promiseId, productid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case API_PAY:
                    PnLog.d(TAG, "API_PAY");
                    try {
                        // Both fields are optional and default to "". The provider and its options
                        // travel inside the "data" JSON string, which pay parses.
                        String productid = "";
                        if (jsObj.has("productid")) {
                            productid = jsObj.getString("productid");
                        }
                        String data = "";
                        if (jsObj.has("data")) {
                            data = jsObj.getString("data");
                        }
                        PnLog.d(TAG, "API_PAY" + "-" + "productid: " + productid);
                        PnLog.d(TAG, "API_PAY" + "-" + "data: " + data);
                        this.pay(mActivity, promiseId, productid, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case API_FINISH_TRANSACTION:
                    PnLog.d(TAG, "API_FINISH_TRANSACTION");
                    try {
                        // Missing fields are logged and left as "". The consume is requested
                        // first. The price is then parsed for reporting, so an empty or
                        // non-numeric price throws NumberFormatException after consumeAsync has
                        // already been called, and no payment is reported.
                        String productid = "";
                        String purchasetoken = "";
                        String transactionid = "";
                        String price = "";
                        String currency = "";
                        if (jsObj.has("productid")) {
                            productid = jsObj.getString("productid");
                        }
                        if (jsObj.has("purchasetoken")) {
                            purchasetoken = jsObj.getString("purchasetoken");
                        } else {
                            PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少purchasetoken！");
                        }
                        if (jsObj.has("transactionid")) {
                            transactionid = jsObj.getString("transactionid");
                        } else {
                            PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少transactionid！");
                        }
                        if (jsObj.has("price")) {
                            price = jsObj.getString("price");
                        } else {
                            PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少price！");
                        }
                        if (jsObj.has("currency")) {
                            currency = jsObj.getString("currency");
                        } else {
                            PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少currency！");
                        }
                        this.finishTransaction(purchasetoken, transactionid, price, currency);
                        DataHelper.paymentSuccess(mActivity, productid, Float.parseFloat(price), transactionid, currency, "google");
                    } catch (JSONException | NumberFormatException e) {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION Has Exception!");
                        e.printStackTrace();
                    }

                    break;
                case API_HIDE_CLOSE:
                    PnLog.d(TAG, "API_HIDE_CLOSE");
                    try{
                        // "hidden" must be a JSON boolean. The call has no effect when the bridge
                        // was built without a fragment.
                        boolean hidden = jsObj.getBoolean("hidden");
                        PnLog.d(TAG,"API_HIDE_CLOSE: "+hidden);
                        if(mBaseFragment != null){
                            mBaseFragment.setHiddenClose(hidden);
                        }
                    }catch (JSONException exception){
                        exception.printStackTrace();
                    }
                    break;
                case API_TRANLATES:
                    PnLog.d(TAG, "API_TRANLATES");
                    try{
                        // The whole translation JSON is stored as text under "translateContent". A
                        // missing "json" field stores "".
                        String traslate = "";
                        if(jsObj.has("json")){
                            traslate = jsObj.getString("json");
                        }
                        PnLog.d(TAG,"traslate: "+traslate);
                        PnSP.put("translateContent",traslate);
                    }catch (JSONException exception){
                        exception.printStackTrace();
                    }
                    break;
                case API_CLIPBOARD:
                    PnLog.d(TAG, "API_CLIPBOARD");
                    try{
                        // With empty data the clipboard is read asynchronously and the callback
                        // resolves the promise with its text. The exact text "pnsdk.log" also sets
                        // PnLog.isOutLog. With data, the text is written and the promise resolves
                        // with no result.
                        String data = "";
                        if(jsObj.has("data")){
                            PnLog.d(TAG,"has data");
                            data = jsObj.getString("data");
                        }
                        PnLog.d(TAG,"clipboard data: "+data);
                        String clipboardPromiseId = promiseId;
                        if(TextUtils.isEmpty(data)){
                            PnLog.d(TAG,"空值，取剪贴板");
                            ClipboardUtil.getClipboardText(mActivity, new ClipboardUtil.ClipboardCallback() {
                                @Override
                                public void invoke(String clipboardData) {
                                    PnLog.d(TAG,"clipboardData: "+clipboardData);
                                    if(!TextUtils.isEmpty(clipboardData) && TextUtils.equals(clipboardData,"pnsdk.log")){
                                        PnLog.isOutLog = true;
                                    }
                                    JsApi.this.callJsForStr(clipboardPromiseId,clipboardData,"");
                                }
                            });
                        }else{
                            PnLog.d(TAG,"有值，写剪贴板");
                            ClipboardUtil.setClipboardText(mActivity,data);
                            this.callJsForStr(clipboardPromiseId,null,"");
                        }
                    }catch (JSONException exception){
                        exception.printStackTrace();
                    }
                    break;
                case API_LOG:
                    PnLog.d(TAG,"API_LOG");
                    String msg = "";
                    String logs = "";
                    try{
                        if(jsObj.has("msg")){
                            msg = jsObj.getString("msg");
                            PnLog.d(TAG,"js output log , msg: "+msg);
                        }
                        if(jsObj.has("logs")){
                            logs = jsObj.getString("logs");
                            PnLog.d(TAG,"js output log , logs: "+logs);
                        }
                    }catch (JSONException exception){
                        PnLog.e(TAG,"API_LOG has exception!");
                        exception.printStackTrace();
                    }
                    PnLog.i(TAG,"meg: "+msg + "  logs: "+logs);
                    break;
                case API_SET_NOTIFICAYION:
                    PnLog.d(TAG,"API_SET_NOTIFICAYION");
                    // Missing fields stay "". The scheduling call always runs and passes null as
                    // its last argument.
                    String notification_id = "";
                    String datetime = "";
                    String title = "";
                    String body = "";
                    try{
                        if(jsObj.has("notification_id")){
                            notification_id = jsObj.getString("notification_id");
                        }
                        if(jsObj.has("datetime")){
                            datetime = jsObj.getString("datetime");
                        }
                        if(jsObj.has("title")){
                            title = jsObj.getString("title");
                        }
                        if(jsObj.has("body")){
                            body = jsObj.getString("body");
                        }
                        if(jsObj.has("extra")){
                            jsObj.getString("extra");
                        }
                    }catch (JSONException exception){
                        exception.printStackTrace();
                    }
                    PnLog.d(TAG,"notification_id: "+notification_id + " datetime: "+datetime+" title: "+title + " body: "+body);
                    WorkManagerHelper.workEnqueue(notification_id,datetime,title,body,null);
                    break;
                case API_DELETE_NOTIFICAYIONS:
                    PnLog.d(TAG,"API_DELETE_NOTIFICAYIONS");
                    String notification_ids = "";
                    try{
                        if(jsObj.has("notification_ids")){
                            notification_ids = jsObj.getString("notification_ids");
                        }
                    }catch (JSONException exception){
                        exception.printStackTrace();
                    }
                    List<String> idList;
                    // An empty id list clears every local notification by passing null. Otherwise
                    // the string must be a JSON array parsed by Gson; for example "[\"a\",\"b\"]"
                    // gives the list [a, b].
                    if(TextUtils.isEmpty(notification_ids)){
                        PnLog.d(TAG,"移除所有本地推送");
                        PnSDK.deleteNotifications(null);
                    }else if(!TextUtils.isEmpty(notification_ids)){
                        idList = new ArrayList<>();
                        Gson gson = new Gson();
                        String[] array = gson.fromJson(notification_ids,String[].class);
                        for(String each : array){
                            PnLog.d(TAG,"get delete notification id:" + each);
                            idList.add(each);
                        }
                        PnLog.d(TAG,"idList="+idList.toString());
                        PnSDK.deleteNotifications(idList);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取未完成交易
     *
     * @param promiseId jS回调函数name
     */
    private void getPendingTransaction(String promiseId) {
        PnLog.d(TAG, "getPendingTransaction");
        // A bridge built by the WebView-only constructor has no activity, and this throws on the
        // JavaScript bridge thread instead of returning. With no BillingManager the promise is
        // never resolved. Otherwise the results arrive later through onPurchaseUpdate, addressed
        // to mPromiseId.
        if (mActivity == null) {
            PnLog.e("getPendingTransaction activity is null, canot inistance billingManager!");
            throw new NullPointerException("getPendingTransaction activity is null, canot inistance billingManager!");
        }
        if (mBillingManager == null) {
            PnLog.e(TAG, "getPendingTransaction mBillingManager is null , return!");
        } else {
            this.mPromiseId = promiseId;
            mBillingManager.queryPurchases(false);
        }
    }

    /**
     * 获取商品信息
     *
     * @param promiseId jS回调函数name
     * @param productid 商品ID
     */
    private void getProduct(String promiseId, String productid) {
        // Replies to the captured promiseId rather than mPromiseId. Error "12" means the service
        // is disconnected and "10" means developer error. An unknown product resolves with neither
        // result nor error. Example: productid "gem" found with currency USD resolves
        // {"productid":"gem","currency":"USD"}.
        if (mBillingManager == null) {
            PnLog.e(TAG, "getProduct mBillingManager is null , return!");
        } else {
            // Saved so that a billing setup failure reported by the listener can still answer this
            // request.
            this.mPromiseId = promiseId;
            List<String> skuList = new ArrayList<>();
            skuList.add(productid);
            mBillingManager.querySkuDetailsAsync("inapp", skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    PnLog.d(TAG, "billingResult.getResponseCode(): " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        PnLog.e(TAG, "billingClient isReady == false! showFail(12)  ");
                        callJs(promiseId, null, "12");
                    } else {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                            PnLog.e(TAG, "Please fix the input params. SKU type can't be empty. ");
                            callJs(promiseId, null, "10");
                            return;
                        }
                        boolean isExist = false;
                        // A failed query may give no list; the product then counts as missing.
                        for (SkuDetails sku : list == null ? Collections.<SkuDetails>emptyList() : list) {
                            if (sku.getSku().equals(productid)) {
                                PnLog.i(TAG, "存在此商品：" + sku.getSku());
                                isExist = true;
                                String skuProductid = sku.getSku();
                                String currency = sku.getPriceCurrencyCode();
                                Parameter params = new Parameter();
                                params.add("productid", skuProductid);
                                params.add("currency", currency);
                                JSONObject obj = new JSONObject(params);
                                PnLog.d(TAG,"getPendingTransaction>>获取未完成订单: "+obj.toString());
                                JsApi.this.callJs(promiseId, obj, "");
                                break;
                            }
                        }
                        if (!isExist) {
                            JsApi.this.callJs(promiseId, null, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * 支付
     *
     * @param activity  活动对象
     * @param promiseId 回调函数name
     * @param productid 商品ID
     * @param data      一些参数
     */
    private void pay(Activity activity, String promiseId, String productid, String data) {
        // Parses the optional "data" JSON for provider, orderid, info and price. The price stays
        // -1 when absent. A malformed string is logged and leaves every field at its default,
        // which routes the call to Google billing.
        PnLog.v(TAG, "pay: " + productid);
        String provider = "";
        int price = -1;
        String orderid = "";
        String orderInfo = "";
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject != null) {
                    if (jsonObject.has("provider")) {
                        provider = jsonObject.getString("provider");
                    }
                    if (jsonObject.has("orderid")) {
                        orderid = jsonObject.getString("orderid");
                    }
                    if (jsonObject.has("info")) {
                        orderInfo = jsonObject.getString("info");
                    }
                    if (jsonObject.has("price")) {
                        price = jsonObject.getInt("price");
                    }
                    if (jsonObject.has("mode")) {
                        String payMode = jsonObject.getString("mode");
                        // The Alipay sandbox is switched on only when the provider is "alipay" and
                        // the mode is "sandbox", and before the payment call.
                        if (TextUtils.equals(provider, "alipay") && TextUtils.equals(payMode, "sandbox")) {
                            PnLog.d(TAG, "阿里支付打开沙盒模式");
                            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The activity is finished before the WeChat request, even when orderInfo is empty.
        // Results are only shown as messages, and this branch never resolves the JavaScript
        // promise.
        if (TextUtils.equals(provider, "weixin")) {
            activity.finish();
            PnLog.v(TAG, "执行微信支付");
            if (TextUtils.isEmpty(orderInfo)) {
                PnLog.e(TAG, "weixin failed! orderInfo is empty!");
            } else {
                PnProduct product = new PnProduct(productid, orderid, price, new IWechatPaymentListener() {
                    @Override
                    public void onPaymentSuccess(String productId) {
                        PnLog.i(TAG, "微信支付成功。onPaymentSuccess");
                        PnMessage.showMessage("微信支付成功");
                    }

                    @Override
                    public void onError() {
                        PnLog.e(TAG, "微信支付失败。onError");
                        PnMessage.showMessage("微信支付未成功");
                    }

                    @Override
                    public void onCancel() {
                        PnLog.e(TAG, "微信支付取消。onCancel");
                        PnMessage.showMessage("微信支付取消");
                    }

                    @Override
                    public void onInstalled(boolean installed) {
                        PnLog.d(TAG, "微信是否安装： " + installed);
                        if (!installed) {
                            PnLog.e(TAG, "微信未安装");
                            PnMessage.showMessage("微信未安装");
                        }
                    }
                });
                WechatHelper.sendPayReq(orderInfo, product);
            }
        } else if (TextUtils.equals(provider, "alipay")) {
            activity.finish();
            PnLog.v(TAG, "执行alipay支付");
            if (TextUtils.isEmpty(orderInfo)) {
                PnLog.e(TAG, "alipay failed! orderInfo is empty!");
            } else {
                PnProduct product = new PnProduct(productid, orderid, new IAliPaymentListener() {
                    @Override
                    public void onPaymentSuccess() {
                        PnLog.i(TAG, "支付宝支付成功。onPaymentSuccess");
                        PnMessage.showMessage("支付宝支付成功");
                    }

                    @Override
                    public void onCancel() {
                        PnLog.e(TAG, "支付宝支付失败。");
                        PnMessage.showMessage("支付宝支付未成功");
                    }
                });
                AliPayHelper.aliPay(mActivity, orderInfo, product);
            }
        } else {
            // Google path: the SKU is queried first and the purchase flow starts only when the
            // returned list contains the exact productid. The purchase result comes back through
            // the listener using mPromiseId. A developer error replies "12" here, unlike
            // getProduct.
            if (mBillingManager == null) {
                PnLog.e(TAG, "pay mBillingManager is null , return!");
            } else {
                PnLog.v(TAG, "执行Google支付");
                this.mPromiseId = promiseId;
                List<String> skuList = new ArrayList<>();
                skuList.add(productid);
                mBillingManager.querySkuDetailsAsync("inapp", skuList, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        PnLog.d(TAG, "billingResult.getResponseCode(): " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            PnLog.e(TAG, "billingClient isReady == false! showFail(12)  ");
                            JsApi.this.callJs(promiseId, null, "12");
                        } else {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                PnLog.e(TAG, "Please fix the input params. SKU type can't be empty. ");
                                JsApi.this.callJs(promiseId, null, "12");
                                return;
                            }
                            boolean isExist = false;
                            // A failed query may give no list; the product then counts as missing.
                            for (SkuDetails sku : skuDetailsList == null ? Collections.<SkuDetails>emptyList() : skuDetailsList) {
                                if (sku.getSku().equals(productid)) {
                                    PnLog.i(TAG, "存在此商品：" + sku.getSku());
                                    isExist = true;
                                    mBillingManager.initiatePurchaseFlow(sku);
                                    break;
                                }
                            }
                            if (!isExist) {
                                JsApi.this.callJs(promiseId, null, null);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 完成支付
     *
     * @param purchasetoken 购买token
     * @param transactionid 交易id
     * @param price         价格
     * @param currency      货币类型
     */
    private void finishTransaction(String purchasetoken, String transactionid, String price, String currency) {
        // Consumes the purchase token so the product can be bought again. Without a BillingManager
        // nothing is consumed, and only a log is written.
        if (this.mBillingManager != null) {
            PnLog.v(TAG, "finishTransaction consumeAsync");
            this.mBillingManager.consumeAsync(purchasetoken, transactionid, price, currency);
        } else {
            PnLog.e(TAG, "finishTransaction fialed,mBillingManager is null!");
        }
    }

    /**
     * Every reply in these callbacks goes to mPromiseId, the id of whichever billing request ran
     * last.
     */
    private IBillingUpdatesListener getBillingUpdatesListener() {
        return new IBillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished(boolean isStateOk) {
                PnLog.v(TAG, "Billing: pay-onBillingClientSetupFinished(): " + isStateOk);
                // A setup failure rejects the pending request with a fixed error text. A
                // successful setup sends nothing.
                if (!isStateOk) {
                    JsApi.this.callJs(mPromiseId, null, "billingClientSetup faild!");
                }
            }

            @Override
            public void onConsumeFinished(String token, int responseCode) {
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    PnLog.v(TAG + "Billing: onConsumeFinished完成消费");
                } else {
                    PnLog.v(TAG + "Billing: onConsumeFinished消费失败");
                }
            }

            @Override
            public void onPurchaseUpdate(Purchase purchase, boolean isPurchasing) {
                PnLog.v(TAG, "Billing: pay-onPurchaseUpdate() 更新购买项");
                // A null purchase resolves the pending promise with neither result nor error.
                if (purchase == null) {
                    PnLog.d(TAG, "Billing: pay-onPurchaseUpdate() purchase is null!");
                    JsApi.this.callJs(mPromiseId, null, null);
                } else {
                    String productid = purchase.getSku();
                    String transactionid = purchase.getOrderId();
                    String purchasetoken = purchase.getPurchaseToken();
                    String receipt = "";
                    // The receipt is a JSON string holding the purchase's original JSON and
                    // signature under the INAPP_* keys. If building it fails, the receipt stays
                    // "".
                    JSONObject mReceiptData = new JSONObject();
                    try {
                        mReceiptData.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
                        mReceiptData.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
                        receipt = mReceiptData.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Google's static test product is consumed right away, so it can be bought
                    // again during testing.
                    if (TextUtils.equals("android.test.purchased", productid)) {
                        mBillingManager.consumeAsync(purchasetoken, transactionid, "", "");
                    }
                    Parameter params = new Parameter();
                    params.add("productid", productid);
                    params.add("transactionid", transactionid);
                    params.add("receipt", receipt);
                    params.add("purchasetoken", purchasetoken);
                    JSONObject obj = new JSONObject(params);
                    PnLog.v(TAG, "Billing: IBillingUpdatesListener >> onPurchasesUpdate : " + obj.toString());
                    // Resolves {"productid","transactionid","receipt","purchasetoken"}. The page
                    // is then expected to send finishTransaction with the token.
                    JsApi.this.callJs(mPromiseId, obj, null);
                }
            }

            @Override
            public void onBillingStates(int error_code) {
                PnLog.v(TAG, "Billing: onBillingStates()" + error_code);
                // Any non-OK code shows a readable alert and resolves the pending promise with an
                // empty error and no result.
                if (error_code != BillingClient.BillingResponseCode.OK) {
                    PnLog.e(TAG, "Billing: 支付过程发生异常：" + error_code);
                    PnMessage.showMessage(getAlertByCode(error_code));
                    JsApi.this.callJs(mPromiseId, null, "");
                }
            }

            @Override
            public void launchBillingFlow() {
                // Removes the wait page once the billing UI is launched, so the wait page does not
                // sit behind the purchase dialog.
                JsApi.this.closeWait();
            }
        };
    }

    /**
     * Maps the known billing codes to their constant names. USER_CANCELED maps to "", so a cancel
     * shows an empty message. Any other code is filled into the translated MSG_PAY_EXCEPTION
     * template.
     */
    private String getAlertByCode(int responseCode) {
        String alertMsg;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                alertMsg = "SERVICE_TIMEOUT";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                alertMsg = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                alertMsg = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                alertMsg = "";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                alertMsg = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                alertMsg = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                alertMsg = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                alertMsg = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                alertMsg = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                alertMsg = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                alertMsg = "ITEM_NOT_OWNED";
                break;
            default:
                alertMsg = PnUtils.getTextTranslate("MSG_PAY_EXCEPTION", new String[]{String.valueOf(responseCode)});
                break;
        }
        return alertMsg;
    }

    /**
     * Uses the same action as the success broadcast, but with empty transactionid, productid and
     * orderid, so receivers tell failure apart by the empty fields.
     */
    public static void billingFailed() {
        PnLog.e(TAG, "充值失败(取消或者异常)，发送广播通知游戏");
        Intent intent = new Intent("PnSDKPaymentNotification");
        intent.putExtra("transactionid", "");
        intent.putExtra("productid", "");
        intent.putExtra("orderid", "");
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    /**
     * 关闭wait状态
     */
    private void closeWait() {
        // Runs on the main thread. It removes the wait fragment by class name and finishes the
        // host activity when no fragments remain.
        PnLog.v(TAG, "**--closeWait--**");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.v(TAG, "closeWait begin");
                if (singleFragmentManager != null) {
                    PnLog.d(TAG, "before, fragments num:" + singleFragmentManager.getFragmentNum());
                    singleFragmentManager.removeFragmentByName(PnWaitFragment.class.getName());
                    PnLog.d(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());
                    if (singleFragmentManager.getFragmentNum() == 0) {
                        PnLog.v(TAG, "closeWait 关闭页面");
                        singleFragmentManager.finishActivity();
                    }
                }
            }
        });
    }

    /**
     * Removes this bridge's own fragment, not the top one, and finishes the activity once the
     * manager's count reaches zero.
     */
    private void close() {
        PnLog.v(TAG, "**--close start--**");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.v(TAG, "close start...");
                if (singleFragmentManager != null) {
                    PnLog.d(TAG, "关闭 Fragment: " + mBaseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());
                    singleFragmentManager.removeFragment(mBaseFragment);
                    PnLog.d(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());
                    if (singleFragmentManager.getFragmentNum() == 0) {
                        PnLog.v(TAG, "close 关闭页面");
                        singleFragmentManager.finishActivity();
                    }
                }
                PnLog.d(TAG, "close end.");
            }
        });
    }

    /**
     * 打开一个网址
     *
     * @param url    网址
     * @param target 打开方式
     */
    private void open(final String url, String target) {
        // An empty url is ignored. "301" loads the url in this WebView, "302" opens it in a new
        // web fragment, "303" hands it to an external ACTION_VIEW intent, and any other target
        // does nothing.
        if (!TextUtils.isEmpty(url)) {
            PnLog.d(TAG, "open URL: " + url + " target: " + target);
            if (TextUtils.equals("301", target)) {  //在页面内打开
                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        // An anti-addiction url marks the fragment before loading. The
                        // close-button state is recomputed for every url opened in place.
                        if (PnApplication.checkAntiAddiction(url)) {
                            PnLog.d(TAG, "AntiAddiction, mBaseFragment.openedAddiction set true! 301");
                            mBaseFragment.openedAddiction = true;
                        }
                        PnUtils.checkCloseBtnStatus(mBaseFragment, url);
                        mWebView.loadUrl(url);
                    }
                });
            } else if (TextUtils.equals("302", target)) {//在新页面打开
                JsUtils.executeMain(new OpenUrlThread(url));
            } else if (TextUtils.equals("303", target)) {
                if (mActivity != null) {
                    Uri content_url = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                    mActivity.startActivity(intent);
                }
            }
        }
    }

    /**
     * 回调js方法
     *
     * @param promiseId promiseId
     * @param result    返回参数
     * @param error     错误信息
     */
    private void callJs(String promiseId, JSONObject result, String error) {
        // With org.json, putting a null value leaves that key out. Example: callJs("7", null,
        // "12") produces PnSDK.resolvePromise({"promiseId":"7","error":"12"}).
        PnLog.i(TAG, "callJs promiseId: " + promiseId);
        String jObject = "";
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("promiseId", promiseId);
            resultJson.put("result", result);
            resultJson.put("error", error);
            jObject = resultJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON text is spliced in as a JavaScript object literal and then run on the main
        // thread against mWebView.
        String jsMethodName = "javascript:PnSDK.resolvePromise(" + jObject + ")";
        PnLog.d(TAG, "callJs >> jsMethodName: " + jsMethodName);
        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    /**
     * 回调js方法
     *
     * @param promiseId promiseId
     * @param result    返回参数
     * @param error     错误信息
     */
    private void callJsForStr(String promiseId, String result, String error) {
        // A string that looks like a JSON object is parsed and sent as an object. If parsing still
        // fails, it falls through and is sent as plain text.
        if (PnUtils.isJSONObject(result)) {
            try {
                this.callJs(promiseId, new JSONObject(result), error);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String jObject = "";
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("promiseId", promiseId);
            // Empty strings and the literal "null" are both treated as no result, so persistent
            // reads of missing keys reach the page without a "result" field.
            if (!TextUtils.isEmpty(result) && !TextUtils.equals(result,"null")) {
                PnLog.d(TAG,"callJsForStr result not is null!");
                resultJson.put("result", result);
            } else {
                PnLog.d(TAG,"callJsForStr result is empty!");
            }
            resultJson.put("error", error);
            jObject = resultJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsMethodName = "javascript:PnSDK.resolvePromise(" + jObject + ")";
        PnLog.d(TAG, "callJsForStr >> jsMethodName: " + jsMethodName);
        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    /**
     * 回main页
     */
    private void homePage() {
        // Posted to the main thread. Loads the bundled main.html into the current WebView and
        // hides the close button, so it needs a host fragment.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(HTML_BASE_PATH + "main.html");
                mBaseFragment.setHiddenClose(true);
            }
        });

    }

    /**
     * 交互方法
     * 获取参数，包括appid，appkey，渠道
     * ......
     *
     * @return JSONObject
     */
    private JSONObject params() {
        // Collects app, device and SDK identifiers as strings. supportATAuth is "yes" only when a
        // SIM card is present.
        Parameter params = new Parameter();

        params.add("appid", PnUtils.getAppId());
        params.add("appkey", PnUtils.getAppKey());
        params.add("l", PnUtils.getLanguage());
        params.add("channel", PnUtils.getChannel());
        params.add("guid", PnUtils.getGuid());

        params.add("machine", Build.MANUFACTURER + "-" + Build.MODEL);
        params.add("bundleid", PnUtils.getPackageName());
        params.add("displayname", PnUtils.getAppName());
        params.add("vname", PnUtils.getVersion());
        params.add("vcode", PnUtils.getVersionCode() + "");
        params.add("os", PnUtils.getOSVersion());
        params.add("dev", PnUtils.getDeviceInfo());
        params.add("deviceid", PnUtils.getDeviceId());
        params.add("oaid", PnUtils.getOAID());
        params.add("fbl", PnUtils.getFbl());
        params.add("syslang", PnUtils.getSyslang());
        params.add("privatekey", "YOUR_PRIVATE_KEY");
        params.add("fcmToken", PnUtils.getFirebaseToken());
        params.add("hashkey", PnUtils.getHashKey());

        params.add("sdkver", Api.SDK_VER);
        params.add("facebook_appid", PnApplication.mPnApplication.getString(PnHelper.getIdentifier("facebook_appid", "string")));
        params.add("supportATAuth", PnUtils.hasSimCard() ? "yes" : "no");
        params.add("oneToken", PnUtils.getOneToken());

        // Every entry of the in-memory cache filled by the save action is added after the fixed
        // fields, so the page can read non-persistent values here as well.
        if (PnApplication.tempCache != null && PnApplication.tempCache.size() > 0) {
            for (Map.Entry<String, String> entry : PnApplication.tempCache.entrySet()) {
                params.add(entry.getKey(), entry.getValue());
            }
        }

        JSONObject json = new JSONObject(params);

        try {
            // Added after the conversion, so fcmenabled reaches the page as its own JSON value
            // rather than through the Parameter strings.
            json.put("fcmenabled",PnUtils.fcmEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PnLog.i(TAG, "PARAMS: " + json.toString());
        return json;
    }

    /**
     * wait.html
     */
    private class WaitThread extends Thread {
        /**
         * Text and duration the wait page reads from its arguments bundle.
         */
        String msg;
        int seconds;

        public WaitThread(String msg, int seconds) {
            this.msg = msg;
            this.seconds = seconds;
        }

        @Override
        public void run() {
            PnLog.d(TAG, "--WaitThread--" + "msg:" + msg + " seconds: " + seconds);
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            bundle.putInt("seconds", seconds);
            bundle.putString("url", HTML_BASE_PATH + "wait.html");
            // The wait page is shown as a PnWaitFragment loading the bundled wait.html. Nothing is
            // shown when the bridge has no fragment manager.
            if(singleFragmentManager != null){
                singleFragmentManager.show(PnWaitFragment.class, bundle, true);
            }
        }
    }

    /**
     * 跳转到 main.html页面
     */
    private class HomepageThread extends Thread {

        /**
         * Would show PnLoginFragment on main.html, with "replace" set in its arguments.
         */
        @Override
        public void run() {
            PnLog.d(TAG, "--HomepageThread--");
            Bundle bundle = new Bundle();
            bundle.putBoolean("replace",true);
            bundle.putString("url", HTML_BASE_PATH + "main.html");
            if(singleFragmentManager != null){
                singleFragmentManager.show(PnLoginFragment.class, bundle, false);
            }
        }
    }

    /**
     * 打开一个网址
     */
    private class OpenUrlThread extends Thread {

        String url;

        public OpenUrlThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            PnLog.d(TAG, "--openUrlThread--" + "url:" + url);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);

            // When no fragment manager exists, a new PnMainActivity is started with the url.
            // FLAG_ACTIVITY_NEW_TASK is needed because the application context is used instead of
            // an activity.
            if(singleFragmentManager != null){
                PnLog.d(TAG,"OpenUrlThread, singleFragmentManager.show()");
                singleFragmentManager.show(PnWebviewFragment.class, bundle, false);
            }else{
                PnLog.d(TAG,"OpenUrlThread, singleFragmentManager is null , start new Activity");
                Intent intent = new Intent(PnApplication.mPnApplication, PnMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type","openUrl");
                intent.putExtra("openUrl",url);
                PnApplication.mPnApplication.startActivity(intent);
            }
        }
    }

    /**
     * 销毁 mWebview
     */
    private Runnable destroyWebView = new Runnable() {
        @Override
        public void run() {
            // Teardown order: hide the view, drop its history and cache, load a blank page, then
            // pause timers and destroy. pauseTimers acts on every WebView in the process, not just
            // this one.
            if (mWebView != null) {
                mWebView.setVisibility(View.GONE);
                mWebView.clearHistory();
                mWebView.clearCache(true);
                mWebView.loadUrl("about:blank");
                mWebView.freeMemory();
                mWebView.pauseTimers();
                mWebView.destroy();
            }
        }
    };

}
