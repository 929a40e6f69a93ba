package com.melridor.run.general.ble;

import android.os.Binder;

/** The 820i sync service as the detail screen holds it: a sync reports its progress and end to the logger given. */
public class BleSyncController extends Binder {
	private final RunSyncServiceFor820i service;

	public BleSyncController(RunSyncServiceFor820i service) {
		this.service = service;
	}

	public void sync(SyncLogger logger) {
		service.syncReporter = logger;
		// The receiver is registered before the cookie request, so the watch's reply to that
		// request is heard.
		service.registerReceiver(service.receiver, RunSyncServiceFor820i.createActionFilter());
		service.requestCookie();
	}

	/** Off: the watch's activities are not marked as synced. */
	public void setDebugMode(boolean enabled) {
		service.markEnabled = enabled;
	}
}
