// Part of the small replacement for MPAndroidChart (not served): a bar data set as the 2.2 API takes it.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
