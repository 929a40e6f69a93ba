/*
 * Holds the server's per-day sleep totals in statis_sleep: HttpUtil.getStatisticsData saves them
 * day by day, rows from today onward can be cleared, and a date range is read back in date order.
 */
package com.dramerel.aceband.ble.database.op;

import com.dramerel.aceband.ble.database.AceBandDbHelper;

import java.util.List;

/**
 * 服务器下发的每日睡眠统计(分钟)
 */
public class StatisSleepRecordOp {

    public static void deleteTodayRecord(String uid) {
        AceBandDbHelper.db().delete("statis_sleep", "uid=? AND date>=?",
                new String[]{uid, String.valueOf(AceBandDbHelper.todayStart())});
    }

    public static void saveSleepRecord(String uid, int date, int deep, int light) {
        // A row that conflicts on a unique key, such as an already stored day, is replaced rather
        // than duplicated.
        AceBandDbHelper.db().execSQL("INSERT OR REPLACE INTO statis_sleep (uid, date, deep, light) VALUES (?,?,?,?)",
                new Object[]{uid, date, deep, light});
    }

    public static List loadSleepRecordsByUidAndTime(String uid, int startTime, int endTime) {
        // Both date bounds are inclusive, unlike the half-open start_ts ranges of sleep_record.
        // Rows come back in whatever form AceBandDbHelper.queryRows returns.
        return AceBandDbHelper.queryRows("SELECT date, deep, light FROM statis_sleep WHERE uid=? AND date>=? AND date<=? ORDER BY date",
                uid, String.valueOf(startTime), String.valueOf(endTime));
    }
}
