package com.melridor.run.general.ble;

/**
 * The 110i sync service as the detail screen holds it: setting the handler starts a sync, which
 * tells the handler when it ends.
 */
public class BleSyncHelper extends RunSyncServiceFor110i.LocalBinder {
	public static class SyncHelper {
		public interface PostSyncHandler {
			void handleSyncDone(boolean allowShare);
		}
	}

	private final RunSyncServiceFor110i service;

	public BleSyncHelper(RunSyncServiceFor110i service) {
		this.service = service;
	}

	@Override
	public BleSyncHelper getService() {
		return this;
	}

	public void setPostSyncHandler(final SyncHelper.PostSyncHandler handler) {
		service.syncLogger = new SyncLogger() {
			@Override
			public void log(String step, int total, int index, int max, int value) {
				// Sharing is allowed only when the sync completes with at least one activity
				// (total > 0). Other steps are ignored.
				if ("Sync Complete".equals(step))
					handler.handleSyncDone(total > 0);
				else if ("Sync Failed".equals(step))
					handler.handleSyncDone(false);
			}
		};
		// The flag is set before the cookie refresh, which starts the sync.
		service.syncInProgress = true;
		service.refreshAuthCookie();
	}

	/** Off: the watch's activities are not marked as synced. */
	public void setSyncEnabled(boolean enabled) {
		service.transmitEnabled = enabled;
	}
}
