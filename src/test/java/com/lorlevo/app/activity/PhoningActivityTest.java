/*
 * Exercises the call screen PhoningActivity. TestSupport.recordSipCalls returns a list of the SIP
 * commands issued as strings such as "call <number>", "answerCall <session>" or "hangUp
 * <session>", and the tests check against it. Outgoing calls start from an intent carrying the
 * number extra. Incoming calls are driven through PortSipSdkHelper's invite callbacks on session
 * 5, which must run in the order incoming, connected, closed. The tests cover a failed dial, the
 * offline close, local logging of operator calls, the answered call's timer and wake-lock service,
 * and in-call keypad, speaker, mute and hang-up.
 */
package com.lorlevo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.bean.CallRecordInfo;
import com.lorlevo.app.util.OpCallRecordStore;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.lorlevo.app.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoningActivityTest {

    /**
     * Commands the activity sent to the SIP layer, one string per call, captured from setUp
     * onward.
     */
    private List<String> sdk;
    /**
     * Helper singleton on which the tests fire invite callbacks as the SIP stack would.
     */
    private PortSipSdkHelper helper;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        sdk = TestSupport.recordSipCalls();
        helper = PortSipSdkHelper.getInstence(RuntimeEnvironment.getApplication());
    }

    @Test
    public void outgoingCallWithoutRegistrationFailsAndCloses() {
        // SIP is marked online, yet the dial still fails: the call command is sent, the prompt3
        // toast shows, status reads disconnected and the screen finishes.
        PortSipSdkHelper.updateSipStatus(true);
        PhoningActivity call = dial("885512001").get();

        assertTrue(sdk.contains("call 885512001"));
        assertEquals(call.getString(R.string.text_call_prompt3), ShadowToast.getTextOfLatestToast());
        assertEquals(call.getString(R.string.text_status_disconnected), text(call, R.id.tv_call_status));
        assertTrue(call.isFinishing());
        assertEquals(0, OpCallRecordStore.getTotalPages(call, 50)); // user calls stay on the server
    }

    @Test
    public void screenClosesWhileSipIsOffline() {
        // updateSipStatus is not called here, so the screen sees SIP offline, shows the
        // wait-for-registration toast and closes.
        PhoningActivity call = dial("885512001").get();

        assertTrue(ShadowToast.showedToast(call.getString(R.string.text_wait_portsip_register)));
        assertTrue(call.isFinishing());
    }

    @Test
    public void opCallIsKeptOnTheDevice() {
        // With an op_number stored, the outgoing call is kept in OpCallRecordStore; it never
        // connects, so the single record has duration 0 and the dialed number 80861 as
        // destination.
        PreferenceUtils.setString("op_number", "80861001");
        PortSipSdkHelper.updateSipStatus(true);
        PhoningActivity call = dial("80861").get();

        assertTrue(call.isFinishing());
        List<CallRecordInfo> records = OpCallRecordStore.getPage(call, 1, 50);
        assertEquals(1, records.size());
        assertEquals("outgoing", records.get(0).getCallType());
        assertEquals("80861", records.get(0).getDst());
        assertEquals(0, records.get(0).getDuration());
    }

    @Test
    public void incomingCallAnsweredRunsTimerUntilTheOtherSideHangsUp() throws Exception {
        TestSupport.startMainOnline();
        ActivityController<PhoningActivity> controller = ring();
        PhoningActivity call = controller.get();
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_incoming_actions).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.btn_hangUp).getVisibility());
        assertEquals(call.getString(R.string.text_status_ringing), text(call, R.id.tv_call_status));
        // The number taken from the caller's SIP address is shown in groups of four: 885512001
        // becomes "8855 1200 1".
        assertEquals("8855 1200 1", text(call, R.id.tv_phone_number));
        // Ringing starts ScreenAndLockService; the test creates it from that intent so the wake
        // lock it acquires can be checked.
        Intent lit = shadowOf(call).getNextStartedService();
        assertEquals(ScreenAndLockService.class.getName(), lit.getComponent().getClassName());
        ServiceController<ScreenAndLockService> service = Robolectric.buildService(ScreenAndLockService.class, lit).create();
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());

        // Answering sends answerCall for session 5 and swaps the incoming buttons for hang-up, but
        // the screen stays open until the call connects and later closes.
        call.findViewById(R.id.btn_answer).performClick();
        assertTrue(sdk.contains("answerCall 5"));
        assertEquals(View.GONE, call.findViewById(R.id.layout_incoming_actions).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.btn_hangUp).getVisibility());
        assertFalse(call.isFinishing());

        // The timer starts on connect, not on answer: it reads 00:00 at once, and after 3.5 s of
        // looper time it reads 00:03, so it shows whole seconds only.
        helper.onInviteConnected(5);
        assertEquals("00:00", text(call, R.id.tv_call_status));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", text(call, R.id.tv_call_status));

        // The far side closing ends the call: status reads disconnected, the activity finishes and
        // hangUp 5 is still sent.
        helper.onInviteClosed(5);
        assertEquals(call.getString(R.string.text_status_disconnected), text(call, R.id.tv_call_status));
        assertTrue(call.isFinishing());
        assertTrue(sdk.contains("hangUp 5"));
        // Destroying the activity stops the lock service; destroying the service must then release
        // the screen wake lock.
        controller.destroy();
        assertEquals(ScreenAndLockService.class.getName(),
                shadowOf(call).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(screenOn.isHeld());
    }

    @Test
    public void inCallKeypadSendsDtmfAndSpeakerMuteAndHangUpWork() throws Exception {
        TestSupport.startMainOnline();
        PhoningActivity call = ring().get();
        call.findViewById(R.id.btn_answer).performClick();
        helper.onInviteConnected(5);
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);

        call.findViewById(R.id.btn_keypad).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_keypad).getVisibility());
        // Taps 1, 2, 3, 4, * and #; the dialed text shows "1234 *#", and DTMF sends digits as
        // themselves, * as 10 and # as 11.
        for (int key : new int[] {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_star, R.id.btn_hash}) {
            call.findViewById(key).performClick();
        }
        assertEquals("1234 *#", text(call, R.id.tv_dialed_numbers));
        assertTrue(sdk.containsAll(List.of("sendDtmf 5 1", "sendDtmf 5 4", "sendDtmf 5 10", "sendDtmf 5 11")));

        // Speaker is a toggle: the first tap turns it on and relabels the button to earpiece, the
        // second turns it off.
        call.findViewById(R.id.btn_trumpet).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(call.getString(R.string.earpiece), text(call, R.id.tv_trumpet_label));
        call.findViewById(R.id.btn_trumpet).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        call.findViewById(R.id.btn_mute).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertEquals(call.getString(R.string.text_muted), text(call, R.id.tv_mute_label));

        call.findViewById(R.id.btn_hangUp).performClick();
        assertTrue(call.isFinishing());
        assertTrue(sdk.contains("hangUp 5"));
    }

    /**
     * setup runs create through resume, so the dial and any early finish have already happened
     * when this returns.
     */
    private ActivityController<PhoningActivity> dial(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoningActivity.class);
        intent.putExtra("number", number);
        return Robolectric.buildActivity(PhoningActivity.class, intent).setup();
    }

    /** An invite arrives on session 5 and the call screen opens from the helper's intent. */
    private ActivityController<PhoningActivity> ring() {
        helper.onInviteIncoming(5, "Bob", "Bob <sip:885512001@calls.example>", "", "", "PCMA", "", true, false, "");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The helper's intent must carry is_incoming true, which puts the screen in ringing mode
        // with the answer buttons.
        assertTrue(intent.getBooleanExtra("is_incoming", false));
        return Robolectric.buildActivity(PhoningActivity.class, intent).setup();
    }

    private static String text(PhoningActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }
}
