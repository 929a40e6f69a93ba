// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.a;

import java.util.ArrayList;

/** LineData. */
public class n extends ChartData<o> {
    public n(ArrayList<String> xVals, ArrayList<o> dataSets) {
        super(xVals, dataSets);
    }
}
