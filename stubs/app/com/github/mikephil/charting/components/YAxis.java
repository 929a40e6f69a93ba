// Part of the small replacement for MPAndroidChart (not served): a y axis, its labels and the bounds it starts from.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private int labelCount = 6;
    private float zeroLineWidth = 0f;
    private boolean customMin = false;
    private float minValue;

    /** The number of labels; this replacement always spaces them evenly from bottom to top. */
    public void setLabelCount(int count, boolean force) {
        // MPAndroidChart honours force; this stub ignores it.
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /** The width of the line drawn at the value 0; 0 (the default) draws none. */
    public void setZeroLineWidth(float width) {
        zeroLineWidth = width;
    }

    public float getZeroLineWidth() {
        return zeroLineWidth;
    }

    public void setAxisMinValue(float min) {
        customMin = true;
        minValue = min;
    }

    public boolean hasAxisMinValue() {
        return customMin;
    }

    public float getAxisMinValue() {
        return minValue;
    }
}
