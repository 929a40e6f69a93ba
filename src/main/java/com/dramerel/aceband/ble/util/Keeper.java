/*
 * Stores the bound band's MAC address and name in a private SharedPreferences file; the reads
 * return "" when nothing is saved, and clear removes both entries.
 */
package com.dramerel.aceband.ble.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存绑定的手环
 */
public class Keeper {
    static final String PREFS = "aceband_bind_device";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveBindDevice(Context context, String mac, String name) {
        // commit writes to disk before returning, so the value is saved when this call ends, at
        // the cost of blocking the calling thread.
        prefs(context).edit().putString("mac", mac).putString("name", name).commit();
    }

    public static void clearBindDevice(Context context) {
        prefs(context).edit().clear().commit();
    }

    public static String getBindDeviceMacAddress(Context context) {
        return prefs(context).getString("mac", "");
    }

    public static String getBindDeviceName(Context context) {
        return prefs(context).getString("name", "");
    }

    /**
     * 设备编号：绑定手环的MAC地址去掉分隔符，未绑定时为""
     */
    public static String getDevId(Context context) {
        // A MAC address with colon separators becomes its twelve hex digits.
        return getBindDeviceMacAddress(context).replace(":", "");
    }
}
