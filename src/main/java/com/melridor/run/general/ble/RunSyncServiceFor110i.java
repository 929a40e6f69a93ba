/*
 * Runs one sync of a watch over BLE as a state machine. Most request methods write a command frame
 * (0, the command, the sequence byte, then arguments) and arm a timeout, and BleStateReceiver
 * handles each reply by storing its data and calling the next request. After the auth token
 * arrives, the watch is asked to start transmission, step records are read, then the activity
 * list, and for each activity its summary, laps and track points. The firmware version and step
 * goal follow, then every activity is marked and transmission stopped. The cloud phase then runs
 * through AuthHandler: step records, each activity, the broadcast, then a fetch from the first of
 * the month. syncState, the index fields and both lists are shared by all steps, and the timeout
 * tasks resend or end the sync when the watch stays silent.
 */
package com.melridor.run.general.ble;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.run.general.common.CloudClient;
import com.melridor.health.DeviceRecord;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.run.general.model.WatchActivity;
import com.melridor.run.general.notification.NotificationListenerForRUN;
import com.melridor.run.general.ui.data.ActivityData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.io.GetFreeSpace;

public class RunSyncServiceFor110i extends Service{
	
	/**
	 * Third byte of every command frame this class writes.
	 */
	protected static byte sequence = 0;
	
	/**
	 * The receiver acts only on the disconnect, discover-failed and data actions; battery and RSSI
	 * intents fail its data-action check and return.
	 */
	private static IntentFilter createIntentFilter() {
		
		final IntentFilter filter = new IntentFilter();
		
        filter.addAction("ACTION_DISCONNECT_110I");
        filter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I");
        
        filter.addAction("ACTION_DATA_AVAILABLE_110i");
        filter.addAction("ACTION_BATTERY_DATA_110i");
        
        filter.addAction("ACTION_GET_RSSI_110I");
        
        return filter;
    }

