/* Stand-in for the ByteDance / Ocean Engine AppLog SDK's InitConfig: holds the settings the project
   passes to AppLog.init. */
package com.bytedance.applog;

public class InitConfig {

    final String appId;
    final String channel;
    int uriConfig;
    boolean enablePlay;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }

    @Override
    public String toString() {
        return "appId=" + appId + ", channel=" + channel + ", uriConfig=" + uriConfig
                + ", enablePlay=" + enablePlay;
    }
}
