/*
 * Holds one pushed heart-rate reading with its time as text.
 */
package com.dramerel.aceband.ble.bean;

/**
 * 手环主动上报的心率
 */
public class BandHearate {
    public String time;
    public int heartRateCount;
}
