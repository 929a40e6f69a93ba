/*
 * Wraps the private "aceband_sdk" SharedPreferences file with reads and writes that pick the
 * method from the value's type. It also records when the band's clock was last checked, so that
 * check comes due at most once per day.
 */
package com.dramerel.aceband.ble.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.dramerel.aceband.ble.util.AppContextUtil;

/**
 * SDK的配置存储
 */
public class PrefUtil {
    static final String PREFS = "aceband_sdk";
    /** 手环时间的校准间隔 */
    static final long CHECK_DEVICE_TIME_MARGIN = 24 * 60 * 60 * 1000L;

    static SharedPreferences prefs() {
        return AppContextUtil.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 按默认值的类型读取，默认值为null时按字符串读取
     */
    public static Object readPreference(String key, Object defValue) {
        SharedPreferences sp = prefs();
        // The getter is chosen by the default's class: readPreference("u_id", "") reads a String,
        // and readPreference(k, 0L) reads a long. A value stored under another type makes
        // SharedPreferences throw ClassCastException.
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        }
        // A null default, or any type not matched above, falls through to getString. A non-String
        // default fails the cast.
        return sp.getString(key, (String) defValue);
    }

    public static void writePreference(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Other types are stored as their toString text. A null value is passed as a null
            // string, which SharedPreferences treats as removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();
    }

    /**
     * 距上次校准手环时间超过一天时需要校准，并记下本次校准时间
     */
    public static boolean isNeedCheckDeviceTime() {
        // The cast works because a Long default selects getLong. Before the first check the value
        // is 0, so the first call always reports that a check is due.
        long last = (Long) readPreference("last_check_device_time_in_systemmills", 0L);
        long now = System.currentTimeMillis();
        // Example: a last check 25 hours ago gives 90,000,000 ms, which is more than 86,400,000,
        // so the result is true. The new time is saved before returning, so a check that later
        // fails still counts as done. A clock set back gives a negative gap and false.
        if (now - last > CHECK_DEVICE_TIME_MARGIN) {
            writePreference("last_check_device_time_in_systemmills", now);
            return true;
        }
        return false;
    }
}
