/*
 * Stores two entries per phone number in the favorite_idle preferences: the type under phone +
 * "_type" and the arrival time in epoch millis under phone + "_time". For example, phone 100 gives
 * keys 100_type and 100_time. A newer event for the same phone overwrites both.
 */
package com.lorlevo.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps the last idle event pushed for each favourite contact: its idle type and when it came.
 */
public class FavoriteIdleTracker {
    private static FavoriteIdleTracker instance;
    private final SharedPreferences prefs;

    private FavoriteIdleTracker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("favorite_idle", Context.MODE_PRIVATE);
    }

    public static synchronized FavoriteIdleTracker getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteIdleTracker(context);
        }
        return instance;
    }

    // An event without a phone names no contact and is not kept
    public void onIdleEvent(String phone, String idleType) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        prefs.edit()
                .putString(phone + "_type", idleType != null ? idleType : "")
                .putLong(phone + "_time", System.currentTimeMillis())
                .apply();
    }
}
