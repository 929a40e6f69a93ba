/*
 * Logs BLE messages at debug level under Debug's shared tag, and other messages at info level
 * under a tag the caller gives.
 */
package com.dramerel.aceband.ble.util;

import android.util.Log;

/**
 * 蓝牙通讯日志
 */
public class DebugUtil {
    public static void logBle(String msg) {
        Log.d(Debug.TAG, msg);
    }

    public static void LogI(String tag, String msg) {
        Log.i(tag, msg);
    }
}
