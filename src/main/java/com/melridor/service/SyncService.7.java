package com.melridor.service;

import android.app.Service;
import android.content.IntentFilter;
import android.os.Handler;

import com.melridor.bluetooth.command.BleCommands;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.HealthDataRepository;
import com.melridor.contract.DeviceContract;
import com.melridor.health.Activity2;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.OxygenRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.StepSummary;
import com.melridor.run.general.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.json.JSONArray;

public class SyncService extends Service {

    private enum PulseCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        setTime,
        setCurrentUser,
        getUserRecords,
        clearUserRecords
    }

    private enum ActivityCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        startActivityTransmission,
            getTotalFitnessData,
            getFitnessData,
            getTotalActivityRecords,
            getActivitySummary,
                getActivityLap,
            getTotalActivityNmeaRecords,
            getActivityNmeaData,
                getActivityBlock,
                getActivityBlockPacket,
        getFirmwareVersion,
        markDailyActivity,
        markRunActivityRecords,
        stopActivityTransmission
    }

    private enum WeightCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        syncTime,
        setUserSetting,
        getWeightRecords,
        clearWeightRecords
    }

    private enum BandCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        getBatteryInfo,
        getFirmwareVersion,
        getSerialNumber,
        getMacAddress,
        syncTime,
        setUserInfo,
        setAlarm,
        setStepTarget,
        setSystemUnit,
        setTimeFormat,
        setAutoLightUp,
        setSittingForLong,
        setBLEDisconnect,
        setANTPlus,
        setMeasureHR,
        setHRWarning,
        setSleepTime,
        setUserLanguage,
        setDoNotDisturb,
        setHandedness,
        updateSetting,
        getFitnessData,
        syncCare2AllBandData,
        getCare2SportDataByTime,
        getCare2SleepDataByTime,
        getCare2HeartRateDataByTime,
        clearFitnessData
    }

    // Progress management
    private int progressMax = 100;
    private int progressValue = 0;

    // Device memory
    private DeviceContract.DeviceModel deviceModel;

    // Cloud upload state
    private SyncStep cloudUploadStep = SyncStep.initial;
    private Handler handler = new Handler();

    // Store current step command
    private ActivityCommand activityStep = ActivityCommand.checkSystemBluetoothStatus;
    private ArrayList<SleepRecord2> sleepRecords = new ArrayList<>();
    private ArrayList<StepRecord3> stepRecords = new ArrayList<>();
    private ArrayList<HeartRateRecord2> heartRateRecords = new ArrayList<>();
    private ArrayList<OxygenRecord> oxygenRecords = new ArrayList<>();
    private ArrayList<Activity2> activityRecords = new ArrayList<>();

    // Activity file request memory
    private ArrayList<byte[]> fitFileBlocks = new ArrayList<>();
    private int activityIndex;
    private int blockCounter;
    private int blockCount;
    private int lastBlockLength;
    private ArrayList<byte[]> blockBuffers;
    private boolean[] blockReceived;
    private String backupPath;
    private int expectedBytes;
    private String backupFileName;
    private ArrayList<ArrayList<byte[]>> blockGroups;

    private int blockRetryCount = 0;
    private Handler blockHandler = new Handler();
    private int packetRetryCount = 0;
    private boolean awaitingPacket = false;
    private Handler blockPacketHandler = new Handler();

    private void findMatchingFitFile() {
        handler.removeCallbacks(stepRunner);
        blockRetryCount = 0;
        blockCounter = 0;

        blockGroups = new ArrayList<>();
        // Each fitFileBlocks entry is a directory record: bytes 0-1 hold the device-side file
        // index, bytes 2-5 the file size in bytes as a little-endian int, and bytes 6-13 an
        // eight-byte name. Every entry must be at least 14 bytes long or these reads throw.
        expectedBytes = ByteBuffer.wrap(new byte[] {fitFileBlocks.get(activityIndex)[2], fitFileBlocks.get(activityIndex)[3], fitFileBlocks.get(activityIndex)[4], fitFileBlocks.get(activityIndex)[5]}).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] nameBytes = new byte[] {fitFileBlocks.get(activityIndex)[6], fitFileBlocks.get(activityIndex)[7], fitFileBlocks.get(activityIndex)[8], fitFileBlocks.get(activityIndex)[9], fitFileBlocks.get(activityIndex)[10], fitFileBlocks.get(activityIndex)[11], fitFileBlocks.get(activityIndex)[12], fitFileBlocks.get(activityIndex)[13]};
        String name;
        // If the name bytes cannot be decoded, the activity index stands in as the file name, so
        // skip-checking and saving still agree on one name.
        try {name = new String(nameBytes, "UTF-8");} catch (Exception e) {name = String.valueOf(activityIndex);}
        boolean makeRequest = true;
        String fileName = name + ".FIT";

        if (backupPath != null) {
            File folder = new File(backupPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice");
            if (!folder.exists()) {
                folder.mkdirs();
            } else {
                // A local file counts as already fetched only if both its name and its exact
                // length match, so a partly written file is downloaded again.
                for (File child : folder.listFiles()) {
                    if (child.getName().equals(fileName) && child.length() == expectedBytes) {
                        // File already exists on the phone
                        makeRequest = false;
                        // When a match is found this recurses to the next entry or starts the
                        // upload. The loop keeps running afterwards, and the outer call also
                        // carries on, so nothing that follows may assume this call owns the
                        // sequence.
                        if (fitFileBlocks.size() - 1 > activityIndex) {
                            activityIndex++;
                            findMatchingFitFile();
                        } else {
                            uploadActivityData();
                        }
                    }
                }
            }
        }

        // File doesn't already exist on the phone, request it
        if (makeRequest) {
            requestActivityBlock();
        }
    }

    private void requestActivityBlock() {
        // The total block count shown is expectedBytes / 4864 + 1. For example, 10000 bytes gives
        // 3 blocks, and an exact multiple such as 9728 shows one block more than is really
        // requested.
        reportStatus(33, String.format(getString(R.string.String_Sync_Watch_GetActivityBlock), activityIndex + 1, fitFileBlocks.size(), blockCounter + 1, (expectedBytes / 4864) + 1), progressMax, progressValue);
        blockHandler.removeCallbacks(blockChecker);
        activityStep = ActivityCommand.getActivityBlock;
        // Blocks are 4864 bytes each, and only the tail block can be shorter. For example, with
        // expectedBytes = 10000 and blockCounter = 2, this gives 10000 - 9728 = 272 bytes.
        int totalBytes = expectedBytes - (blockCounter * 4864);
        if (totalBytes >= 4864) {
            totalBytes = 4864;
        }
        // This is the ceiling of totalBytes / 19. For example, 4864 bytes gives 256 packets, and
        // 272 bytes gives 15 packets.
        blockCount = (totalBytes + 18) / 19; // 19 usable bytes per packet; the last one may hold fewer.
        if (blockCount == 1) {
            lastBlockLength = totalBytes;
        } else {
            // The final packet holds whatever is left after the full 19-byte packets. For example,
            // 272 - 14 * 19 = 6 bytes. When the size is an exact multiple of 19, the last packet
            // is a full 19 bytes.
            lastBlockLength = totalBytes - ((blockCount - 1) * 19);
        }
        packetRetryCount = 0;
        // Placeholder one-byte entries keep one slot per packet index, so packets can be stored
        // out of order. blockReceived marks which slots are real.
        blockBuffers = new ArrayList<>();
        blockReceived = new boolean[blockCount];
        for (int i = 0; i < blockCount; i++) {
            blockBuffers.add(new byte[1]);
            blockReceived[i] = false;
        }
        // Only the low two bytes of the directory entry form the file index; the upper two bytes
        // are zeroed so the little-endian int stays within 0 to 65535.
        int index = ByteBuffer.wrap(new byte[] {fitFileBlocks.get(activityIndex)[0], fitFileBlocks.get(activityIndex)[1], 0, 0}).order(ByteOrder.LITTLE_ENDIAN).getInt();
        BleCommands.getActivityBlock(deviceModel, index, blockCounter);
        // If the whole block has not been resolved within 5 seconds, blockChecker runs. Earlier
        // pending checks are removed first so only one timer is ever live.
        blockHandler.postDelayed(blockChecker, 5000);
    }

    /**
     * This asks for the lowest-numbered packet not yet received in the current block, one packet
     * at a time. Each request arms its own 5-second re-request timer.
     */
    private void requestActivityBlockPacket() {
        blockPacketHandler.removeCallbacks(rerequestRunner);
        activityStep = ActivityCommand.getActivityBlockPacket;
        awaitingPacket = false;
        int remainingBlockIndex = -1;
        for (int i = 0; i < blockCount; i++) {
            if (!blockReceived[i]) {
                remainingBlockIndex = i;
                break;
            }
        }
        // Once every packet is in, the block check runs at once instead of waiting for its
        // timeout.
        if (remainingBlockIndex == -1) {
            blockHandler.post(blockChecker);
            return;
        }
        reportStatus(33, String.format(getString(R.string.String_Sync_Watch_GetActivityBlockPacket), activityIndex + 1, fitFileBlocks.size(), blockCounter + 1, remainingBlockIndex + 1), progressMax, progressValue);
        int index = ByteBuffer.wrap(new byte[] {fitFileBlocks.get(activityIndex)[0], fitFileBlocks.get(activityIndex)[1], 0, 0}).order(ByteOrder.LITTLE_ENDIAN).getInt();
        BleCommands.getActivityBlockPacket(deviceModel, index, blockCounter, remainingBlockIndex);
        blockPacketHandler.postDelayed(rerequestRunner, 5000);
    }


    private void saveActivityBlock() {
        byte[] nameBytes = new byte[] {fitFileBlocks.get(activityIndex)[6], fitFileBlocks.get(activityIndex)[7], fitFileBlocks.get(activityIndex)[8], fitFileBlocks.get(activityIndex)[9], fitFileBlocks.get(activityIndex)[10], fitFileBlocks.get(activityIndex)[11], fitFileBlocks.get(activityIndex)[12], fitFileBlocks.get(activityIndex)[13]};
        try {backupFileName = new String(nameBytes, "UTF-8");} catch (Exception e) {backupFileName = String.valueOf(activityIndex);}
        backupFileName += ".FIT";
        if (backupPath != null) {
            try {
                File folder = new File(backupPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File file = new File(backupPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice" + File.separator + backupFileName);
                // The name comes from device bytes, so it could contain path separators or "..".
                // The file is written only if its canonical parent is the backup folder itself.
                if (!folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                    reportStatus(609, "invalid file name", progressMax, progressValue);
                    return;
                }
                // Any earlier copy is removed and the file is opened in append mode. Every block
                // group is therefore written in order into a fresh file.
                if (file.exists()) file.delete();
                file.createNewFile();
                if (!file.exists()) {
                    // File could not be created; report the error
                    reportStatus(609, "file not exists", progressMax, progressValue);
                } else {
                    BufferedOutputStream getter = new BufferedOutputStream(new FileOutputStream(file, true));
                    for (ArrayList<byte[]> fragment : blockGroups) {

                        int count = fragment.size();

                        // Compile blocks into one array here.
                        int totalSize;
                        if (count == 1) {
                            totalSize = fragment.get(0).length;
                        } else {
                            // Every packet except the last is assumed to hold exactly 19 bytes.
                            // For example, 15 packets with a 6-byte tail give 14 * 19 + 6 = 272.
                            totalSize = ((count - 1) * 19) + fragment.get(count - 1).length;
                        }
                        byte[] data = new byte[totalSize];
                        for (int i = 0; i < count; i++) {
                            int size = fragment.get(i).length;
                            for (int k = 0; k < size; k++) {
                                // Packet i lands at offset i * 19. This relies on the fixed
                                // 19-byte packet stride used when the block was requested.
                                data[(i * 19) + k] = fragment.get(i)[k];
                            }
                        }

                        getter.write(data);
                    }


                    getter.flush();
                    getter.close();

                    // After a file is saved, the next directory entry is processed. When it was
                    // the last entry, the cloud upload phase starts.
                    if (fitFileBlocks.size() - 1 > activityIndex) {
                        activityIndex++;
                        findMatchingFitFile();
                    } else {
                        uploadActivityData();
                    }
                }
            } catch (Exception e) {
                reportStatus(609, e.toString(), progressMax, progressValue);
            }
        } else {
            reportStatus(609, "mRecordFilePath == null", progressMax, progressValue);
        }
    }

    /**
     * After an upload attempt, this copies every file from fromDevice into uploadedToCloud,
     * replacing any file there with the same name. It deletes a source file only when its copy
     * finished without an exception.
     */
    private void moveFitFilesToUploaded() {
        if (backupPath != null) {
            File source = new File(backupPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice");
            File target = new File(backupPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "uploadedToCloud");
            if (source.exists()) {
                if (!target.exists()) {
                    // mkdir creates only the last folder, which is enough here because the source
                    // folder shows the parent path already exists.
                    target.mkdir();
                }
                for (File child : source.listFiles()) {
                    String fileName = child.getName();
                    File src = new File(backupPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice" + File.separator + fileName);
                    File dst = new File(backupPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "uploadedToCloud" + File.separator + fileName);
                    if (dst.exists()) dst.delete();
                    InputStream in;
                    OutputStream out;
                    try{
                        in = new FileInputStream(src);
                        out = new FileOutputStream(dst);
                        byte[] buf = new byte[1024];
                        int len;
                        // A read of 0 bytes also ends the loop. With a FileInputStream, end of
                        // file is signalled by -1.
                        while ((len = in .read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        in .close();
                        out.close();
                        src.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Each device model has its own set of broadcast actions. The action strings must match
     * exactly, including their mixed letter case, which differs between actions.
     */
    private static IntentFilter buildGoWatch820iFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_820I");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_820i");
        intentFilter.addAction("ACTION_GET_RSSI_820I");
        return intentFilter;
    }

    private static IntentFilter buildGoWatch820iNotificationFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_820I_SUPPORT_NOTIFICATION");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I_SUPPORT_NOTIFICATION");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_820i_SUPPORT_NOTIFICATION");
        intentFilter.addAction("ACTION_GET_RSSI_820I_SUPPORT_NOTIFICATION");
        return intentFilter;
    }

    private static IntentFilter buildXProFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_X_PRO");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_X_PRO");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_X_PRO");
        intentFilter.addAction("ACTION_GET_RSSI_X_PRO");
        return intentFilter;
    }

    private static IntentFilter build110iFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_110I");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_110i");
        intentFilter.addAction("ACTION_GET_RSSI_110I");
        return intentFilter;
    }

    private static IntentFilter build110iPlusFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_110I_PLUS");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_110I_PLUS");
        intentFilter.addAction("ACTION_GET_RSSI_110I_PLUS");
        return intentFilter;
    }
    private static IntentFilter buildCareWatchFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_WATCH");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_WATCH");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_WATCH");
        intentFilter.addAction("ACTION_GET_RSSI_CARE_WATCH");
        return intentFilter;
    }

    private static IntentFilter build790Filter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_790");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_790");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_790");
        intentFilter.addAction("ACTION_GET_RSSI_790");
        return intentFilter;
    }
    private static IntentFilter buildSpovanPilotFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_SPOVAN_PILOT");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_SPOVAN_PILOT");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_SPOVAN_PILOT");
        intentFilter.addAction("ACTION_GET_RSSI_SPOVAN_PILOT");
        return intentFilter;
    }

    /**
     * For these models, step records are uploaded as daily activity before the activity records
     * are uploaded. Every other model goes straight to uploading activity records.
     */
    private boolean supportsDailyActivityUpload() {
        switch (deviceModel) {
            case GoWatch820iSupportNotification:
            case GoWatchXPRO:
            case GoWatch110i:
            case GoWatch110iPlus:
            case CareWatch:
            case SpovanPilot:
                return true;
        }
        return false;
    }

    /**
     * The cloud chain runs in a fixed order: steps, sleep, heart rate, SpO2, then the step-goal
     * stage. Each stage starts only from the previous stage's success or from its empty-list
     * branch. An error reports the status and stops the chain.
     */
    private void startCloudUpload() {
        handler.removeCallbacks(stepRunner);
        uploadStepRecords();
    }

    private void uploadStepRecords() {
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadStepRecords), progressMax, progressValue);
        // cloudUploadStep records which stage was last entered, so a failure can be tied to that
        // stage.
        cloudUploadStep = SyncStep.uploadStepRecordsToCloud;
        if(stepRecords.size() > 0){
            new CloudSyncer().uploadStepRecords(this, CloudSyncer.SyncTarget.Cloud, stepRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    uploadSleepRecords();
                }

                @Override
                public void onError(int error, String message) {
                    reportStatus(error, message, progressMax, progressValue);
                }
            });
        } else {
            uploadSleepRecords();
        }
    }

    private void uploadSleepRecords() {
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadSleepRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.uploadSleepRecordsToCloud;
        if(sleepRecords.size() > 0) {
            new CloudSyncer().uploadSleepRecords(this, CloudSyncer.SyncTarget.Cloud, sleepRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    uploadHeartRateRecords();
                }

                @Override
                public void onError(int error, String message) {
                    reportStatus(error, message, progressMax, progressValue);
                }
            });
        } else {
            uploadHeartRateRecords();
        }
    }

    private void uploadHeartRateRecords() {
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadHRRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.uploadPulseRecordsToCloud;
        if(heartRateRecords.size() > 0) {
            new CloudSyncer().uploadPulseRecords(this, CloudSyncer.SyncTarget.Cloud, heartRateRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    uploadSpO2Records();
                }

                @Override
                public void onError(int error, String message) {
                    reportStatus(error, message, progressMax, progressValue);
                }
            });
        } else {
            uploadSpO2Records();
        }
    }

    private void uploadSpO2Records() {
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadSpO2Records), progressMax, progressValue);
        cloudUploadStep = SyncStep.uploadSpO2RecordsToCloud;
        if(oxygenRecords.size() > 0) {
            new CloudSyncer().uploadSpO2Records(this, CloudSyncer.SyncTarget.Cloud, oxygenRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    proceedToStepGoalUpload();
                }

                @Override
                public void onError(int error, String message) {
                    reportStatus(error, message, progressMax, progressValue);
                }
            });
        } else {
            proceedToStepGoalUpload();
        }
    }

    /**
     * This is the entry point after all FIT blocks are saved or skipped. The pending step timer is
     * cancelled so it cannot fire during the upload.
     */
    private void uploadActivityData() {
        handler.removeCallbacks(stepRunner);
        if (supportsDailyActivityUpload()) {
            uploadDailyActivity();
        } else {
            uploadActivityRecords();
        }
    }

    private void uploadDailyActivity() {
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadGoWatchStepRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.uploadDailyActivityToCloud;
        if(stepRecords.size() > 0){
            new CloudSyncer().uploadStepRecords(this, CloudSyncer.SyncTarget.Cloud, stepRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    uploadActivityRecords();
                }

                @Override
                public void onError(int error, String message) {
                    reportStatus(error, message, progressMax, progressValue);
                }
            });
        } else {
            uploadActivityRecords();
        }
    }

    private void uploadActivityRecords() {
        // The 790 model uploads the raw FIT files saved under backupPath. Every other model
        // uploads the parsed activity records instead.
        if (deviceModel != DeviceContract.DeviceModel.GoWatch790) {
            cloudUploadStep = SyncStep.uploadActivityRecordsToCloud;
            if(activityRecords.size() > 0) {
                new CloudSyncer().uploadActivities(this, CloudSyncer.SyncTarget.Cloud, activityRecords, new SyncCallbacks.SyncProgressCallback() {
                    @Override
                    public void onData(int progress, JSONArray newActivities) {
                        // A progress value of -1 means there are no new activities to broadcast,
                        // so the flow moves straight on to fetching statistics.
                        if (progress != -1) {
                            broadcastNewActivities(newActivities);
                        } else {
                            fetchPersonalStatistics();
                        }
                    }

                    @Override
                    public void onCount(int index, int count) {
                        reportStatus(33, String.format(getString(R.string.String_Sync_Cloud_UploadActivties), index, count), progressMax, progressValue);
                    }

                    @Override
                    public void onStart() {
                        reportStatus(34, "", progressMax, progressValue);
                    }

                    @Override
                    public void onFinish() {
                        reportStatus(35, "", progressMax, progressValue);
                    }

                    @Override
                    public void onError(int error, String message) {
                        reportStatus(error, message, progressMax, progressValue);
                    }
                });
            } else {
                fetchPersonalStatistics();
            }
        } else {
            cloudUploadStep = SyncStep.uploadFitFilesToCloud;
            if (fitFileBlocks.size() > 0) {
                new CloudSyncer().uploadFitFiles(this, fitFileBlocks, backupPath, new SyncCallbacks.SyncProgressCallback() {
                    @Override
                    public void onData(int progress, JSONArray newActivities) {
                        // Files are moved to uploadedToCloud on both data and error, so the next
                        // sync does not find them in fromDevice.
                        moveFitFilesToUploaded();
                        if (progress != -1) {
                            broadcastNewActivities(newActivities);
                        } else {
                            fetchPersonalStatistics();
                        }
                    }

                    @Override
                    public void onCount(int index, int count) {
                        reportStatus(33, String.format(getString(R.string.String_Sync_Cloud_Upload790Activities), index, count), progressMax, progressValue);
                    }

                    @Override
                    public void onStart() {
                        reportStatus(34, "", progressMax, progressValue);
                    }

                    @Override
                    public void onFinish() {
                        reportStatus(35, "", progressMax, progressValue);
                    }

                    @Override
                    public void onError(int error, String message) {
                        moveFitFilesToUploaded();
                        reportStatus(error, message, progressMax, progressValue);
                    }
                });
            } else {
                fetchPersonalStatistics();
            }
        }
    }

    /**
     * A failed broadcast does not stop the sync; both outcomes continue to fetching statistics.
     */
    private void broadcastNewActivities(JSONArray newActivities) {
        reportStatus(33, getString(R.string.String_Sync_Cloud_BroadcastNewActivities), progressMax, progressValue);
        cloudUploadStep = SyncStep.broadcastNewestActivity;
        if(newActivities.length() > 0) {
            new CloudSyncer().broadcastActivities(this, newActivities, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    fetchPersonalStatistics();
                }

                @Override
                public void onError(int error, String message) {
                    fetchPersonalStatistics();
                }
            });
        } else {
            fetchPersonalStatistics();
        }
    }

    /**
     * The returned summary item is not used here. Its arrival only triggers fetching new activity
     * records.
     */
    private void fetchPersonalStatistics() {
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetPersonalStatistics), progressMax, progressValue);
        cloudUploadStep = SyncStep.getPersonalStatistics;
        new HealthDataRepository().getPersonalStatistics(this, HealthDataRepository.DataSource.Cloud, new DataCallbacks.ItemCallback() {
            @Override
            public void onItem(StepSummary item) {
                fetchNewActivityRecords();
            }

            @Override
            public void onError(int error, String message) {
                reportStatus(error, message, progressMax, progressValue);
            }
        });
    }


}
