/*
 * Reports completion: when a listener is set, it gets onSuccess with a BaseResponse whose code is
 * 0, serialized to JSON by Gson.
 */
package com.dramerel.aceband.ble.sync;

import com.google.gson.Gson;
import com.dramerel.aceband.ble.bean.BaseResponse;

class DoneNotifyRunnable implements Runnable {
	
	final BleTask task;
	
	
	DoneNotifyRunnable(BleTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if(task.listener != null) {
			BaseResponse result = new BaseResponse();
			result.code = 0;
			Gson builder = new Gson();
			task.listener.onSuccess(builder.toJson(result));
		}
	}
}
