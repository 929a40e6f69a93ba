// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.a;

import java.util.ArrayList;
import java.util.Collections;

/** BarData. */
public class a_2 extends ChartData<b_2> {
    public a_2(ArrayList<String> xVals, b_2 dataSet) {
        super(xVals, Collections.singletonList(dataSet));
    }
}
