/*
 * Writes the token under fcm_token through PreferenceUtils, so AppContext.mContext must already be
 * set.
 */
package com.lorlevo.app.util;

/**
 * Keeps the current FCM token in the app's preferences.
 */
public class PushTokenManager {
    public static final String KEY_FCM_TOKEN = "fcm_token";

    public static void updateToken(String token) {
        PreferenceUtils.setString(KEY_FCM_TOKEN, token);
    }
}
