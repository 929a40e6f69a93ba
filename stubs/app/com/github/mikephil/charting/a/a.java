// Part of the small replacement for MPAndroidChart (not served): a bar chart's data (the 1.x name the watch flow uses).
package com.github.mikephil.charting.a;

import java.util.Collections;
import java.util.List;

public class a extends ChartData<b> {

    public a(List<String> xVals, b dataSet) {
        super(xVals, Collections.singletonList(dataSet));
    }

    public a(List<String> xVals, List<? extends b> dataSets) {
        super(xVals, dataSets);
    }
}
