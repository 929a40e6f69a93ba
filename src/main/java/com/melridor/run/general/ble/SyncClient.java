package com.melridor.run.general.ble;

import android.os.Binder;

/** The X-PRO sync service as the detail screen holds it: a sync reports its progress and end to the logger given. */
public class SyncClient extends Binder {
	private final RunSyncServiceForX_Pro service;

	public SyncClient(RunSyncServiceForX_Pro service) {
		this.service = service;
	}

	public void start(SyncLogger logger) {
		service.syncLogger = logger;
		// The logger and flag are set before the cookie request, because that request starts the
		// sync that reports to them.
		service.syncInProgress = true;
		service.requestAuthCookie();
	}

	/** Off: the watch's activities are not marked as synced. */
	public void setLogging(boolean enabled) {
		service.markingEnabled = enabled;
	}
}
