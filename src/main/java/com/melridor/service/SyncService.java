package com.melridor.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.melridor.bluetooth.command.ActivityCommands;
import com.melridor.bluetooth.ble.connection.data.PulseConnectionManager;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.ActivitySample;
import com.melridor.customizeclass.AlarmSettings;
import com.melridor.health.Activity2;
import com.melridor.health.BloodPressureRecord;
import com.melridor.health.DeviceRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.SleepRecord2;
import com.melridor.health.OxygenRecord;
import com.melridor.health.StepRecord3;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;
import com.melridor.run.general.R;
import com.norvefen.ble.data.BpMeasurement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONObject;

public class SyncService extends Service {

    /**
     * Receives a status code, a message, the progress maximum and the current progress value.
     */
    public interface StatusListener {
        void onStatus(int status, String message, int progress, int elapsed);
    }

    /**
     * A scan callback that ignores every result.
     */
    private static final BluetoothAdapter.LeScanCallback emptyScanCallback =
            (device, rssi, advertData) -> {};

    private StatusListener callback;

    private static BluetoothAdapter bluetoothAdapter = null;
    private DeviceContract.DeviceModel deviceModel;
    private boolean syncRunning = false;
    private String deviceName = "";
    private DeviceRecord deviceRecord = null;
    private UserProfile userProfile = null;
    private JSONObject deviceInfo = null;
    private int progressMax = 100;
    private int progressValue = 0;

    private int responseCount;
    private final int maxRetries;

    /**
     * Each device family keeps its own step cursor, and only the one matching deviceModel is read.
     * All of them start at the Bluetooth check.
     */
    private WeightCommand fitOperation = WeightCommand.checkSystemBluetoothStatus;
    private BandCommand careStep = BandCommand.checkSystemBluetoothStatus;
    private ActivityCommand activityStep = ActivityCommand.checkSystemBluetoothStatus;
    private PulseCommand pulseStep = PulseCommand.checkSystemBluetoothStatus;
    private SyncStep currentStep = SyncStep.initial;
    private AlarmSettings alarmSettings;
    /**
     * Starts true so that the first setAlarm step for a Care2HR starts the alarm series.
     */
    private boolean alarmPending = true;
    private int alarmIndex;
    private int alarmCount;

