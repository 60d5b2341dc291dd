/*
 * Loads key-value settings from one or more .properties assets and answers lookups from the
 * combined result. Loading happens once, in the constructor. getProperty then only reads the
 * in-memory Properties, returning an empty string, or a given default, whenever a value cannot be
 * found.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;

import com.pn.sdk.application.PnApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesLoader {

    private final static String TAG = "PnSDK PropertiesLoader";
    private final Properties properties;

    /**
     * 获取单个配置文件
     */
    public PropertiesLoader(String resourcesPath) {
        // With a single String argument, Java picks this constructor over the varargs one.
        PnLog.i(TAG, "loadProperties only one");
        this.properties = loadProperties(resourcesPath);
    }

    /**
     * 获取多个配置文件
     */
    public PropertiesLoader(String... resourcesPaths) {
        PnLog.i(TAG, "loadProperties");
        // With several paths, each file is loaded in turn into one Properties, so a key present in
        // two files keeps the value from the later one. For example, a file with x=1 followed by
        // one with x=2 gives 2.
        this.properties = loadProperties(resourcesPaths);
    }

    /**
     * 根据key获取value值
     *
     * @param key
     * @return
     */
    public String getProperty(String key) {
        String value = "";
        // An empty key, a failed single-file load or an absent key all give the empty string.
        if (TextUtils.isEmpty(key)) {
            PnLog.w(TAG, "必须传入key值");
        } else {
            if (properties == null) {
                PnLog.w(TAG, "sdk配置文件获取失败！");
            } else {
                if (properties.containsKey(key)) {
                    value = properties.getProperty(key);
                } else {
                    PnLog.e(TAG, "sdk配置文件中缺少：" + key + "配置");
                }
            }
        }
        return value;
    }

    /**
     * 根据key获取value值，为空时返回默认值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        // A key present with an empty value also falls back to defaultValue.
        if (TextUtils.isEmpty(value)) {
            PnLog.d(TAG, "get " + key + " isEmpty , return defaultValue");
            value = defaultValue;
        }
        return value;
    }

    /**
     * 获取配置
     *
     * @param resourcesPath
     * @return
     */
    private Properties loadProperties(String resourcesPath) {
        PnLog.i(TAG, "loadProperties only file");
        Properties properties = new Properties();
        try {
            //sdk包中内置的配置文件
            InputStream sdkResourcesPathInputStream = PnApplication.mPnApplication.getAssets().open(resourcesPath);
            properties.load(sdkResourcesPathInputStream);
            sdkResourcesPathInputStream.close();
        } catch (IOException e) {
            PnLog.d(e.toString());
            e.printStackTrace();
            // A failed single-file load leaves properties null, so every lookup then returns
            // empty.
            properties = null;
        }
        return properties;
    }

    /**
     * 获取配置
     *
     * @param resourcesPaths
     * @return
     */
    private Properties loadProperties(String... resourcesPaths) {
        PnLog.i(TAG, "loadProperties files");
        Properties props = new Properties();

        for (String location : resourcesPaths) {

            PnLog.d(TAG, "资源配置名称: " + location);
            InputStream is = null;
            try {
                is = PnApplication.mPnApplication.getAssets().open(location);//sdk包中的配置
                props.load(is);
            } catch (IOException e) {
                PnLog.e(e.toString());
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        PnLog.e(e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        return props;
    }
}
