// Part of the small replacement for MPAndroidChart (not served): a bar data set (the 1.x name the watch flow uses).
package com.github.mikephil.charting.a;

import android.graphics.Color;

import java.util.List;

public class b extends DataSet {

    /** The share of each x slot left free between bars, 0..1. */
    protected float barSpace = 0.15f;
    protected int barShadowColor = Color.rgb(215, 215, 215);

    public b(List<? extends c> yVals, String label) {
        super(yVals, label);
    }

    /** Sets the space between bars, in percent of a slot. */
    public void a(float percent) {
        barSpace = percent / 100f;
    }

    /** Sets the colour of the shadow drawn behind each bar. */
    public void a(int color) {
        barShadowColor = color;
    }

    public float getBarSpace() {
        return barSpace;
    }

    public int getBarShadowColor() {
        return barShadowColor;
    }
}
