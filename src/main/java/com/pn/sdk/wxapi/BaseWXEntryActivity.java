/*
 * Receives the WeChat authorization result routed back into the app and passes it to the login
 * listener held by WechatHelper. The activity builds a WeChat API object from WechatHelper's app
 * id and lets it decode the launching intent, and the library then calls onReq or onResp. onResp
 * turns error codes into a user message and a failed-login callback, or gives the listener the
 * auth code from a successful login-state response. In both cases the activity finishes
 * afterwards.
 */
package com.pn.sdk.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pn.sdk.activitys.BaseActivity;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.wechat.WechatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信授权回调页面
 */
public class BaseWXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    final String TAG = "PnSDK BaseWXEntryActivity";
    /**
     * Static, so each new instance replaces it in onCreate, and onNewIntent uses whichever object
     * was created last.
     */
    private static IWXAPI api;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        PnLog.v(TAG,"onCreate");
        api = WXAPIFactory.createWXAPI(this, WechatHelper.getAppId(), false);
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            PnLog.d(TAG,"onCreate>> 捕获异常： "+e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PnLog.v(TAG,"onNewIntent");
        // setIntent keeps getIntent in step with the newest delivery before the library parses it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        PnLog.v(TAG,"**--onReq()--**");
    }


    @Override
    public void onResp(BaseResp baseResp) {
        PnLog.v(TAG,"**--onResp()--**");
        String result = "";
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "拒绝微信登录";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "取消微信登录";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = "微信不支持";
                break;
            // Any other non-zero code counts as a generic failure. ERR_OK leaves result empty, and
            // that empty result selects the success branch below.
            default:
                if (baseResp.errCode != BaseResp.ErrCode.ERR_OK) {
                    result = "微信登录失败";
                }
                break;
        }
        PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + result +", type="+baseResp.getType());
        // A failure shows the message and reports false with empty code and token strings, so the
        // caller learns that login did not succeed.
        if (!TextUtils.isEmpty(result)) {
            PnMessage.showMessage( result);
            if (null != WechatHelper.wechatLoginListener){
                PnLog.d(TAG,"WechatHelper.wechatLoginListener onLoginResult");
                WechatHelper.wechatLoginListener.onLoginResult( false, "", "");
            }
            finish();
        } else {//如果是正常反馈，
            PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + result +", type="+baseResp.getType());
            // Only auth responses carry a code; other response types just close the activity.
            if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                PnLog.i(TAG, "BaseWXEntryActivity>> onResp()>>  通过code获取access_token --start--");
                SendAuth.Resp resp = (SendAuth.Resp)baseResp;
                String code = resp.code;
                PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + result +", type="+baseResp.getType()+ " code: "+ code);
                String state = resp.state;
                // The listener gets the code only when the request state was "login"; any other
                // state finishes without a callback.
                if(!TextUtils.isEmpty(state) && state.equals("login")) {
                    PnLog.d(TAG, "BaseWXEntryActivity callback，requestLogin...");
                    if (null != WechatHelper.wechatLoginListener) {
                        PnLog.d(TAG,"WechatHelper.wechatLoginListener onLoginResult");
                        WechatHelper.wechatLoginListener.onLoginResult(true, code, "");
                    }
                }
            }
            PnLog.d(TAG, "BaseWXEntryActivity finish()");
            finish();
        }
    }

}
