/*
 * Reads simple string settings from the game's pnsdk/config.json through one lazily parsed
 * JSONObject held in PnApplication.configJSONObject. The first lookup fills that shared object
 * from a copy cached in PnSP. When no copy exists, it reads the asset file instead and then caches
 * it. Later lookups only read the parsed object. The constants name the JSON keys that callers
 * pass to getConfig.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;

import com.pn.sdk.application.PnApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *  注意此类只能用于获取简单的值，用于游戏端 ** pnsdk/config.json ** 中的配置
 *
 *
 *  获取 pnsdk/config.json 中的配置内容 例如:
 *  {
 *      "channel":"international"
 *  }
 *
 *  传入 channel , 获取到值 international
 *
 */
public class PnConfigParameterUtil {
    private static final String TAG = "PnSDK PnConfigParameterUtil";
    public static final String CONFIG_KEY_CHANNEL = "channel";
        public static final String CONFIG_KEY_CHANNEL_VALUE_INTERNATIONAL = "international"; //国际标配渠道
    public static final String CONFIG_KEY_LANGUAGE = "default_language";


    public static final String CONFIG_KEY_TAPDB_DOMAIN = "tapdb_host";
    public static final String CONFIG_KEY_TAPDB_APPID = "tapdb";
    public static final String CONFIG_KEY_AF_DEV = "appflyer";
    public static final String CONFIG_KEY_TOUTIAO_APPID = "toutiao_appid";//头条投放的appid
    public static final String CONFIG_KEY_APPID = "appid";
    public static final String CONFIG_KEY_WECHAT_APPID = "wx_appid";
    /**
     * Holds the same key as CONFIG_KEY_WECHAT_APPID, so both constants read the same value.
     */
    public static final String CONFIG_KEY_WX_APPID = "wx_appid";
    public static final String CONFIG_KEY_WX_UNIVERSAL_LINK = "wx_universal_link";

    public static final String CONFIG_KEY_TWITTER_KEY = "twitter_key";
    public static final String CONFIG_KEY_TWITTER_SECRET = "twitter_secret";

    public static final String CONFIG_KEY_FACEBOOK_APPID = "facebook_appid";
    public static final String CONFIG_KEY_GOOGLE_SERVER_CLIENT_ID = "google_service_client_id";
    public static final String CONFIG_KEY_TAP_CLIENTID = "tap_clientid";


    public static final String CONFIG_KEY_ALI_PUSH_ID = "alipush_id";
    public static final String CONFIG_KEY_ALI_PUSH_SECRET = "alipush_secret";


    public static final String CONFIG_KEY_ATAUTH = "atauth";
    public static final String CONFIG_KEY_KOCHAVA_GUID = "kochava_android";

    public static String getConfig(String key) {
        // An empty string comes back when the key is absent or the config cannot be read.
        return getConfig(key, "");
    }

    public static String getConfig(String key, String defaultValue) {
        String value = defaultValue;

        // Sources are tried in order: the parsed object, then the PnSP copy, then the asset. Once
        // a copy is saved, the asset is not read again while that copy stays in PnSP.
        if (PnApplication.configJSONObject == null) {
            String jsonStr = (String) PnSP.get(PnSP.KEY_LOCAL_CONFIG_JSON, ""); //本地备份
            if (TextUtils.isEmpty(jsonStr)) {
                jsonStr = PnUtils.getAssetsJson("pnsdk/config.json");
                PnSP.put(PnSP.KEY_LOCAL_CONFIG_JSON, jsonStr);
            }
            try {
                PnApplication.configJSONObject = new JSONObject(jsonStr);
            } catch (JSONException e) {
                PnLog.d(TAG, "获取pnsdk/config.json中的内容失败");
                e.printStackTrace();
                // The shared object stays null here, so the next call tries to parse again, and
                // this caller gets defaultValue.
                return value;
            }
        }
        // For example, getConfig("default_language", "en") on a config without that key skips this
        // block and returns "en".
        if (PnApplication.configJSONObject.has(key)) {
            try {
                value = PnApplication.configJSONObject.getString(key);
            } catch (JSONException e) {
                PnLog.d(TAG, "获取" + key + "的值失败");
                e.printStackTrace();
            }
        }
        return value;
    }
}
