/*
 * Tests the contacts tab of the main screen against a ContactManager the test shares with the app.
 * Contacts saved here appear when the tab opens, and stored reads the app's changes back. Each
 * test opens the tab through openTab3, which records the activity controller so tearDown can pause
 * every started screen and stop its status timer. Statuses come from records given to the test
 * server, and a poll of them reorders the list. The helpers read the list by laying the
 * RecyclerView out at a fixed size and taking views from its holders.
 */
package com.lorlevo.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.activity.PhoningActivity;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.model.Contact;
import com.lorlevo.app.utils.ContactManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Page3FragmentTest {

    /**
     * Built per test instance on the application context; it reads and writes the contacts the tab
     * shows.
     */
    private final ContactManager store = new ContactManager(RuntimeEnvironment.getApplication());
    /**
     * Every controller openTab3 creates, in order; tearDown pauses each one.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        // Pausing stops the page's status timer, whose thread would outlive the test.
        for (ActivityController<MainActivity> controller : started) {
            controller.pause();
        }
    }

    @Test
    public void addChecksEachInputAndKeepsTheContactAcrossRestarts() throws Exception {
        MainActivity main = openTab3();
        main.findViewById(R.id.btn_add_contact).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_name);
        EditText phone = dialog.findViewById(R.id.et_phone);
        assertEquals(string(R.string.hint_nickname), name.getHint().toString());
        assertEquals(string(R.string.hint_phone), phone.getHint().toString());

        // Each row is a name, a number and the toast expected: a blank name, a seven-letter name
        // and a three-digit number are each refused.
        String[][] wrong = {{" ", "1234", string(R.string.enter_nickname_number)},
                {"Annabel", "1234", string(R.string.nickname_too_long)},
                {"Ann", "123", string(R.string.number_must_be_4_digits)}};
        for (String[] input : wrong) {
            name.setText(input[0]);
            phone.setText(input[1]);
            dialog.findViewById(R.id.btn_save_contact).performClick();
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            // A refused input saves nothing and leaves the dialog open for another try.
            assertTrue(store.getContacts().isEmpty());
            assertTrue(dialog.isShowing());
        }

        // Spaces around the name are trimmed before saving, and a new contact starts Offline.
        name.setText(" Ann ");
        phone.setText("1234");
        dialog.findViewById(R.id.btn_save_contact).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Contact Ann added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ann 1234 Offline"), stored());
        // The count is shown against the limit of ten.
        assertEquals("Contacts: 1/10", ((TextView) main.findViewById(R.id.tv_contact_count)).getText().toString());
        assertEquals(Arrays.asList("Ann"), column(main, R.id.tv_name));

        // A second activity reads the stored contact back.
        MainActivity again = openTab3();
        assertEquals(Arrays.asList("Ann"), column(again, R.id.tv_name));
    }

    @Test
    public void addIsRefusedAtTenContacts() throws Exception {
        List<Contact> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten contacts, the limit, fill the store before the tab opens.
            ten.add(new Contact("C" + i, "100" + i, string(R.string.status_offline)));
        }
        store.saveContacts(ten);
        MainActivity main = openTab3();
        main.findViewById(R.id.btn_add_contact).performClick();
        assertEquals(string(R.string.contact_limit_reached), ShadowToast.getTextOfLatestToast());
        // No dialog opens at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deleteAsksFirstAndRemovesTheContact() throws Exception {
        store.saveContacts(Arrays.asList(new Contact("Ann", "1001", string(R.string.status_offline)),
                new Contact("Bob", "1002", string(R.string.status_offline))));
        MainActivity main = openTab3();
        main.findViewById(R.id.btn_delete_mode).performClick();
        // Entering delete mode changes the button's label to the complete text.
        assertEquals(string(R.string.btn_complete), ((TextView) main.findViewById(R.id.btn_delete_mode)).getText().toString());

        row(main, 1).findViewById(R.id.iv_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete contact Bob?", ((TextView) confirm.findViewById(R.id.tv_dialogMsg)).getText().toString());
        // The left button cancels, so both contacts stay.
        confirm.findViewById(R.id.btn_left).performClick();
        assertEquals(2, store.getContacts().size());

        row(main, 1).findViewById(R.id.iv_delete).performClick();
        // The right button confirms; the store, the list and the count all drop to Ann alone.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertEquals(Arrays.asList("Ann 1001 Offline"), stored());
        assertEquals(Arrays.asList("Ann"), column(main, R.id.tv_name));
        assertEquals("Contacts: 1/10", ((TextView) main.findViewById(R.id.tv_contact_count)).getText().toString());
    }

    @Test
    public void deleteRemovesTheNamedContactAfterAStatusPollResortsTheList() throws Exception {
        store.saveContacts(Arrays.asList(new Contact("Ann", "1001", string(R.string.status_offline)),
                new Contact("Bob", "1002", string(R.string.status_offline))));
        MainActivity main = openTab3();
        main.findViewById(R.id.btn_delete_mode).performClick();
        row(main, 1).findViewById(R.id.iv_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete contact Bob?", ((TextView) confirm.findViewById(R.id.tv_dialogMsg)).getText().toString());

        // While the dialog is open, a poll finds Bob online and moves him to the top.
        TestSupport.server("/test/status", "{\"opid\":\"1002\",\"op_stat\":\"Y\"}");
        // Pausing and resuming restarts the status timer, so a poll runs while the dialog is still
        // open.
        started.get(0).pause().resume();
        // Bob is now at row 0, and Ann sits at row 1, the row that was tapped.
        TestSupport.waitFor(() -> stored().equals(Arrays.asList("Bob 1002 Online", "Ann 1001 Offline")));
        // Confirming removes Bob, the contact named in the dialog, not Ann at the tapped position.
        confirm.findViewById(R.id.btn_right).performClick();
        assertEquals(Arrays.asList("Ann 1001 Offline"), stored());
    }

    @Test
    public void statusesFromTheServerSortTheList() throws Exception {
        store.saveContacts(Arrays.asList(new Contact("Ann", "1001", string(R.string.status_offline)),
                new Contact("Bob", "1002", string(R.string.status_offline)),
                new Contact("Cal", "1003", string(R.string.status_offline))));
        // Bob is online and connected and Cal is online only, while Ann has no status record.
        TestSupport.server("/test/status", "{\"opid\":\"1002\",\"op_stat\":\"Y\",\"connect_stat\":\"Y\"}");
        TestSupport.server("/test/status", "{\"opid\":\"1003\",\"op_stat\":\"Y\",\"connect_stat\":\"N\"}");
        MainActivity main = openTab3();

        // Online sorts first, in call next and offline last: Cal, Bob, Ann.
        TestSupport.waitFor(() -> column(main, R.id.tv_name).equals(Arrays.asList("Cal", "Bob", "Ann")));
        assertEquals(Arrays.asList("Online", "In call", "Offline"), column(main, R.id.tv_status));
        assertEquals(Arrays.asList("Cal 1003 Online", "Bob 1002 In call", "Ann 1001 Offline"), stored());
        // The in-call contact's call button is disabled.
        assertFalse(row(main, 1).findViewById(R.id.iv_call).isEnabled());
    }

    @Test
    public void callingAnOnlineContactWithEnoughPointsOpensTheCallScreen() throws Exception {
        UserInfo user = TestSupport.loginUser();
        store.saveContacts(Arrays.asList(new Contact("Ann", "1234", string(R.string.status_offline)),
                new Contact("Bob", "5678", string(R.string.status_offline))));
        TestSupport.server("/test/status", "{\"opid\":\"1234\",\"op_stat\":\"Y\"}");
        MainActivity main = openTab3();
        TestSupport.waitFor(() -> column(main, R.id.tv_status).equals(Arrays.asList("Online", "Offline")));

        // Bob is offline, so tapping call starts nothing.
        row(main, 1).findViewById(R.id.iv_call).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Ann is online, but the user has no points, so the prompt toast shows.
        row(main, 0).findViewById(R.id.iv_call).performClick();
        assertEquals(string(R.string.text_call_prompt2), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // After 600 points are credited and the user logs in again, the same tap starts the call
        // screen.
        TestSupport.server("/test/credit", "{\"user_id\":\"" + user.getUserId() + "\",\"amount\":600}");
        TestSupport.loginUser();
        row(main, 0).findViewById(R.id.iv_call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(PhoningActivity.class.getName(), call.getComponent().getClassName());
        // The contact's number 1234 is dialled after the prefix 88601615.
        assertEquals("886016151234", call.getStringExtra("number"));
    }

    private MainActivity openTab3() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_main_radio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private List<String> stored() {
        List<String> out = new ArrayList<>();
        for (Contact c : store.getContacts()) {
            out.add(c.getName() + " " + c.getPhoneNumber() + " " + c.getStatus());
        }
        return out;
    }

    /** The row at a position, laid out as the list shows it. */
    private static View row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.rv_contacts);
        // Measuring and laying out at 480 by 1600 pixels makes the RecyclerView bind its holders;
        // without this no holder exists for the lookup.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // The lookup gives null for a position that is not laid out, which throws here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> column(MainActivity main, int id) {
        RecyclerView list = main.findViewById(R.id.rv_contacts);
        List<String> out = new ArrayList<>();
        // One row per adapter item, each laid out again through row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(main, i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
