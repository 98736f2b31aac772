/*
 * Checks the announcement tab's unread badge in MainActivity against the test server, which setUp
 * seeds with two announcements. The badge appears before the tab is opened, matching the
 * unread-count API. It clears only once the announcement page has been fetched and reported
 * finished. A second test shows the tab reloads its base URL when the unread count rose while it
 * was hidden. webView() finds the WebView in whichever AnnouncementFragment has a view.
 */
package com.lorlevo.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.bean.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementFragmentTest {

    private UserInfo user;
    private String pageUrl;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        user = TestSupport.loginUser();
        // The page the tab must load, keyed by the logged-in user.
        pageUrl = "https://api.example/announcements?user_id=" + user.getUserId();
        TestSupport.server("/test/announcement", "{\"title\":\"Maintenance\",\"content\":\"Tonight 2-4 am\"}");
        TestSupport.server("/test/announcement", "{\"title\":\"New rates\",\"content\":\"From Monday\"}");
    }

    @Test
    public void unreadShowsBeforeTabIsOpenedAndViewingThePageClearsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View badge = main.findViewById(R.id.img_main_announcement_redpoint);
        TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // The app badge carries the count as well: 2, one per seeded announcement.
        assertEquals(2, TestSupport.badge().number);
        // The hidden tab loads nothing, so the server still counts both unread.
        assertNull(shadowOf(webView(main)).getLastLoadedUrl());
        String unread = "https://api.example/api/announcements/unread-count?user_id=" + user.getUserId();
        assertEquals(2, new JSONObject(TestSupport.get(unread)).getJSONObject("data").getInt("unread_count"));

        main.findViewById(R.id.btn_main_chattable).performClick();
        WebView web = webView(main);
        assertEquals(pageUrl, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView fetches nothing: the test fetches the page for it, then reports it finished
        TestSupport.get(pageUrl);
        // With the page fetched, reporting it finished is what clears the badge: the red point
        // goes GONE and the app badge is removed, not set to zero.
        shadowOf(web).getWebViewClient().onPageFinished(web, pageUrl);

        TestSupport.waitFor(() -> badge.getVisibility() == View.GONE);
        assertNull(TestSupport.badge());
    }

    @Test
    public void openingTabAfterUnreadCountChangedReloadsPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_main_chattable).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WebView web = webView(main);
        // Moves the WebView to another page in its history so a later load of pageUrl can be seen.
        shadowOf(web).pushEntryToHistory("https://api.example/announcements/elsewhere");
        // Switches to the first tab so the announcement tab is hidden while the count changes.
        main.findViewById(R.id.btn_main_meattention).performClick();

        TestSupport.server("/test/announcement", "{\"title\":\"Holiday\",\"content\":\"Closed on Friday\"}");
        // Two minutes of looper time pass so the app's timed unread check can run; the badge then
        // reaches 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        TestSupport.waitFor(() -> TestSupport.badge() != null && TestSupport.badge().number == 3);
        main.findViewById(R.id.btn_main_chattable).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Coming back with a changed count loads pageUrl again instead of staying on the other
        // page.
        assertEquals(pageUrl, web.getUrl());
    }

    private static WebView webView(MainActivity main) {
        // Only a fragment with a created view can hold the WebView; any other entry is skipped.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AnnouncementFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.webview);
            }
        }
        throw new AssertionError("no announcements page");
    }
}
