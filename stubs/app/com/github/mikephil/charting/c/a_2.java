// Part of the small replacement for MPAndroidChart (not served): told when a value on a chart is selected, by touch or by a(b_2) (the 1.x name the watch flow uses).
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.a.m;

public interface a_2 {

    /** The entry selected and its data set's position. */
    void a(m e, int dataSetIndex);
}
