/*
 * Passes the given result string unchanged to the listener's onSuccess on the handler thread, when
 * a listener is set.
 */
package com.dramerel.aceband.ble.sync;

class SuccessNotifyRunnable implements Runnable {

	final BleTask task;
	final String data;

	SuccessNotifyRunnable(BleTask task, String data) {
		this.task = task;
		this.data = data;
	}

	@Override
	public void run() {
		if(task.listener != null) {
			task.listener.onSuccess(data);
		}
	}

}
