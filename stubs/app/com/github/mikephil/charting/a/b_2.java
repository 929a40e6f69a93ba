// Part of the small replacement for MPAndroidChart (not served): the bar data set under the second name MyDailyActivity uses.
package com.github.mikephil.charting.a;

import java.util.List;

public class b_2 extends b {

    public b_2(List<? extends c> yVals, String label) {
        super(yVals, label);
    }
}
