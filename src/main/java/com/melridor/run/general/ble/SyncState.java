package com.melridor.run.general.ble;

/**
 * The steps of a watch sync; a failure reports the ordinal of the step it stopped at. The last
 * three are the 820i's EPO (satellite data) transfer.
 */
public enum SyncState {
	/**
	 * Failures report ordinal(), so reordering or inserting constants changes the reported
	 * numbers. New steps belong at the end.
	 */
	Initial, GetCookie, GetTotalActivityRecords, GetActivitySummary, GetActivityLap, GetTotalActivityNmeaRrcords,
	GetActivityNmeaData, GetDeviceFirmwareVersion, SetStepGoal, StartActivityTransmission, MarkRunActivity,
	StopActivityTransmission, UploadToCloud, BroadCast, fetchNewDataFromCloud, DeviceSyncError, CloudSyncError, End,
	startSendingEPOData, sendEPOData, stopSendingEPOData
}
