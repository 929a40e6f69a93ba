/*
 * Pulls workout records from a watch over Bluetooth LE, uploads them to a cloud service and stores
 * the watch's firmware version and last sync time. Binding connects to the watch, and
 * requestCookie fetches a fresh auth token. From then on each device step sends one command frame
 * through BleHelper and arms a timeout, while SyncBroadcastReceiver reads the watch's reply,
 * cancels the timeout and calls the next step. The device phase runs the activity list, then per
 * activity its summary, laps (not for type 4) and track points, then the firmware version, marking
 * each activity and stopping. The cloud phase, driven by AuthHandler, uploads each activity,
 * broadcasts the returned values, fetches the current month and ends; all steps share the state
 * field and the activities list with its three cursors.
 */
package com.melridor.run.general.ble;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.run.general.common.CloudClient;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.model.WatchActivity;
import com.melridor.run.general.ui.data.ActivityData;

import tw.com.velrenia.io.GetFreeSpace;

public class RunSyncServiceFor820i extends Service {
	private final int channel = 3;
	/**
	 * Limit on track resends per activity: NmeaTimeoutTask resends while nmeaRetry is below it, so
	 * five resends are allowed before the sync fails.
	 */
	private final int maxCount = 5;
	/**
	 * Points received since the last track request; sendNmeaData resets it and each reply 61 data
	 * item adds one.
	 */
	int nmeaOffset = 0;
	/**
	 * Track resends used for the current activity; it is reset only when reply 55 starts that
	 * activity's track, so the limit is not per point.
	 */
	int nmeaRetry = 0;
	/**
	 * Current step; the receiver ignores frames while it is Initial or GetCookie, and the failure
	 * paths log its ordinal.
	 */
	SyncState state = SyncState.Initial;
	Handler handler = new Handler();
	final Runnable syncTimeout = new SyncTimeoutTask(this);
	private boolean connected;
	Handler nmeaHandler = new Handler();
	Runnable nmeaTask = new NmeaTimeoutTask(this);
	/**
	 * Single watchdog for command replies: each request posts commandTimeout, and the receiver
	 * removes it on any accepted frame, so a step that expects more frames must post it again.
	 */
	Handler commandHandler = new Handler();
	Runnable commandTimeout = new CommandTimeoutTask(this);
	StringBuilder logBuffer = null;
	boolean finished = false;
	int errorCode = -1;
	/**
	 * Filled from the list replies; activityIndex drives the download, uploadIndex the cloud
	 * upload and markIndex the marking, and each is reset to 0 when its phase starts.
	 */
	ArrayList<WatchActivity> activities = new ArrayList();
	int activityIndex = 0;
	private int uploadIndex = 0;
	private int markIndex = 0;
	String freeSpacePath = "";
	boolean sendEnabled = true;
	/**
	 * When false, sendMarkRun skips marking and goes straight to stopping transmission.
	 */
	boolean markEnabled = true;
	BroadcastReceiver receiver = new SyncBroadcastReceiver(this);

	/**
	 * Actions the receiver expects; the RSSI action passes this filter, but onReceive drops it
	 * because only the data-available action reaches the frame switch.
	 */
	static IntentFilter createActionFilter() {
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("ACTION_DISCONNECT_820I");
		localIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I");
		localIntentFilter.addAction("ACTION_DATA_AVAILABLE_820i");
		localIntentFilter.addAction("ACTION_GET_RSSI_820I");
		return localIntentFilter;
	}

	private final String epoFileName = "GOLiFEEPO.epo";
	private final int epoPacketSize = 73;
	int progress = 0;
	int epoCount = 0;
	int epoChunkIndex = 0;
	int epoSendIndex = 0;
	int epoRetry = 0;
	private final int sendRetryLimit = 5;
	SyncLogger syncReporter;
	/**
	 * EPO records in send order; null means there is nothing to send, and EpoSendTask then ends
	 * the transfer at once.
	 */
	byte[][] byteChunks;
	int epoBytesSent = 0;
	Handler epoHandler = new Handler();
	Runnable epoTask = new EpoSendTask(this);
	/**
	 * Values returned by successful uploads, other than -1, collected by AuthHandler and broadcast
	 * after the last upload; requestCookie starts a new array for each sync.
	 */
	JSONArray jsonPayload = new JSONArray();

