/*
 * Formats phone and band timestamps as "yyyy-MM-dd HH:mm:ss" strings, with band times read as
 * already shifted by the time zone offset, and checks whether a stored heart rate sync time falls
 * on the current local day.
 */
package com.dramerel.aceband.ble.util;

import com.dramerel.aceband.ble.net.PrefUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {
    /**
     * 时区偏移(秒)，手环时间戳 = Unix时间戳 + timeOffSet
     */
    public static int timeOffSet;

    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getCurrentTimeString() {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date());
    }

    public static String getCurretnDateTime() {
        return getCurrentTimeString();
    }

    /**
     * Unix时间戳(秒)转为本地时间
     */
    public static String getTimeStringByUnitStamp(int timestamp) {
        // timestamp * 1000L widens to long before multiplying, so seconds past about 2147483 still
        // give a correct millisecond value.
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date(timestamp * 1000L));
    }

    /**
     * 手环时间戳已含时区偏移，按UTC格式化即为手环的本地时间
     */
    public static String getTimeStringByDeviceTimeStamp(int timestamp) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The & 0xffffffffL mask reads the int as unsigned, so band timestamps above 2^31 - 1 stay
        // positive instead of turning into dates before 1970.
        return format.format(new Date((timestamp & 0xffffffffL) * 1000L));
    }

    public static String getDateTimeByTimeStamp(int timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timestamp * 1000L));
    }

    /**
     * 上次同步心率是否在今天
     */
    public static boolean lastSyncTimeIsToday() {
        // The default of 0 means no sync was ever stored, which is earlier than any midnight and
        // so gives false.
        long last = (Long) PrefUtil.readPreference("last_sync_hearate_in_systemmills", 0L);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Compares against today's local midnight: a sync at 23:59 yesterday gives false, one at
        // 00:00 today gives true.
        return last >= calendar.getTimeInMillis();
    }
}
