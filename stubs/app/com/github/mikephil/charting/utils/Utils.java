// Part of the small replacement for MPAndroidChart (not served): the library's helpers that callers use.
package com.github.mikephil.charting.utils;

import android.os.Build;

public abstract class Utils {

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
