/*
 * Thin wrappers over android.util.Log: logBle writes at debug level under the fixed tag, the other
 * two methods under the caller's tag.
 */
package com.dramerel.aceband.ble.util;

import android.util.Log;

/**
 * SDK的日志
 */
public class Debug {
    static final String TAG = "AceBandSdk";

    public static void logBle(String msg) {
        Log.d(TAG, msg);
    }

    public static void logBleByTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logV(String tag, String msg) {
        Log.v(tag, msg);
    }
}
