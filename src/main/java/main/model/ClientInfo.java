/*
 * Gathers the running client's identity into a Lombok data object. The package name comes from the
 * activity. The version name, version code and language come from PnUtils, and the channel comes
 * from the SDK's config lookup.
 */
package main.model;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnUtils;

import lombok.Data;
import lombok.ToString;

import main.MainActivity;

/**
 * 客户端信息
 */
@Data
@ToString
public class ClientInfo {
    /**
     * 包名
     */
    private String packageName;
    /**
     * 版本名称
     */
    private String versionName;
    /**
     * 版本号
     */
    private int versionCode;
    /**
     * 渠道, as configured in pnsdk/config.json
     */
    private String channel;
    /**
     * SDK 语言
     */
    private String language;

    /**
     * Each call builds a new instance from the values the SDK reports at that moment. The channel
     * is whatever PnConfigParameterUtil returns for CONFIG_KEY_CHANNEL.
     */
    public static ClientInfo clientInfo(MainActivity activity) {
        ClientInfo info = new ClientInfo();
        info.setPackageName(activity.getPackageName());
        info.setVersionName(PnUtils.getVersion());
        info.setVersionCode(PnUtils.getVersionCode());
        info.setChannel(PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_KEY_CHANNEL));
        info.setLanguage(PnUtils.getLanguage());
        return info;
    }
}
