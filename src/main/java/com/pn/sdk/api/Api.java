/*
 * Acts as the game-facing entry point of the SDK, held as a lazily created singleton. init merges
 * configured app id and channel with the passed values and stores them. It then waits for a device
 * ID before loading the init page in a WebView, requests a push token and sets up login providers.
 * Payment, navigation and server login hand their work to PnMainActivity through Intent extras
 * keyed by "type". signIn dispatches to a provider helper, while signOut clears stored session
 * keys and broadcasts a passport notification. Signed-in state comes from the "privateSigned"
 * temp-cache entry, which gates payment and purchase recovery, and onRePurchases keeps a static
 * billing manager between calls until a query reports a purchase.
 */
package com.pn.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnTemp;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

public class Api {
    private static final String TAG = "PnSDK Api";
    private static Api instance;

   /**
    * Provider keys: signIn compares the requested provider against these, and signOut compares the
    * stored "loginType" value, both with TextUtils.equals, so only an exact, case-sensitive match
    * selects a branch.
    */
   public final static String LOGIN_TYPE_FACEBOOK = "facebook";
    public final static String LOGIN_TYPE_WECHAT = "wechat";
    public final static String LOGIN_TYPE_GOOGLE = "google";
    public final static String LOGIN_TYPE_TWITTER = "twitter";
    public final static String LOGIN_TYPE_TAPTAP = "taptap";
    public final static String LOGIN_TYPE_GUEST = "guest";
    public final static String LOGIN_TYPE_ATAUTH = "atauth";

    public static String SDK_VER = "2021-10-09 11:30:00";
    /**
     * Creates the instance on first use; the outer null check skips the lock once it exists, and
     * the inner one stops two threads that both passed the outer check from each creating one.
     */
    public static Api getInstance() {
        if (instance == null) {
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }
        return instance;
    }

    /**
     * 保存初始化参数
     * @param appid
     * @param appkey
     * @param channel
     * @param langId
     */
    private void saveInit(String appid, String appkey, String channel, String langId) {
        // Receives the final values, after config overrides and the language suffix on channel, so
        // later reads of "channel" see the suffixed form.
        PnSP.put("appid", appid);
        PnSP.put("appkey", appkey);
        PnSP.put("channel", channel);
        PnSP.put("langid", langId);
    }

