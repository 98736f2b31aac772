/*
 * Links the notification settings screen with the push service. Each switch writes a boolean under
 * notify_<type> in the notification_prefs file, and AppFirebaseMessagingService posts a
 * notification only for types whose switch is still on. Both switches start on with nothing
 * stored, and only a switch that is touched gets a key.
 */
package com.lorlevo.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.FragmentHostActivity;
import com.lorlevo.app.service.AppFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void switchTurnedOffIsStoredAndPushServiceDropsThatType() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentHostActivity.start(caller, NotificationSettingsFragment.class, "Notifications");
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        SwitchCompat latestNews = host.findViewById(R.id.switch_latest_news);
        SwitchCompat systemAnnouncement = host.findViewById(R.id.switch_system_announcement);
        assertTrue(latestNews.isChecked());
        assertTrue(systemAnnouncement.isChecked());

        latestNews.performClick();
        SharedPreferences prefs = host.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE);
        // Reading with default true still gives false, so the off value was stored; the untouched
        // switch wrote no key.
        assertFalse(prefs.getBoolean("notify_latest_news", true));
        assertFalse(prefs.contains("notify_system_announcement"));

        AppFirebaseMessagingService service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        NotificationManager manager = host.getSystemService(NotificationManager.class);
        // A latest_news message is dropped, while the system_announcement one still posts, giving
        // a count of 1.
        service.onMessageReceived(message("latest_news", "1"));
        assertEquals(0, shadowOf(manager).size());
        service.onMessageReceived(message("system_announcement", "2"));
        assertEquals(1, shadowOf(manager).size());

        systemAnnouncement.performClick();
        assertFalse(prefs.getBoolean("notify_system_announcement", true));
        // Clears the posted notification so the next count starts from zero.
        manager.cancelAll();
        service.onMessageReceived(message("system_announcement", "3"));
        assertEquals(0, shadowOf(manager).size());
    }

    /**
     * The type field is what the service matches against the switches; the id and body fill out
     * the data.
     */
    private static RemoteMessage message(String type, String id) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("announcement_id", id);
        data.putString("body", "Hello");
        return new RemoteMessage(data);
    }
}
