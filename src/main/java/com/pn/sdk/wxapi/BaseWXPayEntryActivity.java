/*
 * Receives the WeChat payment result, reports successful payments to analytics through DataHelper
 * and relays the outcome to the pay listener stored in WechatHelper. As with login, the activity
 * creates a WeChat API object and passes it each intent, and the library then calls onResp. Pay
 * responses are split by error code into success, failure and cancel. After that the listener is
 * cleared and the activity finishes.
 */
package com.pn.sdk.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.pn.sdk.activitys.BaseActivity;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wechat.WechatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付回调页面
 */
public class BaseWXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    
    final String TAG = "PnSDK BaseWXPayEntryActivity";
    /**
     * Created in onCreate, which the framework runs before any onNewIntent on the same instance.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PnLog.v(TAG,"onCreate");
        api = WXAPIFactory.createWXAPI(this, WechatHelper.getAppId(), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PnLog.v(TAG,"onCreate");
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        PnLog.v(TAG,"onReq");
    }

    @Override
    public void onResp(BaseResp resp) {
        PnLog.v(TAG,"**--onResp()--**");
        // Only pay responses are handled here; responses of any other type are only logged.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {//微信支付回调
            int errCode = resp.errCode;
            PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  onPayFinish,errCode=" + errCode);
            if (errCode == 0) {
                PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  微信支付成功");
                PnLog.d(TAG,"BaseWXPayEntryActivity>> onResp()>>  微信支付成功,增加第三方统计");
                // Declared outside the PayResp check so the listener receives it in either case.
                // It stays empty when the response is not a PayResp or extData has no productid.
                String productId = "";
                if(resp instanceof PayResp){
                    PnLog.d(TAG,"BaseWXPayEntryActivity>> onResp()>>  微信支付成功,增加第三方统计 start");
                    PayResp payResp = (PayResp) resp;
                    // extData is parsed as a JSON object with optional keys productid, orderid and
                    // amount. A parse error keeps the values read so far. For example,
                    // {"productid":"p1","amount":6} yields productId p1, an empty orderId and a
                    // price of 6.0.
                    String extDataJsonStr = payResp.extData;
                    String orderId = "";
                    float price = 0;
                    try {
                        JSONObject jsonObject = new JSONObject(extDataJsonStr);
                        if (jsonObject.has("productid")) {
                            productId = jsonObject.getString("productid");
                        }
                        if (jsonObject.has("orderid")) {
                            orderId = jsonObject.getString("orderid");
                        }
                        if (jsonObject.has("amount")) {
                            price = jsonObject.getInt("amount");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The analytics event is sent even if parsing failed, using whatever values
                    // were read; the last two arguments are fixed to "cn" and "wechat".
                    DataHelper.paymentSuccess(this, productId, price, orderId, "cn", "wechat");
                    PnLog.d(TAG,"BaseWXPayEntryActivity>> onResp()>>  productId: "+productId);
                    PnLog.d(TAG,"BaseWXPayEntryActivity>> onResp()>>  orderId: "+orderId);
                    PnLog.d(TAG,"BaseWXPayEntryActivity>> onResp()>>  amount: "+price);
                    PnLog.d(TAG,"BaseWXPayEntryActivity>> onResp()>>  微信支付成功,增加第三方统计 end");
                }
                if (null != WechatHelper.mWechatPayResultListener) {
                    WechatHelper.mWechatPayResultListener.onPaymentSuccess(productId);
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付成功" + errCode);
                }
            } else if (errCode == -1) {
                PnLog.d(TAG,"BaseWXPayEntryActivity>> onResp()>>  微信支付失败，可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。");
                if (null != WechatHelper.mWechatPayResultListener) {
                    PnLog.d(TAG,"BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付失败" + errCode);
                    WechatHelper.mWechatPayResultListener.onError();
                }
            } else if (errCode == -2) {
                PnLog.d(TAG,"BaseWXPayEntryActivity>> onResp()>>  微信支付取消，无需处理。发生场景：用户不支付了，点击取消，返回APP。");
                if (null != WechatHelper.mWechatPayResultListener) {
                    WechatHelper.mWechatPayResultListener.onCancel();
                    PnLog.d(TAG, "BaseWXPayEntryActivity>> onResp()>>  通知接口微信支付取消"  + errCode);
                }
            }
            // Clearing the listener makes each callback one-shot: a later result with no new
            // listener set notifies nobody.
            WechatHelper.mWechatPayResultListener = null;
            finish();
        }
    }
}
