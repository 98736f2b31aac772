/*
 * Drives the op audio recording screen under Robolectric against the TestSupport test server. Each
 * test starts the activity with a kind extra. record() taps record, writes a fake take to the
 * MediaRecorder shadow's output path, advances the main looper by the given seconds plus slack,
 * then taps again to stop. setUp clears shared state, signs a user in, stores the op number and
 * grants the microphone, so every test starts from a known state. The tests cover an intro upload
 * with replay from the server, refusal of an intro under 15 seconds, and the early exits on denied
 * microphone, unknown kind and missing op number.
 */
package com.lorlevo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.TextView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpAudioRecordActivityTest {

    /**
     * Op number stored in preferences and put in the JSON bodies posted to the test server; the
     * server lookups only find what the activity uploaded under this same value.
     */
    private static final String OP = "80861001";
    /**
     * Bytes written as the fake recording; the upload test expects the server to hand back exactly
     * these bytes, which shows the take file itself was uploaded.
     */
    private static final String TAKE = "intro-take-m4a";

    @Before
    public void setUp() throws Exception {
        // reset runs first so the login and preference write below land on a cleared state instead
        // of being wiped.
        TestSupport.reset();
        TestSupport.loginUser();
        PreferenceUtils.setString("op_number", OP);
        // Granted here so record() starts recording straight away; the denial test revokes it
        // before opening the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void validIntroUploadsAndPlaysBackFromTheServer() throws Exception {
        OpAudioRecordActivity activity = open(OpAudioRecordActivity.KIND_INTRO);
        record(activity, 15);
        activity.findViewById(R.id.btn_reply_submit).performClick();
        // Submission finishes asynchronously, so the test polls until the activity is finishing
        // before it reads the result code.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Asks the test server for the stored intro audio of this op; it must equal TAKE, the
        // bytes record() wrote.
        assertEquals(TAKE, TestSupport.post("https://voice-api.example/api/op/v2/self-intro/audio",
                "{\"op_number\":\"" + OP + "\"}"));

        // A new visit finds the uploaded intro and plays the server's copy.
        OpAudioRecordActivity again = open(OpAudioRecordActivity.KIND_INTRO);
        TextView status = again.findViewById(R.id.tv_reply_status);
        // The second visit loads the intro status asynchronously, so the timer check below is only
        // meaningful once the replay-ready status shows.
        TestSupport.waitFor(() -> again.getString(R.string.op_audio_intro_replay_ready).equals(status.getText().toString()));
        // A 15 second take against a 30 second maximum, as reloaded from the server rather than
        // from the first activity.
        assertEquals("00:15 / 00:30", ((TextView) again.findViewById(R.id.tv_reply_timer)).getText().toString());
        List<String> played = new ArrayList<>();
        // Matches the player's data source against files in the activity's cache dir, records
        // which one is played and gives it a 15000 ms duration; any other source gets null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File file : again.getCacheDir().listFiles()) {
                if (source.equals(DataSource.toDataSource(file.getAbsolutePath()))) {
                    played.add(file.getName());
                    return new ShadowMediaPlayer.MediaInfo(15000, 0);
                }
            }
            return null;
        });
        again.findViewById(R.id.btn_reply_play).performClick();
        TestSupport.waitFor(() -> !played.isEmpty());
        // The played file must be a cached file with the replay prefix and the .m4a suffix.
        assertTrue(played.get(0), played.get(0).startsWith("op_self_intro_replay_") && played.get(0).endsWith(".m4a"));
        // While playback runs, the play button shows the stop label.
        assertEquals(again.getString(R.string.op_vm_stop), ((TextView) again.findViewById(R.id.btn_reply_play)).getText().toString());
    }

    @Test
    public void introShorterThan15sIsRefused() throws Exception {
        OpAudioRecordActivity activity = open(OpAudioRecordActivity.KIND_INTRO);
        // 14 seconds is one below the 15 second minimum, so stopping must reject the take.
        File take = record(activity, 14);
        assertEquals(activity.getString(R.string.op_audio_record_too_short), ShadowToast.getTextOfLatestToast());
        // The too-short take file is deleted, not kept for submission.
        assertFalse(take.exists());
        assertFalse(activity.findViewById(R.id.btn_reply_submit).isEnabled());
        activity.findViewById(R.id.btn_reply_submit).performClick();
        assertEquals(activity.getString(R.string.op_vm_record_first), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The server must still report no replayable intro, proving nothing was uploaded.
        assertTrue(TestSupport.post("https://voice-api.example/api/op/v2/self-intro", "{\"op_number\":\"" + OP + "\"}")
                .contains("\"can_replay\": false"));
    }

    @Test
    public void deniedMicrophoneUnknownKindAndMissingOpNumber() throws Exception {
        // Revoking after setUp's grant makes the record tap ask for the permission instead of
        // recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        OpAudioRecordActivity activity = open(OpAudioRecordActivity.KIND_STORY);
        activity.findViewById(R.id.btn_reply_record).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not deliver permission results itself, so the denial is fed back by
        // hand with the request code the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.op_vm_mic_denied), ShadowToast.getTextOfLatestToast());

        // Each early exit is also destroyed, as Android does once it finishes.
        ActivityController<OpAudioRecordActivity> unknown = start("song");
        assertTrue(unknown.get().isFinishing());
        assertEquals(activity.getString(R.string.op_audio_upload_failed), ShadowToast.getTextOfLatestToast());
        unknown.destroy();

        // An empty op number also closes the screen at once, even with a valid kind.
        PreferenceUtils.setString("op_number", "");
        ActivityController<OpAudioRecordActivity> noOp = start(OpAudioRecordActivity.KIND_INTRO);
        assertTrue(noOp.get().isFinishing());
        noOp.destroy();
    }

    private static OpAudioRecordActivity open(String kind) {
        return start(kind).get();
    }

    private static ActivityController<OpAudioRecordActivity> start(String kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpAudioRecordActivity.class)
                .putExtra(OpAudioRecordActivity.EXTRA_KIND, kind);
        // setup() runs the whole create-to-resume lifecycle, so an exit taken in onCreate already
        // shows as isFinishing when this returns.
        return Robolectric.buildActivity(OpAudioRecordActivity.class, intent).setup();
    }

    /** Taps record, lets the seconds pass, taps stop; writes the take where the recorder records to. */
    private static File record(OpAudioRecordActivity activity, int seconds) throws Exception {
        activity.findViewById(R.id.btn_reply_record).performClick();
        // The recorder is read from the activity's private field, since it only exists once
        // recording has started; renaming that field breaks this helper.
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "recorder");
        File take = new File(shadowOf(recorder).getOutputPath());
        // The shadow recorder writes nothing, so the test places TAKE at the output path itself;
        // the upload later reads this file.
        Files.write(take.toPath(), TAKE.getBytes(StandardCharsets.UTF_8));
        // Each one-second tick runs a few milliseconds late on Robolectric's looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds).plusMillis(500));
        // A second tap on the same button stops the recording.
        activity.findViewById(R.id.btn_reply_record).performClick();
        return take;
    }
}
