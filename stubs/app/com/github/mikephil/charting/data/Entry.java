// Part of the small replacement for MPAndroidChart (not served): an entry, a value at an x index (2.2 API).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.m;

public class Entry extends m {

    public Entry(float val, int xIndex) {
        super(val, xIndex);
    }

    public float getVal() {
        return a();
    }

    public int getXIndex() {
        return f();
    }
}
