/*
 * Collects each table's rows with is_sync=0 for one user and sends them together as one JSON
 * object keyed by table name. After a successful response it marks as synced only the rows up to
 * the highest rowid sent from each table.
 */
package com.dramerel.aceband.ble.net.pub;

import com.dramerel.aceband.ble.database.AceBandDbHelper;
import com.dramerel.aceband.ble.net.HttpUtil;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把未上传(is_sync=0)的步数、睡眠和心率记录上传到服务器，成功后标记为已上传
 */
public class UploadDataTask {
    /**
     * The order of the tables here fixes the key order in the JSON, since a LinkedHashMap keeps
     * insertion order.
     */
    static final String[] TABLES = {"step_record", "sleep_record", "heart_rate_record"};

    public static void doUpoadDevTask(final String userId) {
        // A null or empty user id sends nothing.
        if (userId == null || userId.equals("")) {
            return;
        }
        Map<String, List> data = new LinkedHashMap<String, List>();
        final int[] maxRowids = new int[TABLES.length];
        boolean empty = true;
        for (int i = 0; i < TABLES.length; i++) {
            // rowid is selected under the alias row_id so it can be taken out of the payload but
            // still remembered.
            List<Map<String, Object>> rows = AceBandDbHelper.queryRows(
                    "SELECT rowid AS row_id, * FROM " + TABLES[i] + " WHERE uid=? AND is_sync=0 ORDER BY rowid", userId);
            for (Map<String, Object> row : rows) {
                // row_id is removed from each row so it is not uploaded; the highest value per
                // table stays in maxRowids.
                maxRowids[i] = Math.max(maxRowids[i], (Integer) row.remove("row_id"));
            }
            data.put(TABLES[i], rows);
            empty &= rows.isEmpty();
        }
        // When all tables are empty, no request is made.
        if (empty) {
            return;
        }
        HttpUtil.uploadData(userId, new Gson().toJson(data), new HttpTaskCallback() {
            @Override
            public void onFail(String errorMsg) {
            }

            @Override
            public void onResponse(String val) {
                for (int i = 0; i < TABLES.length; i++) {
                    // The rowid bound leaves out rows added after the query, which usually have
                    // higher rowids, so they stay unsynced. A table that had no rows keeps bound 0
                    // and matches nothing.
                    AceBandDbHelper.db().execSQL("UPDATE " + TABLES[i] + " SET is_sync=1 WHERE uid=? AND is_sync=0 AND rowid<=?",
                            new Object[]{userId, maxRowids[i]});
                }
            }
        });
    }
}
