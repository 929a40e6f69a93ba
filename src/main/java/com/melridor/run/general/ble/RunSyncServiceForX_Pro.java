/*
 * Runs one sync between a watch reached over BLE and the cloud, as a bound Android service.
 * requestAuthCookie first gets a fresh account token. Then, on the device side, each request
 * writes a short command packet through BleController and arms a timeout; CommandReceiver takes
 * the watch's reply broadcast, cancels that timeout and calls the next request, so the steps run
 * one after another: step records, activity list, per-activity summary, laps and track points,
 * firmware version, step goal, acknowledge, marking and stop. After the stop is answered, the
 * records and activities go up through CloudClient, whose replies reach CallbackHandler; a
 * broadcast of the uploaded ids and a fetch of the current month follow. syncState, the index
 * fields and the two lists are shared by all these callbacks and decide where each reply goes.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.run.general.common.CloudClient;
import com.melridor.health.DeviceRecord;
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

/**
 * The receiver, callbacks and timeout tasks are all built in the constructor and each holds this
 * service, so every callback reads and writes the same fields. The Handlers are created without a
 * Looper argument, so they post to the thread that constructs the service.
 */
public class RunSyncServiceForX_Pro extends Service {
    /**
     * Current step. CommandReceiver compares its enum ordinal against DeviceSyncError and
     * UploadToCloud, so the order of the SyncState constants matters. Some requests (record count,
     * record data, activity list) leave it unchanged.
     */
    SyncState syncState;
    SyncLogger syncLogger;
    Handler mainHandler;
    /**
     * failDeviceSync removes it from mainHandler; when run, it fails the device sync as well.
     */
    final Runnable finishSyncTask;
    /**
     * While false, CommandReceiver ignores every broadcast; failDeviceSync and the cloud error
     * path clear it.
     */
    boolean syncInProgress;
    /**
     * Ids returned for uploaded activities. CallbackHandler collects them and they are sent in the
     * broadcast; requestAuthCookie starts it empty for each sync.
     */
    JSONArray uploadJson;
    /**
     * Filled by reply 49, then walked three times: by activityIndex to read, by markIndex to mark
     * and by uploadIndex to upload.
     */
    ArrayList<WatchActivity> activities;
    /**
     * Step records from reply 70; its size is where a record retry resumes.
     */
    ArrayList<StepRecord3> activityRecords;
    int lastActivityIndex;
    /**
     * Third byte of every command packet. It is static, so all instances share it.
     */
    protected static byte commandTag = 0;
    /**
     * Record retries allowed: retryCount values 0, 1 and 2 resend, so the fourth timeout in a row
     * fails the sync.
     */
    private final int maxRetries;
    private final int ackTimeout;
    /**
     * Track retries allowed: five resends, then the sixth timeout fails the sync.
     */
    private final int maxErrors;
    boolean syncEnabled;
    /**
     * Shared by the record and track retries; replies 68 and 55 reset it to 0 before each batch.
     */
    int retryCount;
    int errorCode;
    String statusText;
    StringBuilder logBuilder;
    /**
     * Track timeout: posted after each track request and each point, removed when the next point
     * arrives or the sync fails.
     */
    Handler nmeaHandler;
    Runnable nmeaTimeoutTask;
    /**
     * Record timeout: posted after each record request and each record, removed when the next
     * record arrives.
     */
    Handler recordHandler;
    Runnable recordTimeoutTask;
    /**
     * Command timeout: posted by most requests and removed by any accepted reply.
     */
    Handler commandHandler;
    Runnable commandTimeoutTask;
    boolean uploadPending;
    /**
     * Activity being read from the watch; nextActivity advances it.
     */
    int activityIndex;
    /**
     * Points received since the last track request; sendNmeaData resets it to 0.
     */
    int nmeaIndex;
    /**
     * Records received since the last record request; requestRecordData resets it to 0.
     */
    int recordIndex;
    int uploadIndex;
    int markIndex;
    /**
     * Total step records reported in reply 68; a value of 0 skips record reading.
     */
    int recordCount;
    String storagePath;
    /**
     * When false, the marking pass is skipped and the stop is sent at once.
     */
    boolean markingEnabled;
    private BroadcastReceiver commandReceiver;
    private AccountManagerCallback<Bundle> authCallback;
    /**
     * Passed to CloudClient, so cloud replies arrive here as Messages.
     */
    Handler callbackHandler;

