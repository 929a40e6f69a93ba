package com.melridor.run.general.util;

/** Metric-to-imperial factors. */
public enum UnitFactors {
	/** kilograms to pounds */
	weight(2.2046226f);

	/**
	 * Multiply kilograms by factor to get pounds: 70 kg × 2.2046226 ≈ 154.32 lb.
	 */
	public final float factor;

	UnitFactors(float factor) {
		this.factor = factor;
	}
}
