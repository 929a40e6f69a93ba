/*
 * Base for band sync tasks: its doWork clears the reply state that subclasses check after each
 * send.
 */
package com.dramerel.aceband.ble.sync;

import com.dramerel.aceband.sdk.BleTaskListener;

/**
 * 同步任务的基类
 */
public abstract class BaseSyncTask extends BleTask {

	public BaseSyncTask(BleTaskListener listener) {
		super(listener);
	}

	/**
	 * 开始新的一次请求前清除上次的回包状态
	 */
	@Override
	public void doWork() {
		deviceResponded = false;
		receivedValue = null;
	}
}
