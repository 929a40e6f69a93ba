// Part of the small replacement for MPAndroidChart (not served): what every data set keeps, its entries, label and colours.
package com.github.mikephil.charting.a;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet {

    protected ArrayList<m> yVals = new ArrayList<m>();
    protected String label;
    protected ArrayList<Integer> colors = new ArrayList<Integer>();
    protected boolean drawValues = true;
    protected int valueTextColor = Color.BLACK;
    protected float yMin;
    protected float yMax;

    protected DataSet(List<? extends m> yVals, String label) {
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
        replaceEntries(yVals);
    }

    protected void replaceEntries(List<? extends m> entries) {
        yVals = new ArrayList<m>();
        if (entries != null) {
            yVals.addAll(entries);
        }
        calcMinMax();
    }

    void calcMinMax() {
        yMin = 0;
        yMax = 0;
        for (int i = 0; i < yVals.size(); i++) {
            float v = yVals.get(i).a();
            if (i == 0 || v < yMin) yMin = v;
            if (i == 0 || v > yMax) yMax = v;
        }
    }

    /** The entries. */
    public ArrayList<m> i() {
        return yVals;
    }

    /** The smallest value. */
    public float k() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }

    /** The colour of the entry at this position; the colours repeat when there are fewer of them. */
    public int f(int index) {
        return colors.get(index % colors.size());
    }

    /** Sets the colours, one per entry in turn. */
    public void a(int[] colors) {
        this.colors = new ArrayList<Integer>();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    /** Sets one colour for every entry. */
    public void e(int color) {
        colors = new ArrayList<Integer>();
        colors.add(color);
    }

    /** The entry at this x index, or null. */
    public m getEntryForXIndex(int xIndex) {
        for (m e : yVals) {
            if (e.f() == xIndex) return e;
        }
        return null;
    }

    /** The value at this x index, or NaN where there is none. */
    public float c(int xIndex) {
        m e = getEntryForXIndex(xIndex);
        return e == null ? Float.NaN : e.a();
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
