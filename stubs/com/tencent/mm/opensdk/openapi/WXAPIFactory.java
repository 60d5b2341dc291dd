/* Stand-in for the WeChat OpenSDK's WXAPIFactory: creates the IWXAPI for an app id. */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context, appId);
    }
}
