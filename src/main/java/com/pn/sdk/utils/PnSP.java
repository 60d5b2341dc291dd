/*
 * Stores SDK state such as the token, ids and a cached config copy in one private
 * SharedPreferences file, held in a static field. Each method opens that file itself if init has
 * not run, so callers need no setup order beyond PnApplication.mPnApplication being set. put picks
 * the typed setter from the value's runtime class, and get picks the typed getter from the default
 * value's class. A value must therefore be read with a default of the same type it was saved with.
 * Every write is committed synchronously.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pn.sdk.application.PnApplication;

import org.json.JSONObject;

public class PnSP {
    private static final String FILE_NAME = "pn_shared";
    public static final String KEY_GAMEACTIVITY_NAME = "gameActivityName";
    public static final String KEY_APPKEY = "appkey";
    public static final String KEY_OPEN_TIME = "opentime";
    public static final String KEY_JWT = "jwt";
    public static final String KEY_LOGIN_TYPE = "loginType";
    public static final String KEY_UID = "UID";

    public static final String KEY_FIREBASE_TOKEN = "firebaseToken";

    public static final String KEY_ONE_TOKEN = "oneToken";

    public static final String KEY_OAID = "oaid";

    public static final String KEY_DEVICE_ID = "deviceId";

    public static final String KEY_APPID = "appid";
    public static final String KEY_SERVER_CONFIG = "config";
    public static final String KEY_LOCAL_CONFIG_JSON = "localConfigJson";
    public static final String KEY_LANG_ID = "langid";
    public static final String KEY_SHOW_TERMS = "showTerms";
    public static final String KEY_TERMS_MD5 = "termsMd5";
    public static final String KEY_TRANSLATES_CONTENT = "translateContent";
    public static final String KEY_CHNNEL = "channel";
    public static final String KEY_HASH_KEY = "hashkey";

    private final static String TAG = "PnSDK PnSP";
    /**
     * Opened lazily by init or by the first put, get or remove call.
     */
    private static SharedPreferences sharedPreferences;

    public static void init() {
        if (sharedPreferences == null) {
            sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * 存储一个值到 sp
     *
     * @param key
     * @param value
     */
    public static void put(String key, Object value) {
        if (sharedPreferences == null) {
            PnLog.e("put PnSP not initial ! 重新初始化");
            sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();//SharedPreferences 用于获取和存储资料
        if (value == null) {
            PnLog.d(TAG, "put , value is null , save （null字符串）");
            // A null value deletes the key rather than storing anything, so a later get returns
            // its default.
            editor.remove(key);
            editor.commit();
        } else if (value != null && value instanceof JSONObject) {//转换后的jsonObject 需要转换成字符串保存
            PnLog.d(TAG, "JSONObject.toString: " + value.toString());
            editor.putString(key, value.toString());
            editor.commit();
        } else {
            // Dispatch is on the simple class name. A boxed Integer, Boolean, Float or Long keeps
            // its type, while any other class, such as Double, is stored as its toString text.
            String type = value.getClass().getSimpleName();//获取传入的类型参数
            if ("String".equals(type)) {
                editor.putString(key, String.valueOf(value));
            } else if ("Integer".equals(type)) {
                editor.putInt(key, (Integer) value);
            } else if ("Boolean".equals(type)) {
                editor.putBoolean(key, (Boolean) value);
            } else if ("Float".equals(type)) {
                editor.putFloat(key, (Float) value);
            } else if ("Long".equals(type)) {
                editor.putLong(key, (Long) value);
            } else {
                try {
                    PnLog.d(TAG, "未知类型，转换成字符串存储。");
                    editor.putString(key, value.toString());
                } catch (Exception e) {
                    PnLog.e(TAG, "未知类型，存储失败！");
                    e.printStackTrace();
                }
            }
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    /**
     * 根据key获取 sp 的值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public static Object get(String key, Object defaultValue) {
        if (sharedPreferences == null) {
            PnLog.e("get PnSP not initial ! 重新初始化");
            sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        if (defaultValue == null) {
            PnLog.d(TAG, "get() , defaultValue is null");
            // A null default becomes an empty string, so the key is then read as a String.
            defaultValue = "";
        }

        // For example, get(KEY_JWT, "") reads a String and get(key, 0) reads an Integer. If the
        // stored value has a different type, SharedPreferences throws ClassCastException.
        String type = defaultValue.getClass().getSimpleName();
        PnLog.d(TAG, "get() , key:" + key + " type:" + type + " defaultValue:" + defaultValue.toString());
        if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String) defaultValue);
        } else if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer) defaultValue);
        } else if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) defaultValue);
        } else if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long) defaultValue);
        }
        // Defaults of any other type, such as a Double or a JSONObject, give null without reading
        // the file.
        return null;
    }

    /**
     * 移除某个key对应的value
     *
     * @param key
     */
    public static void remove(String key) {
        if (sharedPreferences == null) {
            PnLog.e("remove PnSP not initial ! 重新初始化");
            sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Applies the removal at once with commit; removing an absent key changes nothing.
        editor.remove(key).commit();
    }
}
