/*
 * Robolectric tests that pass AppFirebaseMessagingService data messages built from key/value pairs
 * and then inspect the NotificationManager's active notifications. They check title, text and
 * channel for news, a fixed title and text for announcements, HTML-only content reduced to plain
 * text, an immediate repeat of favorite_idle for the same phone and idle type being dropped while
 * another idle type is shown, nothing posted without a body, and the new FCM token being stored in
 * preferences. Notifications are cancelled between steps so that only() sees exactly the one just
 * posted.
 */
package com.lorlevo.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppFirebaseMessagingServiceTest {

    private AppFirebaseMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The service is built through Robolectric so that onCreate runs and the service has a
        // Context for getSystemService.
        service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        manager = service.getSystemService(NotificationManager.class);
    }

    @Test
    public void latestNewsPostsANotification() {
        service.onMessageReceived(message("type", "latest_news", "title", "New rates", "body", "Calls are cheaper"));
        Notification n = only();
        assertEquals("New rates", text(n, Notification.EXTRA_TITLE));
        assertEquals("Calls are cheaper", text(n, Notification.EXTRA_TEXT));
        assertEquals("system", n.getChannelId());
    }

    @Test
    public void announcementsPostFixedTitleAndHtmlOnlyOnesTheirPlainText() {
        service.onMessageReceived(message("type", "system_announcement", "title", "Maintenance", "body", "Tonight",
                "announcement_id", "7"));
        Notification n = only();
        // For an announcement, the sent title and body are not shown: the notification is expected
        // to carry a fixed title and a fixed sentence.
        assertEquals("5512", text(n, Notification.EXTRA_TITLE));
        assertEquals("There is a new announcement.", text(n, Notification.EXTRA_TEXT));

        manager.cancelAll();
        // A message with only html_content and no body is expected to show the HTML as text with
        // its tags removed: "<p>Half price <b>today</b></p>" gives "Half price today".
        service.onMessageReceived(message("type", "latest_news", "title", "Offer",
                "html_content", "<p>Half price <b>today</b></p>", "announcement_id", "8"));
        n = only();
        assertEquals("Half price today", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void repeatedFavoriteIdleWithinTwoMinutesIsDroppedAnotherTypeShown() {
        service.onMessageReceived(message("type", "favorite_idle", "phone", "0912345678", "idle_type", "online", "body", "Online"));
        assertEquals("Online", text(only(), Notification.EXTRA_TEXT));

        manager.cancelAll();
        // The same phone and idle_type, sent right after the first, must post nothing.
        service.onMessageReceived(message("type", "favorite_idle", "phone", "0912345678", "idle_type", "online", "body", "Online again"));
        assertEquals(0, shadowOf(manager).size());

        // The same phone with a different idle_type is shown; with no body key, its text is
        // expected to come from the message key.
        service.onMessageReceived(message("type", "favorite_idle", "phone", "0912345678", "idle_type", "idle", "message", "Free now"));
        Notification n = only();
        assertEquals("5512", text(n, Notification.EXTRA_TITLE));
        assertEquals("Free now", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void messageWithoutBodyPostsNothing() {
        // Neither message has a body, and neither posts anything, whatever its type.
        service.onMessageReceived(message("type", "promo", "title", "Hi"));
        service.onMessageReceived(message("type", "latest_news", "title", "Hi"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void newTokenIsStored() {
        // Checking for null first proves the value is written by onNewToken and is not left over
        // from an earlier test.
        assertNull(PreferenceUtils.getString("fcm_token"));
        service.onNewToken("token-123");
        assertEquals("token-123", PreferenceUtils.getString("fcm_token"));
    }

    /**
     * Fails unless exactly one notification is active, then returns it.
     */
    private Notification only() {
        StatusBarNotification[] active = manager.getActiveNotifications();
        assertEquals(1, active.length);
        return active[0].getNotification();
    }

    private static String text(Notification n, String key) {
        // The extra may be a Spanned or missing; toString lets assertEquals compare plain text,
        // and a missing key stays null.
        CharSequence value = n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    /**
     * Builds a RemoteMessage from alternating keys and values: ("type", "promo", "title", "Hi")
     * gives type=promo and title=Hi. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static RemoteMessage message(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        // The bundle's string entries become the message's data map, which onMessageReceived
        // reads.
        return new RemoteMessage(data);
    }
}
