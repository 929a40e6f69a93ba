// Part of the small replacement for MPAndroidChart (not served): a bar's entry (the 1.x name the watch flow uses).
package com.github.mikephil.charting.a;

public class c extends m {

    public c(float val, int xIndex) {
        super(val, xIndex);
    }
}
