// Part of the small replacement for MPAndroidChart (not served): the legend; the plain charts draw none, it only keeps its switch.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
