// Part of the small replacement for MPAndroidChart (not served): a line data set as the 2.2 API hands it out.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    /** The entry at this position in the data set. */
    Entry getEntryForIndex(int index);
}
