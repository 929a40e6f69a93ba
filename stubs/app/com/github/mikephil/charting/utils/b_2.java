// Part of the small replacement for MPAndroidChart (not served): a highlight, an x index in a data set (the 1.x name the watch flow uses).
package com.github.mikephil.charting.utils;

public class b_2 {

    private final int xIndex;
    private final int dataSetIndex;

    public b_2(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    /** The data set's position. */
    public int a() {
        return dataSetIndex;
    }

    /** The x index. */
    public int b() {
        return xIndex;
    }
}
