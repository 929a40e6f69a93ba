/*
 * Stores heart-rate samples in heart_rate_record and reads them back for a day's time window or as
 * a sleep-period average. Every method goes through the database shared by AceBandDbHelper.db().
 */
package com.dramerel.aceband.ble.database.op;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramerel.aceband.ble.database.AceBandDbHelper;
import com.dramerel.aceband.ble.database.entity.HeartRateRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 心率采样的存取
 */
public class HeartRateRecordOp {

    public static void deleteRecordByUid(String uid) {
        AceBandDbHelper.db().delete("heart_rate_record", "uid=?", new String[]{uid});
    }

    public static void deleteTodayRecord(String uid) {
        // Removes rows whose day value is today's midnight or later, and keeps earlier days.
        AceBandDbHelper.db().delete("heart_rate_record", "uid=? AND date>=?",
                new String[]{uid, String.valueOf(AceBandDbHelper.todayStart())});
    }

    public static void saveHeartRateRecordList(List list) {
        SQLiteDatabase db = AceBandDbHelper.db();
        // One transaction, so either every record is saved or, if any insert fails, none is.
        db.beginTransaction();
        try {
            for (Object o : list) {
                // Each element must be a HeartRateRecord; another type throws and rolls back the
                // batch.
                HeartRateRecord r = (HeartRateRecord) o;
                // Replaces any row with the same id and marks every saved row unsynced (is_sync
                // 0), whatever the record holds.
                db.execSQL("INSERT OR REPLACE INTO heart_rate_record (id, dev_id, date, datatime, heart, is_sync, uid, stamps) VALUES (?,?,?,?,?,0,?,?)",
                        new Object[]{r.getId(), r.getDevId(), r.getDate(), r.getDatatime(), r.getHeart(), r.getUid(), r.getStamps()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 某天(date)的当天秒数从startTime到endTime的心率
     */
    public static List<HeartRateRecord> loadHeartRateRecordsByUidAndTime(String uid, int date, int startTime, int endTime) {
        List<HeartRateRecord> list = new ArrayList<HeartRateRecord>();
        // Both bounds are inclusive, in seconds of the day, and rows are sorted by time of day.
        Cursor c = AceBandDbHelper.db().rawQuery(
                "SELECT id, dev_id, date, datatime, heart, is_sync, uid, stamps FROM heart_rate_record WHERE uid=? AND date=? AND datatime>=? AND datatime<=? ORDER BY datatime",
                new String[]{uid, String.valueOf(date), String.valueOf(startTime), String.valueOf(endTime)});
        try {
            while (c.moveToNext()) {
                list.add(new HeartRateRecord(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getString(6), c.getInt(7)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 睡眠时段(Unix时间戳)内有效心率的平均值，没有时为0
     */
    public static int querySleepAvgHearate(String uid, int startTs, int endTs) {
        // Half-open range on stamps, so a sample exactly at endTs is left out; zero readings are
        // skipped.
        Cursor c = AceBandDbHelper.db().rawQuery(
                "SELECT AVG(heart) FROM heart_rate_record WHERE uid=? AND stamps>=? AND stamps<? AND heart>0",
                new String[]{uid, String.valueOf(startTs), String.valueOf(endTs)});
        try {
            // AVG gives NULL when nothing matches, which reads as 0; a fractional average is cut
            // down, e.g. 70, 72 and 73 give 71.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
