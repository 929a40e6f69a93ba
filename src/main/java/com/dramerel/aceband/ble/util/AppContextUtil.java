/*
 * Keeps the Application passed to init in a static field; getInstance returns null until init has
 * run.
 */
package com.dramerel.aceband.ble.util;

import android.app.Application;
import android.content.Context;

/**
 * 保存应用的Context，供SDK内部使用
 */
public class AppContextUtil {
    private static Context context;

    public static void init(Application application) {
        context = application;
    }

    public static Context getInstance() {
        return context;
    }
}
