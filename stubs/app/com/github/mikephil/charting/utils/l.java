// Part of the small replacement for MPAndroidChart (not served): where the x labels stand (the 1.x name the watch flow uses).
package com.github.mikephil.charting.utils;

public enum l {
    BOTTOM
}
