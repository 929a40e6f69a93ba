/*
 * Holds one week's per-day deep and light sleep minutes; arrays run Monday (0) to Sunday (6).
 */
package com.dramerel.aceband.ble.database.entity;

/**
 * 本周(周一到周日)每天的深睡和浅睡分钟数
 */
public class WeekSleepReport {
    /** 周一零点的时间戳(秒) */
    public int weekStart;
    public int[] dayDeepMinutes = new int[7];
    public int[] dayLightMinutes = new int[7];
}