    private Handler handler = new Handler();
    private final Runnable stepRunner = new Runnable() {
        @Override
        public void run() {
            // Status 29 is the default for any step that does not set its own. Steps that leave
            // operation untouched report an empty message.
            int status = 29;
            String operation = "";
            boolean showProgress = true;
            // Removing pending posts first means a stepRunner post queued elsewhere cannot run a
            // second time after this one.
            handler.removeCallbacks(stepRunner);
            // Progress is derived only in the initial or end sync step. In every other step the
            // runner does nothing.
            if (currentStep == SyncStep.initial || currentStep == SyncStep.end) {
                switch (deviceModel) {
                    case MelriDorFit:
                    case MelriDorFitPlus:
                        switch (fitOperation) {
                            case checkSystemBluetoothStatus:
                                operation = "checkSystemBluetoothStatus";
                                status = 11;
                                break;
                            case connectDevice:
                                operation = "connectDevice";
                                status = 28;
                                break;
                            case syncTime:
                                operation = "syncTime";
                                status = 29;
                                break;
                            case setUserSetting:
                                operation = "setUserSetting";
                                status = 29;
                                // Only the plain Fit model resends here, and at most 5 times. The
                                // responseCount budget is shared by user settings, record requests
                                // and clearing. Progress is not reported while a resend is under
                                // way. FitPlus skips the resend and reports progress directly.
                                if (deviceModel == DeviceContract.DeviceModel.MelriDorFit
                                        && responseCount < 5) {
                                    responseCount++;
                                    sendUserInformation();
                                    showProgress = false;
                                }
                                break;
                            case getWeightRecords:
                                operation = "getWeightRecords";
                                status = 29;
                                if (deviceModel == DeviceContract.DeviceModel.MelriDorFit
                                        && responseCount < 5) {
                                    responseCount++;
                                    requestWeightRecords();
                                    showProgress = false;
                                }
                                break;
                            case clearWeightRecords:
                                status = 29;
                                if (deviceModel == DeviceContract.DeviceModel.MelriDorFit
                                        && responseCount < 5) {
                                    responseCount++;
                                    clearWeightRecords();
                                    // Returning here skips the progress report at the end of the
                                    // runner.
                                    return;
                                }
                                // Once the Fit retries are used up, or for FitPlus, clearing ends
                                // the sync with status 10 and the usual progress report is
                                // suppressed.
                                reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                                showProgress = false;
                            default:
                                break;
                        }

                        break;
                    case MelriDorCare:
                    case MelriDorCareX:
                    case MelriDorCareXHR:
                    case MelriDorCareOne:
                    case MelriDorCare2HR:
                        switch (careStep) {
                            case checkSystemBluetoothStatus:
                                operation = "checkSystemBluetoothStatus";
                                status = 11;
                                break;
                            case connectDevice:
                                operation = "connectDevice";
                                status = 28;
                                break;
                            case getBatteryInfo:
                                operation = "getBatteryInfo";
                                break;
                            case getFirmwareVersion:
                                operation = "getFirmwareVersion";
                                break;
                            case getSerialNumber:
                                operation = "getSerialNumber";
                                break;
                            case getMacAddress:
                                operation = "getMacAddress";
                                break;
                            case syncTime:
                                operation = "syncTime";
                                break;
                            case setUserInfo:
                                operation = "setUserInfo";
                                break;
                            case setAlarm:
                                operation = "setAlarm";
                                // Only the Care2HR model sends alarms one by one. alarmPending
                                // makes sure the series starts once per sync, beginning at index
                                // 0. Other Care models just report the step.
                                if (deviceModel == DeviceContract.DeviceModel.MelriDorCare2HR
                                        && alarmPending) {
                                    alarmPending = false;
                                    alarmIndex = 0;
                                    doSetAlarm();
                                    showProgress = false;
                                }
                                break;
                            case setStepTarget:
                                operation = "setStepTarget";
                                break;
                            case setSystemUnit:
                                operation = "setSystemUnit";
                                break;
                            case setTimeFormat:
                                operation = "setTimeFormat";
                                break;
                            case setAutoLightUp:
                                operation = "setAutoLightUp";
                                break;
                            case setSittingForLong:
                                operation = "setSittingForLong";
                                break;
                            case setBLEDisconnect:
                                operation = "setBLEDisconnect";
                                break;
                            case setANTPlus:
                                operation = "setANTPlus";
                                break;
                            case setMeasureHR:
                                operation = "setMeasureHR";
                                break;
                            case setHRWarning:
                                operation = "setHRWarning";
                                break;
                            case setSleepTime:
                                operation = "setSleepTime";
                                break;
                            case setUserLanguage:
                                operation = "setUserLanguage";
                                break;
                            case setDoNotDisturb:
                                operation = "setDoNotDisturb";
                                break;
                            case setHandedness:
                                operation = "setHandedness";
                                break;
                            case updateSetting:
                                operation = "updateSetting";
                                break;
                            case getFitnessData:
                                operation = "getFitnessData";
                                break;
                            case syncCare2AllBandData:
                                operation = "syncCare2AllBandData";
                                break;
                            case getCare2SportDataByTime:
                                operation = "getCare2SportDataByTime";
                                break;
                            case getCare2SleepDataByTime:
                                operation = "getCare2SleepDataByTime";
                                break;
                            case getCare2HeartRateDataByTime:
                                operation = "getCare2HeartRateDataByTime";
                                break;
                            case clearFitnessData:
                                operation = "clearFitnessData";
                                break;
                            default:
                                break;
                        }
                        break;
                    case GoWatch820i:
                    case GoWatch820iSupportNotification:
                    case GoWatchXPRO:
                    case GoWatch110i:
                    case GoWatch110iPlus:
                    case CareWatch:
                    case GoWatch790:
                    case SpovanPilot:
                        switch (activityStep) {
                            case checkSystemBluetoothStatus:
                                operation = "checkSystemBluetoothStatus";
                                status = 11;
                                break;
                            case connectDevice:
                                operation = "connectDevice";
                                status = 28;
                                break;
                            case startActivityTransmission:
                                operation = "startActivityTransmission";
                                break;
                            case getTotalFitnessData:
                                operation = "getTotalFitnessData";
                                break;
                            case getFitnessData:
                                operation = "getFitnessData";
                                break;
                            case getTotalActivityRecords:
                                operation = "getTotalActivityRecords";
                                break;
                            case getActivitySummary:
                                operation = "getActivitySummary";
                                break;
                            case getActivityLap:
                                operation = "getActivityLap";
                                break;
                            case getTotalActivityNmeaRecords:
                                operation = "getTotalActivityNmeaRecords";
                                break;
                            case getActivityNmeaData:
                                operation = "getActivityNmeaData";
                                break;
                            case getActivityBlock:
                                operation = "getActivityBlock";
                                break;
                            case getActivityBlockPacket:
                                operation = "getActivityBlockPacket";
                                break;
                            case getFirmwareVersion:
                                operation = "getFirmwareVersion";
                                break;
                            case markDailyActivity:
                                operation = "markDailyActivity";
                                break;
                            case markRunActivityRecords:
                                operation = "markRunActivityRecords";
                                break;
                            case stopActivityTransmission:
                                operation = "stopActivityTransmission";
                                break;
                            default:
                                break;
                        }

                        break;
                    case MelriDorPulse:
                        // Pulse steps never change status, so they always report 29.
                        switch (pulseStep) {
                            case checkSystemBluetoothStatus:
                                operation = "checkSystemBluetoothStatus";
                                break;
                            case connectDevice:
                                operation = "connectDevice";
                                break;
                            case setTime:
                                operation = "setTime";
                                break;
                            case setCurrentUser:
                                operation = "setCurrentUser";
                                break;
                            case getUserRecords:
                                operation = "getUserRecords";
                                break;
                            case clearUserRecords:
                                operation = "clearUserRecords";
                                break;
                        }
                        break;
                }
                if (showProgress) {
                    reportStatus(status, operation, progressMax, progressValue);
                }
            }
        }
    };