	@Override
	public IBinder onBind(Intent paramIntent) {
		// Sets up the link before returning the binder: the storage path is looked up with a
		// required free space of 0 bytes, and connect gets the MAC address and optional pairing
		// code from the intent extras.
		BleHelper.init(this);
		freeSpacePath = GetFreeSpace.getPath_with_EnoughSpace(0L, this);
		BleHelper.prepare();
		byte[] pairingCode = paramIntent.getByteArrayExtra("withPairingCode");
		BleHelper.connect(paramIntent.getExtras().getString("MacAddress"), pairingCode);
		return new BleSyncController(this);
	}

	@Override
	public boolean onUnbind(Intent paramIntent) {
		return super.onUnbind(paramIntent);
	}

	/**
	 * Decodes the little-endian record shared by summary and lap replies: type at byte 0, start
	 * seconds at 1–4, duration int at 5–8, distance float at 9–12, calories float at 13–16, speed
	 * float at 25–28, heart rate int at 29–32, and lap count from byte 30. The array needs at
	 * least 33 bytes, or indexing throws.
	 */
	private ActivityData parseActivity(byte[] data) {
		int type = (0xFF & data[0]);
		byte[] startTimeBytes = new byte[4];
		for (int i = 0; i < startTimeBytes.length; i++) {
			startTimeBytes[i] = data[(i + 1)];
		}
		byte[] durationBytes = new byte[4];
		for (int i = 0; i < durationBytes.length; i++) {
			durationBytes[i] = data[(i + 1 + startTimeBytes.length)];
		}
		byte[] distanceBytes = new byte[4];
		for (int i = 0; i < distanceBytes.length; i++) {
			distanceBytes[i] = data[(i + 1 + startTimeBytes.length + durationBytes.length)];
		}
		byte[] caloriesBytes = new byte[4];
		for (int i = 0; i < caloriesBytes.length; i++) {
			caloriesBytes[i] = data[(i + 1 + startTimeBytes.length + durationBytes.length + distanceBytes.length)];
		}
		// bytes 17..24 are not read
		byte[] speedBytes = new byte[4];
		for (int i = 0; i < speedBytes.length; i++) {
			speedBytes[i] = data[(i + 25)];
		}
		byte[] heartRateBytes = new byte[4];
		for (int i = 0; i < heartRateBytes.length; i++) {
			heartRateBytes[i] = data[(i + 29)];
		}
		byte lapCount = data[30];
		ActivityData activityData = new ActivityData();
		// The start is seconds since the epoch; multiplying by 1000L in long arithmetic gives
		// milliseconds without int overflow. For example, bytes 10 00 00 00 read as 16 seconds and
		// become 16000 ms.
		activityData.setStartTime(ActivityRepository.formatDate(new Date(1000L
				* ByteBuffer.wrap(startTimeBytes)
						.order(ByteOrder.LITTLE_ENDIAN).getInt())));
		activityData.setCalories(String.valueOf(ByteBuffer
				.wrap(caloriesBytes).order(ByteOrder.LITTLE_ENDIAN)
				.getFloat()));
		activityData.setDuration(String.valueOf(ByteBuffer
				.wrap(durationBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
		activityData.setDistance(String.valueOf(ByteBuffer
				.wrap(distanceBytes).order(ByteOrder.LITTLE_ENDIAN)
				.getFloat()));
		activityData.setSpeed(String.valueOf(ByteBuffer
				.wrap(speedBytes).order(ByteOrder.LITTLE_ENDIAN)
				.getFloat()));
		activityData.setAverageHeartRate(String.valueOf(ByteBuffer
				.wrap(heartRateBytes).order(ByteOrder.LITTLE_ENDIAN)
				.getInt()));
		activityData.setType(String.valueOf(type));
		activityData.setLapCount(String.valueOf(lapCount));
		return activityData;
	}

	/**
	 * Clears the list before asking, so a repeated request does not duplicate activities; reply 49
	 * frames then add one activity per item 6.
	 */
	final void requestActivityList() {
		activities.clear();
		byte[] command = { 0, 48, BleHelper.commandChannel };
		BleHelper.send(command);
		commandHandler.postDelayed(commandTimeout, 1000);
	}

	/**
	 * With no activities the download is skipped and the firmware version is requested next;
	 * otherwise summaries start from index 0.
	 */
	final void startActivitySummaries() {
		if (this.activities.size() == 0) {
			this.state = SyncState.GetDeviceFirmwareVersion;
			requestFirmwareVersion();
		} else {
			state = SyncState.GetActivitySummary;
			activityIndex = 0;
			sendActivitySummary(ActivityRepository.toIdBytes(activities.get(activityIndex).getId()));
		}
	}

	/**
	 * Builds the frame 00, 50, channel, then copies the id into bytes 3–6. The loop sends once
	 * every id byte is copied, so the id must be at most four bytes.
	 */
	private void sendActivitySummary(byte[] data) {
		byte[] arrayOfByte = new byte[7];
		arrayOfByte[0] = 0;
		arrayOfByte[1] = 50;
		arrayOfByte[2] = BleHelper.commandChannel;
		for (int i = 0;; i++) {
			if (i >= data.length) {
				BleHelper.send(arrayOfByte);
				commandHandler.postDelayed(commandTimeout, 1000);
				return;
			}
			arrayOfByte[(i + 3)] = data[i];
		}
	}

	/**
	 * Type 4 activities skip the lap request and go straight to the track count.
	 */
	final void requestActivityLaps() {
		if (activities.get(activityIndex).getType() == 4) {
			requestNmeaTotal();
		} else {
			this.state = SyncState.GetActivityLap;
			sendActivityLap(ActivityRepository.toIdBytes(activities.get(activityIndex).getId()));
		}
	}

	/**
	 * Same layout as the summary command, with code 52; reply 53 frames carry one lap each until
	 * item 7.
	 */
	private void sendActivityLap(byte[] activityId) {
		byte[] command = new byte[7];
		command[0] = 0;
		command[1] = 52;
		command[2] = BleHelper.commandChannel;
		int i;
		for (i = 0; i < activityId.length; ++i) {
			command[i + 3] = activityId[i];
		}

		BleHelper.send(command);
		this.commandHandler.postDelayed(this.commandTimeout, 1000);
	}

	final void requestNmeaTotal() {
		this.state = SyncState.GetTotalActivityNmeaRrcords;
		this.sendNmeaTotalRequest(ActivityRepository.toIdBytes(activities.get(activityIndex).getId()));
	}

	private void sendNmeaTotalRequest(byte[] activityId) {
		byte[] command = new byte[7];
		command[0] = 0;
		command[1] = 54;
		command[2] = BleHelper.commandChannel;
		int i;
		for (i = 0; i < activityId.length; ++i) {
			command[i + 3] = activityId[i];
		}

		BleHelper.send(command);
		// Counting the track waits 30 s rather than 1 s before the command timeout fails the sync.
		this.commandHandler.postDelayed(this.commandTimeout, 30000);
	}

	/**
	 * A track count of 0 skips the track request and moves on to the next activity.
	 */
	final void requestNmeaData() {
		this.state = SyncState.GetActivityNmeaData;
		int nmeaCount = activities.get(activityIndex).getNmeaCount();
		if (nmeaCount != 0) {
			this.sendNmeaData(ActivityRepository.toIdBytes(activities.get(activityIndex).getId()), 0, nmeaCount);
		} else {
			this.nextActivityNmea();
		}
	}

	/**
	 * Requests track points from index first to the end of the track. The start goes out as
	 * first*3 and the end field as last-1, both little-endian, at bytes 7–10 and 11–14. Example:
	 * first 0 and last 100 send 0 and 99; a resume with 40 points held sends 120 and 99.
	 */
	final void sendNmeaData(byte[] activityId, int first, int last) {
		// Cancels a pending track timeout so that a resend does not leave two running.
		this.nmeaHandler.removeCallbacks(this.nmeaTask);
		this.syncReporter.log("UpdateNmea", this.activities.size(),
				this.activityIndex + 1, last, 0);
		this.nmeaOffset = 0;
		byte[] cmd = new byte[19];
		cmd[0] = 0;
		cmd[1] = 60;
		cmd[2] = BleHelper.commandChannel;

		int i;
		for (i = 0; i < activityId.length; ++i) {
			cmd[i + 3] = activityId[i];
		}

		byte[] firstBytes = ActivityRepository.intToBytes(first * 3,
				ByteOrder.LITTLE_ENDIAN);
		for (i = 0; i < firstBytes.length; ++i) {
			cmd[i + 3 + 4] = firstBytes[i];
		}

		byte[] countBytes = ActivityRepository.intToBytes(last - 1,
				ByteOrder.LITTLE_ENDIAN);
		for (i = 0; i < countBytes.length; ++i) {
			cmd[i + 3 + 4 + 4] = countBytes[i];
		}

		cmd[15] = 5;
		cmd[16] = 0;
		cmd[17] = 3;
		cmd[18] = 0;
		if (BleHelper.isConnected()) {
			BleHelper.send(cmd);
		}

		// The track timeout is armed even when the link is down, so a send that never went out
		// still counts as a retry in NmeaTimeoutTask.
		this.nmeaHandler.postDelayed(this.nmeaTask, 1000);
	}

	/**
	 * Moves to the next activity's summary, or, after the last activity, to the firmware version
	 * request.
	 */
	final void nextActivityNmea() {
		++this.activityIndex;
		if (this.activities.size() > this.activityIndex) {
			this.state = SyncState.GetActivitySummary;
			this.sendActivitySummary(ActivityRepository.toIdBytes(activities.get(this.activityIndex).getId()));
		} else {
			this.state = SyncState.GetDeviceFirmwareVersion;
			this.requestFirmwareVersion();
		}
	}

	/**
	 * Code 13; reply 14 carries the version text that saveDeviceRecord stores.
	 */
	private void requestFirmwareVersion() {
		byte[] command = new byte[] { 0, 13, BleHelper.commandChannel, 1 };
		BleHelper.send(command);
		this.commandHandler.postDelayed(this.commandTimeout, 1000);
	}

	final void restartUpload() {
		this.startUploadFlow();
	}

	/**
	 * First watch command of a sync, called once the auth token arrives; reply 57 leads to the
	 * activity list.
	 */
	final void startActivityTransmission() {
		this.state = SyncState.StartActivityTransmission;
		this.requestStartTransmission();
	}

	private void requestStartTransmission() {
		byte[] command = new byte[] { 0, 56, BleHelper.commandChannel };
		BleHelper.send(command);
		this.commandHandler.postDelayed(this.commandTimeout, 1000);
	}

	/**
	 * Code 62; reply 63 saves the sync time and starts the cloud upload.
	 */
	private void requestStopTransmission() {
		byte[] command = new byte[] { 0, 62, BleHelper.commandChannel };
		BleHelper.send(command);
		this.commandHandler.postDelayed(this.commandTimeout, 1000);
	}

	/**
	 * Marking progress uses the second half of a scale twice the activity count: with 3 activities
	 * and markIndex 0 it logs step 4 of 6.
	 */
	private void sendMarkRun(byte[] activityId) {
		if (this.markEnabled) {
			this.syncReporter.log("markRunActivity", this.activities.size(),
					this.markIndex + 1, this.activities.size() * 2,
					this.activities.size() + this.markIndex + 1);
			byte[] command = new byte[7];
			command[0] = 0;
			command[1] = 65;
			command[2] = BleHelper.commandChannel;
			int i;
			for (i = 0; i < activityId.length; ++i) {
				command[i + 3] = activityId[i];
			}

			BleHelper.send(command);
			this.commandHandler.postDelayed(this.commandTimeout, 1000);
		} else {
			this.state = SyncState.StopActivityTransmission;
			this.requestStopTransmission();
		}
	}

	/**
	 * Advances after each reply 66; after the last activity it stops transmission.
	 */
	final void nextMarkRun() {
		this.markIndex++;
		if (this.activities.size() > this.markIndex) {
			this.sendMarkRun(ActivityRepository.toIdBytes(activities.get(this.markIndex).getId()));
		} else {
			this.state = SyncState.StopActivityTransmission;
			this.requestStopTransmission();
		}
	}

	final void sendStopCommand() {
		byte[] command = new byte[] { 0, 64, BleHelper.commandChannel };
		BleHelper.send(command);
		this.commandHandler.postDelayed(this.commandTimeout, 1000);
	}

	/**
	 * Same code 64 as sendStopCommand, but arms no timeout, so no reply is waited for.
	 */
	final void sendStopNow() {
		byte[] command = new byte[] { 0, 64, BleHelper.commandChannel };
		BleHelper.send(command);
	}

	/**
	 * Ends the sync from any device step: it records the ordinal of the step that failed, drops
	 * the link, and cancels the command, overall and track timeouts.
	 */
	final void failSync() {
		SyncState previousState = this.state;
		this.state = SyncState.DeviceSyncError;
		BleHelper.disconnect();
		this.commandHandler.removeCallbacks(this.commandTimeout);
		this.handler.removeCallbacks(this.syncTimeout);
		this.nmeaHandler.removeCallbacks(this.nmeaTask);
		this.syncReporter.log("Sync Failed", 0, 0, 0, previousState.ordinal());
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so a second end of the sync does not throw out of here.
		try {
			this.unregisterReceiver(this.receiver);
		} catch (IllegalArgumentException ignored) {
		}
	}

	/**
	 * Upload progress uses the first half of the doubled scale: 3 activities with uploadIndex 0
	 * log step 1 of 6. The result arrives later as an UPLOAD_ACTIVITY message.
	 */
	private void uploadActivity() {
		this.syncReporter.log("uploadActivitiesToCloud", this.activities
				.size(), this.uploadIndex + 1,
				this.activities.size() * 2, this.uploadIndex + 1);
		WatchActivity activity = this.activities.get(this.uploadIndex);
		// Type 4 activities upload their summary; every other type uploads it with its laps and track.
		if (activity.getType() == 4) {
			AppConfig.cloudApi.uploadActivity(activity.toCompactJson());
		} else {
			AppConfig.cloudApi.uploadActivity(activity.toJson());
		}
	}

	/**
	 * Runs for each upload result. The index is advanced first, so the message belongs to the
	 * upload just finished. Only the last upload's result decides: success broadcasts the
	 * collected values, and failure goes straight to the month fetch.
	 */
	private void handleUploadMessage(Message message) {
		++this.uploadIndex;
		if (this.activities.size() > this.uploadIndex) {
			this.uploadActivity();
		} else {
			int result = message.arg1;
			if (result == CloudClient.OK) {
				this.state = SyncState.BroadCast;
				AppConfig.cloudApi.broadcast(AppConfig.userId, this.jsonPayload,
						true, false, false);
			} else {
				this.fetchCloudData();
			}
		}
	}

	/**
	 * Fetches from day 1 of the current month, keeping the current time of day, up to now; a
	 * successful FETCH completes the sync.
	 */
	final void fetchCloudData() {
		this.state = SyncState.fetchNewDataFromCloud;
		Date now = new Date();
		java.util.Date monthStart = new java.util.Date();
		monthStart.setDate(1);
		AppConfig.cloudApi.fetchActivities(AppConfig.userId, monthStart, now, true);
	}

	final void abortEpoSend() {
		this.endEpoSend();
	}

	/**
	 * Code 75 with a 3 s reply timeout; reply 76 starts sending records from the first.
	 */
	final void startEpoSend() {
		this.state = SyncState.startSendingEPOData;
		byte[] command = new byte[] { 0, 75, BleHelper.commandChannel };
		BleHelper.send(command);
		this.commandHandler.postDelayed(this.commandTimeout, 3000);
	}

	/**
	 * Restarts the transfer from the first record and zeroes the byte count.
	 */
	final void resetEpoSend() {
		this.epoChunkIndex = 0;
		this.epoBytesSent = 0;
		this.sendEpoData();
	}

	/**
	 * Posts the send task rather than running it here, so records go out from the handler's loop.
	 */
	final void sendEpoData() {
		this.state = SyncState.sendEPOData;
		this.epoSendIndex = 0;
		this.epoHandler.post(this.epoTask);
	}

	final void endEpoSend() {
		this.sendStopEpoCommand();
	}

	/**
	 * Code 96; reply 97 completes the sync, which also ends a transfer stopped early through
	 * abortEpoSend.
	 */
	private void sendStopEpoCommand() {
		this.state = SyncState.stopSendingEPOData;
		byte[] command = new byte[] { 0, 96, BleHelper.commandChannel };
		BleHelper.send(command);
		this.commandHandler.postDelayed(this.commandTimeout, 1000);
	}

	/**
	 * With no activities there is nothing to mark, so transmission stops at once.
	 */
	final void startMarkRuns() {
		if (this.activities.size() != 0) {
			this.state = SyncState.MarkRunActivity;
			this.markIndex = 0;
			this.sendMarkRun(ActivityRepository.toIdBytes(activities.get(this.markIndex).getId()));
		} else {
			this.state = SyncState.StopActivityTransmission;
			this.requestStopTransmission();
		}
	}

	final void handleCloudError() {
		// In the broadcast state a cloud error moves on to the fetch rather than ending the
		// sync; an error during the fetch ends the sync.
		if (this.state == SyncState.BroadCast) {
			this.fetchCloudData();
		} else {
			// The ordinal is taken before the state changes, so the log shows the step that
			// failed.
			int failedStep = this.state.ordinal();
			this.state = SyncState.CloudSyncError;
			this.syncReporter.log("Sync Failed", 0, 0, 0, failedStep);
			try {
				this.unregisterReceiver(this.receiver);
			} catch (IllegalArgumentException ignored) {
				return;
			}
		}
	}

	/**
	 * Final step for both the cloud fetch and the EPO transfer; unregistering means later frames
	 * are no longer handled.
	 */
	final void completeSync() {
		this.state = SyncState.End;
		this.syncReporter.log("Sync Complete", this.activities.size(),
				this.activities.size(), 0, 0);
		try {
			this.unregisterReceiver(this.receiver);
		} catch (IllegalArgumentException ignored) {
		}
	}

	/**
	 * An empty list skips upload and broadcast, and the month fetch runs directly.
	 */
	private void startUploadToCloud() {
		this.uploadIndex = 0;
		if (this.activities.size() == 0) {
			this.fetchCloudData();
		} else {
			this.state = SyncState.UploadToCloud;
			this.uploadActivity();
		}
	}

	private void startUploadFlow() {
		this.startUploadToCloud();
	}

	private AccountManagerCallback<Bundle> authCallback = new AuthCallback(
			this);

	/**
	 * Invalidates the cached token before asking, so getAuthToken does not hand back the old one;
	 * the result goes to authCallback. The first account of the type is used, and indexing [0]
	 * throws when none exists. While the state is GetCookie, the receiver ignores watch frames.
	 */
	final void requestCookie() {
		this.state = SyncState.GetCookie;
		this.jsonPayload = new JSONArray();
		AccountManager manager = AccountManager.get(this);
		AccountManager peekManager = AccountManager.get(this);
		manager.invalidateAuthToken("com.quaravel.wsfms", peekManager.peekAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], ""));

		AccountManager tokenManager = AccountManager.get(this);
		Account account = AccountManager.get(this).getAccountsByType(
				"com.quaravel.wsfms")[0];
		tokenManager.getAuthToken(account, "", null, false, authCallback, null);
	}

	public RunSyncServiceFor820i() {
	}

	/**
	 * Receives CloudClient's replies; AuthCallback passes it to the client it creates.
	 */
	private Handler authHandler = new AuthHandler(this);

	/** Keeps the version the watch reported, or the time of a finished sync, in the 820i's device record. */
	final void saveDeviceRecord(String firmwareVersion, Date syncTime) {
		for (DeviceRecord record : ActivityRepository.DeviceStore.getDeviceInfos()) {
			// Only the first record of this watch model is updated; with none, nothing is saved.
			if (!"GoWatch820i".equals(record.getModel()))
				continue;
			try {
				// A null or empty info string starts from an empty object. Invalid JSON skips the
				// details update, but the sync time is still set and saved.
				JSONObject info = new JSONObject(record.getInfo() == null || record.getInfo().length() == 0 ? "{}" : record.getInfo());
				if (firmwareVersion != null)
					info.put("firmwareVersion", firmwareVersion);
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
	 * The device state machine, registered for one sync: each reply of the watch (a frame 00, the
	 * command plus one, the channel, the item, its fields) ends the step that asked for it and
	 * starts the next.
	 */
	static final class SyncBroadcastReceiver extends BroadcastReceiver {
		private final RunSyncServiceFor820i service;

		SyncBroadcastReceiver(RunSyncServiceFor820i service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Frames arriving before the token is in hand belong to no step, so they are dropped.
			if (service.state == SyncState.Initial || service.state == SyncState.GetCookie)
				return;
			String action = intent.getAction();
			if ("ACTION_DISCONNECT_820I".equals(action) || "ACTION_DISCOVER_SERVICE_FAILED_820I".equals(action)) {
				// A lost link fails the sync only outside the states ordered from UploadToCloud to
				// End; within that range the disconnect is ignored.
				if (service.state.ordinal() < SyncState.UploadToCloud.ordinal() || service.state.ordinal() > SyncState.End.ordinal())
					service.failSync();
				return;
			}
			byte[] frame = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
			// A frame needs at least three bytes starting with 00; anything else is dropped before
			// the timeout is touched.
			if (!"ACTION_DATA_AVAILABLE_820i".equals(action) || frame == null || frame.length < 3 || frame[0] != 0)
				return;
			// Every accepted frame cancels the command timeout, and cases that wait for more
			// frames post it again.
			service.commandHandler.removeCallbacks(service.commandTimeout);
			// Item 7 ends a list in cases 49, 53 and 61; frames of only three bytes read as item
			// 0.
			int item = frame.length > 3 ? frame[3] & 0xff : 0;
			switch (frame[1] & 0xff) {
			case 57:
				service.state = SyncState.GetTotalActivityRecords;
				service.requestActivityList();
				break;
			case 49:
				if (item == 7) {
					service.startActivitySummaries();
				} else {
					if (item == 6)
						service.activities.add(new WatchActivity(WatchFrames.intAt(frame, 4), frame[9] & 0xff, "GoWatch820i"));
					service.commandHandler.postDelayed(service.commandTimeout, 1000);
				}
				break;
			case 51:
				// Summary reply for the activity at activityIndex; its laps or track follow.
				service.activities.get(service.activityIndex).setSummary(service.parseActivity(WatchFrames.body(frame)));
				service.requestActivityLaps();
				break;
			case 53:
				if (item == 7) {
					service.requestNmeaTotal();
				} else {
					service.activities.get(service.activityIndex).addLap(service.parseActivity(WatchFrames.body(frame)));
					service.commandHandler.postDelayed(service.commandTimeout, 1000);
				}
				break;
			case 55:
				// Gives the track size and resets the resend count for this activity.
				service.activities.get(service.activityIndex).setNmeaCount(WatchFrames.intAt(frame, 4));
				service.nmeaRetry = 0;
				service.requestNmeaData();
				break;
			case 61:
				// Each point cancels and re-arms the track timeout, so it fires only after 1 s
				// without a point.
				service.nmeaHandler.removeCallbacks(service.nmeaTask);
				if (item == 7) {
					service.nextActivityNmea();
				} else {
					WatchFrames.addPoint(service.activities.get(service.activityIndex), frame);
					service.nmeaOffset++;
					service.nmeaHandler.postDelayed(service.nmeaTask, 1000);
				}
				break;
			case 14:
				service.saveDeviceRecord(WatchFrames.text(frame), null);
				service.startMarkRuns();
				break;
			case 66:
				service.nextMarkRun();
				break;
			case 63:
				// Stop confirmed: the sync time is saved before uploading starts.
				service.saveDeviceRecord(null, new Date());
				service.restartUpload();
				break;
			case 76:
				service.resetEpoSend();
				break;
			case 97:
				service.completeSync();
				break;
			default:
				break;
			}
		}
	}

	/** The session token for the uploads: with it the cloud client is made and the watch asked to start. */
	static final class AuthCallback implements AccountManagerCallback<Bundle> {
		private final RunSyncServiceFor820i service;

		AuthCallback(RunSyncServiceFor820i service) {
			this.service = service;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				// A failure from getResult or from creating the client lands in the catch;
				// handleCloudError then sets CloudSyncError, because the state is still GetCookie.
				AppConfig.token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
				AppConfig.cloudApi = new CloudClient(service, service.authHandler, AppConfig.token);
				service.startActivityTransmission();
			} catch (Exception e) {
				service.handleCloudError();
			}
		}
	}

	/** The cloud's replies: each activity, the broadcast and the month's fetch. */
	static final class AuthHandler extends Handler {
		private final RunSyncServiceFor820i service;

		AuthHandler(RunSyncServiceFor820i service) {
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CloudClient.UPLOAD_ACTIVITY:
				// Only successful uploads with a value other than -1 join the broadcast list;
				// handleUploadMessage runs for every result.
				if (msg.arg1 == CloudClient.OK && msg.obj != null && (Integer) msg.obj != -1)
					service.jsonPayload.put(msg.obj);
				service.handleUploadMessage(msg);
				break;
			case CloudClient.BROADCAST:
				if (msg.arg1 == CloudClient.OK)
					service.fetchCloudData();
				else
					service.handleCloudError();
				break;
			case CloudClient.FETCH:
				if (msg.arg1 == CloudClient.OK)
					service.completeSync();
				else
					service.handleCloudError();
				break;
			default:
				break;
			}
		}
	}

	/** A command the watch did not answer in time ends the sync. */
	static final class CommandTimeoutTask implements Runnable {
		private final RunSyncServiceFor820i service;

		CommandTimeoutTask(RunSyncServiceFor820i service) {
			this.service = service;
		}

		@Override
		public void run() {
			service.failSync();
		}
	}

	/**
	 * Posted on handler, it ends the sync the same way a command timeout does; failSync removes
	 * it.
	 */
	static final class SyncTimeoutTask implements Runnable {
		private final RunSyncServiceFor820i service;

		SyncTimeoutTask(RunSyncServiceFor820i service) {
			this.service = service;
		}

		@Override
		public void run() {
			service.failSync();
		}
	}

	/** The track stopped coming: asked again from the point held last, a few times, then the sync fails. */
	static final class NmeaTimeoutTask implements Runnable {
		private final RunSyncServiceFor820i service;

		NmeaTimeoutTask(RunSyncServiceFor820i service) {
			this.service = service;
		}

		@Override
		public void run() {
			WatchActivity activity = service.activities.get(service.activityIndex);
			// Resumes from the number of points already held; the post-increment allows five
			// resends before the sixth timeout fails the sync.
			if (service.nmeaRetry++ < service.maxCount)
				service.sendNmeaData(ActivityRepository.toIdBytes(activity.getId()), activity.getPointCount(), activity.getNmeaCount());
			else
				service.failSync();
		}
	}

	/** Sends the EPO file in 73-byte records, one a turn, then ends the transfer. */
	static final class EpoSendTask implements Runnable {
		private final RunSyncServiceFor820i service;

		EpoSendTask(RunSyncServiceFor820i service) {
			this.service = service;
		}

		@Override
		public void run() {
			// Null or exhausted records end the transfer with the stop command.
			if (service.byteChunks == null || service.epoChunkIndex >= service.byteChunks.length) {
				service.endEpoSend();
				return;
			}
			byte[] chunk = service.byteChunks[service.epoChunkIndex++];
			BleHelper.send(chunk);
			service.epoBytesSent += chunk.length;
			service.epoSendIndex++;
			// Re-posts itself, so each record goes out on its own loop turn without waiting for
			// any watch reply.
			service.epoHandler.post(this);
		}
	}
}
