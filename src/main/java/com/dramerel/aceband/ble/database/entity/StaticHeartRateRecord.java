/*
 * Mirrors one row of static_heart_rate, one user's resting heart rate for a day. Only the id is
 * set at construction; date and sheart stay 0, uid null and isSync 0 until their setters run.
 */
package com.dramerel.aceband.ble.database.entity;

/**
 * 每天的静息心率
 */
public class StaticHeartRateRecord {
    private String id;
    private int date;
    private int sheart;
    private String uid;
    private int isSync;

    public StaticHeartRateRecord(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public int getSheart() {
        return sheart;
    }

    public void setSheart(int sheart) {
        this.sheart = sheart;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getIsSync() {
        return isSync;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }
}
