// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.a;

import java.util.ArrayList;
import java.util.List;

/** The entries of one series and its colours. */
public abstract class DataSet<E extends m> {
    final List<E> entries;
    final String label;
    int[] colors = { 0xff20bec6 };

    DataSet(List<E> entries, String label) {
        this.entries = new ArrayList<E>(entries);
        this.label = label;
    }

    public List<E> getEntries() {
        return entries;
    }

    public int[] getColors() {
        return colors;
    }
}
