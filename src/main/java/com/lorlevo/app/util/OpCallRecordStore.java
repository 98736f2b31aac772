/*
 * Keeps a rolling seven-day log of call records in shared preferences as one JSON array, newest
 * first. addRecord prepends an entry, and getPage and getTotalPages read pages of it. Each of the
 * three loads the list, drops null and expired entries against the current clock, and writes the
 * pruned list back before returning. RecordEntity is the stored form, with a raw millisecond
 * timestamp that getPage formats into a date string only when it turns entries back into
 * CallRecordInfo objects. Unreadable JSON is treated as an empty log rather than thrown.
 */
package com.lorlevo.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorlevo.app.bean.CallRecordInfo;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class OpCallRecordStore {
    private static final String PREFS_NAME = "SettingData";
    private static final String KEY_OP_CALL_RECORDS = "op_call_records";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The 7L keeps the product
     * in long arithmetic.
     */
    private static final long RETENTION_MS = 7L * 24 * 60 * 60 * 1000;
    private static final Gson gson = new Gson();

    /**
     * Stores info under the caller's timestamp, but expiry is judged against the current clock, so
     * a timestamp already more than seven days old is added and then pruned in the same call. Does
     * nothing when context or info is null.
     */
    public static void addRecord(Context context, CallRecordInfo info, long timestampMs) {
        if (context == null || info == null) {
            return;
        }

        List<RecordEntity> entities = loadEntities(context);
        RecordEntity entity = new RecordEntity();
        entity.ts = timestampMs;
        entity.billsec = info.getDuration();
        entity.callType = info.getCallType();
        entity.contactNumber = info.getContactNumber();
        entity.src = info.getSrc();
        entity.dst = info.getDst();
        // Inserting at index 0 keeps the list newest-first by insertion order; getPage pages in
        // this order and never sorts by ts.
        entities.add(0, entity);

        saveEntities(context, pruneEntities(entities, System.currentTimeMillis()));
    }

    /**
     * Returns 1-based page number page of the pruned list. A page below 1 becomes 1 and a
     * non-positive pageSize becomes 50. Example: with 120 entries, page 3 and pageSize 50 give
     * start 100 and end 120, so 20 records; page 4 gives start 150, which is at least 120, so an
     * empty list.
     */
    public static List<CallRecordInfo> getPage(Context context, int page, int pageSize) {
        if (context == null) {
            return new ArrayList<>();
        }
        if (page <= 0) {
            page = 1;
        }
        if (pageSize <= 0) {
            pageSize = 50;
        }

        List<RecordEntity> entities = pruneEntities(loadEntities(context), System.currentTimeMillis());
        // Saving the pruned list here means that reads also trim storage.
        saveEntities(context, entities);

        int start = (page - 1) * pageSize;
        if (start >= entities.size()) {
            return new ArrayList<>();
        }

        int end = Math.min(start + pageSize, entities.size());
        List<RecordEntity> pageEntities = entities.subList(start, end);
        List<CallRecordInfo> result = new ArrayList<>();
        // A new formatter on each call, using the device's default locale and time zone.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        for (RecordEntity entity : pageEntities) {
            CallRecordInfo info = new CallRecordInfo();
            info.setCalldate(sf.format(new Date(entity.ts)));
            info.setDuration(entity.billsec);
            info.setCallType(entity.callType);
            info.setContactNumber(entity.contactNumber);
            info.setSrc(entity.src);
            info.setDst(entity.dst);
            result.add(info);
        }

        return result;
    }

    /**
     * Counts pages over the same pruned list that getPage uses, so the two agree when called at
     * the same moment. Example: 101 entries with pageSize 50 give ceil(2.02) = 3.
     */
    public static int getTotalPages(Context context, int pageSize) {
        if (context == null) {
            return 0;
        }
        if (pageSize <= 0) {
            pageSize = 50;
        }

        List<RecordEntity> entities = pruneEntities(loadEntities(context), System.currentTimeMillis());
        saveEntities(context, entities);
        int total = entities.size();
        if (total == 0) {
            return 0;
        }

        return (int) Math.ceil(total / (double) pageSize);
    }

    // Removes null and expired entries in place and returns the same list
    private static List<RecordEntity> pruneEntities(List<RecordEntity> entities, long nowMs) {
        // A null list yields a new empty list, the one case where the returned list is not the
        // argument.
        if (entities == null) {
            return new ArrayList<>();
        }
        // An entry whose ts is strictly before now minus seven days is dropped; an entry exactly
        // at the cutoff is kept.
        long cutoff = nowMs - RETENTION_MS;
        Iterator<RecordEntity> iterator = entities.iterator();
        while (iterator.hasNext()) {
            RecordEntity entity = iterator.next();
            if (entity == null || entity.ts < cutoff) {
                iterator.remove();
            }
        }
        return entities;
    }

    private static List<RecordEntity> loadEntities(Context context) {
        // Load and save both open the same file with MODE_MULTI_PROCESS, which asks the platform
        // to reread the file if another process may have written it.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        String raw = preferences.getString(KEY_OP_CALL_RECORDS, "");
        if (raw == null || raw.trim().isEmpty()) {
            return new ArrayList<>();
        }

        try {
            Type type = new TypeToken<List<RecordEntity>>() {}.getType();
            List<RecordEntity> entities = gson.fromJson(raw, type);
            // Gson returns null for a literal JSON null, and malformed JSON throws. Both become an
            // empty list, so a corrupt value is replaced by the next save.
            return entities == null ? new ArrayList<>() : entities;
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    private static void saveEntities(Context context, List<RecordEntity> entities) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // commit writes synchronously, so the pruned list is on disk before the calling public
        // method returns.
        preferences.edit().putString(KEY_OP_CALL_RECORDS, gson.toJson(entities == null ? new ArrayList<RecordEntity>() : entities)).commit();
    }

    /**
     * Gson uses the field names as JSON keys, so renaming a field makes stored entries read back
     * with default values for it.
     */
    private static class RecordEntity {
        long ts;
        int billsec;
        String callType;
        String contactNumber;
        String src;
        String dst;
    }
}
