// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.a;

import java.util.ArrayList;

/** BarDataSet. */
public class b_2 extends DataSet<c> {
    private float barSpacePercent = 15f;
    private int highlightAlpha = 120;

    public b_2(ArrayList<c> entries, String label) {
        super(entries, label);
    }

    /** setColors */
    public void a(int[] colors) {
        this.colors = colors;
    }

    /** setBarSpacePercent */
    public void a(float percent) {
        barSpacePercent = percent;
    }

    /** setHighLightAlpha */
    public void a(int alpha) {
        highlightAlpha = alpha;
    }

    public float getBarSpacePercent() {
        return barSpacePercent;
    }
}
