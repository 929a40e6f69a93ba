/*
 * Holds one day's sleep summary as carried in QueryDaySleepInfoRecord. The begin and end of the
 * record, deep and light totals and the wake-up time are fixed at construction; the average heart
 * rate is set afterwards.
 */
package com.dramerel.aceband.ble.database.entity;

/**
 * 一天的睡眠统计，时间为Unix时间戳(秒)，时长为分钟
 */
public class DaySleepInfo {
    private int recordBeginTime;
    private int recordEndTime;
    private int deepDuration;
    private int lightDuration;
    private int morningWakeUpTime;
    /**
     * Stays 0 until setAvgHeartRate is called.
     */
    private int avgHeartRate;

    public DaySleepInfo(int recordBeginTime, int recordEndTime, int deepDuration, int lightDuration, int morningWakeUpTime) {
        this.recordBeginTime = recordBeginTime;
        this.recordEndTime = recordEndTime;
        this.deepDuration = deepDuration;
        this.lightDuration = lightDuration;
        this.morningWakeUpTime = morningWakeUpTime;
    }

    public int getRecordBeginTime() {
        return recordBeginTime;
    }

    public int getRecordEndTime() {
        return recordEndTime;
    }

    public int getDeepDuration() {
        return deepDuration;
    }

    public int getLightDuration() {
        return lightDuration;
    }

    public int getMorningWakeUpTime() {
        return morningWakeUpTime;
    }

    public void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }
}
