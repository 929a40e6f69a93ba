/*
 * Holds one blood pressure reading (diastolic, systolic, pulse, irregular-heartbeat value, level
 * text and time) with commit, delete and modify flags. toJSONString and fromJSONObject round-trip
 * every field with the time as epoch milliseconds, while toUploadJSON sends only the measurement
 * values with a formatted time. The time is kept twice, as a Date and as a long used for
 * comparison, and setTimestamp keeps the two in step.
 */
package com.melridor.health;

import com.melridor.contract.MelridorUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BloodPressureRecord {
    private long primaryKey;

    private int gid = 0;
    private int diastolic = 0;
    private int systolic = 0;
    private int pulse = 0;
    private int irregularHeartbeat = 0;
    /**
     * Defaults to "none", but fromJSONObject reads a missing bpLevel key as an empty string.
     */
    private String bpLevel = "none";
    private Date timestamp = new Date();
    /**
     * Initialised from the timestamp field declared just above it, so both start at construction
     * time; this relies on timestamp being declared first.
     */
    private long timestampForCompare = timestamp.getTime();
    private boolean isCommit = false;
    private boolean isDelete = false;
    private boolean isModify = false;

    public BloodPressureRecord() {

    }

    public String toJSONString() {
        JSONObject js = new JSONObject();
        try {
            js.put("primaryKey", primaryKey);
            js.put("gid", this.gid);
            js.put("diastolic", this.diastolic);
            js.put("systolic", this.systolic);
            js.put("pulse", this.pulse);
            js.put("ihb", this.irregularHeartbeat);
            js.put("bpLevel", this.bpLevel);
            js.put("timestamp", timestamp.getTime());
            js.put("timestampForCompare", this.timestampForCompare);
            js.put("isCommit", isCommit);
            js.put("isDelete", isDelete);
            js.put("isModify", this.isModify);
        } catch (JSONException e) {
        }
        return js.toString();
    }

    /**
     * Omits primaryKey, gid and the flags; the time goes out as text in the pattern yyyy-MM-dd
     * HH:mm:ss from MelridorUtils.formatDate, and irregularHeartbeat goes under the short key ihb.
     */
    public JSONObject toUploadJSON() {
        JSONObject js = new JSONObject();
        try {
            js.put("timestamp", MelridorUtils.formatDate(timestamp, "yyyy-MM-dd HH:mm:ss"));
            js.put("diastolic", diastolic);
            js.put("systolic", systolic);
            js.put("pulse", pulse);
            js.put("ihb", irregularHeartbeat);
            js.put("bpLevel", bpLevel);
        } catch (JSONException ignored) {
        }
        return js;
    }

    public void fromJSONObject (JSONObject js) {
        this.primaryKey = js.optLong("primaryKey");
        this.gid = js.optInt("gid");
        this.diastolic = js.optInt("diastolic");
        this.systolic = js.optInt("systolic");
        this.pulse = js.optInt("pulse");
        this.irregularHeartbeat = js.optInt("ihb");
        this.bpLevel = js.optString("bpLevel");
        // timestamp and timestampForCompare are read from separate keys, so they disagree if the
        // stored JSON does; a missing timestamp becomes the epoch, new Date(0).
        this.timestamp = new Date(js.optLong("timestamp"));
        this.timestampForCompare = js.optLong("timestampForCompare");
        this.isCommit = js.optBoolean("isCommit");
        this.isDelete = js.optBoolean("isDelete");
        this.isModify = js.optBoolean("isModify");
    }

    public void setPrimaryKey(long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic (int diastolic) {
        this.diastolic = diastolic;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public void setIrregularHeartbeat(int irregularHeartbeat) {
        this.irregularHeartbeat = irregularHeartbeat;
    }

    public void setBpLevel(String bpLevel) {
        this.bpLevel = bpLevel;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * A null Date throws NullPointerException at getTime after the field has already been set to
     * null.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        this.timestampForCompare = (this.timestamp.getTime());
    }

    public long getTimestampForCompare() {
        return this.timestampForCompare;
    }

    public void setCommit(boolean commit) {
        isCommit = commit;
    }
}
