/*
 * Reads the first configured locale, falling back to the JVM default, and returns its language
 * code. Only Chinese keeps the region, so zh_TW gives zh-TW, bare zh gives zh and en_US gives en.
 */
package com.lorlevo.app.util;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * The language the app's pages are asked for: the language code ("en"), and for Chinese also the
 * region ("zh-TW").
 */
public class LocaleHelper {

    public static String getLanguage(Context context) {
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String language = locale.getLanguage();
        if ("zh".equals(language) && !locale.getCountry().isEmpty()) {
            return language + "-" + locale.getCountry();
        }
        return language;
    }
}
