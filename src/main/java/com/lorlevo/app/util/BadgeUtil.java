/*
 * Represents the unread count as a single notification whose number launchers read as the icon
 * badge. Every update reuses one fixed id, so the latest count replaces the previous one.
 */
package com.lorlevo.app.util;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.ixrevia.app5512.R;

/**
 * The launcher badge: Android shows a notification's number on the app icon, so the count is a
 * notification on the "system" channel, cancelled at 0.
 */
public class BadgeUtil {

    private static final int BADGE_NOTIFICATION_ID = 5512;

    public static void updateBadgeCount(Context context, int count) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // A zero or negative count clears the badge by cancelling that notification; for example,
        // 3 then 0 shows 3 and then nothing.
        if (count <= 0) {
            manager.cancel(BADGE_NOTIFICATION_ID);
            return;
        }
        // setOnlyAlertOnce keeps a count change from sounding again while the notification is
        // still shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "system")
                .setSmallIcon(R.drawable.ic_announcement)
                .setContentTitle(context.getString(R.string.dialog_announcement_title))
                .setContentText(context.getString(R.string.settings_announcement))
                .setNumber(count)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setOnlyAlertOnce(true);
        manager.notify(BADGE_NOTIFICATION_ID, builder.build());
    }
}
