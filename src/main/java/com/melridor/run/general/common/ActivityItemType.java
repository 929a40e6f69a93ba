package com.melridor.run.general.common;

/** What an activity query returns: the activities' summaries. */
public enum ActivityItemType {
	Summary
}
