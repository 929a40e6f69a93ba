/*
 * Tracks a step and sleep sync by watching outgoing requests: each request whose first byte is
 * 0x10 posts a progress value, and the first one with a nonzero byte 1, or success if it comes
 * first, posts the today-complete callback once.
 */
package com.dramerel.aceband.ble.sync;

import com.dramerel.aceband.sdk.BleSyncProgressListener;

/**
 * 同步步数和睡眠：按天请求运动包(今天在先)，每请求一天报告一次进度，
 * 今天的数据收完后回调syctodayDataOver
 */
public class SportSleepSyncTask extends SportDataSyncTask {

	static final int DAYS = 7;
	private final BleSyncProgressListener progressListener;
	private boolean todayOver;

	public SportSleepSyncTask(BleSyncProgressListener listener) {
		super(listener);
		progressListener = listener;
	}

	@Override
	public void sendData(byte[] data) {
		if (data[0] == 0x10) {
			if (data[1] != 0) {
				notifyTodayOver();
			}
			// With DAYS 7, byte 1 of 2 gives 3*100/7 = 42, and byte 1 of 6 gives 100, capped to 99
			// so that only notifySuccess reports 100.
			final int progress = Math.min(99, (data[1] + 1) * 100 / DAYS);
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressListener.progress(progress);
				}
			});
		}
		super.sendData(data);
	}

	@Override
	public void notifySuccess(String result) {
		notifyTodayOver();
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressListener.progress(100);
			}
		});
		super.notifySuccess(result);
	}

	private void notifyTodayOver() {
		// The todayOver flag makes the callback fire at most once per task, whichever path reaches
		// it first.
		if (todayOver) {
			return;
		}
		todayOver = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressListener.syctodayDataOver();
			}
		});
	}
}