    private int retryCount = 0;
    private Handler nmeaHandler = new Handler();
    private final Runnable fitnessChecker = new Runnable() {
        @Override
        public void run() {
            // Clearing pending posts first keeps a re-posted check from running twice.
            nmeaHandler.removeCallbacks(fitnessChecker);
            if (activityStep == ActivityCommand.getFitnessData) {
                int currentCount = expectedCount;
                int expectedPacket = stepRecords.size();
                // If at least expectedCount step records are held, receipt is confirmed to the
                // device.
                if (expectedPacket >= currentCount) {
                    ActivityCommands.confirmReceived(deviceModel);
                } else {
                    retryCount++;
                    // At most 9 step-record re-requests are sent before the runner takes over
                    // again.
                    if (retryCount < 10) {
                        // The re-request resumes at the number of step records already held, so
                        // records received earlier are kept rather than fetched again.
                        getStepRecords(expectedPacket);
                    } else {
                        handler.post(stepRunner);
                    }
                }
            } else if (activityStep == ActivityCommand.getActivityNmeaData) {
                int expectedPacket = activityRecords.get(activityIndex).getTrack().getPoints().size();
                int currentPacket = activityRecords.get(activityIndex).getNmeaRecordCount();
                // NMEA data counts as complete while the record count is at most three times the
                // number of track points. Example: 100 points accept up to 300 NMEA records.
                if (expectedPacket * 3 >= currentPacket) {
                    ActivityCommands.confirmReceived(deviceModel);
                } else {
                    retryCount++;
                    // retryCount is incremented before the test, so at most 11 NMEA re-requests
                    // are sent before control returns to stepRunner. The counter is shared with
                    // the step-record path and is not reset here.
                    if (retryCount < 12) {
                        ActivityCommands.requestNmeaData(deviceModel);
                    } else {
                        handler.post(stepRunner);
                    }
                }
            }
        }
    };