	@Override
	public IBinder onBind(Intent intent) {
		// The service is attached before the connection may be initialized, and the receiver is
		// registered before the binder is returned, so replies to commands sent through the helper
		// are received.
		BleConnection.instance.attach(this);
		freeSpacePath = GetFreeSpace.getPath_with_EnoughSpace(0L, this);

		if(BleConnection.instance.connection == null)
			BleConnection.instance.initialize();
		
		registerReceiver(bleReceiver, createIntentFilter());
		
		return new BleSyncHelper(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		try{
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// that case is ignored so unbinding still completes.
		unregisterReceiver(bleReceiver);
		}catch(IllegalArgumentException e){
			
		}
		return super.onUnbind(intent);
	}

	SyncLogger syncLogger;
	
	JSONArray cloudData = new JSONArray(); 
	
	private final int maxRetries = 3;
	/**
	 * Resend limit for record timeouts, while maxAttempts below caps track-point resends; both
	 * count into the shared retryAttempts.
	 */
	private final int retryLimit = 5;

	int nmeaIndex = 0;

	private final int maxAttempts = 5;

	int subIndex = 0;

	int totalRecords = 0;

	/**
	 * The receiver and the cloud error path compare ordinals, so the declaration order of
	 * SyncState constants decides which replies and disconnects are still acted on.
	 */
	SyncState syncState = SyncState.Initial;

	Handler commandHandler = new Handler();
	final Runnable commandTimeoutTask = new CommandTimeoutTask(this);
		
	/**
	 * Shared by both resend timeouts and reset to 0 when the record total (68) and a track count
	 * (55) arrive.
	 */
	int retryAttempts = 0;
	boolean busy = false;
	int statusCode = 0;
	String statusText = "";
	Handler nmeaHandler = new Handler();
	Runnable nmeaTask = new NmeaTimeoutTask(this);
	
	Handler recordHandler = new Handler();
	Runnable recordTimeoutTask = new RecordTimeoutTask(this);

	Handler timeoutHandler = new Handler();
	Runnable syncTimeoutTask = new SyncTimeoutTask(this);
	
	StringBuilder logBuilder = null;

	boolean ready = false;

	int lastIndex = -1;

	ArrayList<WatchActivity> summaries = new ArrayList<WatchActivity>();
	ArrayList<StepRecord3> pendingRecords = new ArrayList<StepRecord3>();

	int summaryIndex = 0;

	private int uploadIndex = 0;

	private int markIndex = 0;

	private BroadcastReceiver bleReceiver = new BleStateReceiver(this);

	private AccountManagerCallback<Bundle> authCallback = new AuthCallback(this);
	Handler authHandler = new AuthHandler(this);

	// Decodes a little-endian activity record received from the watch.
	private ActivityData parseRecord(byte[] record) {
		
		// Fields read: byte 0 type, 1..4 time, 5..8 steps, 9..12 calories, 13..16 distance, 25..28
		// speed, 29..32 duration, each little-endian; bytes 17..24 are not read, and a record
		// shorter than 33 bytes throws ArrayIndexOutOfBoundsException.
		int type = record[0] & 0x000000ff;
		
		byte[] time = new byte[4];
		for (int i = 0; i < time.length; i++) {
			time[i] = record[1 + i];
		}

		byte[] steps = new byte[4];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = record[1 + 4 + i];
		}

		byte[] calories = new byte[4];
		for (int i = 0; i < calories.length; i++) {
			calories[i] = record[1 + 4 + 4 + i];
		}

		byte[] distance = new byte[4];
		for (int i = 0; i < distance.length; i++) {
			distance[i] = record[1 + 4 + 4 + 4 + i];
		}
		
		byte[] speed = new byte[4];
		for (int i = 0; i < speed.length; i++) {
			speed[i] = record[1 + 4 + 4 + 4 + 4 + 4 + 4 + i];
		}
		
		byte[] duration = new byte[4];
		for (int i = 0; i < duration.length; i++) {
			duration[i] = record[1 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + i];
		}
		
		byte status = record[30];
		ActivityData activity = new ActivityData();
		// The int seconds are multiplied by 1000L, so the product is a long and cannot overflow;
		// 1,000,000 s becomes 1,000,000,000 ms.
		activity.setStartTime(ActivityRepository.formatDate(new Date(ByteBuffer.wrap(time).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L)));
		activity.setDistance(String.valueOf(ByteBuffer.wrap(distance).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
		activity.setSteps(String.valueOf(ByteBuffer.wrap(steps).order(ByteOrder.LITTLE_ENDIAN).getInt()));
		activity.setCalories(String.valueOf(ByteBuffer.wrap(calories).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
		activity.setSpeed(String.valueOf(ByteBuffer.wrap(speed).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
		activity.setDuration(String.valueOf(ByteBuffer.wrap(duration).order(ByteOrder.LITTLE_ENDIAN).getInt()));
		activity.setType(String.valueOf(type));
		activity.setStatus(String.valueOf(status));
		return activity;
	}

	final void requestActivityList() {
		summaries.clear();
		// The list is cleared first, so a repeated list request never leaves stale summaries.
		byte[] bytes = new byte[] { 0, 48, sequence };
		BleConnection.instance.write(bytes);
		timeoutHandler.postDelayed(syncTimeoutTask, 1000);
	}

	final void startSummaryTransfer() {
		// With no activities, the per-activity steps are skipped and the sync goes straight to the
		// firmware version.
		if (summaries.size() == 0) {	
			syncState = SyncState.GetDeviceFirmwareVersion;
			requestFirmwareVersion();
		}
		else {
			// Begin transfer
			syncState = SyncState.GetActivitySummary;
			summaryIndex = 0;
			sendSummaryRequest(ActivityRepository.toIdBytes(summaries.get(summaryIndex).getId()));
		}
	}

	private void sendSummaryRequest(byte[] ids) {
		// The frame is 7 bytes: a 3-byte header plus the id at 3..6, so toIdBytes must yield at
		// most 4 bytes.
		byte[] bytes = new byte[7];
		bytes[0] = 0;
		bytes[1] = 50;
		bytes[2] = sequence;
		for (int i = 0; i < ids.length; i++)
			bytes[3 + i] = ids[i];
		BleConnection.instance.write(bytes);
		timeoutHandler.postDelayed(syncTimeoutTask, 1000);
	}

	final void startLapTransfer() {
		// Type 4 skips the lap request and asks for the track-point count directly; other types
		// reach the count after their laps end (reply 53, item 7).
		if (summaries.get(summaryIndex).getType() == 4) {
			requestNmeaRecordCount();
		}
		else {
			syncState = SyncState.GetActivityLap;
			sendLapRequest(ActivityRepository.toIdBytes(summaries.get(summaryIndex).getId()));
		}
	}

	private void sendLapRequest(byte[] ids) {
		byte[] bytes = new byte[7];
		bytes[0] = 0;
		bytes[1] = 52;
		bytes[2] = sequence;
		for (int i = 0; i < ids.length; i++)
			bytes[3 + i] = ids[i];
		BleConnection.instance.write(bytes);
		timeoutHandler.postDelayed(syncTimeoutTask, 1000);
	}

	final void requestNmeaRecordCount() {
		syncState = SyncState.GetTotalActivityNmeaRrcords;
		sendNmeaCountRequest(ActivityRepository.toIdBytes(summaries.get(summaryIndex).getId()));
	}

	private void sendNmeaCountRequest(byte[] ids) {
		byte[] bytes = new byte[7];
		bytes[0] = 0;
		bytes[1] = 54;
		bytes[2] = sequence;
		for (int i = 0; i < ids.length; i++)
			bytes[3 + i] = ids[i];
		BleConnection.instance.write(bytes);
		// This request waits 30 s before the sync fails, instead of the 1 s used elsewhere.
		timeoutHandler.postDelayed(syncTimeoutTask, 30000);
	}

	final void requestNmeaData() {
		syncState = SyncState.GetActivityNmeaData;
		if (summaries.get(summaryIndex).getNmeaCount() != 0)
			sendNmeaChunk(ActivityRepository.toIdBytes(summaries.get(summaryIndex).getId()), 0, summaries.get(summaryIndex).getNmeaCount());
		else
			nextSummary();
	}

	final void sendNmeaChunk(byte[] ids, int offset, int length) {
		// Every post of nmeaTask is preceded by a removal, so at most one track timeout is queued.
		nmeaHandler.removeCallbacks(nmeaTask);
		syncLogger.log("UpdateNmea", summaries.size(), summaryIndex + 1, length, 0);
		nmeaIndex = 0;
		byte[] bytes = new byte[19];
		bytes[0] = 0;
		bytes[1] = 60;
		bytes[2] = sequence;
		for (int i = 0; i < ids.length; i++)
			bytes[3 + i] = ids[i];
		// The offset field carries three times the point offset; with 50 points already held it is
		// 150.
		byte[] byteOffset = ActivityRepository.intToBytes(offset * 3, ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < byteOffset.length; i++)
			bytes[3 + 4 + i] = byteOffset[i];
		// The length field is the full track count minus one, whatever the offset; a count of 200
		// sends 199.
		byte[] byteLength = ActivityRepository.intToBytes(length - 1, ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < byteLength.length; i++)
			bytes[3 + 4 + 4 + i] = byteLength[i];
		bytes[15] = 5;
		bytes[16] = 0;
		bytes[17] = 3;
		bytes[18] = 0;
		// The timeout is armed even when nothing is written, so a write lost while disconnected is
		// retried by NmeaTimeoutTask.
		if (BleConnection.instance.isConnected())
			BleConnection.instance.write(bytes);
		nmeaHandler.postDelayed(nmeaTask, 1000);
	}

	final void nextSummary() {
		// After the last activity the sync moves on to the firmware version request.
		summaryIndex++;
		if (summaries.size() > summaryIndex) {
			syncState = SyncState.GetActivitySummary;
			sendSummaryRequest(ActivityRepository.toIdBytes(summaries.get(summaryIndex).getId()));
		}
		else {
			syncState = SyncState.GetDeviceFirmwareVersion;
			requestFirmwareVersion();
		}
	}

	final void requestDailySummary() {
		totalRecords = 0;
		byte[] bytes = new byte[] { 0, 67, sequence };
		BleConnection.instance.write(bytes);
		timeoutHandler.postDelayed(syncTimeoutTask, 1000);
	}

	private void requestActivityRecords(final int index) {
		// With no records to read, the sync skips to the activity list.
		if (totalRecords == 0) {	
			syncState = SyncState.GetTotalActivityRecords;
			requestActivityList();
		}
		else {
			// Any pending record timeout is dropped before the request is re-sent with a fresh
			// one.
			recordHandler.removeCallbacks(recordTimeoutTask);
		
			subIndex = 0;
			byte[] bytes = new byte[8];
			bytes[0] = 0;
			bytes[1] = 69;
			bytes[2] = sequence;
			// Bytes 3..4 hold the start index and 5..6 the record total, both as short values; a
			// resend after 12 of 40 records asks from 12 with total 40.
			byte[] bIndex = ActivityRepository.shortToBytes(index, ByteOrder.LITTLE_ENDIAN);
			bytes[3] = bIndex[0];
			bytes[4] = bIndex[1];
			byte[] bCount = ActivityRepository.shortToBytes(totalRecords, ByteOrder.LITTLE_ENDIAN);
			bytes[5] = bCount[0];
			bytes[6] = bCount[1];
			bytes[7] = 5;
			BleConnection.instance.write(bytes);
			recordHandler.postDelayed(recordTimeoutTask, 1000);
		}
	}

	private void requestFirmwareVersion() {
		
		byte[] bytes = new byte[] { 0, 13, sequence, 1 };
		
		BleConnection.instance.write(bytes);
		
		timeoutHandler.postDelayed(syncTimeoutTask, 1000);
	}

	final void startSetStepGoal() {
		syncState = SyncState.SetStepGoal;
		sendStepGoal();
	}

	private void sendStepGoal() {
		byte[] bytes = new byte[8];
		bytes[0] = 0;
		bytes[1] = 17;
		bytes[2] = sequence;
		bytes[3] = 3;

		// Default 10000 when no goal is stored; values are clamped to 1000..20000, so 25000 is
		// sent as 20000 and 500 as 1000.
		int steps = 10000;
		StepRecord2 goal = ActivityRepository.DeviceStore.getLatestStepGoal();
		if (goal != null)
			steps = goal.getGoal();

		if (steps > 20000)
			steps = 20000;
		if (steps < 1000)
			steps = 1000;

		byte[] bStep = ActivityRepository.intToBytes(steps, ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < bStep.length; i++)
			bytes[4 + i] = bStep[i];
		BleConnection.instance.write(bytes);
		timeoutHandler.postDelayed(syncTimeoutTask, 1000);
	}

	final void processPendingRecords() {
		triggerUploadCheck();
	}

	final void startTransmission() {
		syncState = SyncState.StartActivityTransmission;
		sendStartTransmission();
	}

	private void sendStartTransmission() {
		byte[] bytes = new byte[] { 0, 56, sequence };
		BleConnection.instance.write(bytes);
		timeoutHandler.postDelayed(syncTimeoutTask, 1000);
	}

	private void sendStopTransmission() {
		byte[] bytes = new byte[] { 0, 62, sequence };
		BleConnection.instance.write(bytes);
		timeoutHandler.postDelayed(syncTimeoutTask, 1000);
	}

	private void sendEndOfTransfer() {
		byte[] bytes = new byte[] { 0, 73, sequence };
		BleConnection.instance.write(bytes);
		timeoutHandler.postDelayed(syncTimeoutTask, 1000);
	}

	final void startMarkingRunActivities() {
		// With nothing to mark, the sync goes directly to stopping transmission.
		if (summaries.size() == 0) {
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();
		}
		else {
			// Begin procedure
			syncState = SyncState.MarkRunActivity;
			markIndex = 0;
			sendMarkRunActivity(ActivityRepository.toIdBytes(summaries.get(markIndex).getId()));
		}
	}

	boolean transmitEnabled = true;
	
	private void sendMarkRunActivity(byte[] ids) {
		// With transmitEnabled false, marking is replaced by the stop request.
		if(transmitEnabled){
			syncLogger.log("markRunActivity", summaries.size(), markIndex + 1 , summaries.size() * 2, summaries.size() + markIndex + 1);
			byte[] bytes = new byte[7];
			bytes[0] = 0;
			bytes[1] = 65;
			bytes[2] = sequence;
			for (int i = 0; i < ids.length; i++)
				bytes[3 + i] = ids[i];
			BleConnection.instance.write(bytes);
			timeoutHandler.postDelayed(syncTimeoutTask, 1000);
		}else{
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();
		}
	}

	final void nextMarkRunActivity() {
	
		markIndex++;
		if (summaries.size() > markIndex) {
		
			sendMarkRunActivity(ActivityRepository.toIdBytes(summaries.get(markIndex).getId()));
		} else {
		
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();
		}
	}

	final void requestDeviceStatus() {
		byte[] bytes = new byte[] { 0, 64, sequence };
		BleConnection.instance.write(bytes);
		timeoutHandler.postDelayed(syncTimeoutTask, 1000);
	}

	final void sendStatusQuery() {
		byte[] bytes = new byte[] { 0, 64, sequence };
		BleConnection.instance.write(bytes);
	}

	final void sendStatusQueryNoWait() {
		byte[] bytes = new byte[] { 0, 64, sequence };
		BleConnection.instance.write(bytes);
	}

	final void handleDeviceSyncError() {
		// The failing step's ordinal is taken before the state is overwritten, so the log names
		// the step that failed.
		int prev = syncState.ordinal();
		syncState = SyncState.DeviceSyncError;
		syncInProgress = false;
		// These timers are cancelled so that none of them calls this method again after the
		// failure.
		timeoutHandler.removeCallbacks(syncTimeoutTask);
		commandHandler.removeCallbacks(commandTimeoutTask);
		nmeaHandler.removeCallbacks(nmeaTask);
		syncLogger.log("Sync Failed", 0, 0, 0, prev);
	}

	final void onSyncComplete() {
		syncState = SyncState.End;
		syncLogger.log("Sync Complete", summaries.size(), summaries.size(), 0, 0);
		// NotificationListenerForRUN.connect110i(false) is called once the state is End.
		NotificationListenerForRUN.connect110i(false);
	}

	/* cloud */
	boolean syncInProgress = false;

	private void uploadActivitiesToCloud() {
		syncLogger.log("uploadActivitiesToCloud",0, 0, 0, 0);
		
		// Body shape: {"inputData":[{"gid", "memberID":1, "sourceName", "data":[each pending
		// record]}]}.
		JSONObject jObject = new JSONObject();
		JSONArray jArray = new JSONArray();
		JSONObject json = new JSONObject();
		try {
			json.put("gid", Integer.valueOf(AppConfig.userId));
			json.put("memberID", 1);
			JSONArray jsonArray = new JSONArray();
			String sourceName = null;
			for (StepRecord3 pending : pendingRecords) {
				if (sourceName == null)
					sourceName = pending.getSourceName();
				jsonArray.put(pending.toFormattedJSON());
			}
			
			// The source name is taken from the first pending record, or the fixed model name when
			// there are none.
			if (sourceName == null)
				sourceName = "GoWatch110i";
			
			json.put("sourceName", sourceName);
			json.put("data", jsonArray);
			jArray.put(json);
			jObject.put("inputData", jArray);
		} catch (JSONException e) {
			// A JSONException is only printed, and the partly built object is still uploaded
			// below.
			e.printStackTrace();
		}
		
		AppConfig.cloudApi.uploadSummaries(AppConfig.userId, jObject);
	}

	private void handleUploadStart(final Message result) {

		// Reached on the step-record upload reply; with no activities the sync moves straight to
		// the fetch.
		if (summaries.size() == 0)
			fetchCloudData();
		else {
			uploadIndex = 0;
			syncState = SyncState.UploadToCloud;
			uploadCurrentSummary();
		}
	}

	private void uploadCurrentSummary() {
	
		syncLogger.log("uploadActivitiesToCloud",summaries.size(), uploadIndex + 1, summaries.size() * 2, uploadIndex + 1);
		if (summaries.get(uploadIndex).getType() == 4)
			AppConfig.cloudApi.uploadActivity(summaries.get(uploadIndex).toCompactJson());
		else
			AppConfig.cloudApi.uploadActivity(summaries.get(uploadIndex).toJson());
	}

	private void handleUploadResponse(final Message result) {
		uploadIndex++;
		// Only the reply to the last activity upload decides between the broadcast and a direct
		// fetch.
		if (summaries.size() > uploadIndex)
			uploadCurrentSummary();
		else if (result.arg1 == CloudClient.OK) {
			syncState = SyncState.BroadCast;
			AppConfig.cloudApi.broadcast(
					AppConfig.userId, cloudData, true, false, false);
		}
		else
			fetchCloudData();
	}

	final void fetchCloudData() {
		
		syncState = SyncState.fetchNewDataFromCloud;
		Date now = new Date();
		Date since = new Date();
		// The start keeps today's time of day but moves to day 1 of the current month; 14:05 on
		// day 17 becomes 14:05 on day 1.
		since.setDate(1);
		AppConfig.cloudApi.fetchActivities(AppConfig.userId, since, now, true);
		
	}

	final void checkTransmissionEnd() {
	
		// With no activities and no step records, nothing is marked and transmission stops at
		// once; otherwise end-of-transfer leads to marking (reply 74).
		if (summaries.size() == 0 && pendingRecords.size() == 0) {
		
			syncState = SyncState.StopActivityTransmission;
			sendStopTransmission();
		} else sendEndOfTransfer();
	}

	final void handleCloudSyncError() {
	
		// A failed broadcast does not end the sync; it continues with the fetch.
		if (syncState == SyncState.BroadCast)
			fetchCloudData();
		else {
		
			syncInProgress = false;
			int prev = syncState.ordinal();
			syncState = SyncState.CloudSyncError;
			syncLogger.log("Sync Failed", 0, 0, 0, prev);
		}
	}

	private void checkPendingUpload() {
	
		// With nothing to upload, the cloud phase begins at the fetch.
		if (summaries.size() == 0 && pendingRecords.size() == 0)
			fetchCloudData();
		else uploadActivitiesToCloud();
	}

	private void triggerUploadCheck() {
		checkPendingUpload();
	}

	String freeSpacePath = "";

	/* cookie */
	
	final void refreshAuthCookie() {
		
		// In GetCookie the receiver ignores every intent, so watch frames during token refresh are
		// dropped.
		syncState = SyncState.GetCookie;
		
		// Collected activity results from a previous sync are discarded before the new one starts.
		cloudData = new JSONArray();
				
		// Requires at least one account of this type, since [0] throws
		// ArrayIndexOutOfBoundsException when none exist; the cached token is invalidated so
		// getAuthToken fetches a fresh one.
		AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms", AccountManager.get(this).peekAuthToken(
				AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], ""));
		AccountManager.get(this).getAuthToken(
				AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], "",
				null, false, authCallback, null);
	}

	/** What the detail screen gets on binding: the sync helper of this service. */
	public abstract static class LocalBinder extends Binder {
		public abstract BleSyncHelper getService();
	}

	/** Keeps the version the watch reported, or the time of a finished sync, in the 110i's device record. */
	final void saveDeviceRecord(String firmwareVersion, Date syncTime) {
		// Only the first record whose model matches is updated; with no match nothing is saved.
		for (DeviceRecord record : ActivityRepository.DeviceStore.getDeviceInfos()) {
			if (!"GoWatch110i".equals(record.getModel()))
				continue;
			try {
				// A null or empty info string is parsed as an empty object, so the version can
				// still be added.
				JSONObject info = new JSONObject(record.getInfo() == null || record.getInfo().length() == 0 ? "{}" : record.getInfo());
				if (firmwareVersion != null)
					info.put("firmwareVersion", firmwareVersion);
				// If parsing fails, the details are left as they were, but the sync time below is
				// still set and the record saved.
				record.setDetails(info.toString());
			} catch (JSONException e) {
			}
			if (syncTime != null)
				record.setLastSyncTime(syncTime);
			ActivityRepository.DeviceStore.saveDeviceInfo(record, record.getMacAddress());
			return;
		}
	}

	/**
	 * The device state machine: each reply of the watch (a frame 00, the command plus one, the
	 * sequence, the item, its fields) ends the step that asked for it and starts the next.
	 */
	static final class BleStateReceiver extends BroadcastReceiver {
		private final RunSyncServiceFor110i service;

		BleStateReceiver(RunSyncServiceFor110i service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents are ignored unless a sync is running, the token is not being refreshed and
			// the state is declared before DeviceSyncError.
			if (!service.syncInProgress || service.syncState == SyncState.GetCookie
					|| service.syncState.ordinal() >= SyncState.DeviceSyncError.ordinal())
				return;
			String action = intent.getAction();
			if ("ACTION_DISCONNECT_110I".equals(action) || "ACTION_DISCOVER_SERVICE_FAILED_110I".equals(action)) {
				// A disconnect fails the sync only while the state is declared before
				// UploadToCloud; once the cloud phase starts, the link is no longer needed.
				if (service.syncState.ordinal() < SyncState.UploadToCloud.ordinal())
					service.handleDeviceSyncError();
				return;
			}
			byte[] frame = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
			// Only data frames of at least three bytes whose first byte is 0 are handled.
			if (!"ACTION_DATA_AVAILABLE_110i".equals(action) || frame == null || frame.length < 3 || frame[0] != 0)
				return;
			// Both timeouts are cleared for every accepted frame; each case arms the next one
			// itself, through a request method or a direct post.
			service.timeoutHandler.removeCallbacks(service.syncTimeoutTask);
			service.commandHandler.removeCallbacks(service.commandTimeoutTask);
			// A three-byte frame has no item byte and is treated as item 0.
			int item = frame.length > 3 ? frame[3] & 0xff : 0;
			switch (frame[1] & 0xff) {
			case 57:
				service.requestDailySummary();
				break;
			case 68:
				// The total comes from intAt(frame, 4); the record list is emptied so the resend
				// index in RecordTimeoutTask starts at 0.
				service.totalRecords = WatchFrames.intAt(frame, 4);
				service.pendingRecords.clear();
				service.retryAttempts = 0;
				service.requestActivityRecords(0);
				break;
			case 70:
				service.recordHandler.removeCallbacks(service.recordTimeoutTask);
				// Item 4 adds one record and re-arms the record timeout; item 7 ends the records
				// and asks for the activity list.
				if (item == 4) {
					service.pendingRecords.add(WatchFrames.stepRecord(frame, "GoWatch110i"));
					service.subIndex++;
					service.recordHandler.postDelayed(service.recordTimeoutTask, 1000);
				} else if (item == 7) {
					service.syncState = SyncState.GetTotalActivityRecords;
					service.requestActivityList();
				}
				break;
			case 49:
				// Item 7 ends the list; item 6 adds an activity; any other item only re-arms the
				// timeout.
				if (item == 7) {
					service.startSummaryTransfer();
				} else {
					if (item == 6)
						service.summaries.add(new WatchActivity(WatchFrames.intAt(frame, 4), frame[9] & 0xff, "GoWatch110i"));
					service.timeoutHandler.postDelayed(service.syncTimeoutTask, 1000);
				}
				break;
			case 51:
				// Filled into the activity at summaryIndex, which startSummaryTransfer or
				// nextSummary has just requested.
				service.summaries.get(service.summaryIndex).setSummary(service.parseRecord(WatchFrames.body(frame)));
				service.startLapTransfer();
				break;
			case 53:
				// Item 7 ends the laps; any other item is added as a lap and re-arms the timeout.
				if (item == 7) {
					service.requestNmeaRecordCount();
				} else {
					service.summaries.get(service.summaryIndex).addLap(service.parseRecord(WatchFrames.body(frame)));
					service.timeoutHandler.postDelayed(service.syncTimeoutTask, 1000);
				}
				break;
			case 55:
				service.summaries.get(service.summaryIndex).setNmeaCount(WatchFrames.intAt(frame, 4));
				// The resend counter is reset so each activity's track gets its own attempts.
				service.retryAttempts = 0;
				service.requestNmeaData();
				break;
			case 61:
				service.nmeaHandler.removeCallbacks(service.nmeaTask);
				// Item 7 ends this activity's track and moves to the next activity; other items
				// add one point and re-arm the track timeout.
				if (item == 7) {
					service.nextSummary();
				} else {
					WatchFrames.addPoint(service.summaries.get(service.summaryIndex), frame);
					service.nmeaIndex++;
					service.nmeaHandler.postDelayed(service.nmeaTask, 1000);
				}
				break;
			case 14:
				// The reply's text is stored as the firmware version, with no sync time, before
				// the step goal is sent.
				service.saveDeviceRecord(WatchFrames.text(frame), null);
				service.startSetStepGoal();
				break;
			case 18:
				service.checkTransmissionEnd();
				break;
			case 74:
				service.startMarkingRunActivities();
				break;
			case 66:
				service.nextMarkRunActivity();
				break;
			case 63:
				// The stop reply stores the sync time and starts the cloud phase.
				service.saveDeviceRecord(null, new Date());
				service.processPendingRecords();
				break;
			default:
				break;
			}
		}
	}

	/** The session token for the uploads: with it the cloud client is made and the watch asked to start. */
	static final class AuthCallback implements AccountManagerCallback<Bundle> {
		private final RunSyncServiceFor110i service;

		AuthCallback(RunSyncServiceFor110i service) {
			this.service = service;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				AppConfig.token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
				AppConfig.cloudApi = new CloudClient(service, service.authHandler, AppConfig.token);
				// The cloud client is built with authHandler, so all later cloud replies go to
				// AuthHandler; only then is the watch asked to start.
				service.startTransmission();
			} catch (Exception e) {
				// The state is still GetCookie here, not BroadCast, so any failure to get the
				// token ends the sync.
				service.handleCloudSyncError();
			}
		}
	}

	/** The cloud's replies: step records, then each activity, the broadcast and the month's fetch. */
	static final class AuthHandler extends Handler {
		private final RunSyncServiceFor110i service;

		AuthHandler(RunSyncServiceFor110i service) {
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CloudClient.UPLOAD_RECORDS:
				service.handleUploadStart(msg);
				break;
			case CloudClient.UPLOAD_ACTIVITY:
				// Only successful uploads with an id other than -1 are collected for the
				// broadcast.
				if (msg.arg1 == CloudClient.OK && msg.obj != null && (Integer) msg.obj != -1)
					service.cloudData.put(msg.obj);
				service.handleUploadResponse(msg);
				break;
			case CloudClient.BROADCAST:
				if (msg.arg1 == CloudClient.OK)
					service.fetchCloudData();
				else
					service.handleCloudSyncError();
				break;
			case CloudClient.FETCH:
				if (msg.arg1 == CloudClient.OK)
					service.onSyncComplete();
				else
					service.handleCloudSyncError();
				break;
			default:
				break;
			}
		}
	}

