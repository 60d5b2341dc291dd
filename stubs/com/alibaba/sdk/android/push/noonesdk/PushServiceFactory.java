/* Stand-in for the Alibaba Cloud push SDK's PushServiceFactory: init stores the config, and
   getCloudPushService hands out the (channel-less) CloudPushService stand-in built from it. */
package com.alibaba.sdk.android.push.noonesdk;

import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {

    private static final String TAG = "AliyunPush";

    private static PushInitConfig config;
    private static CloudPushService service;

    public static void init(PushInitConfig pushInitConfig) {
        config = pushInitConfig;
        service = null;
        Log.d(TAG, "init: appKey=" + config.appKey
                + ", appSecret set=" + (config.appSecret != null && !config.appSecret.isEmpty())
                + ", package=" + (config.application == null ? null : config.application.getPackageName()));
    }

    public static CloudPushService getCloudPushService() {
        if (service == null) {
            if (config == null) {
                throw new IllegalStateException("PushServiceFactory.init has not been called");
            }
            service = new CloudPushService(config.appKey,
                    config.application == null ? null : config.application.getPackageName());
        }
        return service;
    }
}
