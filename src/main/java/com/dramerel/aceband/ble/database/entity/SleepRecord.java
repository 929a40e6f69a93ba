/*
 * Mirrors one row of sleep_record: the constructor takes the eight columns in table order, and no
 * field changes afterwards. The span, its quality and the owning device and user come back through
 * getters.
 */
package com.dramerel.aceband.ble.database.entity;

/**
 * 一段睡眠记录，quality: 1浅睡，2深睡，3清醒
 */
public class SleepRecord {
    private String id;
    private String devId;
    private int date;
    private int start_ts;
    private int end_ts;
    /**
     * Stored as given; the constructor checks no range.
     */
    private int quality;
    private int isSync;
    private String uid;

    public SleepRecord(String id, String devId, int date, int start_ts, int end_ts, int quality, int isSync, String uid) {
        this.id = id;
        this.devId = devId;
        this.date = date;
        this.start_ts = start_ts;
        this.end_ts = end_ts;
        this.quality = quality;
        this.isSync = isSync;
        this.uid = uid;
    }

    public String getId() {
        return id;
    }

    public String getDevId() {
        return devId;
    }

    public int getDate() {
        return date;
    }

    public int getStart_ts() {
        return start_ts;
    }

    public int getEnd_ts() {
        return end_ts;
    }

    public int getQuality() {
        return quality;
    }

    public String getUid() {
        return uid;
    }
}
