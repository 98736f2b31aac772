/*
 * Tests the top-up tab, whose fragment shows a web page in a WebView, and the score shown in the
 * main screen's header. Every test starts from a logged-in user with 120 points whose SIP account
 * the test server reports as alive. start builds the main screen, and openTopUpTab waits until the
 * tab's button is visible and its fragment has a view. page5 finds that fragment among the
 * activity's fragments.
 */
package com.lorlevo.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.lorlevo.app.widget.Button2Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Page5FragmentTest {

    private UserInfo user;
    private String topUpUrl;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        user = TestSupport.loginUser();
        // The URL the tab is expected to load, carrying this user's id and the embedded flag.
        topUpUrl = "https://topup.example/web-topup?android_user_id=" + user.getUserId() + "&embedded=1";
        credit(120);
        TestSupport.server("/test/sip-alive", "{\"sipid\":\"" + user.getSip_account() + "\",\"online\":true}");
        // Marks SIP as up in the app as well as on the test server.
        PortSipSdkHelper.updateSipStatus(true);
    }

    @Test
    public void topUpTabLoadsPageForUserAndBridgeReturnsId() throws Exception {
        WebView web = openTopUpTab();

        assertEquals(topUpUrl, shadowOf(web).getLastLoadedUrl());
        // The page reaches the fragment through an interface added to the WebView under the name
        // Android.
        Page5Fragment.WebAppInterface bridge = (Page5Fragment.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        assertEquals(user.getUserId(), bridge.getAndroidUserId());
        assertTrue(bridge.isTopupPage());
    }

    @Test
    public void backGoesBackInsideWebViewBeforeExitDialog() throws Exception {
        WebView web = openTopUpTab();
        // Two history entries let the first back press go back inside the WebView.
        shadowOf(web).pushEntryToHistory(topUpUrl);
        shadowOf(web).pushEntryToHistory("https://topup.example/web-topup/pay");

        main.onBackPressed();
        // One goBack and no exit dialog yet.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        // With no page left to go back to, back shows the two-button exit dialog.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof Button2Dialog && dialog.isShowing());
    }

    @Test
    public void creditedScoreReachesHeaderAfterPaymentBroadcast() throws Exception {
        start();
        TextView header = main.findViewById(R.id.tv_user_score);
        // The header shows remaining minutes: 2 for the 120 points credited in setUp.
        TestSupport.waitFor(() -> main.getString(R.string.remaining_minutes, 2).equals(header.getText().toString()));

        credit(600);
        // The broadcast is limited to this app's package; the header then must show 12, matching
        // 120 + 600 = 720 points at the same rate.
        main.sendBroadcast(new Intent("com.lorlevo.app.payment_success").setPackage(main.getPackageName()));

        TestSupport.waitFor(() -> main.getString(R.string.remaining_minutes, 12).equals(header.getText().toString()));
    }

    @Test
    public void returningToAppShowsLoadedTopUpPageAgain() throws Exception {
        start();
        TestSupport.waitFor(() -> page5() != null && page5().getView() != null);
        WebView web = page5().getView().findViewById(R.id.webview);
        // Reports a finished page load before the tab is shown.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        openTopUpTab();
        View loading = page5().getView().findViewById(R.id.loading_layout);

        for (int i = 0; i < 2; i++) {
            // Two rounds check that, each time the screen pauses and resumes, the loaded page
            // stays shown and the loading view stays hidden.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(View.GONE, loading.getVisibility());
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private WebView openTopUpTab() throws Exception {
        // Reuses the running screen when start has already run.
        if (main == null) {
            start();
        }
        View tab = main.findViewById(R.id.btn_main_topup);
        TestSupport.waitFor(() -> tab.getVisibility() == View.VISIBLE && page5() != null && page5().getView() != null);
        tab.performClick();
        // 100 ms of looper time lets the tab switch finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return page5().getView().findViewById(R.id.webview);
    }

    private Page5Fragment page5() {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Page5Fragment) {
                return (Page5Fragment) f;
            }
        }
        // Null until the fragment has been added.
        return null;
    }

    private void credit(int amount) throws Exception {
        TestSupport.server("/test/credit", "{\"user_id\":\"" + user.getUserId() + "\",\"amount\":" + amount + "}");
    }
}
