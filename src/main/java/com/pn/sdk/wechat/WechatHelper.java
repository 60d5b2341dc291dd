/*
 * Wraps the WeChat open SDK for login, account binding and payment through one shared static
 * IWXAPI handle. regToWx must run first: it reads the wx_appid config value, creates the handle
 * and registers the app id. Until then requestWxLogin and sendPayReq return early, and
 * isWXAppInstalled reports false. Login and payment each store their callback listener in a public
 * static field before sending, so it outlives the call, and each new call replaces the previous
 * listener.
 */
package com.pn.sdk.wechat;

import android.content.Context;
import android.text.TextUtils;

import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 微信工具类
 */
public class WechatHelper {

    private final static String TAG = "PnSDK WechatHelper";

    /**
     * 微信登陆接口
     */
    public static ILoginListener wechatLoginListener;

    /**
     * 微信支付回调监听
     */
    public static IWechatPaymentListener mWechatPayResultListener;

    //微信api
    private static IWXAPI api;

    /*登陆、绑定区分变量*/
    public static final String TYPE_LOGIN="login";
    /**
     * requestWxLogin copies its type argument into the request's state field, so a value like
     * these travels to WeChat and comes back with the response.
     */
    public static final String TYPE_BIND="bind";

    /**
     * 获取配置的微信appId，如果没有则返回空字符串
     *
     * @return
     */
    public static String getAppId() {
        PnLog.v(TAG, "**--getAppId()--**");

        // A missing or empty config value becomes the empty string, so callers never get null.
        String appId = PnConfigParameterUtil.getConfig("wx_appid");
        if (TextUtils.isEmpty(appId)) {
            PnLog.e(TAG, "getAppId()>> not config wx appId , please check! return empty!");
            appId = "";
        } else {
            PnLog.i_permission(TAG, "appId :" + appId);
        }
        return appId;
    }

    /**
     * 注册到微信
     *
     * @param context
     */
    public static void regToWx(Context context) {
        PnLog.v(TAG, "**--regToWx()--**");

        String appId = WechatHelper.getAppId();

        // The false argument turns off signature checking. Each call overwrites the shared handle
        // that every other method uses.
        api = WXAPIFactory.createWXAPI(context, appId, false);

        PnLog.d(TAG, "registerApp appId: " + appId);

        // 将应用的appId注册到微信
        api.registerApp(appId);
    }

    /**
     * 微信登陆或绑定
     *
     * @param type 登陆或绑定
     * @param wechatLoginListener 登录或绑定监听回调
     */
    public static void requestWxLogin(String type,  ILoginListener wechatLoginListener) {
        PnLog.v(TAG, "**--requestWxLogin()--**");

        // regToWx has not run yet, so nothing is sent and any earlier listener is kept.
        if (api == null) {
            PnLog.d(TAG, "requestWxLogin()>> api is null , return!");
            return;
        }

        // 判断是否安装微信客户端
        if (!api.isWXAppInstalled()) {
            PnLog.d(TAG, "WXApp not installed , return!!");
            PnMessage.showMessage("微信未安装!");
            return;
        }

        // Stored only after both checks pass, so an early return leaves the previous listener in
        // place.
        WechatHelper.wechatLoginListener = wechatLoginListener;

        final String logHead = "requestWxLogin()>> ";

        PnLog.d(TAG, "实例化 SendAuth.Req");
        SendAuth.Req req = new SendAuth.Req();

        req.scope = "snsapi_userinfo";

        //表示登陆，或者绑定
        req.state = type;

        // 向微信发起请求
        boolean reqResult = api.sendReq(req);
        // sendReq only tells whether the request was handed to WeChat; the login outcome is not
        // known here.
        PnLog.d(TAG, logHead + "reqResult: " + reqResult);

    }

    /**
     * 微信支付
     *
     * @param result: 支付参数的JSON字符串
     * @param product 商品对象
     */
    public static void sendPayReq(String result, PnProduct product) {
        PnLog.v(TAG, "**--sendPayReq--**");
        if (api == null) {
            PnLog.d(TAG, "sendPayReq()>> api is null , return!");
            return;
        }

        // Stored before the install check so this listener can receive onInstalled(false); product
        // must not be null.
        mWechatPayResultListener = product.mWeixinListener;

        // 判断是否安装微信客户端
        if (!api.isWXAppInstalled()) {
            if (mWechatPayResultListener != null) {
                PnLog.d(TAG, "WXApp not installed , notity!");
                mWechatPayResultListener.onInstalled(false);
            }
            PnLog.d(TAG, "WXApp not installed , return!");
            return;
        }

        PayReq request = new PayReq();

        try {
            JSONObject json = new JSONObject(result);
            // Each key is copied only if present, so an absent key leaves that PayReq field unset.
            // A JSONException is only printed, and the request is still sent with the fields
            // filled so far.
            if (json.has("appid"))
                request.appId = json.getString("appid");
            if(json.has("partnerid") )
                request.partnerId = json.getString("partnerid");

            if (json.has("prepayid"))
                request.prepayId = json.getString("prepayid");

            // An absent package key falls back to the fixed value Sign=WXPay.
            if (json.has("package"))
                request.packageValue = json.getString("package");
            else
                request.packageValue = "Sign=WXPay";

            if (json.has("noncestr"))
                request.nonceStr = json.getString("noncestr");

            if (json.has("timestamp"))
                request.timeStamp = json.getString("timestamp");

            if (json.has("sign"))
                request.sign = json.getString("sign");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The product id, order id and amount travel with the request as a JSON string in extData.
        JSONObject extDataJson = new JSONObject();

        try {
            extDataJson.put("productid", product.mProductID);
            extDataJson.put("orderid", product.mOrderId);
            extDataJson.put("amount", product.mAmount);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.extData = extDataJson.toString();

        PnLog.d(TAG, "sendPayReq()>> extData: " + request.extData);

        api.sendReq(request);
        PnLog.d(TAG, "sendPayReq()>> end ");
    }

    /**
     * Returns false instead of throwing when regToWx has not run, so false does not separate not
     * registered from not installed.
     */
    public static boolean isWXAppInstalled() {

        boolean result;
        if (api == null) {
            PnLog.d(TAG, "api is null ,return false");
            result = false;
        } else {
            result = api.isWXAppInstalled();
        }

        return result;

    }

}
