/*
 * Holds three period totals, each zero until its setter runs; distance is a double while the
 * activity and calorie counts are ints.
 */
package com.melridor.run.general.ui.model;

/** A period's activity totals as the cloud reports them. */
public class ActivitySummary {
	private int totalActivities;
	private double totalDistance;
	private int totalCalories;

	public void setTotalActivities(int totalActivities) {
		this.totalActivities = totalActivities;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setTotalCalories(int totalCalories) {
		this.totalCalories = totalCalories;
	}
}
