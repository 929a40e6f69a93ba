/*
 * Reports failure: when a listener is set, it gets onFailed with a BaseResponse carrying the
 * stored error code, serialized to JSON by Gson.
 */
package com.dramerel.aceband.ble.sync;

import com.google.gson.Gson;
import com.dramerel.aceband.ble.bean.BaseResponse;

class FailedNotifyRunnable implements Runnable {

	final BleTask task;
	
	final int code;
	
	FailedNotifyRunnable(BleTask task, int code) {
		this.task = task;
		this.code = code;
	}
	
	@Override
	public void run() {
		if(task.listener != null) {
			BaseResponse result = new BaseResponse();
			result.code = code;
			Gson builder = new Gson();
			task.listener.onFailed(builder.toJson(result));
		}
	}
}
