package com.melridor.run.general.ble;

/**
 * Where a watch sync service reports its progress: the step ("UpdateNmea", "markRunActivity",
 * "uploadActivitiesToCloud", "Sync Complete", "Sync Failed"), the activity count and index, and a
 * progress maximum and value (on "Sync Failed" the value is the failed step's SyncState ordinal).
 */
public interface SyncLogger {
	/**
	 * Steps are matched by exact string, so the step names must stay as listed.
	 */
	void log(String step, int total, int index, int max, int value);
}
