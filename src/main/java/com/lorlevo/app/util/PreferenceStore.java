/*
 * Wraps the notification_prefs file, opened privately on the given context; callers read and write
 * the public preferences field directly.
 */
package com.lorlevo.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the "notification_prefs" file that the push service reads. Its keys notify_latest_news and
 * notify_system_announcement count as on until a false is stored.
 */
public class PreferenceStore {
    public static final String NAME = "notification_prefs";

    public final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
