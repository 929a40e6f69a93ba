// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.utils;

/** Where the x labels are drawn. */
public class XLabels {
    private l position = l.TOP;

    /** setPosition */
    public void a(l position) {
        this.position = position;
    }

    public l getPosition() {
        return position;
    }
}
