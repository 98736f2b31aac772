/*
 * Robolectric tests of the settings screen, opened the way the app opens it: a plain activity
 * calls FragmentHostActivity.start with SettingsFragment and a title, and the host is built from
 * the intent that call produced. The tests check the user ID label and a hidden score, the SIP
 * status dot colour as register callbacks arrive, the four-row menu opening its screens or a
 * referral dialog, and the referral dialog refusing empty input and sending a trimmed code to the
 * fake server. setUp calls TestSupport.reset and logs in a user before each host is built, so each
 * test starts from the same fixture.
 */
package com.lorlevo.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.FragmentHostActivity;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.PortSipSdkHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private UserInfo user;
    private FragmentHostActivity host;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        user = TestSupport.loginUser();
        // Under Robolectric, startActivity only records the intent on the caller's shadow, so the
        // host is built from that recorded intent and receives exactly the extras that start put
        // in it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentHostActivity.start(caller, SettingsFragment.class, "Settings");
        host = Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsUserIdAndSipLedFollowsRegistration() {
        assertEquals("ID: " + user.getUserId(), ((TextView) host.findViewById(R.id.tv_settings_user_id)).getText().toString());
        assertEquals(View.GONE, host.findViewById(R.id.tv_settings_score).getVisibility());
        View led = host.findViewById(R.id.view_sip_status);
        // The dot starts in the unregistered colour; the two ARGB values used here are the colours
        // the dot is expected to switch between.
        assertEquals(0xFFF44336, ledColor(led));

        // Registration is driven by calling the helper's register callbacks directly, with no SIP
        // server involved.
        PortSipSdkHelper sip = PortSipSdkHelper.getInstence(RuntimeEnvironment.getApplication());
        sip.onRegisterSuccess("OK", 200, "");
        // Idling the main looper runs anything posted there, so any colour change has been applied
        // before it is read; the failure step below needs the same idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF4CAF50, ledColor(led));

        sip.onRegisterFailure("Timeout", 408, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFF44336, ledColor(led));
    }

    @Test
    public void eachMenuRowOpensItsScreen() {
        // Row positions: 0 notifications, 1 referral dialog, 2 announcements, 3 about; row 1 opens
        // a dialog rather than a screen, so it is checked separately.
        assertEquals(4, menu().getAdapter().getItemCount());
        assertHosts(0, NotificationSettingsFragment.class, "Notifications");
        assertHosts(2, AnnouncementFragment.class, "Announcements");
        assertHosts(3, AboutFragment.class, "About");

        row(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Referral code", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void referralCodeReachesServerAndEmptyOneIsRefused() throws Exception {
        row(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();

        // Pressing the positive button with an empty field must show a toast and leave the dialog
        // open, so the button must not dismiss the dialog on its own in this case.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a referral code", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The surrounding spaces are expected to be trimmed: " ABC123 " must be stored as ABC123.
        input.setText(" ABC123 ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The submission finishes asynchronously; the dialog closing is the signal that the server
        // call is done.
        TestSupport.waitFor(() -> !dialog.isShowing());
        JSONObject referrals = state().getJSONObject("data").getJSONObject("referrals");
        assertEquals("ABC123", referrals.getString(user.getUserId()));
        // Exactly one entry shows that the empty attempt above sent nothing.
        assertEquals(1, referrals.length());
    }

    /**
     * Clicks a row, checks that the started intent targets FragmentHostActivity and carries the
     * expected fragment class name and title, then builds that activity from the intent to prove
     * that it stays open and that fragment_container holds an instance of exactly that class.
     */
    private void assertHosts(int position, Class<?> fragment, String title) {
        row(position).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(fragment.getName(), next.getStringExtra(FragmentHostActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals(title, next.getStringExtra(FragmentHostActivity.EXTRA_TITLE));
        FragmentHostActivity opened = Robolectric.buildActivity(FragmentHostActivity.class, next).setup().get();
        assertFalse(opened.isFinishing());
        assertEquals(fragment, opened.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
    }

    private RecyclerView menu() {
        return host.findViewById(R.id.rv_settings);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, which
        // would end the test with a NullPointerException rather than a clear assertion failure.
        return menu().findViewHolderForAdapterPosition(position).itemView;
    }

    private static int ledColor(View led) {
        // The dot's background must be a GradientDrawable with a colour set; any other drawable
        // fails the cast.
        return ((GradientDrawable) led.getBackground()).getColor().getDefaultColor();
    }

    private static JSONObject state() throws Exception {
        // The fake server's state is read back as JSON; the referral test looks under
        // data.referrals, keyed by user ID.
        return new JSONObject(TestSupport.get("https://api.example/test/state"));
    }
}
