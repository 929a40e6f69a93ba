// Part of the small replacement for MPAndroidChart (not served): a highlight, an x index in a data set (2.2 API).
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.utils.b_2;

public class Highlight extends b_2 {

    public Highlight(int xIndex, int dataSetIndex) {
        super(xIndex, dataSetIndex);
    }

    public int getXIndex() {
        return b();
    }
}
