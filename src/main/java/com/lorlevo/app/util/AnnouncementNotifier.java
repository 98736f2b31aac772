/*
 * Builds one announcement notification that opens FragmentHostActivity showing
 * AnnouncementFragment under the settings_announcement title. Every such notification is posted
 * with the announcement tag, which NotificationHelper uses to find and withdraw them.
 */
package com.lorlevo.app.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorlevo.app.activity.FragmentHostActivity;
import com.lorlevo.app.fragment.AnnouncementFragment;
import com.ixrevia.app5512.R;

/**
 * Posts an announcement on the "system" channel; tapping it opens the announcement page.
 */
public class AnnouncementNotifier {
    public static final String TAG = "announcement";

    /**
     * One notification per announcement id, so a repeat of the same announcement replaces it.
     * content is the plain text the push service made, from the HTML when there was no other.
     */
    public static void show(Context context, String title, String content, String htmlContent, String announcementId) {
        // The id comes from String.hashCode: for example, "7" gives 55. A null id maps to 0, so
        // all announcements without an id share one slot.
        int id = announcementId != null ? announcementId.hashCode() : 0;
        Intent intent = new Intent(context, FragmentHostActivity.class);
        intent.putExtra(FragmentHostActivity.EXTRA_FRAGMENT_CLASS, AnnouncementFragment.class.getName());
        intent.putExtra(FragmentHostActivity.EXTRA_TITLE, context.getString(R.string.settings_announcement));
        // NEW_TASK is required because context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same id is the PendingIntent request code, so each announcement gets its own intent,
        // and FLAG_UPDATE_CURRENT refreshes the extras when one repeats.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "system")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManagerCompat.from(context).notify(TAG, id, builder.build());
    }
}
