// Part of the small replacement for MPAndroidChart (not served): a bar data set (2.2 API).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.b;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends b implements IBarDataSet {

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setBarSpacePercent(float percent) {
        a(percent);
    }

    public void setBarShadowColor(int color) {
        a(color);
    }

    public void setColors(int[] colors) {
        a(colors);
    }
}
