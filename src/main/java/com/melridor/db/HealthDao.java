/*
 * Stores the app's health data in a local SQLite database, one table per kind of record, where
 * each row holds the record serialized as JSON plus a few plain columns used as lookup keys.
 * Callers construct the object, call open() to get the writable database, and then use the save,
 * get, delete and clear methods, which all share that one database handle. Saves either insert, or
 * try an update keyed by a timestamp, id, name or MAC and insert when no row changed. Batch saves
 * run in one transaction with synchronous writes relaxed. Reads query a key range or match,
 * rebuild objects from the JSON column and set their row key, and the last few methods combine
 * those reads into per-day lookups for the screens.
 */
package com.melridor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melridor.health.AccountHistory;
import com.melridor.health.Activity2;
import com.melridor.health.ActivityType;
import com.melridor.health.BloodPressureRecord;
import com.melridor.health.DeviceRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.MedicationRecord;
import com.melridor.health.MoodRecord;
import com.melridor.health.OxygenRecord;
import com.melridor.health.PressureRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.StepSummary;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;
import com.melridor.run.general.model.DailySummary;
import com.melridor.run.general.ui.model.ActivityQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a single database handle for all tables. Only clearAll checks it for null, so open() has
 * to run before any other method is called.
 */
public class HealthDao {

    /**
     * Created in the constructor; it is only asked for a database when open() runs.
     */
    private final FitDatabaseHelper dbHelper;

    /**
     * Null until open() runs, and reassigned on each open() call. Every method reads this same
     * field, so batch and single saves run on the same connection.
     */
    private SQLiteDatabase database;

    /**
     * Each column array below lists the row key first and the JSON text second, and every reader
     * depends on that order by calling getLong(0) and getString(1).
     */
    private final String[] accountHistoryColumns = {
        "pKey_AccountHistory",
        "obj_AccountHistory"
    };

    private final String[] memberProfileColumns = {
        "pKey_MemberProfile", 
        "obj_MemberProfile"
    };

    private final String[] personalActivityColumns = {
        "pKey_PersonalActivityStatistics", 
        "obj_PersonalActivityStatistics"
    };

    /**
     * Has three columns beyond key and JSON, but the readers still use only indexes 0 and 1.
     */
    private final String[] activityColumns = {
        "pKey_Activity", 
        "obj_Activity", 
        "int_ActivityID", 
        "int_ActivityDate", 
        "int_ActivityDate_for_fetchAll"
    };

    private final String[] deviceInfoColumns = {
        "pKey_DeviceInfo", 
        "obj_DeviceInfo"
    };

    private final String[] weightRecordColumns = {
        "pKey_WeightRecord", 
        "obj_WeightRecord"
    };

    private final String[] weightGoalColumns = {
        "pKey_WeightGoal", 
        "obj_WeightGoal"
    };

    private final String[] moodColumns = {
        "pKey_Mood", 
        "obj_Mood"
    };

    private final String[] bpmColumns = {
        "pKey_BPM", 
        "obj_BPM"
    };

    private final String[] sleepRecordColumns = {
        "pKey_SleepRecord", 
        "obj_SleepRecord"
    };

    private final String[] stepRecordColumns = {
        "pKey_StepRecord", 
        "obj_StepRecord"
    };

    private final String[] stepGoalColumns = {
        "pKey_StepGoal", 
        "obj_StepGoal"
    };

    private final String[] dailyReportColumns = {
        "pKey_DailyReport", 
        "obj_DailyReport"
    };

    private final String[] drugInfoColumns = {
        "pKey_DrugInfo", 
        "obj_DrugInfo"
    };

    private final String[] drugReminderInfoColumns = {
        "pKey_DrugReminderInfo", 
        "obj_DrugReminderInfo"
    };

    private final String[] pulseRecordColumns = {
        "pKey_PulseRecord", 
        "obj_PulseRecord"
    };

    private final String[] spo2RecordColumns = {
        "pKey_SpO2Record", 
        "obj_SpO2Record"
    };

    /**
     * Only creates the helper; no database is opened until open() is called.
     */
    public HealthDao(Context context) {
        dbHelper = new FitDatabaseHelper(context);
    }

    public void open()
    {
        // Opens or creates the database through the helper; every table named in this class has to
        // exist in the database it returns.
        database = dbHelper.getWritableDatabase();
    }

    public void clearAll(boolean includeAccountHistory)
    {
        // When open() has not run yet, nothing is cleared, so an early call does nothing instead
        // of failing on a null handle.
        if(this.database != null) {
            // Account history is deleted only when the flag is true, while the other sixteen
            // tables are emptied on every call once the database is open.
            if(includeAccountHistory) {
                this.clearAccountHistory();
            }

            this.clearMemberProfile();
            this.clearActivities();
            this.clearPersonalActivityStatistics();
            this.clearDeviceInfos();
            this.clearWeightRecords();
            this.clearWeightGoals();
            this.clearMoods();
            this.clearBpms();
            this.clearSleepRecords();
            this.clearStepRecords();
            this.clearStepGoals();
            this.clearDailyReports();
            this.clearDrugInfos();
            this.clearDrugReminderInfos();
            this.clearPulseRecords();
            this.clearSpo2Records();
        }
    }

    public void saveAccountHistory(AccountHistory obj)
    {
        // Besides the JSON, the gid and last update time go into their own columns so that rows
        // can be deleted by gid and listed newest first.
        ContentValues values = new ContentValues();
        values.put("obj_AccountHistory", obj.toJSONString());
        values.put("int_AccountHistoryGID", Integer.valueOf(obj.getGid()));
        values.put("int_AccountHistoryLastUpdateTime", obj.getLastUpdateTime());
        // Scans every stored history for one with the same gid and a nonzero key. The first match
        // lends its key to obj, which turns the save into an update, mutates the caller's object,
        // and keeps one row per gid as long as saves go through this method.
        for(AccountHistory existing : this.getAccountHistories()) {
            if(existing.getPrimaryKey() != 0 && existing.getGid() == obj.getGid()) {
                obj.setPrimaryKey(existing.getPrimaryKey());
                break;
            }
        }

        // Example: a new history with gid 7 and key 0, while row 3 already holds gid 7, gets key 3
        // and row 3 is overwritten. With no gid 7 row, it is inserted and obj keeps key 0.
        if(obj.getPrimaryKey() == 0) {
            this.database.insert("tb_AccountHistory", null, values);
        }
        else {
            this.database.update("tb_AccountHistory", values, "pKey_AccountHistory=" + String.valueOf(obj.getPrimaryKey()), null);
        }
    }

