/*
 * Robolectric tests of OpCallRecordStore's paging and age limit: records added with timestamps
 * come back newest first in pages of the requested size, page numbers past the end give empty
 * lists, and a record older than seven days is neither counted nor returned.
 */
package com.lorlevo.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorlevo.app.TestSupport;
import com.lorlevo.app.bean.CallRecordInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpCallRecordStoreTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void pagesHoldFiftyLatestFirst() {
        // Timestamps never decrease across the loop, but several records can share a millisecond,
        // so the expected order also needs later insertions to come first when times are equal.
        for (int i = 0; i < 51; i++) {
            add("n" + i, System.currentTimeMillis());
        }
        // 51 records at 50 per page round up to 2 pages, and n0 alone fills the second page.
        assertEquals(2, OpCallRecordStore.getTotalPages(context, 50));
        List<CallRecordInfo> first = OpCallRecordStore.getPage(context, 1, 50);
        assertEquals(50, first.size());
        assertEquals("n50", first.get(0).getContactNumber());
        assertEquals("n1", first.get(49).getContactNumber());
        assertEquals("n0", OpCallRecordStore.getPage(context, 2, 50).get(0).getContactNumber());
        // A page past the last one gives an empty list rather than an error.
        assertTrue(OpCallRecordStore.getPage(context, 3, 50).isEmpty());
        // Page 0 and a page size of 0 fall back to the first page of 50.
        List<CallRecordInfo> fallback = OpCallRecordStore.getPage(context, 0, 0);
        assertEquals(50, fallback.size());
        assertEquals("n50", fallback.get(0).getContactNumber());
    }

    @Test
    public void recordsAreKeptForSevenDays() {
        add("old", System.currentTimeMillis() - 8 * DAY);
        // An 8-day-old record yields 0 pages, so it is left out of the count.
        assertEquals(0, OpCallRecordStore.getTotalPages(context, 50));

        // A 6-day-old record is inside the window and is the only one returned; the 8-day-old
        // record added earlier does not come back.
        add("recent", System.currentTimeMillis() - 6 * DAY);
        List<CallRecordInfo> kept = OpCallRecordStore.getPage(context, 1, 50);
        assertEquals(1, kept.size());
        assertEquals("recent", kept.get(0).getContactNumber());
    }

    /**
     * Only the contact number is set on the record; the timestamp goes to addRecord as a separate
     * argument.
     */
    private void add(String number, long timestampMs) {
        CallRecordInfo info = new CallRecordInfo();
        info.setContactNumber(number);
        OpCallRecordStore.addRecord(context, info, timestampMs);
    }
}
