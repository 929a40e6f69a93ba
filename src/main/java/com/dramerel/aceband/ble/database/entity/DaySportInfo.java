/*
 * Holds one day's totals: sleep in minutes and steps.
 */
package com.dramerel.aceband.ble.database.entity;

public class DaySportInfo {
    public int totalSleepTimeInMinutes;
    public int totalSteps;
}
