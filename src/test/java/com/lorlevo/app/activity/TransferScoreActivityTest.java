/*
 * Tests TransferScoreActivity against the test server. The screen loads the user's balance as
 * whole minutes, checks inputs locally, posts a transfer and updates the total from the reply.
 * Each test credits score to the logged-in user, waits for the first load through
 * startWithMinutes, then reads balances back from the server with score(). The numbers show one
 * minute is 60 score: a balance of 630 displays 10, and sending 3 moves 180.
 */
package com.lorlevo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.bean.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferScoreActivityTest {

    /**
     * The logged-in sender; targetId is a second account created in setUp.
     */
    private UserInfo user;
    private String targetId;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        user = TestSupport.loginUser();
        // A second login with another device id yields a different userId, used as the transfer
        // target.
        targetId = new JSONObject(TestSupport.post("https://api.example/user/login",
                "{\"os\":\"android\",\"user_id\":\"other-device\"}")).getString("userId");
    }

    @Test
    public void transferMovesScoreOnServer() throws Exception {
        // 630 score shows as 10 minutes; after sending 3 minutes (180 score) the sender keeps 450,
        // the target has 180 and the total reads 7.
        credit(630);
        TransferScoreActivity activity = startWithMinutes("10");

        ((EditText) activity.findViewById(R.id.et_target_user_id)).setText(targetId);
        ((EditText) activity.findViewById(R.id.et_score)).setText("3");
        View transfer = activity.findViewById(R.id.btn_transfer);
        transfer.performClick();
        // No second tap until the reply.
        assertFalse(transfer.isEnabled());

        TextView total = activity.findViewById(R.id.tv_total_minutes);
        TestSupport.waitFor(() -> "7".equals(total.getText().toString()));
        // The button is enabled again once the reply has arrived.
        assertTrue(transfer.isEnabled());
        assertEquals(activity.getString(R.string.toast_transfer_success), ShadowToast.getTextOfLatestToast());
        assertEquals(450, score(user.getUserId()));
        assertEquals(180, score(targetId));
    }

    @Test
    public void missingTargetSelfOrAmountBeyondBalanceIsRefusedWithoutRequest() throws Exception {
        credit(30);
        TransferScoreActivity activity = startWithMinutes("0");
        EditText target = activity.findViewById(R.id.et_target_user_id);
        EditText amount = activity.findViewById(R.id.et_score);

        // With an empty target, the target check answers first.
        activity.findViewById(R.id.btn_transfer).performClick();
        assertEquals(activity.getString(R.string.toast_input_target_user_id), ShadowToast.getTextOfLatestToast());

        target.setText(user.getUserId());
        activity.findViewById(R.id.btn_transfer).performClick();
        assertEquals(activity.getString(R.string.toast_cannot_transfer_to_self), ShadowToast.getTextOfLatestToast());

        target.setText(targetId);
        // 30 score shows as 0 minutes, so both an empty amount and 5 are refused with the same
        // must-be-positive toast.
        for (String typed : new String[] {"", "5"}) {
            amount.setText(typed);
            activity.findViewById(R.id.btn_transfer).performClick();
            assertEquals(activity.getString(R.string.toast_score_must_be_positive), ShadowToast.getTextOfLatestToast());
        }
        // No transfer was sent, so both balances are unchanged.
        assertEquals(30, score(user.getUserId()));
        assertEquals(0, score(targetId));
    }

    @Test
    public void serverRefusalShowsItsMessage() throws Exception {
        credit(600);
        TransferScoreActivity activity = startWithMinutes("10");

        ((EditText) activity.findViewById(R.id.et_target_user_id)).setText("999999");
        activity.findViewById(R.id.btn_transfer).performClick();

        // The toast shows the server's own refusal text as received, and the sender's balance is
        // untouched.
        TestSupport.waitFor(() -> "目标用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(600, score(user.getUserId()));
    }

    private TransferScoreActivity startWithMinutes(String minutes) throws Exception {
        TransferScoreActivity activity = Robolectric.buildActivity(TransferScoreActivity.class).setup().get();
        TextView total = activity.findViewById(R.id.tv_total_minutes);
        EditText amount = activity.findViewById(R.id.et_score);
        // The screen prefills amount 1 once it has a balance, or 0 when the balance is 0 minutes;
        // waiting on both means loading finished before the test types.
        TestSupport.waitFor(() -> minutes.equals(total.getText().toString())
                && ("0".equals(minutes) ? "0" : "1").equals(amount.getText().toString()));
        return activity;
    }

    private void credit(int amount) throws Exception {
        // Adds score to the logged-in user through the test server's credit hook.
        TestSupport.server("/test/credit", "{\"user_id\":\"" + user.getUserId() + "\",\"amount\":" + amount + "}");
    }

    /**
     * Reads current_score under data from the server's score endpoint for the given user.
     */
    private static int score(String userId) throws Exception {
        return new JSONObject(TestSupport.post("https://api.example/user/score", "{\"user_id\":\"" + userId + "\"}"))
                .getJSONObject("data").getInt("current_score");
    }
}
