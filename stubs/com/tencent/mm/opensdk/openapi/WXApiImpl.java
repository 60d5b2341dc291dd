/* Stand-in for the WeChat OpenSDK's IWXAPI implementation: sends requests to the WeChat app
 * (com.tencent.mm) as an Intent carrying the request's fields, and reads WeChat's responses from the
 * Intent it starts the app's entry activity with (extra keys: ConstantsAPI, BaseResp, SendAuth.Resp,
 * PayResp). */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

class WXApiImpl implements IWXAPI {

    private static final String TAG = "WXApi";

    private final Context context;
    private String appId;

    WXApiImpl(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        // This only records the id and always returns true; the OpenSDK's registerApp also
        // registers the app with WeChat itself.
        this.appId = appId;
        Log.d(TAG, "registerApp " + appId);
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(ConstantsAPI.WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled()) {
            Log.d(TAG, "sendReq: WeChat not installed");
            return false;
        }
        Bundle extras = new Bundle();
        req.toBundle(extras);
        Intent intent = new Intent(ConstantsAPI.ACTION_REQ);
        intent.setPackage(ConstantsAPI.WECHAT_PACKAGE);
        intent.putExtras(extras);
        intent.putExtra(ConstantsAPI.EXTRA_APP_ID, appId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "sendReq type=" + req.getType() + " appId=" + appId);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey(ConstantsAPI.EXTRA_COMMAND_TYPE)) {
            return false;
        }
        int type = extras.getInt(ConstantsAPI.EXTRA_COMMAND_TYPE);
        BaseResp resp;
        // Only sign-in and pay responses are built here, and requests never reach onReq; the
        // OpenSDK dispatches many more command types.
        switch (type) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                resp = new SendAuth.Resp();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                resp = new PayResp();
                break;
            default:
                Log.d(TAG, "handleIntent: unknown command type " + type);
                return false;
        }
        resp.fromBundle(extras);
        Log.d(TAG, "handleIntent type=" + type + " errCode=" + resp.errCode);
        handler.onResp(resp);
        return true;
    }
}
