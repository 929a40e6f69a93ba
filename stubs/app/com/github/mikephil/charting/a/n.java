// Part of the small replacement for MPAndroidChart (not served): a line chart's data (the 1.x name the watch flow and LineChart use).
package com.github.mikephil.charting.a;

import java.util.List;

public class n extends ChartData<o> {

    public n(List<String> xVals, List<? extends o> dataSets) {
        super(xVals, dataSets);
    }
}