    private int blockRetryCount = 0;
    private Handler blockHandler = new Handler();
    private final Runnable blockChecker = new Runnable() {
        @Override
        public void run() {
            int receivedCount = 0;
            for (boolean received : blockReceived) {
                receivedCount += received ? 1 : 0;
            }
            // The totals are compared only once every packet of the current block is marked
            // received. Fewer bytes than expectedBytes asks for the next block, and the per-block
            // retry count starts again for it. An exact match saves the block. More bytes than
            // expected goes to findMatchingFitFile.
            if (receivedCount == blockCount) {
                blockGroups.add(blockBuffers);
                int dataLength = 0;
                for (ArrayList<byte[]> blockGroup : blockGroups) {
                    int groupSize = blockGroup.size();
                    if (groupSize == 1) {
                        dataLength += blockGroup.get(0).length;
                    } else {
                        // every packet but the last carries 19 bytes
                        int length = groupSize - 1;
                        // Every packet but the last in a group is assumed full (19 bytes), so only
                        // the last packet's own length is read. Example: a 4-packet group whose
                        // last packet holds 7 bytes adds 3 * 19 + 7 = 64 bytes.
                        dataLength += length * 19 + blockGroup.get(groupSize - 1).length;
                    }
                }
                if (expectedBytes > dataLength) {
                    blockRetryCount = 0;
                    blockCounter++;
                    requestActivityBlock();
                } else if (expectedBytes == dataLength) {
                    saveActivityBlock();
                } else {
                    findMatchingFitFile();
                }
            } else if (receivedCount > blockCount * 0.75) {
                requestActivityBlockPacket();
            } else if (blockRetryCount < 5) {
                blockRetryCount++;
                requestActivityBlock();
            } else {
                reportStatus(609, "Single block already rerty over 5 time", progressMax, progressValue);
            }
        }
    };

    private int packetRetryCount = 0;
    private boolean awaitingPacket = false;
    private Handler blockPacketHandler = new Handler();
    private Runnable rerequestRunner = new Runnable() {
        @Override
        public void run() {
            // While a packet is still awaited, it is requested again without using up a retry.
            if (awaitingPacket) {
                requestActivityBlockPacket();
            } else if (packetRetryCount < 5) {
                packetRetryCount++;
                requestActivityBlockPacket();
            } else {
                // After 5 packet retries the block is treated as lost. Each slot gets a 1-byte
                // placeholder and is marked not received, and blockChecker is posted once per
                // slot. With a received count of 0, those checks fall into the whole-block retry
                // path.
                for (int i = 0; i < blockCount; i++) {
                    blockBuffers.add(new byte[1]);
                    blockReceived[i] = false;
                    blockHandler.post(blockChecker);
                }
            }
        }
    };

    private int accountId = 0;
    private int nextSequence = 1;
    private int currentBlock = 1;
    private ArrayList<WeightRecord> fitnessRecords = new ArrayList();
    private ArrayList<SleepRecord2> sleepRecords = new ArrayList();
    private ArrayList<StepRecord3> stepRecords = new ArrayList();
    private ArrayList<HeartRateRecord2> heartRateRecords = new ArrayList();
    private ArrayList<OxygenRecord> distanceRecords = new ArrayList();
    private ArrayList<Activity2> activityRecords = new ArrayList();
    private ArrayList<BloodPressureRecord> pendingBpRecords = new ArrayList();
    private ArrayList<ActivitySample> bandSegments = new ArrayList();
    private ArrayList<byte[]> fitFileBlocks = new ArrayList();
    private int expectedCount = 0;
    private int activityPacketCount = 0;
    private int otherRecordCount = 0;
    private int segmentCount = 0;
    private int errorCount = 0;
    private Date lastSyncDate;
    private Date syncDate = new Date();

    private BroadcastReceiver bleReceiver;
    private BroadcastReceiver activityReceiver;

