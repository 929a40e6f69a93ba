/*
 * Sorts heart-rate records in ascending order of heart value by subtracting one value from the
 * other; a negative result places lhs first.
 */
package com.dramerel.aceband.ble.sync;

import com.dramerel.aceband.ble.database.entity.HeartRateRecord;

import java.util.Comparator;

/**
 * 按心率值从低到高排序
 */
class HeartRateRecordComparator implements Comparator<HeartRateRecord> {

	final HeartRateSyncTask task;

	HeartRateRecordComparator(HeartRateSyncTask task) {
		this.task = task;
	}

	@Override
	public int compare(HeartRateRecord lhs, HeartRateRecord rhs) {
		return lhs.getHeart() - rhs.getHeart();
	}
}
