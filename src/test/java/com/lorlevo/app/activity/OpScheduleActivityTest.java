/*
 * Exercises the op schedule screen's day-off calendar under Robolectric against the TestSupport
 * server. seed() stores a day off with a source for the op directly on the server. openAndLoad()
 * starts the activity and waits until the first week row of the calendar table has cells. The
 * cell, count and color helpers then read the TableLayout of day cells and the selected-count
 * label. The tests check saving and reloading next month, date matching under a locale with other
 * digits, the limits on weekend days, month range and days per month, and closing without an op
 * number.
 */
package com.lorlevo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OpScheduleActivityTest {

    private static final String OP = "80861001";
    /**
     * Background colour of a cell the user has picked, compared with the cell's ColorDrawable
     * colour.
     */
    private static final int SELECTED = 0xFFE57373;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        PreferenceUtils.setString("op_number", OP);
    }

    @Test
    public void loadsAndSavesNextMonth() throws Exception {
        // Seeds go into next month because each test reaches it through the next button before
        // checking.
        String month = month(1);
        seed(month + "-10", "user");
        // An admin-sourced day is stored next to a user day; only the user day is counted once
        // loaded.
        seed(month + "-20", "admin");
        OpScheduleActivity activity = openAndLoad();

        activity.findViewById(R.id.btn_month_next).performClick();
        // The count reads 1, not 2, because the admin day on the 20th is not counted as selected.
        TestSupport.waitFor(() -> count(activity).startsWith("Days off selected: 1 "));
        assertEquals(month, ((TextView) activity.findViewById(R.id.tv_month)).getText().toString());

        // Picking 11 and 12, then unpicking the seeded 10, leaves two user days.
        cell(activity, 11).performClick();
        cell(activity, 12).performClick();
        cell(activity, 10).performClick();
        // The admin day: removed, picked by the user, then removed again and unpicked.
        for (int i = 0; i < 3; i++) {
            cell(activity, 20).performClick();
        }
        // Two of a limit of six: 11 and 12, with 10 and the admin day 20 both cleared.
        assertEquals("Days off selected: 2 / 6", count(activity));
        activity.findViewById(R.id.btn_save).performClick();
        // The activity finishes once the save succeeds, so the success toast is only checked after
        // waiting for that.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.op_schedule_save_success), ShadowToast.getTextOfLatestToast());

        // A fresh activity reloads from the server, so these checks prove the save reached the
        // server and not just the view.
        OpScheduleActivity again = openAndLoad();
        again.findViewById(R.id.btn_month_next).performClick();
        TestSupport.waitFor(() -> count(again).startsWith("Days off selected: 2 "));
        assertEquals(SELECTED, color(cell(again, 11)));
        assertEquals(SELECTED, color(cell(again, 12)));
        assertFalse(color(cell(again, 10)) == SELECTED);
        assertFalse(color(cell(again, 20)) == 0xFFFFF59D);
    }

    @Test
    public void datesMatchTheServerUnderALocaleWithOtherDigits() throws Exception {
        String month = month(1);
        seed(month + "-10", "user");
        Locale before = Locale.getDefault();
        // month(1) above was formatted before the switch, so the seed still holds the date in the
        // digits the server expects.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            OpScheduleActivity activity = openAndLoad();
            activity.findViewById(R.id.btn_month_next).performClick();
            TestSupport.waitFor(() -> count(activity).startsWith("Days off selected: 1 "));
            assertEquals(SELECTED, color(cell(activity, 10)));
        } finally {
            // Restored in finally so a failing assertion cannot leak the locale into later tests
            // in the same JVM.
            Locale.setDefault(before);
        }
    }

    @Test
    public void refusesSelectionsPastItsLimits() throws Exception {
        // This month: two weekend days already off, so a third weekend day is refused.
        Calendar today = Calendar.getInstance();
        int lastDay = today.getActualMaximum(Calendar.DAY_OF_MONTH);
        int freeWeekend = 0;
        int seeded = 0;
        // Walks down from the month's last day: the latest weekend day on or after today stays
        // free for the refused tap, and the next two weekend days below it are seeded. If the 31st
        // is the last weekend day and today is the 5th, the 31st stays free and the two weekend
        // days before it are seeded.
        for (int day = lastDay; day >= 1; day--) {
            if (!isWeekend(day)) {
                continue;
            }
            // Seeded days may lie in the past, but the free day must still be tappable, hence the
            // bound on today.
            if (freeWeekend == 0 && day >= today.get(Calendar.DAY_OF_MONTH)) {
                freeWeekend = day;
            } else if (seeded < 2) {
                seed(String.format(Locale.US, "%s-%02d", month(0), day), "user");
                seeded++;
            }
        }
        OpScheduleActivity activity = openAndLoad();
        // This month needs no navigation; the two seeded weekend days show in the count.
        TestSupport.waitFor(() -> count(activity).startsWith("Days off selected: 2 "));
        // Near the end of a month there may be no weekend day left from today on, and then the
        // weekend check is skipped.
        if (freeWeekend > 0) {
            cell(activity, freeWeekend).performClick();
            assertEquals(activity.getString(R.string.op_schedule_weekend_limit), ShadowToast.getTextOfLatestToast());
            assertTrue(count(activity).startsWith("Days off selected: 2 "));
        }
        if (today.get(Calendar.DAY_OF_MONTH) > 1) {
            // When today is past the 1st, day 1 is in the past and its cell gets no click
            // listener.
            assertFalse(cell(activity, 1).hasOnClickListeners());
        }

        // Months before this one are out of reach.
        activity.findViewById(R.id.btn_month_prev).performClick();
        // Moving before the current month is refused with the hint toast, and the month label
        // stays unchanged.
        assertEquals(activity.getString(R.string.op_schedule_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(month(0), ((TextView) activity.findViewById(R.id.tv_month)).getText().toString());

        // Next month: at most six days.
        activity.findViewById(R.id.btn_month_next).performClick();
        TestSupport.waitFor(() -> count(activity).startsWith("Days off selected: 0 "));
        // Seven taps on the first seven days exceed the six-day limit, so the last tap is refused
        // and the count stops at 6.
        for (int day = 1; day <= 7; day++) {
            cell(activity, day).performClick();
        }
        assertEquals(activity.getString(R.string.op_schedule_too_many_days), ShadowToast.getTextOfLatestToast());
        assertEquals("Days off selected: 6 / 6", count(activity));

        // Two months ahead is the last reachable month.
        activity.findViewById(R.id.btn_month_next).performClick();
        activity.findViewById(R.id.btn_month_next).performClick();
        assertEquals(activity.getString(R.string.op_schedule_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(month(2), ((TextView) activity.findViewById(R.id.tv_month)).getText().toString());
    }

    @Test
    public void closesWithoutOpNumber() {
        PreferenceUtils.setString("op_number", "");
        OpScheduleActivity activity = Robolectric.buildActivity(OpScheduleActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.op_schedule_select_op_first), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits until table row 1 has day cells; cell() scans from row 1 as well.
     */
    private static OpScheduleActivity openAndLoad() throws InterruptedException {
        OpScheduleActivity activity = Robolectric.buildActivity(OpScheduleActivity.class).setup().get();
        TableLayout table = activity.findViewById(R.id.table_calendar);
        TestSupport.waitFor(() -> ((TableRow) table.getChildAt(1)).getChildCount() > 0);
        return activity;
    }

    private static void seed(String date, String source) throws Exception {
        // Posts a day off straight to the test server, bypassing the activity; source separates
        // user days from admin days.
        TestSupport.server("/test/schedule", "{\"op_number\":\"" + OP + "\",\"date\":\"" + date
                + "\",\"source\":\"" + source + "\"}");
    }

    private static String month(int ahead) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, ahead);
        // Formats as yyyy-MM with the default locale, the same text the test expects in the month
        // label.
        return new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(calendar.getTime());
    }

    private static boolean isWeekend(int day) {
        // Uses the current month and year, so day always refers to a day of this month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
    }

    private static String count(OpScheduleActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_selected_count)).getText().toString();
    }

    /**
     * Finds a day's cell by its text, scanning rows from 1, and throws if no cell shows that day.
     */
    private static TextView cell(OpScheduleActivity activity, int day) {
        TableLayout table = activity.findViewById(R.id.table_calendar);
        for (int r = 1; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) row.getChildAt(c);
                if (cell.getText().toString().equals(String.valueOf(day))) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no cell for day " + day);
    }

    private static int color(TextView cell) {
        // Assumes every cell background is a ColorDrawable; any other background fails the cast.
        return ((ColorDrawable) cell.getBackground()).getColor();
    }
}
