/*
 * Keeps resting heart-rate readings per user in static_heart_rate and returns the newest one, or
 * 70 when the user has none stored.
 */
package com.dramerel.aceband.ble.database.op;

import android.database.Cursor;

import com.dramerel.aceband.ble.database.AceBandDbHelper;
import com.dramerel.aceband.ble.database.entity.StaticHeartRateRecord;

/**
 * 静息心率的存取
 */
public class StaticHeartReateOp {
    /** 还没有测得静息心率时使用的值 */
    static final int DEFAULT_STATIC_HEART_RATE = 70;

    public static void deleteRecordByUid(String uid) {
        AceBandDbHelper.db().delete("static_heart_rate", "uid=?", new String[]{uid});
    }

    public static void insertStaticHeartRate(StaticHeartRateRecord record) {
        // A row that conflicts on a unique key replaces the stored one; is_sync is taken from the
        // record rather than reset.
        AceBandDbHelper.db().execSQL("INSERT OR REPLACE INTO static_heart_rate (id, date, sheart, uid, is_sync) VALUES (?,?,?,?,?)",
                new Object[]{record.getId(), record.getDate(), record.getSheart(), record.getUid(), record.getIsSync()});
    }

    /**
     * 用户最近一次的静息心率
     */
    public static int getUserStaticHeartRate(String uid) {
        // Newest by date, with ties broken by the higher id.
        Cursor c = AceBandDbHelper.db().rawQuery(
                "SELECT sheart FROM static_heart_rate WHERE uid=? ORDER BY date DESC, id DESC LIMIT 1", new String[]{uid});
        try {
            // An empty result gives DEFAULT_STATIC_HEART_RATE. The value is read before the
            // finally block closes the cursor.
            return c.moveToFirst() ? c.getInt(0) : DEFAULT_STATIC_HEART_RATE;
        } finally {
            c.close();
        }
    }
}
