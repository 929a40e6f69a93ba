/*
 * Holds one 20-sample sliding window from SleepAnalyzer.buildEpochs: the window's end time, how
 * many samples fall at or under each count threshold, and a sleep flag.
 */
package com.melridor.customizeclass;

import java.util.Date;

public class SleepEpoch {
    private Date timestamp = null;
    private int totalCount = 0;
    private int totalWearing = 0;
    /**
     * 1 while the window counts as worn under buildEpochs' hysteresis; detectSleepPeriods may
     * reset it to 0.
     */
    private int sleepFlag = 0;

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalWearing() {
        return totalWearing;
    }

    public void setTotalWearing(int totalWearing) {
        this.totalWearing = totalWearing;
    }

    public int getSleepFlag() {
        return sleepFlag;
    }

    public void setSleepFlag(int sleepFlag) {
        this.sleepFlag = sleepFlag;
    }
}
