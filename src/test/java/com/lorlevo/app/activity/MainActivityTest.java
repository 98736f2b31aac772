/*
 * Robolectric tests of MainActivity against the test server. They cover device login and the
 * header it fills, and the score poll that decides the top-up tab. They also cover the five-tap ID
 * gesture, unread counts and the launcher badge, the SIP online dot, the exit dialog, and OP mode
 * login, restore, logout and re-register. Each test resets shared state, prepares server data
 * through test routes, starts the activity, and uses waitFor to let background requests land
 * before checking views and preferences.
 */
package com.lorlevo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.AppContext;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.lorlevo.app.util.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The login address the app posts to; tests use it to learn the user id before the activity
     * starts.
     */
    private static final String LOGIN_URL = "https://api.example/user/login";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void deviceLoginShowsIdAndRemainingMinutes() throws Exception {
        // Logging in first gives the user id, so the account can be credited before the app's own
        // login with the same device ID returns.
        String uid = new JSONObject(TestSupport.post(LOGIN_URL,
                "{\"os\":\"android\",\"user_id\":\"" + TestSupport.DEVICE_ID + "\"}")).getString("userId");
        // A credited amount of 150 is expected to show as 2 remaining minutes.
        TestSupport.server("/test/credit", "{\"user_id\":\"" + uid + "\",\"amount\":150}");

        MainActivity main = start().get();
        // The header reads "ID:" followed by the user id once the login answer has arrived.
        TestSupport.waitFor(() -> text(main, R.id.tv_user_id).equals("ID:" + uid));

        assertEquals(main.getString(R.string.remaining_minutes, 2), text(main, R.id.tv_user_score));
        assertEquals(uid, AppContext.getUserInfo().getUserId());
    }

    @Test
    public void loginErrorLeavesHeaderAndCountsRetry() throws Exception {
        // An empty Android ID reaches the server, which refuses a login without user_id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "");
        MainActivity main = start().get();

        // loginRetryCount is private and read by reflection; reaching 1 shows that the failed
        // login was counted.
        TestSupport.waitFor(() -> loginRetryCount(main) == 1);
        assertEquals(main.getString(R.string.user_id_placeholder), text(main, R.id.tv_user_id));
        assertEquals(main.getString(R.string.remaining_minutes_placeholder), text(main, R.id.tv_user_score));
        assertNull(AppContext.getUserInfo());
    }

    @Test
    public void scorePollDecidesTopUpTabAndTransferOpens() throws Exception {
        UserInfo user = TestSupport.loginUser();
        // show_page5 is stored per user on the server; the score poll reads it and shows or hides
        // the top-up tab.
        setShowPage5(user, true);
        MainActivity main = start().get();
        TestSupport.waitFor(() -> shown(main, R.id.btn_main_topup));

        setShowPage5(user, false);
        // Moves the looper clock 30 s so the next score poll is sent; waitFor then lets its answer
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.waitFor(() -> !shown(main, R.id.btn_main_topup));
        // With page 5 off, the score and exchange views are hidden too.
        assertFalse(shown(main, R.id.tv_user_score));
        assertFalse(shown(main, R.id.tv_user_score_exchange));

        // After a credit of 60 the top-up tab comes back, although show_page5 is still false, and
        // 60 shows as 1 minute.
        TestSupport.server("/test/credit", "{\"user_id\":\"" + user.getUserId() + "\",\"amount\":60}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.waitFor(() -> shown(main, R.id.btn_main_topup));
        assertTrue(shown(main, R.id.tv_user_score_exchange));
        assertEquals(main.getString(R.string.remaining_minutes, 1), text(main, R.id.tv_user_score));

        TestSupport.server("/test/credit", "{\"user_id\":\"" + user.getUserId() + "\",\"amount\":60}");
        // A tap on the score asks for it again at once instead of waiting for the poll; the total
        // of 120 now shows as 2 minutes.
        main.findViewById(R.id.tv_user_score).performClick();
        TestSupport.waitFor(() -> text(main, R.id.tv_user_score).equals(main.getString(R.string.remaining_minutes, 2)));

        // The exchange view opens TransferScoreActivity.
        main.findViewById(R.id.tv_user_score_exchange).performClick();
        assertEquals(TransferScoreActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fiveQuickTapsOnIdShowTopUpTabAndAPauseRestartsTheCount() throws Exception {
        MainActivity main = start().get();
        // Waits for the login, so the header holds an ID before the taps.
        TestSupport.waitFor(() -> text(main, R.id.tv_user_id).startsWith("ID:1"));
        main.findViewById(R.id.btn_main_blindchat).performClick();

        // 4 taps, a 3.5 s pause, then 1 tap: the pause restarts the count, so that 1 tap plus the
        // next 4 make the five that show the tab.
        tapId(main, 4);
        Thread.sleep(3500); // the app reads the wall clock
        tapId(main, 1);
        assertFalse(shown(main, R.id.btn_main_topup));

        tapId(main, 4);
        assertTrue(shown(main, R.id.btn_main_topup));
        main.findViewById(R.id.btn_main_topup).performClick();
        // Index 4 is the fifth page, the top-up page.
        assertEquals(4, main.viewPager.getCurrentItem());
    }

    @Test
    public void unreadCountShowsRedPointAndBadge() throws Exception {
        UserInfo user = TestSupport.loginUser();
        // Two announcements, so the red point and a badge number of 2 are expected.
        TestSupport.server("/test/announcement", "{\"title\":\"a\",\"content\":\"1\"}");
        TestSupport.server("/test/announcement", "{\"title\":\"b\",\"content\":\"2\"}");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        TestSupport.waitFor(() -> shown(main, R.id.img_main_announcement_redpoint));
        assertEquals(2, TestSupport.badge().number);

        // The announcements page marks them read; the next check on resume finds none unread.
        TestSupport.get("https://api.example/announcements?user_id=" + user.getUserId());
        // Pause and resume start the next unread check, which now finds none; that hides the point
        // and removes the badge.
        controller.pause().resume();
        TestSupport.waitFor(() -> !shown(main, R.id.img_main_announcement_redpoint));
        assertNull(TestSupport.badge());

        // A broadcast carrying unread_count sets the point and the badge directly, without asking
        // the server; setPackage limits delivery to this app.
        Intent update = new Intent("com.lorlevo.app.UPDATE_UNREAD_COUNT").setPackage(main.getPackageName());
        main.sendBroadcast(update.putExtra("unread_count", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, R.id.img_main_announcement_redpoint));
        assertEquals(3, TestSupport.badge().number);
    }

    @Test
    public void registerBroadcastsTurnOnlineDotGreenAndGray() throws Exception {
        UserInfo user = TestSupport.loginUser();
        // The alive check answers online, so no answer of it turns the status off meanwhile.
        TestSupport.server("/test/sip-alive", "{\"sipid\":\"" + user.getSip_account() + "\",\"online\":true}");
        MainActivity main = start().get();
        View dot = main.findViewById(R.id.view_online_status);
        // Starts gray because nothing has registered yet; each check compares the drawable
        // resource the background was created from.
        assertEquals(R.drawable.circle_gray, shadowOf(dot.getBackground()).getCreatedFromResId());

        // The register callbacks are called directly on the helper, and idle lets the main looper
        // run the resulting dot update.
        PortSipSdkHelper.getInstence(main).onRegisterSuccess("OK", 200, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.circle_green, shadowOf(dot.getBackground()).getCreatedFromResId());

        // A register failure, here 408, turns the dot gray again.
        PortSipSdkHelper.getInstence(main).onRegisterFailure("Timeout", 408, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.circle_gray, shadowOf(dot.getBackground()).getCreatedFromResId());

        // The alive check answering offline does the same through PortSipSdkHelper.updateSipStatus.
        PortSipSdkHelper.getInstence(main).onRegisterSuccess("OK", 200, "");
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.server("/test/sip-alive", "{\"sipid\":\"" + user.getSip_account() + "\",\"online\":false}");
        // 30 s of looper time lets the alive check run and receive the offline answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.waitFor(() -> shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.circle_gray);
        // The offline answer also clears the register flag, not only the dot.
        assertFalse(PortSipSdkHelper.isRegisterSuccess());
    }

    @Test
    public void backThenNoStaysAndYesFinishes() throws Exception {
        MainActivity main = start().get();

        // Back asks for confirmation in a dialog instead of leaving.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_exit_app), ((TextView) dialog.findViewById(R.id.tv_dialogMsg)).getText().toString());
        // The left button closes the dialog and keeps the activity; the right button, used below,
        // finishes it.
        dialog.findViewById(R.id.btn_left).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void opLoginWithKnownNumberEntersOpMode() throws Exception {
        MainActivity main = start().get();
        TestSupport.waitFor(() -> text(main, R.id.tv_user_id).startsWith("ID:1"));

        // An OP number that the server knows and has enabled.
        opLogin(main, "80861001");
        TestSupport.waitFor(() -> text(main, R.id.tv_user_id).equals("OP:80861001"));

        // An OP login stores the OP number as the user's SIP account, and the mode and number in
        // preferences.
        assertEquals("80861001", AppContext.getUserInfo().getSip_account());
        assertEquals("op", PreferenceUtils.getString("user_mode"));
        assertEquals("80861001", PreferenceUtils.getString("op_number"));
        // OP mode shows the signal bars and the OP buttons, and hides the radio, score and online
        // dot of user mode.
        assertTrue(shown(main, R.id.layout_signal_bars));
        assertTrue(shown(main, R.id.btn_main_op_reregister));
        assertTrue(shown(main, R.id.btn_main_op_logout));
        assertFalse(shown(main, R.id.btn_main_radio));
        assertFalse(shown(main, R.id.tv_user_score));
        assertFalse(shown(main, R.id.view_online_status));

        PortSipSdkHelper.getInstence(main).onRegisterSuccess("OK", 200, "");
        shadowOf(Looper.getMainLooper()).idle();
        // After a register success the fifth signal bar gets the same color value as
        // SipLedIndicator's registered color.
        assertEquals(0xFF4CAF50, ((ColorDrawable) main.findViewById(R.id.signal_bar_5).getBackground()).getColor());
    }

    @Test
    public void opLoginWithEmptyOrRefusedNumberStaysInUserMode() throws Exception {
        MainActivity main = start().get();
        TestSupport.waitFor(() -> text(main, R.id.tv_user_id).startsWith("ID:1"));
        String header = text(main, R.id.tv_user_id);

        // An empty number is refused in the app itself: a toast is shown and the dialog stays open
        // for another try.
        Dialog dialog = opLogin(main, "");
        assertEquals(main.getString(R.string.op_input_required), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.et_op_number)).setText("80861003");
        dialog.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(() -> ShadowToast.showedToast("OP編號未啟用"));

        // A refused login changes nothing: same header, user mode, and the radio button still
        // shown.
        assertEquals(header, text(main, R.id.tv_user_id));
        assertEquals("user", PreferenceUtils.getString("user_mode"));
        assertTrue(shown(main, R.id.btn_main_radio));
    }

    @Test
    public void storedOpModeIsRestoredAndLogoutReturnsToUserMode() throws Exception {
        // Starts as after an OP login on an earlier run, holding an old SIP password.
        storeOpMode("80861001");
        MainActivity main = start().get();
        // The OP header comes from stored data at once, before any request returns.
        assertEquals("OP:80861001", text(main, R.id.tv_user_id));
        assertTrue(shown(main, R.id.btn_main_op_logout));
        // Waits for the app to replace the stored password with a new one from the server.
        TestSupport.waitFor(() -> AppContext.getUserInfo() != null && !"old".equals(AppContext.getUserInfo().getSip_pass()));

        // The SIP status check 15 s on finds no registration (the licence check stops it); that
        // starts a reconnect with the OP's SIP info, not a device login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OP:80861001", text(main, R.id.tv_user_id));
        assertEquals("80861001", AppContext.getUserInfo().getSip_account());

        // Five taps in OP mode open a dialog with a logout button.
        tapId(main, 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_logout).performClick();
        // Logout puts the placeholder in the header at once; a device login then fills in the user
        // ID.
        assertEquals(main.getString(R.string.user_id_placeholder), text(main, R.id.tv_user_id));
        TestSupport.waitFor(() -> text(main, R.id.tv_user_id).startsWith("ID:1"));

        assertEquals("user", PreferenceUtils.getString("user_mode"));
        // The stored OP number is cleared to an empty string.
        assertEquals("", PreferenceUtils.getString("op_number"));
        assertFalse(shown(main, R.id.btn_main_op_logout));
        assertFalse(shown(main, R.id.layout_signal_bars));
        assertTrue(shown(main, R.id.btn_main_radio));
        assertTrue(shown(main, R.id.view_online_status));
        assertFalse(shown(main, R.id.btn_main_topup));
    }

    @Test
    public void reRegisterWithNumberNoLongerEnabledFallsBackToUserMode() throws Exception {
        storeOpMode("80861001");
        MainActivity main = start().get();
        TestSupport.waitFor(() -> AppContext.getUserInfo() != null);
        // The OP number is disabled on the server only after the app has restored OP mode, so only
        // the re-register meets the refusal.
        TestSupport.server("/test/op", "{\"op_number\":\"80861001\",\"enabled\":false}");

        main.findViewById(R.id.btn_main_op_reregister).performClick();
        // This toast shows before the re-register answer arrives.
        assertEquals(main.getString(R.string.op_re_registering), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> text(main, R.id.tv_user_id).startsWith("ID:1"));

        // The refusal toast is shown, and the app falls back to user mode and a device login.
        assertTrue(ShadowToast.showedToast("OP編號未啟用"));
        assertEquals("user", PreferenceUtils.getString("user_mode"));
        assertFalse(shown(main, R.id.btn_main_op_reregister));
    }

    /** What an OP login leaves stored, as the app finds it on its next start. */
    private static void storeOpMode(String number) {
        // Only SIP details are stored; an OP user carries no user id here.
        UserInfo op = new UserInfo();
        op.setSip_account(number);
        op.setSip_pass("old");
        op.setSip_host("sip.example");
        op.setSip_port("5060");
        AppContext.saveUserInfo(op);
        PreferenceUtils.setString("user_mode", "op");
        PreferenceUtils.setString("op_number", number);
    }

    private static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void tapId(MainActivity main, int times) {
        // The taps follow one another at once, with no pause between them.
        for (int i = 0; i < times; i++) {
            main.findViewById(R.id.tv_user_id).performClick();
        }
    }

    /** Five taps on the ID on the dial pad tab, then the number typed into the login dialog. */
    private static Dialog opLogin(MainActivity main, String number) {
        tapId(main, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_op_number)).setText(number);
        dialog.findViewById(R.id.btn_login).performClick();
        return dialog;
    }

    private static void setShowPage5(UserInfo user, boolean show) throws Exception {
        TestSupport.server("/test/user", "{\"user_id\":\"" + user.getUserId() + "\",\"show_page5\":" + show + "}");
    }

    private static int loginRetryCount(MainActivity main) {
        try {
            // Reads the private retry counter by reflection; a missing field fails the test with
            // an AssertionError instead of a checked exception.
            Field field = MainActivity.class.getDeclaredField("loginRetryCount");
            field.setAccessible(true);
            return field.getInt(main);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
