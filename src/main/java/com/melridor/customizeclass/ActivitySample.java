/*
 * Holds one minute of wearable activity, its start time, movement count and wearing bit, as built
 * by SleepAnalyzer.parseSamples and read by its analysis steps.
 */
package com.melridor.customizeclass;

import java.util.Date;

public class ActivitySample {
    private Date timestamp = null;
    private int count = 0;
    private int wearing = 0;

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getWearing() {
        return wearing;
    }

    public void setWearing(int wearing) {
        this.wearing = wearing;
    }
}
