/*
 * Holds the server's per-day step, distance and calorie totals in statis_step:
 * HttpUtil.getStatisticsData saves them, rows from today onward can be cleared, and a date range
 * is read back in date order.
 */
package com.dramerel.aceband.ble.database.op;

import com.dramerel.aceband.ble.database.AceBandDbHelper;

import java.util.List;

/**
 * 服务器下发的每日运动统计
 */
public class StatisStepRecordOp {

    public static void deleteTodayRecord(String uid) {
        AceBandDbHelper.db().delete("statis_step", "uid=? AND date>=?",
                new String[]{uid, String.valueOf(AceBandDbHelper.todayStart())});
    }

    public static void saveStepRecord(String uid, int date, int step, int distance, int calorie) {
        // Saving the same day again replaces the row when it conflicts on a unique key.
        AceBandDbHelper.db().execSQL("INSERT OR REPLACE INTO statis_step (uid, date, step, distance, calorie) VALUES (?,?,?,?,?)",
                new Object[]{uid, date, step, distance, calorie});
    }

    public static List loadStepRecordsByUidAndTime(String uid, int startTime, int endTime) {
        // Both bounds are inclusive, so a range from dayStart to dayStart returns just that day.
        return AceBandDbHelper.queryRows("SELECT date, step, distance, calorie FROM statis_step WHERE uid=? AND date>=? AND date<=? ORDER BY date",
                uid, String.valueOf(startTime), String.valueOf(endTime));
    }
}
