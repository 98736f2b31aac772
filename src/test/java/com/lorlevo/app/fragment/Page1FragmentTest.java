/*
 * Drives the dial pad of the main screen under Robolectric: digits typed through its buttons, the
 * delete key, and the call button's chain of refusals, each shown as a toast, before a call screen
 * starts. Every test resets shared state through TestSupport and then opens a fresh MainActivity
 * through openDialPad. openDialPad must run before the other helpers, since they all read main and
 * pad. Server state such as credited points is set through TestSupport.server, and nextCallScreen
 * finds a started call screen by draining the activity's queue of started intents.
 */
package com.lorlevo.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.ixrevia.app5512.R;
import com.lorlevo.app.AppContext;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.activity.PhoningActivity;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Page1FragmentTest {

    /**
     * Button ids in digit order, so a digit character finds its button as DIGITS[key - '0']; '7'
     * gives index 7.
     */
    private static final int[] DIGITS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};

    /**
     * Set by openDialPad. pad stays null if no Page1Fragment is among the activity's fragments,
     * and every helper then fails on it.
     */
    private MainActivity main;
    private View pad;

    @Before
    public void setUp() throws Exception {
        // Clears state left by an earlier test before any screen is built.
        TestSupport.reset();
    }

    @Test
    public void keysAppendAndDeleteTakesFromTheEndUntilReleased() {
        openDialPad();
        press("123*#0");
        assertEquals("123*#0", tel());

        View delete = pad.findViewById(R.id.btn_delete);
        delete.performClick();
        assertEquals("123*#", tel());

        // By 320 ms the repeat has fired at 0, 150 and 300 ms, so three characters go from "123*#"
        // and "12" is left.
        delete.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(320)); // at once, then every 150 ms
        assertEquals("12", tel());
        // Lifting the finger ends the repeat: a further second of looper time must leave the text
        // as it is.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("12", tel());
    }

    @Test
    public void callButtonGatesRefuseInOrderWithTheirOwnToasts() {
        // No device ID, so the main screen cannot log in.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, null);
        openDialPad();
        // The refusals come in a fixed order: an empty field first, then a number the pad rejects,
        // then the missing login.
        assertRefused("", R.string.toast_enter_valid_phone);
        assertRefused("12345", R.string.toast_invalid_phone_number);
        assertRefused("885512001", R.string.toast_please_login);

        // With an operator number stored, a number other than "80861" is refused before login is
        // checked, while "80861" passes that gate and reaches the login refusal.
        PreferenceUtils.setString("op_number", "80861001");
        assertRefused("885512001", R.string.op_only_dial_80861);
        assertRefused("80861", R.string.toast_please_login);
    }

    @Test
    public void scoreUnder600RefusesWithRaisePromptThenShortage() throws Exception {
        UserInfo user = TestSupport.loginUser();
        openDialPad();
        assertRefused("885512001", R.string.text_call_prompt2); // no points, top-up tab hidden

        // Crediting 300 points moves the refusal from the prompt to the shortage toast, since 300
        // is still under the 600 the test name sets.
        TestSupport.server("/test/credit", "{\"user_id\":\"" + user.getUserId() + "\",\"amount\":300}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the score poll
        TestSupport.waitFor(() -> AppContext.getUserInfo().getScore() == 300);
        assertRefused("885512001", R.string.toast_insufficient_score_for_call);
    }

    @Test
    public void permittedCallAsksForMicrophoneThenOpensCallScreen() throws Exception {
        UserInfo user = TestSupport.loginUser();
        // The second login comes after the credit of 600 points, which the call gate then sees.
        TestSupport.server("/test/credit", "{\"user_id\":\"" + user.getUserId() + "\",\"amount\":600}");
        TestSupport.loginUser();
        openDialPad();

        // The number is typed once; each answerMicrophoneRequest presses call again on the same
        // text.
        press("885512001");
        answerMicrophoneRequest(PackageManager.PERMISSION_DENIED);
        // A denied answer ends in a toast and no call screen.
        assertEquals(main.getString(R.string.toast_microphone_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(nextCallScreen());

        answerMicrophoneRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("885512001", nextCallScreen().getStringExtra("number"));
    }

    @Test
    public void bypassNumberAndOpModeSkipTheScoreCheck() throws Exception {
        TestSupport.loginUser();
        // Granting the microphone up front means the call button asks for no permission and starts
        // the call screen directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openDialPad();

        // This user has no credited points, so these calls get through only because the number and
        // the operator mode skip the score check.
        press("886016151888");
        pad.findViewById(R.id.btn_call).performClick();
        assertEquals("886016151888", nextCallScreen().getStringExtra("number"));

        PreferenceUtils.setString("op_number", "80861001");
        // Clears the field so "80861" is not appended to the earlier number.
        tel("");
        press("80861");
        pad.findViewById(R.id.btn_call).performClick();
        assertEquals("80861", nextCallScreen().getStringExtra("number"));
    }

    private void openDialPad() {
        // setup() runs the activity through create, start and resume, so the fragments and their
        // views exist when the loop looks for them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Page1Fragment) {
                pad = fragment.getView();
            }
        }
    }

    private void press(String keys) {
        for (char key : keys.toCharArray()) {
            // Only digits, '*' and '#' are understood; any other character gives an index outside
            // DIGITS and throws.
            int id = key == '*' ? R.id.btn_star : key == '#' ? R.id.btn_hash : DIGITS[key - '0'];
            pad.findViewById(id).performClick();
        }
    }

    private String tel() {
        return ((EditText) pad.findViewById(R.id.et_tel)).getText().toString();
    }

    private void tel(String text) {
        ((EditText) pad.findViewById(R.id.et_tel)).setText(text);
    }

    private void assertRefused(String number, int toast) {
        tel("");
        press(number);
        pad.findViewById(R.id.btn_call).performClick();
        // The number doubles as the failure message, so a broken gate names the input that got
        // through.
        assertEquals(number, main.getString(toast), ShadowToast.getTextOfLatestToast());
        assertNull(number, nextCallScreen());
    }

    /** The call button asks for the microphone, and the system's permission screen answers. */
    private void answerMicrophoneRequest(int result) {
        pad.findViewById(R.id.btn_call).performClick();
        // Robolectric records a permission request as a started activity carrying
        // ACTION_REQUEST_PERMISSIONS, so the helper reads it from the queue and answers it itself.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is made before the result arrives, so a permission check made while the
            // result is handled agrees with it.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The result goes back to the activity as the system's permission screen would send it,
        // with one result per asked permission.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    private Intent nextCallScreen() {
        Intent next;
        // Each call takes intents off the queue for good, so a screen skipped here cannot be found
        // by a later call.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            // Skips the other screens the main screen starts, such as the permission dialog.
            if (next.getComponent() != null && PhoningActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }
}