    private final int blockSize;
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND":
                case "ACTION_PULSE_READ_DATA_TIMEOUT":
                    reportStatus(28, intent.getStringExtra("RECEIVE_STRING"), progressMax, progressValue);
                    break;
                case "ACTION_PULSE_GET_ONLINE_DEVICE":
                    reportStatus(33, getString(R.string.String_Sync_Pulse_ConnectDevice), progressMax, progressValue);
                    // Once the Pulse device is found, its manager drives the flow through
                    // broadcasts, so the timed step runner is stopped.
                    handler.removeCallbacks(stepRunner);
                    break;
                case "ACTION_PULSE_DEVICE_CONNECTED":
                    syncPulseTime();
                    break;
                case "ACTION_PULSE_DEVICE_CONNECTION_LOST":
                    reportStatus(13, "Acme Pulse disconnect", progressMax, progressValue);
                    break;
                case "ACTION_PULSE_SET_CURRENT_USER":
                    reportStatus(33, getString(R.string.String_Sync_Pulse_GetBPRecords), progressMax, progressValue);
                    // Stale records are dropped before the pending message is resent, so nothing
                    // is uploaded twice.
                    pendingBpRecords.clear();
                    PulseConnectionManager.resendPendingMessage();
                    break;
                case "ACTION_PULSE_GET_DEVICE_ALL_RECORDS":
                    // The list is rebuilt from the manager's full record set each time, so a
                    // repeated broadcast replaces the records rather than appending to them.
                    pendingBpRecords.clear();
                    for (BpMeasurement recordSet : PulseConnectionManager.recordSet.getRecords()) {
                        BloodPressureRecord bpRecord = new BloodPressureRecord();
                        int systolic = (int) recordSet.getSystolic();
                        int diastolic = (int) recordSet.getDiastolic();
                        bpRecord.setSystolic(systolic);
                        bpRecord.setDiastolic(diastolic);
                        bpRecord.setPulse(recordSet.getPulse());
                        bpRecord.setArrhythmia(recordSet.getArrhythmia());
                        bpRecord.setLevel(MelridorUtils.getBloodPressureLevel(systolic, diastolic));
                        String dateStr = recordSet.getDate();
                        String timeStr = recordSet.getTime();
                        // The device date is read as four year digits, two month digits, then the
                        // day. The time is taken as hours and minutes, and ":00" adds the seconds
                        // the parse pattern needs.
                        dateStr = dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, dateStr.length());
                        timeStr = timeStr + ":00";
                        String fullDate = dateStr + " " + timeStr;
                        int year = Integer.parseInt(fullDate.substring(0, 4));
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(syncDate);
                        int currentYear = calendar.get(Calendar.YEAR);
                        // A year later than the year of syncDate is replaced by that year, keeping
                        // month, day and time. This keeps a device clock set ahead from producing
                        // future records.
                        if (year > currentYear) {
                            fullDate = currentYear + fullDate.substring(4, fullDate.length());
                        }
                        // If parsing fails, the record is still added, just without a measure
                        // time.
                        try {
                            bpRecord.setMeasureTime(MelridorUtils.parseDate(fullDate, "yyyy-MM-dd HH:mm:ss"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        pendingBpRecords.add(bpRecord);
                    }
                    startBpUpload();
                    break;
                case "ACTION_PULSE_GET_DEVICE_ALL_RECORDS_TIMEOUT":
                    reportStatus(29, intent.getStringExtra("RECEIVE_STRING"), progressMax, progressValue);
                    break;
                case "ACTION_PULSE_DELETE_RECORDS":
                case "ACTION_PULSE_DELETE_RECORDS_TIMEOUT":
                    // Deleting the records ends the sync whether it succeeded or timed out.
                    reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                    break;
                case "ACTION_PULSE_READ_DATA_ERROR":
                    reportStatus(609, intent.getStringExtra("RECEIVE_STRING"), progressMax, progressValue);
                    break;
                case "ACTION_PULSE_HANDLE_OTHER_MESSAGE":
                    int messageCode = intent.getIntExtra("RECEIVE_INTEGER", 0);
                    // These codes move the Pulse sequence along: setting user 0, then reading all
                    // records, then deleting them. Unknown codes are ignored.
                    switch (messageCode) {
                        case 1967:
                            reportStatus(33, getString(R.string.String_Sync_Pulse_SetUserInformation), progressMax, progressValue);
                            PulseConnectionManager.setCurrentUser(0);
                            break;
                        case 1968:
                            reportStatus(33, getString(R.string.String_Sync_Pulse_GetBPRecords), progressMax, progressValue);
                            PulseConnectionManager.readAllRecords();
                            break;
                        case 1969:
                            reportStatus(33, getString(R.string.String_Sync_Pulse_MarkBPRecords), progressMax, progressValue);
                            PulseConnectionManager.deleteRecords();
                            break;
                    }
                    break;
            }
        }
    };
    private int blockCounter;
    private int blockCount;
    private int lastBlockLength;
    private int expectedBytes;
    private boolean allBlocksReceived;
    private String backupPath;
    private String deviceAddress;
    private ArrayList<ArrayList<byte[]>> blockGroups;
    private ArrayList<byte[]> blockBuffers;
    private boolean[] blockReceived;
    private int activityIndex;
    private BroadcastReceiver careReceiver;
    private BroadcastReceiver bleTaskReceiver;

    private StringBuilder logBuilder;
    private boolean debugEnabled;
    private int lastPacketSeq;

    private enum PulseCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        setTime,
        setCurrentUser,
        getUserRecords,
        clearUserRecords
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

}
