/*
 * Tests the op voice message list under Robolectric, with messages seeded on the TestSupport
 * server. One test seeds two messages for the op and one for another op. It checks that only the
 * op's messages appear, newest first, and that tapping play writes a cached WAV and starts a
 * MediaPlayer. The other test checks that the screen closes with a toast when no user is logged in
 * or the op number is blank. text() reads one cell from the list's row layout.
 */
package com.lorlevo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpVoiceMessagesActivityTest {

    private static final String OP = "80861001";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void listsTheOpsMessagesAndPlaysOne() throws Exception {
        TestSupport.loginUser();
        PreferenceUtils.setString("op_number", OP);
        TestSupport.server("/test/voice-message", "{\"op_number\":\"" + OP
                + "\",\"caller_display\":\"0912***001\",\"left_at\":\"2026-12-01 09:00:00\"}");
        // A message for another op number is seeded too, so the list must filter by the stored op.
        TestSupport.server("/test/voice-message", "{\"op_number\":\"80861002\",\"caller_display\":\"other\"}");
        TestSupport.server("/test/voice-message", "{\"op_number\":\"" + OP
                + "\",\"caller_display\":\"0933***003\",\"left_at\":\"2026-12-02 10:30:00\"}");

        OpVoiceMessagesActivity activity = Robolectric.buildActivity(OpVoiceMessagesActivity.class).setup().get();
        LinearLayout rows = activity.findViewById(R.id.ll_vm_rows);
        TestSupport.waitFor(() -> rows.getChildCount() > 0);
        // Each message is a row and a divider, newest first.
        assertEquals(4, rows.getChildCount());
        assertEquals("2026-12-02 10:30:00", text(rows, 0, 0));
        assertEquals("0933***003", text(rows, 0, 1));
        assertEquals("0912***001", text(rows, 2, 1));
        // Column 3 of a message row is the reply action.
        assertEquals("Reply", text(rows, 2, 3));

        // The older message, seeded first, is expected to play from op_vm_1.wav in the cache dir;
        // the media info lets the shadow player accept that path.
        File expected = new File(activity.getCacheDir(), "op_vm_1.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(expected.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((LinearLayout) rows.getChildAt(2)).getChildAt(2).performClick();
        TestSupport.waitFor(() -> !players.isEmpty());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The cached file must be longer than 44 bytes.
        assertTrue(expected.length() > 44);
    }

    @Test
    public void closesWithoutOpNumberOrUser() throws Exception {
        PreferenceUtils.setString("op_number", OP);
        // No loginUser after reset, so the screen closes for lack of a user even though the op
        // number is set.
        OpVoiceMessagesActivity noUser = Robolectric.buildActivity(OpVoiceMessagesActivity.class).setup().get();
        assertTrue(noUser.isFinishing());
        assertTrue(ShadowToast.showedToast(noUser.getString(R.string.op_duty_status_failed)));

        TestSupport.loginUser();
        // An op number of a single space counts as missing, like an empty one.
        PreferenceUtils.setString("op_number", " ");
        OpVoiceMessagesActivity noOp = Robolectric.buildActivity(OpVoiceMessagesActivity.class).setup().get();
        assertTrue(noOp.isFinishing());
        assertTrue(ShadowToast.showedToast(noOp.getString(R.string.op_feature_coming_soon)));
    }

    /**
     * row must be a message row index (0, 2, ...), since the children in between are dividers.
     */
    static String text(LinearLayout rows, int row, int column) {
        return ((TextView) ((LinearLayout) rows.getChildAt(row)).getChildAt(column)).getText().toString();
    }
}
