/*
 * Mirrors one row of step_record: the constructor takes the eight columns in table order, and no
 * field changes afterwards. The span, its step count and the owning device and user come back
 * through getters.
 */
package com.dramerel.aceband.ble.database.entity;

/**
 * 一分钟的步数记录
 */
public class StepRecord {
    private String id;
    private String devId;
    /** 当天零点的时间戳(秒) */
    private int date;
    private int start_ts;
    private int end_ts;
    /**
     * Steps counted between start_ts and end_ts.
     */
    private int step;
    /** 0未上传，1已上传 */
    private int isSync;
    private String uid;

    public StepRecord(String id, String devId, int date, int start_ts, int end_ts, int step, int isSync, String uid) {
        this.id = id;
        this.devId = devId;
        this.date = date;
        this.start_ts = start_ts;
        this.end_ts = end_ts;
        this.step = step;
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

    public int getStep() {
        return step;
    }

    public String getUid() {
        return uid;
    }
}
