/*
 * Carries one heart-rate sample between heart_rate_record rows and callers; the constructor takes
 * the columns in table order and no field changes afterwards.
 */
package com.dramerel.aceband.ble.database.entity;

/**
 * 心率采样，datatime为当天的秒数，stamps为Unix时间戳
 */
public class HeartRateRecord {
    private String id;
    private String devId;
    /**
     * Day key, matched exactly when loading a day's samples.
     */
    private int date;
    private int datatime;
    private int heart;
    /**
     * HeartRateRecordOp ignores this on save and stores 0 for every sample.
     */
    private int isSync;
    private String uid;
    private int stamps;

    public HeartRateRecord(String id, String devId, int date, int datatime, int heart, int isSync, String uid, int stamps) {
        this.id = id;
        this.devId = devId;
        this.date = date;
        this.datatime = datatime;
        this.heart = heart;
        this.isSync = isSync;
        this.uid = uid;
        this.stamps = stamps;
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

    public int getDatatime() {
        return datatime;
    }

    public int getHeart() {
        return heart;
    }

    public String getUid() {
        return uid;
    }

    public int getStamps() {
        return stamps;
    }
}
