/*
 * Holds one pushed sport reading, with its time as text.
 */
package com.dramerel.aceband.ble.bean;

/**
 * 手环主动上报的运动数据
 */
public class BandSportData {
    public String time;
    public int steps;
    public int distance;
    public int calorie;
    public int sleep;
}