	/** A command the watch did not answer in time ends the sync. */
	static final class CommandTimeoutTask implements Runnable {
		private final RunSyncServiceFor110i service;

		CommandTimeoutTask(RunSyncServiceFor110i service) {
			this.service = service;
		}

		@Override
		public void run() {
			service.handleDeviceSyncError();
		}
	}

	/**
	 * Posted after most requests and removed by the receiver on every accepted frame, so it runs
	 * only when the watch sends nothing in time.
	 */
	static final class SyncTimeoutTask implements Runnable {
		private final RunSyncServiceFor110i service;

		SyncTimeoutTask(RunSyncServiceFor110i service) {
			this.service = service;
		}

		@Override
		public void run() {
			service.handleDeviceSyncError();
		}
	}

	/** The track stopped coming: asked again from the point held last, a few times, then the sync fails. */
	static final class NmeaTimeoutTask implements Runnable {
		private final RunSyncServiceFor110i service;

		NmeaTimeoutTask(RunSyncServiceFor110i service) {
			this.service = service;
		}

		@Override
		public void run() {
			WatchActivity activity = service.summaries.get(service.summaryIndex);
			// Post-increment against 5: resends happen at counts 0 through 4, and the sixth
			// timeout fails the sync.
			if (service.retryAttempts++ < service.maxAttempts)
				service.sendNmeaChunk(ActivityRepository.toIdBytes(activity.getId()), activity.getPointCount(), activity.getNmeaCount());
			else
				service.handleDeviceSyncError();
		}
	}

	/** The step records stopped coming: asked again from the next one, a few times, then the sync fails. */
	static final class RecordTimeoutTask implements Runnable {
		private final RunSyncServiceFor110i service;

		RecordTimeoutTask(RunSyncServiceFor110i service) {
			this.service = service;
		}

		@Override
		public void run() {
			// Each item-4 frame adds one record, so the list size is the index of the first record
			// not yet received.
			if (service.retryAttempts++ < service.retryLimit)
				service.requestActivityRecords(service.pendingRecords.size());
			else
				service.handleDeviceSyncError();
		}
	}
}
