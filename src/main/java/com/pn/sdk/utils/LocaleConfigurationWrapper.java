package com.pn.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Resources of a chosen language.
 */
public class LocaleConfigurationWrapper {

    /**
     * @param lan a language tag such as "en", "zh-CN" or "zh_CN"; empty gives the default locale
     */
    public static Locale getLocale(String lan) {
        if (TextUtils.isEmpty(lan)) {
            return Locale.getDefault();
        }
        return Locale.forLanguageTag(lan.replace('_', '-'));
    }

    /**
     * @return the context's resources with their configuration set to the locale
     */
    public static Resources getLocaleResource(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources();
    }
}
