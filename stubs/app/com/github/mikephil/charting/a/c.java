// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.a;

/** BarEntry. */
public class c extends m {
    public c(float val, int xIndex) {
        super(val, xIndex);
    }
}
