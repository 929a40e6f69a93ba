// Part of the small replacement for MPAndroidChart (not served): a bar's entry (2.2 API).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.c;

public class BarEntry extends c {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
