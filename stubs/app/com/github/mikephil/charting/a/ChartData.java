// Part of the small replacement for MPAndroidChart (not served): the data a chart shows, its x labels and data sets.
package com.github.mikephil.charting.a;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<S extends DataSet> {

    protected List<String> xVals;
    protected ArrayList<S> dataSets;
    private float yMin;
    private float yMax;
    private int yValCount;

    protected ChartData(List<String> xVals, List<? extends S> sets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = new ArrayList<S>();
        if (sets != null) {
            dataSets.addAll(sets);
        }
        calcMinMax();
    }

    private void calcMinMax() {
        yValCount = 0;
        boolean first = true;
        for (S set : dataSets) {
            set.calcMinMax();
            yValCount += set.i().size();
            if (set.i().isEmpty()) continue;
            if (first || set.k() < yMin) yMin = set.k();
            if (first || set.getYMax() > yMax) yMax = set.getYMax();
            first = false;
        }
        if (first) {
            yMin = 0;
            yMax = 0;
        }
    }

    /** The number of data sets. */
    public int c() {
        return dataSets.size();
    }

    /** The number of x values. */
    public int l() {
        return xVals.size();
    }

    /** The number of entries over all data sets. */
    public int h() {
        return yValCount;
    }

    /** The data set at this position. */
    public S a(int index) {
        return dataSets.get(index);
    }

    /** The data sets. */
    public ArrayList<S> k() {
        return dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }

    public int getDataSetCount() {
        return c();
    }

    public int getXValCount() {
        return l();
    }

    /** Whether the values of every data set are drawn. */
    public void setDrawValues(boolean enabled) {
        for (S set : dataSets) {
            set.setDrawValues(enabled);
        }
    }

    public S getDataSetByIndex(int index) {
        return a(index);
    }

    public ArrayList<S> getDataSets() {
        return dataSets;
    }

    public void setXVals(List<String> xVals) {
        this.xVals = xVals;
    }

    /** Recomputes the value range after the entries changed. */
    public void notifyDataChanged() {
        calcMinMax();
    }
}
