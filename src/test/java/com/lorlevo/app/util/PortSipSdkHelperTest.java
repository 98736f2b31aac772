/*
 * Robolectric tests of PortSipSdkHelper that call its SDK callback methods directly, while
 * TestSupport.recordSipCalls supplies a list of text lines, such as "rejectCall 6 486", that
 * records the SDK calls the helper makes. They check that an incoming invite opens PhoningActivity
 * and that a second invite arriving while that screen is in front is rejected as busy; that with
 * op_number set, dialling 885512001 fails with a toast before any SDK call; and that a ringing
 * cellular call puts the SIP session on hold while idle resumes it.
 */
package com.lorlevo.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.PhoningActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortSipSdkHelperTest {

    private Application app;
    private List<String> sdk;
    private PortSipSdkHelper helper;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        sdk = TestSupport.recordSipCalls();
        helper = PortSipSdkHelper.getInstence(app);
    }

    @Test
    public void inviteOpensCallScreenAndOneInFrontMakesTheNextBusy() throws Exception {
        TestSupport.startMainOnline();
        // This first invite is session 5, and the intent it starts is captured from the
        // application's shadow.
        helper.onInviteIncoming(5, "Bob", "", "", "", "PCMA", "", true, false, "");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoningActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Bob", intent.getStringExtra("number")); // no caller: the display name
        assertTrue(intent.getBooleanExtra("is_incoming", false));

        // Building the call screen from the intent puts an active call in front, which is what
        // makes the next invite count as busy.
        PhoningActivity call = Robolectric.buildActivity(PhoningActivity.class, intent).setup().get();
        helper.onInviteIncoming(6, "Eve", "sip:885512002@calls.example", "", "", "PCMA", "", true, false, "");
        // 486 is the SIP Busy Here status; the second invite is refused, and no second call screen
        // is started.
        assertTrue(sdk.contains("rejectCall 6 486"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Declining on the screen rejects session 5 with the same 486 and finishes the activity.
        call.findViewById(R.id.btn_decline).performClick();
        assertTrue(sdk.contains("rejectCall 5 486"));
        assertTrue(call.isFinishing());
    }

    @Test
    public void opModeCallToAnyNumberBut80861FailsBeforeTheSdk() {
        // A one-slot array lets the anonymous listener record an event; each callback overwrites
        // it, so only the last event is checked.
        String[] events = new String[1];
        helper.setOnPhoningStateListener(new PortSipSdkHelper.OnPhoningStateListener() {
            public void onStartPhoneCall() { events[0] = "started"; }
            public void onEndPhoneCall() { events[0] = "ended"; }
            public void onCallFailed() { events[0] = "failed"; }
            public void onRejectPhoneCall() { events[0] = "rejected"; }
            public void onAnswerCallFailed() { events[0] = "answer failed"; }
            public void onOffLine() { events[0] = "offline"; }
        });
        // Setting op_number is what makes the dialling rule apply in this test.
        PreferenceUtils.setString("op_number", "80861001");

        helper.call("885512001");
        assertEquals("failed", events[0]);
        assertEquals(app.getString(R.string.op_only_dial_80861), ShadowToast.getTextOfLatestToast());
        // An empty record list shows that the call was refused before any SDK method ran.
        assertTrue(sdk.isEmpty());
    }

    @Test
    public void cellularCallHoldsTheSipSessionAndIdleResumesIt() throws Exception {
        TestSupport.startMainOnline();
        helper.onInviteIncoming(5, "Bob", "sip:885512001@calls.example", "", "", "PCMA", "", true, false, "");
        // The phone-state handling needs READ_PHONE_STATE, and the TelephonyManager shadow's call
        // state is set to match each broadcast that follows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912345678");
        // A ringing cellular call puts SIP session 5 on hold.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(sdk.contains("hold 5"));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(sdk.contains("unHold 5"));
    }

    /**
     * Sends the system phone-state broadcast carrying only EXTRA_STATE, then idles the main looper
     * so that registered receivers, and anything they post, run before the assertions.
     */
    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
