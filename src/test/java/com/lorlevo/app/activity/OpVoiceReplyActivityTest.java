/*
 * Drives an operator voice-message reply end to end under Robolectric. A message seeded on the
 * test server appears as a row in OpVoiceMessagesActivity. Tapping the row's fourth child starts
 * OpVoiceReplyActivity for a result, and the reply screen records, submits and finishes with
 * RESULT_OK. The test then checks on the server that the message is marked replied. Finally it
 * feeds the result back to the list, which must relabel that row Replied and disable its button.
 */
package com.lorlevo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OpVoiceReplyActivityTest {

    /**
     * Operator number stored as op_number in setUp and used both to seed the message and to query
     * the listing, so all three must match.
     */
    private static final String OP = "80861001";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.loginUser();
        PreferenceUtils.setString("op_number", OP);
    }

    @Test
    public void replyFromTheListReachesTheServer() throws Exception {
        // Seeds exactly one voice message for this operator before the list screen loads, so row 0
        // is the one to tap.
        TestSupport.server("/test/voice-message", "{\"op_number\":\"" + OP
                + "\",\"caller_display\":\"0912***001\",\"left_at\":\"2026-12-01 09:00:00\"}");
        OpVoiceMessagesActivity list = Robolectric.buildActivity(OpVoiceMessagesActivity.class).setup().get();
        LinearLayout rows = list.findViewById(R.id.ll_vm_rows);
        TestSupport.waitFor(() -> rows.getChildCount() > 0);
        ((LinearLayout) rows.getChildAt(0)).getChildAt(3).performClick();
        // The list must start the reply screen for a result; this same intent is reused both to
        // build the reply activity and to hand the result back to the list.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();

        OpVoiceReplyActivity reply = Robolectric.buildActivity(OpVoiceReplyActivity.class, started.intent).setup().get();
        assertEquals("Left at 2026-12-01 09:00:00 by 0912***001",
                ((TextView) reply.findViewById(R.id.tv_reply_meta)).getText().toString());
        // RECORD_AUDIO is granted before the first tap on record, which starts the recorder read
        // just below.
        shadowOf(reply.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        reply.findViewById(R.id.btn_reply_record).performClick();
        // MediaRecorder writes nothing under Robolectric: write the take where it records to.
        MediaRecorder recorder = ReflectionHelpers.getField(reply, "recorder");
        try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
            out.write("reply-take".getBytes(StandardCharsets.UTF_8));
        }
        // Advances the main looper five seconds between starting and stopping the recording, so
        // any timed work on it runs before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        reply.findViewById(R.id.btn_reply_record).performClick();
        reply.findViewById(R.id.btn_reply_submit).performClick();
        TestSupport.waitFor(reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        String listed = TestSupport.post("https://voice-app.example/api/op/v2/voice-messages",
                "{\"op_number\":\"" + OP + "\"}");
        assertTrue(listed, listed.contains("\"reply_status\": \"replied\""));

        // Delivers RESULT_OK to the list with the same request intent; the list then refreshes
        // until row 0's fourth child reads Replied.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> "Replied".equals(OpVoiceMessagesActivityTest.text(rows, 0, 3)));
        assertFalse(((LinearLayout) rows.getChildAt(0)).getChildAt(3).isEnabled());
    }
}
