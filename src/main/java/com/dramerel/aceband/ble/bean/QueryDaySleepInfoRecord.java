/*
 * Pairs one day's sleep summary with a raw list of sleep records.
 */
package com.dramerel.aceband.ble.bean;

import com.dramerel.aceband.ble.database.entity.DaySleepInfo;

import java.util.List;

public class QueryDaySleepInfoRecord {
    public DaySleepInfo daySleepInfo;
    public List sleepRecords;
}
