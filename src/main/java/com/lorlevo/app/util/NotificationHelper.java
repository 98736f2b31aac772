/*
 * Withdraws posted announcements when the user has switched off both latest-news and
 * system-announcement notifications. If either stays on, or the device is below API 23, nothing is
 * touched. Notifications already on screen are matched by the announcement tag alone.
 */
package com.lorlevo.app.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/**
 * Applies the notification switches to what is already on screen.
 */
public class NotificationHelper {

    /**
     * Posted announcements carry no kind, so they are withdrawn only once both kinds are off
     * (listing them needs API 23).
     */
    public static void applySettings(Context context) {
        SharedPreferences prefs = new PreferenceStore(context).preferences;
        boolean latestNews = prefs.getBoolean("notify_latest_news", true);
        boolean systemAnnouncement = prefs.getBoolean("notify_system_announcement", true);
        // Missing keys read as true, so with nothing stored this returns at once.
        if (latestNews || systemAnnouncement || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            if (AnnouncementNotifier.TAG.equals(sbn.getTag())) {
                manager.cancel(sbn.getTag(), sbn.getId());
            }
        }
    }
}