    public void init(Activity activity, String appid, String appkey, String channel, String langId) {
        // Values from the SDK configuration replace the passed appid and channel whenever they are
        // non-empty; appkey and langId always come from the caller.
        String configAppId = PnConfigParameterUtil.getConfig("appid");
        String configChannel = PnConfigParameterUtil.getConfig("channel");

        //配置中的appid和channel优先于init传入的值
        if (!TextUtils.isEmpty(configAppId)) {
            PnLog.d(TAG, "优先使用配置的Appid：" + configAppId);
            appid = configAppId;
        }
        if (!TextUtils.isEmpty(configChannel)) {
            PnLog.d(TAG, "优先使用配置的Channel: " + configChannel);
            channel = configChannel;
        }

        // Example: channel "gp" with a system language of "en" becomes "gp_en"; an empty channel
        // is only logged and passed on unchanged, so third-party setup and storage receive the
        // empty value.
        if (!TextUtils.isEmpty(channel)) {
            channel = channel + "_" + PnUtils.getSyslang();
            PnLog.d(TAG, "custom channel: " + channel);
        } else {
            PnLog.e(TAG, "channel is empty! ");
        }

        // Third-party setup gets the suffixed channel and runs before the values are saved.
        DataHelper.initialThirdParty(channel);
        this.saveInit(appid, appkey, channel, langId);
        PnLog.i(TAG, "设备信息1：" + PnUtils.getDeviceInfo());

        // The device ID arrives through a callback, so the init page loads only once it is known,
        // possibly after init has returned; executeMain moves the WebView work onto the main
        // thread, where Android requires WebViews to be used.
        PnUtils.initDeviceId(activity, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                PnLog.i(TAG, "DeviceId：" + deviceId);
                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        PnLog.d(TAG, "open init.html");
                        // Built on the application context, not the activity; the JsApi object is
                        // exposed to the page's scripts as "PnSDKNative" and is added before
                        // loadUrl so the page can reach it when it runs.
                        PnWebView pnWebView = new PnWebView(PnApplication.mPnApplication);
                        JsApi jsApi = new JsApi(pnWebView, null);
                        pnWebView.addJavascriptInterface(jsApi, "PnSDKNative");
                        pnWebView.loadUrl("file:///android_asset/pnsdk/ui/pages/init.html");
                    }
                });
            }

        });

        // Starts without waiting for the device ID callback above; its result is stored whenever
        // it completes.
        checkNewestFirebaseToken();

        //初始化微信
        initWechat();

        TapHelper.initTapTap(activity);

    }

    /**
     * Refuses when not signed in: shows the translated "ERROR_NOT_LOGIN" message, reports failure
     * to the JS side through JsApi.billingFailed and starts nothing. Otherwise PnMainActivity
     * carries out the purchase from these extras, with extra passed as given, possibly null.
     */
    public void payment(Activity activity, String productId, String srvid, String nonce, String extra) {
        if(!isSigned()){
            PnLog.d(TAG,"充值需要登录账号");
            PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");
            JsApi.billingFailed();
            return;
        }
        PnLog.d(TAG, "**--payment()--** : productId:" + productId + " srvid: " + srvid + " nonce: " + nonce);
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "payment");
        intent.putExtra("product", productId);
        intent.putExtra("srvid", srvid);
        intent.putExtra("nonce", nonce);
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }


    /**
     * Unlike payment, a null extra is replaced by an empty string, so the receiving activity
     * always finds a string under "extra".
     */
    public void navigate(Activity activity, String type, String srvid, String nickname, String version, String extra) {
        PnLog.d(TAG, "**--navigate()--** :" + "type: " + type + "srvid:" + srvid + " nickname: " + nickname + " version: " + version + " extra: " + extra);
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("srvid", srvid);
        intent.putExtra("nickname", nickname);
        intent.putExtra("version", version);
        if (extra == null) {
            intent.putExtra("extra", "");
        } else {
            intent.putExtra("extra", extra);
        }
        activity.startActivity(intent);
    }
    /**
     * Overload for pages identified by a name instead of server, nickname and version; extra gets
     * the same null-to-empty handling.
     */
    public void navigate(Activity activity,String type,String name, String extra){
        PnLog.d(TAG, "**--navigate()--** :" + "type: " + type + " name:" + name + " extra: " + extra );
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("name", name);
        if (extra == null) {
            intent.putExtra("extra", "");
        } else {
            intent.putExtra("extra", extra);
        }
        activity.startActivity(intent);
    }
    /**
     * Asks PnMainActivity to complete a login for a provider credential (openid) obtained
     * beforehand; extra is forwarded as given.
     */
    public void requestLogin(Activity activity,String provider, String openid, String extra){
        PnLog.v(TAG,"requestLogin provider: " + provider + " openid: " + openid);
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "requestLogin");
        intent.putExtra("provider", provider);
        intent.putExtra("openid", openid);
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }
    /**
     * An empty provider returns at once. Otherwise each check is independent and the matching
     * helper calls the listener; a value matching no branch returns without the listener ever
     * being called.
     */
    public void signIn(Activity activity,String provider, ILoginListener listener){
        PnLog.i(TAG,"excute login: "  + provider);
        if (TextUtils.isEmpty(provider)) {
            PnLog.i(TAG,"登录类型isEmpty");
            return;
        } else {
            if (TextUtils.equals(provider, LOGIN_TYPE_FACEBOOK)) {
                FacebookHelper.getInstance().login(activity,listener);
            }
            if (TextUtils.equals(provider, LOGIN_TYPE_GOOGLE)) {
                GoogleHelper.signIn(activity,listener);
            }
            if (TextUtils.equals(provider, LOGIN_TYPE_WECHAT)) {
                WechatHelper.requestWxLogin("login",listener);
            }
            if (TextUtils.equals(provider, LOGIN_TYPE_ATAUTH)) {
                // Routes to the one-tap mobile login below, which can itself return without
                // calling the listener.
                ali(activity,listener);
            }
            if (TextUtils.equals(provider, LOGIN_TYPE_TWITTER)) {
            }
            if (TextUtils.equals(provider, LOGIN_TYPE_TAPTAP)) {
                TapHelper.login(activity,listener);
            }
        }

    }

    /**
     * Clears the stored jwt and the temp "privateSigned" flag, then logs out of the provider
     * recorded in "loginType". The broadcast and the "BYE" message go out even when no login type
     * was stored.
     */
    public void signOut(Activity activity) {
        PnLog.d(TAG, "signOut");
        PnSP.remove("jwt");
        PnTemp.remove("privateSigned");
        String loginType = (String) PnSP.get("loginType", "");
        if (!TextUtils.isEmpty(loginType)) {
            if (TextUtils.equals(loginType, LOGIN_TYPE_GOOGLE)) {
                GoogleHelper.signOut(activity);
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_FACEBOOK)) {
                FacebookHelper.getInstance().logout();
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_WECHAT)) {
            }else if (TextUtils.equals(loginType, LOGIN_TYPE_TAPTAP)) {
                TapHelper.logout();
            }
            // Removed only when a type was stored, so a second signOut finds none and skips
            // provider logout.
            PnSP.remove("loginType");
        }
        // Lets receivers registered for "PnSDKPassportNotification" know the account state
        // changed.
        Intent intent = new Intent("PnSDKPassportNotification");
        PnApplication.mPnApplication.sendBroadcast(intent);
        PnMessage.showMessageTranslate("BYE");
    }

    /**
     * True only when the temp cache exists and its "privateSigned" entry is exactly "true"; a
     * missing cache, a missing entry or any other value such as "TRUE" gives false.
     */
    public static boolean isSigned() {
        boolean signed = false;
        if (PnApplication.tempCache != null) {
            String s = PnApplication.tempCache.get("privateSigned");
            if (!TextUtils.isEmpty(s)) {
                if (TextUtils.equals(s, "true")) {
                    signed = true;
                }
            }
        }
        return signed;
    }

    //获取最新的Firebase token并保存
    public void checkNewestFirebaseToken() {
        // The listener runs later, so "firebaseToken" may still hold the previous value right
        // after this returns; on failure only a warning is logged and the stored value is left as
        // it was.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            PnLog.w(TAG, "getInstanceId failed: " + task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        // Log
                        PnLog.d(TAG, "Firebase get new Instance ID token: " + token);
                        PnSP.put("firebaseToken", token);
                    }
                });
    }

    /**
     * Facebook分享图片
     *
     * @param activity
     * @param bitmap
     * @param listener
     */
    public void facebookFeedWithImage(Activity activity, Bitmap bitmap, IFeedListener listener) {
        // Delegates to the shared Facebook helper, which reports the outcome through listener.
        FacebookHelper.getInstance().facebookFeedWithImage(activity, bitmap, listener);
    }

    /**
     * 查询当前账号是否有未消费的订单，需要在onResume(),若有，会发送 PnSDKRequestPaymentNotification给游戏进行补单
     * @param activity
     */
    private static com.pn.sdk.billing.BillingManager mBillingManager = null;
    /**
     * mBillingManager is static and kept across calls. It is cleared only after a query reports a
     * non-null purchase, so an empty result leaves it in place for reuse by the next call, while a
     * non-null result makes the next call build a fresh one. Nothing is queried when not signed
     * in.
     */
    public static void onRePurchases(Activity activity){
        if(!isSigned()){
            PnLog.d(TAG, "onRePurchases , not signed , return!");
            return;
        }
         PnLog.v(TAG,"onRePurchases 查询补单");
        if (mBillingManager == null) {
            PnLog.v(TAG,"mBillingManager is null , rebuild billingManager");
            mBillingManager = new com.pn.sdk.billing.BillingManager(activity, new IBillingUpdatesListener() {
                @Override
                public void onBillingClientSetupFinished(boolean isSetup) {

                }

                @Override
                public void onConsumeFinished(String token, int result) {

                }

                @Override
                public void onPurchaseUpdate(final Purchase purchases, boolean isPurchasing) {
                    // Callbacks arriving after the field was cleared are ignored, so a finished
                    // query cannot broadcast again.
                    if (mBillingManager == null) {
                        PnLog.d(TAG, "mBillingManager is null, return");
                        return;
                    }
                    PnLog.v(TAG,"isPurchasing: " + isPurchasing + "   mBillingManager: "+mBillingManager.toString());
                    if(purchases == null){
                        //查询不到未消费订单
                        PnLog.d(TAG, "onResume()--没有查询到要消费的购买项");
                    }else{
                        // With isPurchasing true no broadcast is sent, yet the field is still
                        // cleared below; only a purchase reported with isPurchasing false reaches
                        // the game, flagged with "exchange" true.
                        if(!isPurchasing){
                            //获取到未消费订单
                            String productid = purchases.getSku();
                            PnLog.v(TAG,"onResume()--查询到未消费订单" + productid);
                            //发送未消费订单productid到游戏，补单
                            Intent intent = new Intent("PnSDKRequestPaymentNotification");
                            intent.putExtra("productid", productid);
                            intent.putExtra("exchange", true); //补单
                            PnApplication.mPnApplication.sendBroadcast(intent);
                        }
                        PnLog.d(TAG,"补单查询结束，销毁billingManager");
                        mBillingManager = null;//查询结束后销毁billingManager
                    }
                }

                @Override
                public void onBillingStates(final int erroCode) {

                }

                @Override
                public void launchBillingFlow() {

                }
            });
        }
        // Results come back through onPurchaseUpdate above, not as a return value.
        mBillingManager.queryPurchases(false);
    }




    /**
     * Holds the helper from the latest one-tap login; each ali call replaces it with what
     * getInstance returns.
     */
    AliMobileLoginHelper aliMobileLoginHelper;
    /**
     * Without a configured "atauth_key" it returns before building anything, and the listener is
     * never called.
     */
    private void ali(Context context, ILoginListener loginListener){
        String atauth_key = PnConfigParameterUtil.getConfig("atauth_key");
        PnLog.d(TAG,"atauth_key configured: " + !TextUtils.isEmpty(atauth_key));
        if (TextUtils.isEmpty(atauth_key)) {
            PnLog.e(TAG,"atauth_key is empty , return!");
            return;
        }
        aliMobileLoginHelper = AliMobileLoginHelper.getInstance(context, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                PnLog.v(TAG,"一键登录：onTokenSuccess()>> get mobile login token !");
                // An empty token is only logged, leaving the listener uncalled; a non-empty one is
                // reported as success with an empty third argument.
                if(TextUtils.isEmpty(s)){
                    PnLog.e(TAG,"get mobile login token is empty ,return!");
                }else{
                    loginListener.onLoginResult(true,s,"");
                }
            }

            @Override
            public void onTokenFailed(final String message) {
                if(!TextUtils.isEmpty(message)){
                    PnLog.v(TAG,"一键登录：onTokenFailed()>> get mobile login failed !" + message);
                }else{
                    PnLog.v(TAG,"一键登录：onTokenFailed()>> get mobile login failed !");
                }
                loginListener.onLoginResult(false,"","");

                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        String toastMsg = AliMobileLoginHelper.getErrorMsg(message);
                        PnLog.d(TAG, "ali tokenResultListener>> onTokenFailed: " + toastMsg);
                        if (!TextUtils.isEmpty(toastMsg)) {
                            PnMessage.showMessage(toastMsg);
                        } else {
                            PnMessage.showMessage("一键登录失效，重启游戏");
                        }
                    }
                });
            }
        },getAliAuthSdkinfo());
        PnLog.d(TAG,"切换一键登录页面 --start--");
        // The login page follows the current screen orientation; the two empty strings are passed
        // through as given.
        aliMobileLoginHelper.getLoginToken(PnUtils.getScreenOrientation(context),"","");
    }
    /**
     * Reads the same "atauth_key" value that ali checks, and returns an empty string rather than
     * null when it is missing.
     */
    public static String getAliAuthSdkinfo(){
        String sdkInfo = PnConfigParameterUtil.getConfig("atauth_key");
        if (TextUtils.isEmpty(sdkInfo)) {
            PnLog.e(TAG,"getAliAuthSdkinfo()>> not config ali sdkinfo , please check! return empty!");
            sdkInfo = "";
        } else {
            PnLog.d(TAG, "一键登录：atauth sdkInfo configured");
        }
        return sdkInfo;
    }



    /**
     * 微信登录初始化，注册微信分享和登录使用的APPID
     */
    private void initWechat() {
        PnLog.v(TAG,"**--initWechat()--**");
        String logHead = "initWechat()>> ";
        String wechatAppId = WechatHelper.getAppId();
        // Registration needs both a non-empty app id and PnUtils.containProvider accepting the
        // wechat key; if either fails, nothing is registered here for wechat login or sharing.
        if(!TextUtils.isEmpty(wechatAppId) && PnUtils.containProvider(LOGIN_TYPE_WECHAT)){
            PnLog.d(TAG,logHead + "regToWx");
            WechatHelper.regToWx(PnApplication.mPnApplication);
        }else{
            PnLog.d(TAG,logHead + "wechatAppId is empty or not config wechat provider , donot need regToWx()!");
        }
    }
}
