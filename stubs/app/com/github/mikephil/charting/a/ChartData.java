// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.a;

import java.util.ArrayList;
import java.util.List;

/** The x labels and series of a chart. */
public abstract class ChartData<S extends DataSet<?>> {
    final List<String> xVals;
    final List<S> dataSets;

    ChartData(List<String> xVals, List<S> dataSets) {
        this.xVals = new ArrayList<String>(xVals);
        this.dataSets = new ArrayList<S>(dataSets);
    }

    /** getXValCount */
    public int c() {
        return xVals.size();
    }

    /** getYValCount: the entries of all series */
    public int l() {
        int n = 0;
        for (S s : dataSets) n += s.entries.size();
        return n;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<S> getDataSets() {
        return dataSets;
    }
}
