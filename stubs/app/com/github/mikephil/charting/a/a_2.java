// Part of the small replacement for MPAndroidChart (not served): the bar chart data under the second name MyDailyActivity uses.
package com.github.mikephil.charting.a;

import java.util.List;

public class a_2 extends a {

    public a_2(List<String> xVals, b dataSet) {
        super(xVals, dataSet);
    }
}
