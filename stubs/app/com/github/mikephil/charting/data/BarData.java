// Part of the small replacement for MPAndroidChart (not served): a bar chart's data (2.2 API).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.a;
import com.github.mikephil.charting.a.b;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData extends a {

    public BarData(List<String> xVals, IBarDataSet dataSet) {
        super(xVals, (b) dataSet);
    }

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        super(xVals, barSets(dataSets));
    }

    /**
     * Each set must extend b or the cast throws; MPAndroidChart takes any IBarDataSet.
     */
    private static List<b> barSets(List<IBarDataSet> dataSets) {
        List<b> sets = new ArrayList<b>();
        for (IBarDataSet set : dataSets) {
            sets.add((b) set);
        }
        return sets;
    }
}
