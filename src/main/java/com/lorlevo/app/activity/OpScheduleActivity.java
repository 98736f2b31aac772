/*
 * Lets the operator whose number is stored in preferences pick days off on a month calendar and
 * send them to a schedule API. onCreate checks the stored number and loads the shown month. Each
 * load refills four shared date sets (user picks, admin days, locked days, admin days the user
 * cleared) from the reply, and renderCalendar draws the grid from them. Cell taps change those
 * sets under a cap of six picks, plus two weekend days while the real current month is shown.
 * saveSchedule posts the picks and cleared admin days of the shown month only.
 */
package com.lorlevo.app.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.ixrevia.app5512.R;
import com.lorlevo.app.util.HttpUtil;
import com.lorlevo.app.util.OnHttpLoadListener;
import com.lorlevo.app.util.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpScheduleActivity extends BaseActivity {

    private TextView tvOpNumber;
    private TextView tvMonth;
    private TextView tvHint;
    private TextView tvSelectedCount;
    private ImageView btnMonthPrev;
    private ImageView btnMonthNext;
    private TableLayout tableCalendar;
    private Button btnSave;

    private String opNumber;
    private Calendar currentMonth;
    /**
     * Days the user picked as days off, as yyyy-MM-dd strings; replaced on each successful load
     * and filtered by month prefix on save.
     */
    private final Set<String> selectedDates = new HashSet<>();
    /**
     * Days the server marks is_locked; their cells get no click listener.
     */
    private final Set<String> lockedDates = new HashSet<>();
    /**
     * Days off whose source is "admin"; drawn yellow unless the user has cleared them.
     */
    private final Set<String> adminDates = new HashSet<>();
    /**
     * Admin days the user tapped to clear; sent as remove_dates on save.
     */
    private final Set<String> removedDates = new HashSet<>();
    /**
     * Output is zero-padded, so comparing two of these strings orders them by date, which the
     * past-day checks rely on.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.US);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_op_schedule);

        tvOpNumber = getViewById(R.id.tv_op_number);
        tvMonth = getViewById(R.id.tv_month);
        tvHint = getViewById(R.id.tv_hint);
        tvSelectedCount = getViewById(R.id.tv_selected_count);
        btnMonthPrev = getViewById(R.id.btn_month_prev);
        btnMonthNext = getViewById(R.id.btn_month_next);
        tableCalendar = getViewById(R.id.table_calendar);
        btnSave = getViewById(R.id.btn_save);

        opNumber = PreferenceUtils.getString("op_number");
        // Without a stored operator number there is nothing to load or save, so the screen closes
        // at once.
        if (opNumber == null || opNumber.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.op_schedule_select_op_first), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        tvOpNumber.setText(getString(R.string.op_schedule_op_label, opNumber));
        setupWeekdayHeaders();
        updateSelectedCount();
        // Pinned to the first of the month so month steps cannot overflow; the time of day is
        // kept, which is why changeMonth zeroes it before comparing.
        currentMonth = Calendar.getInstance();
        currentMonth.set(Calendar.DAY_OF_MONTH, 1);

        btnMonthPrev.setOnClickListener(v -> changeMonth(-1));
        btnMonthNext.setOnClickListener(v -> changeMonth(1));
        btnSave.setOnClickListener(v -> saveSchedule());

        updateMonthLabel();
        reloadSchedule();
    }

    // Navigation is limited to the current month up to two months ahead
    private void changeMonth(int offset) {
        Calendar today = Calendar.getInstance();
        Calendar min = (Calendar) today.clone();
        min.set(Calendar.DAY_OF_MONTH, 1);
        min.set(Calendar.HOUR_OF_DAY, 0);
        min.set(Calendar.MINUTE, 0);
        min.set(Calendar.SECOND, 0);
        min.set(Calendar.MILLISECOND, 0);

        Calendar max = (Calendar) today.clone();
        max.set(Calendar.DAY_OF_MONTH, 1);
        max.set(Calendar.HOUR_OF_DAY, 0);
        max.set(Calendar.MINUTE, 0);
        max.set(Calendar.SECOND, 0);
        max.set(Calendar.MILLISECOND, 0);
        max.add(Calendar.MONTH, 2);

        Calendar next = (Calendar) currentMonth.clone();
        next.add(Calendar.MONTH, offset);
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        // Both bounds and next are the first of a month at midnight, so only the month decides;
        // e.g. in May, min is May and max is July, so April and August are refused while June and
        // July pass.
        if (next.before(min) || next.after(max)) {
            Toast.makeText(this, getString(R.string.op_schedule_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        currentMonth = next;
        updateMonthLabel();
        reloadSchedule();
    }

    private void reloadSchedule() {
        // Captured so the callback can check that the reply still belongs to the month on screen.
        String monthStr = monthFormat.format(currentMonth.getTime());
        String url = "https://api.example/api/op/schedule?op_number=" + opNumber + "&month=" + monthStr;
        new HttpUtil().sendJson(HttpRequest.HttpMethod.GET, url, "", new OnHttpLoadListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The status is checked before the month, so a failed status shows an error
                    // even for a stale reply.
                    if (!"success".equalsIgnoreCase(json.optString("status"))) {
                        showToast(getString(R.string.op_schedule_load_failed));
                        return;
                    }
                    // A late reply for a month no longer shown is dropped.
                    if (!monthStr.equals(monthFormat.format(currentMonth.getTime()))) {
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        return;
                    }
                    // All four sets are replaced, so picks and cleared admin days not yet saved
                    // are dropped when another month is loaded.
                    selectedDates.clear();
                    lockedDates.clear();
                    adminDates.clear();
                    removedDates.clear();
                    JSONArray datesArray = data.optJSONArray("dates");
                    if (datesArray != null) {
                        for (int i = 0; i < datesArray.length(); i++) {
                            JSONObject item = datesArray.optJSONObject(i);
                            if (item == null) continue;
                            String date = item.optString("date");
                            // A missing is_day_off counts as 1, so an entry with only a date is a
                            // day off; a missing source counts as a user pick.
                            int isDayOff = item.optInt("is_day_off", 1);
                            boolean locked = item.optBoolean("is_locked", false);
                            String source = item.optString("source", "user");
                            boolean fromAdmin = "admin".equalsIgnoreCase(source);
                            if (isDayOff == 1) {
                                if (fromAdmin) {
                                    adminDates.add(date);
                                } else {
                                    selectedDates.add(date);
                                }
                            }
                            // The lock is recorded whatever the day-off flag, so a locked working
                            // day also refuses taps.
                            if (locked) lockedDates.add(date);
                        }
                    }
                    // Views are touched only through runOnUiThread, since the listener's thread is
                    // not assumed to be the UI thread.
                    runOnUiThread(() -> {
                        renderCalendar();
                        updateSelectedCount();
                    });
                } catch (Exception e) {
                    LogUtils.e("parse op schedule failed: " + e.getMessage());
                    showToast(getString(R.string.op_schedule_load_failed));
                }
            }

            @Override
            public void onFailure(String error) {
                showToast(getString(R.string.op_schedule_load_failed));
            }
        });
    }

    private void renderCalendar() {
        // Row 0 holds the weekday headers from setupWeekdayHeaders, so clearing starts at row 1.
        for (int i = 1; i < tableCalendar.getChildCount(); i++) {
            TableRow row = (TableRow) tableCalendar.getChildAt(i);
            row.removeAllViews();
        }

        Calendar calendar = (Calendar) currentMonth.clone();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 for Sunday, so startDay - 1 cells of the first row stay blank;
        // e.g. a month starting on Wednesday (4) leaves columns 0 to 2 empty.
        int startDay = calendar.get(Calendar.DAY_OF_WEEK);
        Calendar lastDayCal = (Calendar) currentMonth.clone();
        lastDayCal.set(Calendar.DAY_OF_MONTH, lastDayCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        int lastDay = lastDayCal.get(Calendar.DAY_OF_MONTH);

        Calendar today = Calendar.getInstance();
        String todayStr = dayFormat.format(today.getTime());
        int day = 1;

        // Six rows of seven cells fit any month: at most 6 leading blanks plus 31 days is 37 of 42
        // cells; a missing row is skipped.
        for (int rowIndex = 1; rowIndex <= 6; rowIndex++) {
            TableRow row = (TableRow) tableCalendar.getChildAt(rowIndex);
            if (row == null) continue;
            for (int col = 0; col < 7; col++) {
                TextView cell = new TextView(this);
                cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                cell.setPadding(0, 16, 0, 16);
                cell.setGravity(Gravity.CENTER);

                if (rowIndex == 1 && col < startDay - 1) {
                    cell.setText("");
                } else if (day > lastDay) {
                    cell.setText("");
                } else {
                    String dateStr = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
                    cell.setText(String.valueOf(day));
                    boolean fromAdmin = adminDates.contains(dateStr);
                    // A day before today counts as locked too; e.g. with today the 10th, the 9th
                    // of the same month compares lower and is greyed.
                    boolean locked = lockedDates.contains(dateStr) || dateStr.compareTo(todayStr) < 0;
                    boolean selected = selectedDates.contains(dateStr);
                    boolean removedByUser = removedDates.contains(dateStr);
                    boolean isWeekend = (col == 0 || col == 6);

                    // An uncleared admin day is drawn yellow ahead of lock and pick, so a past
                    // admin day shows yellow yet still gets no listener.
                    if (fromAdmin && !removedByUser) {
                        cell.setBackgroundColor(0xFFFFF59D);
                        cell.setTextColor(0xFF795548);
                    } else if (locked) {
                        cell.setBackgroundColor(0xFFE0E0E0);
                        cell.setTextColor(0xFF888888);
                    } else if (selected) {
                        cell.setBackgroundColor(0xFFE57373);
                        cell.setTextColor(0xFFFFFFFF);
                    } else {
                        cell.setBackgroundColor(0xFFF5F5F5);
                        cell.setTextColor(0xFF000000);
                    }

                    // Columns 0 and 6 are Sunday and Saturday in this Sunday-first grid.
                    if (isWeekend && !locked) {
                        cell.setTypeface(null, android.graphics.Typeface.BOLD);
                    }

                    // Locked and past cells get no listener, so onDateCellClick only ever sees
                    // open days.
                    if (!locked) {
                        cell.setOnClickListener(v -> onDateCellClick(dateStr, (TextView) v));
                    }
                    day++;
                }
                row.addView(cell);
            }
        }
    }

    /**
     * Counts user picks of the given month falling on Saturday or Sunday; admin days are not in
     * selectedDates and so do not count.
     */
    private int countWeekendSelected(String monthStr) {
        int count = 0;
        for (String d : selectedDates) {
            if (d.startsWith(monthStr + "-") && isWeekend(d)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Compares with the real month, not the shown one, so the weekend limit applies only while the
     * current month is on screen.
     */
    private boolean isCurrentCalendarMonth(String monthStr) {
        String realMonth = monthFormat.format(new Date());
        return realMonth.equals(monthStr);
    }

    /**
     * Parses in the default time zone like Calendar.getInstance; a string that does not parse
     * counts as a weekday.
     */
    private boolean isWeekend(String dateStr) {
        try {
            Date d = dayFormat.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
        } catch (Exception e) {
            return false;
        }
    }

    private void onDateCellClick(String dateStr, TextView cell) {
        String monthStr = monthFormat.format(currentMonth.getTime());
        // The first tap on a shown admin day clears it: the date joins removedDates and the cell
        // turns plain.
        if (adminDates.contains(dateStr) && !removedDates.contains(dateStr)) {
            removedDates.add(dateStr);
            // An admin day picked again by the user is unpicked as well.
            selectedDates.remove(dateStr);
            updateSelectedCount();
            cell.setBackgroundColor(0xFFF5F5F5);
            cell.setTextColor(0xFF000000);
            return;
        }

        // Tapping a picked day unpicks it; this path skips both limits.
        if (selectedDates.contains(dateStr)) {
            selectedDates.remove(dateStr);
            cell.setBackgroundColor(0xFFF5F5F5);
            cell.setTextColor(0xFF000000);
            updateSelectedCount();
            return;
        }
        // The cap counts the whole selectedDates set, so with six picks held a seventh is refused
        // whatever the month.
        if (selectedDates.size() >= 6) {
            showToast(getString(R.string.op_schedule_too_many_days));
            return;
        }
        boolean isCurrentMonth = isCurrentCalendarMonth(monthStr);
        // E.g. with a Saturday and a Sunday already picked in the current month, a third weekend
        // day is refused; later months have no weekend limit.
        if (isWeekend(dateStr) && isCurrentMonth && countWeekendSelected(monthStr) >= 2) {
            showToast(getString(R.string.op_schedule_weekend_limit));
            return;
        }
        selectedDates.add(dateStr);
        // Picking drops the date from removedDates, so an admin day cleared and then tapped again
        // becomes a pick that shows red now but, after a redraw, yellow as an admin day again, and
        // is no longer sent in remove_dates.
        removedDates.remove(dateStr);
        cell.setBackgroundColor(0xFFE57373);
        cell.setTextColor(0xFFFFFFFF);
        updateSelectedCount();
    }

    private void saveSchedule() {
        String monthStr = monthFormat.format(currentMonth.getTime());
        String todayStr = dayFormat.format(new Date());
        
        // Only picks whose prefix is the shown month are sent; any other dates in the set are left
        // out.
        ArrayList<String> monthDates = new ArrayList<>();
        Iterator<String> selectedIt = selectedDates.iterator();
        while (true) {
            if (!selectedIt.hasNext()) {
                break;
            }
            String date = selectedIt.next();
            if (date.startsWith(monthStr + "-")) {
                monthDates.add(date);
            }
        }

        // Cleared admin days are filtered by the same month prefix as the picks.
        ArrayList<String> monthRemovedDates = new ArrayList<>();
        Iterator<String> removedIt = removedDates.iterator();
        while (true) {
            if (!removedIt.hasNext()) {
                break;
            }
            String removedDate = removedIt.next();
            if (removedDate.startsWith(monthStr + "-")) {
                monthRemovedDates.add(removedDate);
            }
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("op_number", opNumber);
            payload.put("month", monthStr);
            JSONArray arr = new JSONArray();
            Iterator<String> datesIt = monthDates.iterator();
            while (datesIt.hasNext()) {
                arr.put(datesIt.next());
            }
            payload.put("dates", arr);
            JSONArray removedArr = new JSONArray();
            Iterator<String> removedDatesIt = monthRemovedDates.iterator();
            while (removedDatesIt.hasNext()) {
                removedArr.put(removedDatesIt.next());
            }
            // Both arrays are always put, even when empty.
            payload.put("remove_dates", removedArr);

            // diagnostic counters
            int monthDatesPastCount = 0;
            Iterator<String> itCnt = monthDates.iterator();
            while (itCnt.hasNext()) {
                String d = itCnt.next();
                // Counts sent dates before today by string comparison; the figure only feeds the
                // log line below.
                if (d.compareTo(todayStr) < 0) monthDatesPastCount++;
            }

            LogUtils.i("OP schedule save payload month=" + monthStr + " todayStr=" + todayStr + " dates=" + monthDates.toString() + " remove_dates=" + monthRemovedDates.toString() + " monthDatesPastCount=" + monthDatesPastCount);

            new HttpUtil().sendJson(HttpRequest.HttpMethod.POST, "https://api.example/api/op/schedule",
                    payload.toString(), new OnHttpLoadListener() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if (!"success".equalsIgnoreCase(json.optString("status"))) {
                                    LogUtils.e("OP schedule save failed: " + result);
                                    showToast(getString(R.string.op_schedule_save_failed));
                                    return;
                                }
                                LogUtils.i("OP schedule save success: " + result);
                                showToast(getString(R.string.op_schedule_save_success));
                                // The screen closes only after the server reports success; on any
                                // failure it stays open with the picks in place.
                                finish();
                            } catch (Exception e) {
                                LogUtils.e("OP schedule save parse response error: " + e.getMessage());
                                showToast(getString(R.string.op_schedule_save_failed));
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            LogUtils.e("OP schedule save onFailure: " + error);
                            showToast(getString(R.string.op_schedule_save_failed));
                        }
                    });
        } catch (Exception e) {
            LogUtils.e("OP schedule save exception: " + e.getMessage());
            showToast(getString(R.string.op_schedule_save_failed));
        }
    }

    private void setupWeekdayHeaders() {
        // Needs the layout's first row to hold seven TextViews; the names follow the default
        // locale, but the order always starts on Sunday to match the grid.
        TableRow headerRow = (TableRow) tableCalendar.getChildAt(0);
        java.text.DateFormatSymbols symbols = new java.text.DateFormatSymbols(Locale.getDefault());
        String[] names = symbols.getShortWeekdays();
        // getShortWeekdays() is indexed by Calendar.SUNDAY (1) .. Calendar.SATURDAY (7)
        for (int i = 0; i < 7; i++) {
            TextView textView = (TextView) headerRow.getChildAt(i);
            textView.setText(names[i + 1]);
        }
    }

    private void updateMonthLabel() {
        tvMonth.setText(monthFormat.format(currentMonth.getTime()));
    }

    private void updateSelectedCount() {
        // Shows the size of the whole selectedDates set, which leaves admin days out.
        tvSelectedCount.setText(getString(R.string.op_schedule_selected_count, selectedDates.size()));
    }

    @Override
    public void showToast(final String msg) {
        // Toasts go through runOnUiThread so the HTTP callbacks can call this method from any
        // thread.
        runOnUiThread(() -> Toast.makeText(OpScheduleActivity.this, msg, Toast.LENGTH_SHORT).show());
    }
}
