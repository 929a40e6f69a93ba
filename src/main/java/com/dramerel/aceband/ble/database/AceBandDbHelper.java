/*
 * Opens one shared SQLite database for band data and creates its six tables on first use. The
 * tables cover steps, sleep segments, heart-rate samples, daily resting heart rate, and per-user
 * daily step and sleep totals. Record tables are keyed by a text id, and the two totals tables by
 * user and day. Static helpers return the shared writable database, today's midnight in seconds,
 * and a generic row query.
 */
package com.dramerel.aceband.ble.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dramerel.aceband.ble.util.AppContextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 手环数据的本地SQLite库
 */
public class AceBandDbHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "aceband.db";
    private static AceBandDbHelper helper;

    AceBandDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    /**
     * Creates the helper once, on first call, with the application context, then reuses it;
     * synchronized so two threads can't build two helpers.
     */
    public static synchronized SQLiteDatabase db() {
        if (helper == null) {
            helper = new AceBandDbHelper(AppContextUtil.getInstance());
        }
        return helper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE step_record (id TEXT PRIMARY KEY, dev_id TEXT, date INTEGER, start_ts INTEGER, end_ts INTEGER, step INTEGER, is_sync INTEGER, uid TEXT)");
        db.execSQL("CREATE TABLE sleep_record (id TEXT PRIMARY KEY, dev_id TEXT, date INTEGER, start_ts INTEGER, end_ts INTEGER, quality INTEGER, is_sync INTEGER, uid TEXT)");
        // A save with an existing id replaces that row through INSERT OR REPLACE in
        // HeartRateRecordOp.
        db.execSQL("CREATE TABLE heart_rate_record (id TEXT PRIMARY KEY, dev_id TEXT, date INTEGER, datatime INTEGER, heart INTEGER, is_sync INTEGER, uid TEXT, stamps INTEGER)");
        db.execSQL("CREATE TABLE static_heart_rate (id TEXT PRIMARY KEY, date INTEGER, sheart INTEGER, uid TEXT, is_sync INTEGER)");
        // The composite key keeps one row per user and day.
        db.execSQL("CREATE TABLE statis_step (uid TEXT, date INTEGER, step INTEGER, distance INTEGER, calorie INTEGER, PRIMARY KEY (uid, date))");
        db.execSQL("CREATE TABLE statis_sleep (uid TEXT, date INTEGER, deep INTEGER, light INTEGER, PRIMARY KEY (uid, date))");
    }

    /**
     * Never called while the version passed to the constructor stays 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 今天零点的时间戳(秒)
     */
    public static int todayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Uses the device's local time zone, e.g. at UTC+8 the value is 28800 seconds before that
        // date's UTC midnight.
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * 查询结果的每行为 列名 -> 值
     */
    public static List<Map<String, Object>> queryRows(String sql, String... args) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Cursor cursor = db().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Integer columns come back as Integer; any other type, including REAL, comes
                    // back as text, and NULL as null.
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                        // A column name repeated in the result keeps only its last value.
                        row.put(cursor.getColumnName(i), cursor.getInt(i));
                    } else {
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        } finally {
            // Closed in finally so a failing read doesn't leak the cursor.
            cursor.close();
        }
        return rows;
    }
}
