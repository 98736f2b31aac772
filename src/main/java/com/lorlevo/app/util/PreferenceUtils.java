/*
 * Stores strings, booleans and the logged-in user in the app_prefs file. The context-free
 * accessors need AppContext.mContext set before first use, while the user methods take an explicit
 * context. Writes use apply, so they return before the data reaches disk.
 */
package com.lorlevo.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lorlevo.app.AppContext;
import com.lorlevo.app.bean.UserInfo;

/**
 * The app's own preferences; the static accessors without a context use AppContext.mContext.
 */
public class PreferenceUtils {

    private static final String NAME = "app_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return prefs(AppContext.mContext).getString(key, defValue);
    }

    public static void setString(String key, String value) {
        prefs(AppContext.mContext).edit().putString(key, value).apply();
    }

    /**
     * An unset key reads as false.
     */
    public static boolean getBoolean(String key) {
        return prefs(AppContext.mContext).getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value) {
        prefs(AppContext.mContext).edit().putBoolean(key, value).apply();
    }

    /**
     * The user saved under "userInfo", or null when none is saved.
     */
    public static UserInfo getUserInfo(Context context) {
        String json = prefs(context).getString("userInfo", null);
        // Empty or missing JSON counts as no user.
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        // Gson maps stored keys back by field name, so a field renamed in UserInfo reads back
        // empty.
        return new Gson().fromJson(json, UserInfo.class);
    }

    public static void setUserInfo(Context context, UserInfo userInfo) {
        prefs(context).edit().putString("userInfo", new Gson().toJson(userInfo)).apply();
    }
}
