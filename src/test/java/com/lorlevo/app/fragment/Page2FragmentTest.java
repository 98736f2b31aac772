/*
 * Checks the call records tab of the main screen against records that TestSupport.server gives the
 * test server before the tab opens; the tab is a RefreshListView with a load-more footer. In user
 * mode, rows come from the server in pages of 50, newest first. Load-more and pull-to-refresh
 * decide which page is asked for next and which reply is kept. In operator mode, the rows are
 * calls saved on the device. The helpers read rows through the wrapped adapter, find the footer as
 * the outer adapter's last item, fake a drag for a refresh, and give stray replies time to arrive
 * in settle.
 */
package com.lorlevo.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.AppContext;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.activity.PhoningActivity;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.lorlevo.app.util.PreferenceUtils;
import com.lorlevo.app.widget.RefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Page2FragmentTest {

    /**
     * Set by each test's login; record files rows under this user's id, so it must be set before
     * any record call.
     */
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void userModeLoadsServerPagesInOrderAndStopsAfterTheLast() throws Exception {
        user = TestSupport.loginUser();
        for (int i = 0; i < 60; i++) {
            // Sixty records one minute apart, from 10:00 to 10:59, with numbers 13800001000 to
            // 13800001059.
            record(String.format("2024-03-01 10:%02d:00", i), "outgoing", "885512" + user.getUserId(), "1380000" + (1000 + i));
        }
        RefreshListView list = openTab2();
        TestSupport.waitFor(() -> rows(list) == 50);
        // Newest first and grouped 3-4-4: the 10:59 call to 13800001059 heads page one.
        assertEquals("138 0000 1059", text(list, 0, R.id.tv_phone));
        assertEquals(View.VISIBLE, loadMore(list).getVisibility());

        loadMore(list).performClick();
        TestSupport.waitFor(() -> rows(list) == 60);
        // Page two holds the ten older records, 1009 down to 1000, appended at positions 50 to 59.
        assertEquals("138 0000 1009", text(list, 50, R.id.tv_phone));
        assertEquals("138 0000 1000", text(list, 59, R.id.tv_phone));
        // After the last page the footer is hidden.
        assertEquals(View.GONE, loadMore(list).getVisibility());

        // The footer is gone; a tap that still reached it would get the last-page toast, no request.
        loadMore(list).performClick();
        assertEquals(string(R.string.last_page), ShadowToast.getTextOfLatestToast());
        // The wait shows that no further page was added.
        settle();
        assertEquals(60, rows(list));
    }

    @Test
    public void pullToRefreshReplacesTheRowsWithPageOne() throws Exception {
        user = TestSupport.loginUser();
        sixtyRecords();
        RefreshListView list = openTab2();
        TestSupport.waitFor(() -> rows(list) == 50);
        loadMore(list).performClick();
        TestSupport.waitFor(() -> rows(list) == 60);

        // A record dated the next day must head the list after the refresh.
        record("2024-03-02 09:00:00", "outgoing", "", "13899999999");
        pull(list);
        // The refresh drops all 60 rows for page one: the new call plus the 49 newest old ones, so
        // row 49 is 1011 and the footer shows again.
        TestSupport.waitFor(() -> rows(list) == 50 && "138 9999 9999".equals(text(list, 0, R.id.tv_phone)));
        assertEquals("138 0000 1011", text(list, 49, R.id.tv_phone));
        assertEquals(View.VISIBLE, loadMore(list).getVisibility());
    }

    @Test
    public void pullWhileALoadMoreIsInFlightRefreshesAndDropsItsReply() throws Exception {
        user = TestSupport.loginUser();
        sixtyRecords();
        RefreshListView list = openTab2();
        TestSupport.waitFor(() -> rows(list) == 50);

        // The page 2 reply waits on the main looper while the list is pulled.
        loadMore(list).performClick();
        // The pull comes before the page 2 reply is handled; only page one may remain, so the
        // count stays 50 even after settle lets the late reply run.
        pull(list);
        TestSupport.waitFor(() -> rows(list) == 50 && "138 0000 1059".equals(text(list, 0, R.id.tv_phone)));
        settle();
        assertEquals(50, rows(list));
    }

    @Test
    public void refusedLoadMoreAsksForTheSamePageAgain() throws Exception {
        user = TestSupport.loginUser();
        sixtyRecords();
        RefreshListView list = openTab2();
        TestSupport.waitFor(() -> rows(list) == 50);

        // The server forgets the user, so page 2 is refused; once it knows the user again, the
        // next load-more asks for page 2 once more.
        TestSupport.server("/test/reset", "{}");
        // After the reset the old user id is unknown, and the refusal's message is the toast
        // waited for; the user and its sixty records are then made again.
        loadMore(list).performClick();
        TestSupport.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        user = TestSupport.loginUser();
        sixtyRecords();
        loadMore(list).performClick();
        // Reaching exactly 60 rows shows that page 2 was asked for again, not page 3.
        TestSupport.waitFor(() -> rows(list) == 60);
    }

    @Test
    public void rowsShowDateNumberLabelDirectionAndDuration() throws Exception {
        user = TestSupport.loginUser();
        // Outgoing calls show the other party, dst; with the 885512 prefix cut, 88551200042
        // becomes 00042, labelled System number, and 125 s shows as 2 minutes 5 seconds.
        record("2024-03-05 14:07:09", "outgoing", "885512" + user.getUserId(), "88551200042", 125);
        // Incoming calls show src; with 88601615 cut, 8860161512345678 becomes 12345678, labelled
        // Contact.
        record("2024-03-04 09:00:00", "incoming", "8860161512345678", "885512" + user.getUserId(), 7);
        // No direction given: a source under the user's own prefix makes the call outgoing.
        record("2024-03-03 08:00:00", "", "885512" + user.getUserId(), "13812345678", 0);
        // A date already in the shown form passes through, and 021555 is shown as it stands.
        record("2024/03/02 07:30", "incoming", "021555", "", 61);
        RefreshListView list = openTab2();
        TestSupport.waitFor(() -> rows(list) == 4);

        // calldate sorts "/" after "-", so the already formatted date comes first.
        assertEquals(Arrays.asList("2024/03/02 07:30", "Contact", "021555", "Duration: 1分1秒", "in"), row(list, 0));
        // The other three rows follow by date, newest first: 03-05, 03-04, 03-03.
        assertEquals(Arrays.asList("2024/03/05 14:07", "System number", "00042", "Duration: 2分5秒", "out"), row(list, 1));
        assertEquals(Arrays.asList("2024/03/04 09:00", "Contact", "12345678", "Duration: 0分7秒", "in"), row(list, 2));
        assertEquals(Arrays.asList("2024/03/03 08:00", "Contact", "138 1234 5678", "Duration: 0分0秒", "out"), row(list, 3));
    }

    @Test
    public void missingUserIdShowsNetworkErrorAndLoadsNothing() throws Exception {
        user = TestSupport.loginUser();
        record("2024-03-01 10:00:00", "outgoing", "", "13800001000");
        // The device forgets the user and has no Android ID, so nothing logs it in again.
        AppContext.saveUserInfo(null);
        PreferenceUtils.setString("userInfo", "");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        RefreshListView list = openTab2();
        // Checked as soon as openTab2 has idled the looper, with no wait on any reply.
        assertEquals(string(R.string.text_network_error), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(0, rows(list));
    }

    @Test
    public void opModeListsCallsSavedOnTheDeviceNotServerRecords() throws Exception {
        PreferenceUtils.setString("op_number", "80861001");
        PreferenceUtils.setString("user_mode", "op");
        // The server also holds a record for the operator number; the single row expected shows
        // that it is not listed.
        TestSupport.server("/test/call-record", "{\"op_number\":\"80861001\",\"dst\":\"13800001000\",\"billsec\":30}");
        // An answered incoming call, hung up on the call screen, is kept on the device.
        PortSipSdkHelper.isRegisterSuccess = true;
        Intent call = new Intent(RuntimeEnvironment.getApplication(), PhoningActivity.class)
                .putExtra("number", "885512100001").putExtra("is_incoming", true);
        PhoningActivity phoning = Robolectric.buildActivity(PhoningActivity.class, call).setup().get();
        // Hanging up saves the call on the device; no time has passed, so its duration reads 0 min
        // 0 s.
        phoning.findViewById(R.id.btn_hangUp).performClick();

        RefreshListView list = openTab2();
        MainActivity main = (MainActivity) list.getContext();
        // Operator mode shows the state bar with the retention hint.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_state).getVisibility());
        assertEquals(string(R.string.op_call_records_retention_hint),
                ((TextView) main.findViewById(R.id.tv_chager_state)).getText().toString());
        assertEquals(1, rows(list));
        // The date is taken from the row itself, as it comes from the device clock; the number
        // shows with 885512 cut and the label System number.
        assertEquals(Arrays.asList(row(list, 0).get(0), "System number", "100001", "Duration: 0 min 0 s", "in"), row(list, 0));
        // Device records have no further page, so the footer is hidden.
        assertEquals(View.GONE, loadMore(list).getVisibility());
    }

    private void sixtyRecords() throws Exception {
        for (int i = 0; i < 60; i++) {
            record(String.format("2024-03-01 10:%02d:00", i), "outgoing", "", "1380000" + (1000 + i));
        }
    }

    private void record(String calldate, String type, String src, String dst) throws Exception {
        record(calldate, type, src, dst, 10);
    }

    private void record(String calldate, String type, String src, String dst, int billsec) throws Exception {
        TestSupport.server("/test/call-record", "{\"user_id\":\"" + user.getUserId() + "\",\"calldate\":\"" + calldate
                + "\",\"call_type\":\"" + type + "\",\"src\":\"" + src + "\",\"dst\":\"" + dst + "\",\"billsec\":" + billsec + "}");
    }

    private static RefreshListView openTab2() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_main_blindchat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.listView);
    }

    private static ListAdapter records(RefreshListView list) {
        // The list wraps its adapter with header and footer views; the wrapped adapter counts
        // records only.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static int rows(RefreshListView list) {
        return records(list).getCount();
    }

    private static View loadMore(RefreshListView list) {
        ListAdapter all = list.getAdapter();
        // The outer adapter's last item is the footer that holds the load-more view.
        return all.getView(all.getCount() - 1, null, list).findViewById(R.id.load_more);
    }

    private static String text(RefreshListView list, int position, int id) {
        return ((TextView) records(list).getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static List<String> row(RefreshListView list, int position) {
        View row = records(list).getView(position, null, list);
        List<String> out = new ArrayList<>();
        for (int id : new int[] {R.id.tv_call_time, R.id.tv_name, R.id.tv_phone, R.id.tv_billsec}) {
            out.add(((TextView) row.findViewById(id)).getText().toString());
        }
        int icon = shadowOf(((ImageView) row.findViewById(R.id.iv_call_type)).getDrawable()).getCreatedFromResId();
        // The icon is told apart by the drawable resource it was created from; any other drawable
        // reads as "?".
        out.add(icon == R.drawable.ic_call_incoming ? "in" : icon == R.drawable.ic_call_outgoing ? "out" : "?");
        return out;
    }

    /** A finger pulling the list down from its top far enough to release into a refresh. */
    private static void pull(RefreshListView list) {
        // All events carry the same time.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        // 45 moves of 20 px from y=25 to y=905, ending 900 px below the touch-down at y=5.
        for (int y = 25; y <= 905; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 905, 0));
    }

    /** Gives a request that should not have been sent time to answer. */
    private static void settle() throws InterruptedException {
        // Sleeps in real time so that a reply can come in, then runs whatever it posted to the
        // main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