    public ArrayList<AccountHistory> getAccountHistories()
    {
        // Rows come back ordered by last update time, newest first, which also sets which history
        // the gid scan in saveAccountHistory meets first.
        ArrayList<AccountHistory> list = new ArrayList<AccountHistory>();
        try {

            Cursor cursor = this.database.query("tb_AccountHistory", this.accountHistoryColumns, null, null, null, 
                    null, "int_AccountHistoryLastUpdateTime DESC");

            if(cursor != null) {
                // Each row is rebuilt from its JSON, and the row key is set after parsing, so the
                // stored key replaces anything parsing may have set.
                while(cursor.moveToNext()) {
                    AccountHistory history = new AccountHistory();
                    history.fromJSONObject(new JSONObject(cursor.getString(1)));
                    history.setPrimaryKey(cursor.getLong(0));
                    list.add(history);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public int deleteAccountHistoryByGid(int gid)
    {
        // gid is an int, so the concatenated selection is always a plain number; the return value
        // is the count of deleted rows, 0 when none had that gid.
        return this.database.delete("tb_AccountHistory", "int_AccountHistoryGID=" + gid, null);
    }

    public int clearAccountHistory()
    {
        // A null where clause deletes every row and returns how many were removed.
        return this.database.delete("tb_AccountHistory", null, null);
    }

    public long saveMemberProfile(UserProfile obj)
    {
        ContentValues values = new ContentValues();
        values.put("obj_MemberProfile", obj.toJSONString());
        long result = 0;
        // Key 0 means the profile was never stored. Insert returns the new row id, or -1 if SQLite
        // rejects the row. Update returns the number of rows changed, which is 0 when that key no
        // longer exists.
        if(obj.getPrimaryKey() == 0) {
            result = this.database.insert("tb_MemberProfile", null, values);
        }
        else {
            result = this.database.update("tb_MemberProfile", values, "pKey_MemberProfile=" + String.valueOf(obj.getPrimaryKey()), null);
        }

        return result;
    }

    public ArrayList<UserProfile> getMemberProfiles()
    {
        ArrayList<UserProfile> list = new ArrayList<UserProfile>();
        try {

            // No ordering is requested, so rows arrive in whatever order SQLite returns them.
            Cursor cursor = this.database.query("tb_MemberProfile", this.memberProfileColumns, null, null, null, 
                    null, null);

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    UserProfile profile = new UserProfile();
                    profile.fromJSON(new JSONObject(cursor.getString(1)));
                    profile.setPrimaryKey(cursor.getLong(0));
                    list.add(profile);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public UserProfile getMemberProfile() {
        ArrayList<UserProfile> profiles = this.getMemberProfiles();
        // Takes the first row of that unordered list. The result is null only when the table is
        // empty or the read failed before the first row.
        return profiles.size() > 0 ? profiles.get(0) : null;
    }

    public void clearMemberProfile() {
        this.database.delete("tb_MemberProfile", null, null);
    }

    public void savePersonalActivityStatistics(StepSummary obj)
    {
        ContentValues values = new ContentValues();
        values.put("obj_PersonalActivityStatistics", obj.toJSONString());
        // Same key-0 rule as the profile save, but the insert or update result is dropped.
        if(obj.getPrimaryKey() == 0) {
            this.database.insert("tb_PersonalActivityStatistics", null, values);
        }
        else {
            this.database.update("tb_PersonalActivityStatistics", values, "pKey_PersonalActivityStatistics=" + String.valueOf(obj.getPrimaryKey()), null);
        }
    }

    public StepSummary getPersonalActivityStatistics()
    {
        // Starts from a fresh object, so an empty table or a failed read still yields a non-null
        // summary.
        StepSummary summary = new StepSummary();
        try {

            Cursor cursor = this.database.query("tb_PersonalActivityStatistics", this.personalActivityColumns, null, null, null, 
                    null, null);

            if(cursor != null) {
                // Every row is parsed into the same object, so when several rows exist, the last
                // one returned wins for any field it sets, and its key is the one kept.
                while(cursor.moveToNext()) {
                    summary.fromJSON(new JSONObject(cursor.getString(1)));
                    summary.setPrimaryKey(cursor.getLong(0));
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return summary;
    }

    public void clearPersonalActivityStatistics() {
        this.database.delete("tb_PersonalActivityStatistics", null, null);
    }

    public long saveActivities(ArrayList<Activity2> activities) {
        // Synchronous writes are switched off for the batch so that SQLite does not wait on the
        // disk at each step, and they are set back to NORMAL after the transaction ends.
        this.database.execSQL("PRAGMA synchronous=OFF");
        // All updates and inserts in the loop commit together when endTransaction runs after
        // setTransactionSuccessful.
        this.database.beginTransaction();
        ContentValues values = null;
        long result = 0;
        // Each activity is upserted by its activity id: the row with that id is updated, and a new
        // row is inserted only when the update changed nothing.
        Iterator iterator = activities.iterator();
        while(iterator.hasNext()) {
            values = new ContentValues();
            Object next = iterator.next();
            Activity2 activity = (Activity2)next;
            values.put("obj_Activity", activity.toJSONString());
            values.put("int_ActivityID", Integer.valueOf(activity.getActivityId()));
            values.put("int_ActivityDate", activity.getStartTime());
            // The fetch-all flag is stored as 1 or 0, because SQLite has no boolean column type.
            int forFetchAll = 0;
            if(activity.isFetchAll()) {
                forFetchAll = 1;
            }

            values.put("int_ActivityDate_for_fetchAll", Integer.valueOf(forFetchAll));
            // result holds either an update count or an insert row id, and only the last
            // activity's value survives the loop. An empty list returns 0. Example: for two
            // activities where the second is new, the return is the second one's new row id.
            result = this.database.update("tb_Activity", values, "int_ActivityID=" + String.valueOf(activity.getActivityId()), null);
            if(result == 0) {
                result = this.database.insert("tb_Activity", null, values);
            }
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
        return result;
    }

    public void saveActivity(Activity2 activity) {
        // Single-activity form of saveActivities, with the same upsert by activity id inside its
        // own transaction.
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("obj_Activity", activity.toJSONString());
        values.put("int_ActivityID", Integer.valueOf(activity.getActivityId()));
        values.put("int_ActivityDate", activity.getStartTime());
        int forFetchAll = 0;
        if(activity.isFetchAll()) {
            forFetchAll = 1;
        }

        values.put("int_ActivityDate_for_fetchAll", Integer.valueOf(forFetchAll));
        if(this.database.update("tb_Activity", values, "int_ActivityID=" + String.valueOf(activity.getActivityId()), null) == 0) {
            this.database.insert("tb_Activity", null, values);
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public ArrayList<Activity2> getActivities() {
        ArrayList<Activity2> list = new ArrayList<Activity2>();
        try {

            // Ordered by the stored activity date, newest first.
            Cursor cursor = this.database.query("tb_Activity", this.activityColumns, null, null, null, 
                    null, "int_ActivityDate DESC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    Activity2 activity = new Activity2();
                    activity.fromJSONObject(new JSONObject(cursor.getString(1)));
                    activity.setPrimaryKey(cursor.getLong(0));
                    list.add(activity);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public int countActivities() {
        ArrayList<Activity2> list = new ArrayList<Activity2>();
        try {

            // Counts by parsing every row the same way getActivities does. A row that fails to
            // parse stops the loop there, so the result can be lower than the number of rows in
            // the table.
            Cursor cursor = this.database.query("tb_Activity", this.activityColumns, null, null, null, 
                    null, "int_ActivityDate DESC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    Activity2 activity = new Activity2();
                    activity.fromJSONObject(new JSONObject(cursor.getString(1)));
                    activity.setPrimaryKey(cursor.getLong(0));
                    list.add(activity);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list.size();
    }

    /** The activity that started last, or null when there is none. */
    public Activity2 getLatestActivity() {
        Activity2 latest = null;
        // Scans the whole list instead of trusting its order. A later activity replaces latest
        // only when its start time compares strictly greater, so on a tie the first one in
        // newest-first order is kept.
        for (Activity2 activity : getActivities()) {
            if (latest == null || activity.getStartTime().compareTo(latest.getStartTime()) > 0) latest = activity;
        }
        return latest;
    }

    public Activity2 getActivityById(int activityId) {
        String selection = "int_ActivityID=" + activityId;
        // This object is returned even when no row matches, so callers get an empty activity
        // rather than null. When several rows match, the JSON of the last one wins.
        Activity2 activity = new Activity2();
        try {

            Cursor cursor = this.database.query("tb_Activity", this.activityColumns, selection, null, null, 
                    null, null);

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    activity.fromJSONObject(new JSONObject(cursor.getString(1)));
                    activity.setPrimaryKey(cursor.getLong(0));
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return activity;
    }

    public void deleteActivities(JSONArray activityIds) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        int index;
        // optInt returns 0 for an entry that is not a number, so such an entry deletes rows with
        // activity id 0. All the deletes share one transaction.
        for(index = 0; index < activityIds.length(); ++index) {
            String selection = "int_ActivityID=" + activityIds.optInt(index);
            this.database.delete("tb_Activity", selection, null);
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public void clearActivities() {
        this.database.delete("tb_Activity", null, null);
    }

    public long saveDeviceInfos(List<DeviceRecord> devices) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        ContentValues values = null;
        long result = 0;
        // Always inserts, so saving a device that is already stored adds a second row with the
        // same MAC. The return is the last insert's row id, or 0 for an empty list.
        Iterator iterator = devices.iterator();
        while(iterator.hasNext()) {
            values = new ContentValues();
            Object next = iterator.next();
            DeviceRecord device = (DeviceRecord)next;
            values.put("obj_DeviceInfo", device.toJSONString());
            // The MAC goes into the text column that the single save and the deletes match on.
            values.put("text_DeviceInfo", device.getMacAddress());
            int committed = 0;
            if(device.isCommit()) {
                committed = 1;
            }

            // The commit flag is written to a column named int_StepGoalIsCommit, the same column
            // name that the mood and step goal tables use.
            values.put("int_StepGoalIsCommit", Integer.valueOf(committed));
            result = this.database.insert("tb_DeviceInfo", null, values);
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
        return result;
    }

    /**
     * Upserts by the macAddress argument, not by the device's own MAC, and writes that argument
     * into the key column. It returns the rows updated, or the insert row id when none was
     * updated.
     */
    public long saveDeviceInfo(DeviceRecord device, String macAddress) {
        ContentValues values = new ContentValues();
        values.put("obj_DeviceInfo", device.toJSONString());
        values.put("text_DeviceInfo", macAddress);
        int committed = 0;
        if(device.isCommit()) {
            committed = 1;
        }

        values.put("int_StepGoalIsCommit", Integer.valueOf(committed));
        // The MAC is bound as a parameter. String.valueOf turns a null MAC into the text null for
        // the match.
        long result = this.database.update("tb_DeviceInfo", values, "text_DeviceInfo=?", new String[] { String.valueOf(macAddress) });
        if(result == 0) {
            result = this.database.insert("tb_DeviceInfo", null, values);
        }

        return result;
    }

    public List<DeviceRecord> getDeviceInfos()
    {
        List<DeviceRecord> list = new ArrayList<DeviceRecord>();
        try {

            // Unordered. Here the row key is set before the JSON is parsed, the reverse of the
            // order used by the activity readers.
            Cursor cursor = this.database.query("tb_DeviceInfo", this.deviceInfoColumns, null, null, null, null, null);

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    DeviceRecord device = new DeviceRecord();
                    device.setPrimaryKey(cursor.getLong(0));
                    device.fromJSONObject(new JSONObject(cursor.getString(1)));
                    list.add(device);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public DeviceRecord getDeviceInfo(String deviceId) {
        ArrayList<DeviceRecord> matches = new ArrayList<DeviceRecord>();
        Iterator iterator = this.getDeviceInfos().iterator();
        while(iterator.hasNext()) {
            Object next = iterator.next();
            DeviceRecord device = (DeviceRecord)next;
            // Whatever the parameter is called, the match is on product line, using equals on the
            // stored value. The first match in table order is returned, or null when none matches.
            if(device.getProductLine().equals(deviceId)) {
                matches.add(device);
            }
        }

        return matches.size() > 0 ? (DeviceRecord)matches.get(0) : null;
    }

    /**
     * Deletes by the MAC of the first device whose product line equals deviceId and then returns
     * true, or returns false when none match. Other devices sharing that product line stay, while
     * every row carrying that MAC is deleted.
     */
    public boolean removeDeviceInfo(String deviceId) {
        boolean removed = false;
        Iterator iterator = this.getDeviceInfos().iterator();
        while(true) {
            if(!iterator.hasNext()) {
                return removed;
            }

            Object device = iterator.next();
            if(((DeviceRecord)device).getProductLine().equals(deviceId)) {
                this.deleteDeviceInfoByMac(((DeviceRecord)device).getMacAddress());
                break;
            }
        }
        removed = true;
        return removed;
    }

    public void deleteDeviceInfoByMac(String macAddress) {
        // Removes all rows with this MAC, so duplicates inserted by saveDeviceInfos go together.
        this.database.delete("tb_DeviceInfo", "text_DeviceInfo=?", new String[] { String.valueOf(macAddress) });
    }

    public void deleteDeviceInfos(ArrayList<DeviceRecord> devices) {
        // One delete per device, with no transaction, so each delete commits on its own.
        Iterator iterator = devices.iterator();
        while(iterator.hasNext()) {
            Object device = iterator.next();
            String macAddress = ((DeviceRecord)device).getMacAddress();
            this.database.delete("tb_DeviceInfo", "text_DeviceInfo=?", new String[] { String.valueOf(macAddress) });
        }
    }

    public void clearDeviceInfos()
    {
        this.database.delete("tb_DeviceInfo", null, null);
    }

    /**
     * Insert-only: records are never matched against existing rows, so saving the same weights
     * twice stores them twice. It returns the last insert row id, or 0 for an empty list.
     */
    public long saveWeightRecords(ArrayList<WeightRecord> records) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        long result = 0;
        Iterator iterator = records.iterator();
        while(iterator.hasNext()) {
            Object next = iterator.next();
            WeightRecord record = (WeightRecord)next;
            ContentValues values = new ContentValues();
            values.put("obj_WeightRecord", record.toJSONString());
            // The compare timestamp is the value that the range reads and deletes filter and sort
            // on.
            values.put("int_WeightRecord", Long.valueOf(record.getTimestampForCompare()));
            result = this.database.insert("tb_WeightRecord", null, values);
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
        return result;
    }

    public List<WeightRecord> getWeightRecords(long from, long to)
    {
        List<WeightRecord> list = new ArrayList<WeightRecord>();
        try {

            // BETWEEN includes both ends. from and to are longs, so the concatenated clause is
            // purely numeric. Results are oldest first.
            Cursor cursor = this.database.query("tb_WeightRecord", this.weightRecordColumns, "int_WeightRecord BETWEEN " + from + " AND " + to, null, null, 
                    null, "int_WeightRecord ASC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    WeightRecord record = new WeightRecord();
                    record.setPrimaryKey(cursor.getLong(0));
                    record.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(record);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public void deleteWeightRecords(long from, long to) {
        // Deletes by the same inclusive range that getWeightRecords reads.
        this.database.delete("tb_WeightRecord", "int_WeightRecord BETWEEN " + from + " AND " + to, null);
    }

    public void clearWeightRecords() {
        this.database.delete("tb_WeightRecord", null, null);
    }

    /**
     * Weight goals are stored as PressureRecord objects and upserted by their compare timestamp,
     * along with the goal's commit flag.
     */
    public void saveWeightGoals(ArrayList<PressureRecord> goals) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        Iterator iterator = goals.iterator();
        while(iterator.hasNext()) {
            Object next = iterator.next();
            PressureRecord goal = (PressureRecord)next;
            long timestamp = goal.getTimestampForCompare();
            ContentValues values = new ContentValues();
            values.put("obj_WeightGoal", goal.toJSONString());
            values.put("int_WeightGoal", Long.valueOf(timestamp));
            int committed = 0;
            if(goal.isCommit()) {
                committed = 1;
            }

            values.put("int_WeightGoalIsCommit", Integer.valueOf(committed));
            // The update count is only used to decide whether to insert; nothing is returned to
            // the caller.
            long updated = this.database.update("tb_WeightGoal", values, "int_WeightGoal=" + timestamp, null);
            if(updated == 0) {
                this.database.insert("tb_WeightGoal", null, values);
            }
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public PressureRecord getLatestWeightGoal(Date date)
    {
        PressureRecord goal = null;
        long time = date.getTime();
        try {

            // Takes the goal with the largest timestamp at or before date, comparing against
            // date's milliseconds directly. The result is null when no goal is that early.
            Cursor cursor = this.database.query("tb_WeightGoal", this.weightGoalColumns, "int_WeightGoal <= " + time, null, null, 
                    null, "int_WeightGoal DESC");

            if(cursor == null) {
                return goal;
            }

            // Only the first row of the descending order is read.
            if(cursor.moveToNext()) {
                goal = new PressureRecord();
                goal.setPrimaryKey(cursor.getLong(0));
                goal.fromJSON(new JSONObject(cursor.getString(1)));
            }

            cursor.close();
            return goal;
        }
        catch(Exception e) {}

        return goal;
    }

    public List<PressureRecord> getWeightGoals(long from, long to)
    {
        List<PressureRecord> list = new ArrayList<PressureRecord>();
        try {

            // Inclusive range, oldest first, with the same units as the timestamps written by
            // saveWeightGoals.
            Cursor cursor = this.database.query("tb_WeightGoal", this.weightGoalColumns, "int_WeightGoal BETWEEN " + from + " AND " + to, null, null, 
                    null, "int_WeightGoal ASC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    PressureRecord goal = new PressureRecord();
                    goal.setPrimaryKey(cursor.getLong(0));
                    goal.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(goal);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public void clearWeightGoals() {
        this.database.delete("tb_WeightGoal", null, null);
    }

    /**
     * Insert-only, like the weight save. The mood's committed state goes into the flag column that
     * getUnsyncedMoods filters on.
     */
    public long saveMoods(ArrayList<MoodRecord> moods) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        long result = 0;
        Iterator iterator = moods.iterator();
        while(iterator.hasNext()) {
            Object next = iterator.next();
            MoodRecord mood = (MoodRecord)next;
            ContentValues values = new ContentValues();
            values.put("obj_Mood", mood.toJSONString());
            values.put("int_Mood", Long.valueOf(mood.getTimestampForCompare()));
            int committed = 0;
            if(mood.isCommitted()) {
                committed = 1;
            }

            values.put("int_StepGoalIsCommit", Integer.valueOf(committed));
            result = this.database.insert("tb_Mood", null, values);
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
        return result;
    }

    public List<MoodRecord> getUnsyncedMoods()
    {
        List<MoodRecord> list = new ArrayList<MoodRecord>();
        try {

            // Returns only moods whose stored flag is 0, newest first.
            Cursor cursor = this.database.query("tb_Mood", this.moodColumns, "int_StepGoalIsCommit=0", null, 
                    null, null, "int_Mood DESC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    MoodRecord mood = new MoodRecord();
                    mood.setPrimaryKey(cursor.getLong(0));
                    mood.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(mood);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public List<MoodRecord> getMoods(long from, long to) {
        List<MoodRecord> list = new ArrayList<MoodRecord>();
        try {

            // Inclusive range, oldest first. getMoodRecord and findPreviousMood rely on this order
            // to take the last element as the latest mood.
            Cursor cursor = this.database.query("tb_Mood", this.moodColumns, "int_Mood BETWEEN " + from + " AND " + to, null, 
                    null, null, "int_Mood ASC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    MoodRecord mood = new MoodRecord();
                    mood.setPrimaryKey(cursor.getLong(0));
                    mood.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(mood);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public void deleteMoods(long from, long to) {
        this.database.delete("tb_Mood", "int_Mood BETWEEN " + from + " AND " + to, null);
    }

    public void clearMoods() {
        this.database.delete("tb_Mood", null, null);
    }

    /**
     * Insert-only; it returns the last insert row id, or 0 for an empty list.
     */
    public long saveBpms(ArrayList<BloodPressureRecord> records) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        long result = 0;
        Iterator iterator = records.iterator();
        while(iterator.hasNext()) {
            Object next = iterator.next();
            BloodPressureRecord record = (BloodPressureRecord)next;
            ContentValues values = new ContentValues();
            values.put("obj_BPM", record.toJSONString());
            values.put("int_BPM", Long.valueOf(record.getTimestampForCompare()));
            result = this.database.insert("tb_BPM", null, values);
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
        return result;
    }

    public int countBpms() {
        int count = 0;
        try {
        Cursor cursor = this.database.query("tb_BPM", this.bpmColumns, null, null, null, null, null);
        if(cursor != null) {
            cursor.moveToNext();
            // getCount gives the number of rows in the result wherever the cursor sits, so the
            // moveToNext before it does not change the count. An empty table or a failed query
            // gives 0.
            count = cursor.getCount();
            cursor.close();
        }
        }
        catch(Exception e) {}
        return count;
    }

    public List<BloodPressureRecord> getBpms(long from, long to)
    {
        List<BloodPressureRecord> list = new ArrayList<BloodPressureRecord>();
        try {

            Cursor cursor = this.database.query("tb_BPM", this.bpmColumns, "int_BPM BETWEEN " + from + " AND " + to, null, null, 
                    null, "int_BPM ASC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    BloodPressureRecord record = new BloodPressureRecord();
                    record.setPrimaryKey(cursor.getLong(0));
                    record.fromJSONObject(new JSONObject(cursor.getString(1)));
                    list.add(record);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public void deleteBpms(long from, long to) {
        this.database.delete("tb_BPM", "int_BPM BETWEEN " + from + " AND " + to, null);
    }

    public void clearBpms() {
        this.database.delete("tb_BPM", null, null);
    }

    /**
     * Each record is handed to saveSleepRecord inside one transaction.
     */
    public long saveSleepRecords(ArrayList<SleepRecord2> records) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        long result = 0;
        Iterator iterator = records.iterator();
        while(iterator.hasNext()) {
            Object record = iterator.next();
            long timestamp = ((SleepRecord2)record).getTimestampForCompare();
            int updated = this.saveSleepRecord(((SleepRecord2)record), timestamp);
            // result keeps the first nonzero update count and never sees insert ids. For records
            // [new, existing], the counts are 0 then 1, so the method returns 1.
            if(result == 0) {
                result = updated;
            }
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
        return result;
    }

    /**
     * Upserts by the timestamp passed in, which the caller supplies separately from the record. It
     * returns the update count, so 0 means an insert was attempted instead.
     */
    public int saveSleepRecord(SleepRecord2 record, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("obj_SleepRecord", record.toJSONString());
        values.put("int_SleepRecord", Long.valueOf(timestamp));
        String selection = "int_SleepRecord=" + timestamp;
        // When called on its own, outside saveSleepRecords, the update and any insert each commit
        // separately.
        int updated = this.database.update("tb_SleepRecord", values, selection, null);
        if(updated == 0) {
            this.database.insert("tb_SleepRecord", null, values);
        }

        return updated;
    }

    public List<SleepRecord2> getSleepRecords(long from, long to)
    {
        List<SleepRecord2> list = new ArrayList<SleepRecord2>();
        try {

            Cursor cursor = this.database.query("tb_SleepRecord", this.sleepRecordColumns, "int_SleepRecord BETWEEN " + from + " AND " + to, null, null, 
                    null, "int_SleepRecord ASC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    SleepRecord2 record = new SleepRecord2();
                    record.setPrimaryKey(cursor.getLong(0));
                    record.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(record);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public void deleteSleepRecords(long from, long to) {
        this.database.delete("tb_SleepRecord", "int_SleepRecord BETWEEN " + from + " AND " + to, null);
    }

    public void clearSleepRecords() {
        this.database.delete("tb_SleepRecord", null, null);
    }

    /**
     * Step records are keyed by timestamp and source name together, so the same time from two
     * sources gives two rows.
     */
    public long saveStepRecords(ArrayList<StepRecord3> records) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        long result = 0;
        Iterator iterator = records.iterator();
        while(iterator.hasNext()) {
            Object record = iterator.next();
            long timestamp = ((StepRecord3)record).getTimestampForCompare();
            String recordKey = ((StepRecord3)record).getSourceName();
            ContentValues values = new ContentValues();
            values.put("obj_StepRecord", ((StepRecord3)record).toJSONString());
            values.put("int_StepRecord", Long.valueOf(timestamp));
            values.put("txt_StepRecord", recordKey);
            // The timestamp is concatenated as a number and the source name is bound. A null
            // source becomes the text null in the match while the stored column gets a real NULL,
            // so such a record never matches and is inserted again on each save.
            result = this.database.update("tb_StepRecord", values, "int_StepRecord=" + timestamp + " AND txt_StepRecord=?", new String[] { String.valueOf(recordKey) });
            if(result == 0) {
                result = this.database.insert("tb_StepRecord", null, values);
            }
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
        return result;
    }

    public List<StepRecord3> getStepRecords(long from, long to)
    {
        List<StepRecord3> list = new ArrayList<StepRecord3>();
        try {

            Cursor cursor = this.database.query("tb_StepRecord", this.stepRecordColumns, "int_StepRecord BETWEEN " + from + " AND " + to, null, null, 
                    null, "int_StepRecord ASC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    StepRecord3 record = new StepRecord3();
                    record.setPrimaryKey(cursor.getLong(0));
                    record.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(record);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public void deleteStepRecords(long from, long to) {
        this.database.delete("tb_StepRecord", "int_StepRecord BETWEEN " + from + " AND " + to, null);
    }

    public void clearStepRecords() {
        this.database.delete("tb_StepRecord", null, null);
    }

    /**
     * Upserts each goal by its compare timestamp, which the step goal range and date readers treat
     * as seconds. It returns the last update count or insert id.
     */
    public long saveStepGoals(ArrayList<StepRecord2> goals) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        long result = 0;
        Iterator iterator = goals.iterator();
        while(iterator.hasNext()) {
            Object next = iterator.next();
            StepRecord2 goal = (StepRecord2)next;
            long timestamp = goal.getTimestampForCompare();
            ContentValues values = new ContentValues();
            values.put("obj_StepGoal", goal.toJSONString());
            values.put("int_StepGoal", Long.valueOf(timestamp));
            int committed = 0;
            if(goal.isCommitted()) {
                committed = 1;
            }

            values.put("int_StepGoalIsCommit", Integer.valueOf(committed));
            result = this.database.update("tb_StepGoal", values, "int_StepGoal=" + timestamp, null);
            if(result == 0) {
                result = this.database.insert("tb_StepGoal", null, values);
            }
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
        return result;
    }

    /**
     * Single-goal form of the same upsert, running outside any transaction.
     */
    public void saveStepGoal(StepRecord2 goal) {
        long timestamp = goal.getTimestampForCompare();
        ContentValues values = new ContentValues();
        values.put("obj_StepGoal", goal.toJSONString());
        values.put("int_StepGoal", Long.valueOf(timestamp));
        int committed = 0;
        if(goal.isCommitted()) {
            committed = 1;
        }

        values.put("int_StepGoalIsCommit", Integer.valueOf(committed));
        if(this.database.update("tb_StepGoal", values, "int_StepGoal=" + timestamp, null) == 0) {
            this.database.insert("tb_StepGoal", null, values);
        }
    }

    public List<StepRecord2> getUnsyncedStepGoals()
    {
        List<StepRecord2> list = new ArrayList<StepRecord2>();
        try {

            // Returns goals whose commit flag is 0, newest first.
            Cursor cursor = this.database.query("tb_StepGoal", this.stepGoalColumns, "int_StepGoalIsCommit=0", null, 
                    null, null, "int_StepGoal DESC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    StepRecord2 goal = new StepRecord2();
                    goal.setPrimaryKey(cursor.getLong(0));
                    goal.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(goal);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public StepRecord2 getLatestStepGoal()
    {
        StepRecord2 goal = null;
        try {

            // Reads the goal with the largest timestamp overall, or null when the table is empty.
            Cursor cursor = this.database.query("tb_StepGoal", this.stepGoalColumns, null, null, null, 
                    null, "int_StepGoal DESC");

            if(cursor == null) {
                return goal;
            }

            if(cursor.moveToNext()) {
                goal = new StepRecord2();
                goal.setPrimaryKey(cursor.getLong(0));
                goal.fromJSON(new JSONObject(cursor.getString(1)));
            }

            cursor.close();
            return goal;
        }
        catch(Exception e) {}

        return goal;
    }

    public StepRecord2 getStepGoalAt(Date date)
    {
        // Step goals are keyed in seconds, not milliseconds.
        long seconds = date.getTime() / 1000;
        StepRecord2 goal = null;
        try {

            // Example: a date at 90,500 ms becomes 90 s, and the goal with the highest key at or
            // below 90 is returned. Integer division drops the leftover 500 ms.
            Cursor cursor = this.database.query("tb_StepGoal", this.stepGoalColumns, "int_StepGoal <= " + seconds, null, 
                    null, null, "int_StepGoal DESC");

            if(cursor == null) {
                return goal;
            }

            if(cursor.moveToNext()) {
                goal = new StepRecord2();
                goal.setPrimaryKey(cursor.getLong(0));
                goal.fromJSON(new JSONObject(cursor.getString(1)));
            }
            cursor.close();
            return goal;
        }
        catch(Exception e) {
        }

        return goal;
    }

    public List<StepRecord2> getStepGoals(long from, long to)
    {
        List<StepRecord2> list = new ArrayList<StepRecord2>();
        try {

            // from and to arrive in milliseconds and are divided down to seconds to match the
            // stored keys. For example, 5,000 to 9,999 ms becomes 5 to 9 s, with both ends
            // included.
            Cursor cursor = this.database.query("tb_StepGoal", this.stepGoalColumns, "int_StepGoal BETWEEN " + from / 1000 + " AND " + to / 1000, null, null, 
                    null, "int_StepGoal ASC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    StepRecord2 goal = new StepRecord2();
                    goal.setPrimaryKey(cursor.getLong(0));
                    goal.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(goal);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public void deleteStepGoals(long from, long to) {
        // Takes milliseconds like getStepGoals and deletes the same range of seconds.
        this.database.delete("tb_StepGoal", "int_StepGoal BETWEEN " + from / 1000 + " AND " + to / 1000, null);
    }

    public void clearStepGoals() {
        this.database.delete("tb_StepGoal", null, null);
    }

    public void clearDailyReports() {
        // In this class, the daily report table is only read by getDailySummaries and emptied
        // here.
        this.database.delete("tb_DailyReport", null, null);
    }

    public void saveDrugInfo(ActivityType drugInfo) {
        // Drug infos are ActivityType objects upserted by drug name, so saves through this method
        // keep one row per name.
        String name = drugInfo.getDrugName();
        ContentValues values = new ContentValues();
        values.put("obj_DrugInfo", drugInfo.toJSONString());
        values.put("txt_DrugInfo", name);
        if(this.database.update("tb_DrugInfo", values, "txt_DrugInfo=?", new String[] { String.valueOf(name) }) == 0) {
            this.database.insert("tb_DrugInfo", null, values);
        }
    }

    public ActivityType getDrugInfo(String name) {
        ActivityType drugInfo = null;
        try {
            String selection = "txt_DrugInfo=?";
            // The name is bound as a parameter, and only the first matching row is read; null
            // comes back when nothing matches.
            Cursor cursor = this.database.query("tb_DrugInfo", this.drugInfoColumns, selection, new String[] { String.valueOf(name) }, null, null, null);

            if(cursor == null) {
                return drugInfo;
            }

            if(cursor.moveToNext()) {
                drugInfo = new ActivityType();
                drugInfo.setPrimaryKey(cursor.getLong(0));
                drugInfo.fromJSONObject(new JSONObject(cursor.getString(1)));
            }

            cursor.close();
            return drugInfo;
        }
        catch(Exception e) {}

        return drugInfo;
    }

    public List<ActivityType> getDrugInfos()
    {
        List<ActivityType> list = new ArrayList<ActivityType>();
        try {

            // Unordered; every stored drug info is returned, with the row key set before parsing.
            Cursor cursor = this.database.query("tb_DrugInfo", this.drugInfoColumns, null, null, null, null, null);

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    ActivityType drugInfo = new ActivityType();
                    drugInfo.setPrimaryKey(cursor.getLong(0));
                    drugInfo.fromJSONObject(new JSONObject(cursor.getString(1)));
                    list.add(drugInfo);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public void deleteDrugInfo(String name) {
        this.database.delete("tb_DrugInfo", "txt_DrugInfo=?", new String[] { String.valueOf(name) });
    }

    public void clearDrugInfos() {
        this.database.delete("tb_DrugInfo", null, null);
    }

    public void saveDrugReminderInfo(MedicationRecord reminder) {
        // Same name-keyed upsert as saveDrugInfo, applied to the reminder table.
        String name = reminder.getDrugName();
        ContentValues values = new ContentValues();
        values.put("obj_DrugReminderInfo", reminder.toJSONString());
        values.put("txt_DrugReminderInfo", name);
        if(this.database.update("tb_DrugReminderInfo", values, "txt_DrugReminderInfo=?", new String[] { String.valueOf(name) }) == 0) {
            this.database.insert("tb_DrugReminderInfo", null, values);
        }
    }

    public MedicationRecord getDrugReminderInfo(String name) {
        MedicationRecord reminder = null;
        try {
            String selection = "txt_DrugReminderInfo=?";
            // Looks up a reminder by drug name and reads only the first match, or returns null
            // when there is none.
            Cursor cursor = this.database.query("tb_DrugReminderInfo", this.drugReminderInfoColumns, selection, new String[] { String.valueOf(name) }, null, null, null);

            if(cursor == null) {
                return reminder;
            }

            if(cursor.moveToNext()) {
                reminder = new MedicationRecord();
                reminder.setPrimaryKey(cursor.getLong(0));
                reminder.fromJSON(new JSONObject(cursor.getString(1)));
            }

            cursor.close();
            return reminder;
        }
        catch(Exception e) {
        }

        return reminder;
    }

    public List<MedicationRecord> getDrugReminderInfos() {
        List<MedicationRecord> list = new ArrayList<MedicationRecord>();
        try {

            Cursor cursor = this.database.query("tb_DrugReminderInfo", this.drugReminderInfoColumns, null, null, 
                    null, null, null);

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    MedicationRecord reminder = new MedicationRecord();
                    reminder.setPrimaryKey(cursor.getLong(0));
                    reminder.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(reminder);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public void deleteDrugReminderInfo(String name) {
        this.database.delete("tb_DrugReminderInfo", "txt_DrugReminderInfo=?", new String[] { String.valueOf(name) });
    }

    public void clearDrugReminderInfos() {
        this.database.delete("tb_DrugReminderInfo", null, null);
    }

    /**
     * Upserts pulse readings by timestamp and source name, in the same way as the step records. It
     * returns the last update count or insert id.
     */
    public long savePulseRecords(ArrayList<HeartRateRecord2> records) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        long result = 0;
        Iterator iterator = records.iterator();
        while(iterator.hasNext()) {
            HeartRateRecord2 record = (HeartRateRecord2)iterator.next();
            String recordKey = record.getSourceName();
            long timestamp = record.getTimestampForCompare();
            ContentValues values = new ContentValues();
            values.put("obj_PulseRecord", record.toJSONString());
            values.put("int_PulseRecord", Long.valueOf(timestamp));
            values.put("txt_PulseRecord", recordKey);
            result = this.database.update("tb_PulseRecord", values, "int_PulseRecord=" + String.valueOf(timestamp) + " AND txt_PulseRecord=?", new String[] { String.valueOf(recordKey) });
            if(result == 0) {
                result = this.database.insert("tb_PulseRecord", null, values);
            }
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
        return result;
    }

    public List<HeartRateRecord2> getPulseRecords(long from, long to)
    {
        List<HeartRateRecord2> list = new ArrayList<HeartRateRecord2>();
        try {

            // Inclusive range of stored compare timestamps, oldest first.
            Cursor cursor = this.database.query("tb_PulseRecord", this.pulseRecordColumns, "int_PulseRecord BETWEEN " + from + " AND " + to, null, null, 
                    null, "int_PulseRecord ASC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    HeartRateRecord2 record = new HeartRateRecord2();
                    record.setPrimaryKey(cursor.getLong(0));
                    record.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(record);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public int countPulseRecords(){
        int count = 0;
        try {

            // Counts every pulse row with getCount, as countBpms does.
            Cursor cursor = this.database.query("tb_PulseRecord", this.pulseRecordColumns, null, null, 
                    null, null, null);

            if(cursor != null) {
                cursor.moveToNext();
                count = cursor.getCount();
                cursor.close();
            }
        }
        catch(Exception e) {}

        return count;
    }

    public void deletePulseRecords(long from, long to) {
        this.database.delete("tb_PulseRecord", "int_PulseRecord BETWEEN " + from + " AND " + to, null);
    }

    public void clearPulseRecords() {
        this.database.delete("tb_PulseRecord", null, null);
    }

    /**
     * Upserts SpO2 readings by timestamp and source name together. It returns the last update
     * count or insert id, or 0 for an empty list.
     */
    public long saveSpo2Records(ArrayList<OxygenRecord> records) {
        this.database.execSQL("PRAGMA synchronous=OFF");
        this.database.beginTransaction();
        long result = 0;
        Iterator iterator = records.iterator();
        while(iterator.hasNext()) {
            OxygenRecord record = (OxygenRecord)iterator.next();
            String recordKey = record.getSourceName();
            long timestamp = record.getTimestampForCompare();
            ContentValues values = new ContentValues();
            values.put("obj_SpO2Record", record.toJSONString());
            values.put("int_SpO2Record", Long.valueOf(timestamp));
            values.put("txt_SpO2Record", recordKey);
            result = this.database.update("tb_SpO2Record", values, "int_SpO2Record=" + String.valueOf(timestamp) + " AND txt_SpO2Record=?", new String[] { String.valueOf(recordKey) });
            if(result == 0) {
                result = this.database.insert("tb_SpO2Record", null, values);
            }
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.execSQL("PRAGMA synchronous=NORMAL");
        return result;
    }

    public List<OxygenRecord> getSpo2Records(long from, long to)
    {
        List<OxygenRecord> list = new ArrayList<OxygenRecord>();
        try {

            // Inclusive range of stored compare timestamps, oldest first.
            Cursor cursor = this.database.query("tb_SpO2Record", this.spo2RecordColumns, "int_SpO2Record BETWEEN " + from + " AND " + to, null, null, 
                    null, "int_SpO2Record ASC");

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    OxygenRecord record = new OxygenRecord();
                    record.setPrimaryKey(cursor.getLong(0));
                    record.fromJSON(new JSONObject(cursor.getString(1)));
                    list.add(record);
                }

                cursor.close();
            }
        }
        catch(Exception e) {}

        return list;
    }

    public int countSpo2Records(){
        int count = 0;
        try {

            // Counts every SpO2 row with getCount; 0 on an empty table or a failed query.
            Cursor cursor = this.database.query("tb_SpO2Record", this.spo2RecordColumns, null, null, 
                    null, null, null);

            if(cursor != null) {
                cursor.moveToNext();
                count = cursor.getCount();
                cursor.close();
            }
        }
        catch(Exception e) {}

        return count;
    }

    public void deleteSpo2Records(long from, long to) {
        this.database.delete("tb_SpO2Record", "int_SpO2Record BETWEEN " + from + " AND " + to, null);
    }

    public void clearSpo2Records() {
        this.database.delete("tb_SpO2Record", null, null);
    }

    // ---- the watch screens' look-ups ----

    private static long dayStart(Date date) {
        // Returns local midnight of the given day in milliseconds, using the default time zone
        // through Calendar.getInstance. Example: 14:30 on some day maps to 00:00:00.000 of that
        // same day.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The latest mood entered on the day of the given time, or null. */
    public MoodRecord getMoodRecord(Date date) {
        long from = dayStart(date);
        // The window runs from local midnight to one millisecond before a fixed 86,400,000 ms
        // later. Because getMoods sorts ascending, the last element is the day's latest mood.
        List<MoodRecord> moods = getMoods(from, from + 86400000L - 1);
        return moods.isEmpty() ? null : moods.get(moods.size() - 1);
    }

    /** The latest mood entered before the day of the given time, or null. */
    public MoodRecord findPreviousMood(Date date) {
        // The range runs from 0 to one millisecond before the day's midnight, so every mood on the
        // given day is excluded.
        List<MoodRecord> moods = getMoods(0, dayStart(date) - 1);
        return moods.isEmpty() ? null : moods.get(moods.size() - 1);
    }

    /** The latest weight measured up to the end of the day of the given time, or null. */
    public WeightRecord getWeightRecord(Date date) {
        // The range starts at 0 and ends at the last millisecond of the day, so when the day
        // itself has no weight, the latest one from an earlier day is returned.
        List<WeightRecord> weights = getWeightRecords(0, dayStart(date) + 86400000L - 1);
        return weights.isEmpty() ? null : weights.get(weights.size() - 1);
    }

    /** The daily reports (calories by kind) whose day starts between from and to (milliseconds). */
    public List<DailySummary> getDailySummaries(long from, long to) {
        List<DailySummary> list = new ArrayList<DailySummary>();
        // The bounds are bound as string arguments here rather than concatenated. The query runs
        // outside the try, so a failing query throws to the caller, while JSON failures below are
        // swallowed.
        Cursor cursor = this.database.query("tb_DailyReport", this.dailyReportColumns, "int_DailyReport BETWEEN ? AND ?",
                new String[] { String.valueOf(from), String.valueOf(to) }, null, null, "int_DailyReport ASC");
        try {
            while (cursor.moveToNext()) {
                // DailySummary.fromJSON builds each object from the JSON column alone; row keys
                // are not read.
                list.add(DailySummary.fromJSON(new JSONObject(cursor.getString(1))));
            }
        } catch (Exception e) {
        } finally {
            // The finally closes the cursor whether parsing finished or stopped at a bad row.
            cursor.close();
        }
        return list;
    }

    /** The stored activities, newest first, one row each of the query's item type. */
    public List<ActivityQuery> queryActivities(ActivityQuery query) {
        List<ActivityQuery> rows = new ArrayList<ActivityQuery>();
        // Every stored activity becomes one row carrying the query's item type. Nothing else in
        // the query filters the rows, and their order follows getActivities, newest first.
        for (Activity2 activity : getActivities()) {
            rows.add(new ActivityQuery(query.getItemType(), activity));
        }
        return rows;
    }
}
