/*
 * Holds one week's per-day steps, Monday first, plus a total.
 */
package com.dramerel.aceband.ble.database.entity;

/**
 * 本周(周一到周日)每天的步数
 */
public class WeekStepReport {
    /** 周一零点的时间戳(秒) */
    public int weekStart;
    public int[] daySteps = new int[7];
    public int totalSteps;
}