    public RunSyncServiceForX_Pro() {
        maxRetries = 3;
        ackTimeout = 5;
        nmeaIndex = 0;
        maxErrors = 5;
        recordIndex = 0;
        recordCount = 0;
        syncState = SyncState.Initial;
        mainHandler = new Handler();
        finishSyncTask = new FinishSyncTask(this);
        retryCount = 0;
        syncEnabled = false;
        errorCode = 0;
        statusText = "";
        nmeaHandler = new Handler();
        nmeaTimeoutTask = new NmeaTimeoutTask(this);
        recordHandler = new Handler();
        recordTimeoutTask = new RecordTimeoutTask(this);
        commandHandler = new Handler();
        commandTimeoutTask = new CommandTimeoutTask(this);
        logBuilder = null;
        uploadJson = new JSONArray();
        uploadPending = false;
        lastActivityIndex = -1;
        activities = new ArrayList();
        activityRecords = new ArrayList();
        activityIndex = 0;
        uploadIndex = 0;
        markIndex = 0;
        storagePath = "";
        syncInProgress = false;
        markingEnabled = true;
        commandReceiver = new CommandReceiver(this);
        authCallback = new AuthCallback(this);
        callbackHandler = new CallbackHandler(this);
    }

    /**
     * Of these five actions, only the disconnect, discovery-failure and data actions are acted on.
     * Battery and RSSI broadcasts fail the receiver's data checks and are dropped.
     */
    private static IntentFilter buildCommandFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DISCONNECT_X_PRO");
        filter.addAction("ACTION_DISCOVER_SERVICE_FAILED_X_PRO");
        filter.addAction("ACTION_DATA_AVAILABLE_X_PRO");
        filter.addAction("ACTION_BATTERY_DATA_X_PRO");
        filter.addAction("ACTION_GET_RSSI_X_PRO");
        return filter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Stores the path of a volume with room for at least 0 bytes, registers the reply receiver
        // and returns a SyncClient binder for this service.
        BleController.instance.init(this);
        storagePath = GetFreeSpace.getPath_with_EnoughSpace(0L, this);
        if (BleController.instance == null) {
            BleController.create();
        }
        registerReceiver(commandReceiver, buildCommandFilter());
        return new SyncClient(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored.
        try {
            unregisterReceiver(commandReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        return super.onUnbind(intent);
    }

    // Little-endian summary record; bytes 17 to 24 are not read.
    private ActivityData parseActivitySummary(byte[] data) {
        // Layout read here: kind at byte 0, start time in seconds at 1..4 (int), data count at
        // 5..8 (int), exercise time at 9..12 (float), distance at 13..16 (float), speed at 25..28
        // (float) and calories at 29..32 (int), so the array needs at least 33 bytes. Both the
        // summary (reply 51) and each lap (reply 53) use this layout.
        int kind = data[0] & 0xFF;
        byte[] timestampBytes = new byte[4];
        for (int i = 0; i < timestampBytes.length; i++) {
            timestampBytes[i] = data[i + 1];
        }
        byte[] dataCountBytes = new byte[4];
        for (int i = 0; i < dataCountBytes.length; i++) {
            dataCountBytes[i] = data[i + 1 + 4];
        }
        byte[] exerciseTimeBytes = new byte[4];
        for (int i = 0; i < exerciseTimeBytes.length; i++) {
            exerciseTimeBytes[i] = data[i + 1 + 4 + 4];
        }
        byte[] distanceBytes = new byte[4];
        for (int i = 0; i < distanceBytes.length; i++) {
            distanceBytes[i] = data[i + 1 + 4 + 4 + 4];
        }
        byte[] speedBytes = new byte[4];
        for (int i = 0; i < speedBytes.length; i++) {
            speedBytes[i] = data[i + 1 + 4 + 4 + 4 + 4 + 4 + 4];
        }
        byte[] caloryBytes = new byte[4];
        for (int i = 0; i < caloryBytes.length; i++) {
            caloryBytes[i] = data[i + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4];
        }
        byte userId = data[30];
        int state = userId;
        // The int is promoted to long before the multiplication, so there is no overflow: 86,400 s
        // becomes 86,400,000 ms.
        long epochMs = ByteBuffer.wrap(timestampBytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
        ActivityData computed = new ActivityData();
        computed.setStartTime(ActivityRepository.formatDate(new Date(epochMs)));
        computed.setDistance(String.valueOf(ByteBuffer.wrap(distanceBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
        computed.setDataCount(String.valueOf(ByteBuffer.wrap(dataCountBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
        computed.setDuration(String.valueOf(ByteBuffer.wrap(exerciseTimeBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
        computed.setSpeed(String.valueOf(ByteBuffer.wrap(speedBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
        computed.setCalories(String.valueOf(ByteBuffer.wrap(caloryBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
        computed.setType(String.valueOf(kind));
        computed.setStatus(String.valueOf(state));
        return computed;
    }

    /**
     * The list is emptied before asking, so a repeated request does not duplicate entries. Reply
     * 49 adds one activity per item 6 frame, and item 7 moves on to the summaries.
     */
    final void requestActivityList() {
        activities.clear();
        byte[] cmd = {0, 48, commandTag};
        BleController.instance.write(cmd);
        commandHandler.postDelayed(commandTimeoutTask, 1000L);
    }

    /**
     * With no activities, the per-activity steps are skipped and the firmware version is requested
     * next; otherwise reading starts at index 0.
     */
    final void requestActivitySummary() {
        if (activities.size() == 0) {
            syncState = SyncState.GetDeviceFirmwareVersion;
            requestFirmwareVersion();
        } else {
            syncState = SyncState.GetActivitySummary;
            activityIndex = 0;
            byte[] activityId = ActivityRepository.toIdBytes(activities.get(activityIndex).getId());
            sendActivitySummaryRequest(activityId);
        }
    }

    /**
     * Layout: 0, command 50, tag, then the activity id from byte 3. The 7-byte array holds an id
     * of at most four bytes; the lap and track-count packets below use the same layout.
     */
    private void sendActivitySummaryRequest(byte[] activityId) {
        byte[] packet = new byte[7];
        packet[0] = 0;
        packet[1] = 50;
        packet[2] = commandTag;
        for (int i = 0; i < activityId.length; i++) {
            packet[i + 3] = activityId[i];
        }
        BleController.instance.write(packet);
        commandHandler.postDelayed(commandTimeoutTask, 1000L);
    }

    /**
     * Activities of type 4 skip the lap request and go straight to the track count; all others ask
     * for laps first with command 52.
     */
    final void requestActivityLaps() {
        WatchActivity activity = activities.get(activityIndex);
        if (activity.getType() == 4) {
            requestTotalNmeaRecords();
        } else {
            syncState = SyncState.GetActivityLap;
            byte[] activityId = ActivityRepository.toIdBytes(activities.get(activityIndex).getId());
            sendActivityLapRequest(activityId);
        }
    }

    private void sendActivityLapRequest(byte[] activityId) {
        byte[] packet = new byte[7];
        packet[0] = 0;
        packet[1] = 52;
        packet[2] = commandTag;
        for (int i = 0; i < activityId.length; i++) {
            packet[i + 3] = activityId[i];
        }
        BleController.instance.write(packet);
        commandHandler.postDelayed(commandTimeoutTask, 1000L);
    }

    final void requestTotalNmeaRecords() {
        syncState = SyncState.GetTotalActivityNmeaRrcords;
        byte[] activityId = ActivityRepository.toIdBytes(activities.get(activityIndex).getId());
        sendTotalNmeaRequest(activityId);
    }

    private void sendTotalNmeaRequest(byte[] activityId) {
        byte[] packet = new byte[7];
        packet[0] = 0;
        packet[1] = 54;
        packet[2] = commandTag;
        for (int i = 0; i < activityId.length; i++) {
            packet[i + 3] = activityId[i];
        }
        BleController.instance.write(packet);
        // The track count gets a 30 s timeout instead of the 1 s used elsewhere.
        commandHandler.postDelayed(commandTimeoutTask, 30000L);
    }

    final void requestActivityNmea() {
        syncState = SyncState.GetActivityNmeaData;
        // A point count of 0 moves on to the next activity without sending a track request.
        if (activities.get(activityIndex).getNmeaCount() != 0) {
            byte[] activityId = ActivityRepository.toIdBytes(activities.get(activityIndex).getId());
            int totalRecords = activities.get(activityIndex).getNmeaCount();
            sendNmeaData(activityId, 0, totalRecords);
        } else {
            nextActivity();
        }
    }

    /**
     * Asks for the track from startIndex to the end. Layout: 0, 60, tag, id at 3..6, startIndex*3
     * at 7..10 and totalRecords-1 at 11..14, both as little-endian ints, then four fixed bytes.
     * Resuming after 10 of 100 points sends 30 and 99. Any earlier track timeout is removed first,
     * so only one is armed.
     */
    final void sendNmeaData(byte[] activityId, int startIndex, int totalRecords) {
        nmeaHandler.removeCallbacks(nmeaTimeoutTask);
        syncLogger.log("UpdateNmea", activities.size(), activityIndex + 1, totalRecords, 0);
        nmeaIndex = 0;
        byte[] packet = new byte[19];
        packet[0] = 0;
        packet[1] = 60;
        packet[2] = commandTag;
        for (int i = 0; i < activityId.length; i++) {
            packet[i + 3] = activityId[i];
        }
        byte[] startIdxBytes = ActivityRepository.intToBytes(startIndex * 3, ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < startIdxBytes.length; i++) {
            packet[i + 3 + 4] = startIdxBytes[i];
        }
        byte[] countBytes = ActivityRepository.intToBytes(totalRecords - 1, ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < countBytes.length; i++) {
            packet[i + 3 + 4 + 4] = countBytes[i];
        }
        packet[15] = 5;
        packet[16] = 0;
        packet[17] = 3;
        packet[18] = 0;
        // When disconnected, no packet is written but the timeout is still armed, so the silence
        // counts as a retry and, past the limit, as a failure.
        if (BleController.instance.isConnected()) {
            BleController.instance.write(packet);
        }
        nmeaHandler.postDelayed(nmeaTimeoutTask, 1000L);
    }

    /**
     * With 2 activities, the index goes 0 → 1 → 2; at 2 the firmware version is requested instead
     * of another summary.
     */
    final void nextActivity() {
        activityIndex += 1;
        if (activities.size() > activityIndex) {
            syncState = SyncState.GetActivitySummary;
            byte[] activityId = ActivityRepository.toIdBytes(activities.get(activityIndex).getId());
            sendActivitySummaryRequest(activityId);
        } else {
            syncState = SyncState.GetDeviceFirmwareVersion;
            requestFirmwareVersion();
        }
    }

    /**
     * The count is cleared before asking; reply 68 sets it.
     */
    final void requestRecordCount() {
        recordCount = 0;
        byte[] cmd = {0, 67, commandTag};
        BleController.instance.write(cmd);
        commandHandler.postDelayed(commandTimeoutTask, 1000L);
    }

    /**
     * Asks for records starting at startIndex. The count field carries the full recordCount, not
     * what remains. Layout: 0, 69, tag, start as a little-endian short at 3..4, count at 5..6,
     * then a fixed byte 5. Resuming after 12 of 40 records sends 12 and 40.
     */
    private void requestRecordData(int startIndex) {
        if (recordCount == 0) {
            syncState = SyncState.GetTotalActivityRecords;
            requestActivityList();
            return;
        }
        recordHandler.removeCallbacks(recordTimeoutTask);
        recordIndex = 0;
        byte[] packet = new byte[8];
        packet[0] = 0;
        packet[1] = 69;
        packet[2] = commandTag;
        byte[] startIdxBytes = ActivityRepository.shortToBytes(startIndex, ByteOrder.LITTLE_ENDIAN);
        packet[3] = startIdxBytes[0];
        packet[4] = startIdxBytes[1];
        byte[] countBytes = ActivityRepository.shortToBytes(recordCount, ByteOrder.LITTLE_ENDIAN);
        packet[5] = countBytes[0];
        packet[6] = countBytes[1];
        packet[7] = 5;
        BleController.instance.write(packet);
        recordHandler.postDelayed(recordTimeoutTask, 1000L);
    }

    /**
     * Reply 14 carries the version text.
     */
    private void requestFirmwareVersion() {
        byte[] packet = {0, 13, commandTag, 1};
        BleController.instance.write(packet);
        commandHandler.postDelayed(commandTimeoutTask, 1000L);
    }

    final void requestSetStepGoal() {
        syncState = SyncState.SetStepGoal;
        sendStepGoal();
    }

    /**
     * Layout: 0, 17, tag, 3, then the goal as a little-endian int at 4..7. With no saved goal,
     * 10000 is sent. A saved goal is clamped to 1000..20000, so 25000 sends 20000 and 500 sends
     * 1000.
     */
    private void sendStepGoal() {
        byte[] packet = new byte[8];
        packet[0] = 0;
        packet[1] = 17;
        packet[2] = commandTag;
        packet[3] = 3;
        int stepGoal = 10000;
        StepRecord2 stepGoalRecord = ActivityRepository.DeviceStore.getLatestStepGoal();
        if (stepGoalRecord != null) {
            stepGoal = stepGoalRecord.getGoal();
        }
        int clampedGoal = Math.min(stepGoal, 20000);
        byte[] goalBytes = ActivityRepository.intToBytes(Math.max(clampedGoal, 1000), ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < goalBytes.length; i++) {
            packet[i + 4] = goalBytes[i];
        }
        BleController.instance.write(packet);
        commandHandler.postDelayed(commandTimeoutTask, 1000L);
    }

    /**
     * Runs on reply 63, after the watch has confirmed the stop.
     */
    final void retryCloudUpload() {
        startCloudUpload();
    }

    /**
     * Starts the device phase once the token is in hand; reply 57 moves on to the record count.
     */
    final void beginActivityTransmission() {
        syncState = SyncState.StartActivityTransmission;
        sendStartTransmission();
    }

    private void sendStartTransmission() {
        byte[] packet = {0, 56, commandTag};
        BleController.instance.write(packet);
        commandHandler.postDelayed(commandTimeoutTask, 1000L);
    }

    private void sendStopTransmission() {
        byte[] packet = {0, 62, commandTag};
        BleController.instance.write(packet);
        commandHandler.postDelayed(commandTimeoutTask, 1000L);
    }

    /**
     * Sent after the step goal when anything was read; reply 74 starts the marking pass.
     */
    private void sendTransmissionAck() {
        byte[] packet = {0, 73, commandTag};
        BleController.instance.write(packet);
        commandHandler.postDelayed(commandTimeoutTask, 1000L);
    }

    /**
     * Marks every read activity from index 0 before stopping; with none, the stop is sent at once.
     */
    final void markRunActivities() {
        if (activities.size() == 0) {
            syncState = SyncState.StopActivityTransmission;
            sendStopTransmission();
        } else {
            syncState = SyncState.MarkRunActivity;
            markIndex = 0;
            byte[] activityId = ActivityRepository.toIdBytes(activities.get(markIndex).getId());
            sendMarkRunActivity(activityId);
        }
    }

    private void sendMarkRunActivity(byte[] activityId) {
        if (markingEnabled) {
            // Progress counts marking as the second half: with 3 activities, the second mark logs
            // 2, total 6 and position 5.
            syncLogger.log("markRunActivity", activities.size(), markIndex + 1, activities.size() * 2, activities.size() + markIndex + 1);
            byte[] packet = new byte[7];
            packet[0] = 0;
            packet[1] = 65;
            packet[2] = commandTag;
            for (int i = 0; i < activityId.length; i++) {
                packet[i + 3] = activityId[i];
            }
            BleController.instance.write(packet);
            commandHandler.postDelayed(commandTimeoutTask, 1000L);
        } else {
            syncState = SyncState.StopActivityTransmission;
            sendStopTransmission();
        }
    }

    /**
     * Runs on each reply 66. After the last activity the stop (command 62) is sent, and its reply
     * 63 leads to the cloud upload.
     */
    final void nextMarkRunActivity() {
        markIndex += 1;
        if (activities.size() > markIndex) {
            byte[] activityId = ActivityRepository.toIdBytes(activities.get(markIndex).getId());
            sendMarkRunActivity(activityId);
        } else {
            syncState = SyncState.StopActivityTransmission;
            sendStopTransmission();
        }
    }

    final void requestTransmissionStop() {
        byte[] packet = {0, 64, commandTag};
        BleController.instance.write(packet);
        commandHandler.postDelayed(commandTimeoutTask, 1000L);
    }

    /**
     * Same command 64 as requestTransmissionStop but with no timeout armed, so a missing reply
     * does not fail the sync.
     */
    final void sendTransmissionStopSilently() {
        byte[] packet = {0, 64, commandTag};
        BleController.instance.write(packet);
    }

    /**
     * Same packet as sendTransmissionStopSilently, also without a timeout.
     */
    final void sendTransmissionStopQuietly() {
        byte[] packet = {0, 64, commandTag};
        BleController.instance.write(packet);
    }

    final void failDeviceSync() {
        // The local errorCode is the ordinal of the step that failed, read before the state
        // changes; the field with the same name is not changed.
        int errorCode = syncState.ordinal();
        syncState = SyncState.DeviceSyncError;
        syncInProgress = false;
        // Pending command, finish and track timeouts are removed, so none of them fires after the
        // failure.
        commandHandler.removeCallbacks(commandTimeoutTask);
        mainHandler.removeCallbacks(finishSyncTask);
        nmeaHandler.removeCallbacks(nmeaTimeoutTask);
        syncLogger.log("Sync Failed", 0, 0, 0, errorCode);
    }

    final void completeSync() {
        // CallbackHandler calls this on a successful fetch reply; it logs every activity as done.
        syncState = SyncState.End;
        syncLogger.log("Sync Complete", activities.size(), activities.size(), 0, 0);
        NotificationListenerForRUN.connectXpro(false);
    }

    /**
     * Body: {inputData: [{gid, memberID 1, sourceName, data: [each record's formatted JSON]}]}.
     * The source name comes from the first record, or the fixed model name when there are no
     * records. A JSONException is only printed, and the request is still sent with what was built.
     * The UPLOAD_RECORDS reply then starts the per-activity uploads.
     */
    private void uploadActivitiesToCloud() {
        syncLogger.log("uploadActivitiesToCloud", 0, 0, 0, 0);
        JSONObject requestBody = new JSONObject();
        JSONArray activityArray = new JSONArray();
        JSONObject activityEntry = new JSONObject();
        try {
            activityEntry.put("gid", Integer.valueOf(AppConfig.userId));
            activityEntry.put("memberID", 1);
            String sourceName = null;
            JSONArray summaryList = new JSONArray();
            for (StepRecord3 record : activityRecords) {
                if (sourceName == null) {
                    sourceName = record.getSourceName();
                }
                summaryList.put(record.toFormattedJSON());
            }
            if (sourceName == null) {
                sourceName = "GoWatchXPRO";
            }
            activityEntry.put("sourceName", sourceName);
            activityEntry.put("data", summaryList);
            activityArray.put(activityEntry);
            requestBody.put("inputData", activityArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppConfig.cloudApi.uploadSummaries(AppConfig.userId, requestBody);
    }

    private void handleUploadStart(Message msg) {
        // Runs after the step records go up; with no activities it goes straight to the month
        // fetch.
        if (activities.size() == 0) {
            fetchCloudData();
            return;
        }
        uploadIndex = 0;
        syncState = SyncState.UploadToCloud;
        uploadCurrentActivity();
    }

    private void uploadCurrentActivity() {
        // Progress logs the first half: activity 2 of 3 logs 2, total 6, position 2.
        syncLogger.log("uploadActivitiesToCloud", activities.size(), uploadIndex + 1, activities.size() * 2, uploadIndex + 1);
        WatchActivity activity = activities.get(uploadIndex);
        // Type-4 activities are sent as compact JSON, the rest in full.
        if (activity.getType() == 4) {
            AppConfig.cloudApi.uploadActivity(activities.get(uploadIndex).toCompactJson());
        } else {
            AppConfig.cloudApi.uploadActivity(activities.get(uploadIndex).toJson());
        }
    }

    /**
     * Only the reply to the last upload decides the next step: if it is not OK, the broadcast is
     * skipped and the fetch runs; if it is OK, the collected ids are broadcast. An earlier failed
     * upload is not retried; its id is simply absent from uploadJson.
     */
    private void onActivityUploaded(Message msg) {
        uploadIndex += 1;
        if (activities.size() > uploadIndex) {
            uploadCurrentActivity();
        } else if (msg.arg1 != CloudClient.OK) {
            fetchCloudData();
        } else {
            syncState = SyncState.BroadCast;
            AppConfig.cloudApi.broadcast(AppConfig.userId, uploadJson, true, false, false);
        }
    }

    final void fetchCloudData() {
        syncState = SyncState.fetchNewDataFromCloud;
        Date endDate = new Date();
        Date startDate = new Date();
        // The start is the 1st of the current month at the current time of day and the end is now,
        // so the fetch covers the month so far.
        startDate.setDate(1);
        AppConfig.cloudApi.fetchActivities(AppConfig.userId, startDate, endDate, true);
    }

    final void finishTransmission() {
        // Runs on the step-goal reply. If neither activities nor records were read, the
        // acknowledge and marking steps are skipped and the stop is sent.
        if (activities.size() == 0 && activityRecords.size() == 0) {
            syncState = SyncState.StopActivityTransmission;
            sendStopTransmission();
        } else {
            sendTransmissionAck();
        }
    }

    final void handleCloudSyncFailure() {
        // A failure while broadcasting does not end the sync. It moves on to the fetch. In every
        // other state, the fetch included, it stops the sync with a cloud error.
        if (syncState != SyncState.BroadCast) {
            syncInProgress = false;
            int errorCode = syncState.ordinal();
            syncState = SyncState.CloudSyncError;
            syncLogger.log("Sync Failed", 0, 0, 0, errorCode);
        } else {
            fetchCloudData();
        }
    }

    private void uploadUnsentRecords() {
        // With nothing read there is nothing to upload, so it goes straight to the fetch.
        if (activities.size() == 0 && activityRecords.size() == 0) {
            fetchCloudData();
        } else {
            uploadActivitiesToCloud();
        }
    }

    private void startCloudUpload() {
        uploadUnsentRecords();
    }

    final void requestAuthCookie() {
        syncState = SyncState.GetCookie;
        // uploadJson is reset here so ids from an earlier sync are not broadcast again.
        uploadJson = new JSONArray();
        AccountManager accountManager = AccountManager.get(this);
        // The cached token of the first account of this type is invalidated before asking, so the
        // account's authenticator must issue a new one. The result arrives in AuthCallback on the
        // main thread, because no handler is given.
        accountManager.invalidateAuthToken("com.quaravel.wsfms",
                accountManager.peekAuthToken(accountManager.getAccountsByType("com.quaravel.wsfms")[0], ""));
        accountManager.getAuthToken(accountManager.getAccountsByType("com.quaravel.wsfms")[0], "",
                null, false, authCallback, null);
    }

    /** Keeps the version the watch reported, or the time of a finished sync, in the X-PRO's device record. */
    final void saveDeviceRecord(String firmwareVersion, Date syncTime) {
        // Only the first record whose model is the fixed model name is changed and saved. Other
        // records are skipped, and nothing is created when none matches.
        for (DeviceRecord record : ActivityRepository.DeviceStore.getDeviceInfos()) {
            if (!"GoWatchXPRO".equals(record.getModel())) {
                continue;
            }
            try {
                // Null or empty details start as an empty JSON object. If the details are not
                // valid JSON they are left unchanged, but the sync time is still set and the
                // record saved.
                JSONObject info = new JSONObject(record.getInfo() == null || record.getInfo().length() == 0 ? "{}" : record.getInfo());
                if (firmwareVersion != null) {
                    info.put("firmwareVersion", firmwareVersion);
                }
                record.setDetails(info.toString());
            } catch (JSONException e) {
            }
            if (syncTime != null) {
                record.setLastSyncTime(syncTime);
            }
            ActivityRepository.DeviceStore.saveDeviceInfo(record, record.getMacAddress());
            return;
        }
    }

    /**
     * The device state machine: each reply of the watch (a frame 00, the command plus one, the tag,
     * the item, its fields) ends the step that asked for it and starts the next.
     */
    static final class CommandReceiver extends BroadcastReceiver {
        private final RunSyncServiceForX_Pro service;

        CommandReceiver(RunSyncServiceForX_Pro service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores replies while no sync runs, while the token is awaited, and in states
            // ordered from DeviceSyncError onward, so a late reply cannot restart a finished or
            // failed sync.
            if (!service.syncInProgress || service.syncState == SyncState.GetCookie
					|| service.syncState.ordinal() >= SyncState.DeviceSyncError.ordinal()) {
                return;
            }
            String action = intent.getAction();
            if ("ACTION_DISCONNECT_X_PRO".equals(action) || "ACTION_DISCOVER_SERVICE_FAILED_X_PRO".equals(action)) {
                // A lost link fails only the device phase. Once the cloud upload has begun the
                // watch is no longer needed, and the sync goes on.
                if (service.syncState.ordinal() < SyncState.UploadToCloud.ordinal()) {
                    service.failDeviceSync();
                }
                return;
            }
            byte[] frame = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
            // Only data frames of at least three bytes that start with 0 get past here; anything
            // else leaves the pending timeout armed.
            if (!"ACTION_DATA_AVAILABLE_X_PRO".equals(action) || frame == null || frame.length < 3 || frame[0] != 0) {
                return;
            }
            // Any accepted reply cancels the command timeout; the list replies below re-arm it for
            // the next item.
            service.commandHandler.removeCallbacks(service.commandTimeoutTask);
            // Byte 3 names the item in list replies (4 a record, 6 an activity, 7 the end); a
            // 3-byte frame reads as 0.
            int item = frame.length > 3 ? frame[3] & 0xff : 0;
            switch (frame[1] & 0xff) {
                case 57:
                    service.requestRecordCount();
                    break;
                case 68:
                    // The total comes from the int at offset 4. The record list and retry count
                    // are cleared, and reading starts from record 0.
                    service.recordCount = WatchFrames.intAt(frame, 4);
                    service.activityRecords.clear();
                    service.retryCount = 0;
                    service.requestRecordData(0);
                    break;
                case 70:
                    service.recordHandler.removeCallbacks(service.recordTimeoutTask);
                    // Item 4 is one record: it is kept and the record timeout is re-armed. Item 7
                    // moves on to the activity list.
                    if (item == 4) {
                        service.activityRecords.add(WatchFrames.stepRecord(frame, "GoWatchXPRO"));
                        service.recordIndex++;
                        service.recordHandler.postDelayed(service.recordTimeoutTask, 1000L);
                    } else if (item == 7) {
                        service.syncState = SyncState.GetTotalActivityRecords;
                        service.requestActivityList();
                    }
                    break;
                case 49:
                    // Item 6 adds an activity with its id from offset 4 and its type from byte 9;
                    // item 7 starts the summaries.
                    if (item == 7) {
                        service.requestActivitySummary();
                    } else {
                        if (item == 6) {
                            service.activities.add(new WatchActivity(WatchFrames.intAt(frame, 4), frame[9] & 0xff, "GoWatchXPRO"));
                        }
                        service.commandHandler.postDelayed(service.commandTimeoutTask, 1000L);
                    }
                    break;
                case 51:
                    // The summary goes to the activity at activityIndex, which
                    // requestActivitySummary or nextActivity set.
                    service.activities.get(service.activityIndex).setSummary(service.parseActivitySummary(WatchFrames.body(frame)));
                    service.requestActivityLaps();
                    break;
                case 53:
                    if (item == 7) {
                        service.requestTotalNmeaRecords();
                    } else {
                        // Each lap frame is parsed with the summary layout.
                        service.activities.get(service.activityIndex).addLap(service.parseActivitySummary(WatchFrames.body(frame)));
                        service.commandHandler.postDelayed(service.commandTimeoutTask, 1000L);
                    }
                    break;
                case 55:
                    // Stores the activity's point count and starts the retry count at 0 for this
                    // track.
                    service.activities.get(service.activityIndex).setNmeaCount(WatchFrames.intAt(frame, 4));
                    service.retryCount = 0;
                    service.requestActivityNmea();
                    break;
                case 61:
                    service.nmeaHandler.removeCallbacks(service.nmeaTimeoutTask);
                    // Item 7 ends this track and moves to the next activity. Other items add one
                    // point and re-arm the track timeout.
                    if (item == 7) {
                        service.nextActivity();
                    } else {
                        WatchFrames.addPoint(service.activities.get(service.activityIndex), frame);
                        service.nmeaIndex++;
                        service.nmeaHandler.postDelayed(service.nmeaTimeoutTask, 1000L);
                    }
                    break;
                case 14:
                    // Keeps the reported version, then moves on to the step goal.
                    service.saveDeviceRecord(WatchFrames.text(frame), null);
                    service.requestSetStepGoal();
                    break;
                case 18:
                    service.finishTransmission();
                    break;
                case 74:
                    service.markRunActivities();
                    break;
                case 66:
                    service.nextMarkRunActivity();
                    break;
                case 63:
                    // Reply to the stop: the sync time is saved before the cloud upload starts.
                    service.saveDeviceRecord(null, new Date());
                    service.retryCloudUpload();
                    break;
                default:
                    break;
            }
        }
    }

    /** The session token for the uploads: with it the cloud client is made and the watch asked to start. */
    static final class AuthCallback implements AccountManagerCallback<Bundle> {
        private final RunSyncServiceForX_Pro service;

        AuthCallback(RunSyncServiceForX_Pro service) {
            this.service = service;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // Any failure, including a cancelled request, goes to handleCloudSyncFailure; the
                // state is still GetCookie there, so the sync ends with a cloud error.
                AppConfig.token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                AppConfig.cloudApi = new CloudClient(service, service.callbackHandler, AppConfig.token);
                service.beginActivityTransmission();
            } catch (Exception e) {
                service.handleCloudSyncFailure();
            }
        }
    }

    /** The cloud's replies: step records, then each activity, the broadcast and the month's fetch. */
    static final class CallbackHandler extends Handler {
        private final RunSyncServiceForX_Pro service;

        CallbackHandler(RunSyncServiceForX_Pro service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CloudClient.UPLOAD_RECORDS:
                    service.handleUploadStart(msg);
                    break;
                case CloudClient.UPLOAD_ACTIVITY:
                    // Only an OK reply whose object is an id other than -1 is added to the
                    // broadcast list.
                    if (msg.arg1 == CloudClient.OK && msg.obj != null && (Integer) msg.obj != -1) {
                        service.uploadJson.put(msg.obj);
                    }
                    service.onActivityUploaded(msg);
                    break;
                case CloudClient.BROADCAST:
                    // A failed broadcast still reaches the fetch, because handleCloudSyncFailure
                    // sees the BroadCast state.
                    if (msg.arg1 == CloudClient.OK) {
                        service.fetchCloudData();
                    } else {
                        service.handleCloudSyncFailure();
                    }
                    break;
                case CloudClient.FETCH:
                    // A failed fetch ends the sync with a cloud error, since the state is then
                    // fetchNewDataFromCloud.
                    if (msg.arg1 == CloudClient.OK) {
                        service.completeSync();
                    } else {
                        service.handleCloudSyncFailure();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** A command the watch did not answer in time ends the sync. */
    static final class CommandTimeoutTask implements Runnable {
        private final RunSyncServiceForX_Pro service;

        CommandTimeoutTask(RunSyncServiceForX_Pro service) {
            this.service = service;
        }

        @Override
        public void run() {
            // There are no retries here: the first missed reply fails the sync, and the step that
            // was waiting is logged.
            service.failDeviceSync();
        }
    }

    static final class FinishSyncTask implements Runnable {
        private final RunSyncServiceForX_Pro service;

        FinishSyncTask(RunSyncServiceForX_Pro service) {
            this.service = service;
        }

        @Override
        public void run() {
            // Takes the same failure path as a command timeout.
            service.failDeviceSync();
        }
    }

    /** The track stopped coming: asked again from the point held last, a few times, then the sync fails. */
    static final class NmeaTimeoutTask implements Runnable {
        private final RunSyncServiceForX_Pro service;

        NmeaTimeoutTask(RunSyncServiceForX_Pro service) {
            this.service = service;
        }

        @Override
        public void run() {
            // The retry resumes at the points already held: with 40 of 120 points stored, it asks
            // from point 40 (sent as 120 and 119). The counter is compared before it is increased.
            WatchActivity activity = service.activities.get(service.activityIndex);
            if (service.retryCount++ < service.maxErrors) {
                service.sendNmeaData(ActivityRepository.toIdBytes(activity.getId()), activity.getPointCount(), activity.getNmeaCount());
            } else {
                service.failDeviceSync();
            }
        }
    }

    /** The step records stopped coming: asked again from the next one, a few times, then the sync fails. */
    static final class RecordTimeoutTask implements Runnable {
        private final RunSyncServiceForX_Pro service;

        RecordTimeoutTask(RunSyncServiceForX_Pro service) {
            this.service = service;
        }

        @Override
        public void run() {
            // The retry resumes at the records already kept: with 12 stored, it asks from record
            // 12.
            if (service.retryCount++ < service.maxRetries) {
                service.requestRecordData(service.activityRecords.size());
            } else {
                service.failDeviceSync();
            }
        }
    }
}
