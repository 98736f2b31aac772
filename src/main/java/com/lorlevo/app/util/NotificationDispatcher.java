/*
 * Each dispatcher is bound to one notification id, so repeated showNotification calls replace the
 * previous notification instead of stacking. It keeps the application context, so an activity
 * passed in is not retained.
 */
package com.lorlevo.app.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixrevia.app5512.R;

/**
 * Posts a plain text notification under one notification id, on a channel AppContext creates
 * ("chat" or "system").
 */
public class NotificationDispatcher {
    private final Context context;
    private final int notificationId;

    public NotificationDispatcher(Context context, int notificationId) {
        this.context = context.getApplicationContext();
        this.notificationId = notificationId;
    }

    /**
     * A null intent opens the app's launcher screen; a null channel posts on "system".
     */
    public void showNotification(String title, String body, Intent intent, String channelId) {
        if (intent == null) {
            // getLaunchIntentForPackage can itself return null; the notification is then posted
            // without a tap action.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                channelId != null ? channelId : "system")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);
        if (intent != null) {
            // The notification id doubles as the PendingIntent request code, and with
            // FLAG_UPDATE_CURRENT a new intent for the same id overwrites the old extras.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
