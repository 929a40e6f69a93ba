// Part of the small replacement for MPAndroidChart (not served): a line chart's data (2.2 API).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.n;
import com.github.mikephil.charting.a.o;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData extends n {

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        super(xVals, lineSets(dataSets));
    }

    private static List<o> lineSets(List<ILineDataSet> dataSets) {
        List<o> sets = new ArrayList<o>();
        for (ILineDataSet set : dataSets) {
            sets.add((o) set);
        }
        return sets;
    }
}
