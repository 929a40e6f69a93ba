/*
 * Stores sleep segments in the sleep_record table and turns them into day and week summaries.
 * Saving writes a whole list in one transaction and marks every row unsynced. The day summary
 * loads segments by start time, in start order, and folds them into begin, end, deep, light and
 * wake-up values. The week report groups segment minutes by day and quality, counting days from
 * the Monday-based week start moved back seven hours.
 */
package com.dramerel.aceband.ble.database.op;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramerel.aceband.ble.database.AceBandDbHelper;
import com.dramerel.aceband.ble.database.entity.DaySleepInfo;
import com.dramerel.aceband.ble.database.entity.SleepRecord;
import com.dramerel.aceband.ble.database.entity.WeekSleepReport;

import java.util.ArrayList;
import java.util.List;

/**
 * 睡眠记录的存取，quality: 1浅睡，2深睡，3清醒
 */
public class SleepRecordOp {

    public static void deleteRecordByUid(String uid) {
        AceBandDbHelper.db().delete("sleep_record", "uid=?", new String[]{uid});
    }

    /**
     * Deletes rows whose date is at or after the start of today as given by
     * AceBandDbHelper.todayStart(), so that today's data can be written again.
     */
    public static void deleteTodayRecord(String uid) {
        AceBandDbHelper.db().delete("sleep_record", "uid=? AND date>=?",
                new String[]{uid, String.valueOf(AceBandDbHelper.todayStart())});
    }

    /**
     * Each item must be a SleepRecord or the cast throws; because all inserts share one
     * transaction, a throw undoes the rows already inserted. INSERT OR REPLACE lets a row that
     * conflicts on a unique key replace the old one, and is_sync is forced to 0 so that
     * UploadDataTask sends the row again.
     */
    public static void saveSleepRecordList(List list) {
        SQLiteDatabase db = AceBandDbHelper.db();
        db.beginTransaction();
        try {
            for (Object o : list) {
                SleepRecord r = (SleepRecord) o;
                db.execSQL("INSERT OR REPLACE INTO sleep_record (id, dev_id, date, start_ts, end_ts, quality, is_sync, uid) VALUES (?,?,?,?,?,?,0,?)",
                        new Object[]{r.getId(), r.getDevId(), r.getDate(), r.getStart_ts(), r.getEnd_ts(), r.getQuality(), r.getUid()});
            }
            // Without this mark, endTransaction rolls back every insert.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The range is half-open: start_ts must be at least startTime and below endTime. Rows come
     * back ordered by start_ts, and getDaySleepInfoAndDaySleepRecord relies on that order for
     * begin and end.
     */
    public static List loadSleepRecordsByUidAndTime(String uid, int startTime, int endTime) {
        List<SleepRecord> list = new ArrayList<SleepRecord>();
        Cursor c = AceBandDbHelper.db().rawQuery(
                "SELECT id, dev_id, date, start_ts, end_ts, quality, is_sync, uid FROM sleep_record WHERE uid=? AND start_ts>=? AND start_ts<? ORDER BY start_ts",
                new String[]{uid, String.valueOf(startTime), String.valueOf(endTime)});
        try {
            while (c.moveToNext()) {
                list.add(new SleepRecord(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getString(7)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 统计从前一天startTime到当天endTime的睡眠；早上醒来时间为当天零点到中午之间最后一段睡眠的结束时间
     */
    public static DaySleepInfo getDaySleepInfo(String uid, int startTime, int endTime, int noonStartTime, int dayStartTime) {
        // Keeps only the summary, the first element of the pair.
        return (DaySleepInfo) getDaySleepInfoAndDaySleepRecord(uid, startTime, endTime, noonStartTime, dayStartTime)[0];
    }

    /**
     * @return {DaySleepInfo, 该时段的睡眠记录}
     */
    public static Object[] getDaySleepInfoAndDaySleepRecord(String uid, int startTime, int endTime, int noonStartTime, int dayStartTime) {
        List records = loadSleepRecordsByUidAndTime(uid, startTime, endTime);
        // Zero means "not set yet"; an empty range gives a DaySleepInfo with all five values 0.
        int begin = 0, end = 0, deep = 0, light = 0, wakeUp = 0;
        for (Object o : records) {
            SleepRecord r = (SleepRecord) o;
            // Converts seconds to whole minutes, truncating: a 1000 s segment counts as 16
            // minutes. Quality 3 (awake) adds to neither total but still moves begin and end.
            int minutes = (r.getEnd_ts() - r.getStart_ts()) / 60;
            if (r.getQuality() == 2) {
                deep += minutes;
            } else if (r.getQuality() == 1) {
                light += minutes;
            }
            // Since rows are sorted by start_ts, begin ends up as the start of the earliest
            // segment.
            if (begin == 0) {
                begin = r.getStart_ts();
            }
            // Overwritten on each row, so it ends as the end of the last segment in start order.
            end = r.getEnd_ts();
            // The bounds are inclusive, and a later match overwrites an earlier one. For example,
            // segments ending at 06:40 and 07:10, both between dayStartTime and noonStartTime,
            // leave wakeUp at 07:10.
            if (r.getEnd_ts() >= dayStartTime && r.getEnd_ts() <= noonStartTime) {
                wakeUp = r.getEnd_ts();
            }
        }
        return new Object[]{new DaySleepInfo(begin, end, deep, light, wakeUp), records};
    }

    public static WeekSleepReport getWeekSeepReport(String uid) {
        WeekSleepReport report = new WeekSleepReport();
        report.weekStart = StepRecordOp.weekStart();
        // 睡眠从前一天17点算起，归入下一天
        int from = report.weekStart - 7 * 3600;
        // The day index is (start_ts - from) / 86400 with integer division. A segment starting
        // Monday 23:00 is 30 h after from, so it gets index 1 (the Tuesday night). The 7-day bound
        // keeps indexes within 0–6. The third column sums each day and quality's segment seconds
        // and converts them to minutes.
        Cursor c = AceBandDbHelper.db().rawQuery(
                "SELECT (start_ts - ?) / 86400, quality, SUM(end_ts - start_ts) / 60 FROM sleep_record WHERE uid=? AND start_ts>=? AND start_ts<? GROUP BY 1, 2",
                new String[]{String.valueOf(from), uid, String.valueOf(from), String.valueOf(from + 7 * 86400)});
        try {
            while (c.moveToNext()) {
                // Rows for quality 3 match neither branch and are dropped.
                if (c.getInt(1) == 2) {
                    report.dayDeepMinutes[c.getInt(0)] = c.getInt(2);
                } else if (c.getInt(1) == 1) {
                    report.dayLightMinutes[c.getInt(0)] = c.getInt(2);
                }
            }
        } finally {
            c.close();
        }
        return report;
    }
}
