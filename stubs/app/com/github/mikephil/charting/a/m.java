// Part of the small replacement for MPAndroidChart (not served): an entry, a value at an x index (the 1.x name the watch flow uses).
package com.github.mikephil.charting.a;

public class m {

    private final float val;
    private final int xIndex;

    public m(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    /** The value. */
    public float a() {
        return val;
    }

    /** The x index. */
    public int f() {
        return xIndex;
    }
}
