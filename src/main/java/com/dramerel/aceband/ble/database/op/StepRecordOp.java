/*
 * Stores step segments in step_record and reads them by day, by start-time range, and as a weekly
 * total. Saving is one transaction that resets is_sync to 0. Every read goes through load, which
 * appends a WHERE fragment and orders by start_ts. weekStart supplies Monday 00:00 in seconds,
 * which SleepRecordOp also uses.
 */
package com.dramerel.aceband.ble.database.op;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramerel.aceband.ble.database.AceBandDbHelper;
import com.dramerel.aceband.ble.database.entity.StepRecord;
import com.dramerel.aceband.ble.database.entity.WeekStepReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 步数记录的存取
 */
public class StepRecordOp {

    public static void deleteRecordByUid(String uid) {
        AceBandDbHelper.db().delete("step_record", "uid=?", new String[]{uid});
    }

    public static void deleteTodayRecord(String uid) {
        AceBandDbHelper.db().delete("step_record", "uid=? AND date>=?",
                new String[]{uid, String.valueOf(AceBandDbHelper.todayStart())});
    }

    /**
     * Each item must be a StepRecord. A throw rolls back the whole batch, and a row that conflicts
     * on a unique key replaces the stored one.
     */
    public static void saveStepRecordList(List list) {
        SQLiteDatabase db = AceBandDbHelper.db();
        db.beginTransaction();
        try {
            for (Object o : list) {
                StepRecord r = (StepRecord) o;
                db.execSQL("INSERT OR REPLACE INTO step_record (id, dev_id, date, start_ts, end_ts, step, is_sync, uid) VALUES (?,?,?,?,?,?,0,?)",
                        new Object[]{r.getId(), r.getDevId(), r.getDate(), r.getStart_ts(), r.getEnd_ts(), r.getStep(), r.getUid()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * where is pasted into the SQL text, and args fill its ? marks in order, so the count of args
     * must equal the count of marks. The callers here pass fixed fragments only.
     */
    static List<StepRecord> load(String where, String... args) {
        List<StepRecord> list = new ArrayList<StepRecord>();
        Cursor c = AceBandDbHelper.db().rawQuery(
                "SELECT id, dev_id, date, start_ts, end_ts, step, is_sync, uid FROM step_record WHERE " + where + " ORDER BY start_ts", args);
        try {
            while (c.moveToNext()) {
                list.add(new StepRecord(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getString(7)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 某天(零点时间戳)的步数记录
     */
    public static List<StepRecord> loadDateStepRecordsByUid(String uid, int dayStart) {
        // Compares the date column for equality, so dayStart must equal the stored date value
        // exactly.
        return load("uid=? AND date=?", uid, String.valueOf(dayStart));
    }

    public static List loadStepRecordsByUidAndTime(String uid, int startTime, int endTime) {
        // A half-open range on start_ts, the same rule as sleep records.
        return load("uid=? AND start_ts>=? AND start_ts<?", uid, String.valueOf(startTime), String.valueOf(endTime));
    }

    public static WeekStepReport getWeekStepReport(String uid) {
        WeekStepReport report = new WeekStepReport();
        report.weekStart = weekStart();
        // The day index is (start_ts - weekStart) / 86400, where 0 is Monday. For example, a
        // segment starting Wednesday 10:00 is 58 h in, giving index 2. A segment's whole count
        // goes to the day on which it starts.
        Cursor c = AceBandDbHelper.db().rawQuery(
                "SELECT (start_ts - ?) / 86400, SUM(step) FROM step_record WHERE uid=? AND start_ts>=? AND start_ts<? GROUP BY 1",
                new String[]{String.valueOf(report.weekStart), uid, String.valueOf(report.weekStart), String.valueOf(report.weekStart + 7 * 86400)});
        try {
            while (c.moveToNext()) {
                report.daySteps[c.getInt(0)] = c.getInt(1);
                // totalSteps is the sum of the per-day sums over the 7-day window.
                report.totalSteps += c.getInt(1);
            }
        } finally {
            c.close();
        }
        return report;
    }

    /**
     * 本周一零点的时间戳(秒)
     */
    static int weekStart() {
        // Uses the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        // Monday is made the first day of the week before DAY_OF_WEEK is set, so the Monday chosen
        // belongs to a Monday-to-Sunday week.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Converts milliseconds to seconds and casts to int, matching the int timestamps in the
        // tables.
        return (int) (calendar.getTimeInMillis() / 1000);
    }
}
