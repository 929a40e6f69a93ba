// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.utils;

/** XLabelPosition. */
public enum l {
    TOP, BOTTOM, BOTH_SIDED
}
