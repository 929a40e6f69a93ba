package com.melridor.run.general.ui.model;

import com.melridor.health.Activity2;
import com.melridor.run.general.common.ActivityItemType;

/** A query for stored activities; the store answers with one ActivityQuery per activity found. */
public class ActivityQuery {
	private ActivityItemType itemType;
	private Activity2 activity;

	/**
	 * With this constructor, activity stays null for good because it has no setter. Only itemType
	 * can be set later.
	 */
	public ActivityQuery() {}

	public ActivityQuery(ActivityItemType itemType, Activity2 activity) {
		this.itemType = itemType;
		this.activity = activity;
	}

	public void setItemType(ActivityItemType itemType) {
		this.itemType = itemType;
	}

	public ActivityItemType getItemType() {
		return itemType;
	}

	public Activity2 getActivity() {
		return activity;
	}
}
