package com.melridor.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.ble.connection.data.CareOneProfiles;
import com.melridor.bluetooth.ble.connection.data.CareWatchPreset;
import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.ble.connection.data.FitDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.FitPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.MelridorCarePreset;
import com.melridor.bluetooth.ble.connection.data.PulseConnectionManager;
import com.melridor.bluetooth.ble.connection.data.SpovanPilotDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch790DeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iNotifyDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.bluetooth.command.ActivityCommands;
import com.melridor.bluetooth.command.BleCommands;
import com.melridor.bluetooth.command.CareCommand;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.bluetooth.command.FitCommand;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.ActivitySample;
import com.melridor.customizeclass.AlarmSettings;
import com.melridor.customizeclass.DndSettings;
import com.melridor.customizeclass.HealthDataHelper;
import com.melridor.customizeclass.HeartRateWarningSettings;
import com.melridor.customizeclass.IdleAlertSetting;
import com.melridor.customizeclass.MeasureHRSetting;
import com.melridor.customizeclass.SleepAnalyzer;
import com.melridor.customizeclass.data.ActivityLap;
import com.melridor.customizeclass.data.ActivityStats;
import com.melridor.customizeclass.data.GpsPoint;
import com.melridor.health.Activity2;
import com.melridor.health.BloodPressureRecord;
import com.melridor.health.DeviceRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.MoodRecord;
import com.melridor.health.OxygenRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.StepSummary;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;
import com.melridor.run.general.R;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.HealthDataRepository;
import com.norvefen.bloodpressure.TrackPoint;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import junit.framework.Assert;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.velrenia.io.GetFreeSpace;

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
                int expectedPacket = activityRecords.get(activityIndex).getGpsData().getSamples().size();
                int currentPacket = activityRecords.get(activityIndex).getNmeaTotal();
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
                    for (TrackPoint recordSet : PulseConnectionManager.recordSet.getPoints()) {
                        BloodPressureRecord bpRecord = new BloodPressureRecord();
                        int systolic = (int) recordSet.getSpeed();
                        int diastolic = (int) recordSet.getHeading();
                        bpRecord.setSystolic(systolic);
                        bpRecord.setDiastolic(diastolic);
                        bpRecord.setPulse(recordSet.getStatus());
                        bpRecord.setIrregularHeartbeat(recordSet.getDirection());
                        bpRecord.setBpLevel(MelridorUtils.getBloodPressureLevel(systolic, diastolic));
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
                            bpRecord.setTimestamp(MelridorUtils.parseDate(fullDate, "yyyy-MM-dd HH:mm:ss"));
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
    private final int tenMinutesMillis;

    private enum HealthSyncStep {
        healthSportTodayBegin,
        healthSportTodayEnd,
        healthSleepTodayBegin,
        healthSleepTodayEnd,
        healthSportHistoryBegin,
        healthSportHistoryEnd,
        healthSleepHistoryBegin,
        healthSleepHistoryEnd
    }

    public SyncService() {
        blockSize = 5;
        responseCount = 0;
        bleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("ACTION_DATA_AVAILABLE_FIT")) {
                    byte[] raw_data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                    switch (raw_data[0] & 0xff) {
                        case 97:
                            if (fitOperation == WeightCommand.connectDevice) {
                                handler.removeCallbacks(stepRunner);
                                startFitSync();
                            } else if (fitOperation == WeightCommand.setUserSetting) {
                                responseCount = 0;
                                if (nextSequence < 4) {
                                    nextSequence++;
                                    sendUserInformation();
                                    break;
                                }
                                nextSequence = 1;
                                currentBlock = 1;
                                fitnessRecords = new ArrayList<>();
                                requestWeightRecords();
                            } else if (fitOperation == WeightCommand.clearWeightRecords) {
                                responseCount = 0;
                                if (nextSequence < 4) {
                                    nextSequence++;
                                    clearWeightRecords();
                                    break;
                                }
                                handler.removeCallbacks(stepRunner);
                                reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                            }
                            break;
                        case 100:
                            switch (raw_data[1]) {
                                case 119:
                                    if (raw_data.length == 14) {
                                        try {
                                            Integer.valueOf(raw_data[3]).intValue();
                                            int userRecordId = raw_data[4] & 0xff | (raw_data[5] & 0xff) << 8;
                                            long seconds = raw_data[6] & 0xff | (raw_data[7] & 0xff) << 8
                                                    | (raw_data[8] & 0xff) << 16
                                                    | (raw_data[9] & 0xff) << 24;
                                            Date date = new Date(seconds * 1000L);
                                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                                    .setTimeZone(TimeZone.getTimeZone("GMT"));
                                            // an all-0xFF weight field marks the end of this user's records
                                            if (raw_data[10] == -1 && raw_data[11] == -1
                                                    && raw_data[12] == -1 && raw_data[13] == -1) {
                                                if (nextSequence < 4) {
                                                    nextSequence++;
                                                    currentBlock = 1;
                                                    requestWeightRecords();
                                                } else {
                                                    uploadWeightRecords();
                                                }
                                            } else {
                                                Float weight = Float.valueOf(new String(Arrays.copyOfRange(raw_data,
                                                        10, 14))) / 10.0F;
                                                WeightRecord weightRecord = new WeightRecord();
                                                weightRecord.setInputSource("MelriDor_Fit");
                                                weightRecord.setWeight(weight);
                                                weightRecord.setTimestamp(date);
                                                fitnessRecords.add(weightRecord);
                                                currentBlock++;
                                                requestWeightRecords();
                                            }
                                        } catch (NumberFormatException e) {
                                            reportStatus(609, e.toString(), progressMax, progressValue);
                                        } finally {
                                            responseCount = 0;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 104:
                            switch (fitOperation) {
                                case setUserSetting:
                                    responseCount = 0;
                                    sendUserInformation();
                                    break;
                                case clearWeightRecords:
                                    responseCount = 0;
                                    clearWeightRecords();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (intent.getAction().equals("ACTION_BATTERY_DATA_FIT_PLUS")) {
                    if (fitOperation == WeightCommand.connectDevice) {
                        handler.removeCallbacks(stepRunner);
                        startFitSync();
                    } else if (fitOperation == WeightCommand.getWeightRecords) {
                        handler.removeCallbacks(stepRunner);
                        byte[] raw_data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                        boolean hasRecord = true;
                        if (raw_data != null && raw_data.length >= 16) {
                            StringBuilder stringBuilder = new StringBuilder(raw_data.length);
                            for (byte byteChar : raw_data) {
                                stringBuilder.append(String.format("%02X ", byteChar));
                            }
                            String rawWeight = String.valueOf(Integer.parseInt((stringBuilder.substring(12, 14)
                                    + stringBuilder.substring(15, 17)).trim(), 16));
                            String weight = String.valueOf(new DecimalFormat("0.0",
                                    DecimalFormatSymbols.getInstance(Locale.US))
                                    .format(Float.valueOf(rawWeight).floatValue() * 0.1F));
                            if (!weight.equals("0.0")) {
                                WeightRecord weightRecord = new WeightRecord();
                                weightRecord.setInputSource("MelriDor_FitPlus");
                                weightRecord.setWeight(Float.valueOf(weight));
                                weightRecord.setTimestamp(syncDate);
                                fitnessRecords.add(weightRecord);
                            } else {
                                hasRecord = false;
                            }
                        } else {
                            hasRecord = false;
                        }
                        if (hasRecord) {
                            uploadWeightRecords();
                        } else {
                            requestWeightRecords();
                        }
                    }
                }
            }
        };
        alarmIndex = 0;
        alarmCount = 0;
        alarmSettings = null;
        careReceiver = new BroadcastReceiver() {
            private boolean byteError = false;
            private HealthSyncStep healthStep = HealthSyncStep.healthSportTodayBegin;
            private int byteRetryCount = 0;
            private boolean hasRemainSportHistory = false;
            private boolean hasRemainSleepHistory = false;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("ACTION_BATTERY_DATA_CARE")
                        || intent.getAction().equals("ACTION_BATTERY_DATA_CARE_X")
                        || intent.getAction().equals("ACTION_BATTERY_DATA_CARE_X_HR")) {
                    if (careStep == BandCommand.getBatteryInfo) {
                        handler.removeCallbacks(stepRunner);
                        byte[] raw_data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                        if (raw_data.length > 0) {
                            deviceRecord.setLastBatteryInfo(String.format("%d", raw_data[0]));
                        }
                        getFirmwareVersion();
                    }
                } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE")
                        || intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_X")
                        || intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_X_HR")) {
                    byte[] raw_data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                    switch (raw_data[0] & 0xff) {
                        case 8:
                            if (careStep == BandCommand.getFitnessData) {
                                handler.removeCallbacks(stepRunner);
                                boolean responseSuccess = true;
                                if (raw_data.length > 3) {
                                    int infoType = raw_data[2] & 0xff;
                                    if (infoType == 3) {
                                        if (raw_data.length == 9) {
                                            byte[] time_bytes = new byte[4];
                                            for (int i = 0; i < 4; i++) time_bytes[i] = raw_data[i + 3];
                                            byte[] sleep_bytes = new byte[4];
                                            for (int i = 0; i < 2; i++) sleep_bytes[i] = raw_data[i + 7];
                                            SleepRecord2 sleepRecord = new SleepRecord2();
                                            sleepRecord.setScore(ByteBuffer.wrap(sleep_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                            long time = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                            int rawOffset = TimeZone.getDefault().getRawOffset();
                                            int dstOffset = TimeZone.getDefault().inDaylightTime(syncDate)
                                                    ? TimeZone.getDefault().getDSTSavings() : 0;
                                            sleepRecord.setTimestamp(new Date(time - (dstOffset + rawOffset)));
                                            sleepRecord.setSourceName(deviceName);
                                            sleepRecords.add(sleepRecord);
                                            handler.postDelayed(stepRunner, 2000L);
                                        } else {
                                            responseSuccess = false;
                                        }
                                    } else if (infoType == 4) {
                                        if (raw_data.length == 13) {
                                            byte[] time_bytes = new byte[4];
                                            for (int i = 0; i < time_bytes.length; i++) time_bytes[i] = raw_data[i + 3];
                                            byte[] steps_bytes = new byte[2];
                                            for (int i = 0; i < steps_bytes.length; i++) steps_bytes[i] = raw_data[i + 7];
                                            byte[] distance_bytes = new byte[2];
                                            for (int i = 0; i < distance_bytes.length; i++) distance_bytes[i] = raw_data[i + 9];
                                            byte[] calories_bytes = new byte[2];
                                            for (int i = 0; i < calories_bytes.length; i++) calories_bytes[i] = raw_data[i + 11];
                                            StepRecord3 stepRecord = new StepRecord3();
                                            stepRecord.setSteps(ByteBuffer.wrap(steps_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                            stepRecord.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                            stepRecord.setCalories(ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                            long time = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                            int rawOffset = TimeZone.getDefault().getRawOffset();
                                            int dstOffset = TimeZone.getDefault().inDaylightTime(syncDate)
                                                    ? TimeZone.getDefault().getDSTSavings() : 0;
                                            stepRecord.setTimestamp(new Date(time - (dstOffset + rawOffset)));
                                            stepRecord.setSourceName(deviceName);
                                            stepRecords.add(stepRecord);
                                            handler.postDelayed(stepRunner, 2000L);
                                        } else {
                                            responseSuccess = false;
                                        }
                                    } else if (infoType == 11) {
                                        if (raw_data.length == 11) {
                                            byte[] time_bytes = new byte[4];
                                            for (int i = 0; i < time_bytes.length; i++) time_bytes[i] = raw_data[i + 3];
                                            byte[] heart_rate_bytes = new byte[2];
                                            for (int i = 0; i < heart_rate_bytes.length; i++) heart_rate_bytes[i] = raw_data[i + 7];
                                            byte[] oxygen_bytes = new byte[2];
                                            for (int i = 0; i < oxygen_bytes.length; i++) oxygen_bytes[i] = raw_data[i + 9];
                                            HeartRateRecord2 heartRateRecord = new HeartRateRecord2();
                                            heartRateRecord.setPulse(ByteBuffer.wrap(heart_rate_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                            long time = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                            int rawOffset = TimeZone.getDefault().getRawOffset();
                                            int dstOffset = TimeZone.getDefault().inDaylightTime(syncDate)
                                                    ? TimeZone.getDefault().getDSTSavings() : 0;
                                            heartRateRecord.setTimestamp(new Date(time - (dstOffset + rawOffset)));
                                            heartRateRecord.setSourceName(deviceName);
                                            heartRateRecords.add(heartRateRecord);
                                            OxygenRecord oxygenRecord = new OxygenRecord();
                                            oxygenRecord.setSpO2(ByteBuffer.wrap(oxygen_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                            long oxygenTime = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                            int oxygenRawOffset = TimeZone.getDefault().getRawOffset();
                                            int oxygenDstOffset = TimeZone.getDefault().inDaylightTime(syncDate)
                                                    ? TimeZone.getDefault().getDSTSavings() : 0;
                                            oxygenRecord.setTimestamp(new Date(oxygenTime - (oxygenDstOffset + oxygenRawOffset)));
                                            oxygenRecord.setSourceName(deviceName);
                                            distanceRecords.add(oxygenRecord);
                                            handler.postDelayed(stepRunner, 2000L);
                                        } else {
                                            responseSuccess = false;
                                        }
                                    } else if (infoType == 12) {
                                        if (raw_data.length == 17) {
                                            byte[] time_bytes = new byte[4];
                                            for (int i = 0; i < time_bytes.length; i++) time_bytes[i] = raw_data[i + 3];
                                            long time = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                            int rawOffset = TimeZone.getDefault().getRawOffset();
                                            int dstOffset = TimeZone.getDefault().inDaylightTime(syncDate)
                                                    ? TimeZone.getDefault().getDSTSavings() : 0;
                                            MelridorUtils.formatDate(new Date(time - (dstOffset + rawOffset)),
                                                    "yyyy-MM-dd HH:mm:ss");
                                            // blood pressure values are read but not kept
                                            byte[] systolic_bytes = new byte[4];
                                            for (int i = 0; i < 2; i++) systolic_bytes[i] = raw_data[i + 7];
                                            ByteBuffer.wrap(systolic_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                            byte[] diastolic_bytes = new byte[4];
                                            for (int i = 0; i < 2; i++) diastolic_bytes[i] = raw_data[i + 9];
                                            ByteBuffer.wrap(diastolic_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                            byte[] map_bytes = new byte[4];
                                            for (int i = 0; i < 2; i++) map_bytes[i] = raw_data[i + 11];
                                            ByteBuffer.wrap(map_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                            byte[] ctime_bytes = new byte[4];
                                            for (int i = 0; i < 2; i++) ctime_bytes[i] = raw_data[i + 13];
                                            ByteBuffer.wrap(ctime_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                            byte[] phr_bytes = new byte[4];
                                            for (int i = 0; i < 2; i++) phr_bytes[i] = raw_data[i + 15];
                                            ByteBuffer.wrap(phr_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                            otherRecordCount++;
                                        } else {
                                            responseSuccess = false;
                                        }
                                    } else if (infoType == 13) {
                                        if (raw_data.length == 19) {
                                            ArrayList<ActivitySample> activitySamples = SleepAnalyzer.parseSamples(raw_data);
                                            bandSegments.addAll(activitySamples);
                                            segmentCount++;
                                        } else {
                                            responseSuccess = false;
                                        }
                                    } else if (infoType == 5) {
                                        if (raw_data.length == 7) {
                                            byte[] total_bytes = new byte[4];
                                            for (int i = 0; i < total_bytes.length; i++) total_bytes[i] = raw_data[i + 3];
                                            int total = ByteBuffer.wrap(total_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                            if (sleepRecords.size() + stepRecords.size()
                                                    + heartRateRecords.size() + segmentCount
                                                    + otherRecordCount == total) {
                                                processPendingRecords();
                                                startCloudUpload();
                                            } else if (!byteError) {
                                                // retry the whole transfer once on a count mismatch
                                                sleepRecords = new ArrayList<>();
                                                stepRecords = new ArrayList<>();
                                                heartRateRecords = new ArrayList<>();
                                                distanceRecords = new ArrayList<>();
                                                bandSegments = new ArrayList<>();
                                                segmentCount = 0;
                                                byteError = true;
                                                syncAllBandData();
                                            } else {
                                                reportStatus(609, "Total count mismatch", progressMax, progressValue);
                                            }
                                        } else {
                                            responseSuccess = false;
                                        }
                                    } else {
                                        reportStatus(609, "Get Fitness Data IEI error:" + String.valueOf(infoType),
                                                progressMax, progressValue);
                                    }
                                } else {
                                    responseSuccess = false;
                                }
                                if (!responseSuccess) {
                                    reportStatus(609, "Get Fitness Data byte length not enough",
                                            progressMax, progressValue);
                                }
                            }
                            break;
                        case 14: {
                            boolean responseSuccess = true;
                            if (raw_data.length > 4) {
                                int infoType = raw_data[2] & 0xff;
                                byte blobLength = raw_data[3];
                                if (raw_data.length == blobLength + 4) {
                                    try {
                                        String value;
                                        if (infoType == 3) {
                                            value = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                                                    raw_data[9], raw_data[8], raw_data[7],
                                                    raw_data[6], raw_data[5], raw_data[4]).toUpperCase();
                                        } else {
                                            byte[] buffer = new byte[blobLength];
                                            for (int i = 0; i < buffer.length; i++) buffer[i] = raw_data[i + 4];
                                            value = new String(buffer, "UTF-8");
                                        }
                                        switch (infoType) {
                                            case 1:
                                                if (careStep == BandCommand.connectDevice) {
                                                    handler.removeCallbacks(stepRunner);
                                                    startCareSyncFlow();
                                                } else if (careStep == BandCommand.getFirmwareVersion) {
                                                    handler.removeCallbacks(stepRunner);
                                                    deviceInfo.put("firmwareVersion", value);
                                                    getSerialNumber();
                                                }
                                                break;
                                            case 2:
                                                if (careStep == BandCommand.getSerialNumber) {
                                                    handler.removeCallbacks(stepRunner);
                                                    deviceInfo.put("serialNumber", value);
                                                    getMacAddress();
                                                }
                                                break;
                                            case 3:
                                                if (careStep == BandCommand.getMacAddress) {
                                                    handler.removeCallbacks(stepRunner);
                                                    deviceInfo.put("macAddress", value);
                                                    syncTime();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } catch (Exception e) {
                                        reportStatus(609, e.toString(), progressMax, progressValue);
                                    }
                                } else {
                                    responseSuccess = false;
                                }
                            } else {
                                responseSuccess = false;
                            }
                            if (!responseSuccess) {
                                reportStatus(609, "Get peripheral detail byte length not enough",
                                        progressMax, progressValue);
                            }
                            break;
                        }
                        case 16:
                            handler.removeCallbacks(stepRunner);
                            deviceRecord.setDetails(deviceInfo.toString());
                            deviceRecord.setLastSyncTime(syncDate);
                            MelridorUtils.getDatabase(SyncService.this)
                                    .saveDeviceInfo(deviceRecord, deviceRecord.getMacAddress());
                            reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                            break;
                        case 18:
                            switch (careStep) {
                                case setUserInfo:
                                    handler.removeCallbacks(stepRunner);
                                    alarmIndex = 0;
                                    alarmCount = MelridorUtils.getAlarmCount(deviceModel, SyncService.this);
                                    alarmSettings = null;
                                    doSetAlarm();
                                    break;
                                case setAlarm:
                                    handler.removeCallbacks(stepRunner);
                                    if (alarmIndex >= alarmCount
                                            || alarmIndex >= alarmSettings.getAlarms().size()) {
                                        doSetStepTarget();
                                    } else {
                                        doSetAlarm();
                                    }
                                    break;
                                case setStepTarget:
                                    handler.removeCallbacks(stepRunner);
                                    doSetSystemUnit();
                                    break;
                                case setSystemUnit:
                                    handler.removeCallbacks(stepRunner);
                                    doSetTimeFormat();
                                    break;
                                case setTimeFormat:
                                    handler.removeCallbacks(stepRunner);
                                    doSetAutoLightUp();
                                    break;
                                case setAutoLightUp:
                                    handler.removeCallbacks(stepRunner);
                                    doSetSittingForLong();
                                    break;
                                case setSittingForLong:
                                    handler.removeCallbacks(stepRunner);
                                    doSetBLEDisconnect();
                                    break;
                                case setBLEDisconnect:
                                    handler.removeCallbacks(stepRunner);
                                    doSetANTPlus();
                                    break;
                                case setANTPlus:
                                    handler.removeCallbacks(stepRunner);
                                    if (deviceName.equals("MelriDor_CAREXPlusHR")) {
                                        doSetMeasureHR();
                                    } else {
                                        syncHandedness();
                                    }
                                    break;
                                case setMeasureHR:
                                    handler.removeCallbacks(stepRunner);
                                    if (deviceName.equals("MelriDor_CAREXPlusHR")
                                            && deviceInfo.optString("firmwareVersion").compareTo("2.04.01") >= 0) {
                                        doSetHRWarning();
                                    } else {
                                        syncLanguage();
                                    }
                                    break;
                                case setHRWarning:
                                    handler.removeCallbacks(stepRunner);
                                    syncLanguage();
                                    break;
                                case setUserLanguage:
                                    handler.removeCallbacks(stepRunner);
                                    if (deviceName.equals("MelriDor_CAREXPlusHR")
                                            && deviceInfo.optString("firmwareVersion").compareTo("1.01.02") >= 0) {
                                        syncDoNotDisturb();
                                    } else {
                                        syncHandedness();
                                    }
                                    break;
                                case setDoNotDisturb:
                                    handler.removeCallbacks(stepRunner);
                                    syncHandedness();
                                    break;
                                case setHandedness:
                                    handler.removeCallbacks(stepRunner);
                                    if (!(deviceName.equals("MelriDor_CARE")
                                            && deviceInfo.optString("firmwareVersion").compareTo("1.01.03") < 0)) {
                                        applySettings();
                                        break;
                                    }
                                    sleepRecords = new ArrayList<>();
                                    stepRecords = new ArrayList<>();
                                    heartRateRecords = new ArrayList<>();
                                    distanceRecords = new ArrayList<>();
                                    bandSegments = new ArrayList<>();
                                    otherRecordCount = 0;
                                    segmentCount = 0;
                                    byteError = false;
                                    syncAllBandData();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 19:
                            if (careStep == BandCommand.syncTime) {
                                handler.removeCallbacks(stepRunner);
                                doSetUserInfo();
                            }
                            break;
                        case 33:
                            if (careStep == BandCommand.updateSetting) {
                                handler.removeCallbacks(stepRunner);
                                sleepRecords = new ArrayList<>();
                                stepRecords = new ArrayList<>();
                                heartRateRecords = new ArrayList<>();
                                distanceRecords = new ArrayList<>();
                                bandSegments = new ArrayList<>();
                                otherRecordCount = 0;
                                segmentCount = 0;
                                byteError = false;
                                syncAllBandData();
                            }
                            break;
                        default:
                            break;
                    }
                } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_ONE")) {
                    byte[] raw_data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                    switch (raw_data[0] & 0xff) {
                        case 2:
                            if (raw_data.length > 1) {
                                switch (raw_data[1] & 0xff) {
                                    case 1:
                                        if (careStep == BandCommand.getFirmwareVersion && raw_data.length >= 8) {
                                            try {
                                                deviceInfo.put("firmwareVersion", String.valueOf(raw_data[4] & 0xff));
                                                deviceRecord.setLastBatteryInfo(String.valueOf(raw_data[7] & 0xff));
                                                getSerialNumber();
                                            } catch (Exception e) {
                                                reportStatus(609, e.toString(), progressMax, progressValue);
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (careStep == BandCommand.getMacAddress && raw_data.length >= 8) {
                                            try {
                                                deviceInfo.put("macAddress",
                                                        String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                                                                raw_data[2], raw_data[3], raw_data[4],
                                                                raw_data[5], raw_data[6], raw_data[7]).toUpperCase());
                                                syncTime();
                                            } catch (JSONException e) {
                                                reportStatus(609, e.toString(), progressMax, progressValue);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 3:
                            if (raw_data.length > 1) {
                                switch (raw_data[1] & 0xff) {
                                    case 1:
                                        if (careStep == BandCommand.connectDevice) {
                                            handler.removeCallbacks(stepRunner);
                                            startCareSyncFlow();
                                        } else if (careStep == BandCommand.syncTime) {
                                            handler.removeCallbacks(stepRunner);
                                            doSetUserInfo();
                                        }
                                        break;
                                    case 2:
                                        if (careStep == BandCommand.setAlarm) {
                                            handler.removeCallbacks(stepRunner);
                                            if (alarmIndex >= alarmCount) {
                                                doSetStepTarget();
                                            } else {
                                                doSetAlarm();
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (careStep == BandCommand.setStepTarget) {
                                            handler.removeCallbacks(stepRunner);
                                            doSetSystemUnit();
                                        }
                                        break;
                                    case 16:
                                        if (careStep == BandCommand.setUserInfo) {
                                            handler.removeCallbacks(stepRunner);
                                            alarmIndex = 0;
                                            alarmCount = MelridorUtils.getAlarmCount(deviceModel, SyncService.this);
                                            alarmSettings = null;
                                            doSetAlarm();
                                        }
                                        break;
                                    case 17:
                                        if (careStep == BandCommand.setSystemUnit) {
                                            handler.removeCallbacks(stepRunner);
                                            doSetSittingForLong();
                                        }
                                        break;
                                    case 32:
                                        if (careStep == BandCommand.setSittingForLong) {
                                            handler.removeCallbacks(stepRunner);
                                            doSetBLEDisconnect();
                                        }
                                        break;
                                    case 33:
                                        if (careStep == BandCommand.setBLEDisconnect) {
                                            handler.removeCallbacks(stepRunner);
                                            syncHandedness();
                                        }
                                        break;
                                    case 34:
                                        if (careStep == BandCommand.setHandedness) {
                                            sleepRecords = new ArrayList<>();
                                            stepRecords = new ArrayList<>();
                                            byteError = false;
                                            syncAllBandData();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 8:
                            if (careStep == BandCommand.getFitnessData && raw_data.length > 1) {
                                switch (raw_data[1]) {
                                    case (byte) 0xEE: {
                                        // end of a packet group: keep requesting while more packets follow
                                        handler.removeCallbacks(stepRunner);
                                        CareOneCommand.acknowledgePacketEnd(deviceModel);
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        switch (healthStep) {
                                            case healthSportTodayBegin:
                                                if (!HealthDataHelper.isSportComplete()) {
                                                    if (byteRetryCount < 5) {
                                                        byteRetryCount++;
                                                        CareOneCommand.requestSportToday(deviceModel);
                                                        break;
                                                    }
                                                    reportStatus(609, "Get Fitness Data byte retry over 5 times",
                                                            progressMax, progressValue);
                                                    break;
                                                }
                                                healthStep = HealthSyncStep.healthSportTodayEnd;
                                                CareOneCommand.finishSportToday(deviceModel);
                                                break;
                                            case healthSleepTodayBegin:
                                                if (!HealthDataHelper.isSleepComplete()) {
                                                    if (byteRetryCount < 5) {
                                                        byteRetryCount++;
                                                        CareOneCommand.requestSleepToday(deviceModel);
                                                        break;
                                                    }
                                                    reportStatus(609, "Get Sleep Data byte retry over 5 times",
                                                            progressMax, progressValue);
                                                    break;
                                                }
                                                healthStep = HealthSyncStep.healthSleepTodayEnd;
                                                CareOneCommand.finishSleepToday(deviceModel);
                                                break;
                                            case healthSportHistoryBegin:
                                                if (!HealthDataHelper.isSportComplete()) {
                                                    if (byteRetryCount < 5) {
                                                        byteRetryCount++;
                                                        CareOneCommand.requestSportHistory(deviceModel);
                                                        break;
                                                    }
                                                    reportStatus(609, "Get Fitness Data byte retry over 5 times",
                                                            progressMax, progressValue);
                                                    break;
                                                }
                                                healthStep = HealthSyncStep.healthSportHistoryEnd;
                                                CareOneCommand.finishSportHistory(deviceModel);
                                                break;
                                            case healthSleepHistoryBegin:
                                                if (!HealthDataHelper.isSleepComplete()) {
                                                    if (byteRetryCount < 5) {
                                                        byteRetryCount++;
                                                        CareOneCommand.requestSleepHistory(deviceModel);
                                                        break;
                                                    }
                                                    reportStatus(609, "Get Sleep Data byte retry over 5 times",
                                                            progressMax, progressValue);
                                                    break;
                                                }
                                                healthStep = HealthSyncStep.healthSleepHistoryEnd;
                                                CareOneCommand.finishSleepHistory(deviceModel);
                                                break;
                                            default:
                                                break;
                                        }
                                        handler.postDelayed(stepRunner, 5000L);
                                        break;
                                    }
                                    case 1:
                                        handler.removeCallbacks(stepRunner);
                                        stepRecords.clear();
                                        sleepRecords.clear();
                                        byteRetryCount = 0;
                                        healthStep = HealthSyncStep.healthSportTodayBegin;
                                        CareOneCommand.requestSportToday(deviceModel);
                                        handler.postDelayed(stepRunner, 5000L);
                                        break;
                                    case 2:
                                        handler.removeCallbacks(stepRunner);
                                        startCloudUpload();
                                        handler.postDelayed(stepRunner, 5000L);
                                        break;
                                    case 3:
                                        if (healthStep == HealthSyncStep.healthSportTodayBegin) {
                                            handler.removeCallbacks(stepRunner);
                                            HealthDataHelper.receiveSportPacket(raw_data);
                                            handler.postDelayed(stepRunner, 5000L);
                                        } else if (healthStep == HealthSyncStep.healthSportTodayEnd) {
                                            handler.removeCallbacks(stepRunner);
                                            stepRecords = HealthDataHelper.buildSportRecords();
                                            byteRetryCount = 0;
                                            healthStep = HealthSyncStep.healthSleepTodayBegin;
                                            CareOneCommand.requestSleepToday(deviceModel);
                                            handler.postDelayed(stepRunner, 5000L);
                                        }
                                        break;
                                    case 4:
                                        if (healthStep == HealthSyncStep.healthSleepTodayBegin) {
                                            handler.removeCallbacks(stepRunner);
                                            HealthDataHelper.receiveSleepPacket(raw_data);
                                            handler.postDelayed(stepRunner, 5000L);
                                        } else if (healthStep == HealthSyncStep.healthSleepTodayEnd) {
                                            handler.removeCallbacks(stepRunner);
                                            sleepRecords = HealthDataHelper.buildSleepRecords();
                                            if (sleepRecords.size() > 0) {
                                                StepRecord3 sleepHintRecord = new StepRecord3();
                                                sleepHintRecord.setTimestamp(sleepRecords.get(0).getTimestamp());
                                                sleepHintRecord.setSteps(0);
                                                sleepHintRecord.setDistance(0);
                                                sleepHintRecord.setCalories(0);
                                                sleepHintRecord.setSourceName(sleepRecords.get(0).getSourceName());
                                                stepRecords.add(sleepHintRecord);
                                            }
                                            byteRetryCount = 0;
                                            hasRemainSportHistory = false;
                                            healthStep = HealthSyncStep.healthSportHistoryBegin;
                                            CareOneCommand.requestSportHistory(deviceModel);
                                            handler.postDelayed(stepRunner, 5000L);
                                        }
                                        break;
                                    case 5:
                                        if (healthStep == HealthSyncStep.healthSportHistoryBegin) {
                                            handler.removeCallbacks(stepRunner);
                                            if (HealthDataHelper.isFirstPacket(raw_data)) {
                                                hasRemainSportHistory = !HealthDataHelper.isPayloadEmpty(raw_data);
                                            }
                                            HealthDataHelper.receiveSportPacket(raw_data);
                                            handler.postDelayed(stepRunner, 5000L);
                                        } else if (healthStep == HealthSyncStep.healthSportHistoryEnd) {
                                            handler.removeCallbacks(stepRunner);
                                            for (StepRecord3 stepRecord : HealthDataHelper.buildSportRecords()) {
                                                stepRecords.add(stepRecord);
                                            }
                                            byteRetryCount = 0;
                                            if (hasRemainSportHistory) {
                                                healthStep = HealthSyncStep.healthSportHistoryBegin;
                                                CareOneCommand.requestSportHistory(deviceModel);
                                            } else {
                                                hasRemainSleepHistory = false;
                                                healthStep = HealthSyncStep.healthSleepHistoryBegin;
                                                CareOneCommand.requestSleepHistory(deviceModel);
                                            }
                                            handler.postDelayed(stepRunner, 5000L);
                                        }
                                        break;
                                    case 6:
                                        if (healthStep == HealthSyncStep.healthSleepHistoryBegin) {
                                            handler.removeCallbacks(stepRunner);
                                            if (HealthDataHelper.isFirstPacket(raw_data)) {
                                                hasRemainSleepHistory = !HealthDataHelper.isPayloadEmpty(raw_data);
                                            }
                                            HealthDataHelper.receiveSleepPacket(raw_data);
                                            handler.postDelayed(stepRunner, 5000L);
                                        } else if (healthStep == HealthSyncStep.healthSleepHistoryEnd) {
                                            handler.removeCallbacks(stepRunner);
                                            ArrayList<SleepRecord2> sleepRecordList = HealthDataHelper.buildSleepRecords();
                                            for (SleepRecord2 sleepRecord : sleepRecordList) {
                                                sleepRecords.add(sleepRecord);
                                            }
                                            if (sleepRecordList.size() > 0) {
                                                StepRecord3 sleepHintRecord = new StepRecord3();
                                                sleepHintRecord.setTimestamp(sleepRecordList.get(0).getTimestamp());
                                                sleepHintRecord.setSteps(0);
                                                sleepHintRecord.setDistance(0);
                                                sleepHintRecord.setCalories(0);
                                                sleepHintRecord.setSourceName(sleepRecordList.get(0).getSourceName());
                                                stepRecords.add(sleepHintRecord);
                                            }
                                            byteRetryCount = 0;
                                            if (hasRemainSleepHistory) {
                                                healthStep = HealthSyncStep.healthSleepHistoryBegin;
                                                CareOneCommand.requestSleepHistory(deviceModel);
                                            } else {
                                                CareOneCommand.finishHealthSync(deviceModel);
                                            }
                                            handler.postDelayed(stepRunner, 5000L);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 170:
                            if (raw_data.length > 2) {
                                switch (raw_data[1] & 0xff) {
                                    case 12:
                                        if (careStep == BandCommand.getSerialNumber && raw_data.length >= raw_data[2] + 3) {
                                            try {
                                                byte[] buffer = new byte[raw_data[2]];
                                                for (int i = 0; i < buffer.length; i++) buffer[i] = raw_data[i + 3];
                                                deviceInfo.put("serialNumber", new String(buffer, "UTF-8"));
                                                getMacAddress();
                                            } catch (Exception e) {
                                                reportStatus(609, e.toString(), progressMax, progressValue);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        tenMinutesMillis = 600000;
        lastSyncDate = null;
        bleTaskReceiver = new BroadcastReceiver() {
            private Calendar tmpDate = null;

            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "ACTION_DEVICE_STATE_CONNECT":
                        if (careStep == BandCommand.connectDevice) {
                            handler.removeCallbacks(stepRunner);
                            startCareSyncFlow();
                        }
                        break;
                    case "ACTION_BLE_TASK_PROGRESSING":
                        handler.removeCallbacks(stepRunner);
                        handler.postDelayed(stepRunner, 60000L);
                        break;
                    case "ACTION_BLE_TASK_FAILED":
                        handler.removeCallbacks(stepRunner);
                        handler.post(stepRunner);
                        break;
                    case "ACTION_BLE_TASK_SUCCESS":
                        try {
                            switch (careStep) {
                                case getBatteryInfo:
                                    handler.removeCallbacks(stepRunner);
                                    deviceRecord.setLastBatteryInfo(Care2HrBandManager.lastTaskJsonObject.optString("chargingState")
                                            .equals("1") ? "255"
                                            : Care2HrBandManager.lastTaskJsonObject.optString("power"));
                                    getFirmwareVersion();
                                    break;
                                case getFirmwareVersion:
                                    handler.removeCallbacks(stepRunner);
                                    deviceInfo.put("firmwareVersion",
                                            Care2HrBandManager.lastTaskJsonObject.optString("version"));
                                    getSerialNumber();
                                    break;
                                case getSerialNumber:
                                    handler.removeCallbacks(stepRunner);
                                    deviceInfo.put("serialNumber",
                                            Care2HrBandManager.lastTaskJsonObject.optString("imei"));
                                    deviceRecord.setDetails(deviceInfo.toString());
                                    MelridorUtils.getDatabase(SyncService.this)
                                            .saveDeviceInfo(deviceRecord, deviceRecord.getMacAddress());
                                    syncTime();
                                    break;
                                case syncTime:
                                    handler.removeCallbacks(stepRunner);
                                    doSetUserInfo();
                                    break;
                                case setUserInfo:
                                    handler.removeCallbacks(stepRunner);
                                    alarmPending = true;
                                    alarmIndex = 0;
                                    alarmCount = MelridorUtils.getAlarmCount(deviceModel, SyncService.this);
                                    doSetAlarm();
                                    break;
                                case setAlarm:
                                    handler.removeCallbacks(stepRunner);
                                    if (alarmIndex >= alarmCount) {
                                        doSetStepTarget();
                                        break;
                                    }
                                    doSetAlarm();
                                    break;
                                case setStepTarget:
                                    handler.removeCallbacks(stepRunner);
                                    doSetTimeFormat();
                                    break;
                                case setSystemUnit:
                                    handler.removeCallbacks(stepRunner);
                                    doSetTimeFormat();
                                    break;
                                case setTimeFormat:
                                    handler.removeCallbacks(stepRunner);
                                    doSetAutoLightUp();
                                    break;
                                case setAutoLightUp:
                                    handler.removeCallbacks(stepRunner);
                                    doSetSittingForLong();
                                    break;
                                case setSittingForLong:
                                    handler.removeCallbacks(stepRunner);
                                    doSetBLEDisconnect();
                                    break;
                                case setBLEDisconnect:
                                    handler.removeCallbacks(stepRunner);
                                    doSetMeasureHR();
                                    break;
                                case setMeasureHR:
                                    handler.removeCallbacks(stepRunner);
                                    syncSleepTime();
                                    break;
                                case setSleepTime:
                                    handler.removeCallbacks(stepRunner);
                                    lastSyncDate = MelridorUtils.addCalendarField(deviceRecord.getLastSyncTime(), 11, -6);
                                    reportStatus(33, getString(R.string.String_Sync_Band_SyncAllBandData),
                                            progressMax, progressValue);
                                    careStep = BandCommand.syncCare2AllBandData;
                                    Care2HrBandManager.syncAllBandData();
                                    handler.postDelayed(stepRunner, 60000L);
                                    break;
                                case syncCare2AllBandData:
                                    handler.removeCallbacks(stepRunner);
                                    if (!Care2HrBandManager.lastSyncData.isEmpty()
                                            && Care2HrBandManager.lastSyncData.contains("\"code\":-1000")) {
                                        Care2HrBandManager.reAuthorize();
                                        handler.post(stepRunner);
                                        break;
                                    }
                                    reportStatus(33, getString(R.string.String_Sync_Band_SyncStepRecords),
                                            progressMax, progressValue);
                                    sleepRecords = new ArrayList<>();
                                    stepRecords = new ArrayList<>();
                                    heartRateRecords = new ArrayList<>();
                                    careStep = BandCommand.getCare2SportDataByTime;
                                    Care2HrBandManager.getSportDataByTime(lastSyncDate.getTime(), syncDate.getTime());
                                    handler.postDelayed(stepRunner, 30000L);
                                    break;
                                case getCare2SportDataByTime: {
                                    reportStatus(33, getString(R.string.String_Sync_Band_SyncSleepRecords),
                                            progressMax, progressValue);
                                    handler.removeCallbacks(stepRunner);
                                    JSONArray sportData = Care2HrBandManager.lastTaskJsonArray;
                                    if (sportData != null && sportData.length() != 0) {
                                        for (int i = 0; i < sportData.length(); i++) {
                                            if (sportData.getJSONObject(i).optInt("step") != 0) {
                                                StepRecord3 stepRecord = new StepRecord3();
                                                stepRecord.setSteps(sportData.getJSONObject(i).optInt("step"));
                                                stepRecord.setTimestamp(new Date(sportData.getJSONObject(i)
                                                        .optLong("end_ts") * 1000L));
                                                stepRecord.setSourceName(MelridorUtils.getDeviceTypeName(deviceModel));
                                                double[] distanceAndKcal = Care2HrBandManager
                                                        .getTotalDistanceAndKcalByStep(stepRecord.getSteps());
                                                stepRecord.setDistance((int) (distanceAndKcal[0] * 1000.0));
                                                stepRecord.setCalories((int) distanceAndKcal[1]);
                                                stepRecords.add(stepRecord);
                                            }
                                        }
                                    }
                                    JSONArray steps = new JSONArray();
                                    if (Care2HrBandManager.lastTaskJsonArray != null
                                            && Care2HrBandManager.lastTaskJsonArray.length() != 0) {
                                        for (int i = 0; i < Care2HrBandManager.lastTaskJsonArray.length(); i++) {
                                            if (Care2HrBandManager.lastTaskJsonArray.getJSONObject(i).optInt("step") != 0) {
                                                steps.put(Care2HrBandManager.lastTaskJsonArray.getJSONObject(i));
                                            }
                                        }
                                    }
                                    int totalSteps = 0;
                                    for (StepRecord3 stepRecord : stepRecords) {
                                        totalSteps += stepRecord.getSteps();
                                    }
                                    careStep = BandCommand.getCare2SleepDataByTime;
                                    Care2HrBandManager.getSleepDataByTime(lastSyncDate.getTime(), syncDate.getTime());
                                    handler.postDelayed(stepRunner, 30000L);
                                    break;
                                }
                                case getCare2SleepDataByTime: {
                                    reportStatus(33, getString(R.string.String_Sync_Band_SyncHRRecords),
                                            progressMax, progressValue);
                                    handler.removeCallbacks(stepRunner);
                                    ArrayList<SleepRecord2> allSleepRecords = new ArrayList<>();
                                    JSONArray sleepData = Care2HrBandManager.lastTaskJsonArray;
                                    if (sleepData != null && sleepData.length() != 0) {
                                        for (int i = 0; i < sleepData.length(); i++) {
                                            SleepRecord2 sleepRecord = new SleepRecord2();
                                            sleepRecord.setScore(sleepData.getJSONObject(i).optInt("quality"));
                                            sleepRecord.setTimestamp(new Date(sleepData.getJSONObject(i)
                                                    .optLong("end_ts") * 1000L));
                                            sleepRecord.setSourceName(MelridorUtils.getDeviceTypeName(deviceModel));
                                            if (sleepRecord.getTimestamp().after(lastSyncDate)) {
                                                allSleepRecords.add(sleepRecord);
                                            }
                                        }
                                        Collections.sort(allSleepRecords, new Comparator<SleepRecord2>() {
                                            @Override
                                            public int compare(SleepRecord2 o1, SleepRecord2 o2) {
                                                return compareByTimeDesc(o1, o2);
                                            }

                                            public int compareByTimeDesc(SleepRecord2 lhs, SleepRecord2 rhs) {
                                                return rhs.getTimestamp().compareTo(lhs.getTimestamp());
                                            }
                                        });
                                        // add an empty step record two minutes before each new sleep span
                                        ArrayList<StepRecord3> additionalStepData = new ArrayList<>();
                                        long sleepRecordTimeStamp = 0L;
                                        for (int i = allSleepRecords.size() - 1; i >= 0; i--) {
                                            SleepRecord2 sleepRecord = allSleepRecords.get(i);
                                            if (sleepRecordTimeStamp == 0L
                                                    || sleepRecord.getTimestampForCompare() - sleepRecordTimeStamp > 60000L) {
                                                StepRecord3 stepRecord = new StepRecord3();
                                                stepRecord.setTimestamp(new Date(sleepRecord.getTimestampForCompare() - 120000L));
                                                additionalStepData.add(stepRecord);
                                            }
                                            sleepRecordTimeStamp = sleepRecord.getTimestampForCompare();
                                        }
                                        for (StepRecord3 stepRecord : additionalStepData) {
                                            boolean found = false;
                                            for (StepRecord3 record : stepRecords) {
                                                if (record.getTimestampForCompare() == stepRecord.getTimestampForCompare()) {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if (!found) {
                                                stepRecords.add(stepRecord);
                                            }
                                        }
                                    }
                                    if (allSleepRecords.size() > 0) {
                                        // merge samples into ten-minute records and map the average to a score
                                        int sleepCount = 1;
                                        for (int i = 0; i < allSleepRecords.size(); i++) {
                                            Date timeStamp = allSleepRecords.get(i).getTimestamp();
                                            if (!(sleepRecords.size() != 0
                                                    && (int) (timeStamp.getTime() / 1000L) % 600 != 0
                                                    && (sleepRecords.get(sleepRecords.size() - 1).getTimestampForCompare() - 1L) / 600000L
                                                    == (timeStamp.getTime() - 1L) / 600000L)) {
                                                if (sleepRecords.size() != 0) {
                                                    int score = sleepRecords.get(sleepRecords.size() - 1).getScore()
                                                            / sleepCount <= 1.0F ? 5 : 1;
                                                    sleepRecords.get(sleepRecords.size() - 1).setScore(score);
                                                }
                                                SleepRecord2 sleepRecord = new SleepRecord2();
                                                sleepRecord.setScore(allSleepRecords.get(i).getScore());
                                                sleepRecord.setTimestamp(allSleepRecords.get(i).getTimestamp());
                                                sleepRecord.setSourceName(MelridorUtils.getDeviceTypeName(deviceModel));
                                                sleepRecords.add(sleepRecord);
                                                sleepCount = 1;
                                            } else {
                                                SleepRecord2 sleepRecord = sleepRecords.get(sleepRecords.size() - 1);
                                                int score = sleepRecords.get(sleepRecords.size() - 1).getScore();
                                                sleepRecord.setScore(allSleepRecords.get(i).getScore() + score);
                                                sleepCount++;
                                            }
                                        }
                                    }
                                    careStep = BandCommand.getCare2HeartRateDataByTime;
                                    tmpDate = Calendar.getInstance();
                                    tmpDate.setTime(lastSyncDate);
                                    tmpDate.set(Calendar.HOUR_OF_DAY, 0);
                                    tmpDate.set(Calendar.MINUTE, 0);
                                    tmpDate.set(Calendar.SECOND, 0);
                                    Care2HrBandManager.getHeartRateDataByTime(tmpDate.getTimeInMillis(), 0, 86399);
                                    handler.postDelayed(stepRunner, 30000L);
                                    break;
                                }
                                case getCare2HeartRateDataByTime:
                                    handler.removeCallbacks(stepRunner);
                                    if (Care2HrBandManager.lastTaskJsonArray != null
                                            && Care2HrBandManager.lastTaskJsonArray.length() != 0) {
                                        for (int i = 0; i < Care2HrBandManager.lastTaskJsonArray.length(); i++) {
                                            int heartRate = Care2HrBandManager.lastTaskJsonArray.getJSONObject(i)
                                                    .optInt("heart");
                                            if (heartRate > 30 && heartRate < 220) {
                                                HeartRateRecord2 heartRateRecord = new HeartRateRecord2();
                                                heartRateRecord.setPulse(Care2HrBandManager.lastTaskJsonArray
                                                        .getJSONObject(i).optInt("heart"));
                                                heartRateRecord.setTimestamp(new Date(Care2HrBandManager.lastTaskJsonArray
                                                        .getJSONObject(i).optLong("stamps") * 1000L));
                                                heartRateRecord.setSourceName(MelridorUtils.getDeviceTypeName(deviceModel));
                                                heartRateRecords.add(heartRateRecord);
                                            }
                                        }
                                    }
                                    // request one day at a time until the sync date is reached
                                    if (syncDate.getTime() - tmpDate.getTimeInMillis() > 86400000L) {
                                        tmpDate.add(Calendar.DAY_OF_WEEK, 1);
                                        Care2HrBandManager.getHeartRateDataByTime(tmpDate.getTimeInMillis(), 0, 86399);
                                        handler.postDelayed(stepRunner, 30000L);
                                        break;
                                    }
                                    if (!heartRateRecords.isEmpty()) {
                                        heartRateRecords = averageHeartRateByQuarter(heartRateRecords);
                                    }
                                    startCloudUpload();
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            reportStatus(609, e.toString(), progressMax, progressValue);
                        }
                        break;
                    default:
                        break;
                }
            }

            // averages heart rates per quarter hour, one result per non-empty quarter and day
            private ArrayList<HeartRateRecord2> averageHeartRateByQuarter(ArrayList<HeartRateRecord2> records) {
                ArrayList<HeartRateRecord2> result = new ArrayList<>();
                List<List<HeartRateRecord2>> quarters = new ArrayList<>();
                for (int i = 0; i < 96; i++) {
                    quarters.add(new ArrayList<HeartRateRecord2>());
                }
                Long dayMillis = 86400000L;
                long nextDay = records.get(0).getTimestampForCompare() / dayMillis * dayMillis + dayMillis;
                for (HeartRateRecord2 record : records) {
                    if (record.getTimestampForCompare() >= nextDay) {
                        for (List<HeartRateRecord2> quarter : quarters) {
                            if (!quarter.isEmpty()) {
                                int sum = 0;
                                for (HeartRateRecord2 item : quarter) {
                                    sum = item.getPulse() + sum;
                                }
                                HeartRateRecord2 last = quarter.get(quarter.size() - 1);
                                last.setPulse(sum / quarter.size());
                                result.add(last);
                            }
                        }
                        quarters.clear();
                        for (int i = 0; i < 96; i++) {
                            quarters.add(new ArrayList<HeartRateRecord2>());
                        }
                        nextDay = dayMillis + nextDay;
                    }
                    quarters.get(Integer.valueOf(new SimpleDateFormat("HH", Locale.getDefault())
                            .format(record.getTimestamp())).intValue() * 4 + Integer.valueOf(new SimpleDateFormat("mm",
                            Locale.getDefault()).format(record.getTimestamp())).intValue() / 15).add(record);
                }
                for (List<HeartRateRecord2> quarter : quarters) {
                    if (!quarter.isEmpty()) {
                        int sum = 0;
                        for (HeartRateRecord2 item : quarter) {
                            sum = item.getPulse() + sum;
                        }
                        HeartRateRecord2 last = quarter.get(quarter.size() - 1);
                        last.setPulse(sum / quarter.size());
                        result.add(last);
                    }
                }
                return result;
            }
        };
        activityIndex = 0;
        blockCounter = 0;
        blockCount = 0;
        lastBlockLength = 0;
        blockRetryCount = 0;
        allBlocksReceived = false;
        backupPath = null;
        deviceAddress = null;
        blockGroups = new ArrayList<>();
        blockBuffers = new ArrayList<>();
        blockReceived = null;
        logBuilder = null;
        debugEnabled = false;
        lastPacketSeq = -1;
        activityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("ACTION_DATA_AVAILABLE_820i")
                        || intent.getAction().equals("ACTION_DATA_AVAILABLE_820i_SUPPORT_NOTIFICATION")
                        || intent.getAction().equals("ACTION_DATA_AVAILABLE_X_PRO")
                        || intent.getAction().equals("ACTION_DATA_AVAILABLE_110i")
                        || intent.getAction().equals("ACTION_DATA_AVAILABLE_110I_PLUS")
                        || intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_WATCH")
                        || intent.getAction().equals("ACTION_DATA_AVAILABLE_SPOVAN_PILOT")) {
                    byte[] raw_data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                    if (raw_data != null) {
                        StringBuilder stringBuilder = new StringBuilder(raw_data.length);
                        for (byte byteChar : raw_data) {
                            stringBuilder.append(String.format("%02X ", byteChar));
                        }
                        // the first byte holds the packet type in bits 0-1 and the sequence number in bits 3-7
                        String sequenceBits = MelridorUtils.hexToBinary(String.format("%02X", raw_data[0]));
                        String typeID = sequenceBits.substring(0, 2);
                        String packetID = sequenceBits.substring(3, 8);
                        boolean complete;
                        if (typeID.equals("00")) {
                            logBuilder = new StringBuilder();
                            for (int i = 1; i < raw_data.length; i++) {
                                logBuilder.append(String.format("%02X ", raw_data[i]));
                            }
                            complete = true;
                        } else if (typeID.equals("01")) {
                            debugEnabled = true;
                            lastPacketSeq = Integer.parseInt(packetID, 2);
                            logBuilder = new StringBuilder();
                            for (int i = 1; i < raw_data.length; i++) {
                                logBuilder.append(String.format("%02X ", raw_data[i]));
                            }
                            complete = false;
                        } else if (typeID.equals("11")) {
                            if (debugEnabled) {
                                int sequenceNow = Integer.parseInt(packetID, 2);
                                if (sequenceNow - lastPacketSeq == 1 || lastPacketSeq == 31 && sequenceNow == 0) {
                                    lastPacketSeq = sequenceNow;
                                    for (int i = 1; i < raw_data.length; i++) {
                                        logBuilder.append(String.format("%02X ", raw_data[i]));
                                    }
                                }
                            }
                            complete = false;
                        } else if (typeID.equals("10") && debugEnabled) {
                            int sequenceNow = Integer.parseInt(packetID, 2);
                            if (sequenceNow - lastPacketSeq == 1 || lastPacketSeq == 31 && sequenceNow == 0) {
                                lastPacketSeq = sequenceNow;
                                for (int i = 1; i < raw_data.length; i++) {
                                    logBuilder.append(String.format("%02X ", raw_data[i]));
                                }
                                complete = true;
                                debugEnabled = false;
                            } else {
                                complete = false;
                            }
                        } else {
                            complete = false;
                        }
                        if (complete) {
                            String tmp = logBuilder.toString().replace(" ", "");
                            byte[] bigInt = new BigInteger(tmp, 16).toByteArray();
                            switch (bigInt[0] & 0xff) {
                                case 14: {
                                    boolean responseSuccess = true;
                                    if (bigInt.length > 4) {
                                        int infoType = bigInt[2] & 0xff;
                                        byte blobLength = bigInt[3];
                                        if (bigInt.length == blobLength + 4) {
                                            try {
                                                String value;
                                                if (infoType == 3) {
                                                    value = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                                                            bigInt[9], bigInt[8], bigInt[7],
                                                            bigInt[6], bigInt[5], bigInt[4]).toUpperCase();
                                                } else {
                                                    byte[] buffer = new byte[blobLength];
                                                    for (int i = 0; i < buffer.length; i++) buffer[i] = bigInt[i + 4];
                                                    value = new String(buffer, "UTF-8");
                                                }
                                                switch (infoType) {
                                                    case 1:
                                                        if (activityStep == ActivityCommand.getFirmwareVersion) {
                                                            handler.removeCallbacks(stepRunner);
                                                            try {
                                                                deviceInfo.put("firmwareVersion", value);
                                                            } catch (JSONException e) {
                                                            }
                                                            ActivityCommands.requestSerialNumber(deviceModel);
                                                            handler.postDelayed(stepRunner, 1000L);
                                                        }
                                                        break;
                                                    case 2:
                                                        if (activityStep == ActivityCommand.getFirmwareVersion) {
                                                            handler.removeCallbacks(stepRunner);
                                                            try {
                                                                deviceInfo.put("serialNumber", value);
                                                                deviceRecord.setDetails(deviceInfo.toString());
                                                                deviceRecord.setLastSyncTime(syncDate);
                                                                MelridorUtils.getDatabase(SyncService.this)
                                                                        .saveDeviceInfo(deviceRecord, deviceRecord.getMacAddress());
                                                            } catch (JSONException e) {
                                                            } finally {
                                                                uploadActivityData();
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (UnsupportedEncodingException e) {
                                                reportStatus(609, e.toString(), progressMax, progressValue);
                                            }
                                        } else {
                                            responseSuccess = false;
                                        }
                                    } else {
                                        responseSuccess = false;
                                    }
                                    if (!responseSuccess) {
                                        reportStatus(609, "Get peripheral detail byte length not enough",
                                                progressMax, progressValue);
                                    }
                                    break;
                                }
                                case 49:
                                    if (activityStep == ActivityCommand.getTotalActivityRecords) {
                                        handler.removeCallbacks(stepRunner);
                                        boolean responseSuccess = true;
                                        if (bigInt.length > 3) {
                                            int infoType = bigInt[2] & 0xff;
                                            if (infoType == 6) {
                                                if (bigInt.length == 9) {
                                                    byte[] id_bytes = new byte[4];
                                                    for (int i = 0; i < id_bytes.length; i++) id_bytes[i] = bigInt[i + 3];
                                                    Activity2 tmpActivity = new Activity2();
                                                    long timeId = ByteBuffer.wrap(id_bytes).order(ByteOrder.LITTLE_ENDIAN)
                                                            .getInt() * 1000L;
                                                    tmpActivity.setStartTime(MelridorUtils.formatDate(new Date(timeId),
                                                            "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT")));
                                                    tmpActivity.setRecordFlag(bigInt[7]);
                                                    tmpActivity.setCategory(DeviceContract.ACTIVITY_TYPES[bigInt[8]]);
                                                    tmpActivity.setOwnerGID(accountId);
                                                    tmpActivity.setSourceName(MelridorUtils.getDeviceTypeName(deviceModel));
                                                    activityRecords.add(tmpActivity);
                                                    ActivityCommands.requestNextRecord(deviceModel);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 7) {
                                                if (bigInt.length == 7) {
                                                    byte[] total_bytes = new byte[4];
                                                    for (int i = 0; i < total_bytes.length; i++) total_bytes[i] = bigInt[i + 3];
                                                    ByteBuffer.wrap(total_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                                    startActivitySummaries();
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else {
                                                reportStatus(609, "Get Total Activity Records IEI error:"
                                                        + String.valueOf(infoType), progressMax, progressValue);
                                            }
                                        } else {
                                            responseSuccess = false;
                                        }
                                        if (!responseSuccess) {
                                            reportStatus(609, "Get Total Activity Records byte length not enough "
                                                    + logBuilder.toString(), progressMax, progressValue);
                                        }
                                    }
                                    break;
                                case 51:
                                    if (activityStep == ActivityCommand.getActivitySummary) {
                                        handler.removeCallbacks(stepRunner);
                                        boolean responseSuccess = true;
                                        if (bigInt.length > 3) {
                                            int infoType = bigInt[2] & 0xff;
                                            if (infoType == 8) {
                                                if (bigInt.length == 37) {
                                                    ActivityStats activityStats = new ActivityStats();
                                                    byte[] time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) time_bytes[i] = bigInt[i + 3];
                                                    long timeId = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    activityStats.setStartTime(MelridorUtils.formatDate(new Date(timeId),
                                                            "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT")));
                                                    byte[] duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) duration_bytes[i] = bigInt[i + 7];
                                                    activityStats.setDuration(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] distance_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) distance_bytes[i] = bigInt[i + 11];
                                                    activityStats.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] stroke_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) stroke_bytes[i] = bigInt[i + 23];
                                                    activityStats.setStrokes(ByteBuffer.wrap(stroke_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] calories_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) calories_bytes[i] = bigInt[i + 27];
                                                    activityStats.setCalories((int) ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] heart_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) heart_bytes[i] = bigInt[i + 31];
                                                    activityStats.setAvgHeartbeats(ByteBuffer.wrap(heart_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    activityStats.setType(bigInt[35] & 0xff);
                                                    activityRecords.get(activityIndex).setStats(activityStats);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 9) {
                                                if (bigInt.length == 140) {
                                                    ActivityStats activityStats = new ActivityStats();
                                                    byte[] time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) time_bytes[i] = bigInt[i + 3];
                                                    long timeId = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    activityStats.setStartTime(MelridorUtils.formatDate(new Date(timeId),
                                                            "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT")));
                                                    byte[] duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) duration_bytes[i] = bigInt[i + 7];
                                                    activityStats.setDuration(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] distance_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) distance_bytes[i] = bigInt[i + 11];
                                                    activityStats.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] calories_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) calories_bytes[i] = bigInt[i + 15];
                                                    activityStats.setCalories((int) ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    activityRecords.get(activityIndex).setStats(activityStats);
                                                    byte[] lap1_bytes = new byte[35];
                                                    for (int i = 0; i < lap1_bytes.length; i++) lap1_bytes[i] = bigInt[i + 19];
                                                    ActivityLap lap1 = parseSampleRecord(lap1_bytes, 1);
                                                    byte[] lap2_time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap2_time_bytes[i] = bigInt[i + 54];
                                                    byte[] lap2_duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap2_duration_bytes[i] = bigInt[i + 58];
                                                    ActivityLap lap2 = new ActivityLap();
                                                    lap2.setSubType(String.valueOf(243));
                                                    long lap2Time = ByteBuffer.wrap(lap2_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap2.setStartTime(MelridorUtils.formatDate(new Date(lap2Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap2.setDuration(String.valueOf(ByteBuffer.wrap(lap2_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap2.setTag("0");
                                                    byte[] lap3_bytes = new byte[35];
                                                    for (int i = 0; i < lap3_bytes.length; i++) lap3_bytes[i] = bigInt[i + 62];
                                                    ActivityLap lap3 = parseSampleRecord(lap3_bytes, 1);
                                                    byte[] lap4_time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap4_time_bytes[i] = bigInt[i + 97];
                                                    byte[] lap4_duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap4_duration_bytes[i] = bigInt[i + 101];
                                                    ActivityLap lap4 = new ActivityLap();
                                                    lap4.setSubType(String.valueOf(244));
                                                    long lap4Time = ByteBuffer.wrap(lap4_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap4.setStartTime(MelridorUtils.formatDate(new Date(lap4Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap4.setDuration(String.valueOf(ByteBuffer.wrap(lap4_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap4.setTag("0");
                                                    byte[] lap5_bytes = new byte[35];
                                                    for (int i = 0; i < lap5_bytes.length; i++) lap5_bytes[i] = bigInt[i + 105];
                                                    ActivityLap lap5 = parseSampleRecord(lap5_bytes, 1);
                                                    Activity2 activity = activityRecords.get(activityIndex);
                                                    activity.getLapStats().add(lap1);
                                                    activity.getLapStats().add(lap2);
                                                    activity.getLapStats().add(lap3);
                                                    activity.getLapStats().add(lap4);
                                                    activity.getLapStats().add(lap5);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 15) {
                                                if (bigInt.length == 39) {
                                                    ActivityStats activityStats = new ActivityStats();
                                                    byte[] time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) time_bytes[i] = bigInt[i + 3];
                                                    long timeId = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    activityStats.setStartTime(MelridorUtils.formatDate(new Date(timeId),
                                                            "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT")));
                                                    byte[] duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) duration_bytes[i] = bigInt[i + 7];
                                                    activityStats.setDuration(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] distance_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) distance_bytes[i] = bigInt[i + 11];
                                                    activityStats.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] stroke_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) stroke_bytes[i] = bigInt[i + 23];
                                                    activityStats.setStrokes(ByteBuffer.wrap(stroke_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] calories_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) calories_bytes[i] = bigInt[i + 27];
                                                    activityStats.setCalories((int) ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] heart_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) heart_bytes[i] = bigInt[i + 31];
                                                    activityStats.setAvgHeartbeats(ByteBuffer.wrap(heart_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    activityStats.setType(bigInt[35] & 0xff);
                                                    activityStats.setNotifyFlag(bigInt[37] & 0xff);
                                                    activityStats.setNotifyType(bigInt[38] & 0xff);
                                                    activityRecords.get(activityIndex).setStats(activityStats);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 16) {
                                                if (bigInt.length == 146) {
                                                    ActivityStats activityStats = new ActivityStats();
                                                    byte[] time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) time_bytes[i] = bigInt[i + 3];
                                                    long timeId = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    activityStats.setStartTime(MelridorUtils.formatDate(new Date(timeId),
                                                            "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT")));
                                                    byte[] duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) duration_bytes[i] = bigInt[i + 7];
                                                    activityStats.setDuration(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] distance_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) distance_bytes[i] = bigInt[i + 11];
                                                    activityStats.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] calories_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) calories_bytes[i] = bigInt[i + 15];
                                                    activityStats.setCalories((int) ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    activityRecords.get(activityIndex).setStats(activityStats);
                                                    byte[] lap1_bytes = new byte[37];
                                                    for (int i = 0; i < lap1_bytes.length; i++) lap1_bytes[i] = bigInt[i + 19];
                                                    ActivityLap lap1 = parseLapRecord(lap1_bytes, 1);
                                                    byte[] lap2_time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap2_time_bytes[i] = bigInt[i + 56];
                                                    byte[] lap2_duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap2_duration_bytes[i] = bigInt[i + 60];
                                                    ActivityLap lap2 = new ActivityLap();
                                                    lap2.setSubType(String.valueOf(243));
                                                    long lap2Time = ByteBuffer.wrap(lap2_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap2.setStartTime(MelridorUtils.formatDate(new Date(lap2Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap2.setDuration(String.valueOf(ByteBuffer.wrap(lap2_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap2.setTag("0");
                                                    byte[] lap3_bytes = new byte[37];
                                                    for (int i = 0; i < lap3_bytes.length; i++) lap3_bytes[i] = bigInt[i + 64];
                                                    ActivityLap lap3 = parseLapRecord(lap3_bytes, 1);
                                                    byte[] lap4_time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap4_time_bytes[i] = bigInt[i + 101];
                                                    byte[] lap4_duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap4_duration_bytes[i] = bigInt[i + 105];
                                                    ActivityLap lap4 = new ActivityLap();
                                                    lap4.setSubType(String.valueOf(244));
                                                    long lap4Time = ByteBuffer.wrap(lap4_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap4.setStartTime(MelridorUtils.formatDate(new Date(lap4Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap4.setDuration(String.valueOf(ByteBuffer.wrap(lap4_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap4.setTag("0");
                                                    byte[] lap5_bytes = new byte[37];
                                                    for (int i = 0; i < lap5_bytes.length; i++) lap5_bytes[i] = bigInt[i + 109];
                                                    ActivityLap lap5 = parseLapRecord(lap5_bytes, 1);
                                                    Activity2 activity = activityRecords.get(activityIndex);
                                                    activity.getLapStats().add(lap1);
                                                    activity.getLapStats().add(lap2);
                                                    activity.getLapStats().add(lap3);
                                                    activity.getLapStats().add(lap4);
                                                    activity.getLapStats().add(lap5);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 13) {
                                                if (bigInt.length == 45) {
                                                    ActivityStats activityStats = new ActivityStats();
                                                    byte[] time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) time_bytes[i] = bigInt[i + 3];
                                                    long timeId = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    activityStats.setStartTime(MelridorUtils.formatDate(new Date(timeId),
                                                            "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT")));
                                                    byte[] duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) duration_bytes[i] = bigInt[i + 7];
                                                    activityStats.setDuration(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] distance_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) distance_bytes[i] = bigInt[i + 11];
                                                    activityStats.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] stroke_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) stroke_bytes[i] = bigInt[i + 23];
                                                    activityStats.setStrokes(ByteBuffer.wrap(stroke_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] calories_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) calories_bytes[i] = bigInt[i + 27];
                                                    activityStats.setCalories((int) ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] heart_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) heart_bytes[i] = bigInt[i + 31];
                                                    activityStats.setAvgHeartbeats(ByteBuffer.wrap(heart_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) speed_bytes[i] = bigInt[i + 35];
                                                    activityStats.setAvgSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] max_speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) max_speed_bytes[i] = bigInt[i + 39];
                                                    activityStats.setMaxSpeed(ByteBuffer.wrap(max_speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    activityStats.setType(bigInt[43] & 0xff);
                                                    activityRecords.get(activityIndex).setStats(activityStats);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 14) {
                                                if (bigInt.length == 148) {
                                                    ActivityStats activityStats = new ActivityStats();
                                                    byte[] time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) time_bytes[i] = bigInt[i + 3];
                                                    long timeId = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    activityStats.setStartTime(MelridorUtils.formatDate(new Date(timeId),
                                                            "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT")));
                                                    byte[] duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) duration_bytes[i] = bigInt[i + 7];
                                                    activityStats.setDuration(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] distance_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) distance_bytes[i] = bigInt[i + 11];
                                                    activityStats.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] calories_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) calories_bytes[i] = bigInt[i + 15];
                                                    activityStats.setCalories((int) ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) speed_bytes[i] = bigInt[i + 19];
                                                    activityStats.setAvgSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] max_speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) max_speed_bytes[i] = bigInt[i + 23];
                                                    activityStats.setMaxSpeed(ByteBuffer.wrap(max_speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    activityRecords.get(activityIndex).setStats(activityStats);
                                                    byte[] lap1_bytes = new byte[35];
                                                    for (int i = 0; i < lap1_bytes.length; i++) lap1_bytes[i] = bigInt[i + 27];
                                                    ActivityLap lap1 = parseSampleRecord(lap1_bytes, 1);
                                                    byte[] lap2_time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap2_time_bytes[i] = bigInt[i + 62];
                                                    byte[] lap2_duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap2_duration_bytes[i] = bigInt[i + 66];
                                                    ActivityLap lap2 = new ActivityLap();
                                                    lap2.setSubType(String.valueOf(243));
                                                    long lap2Time = ByteBuffer.wrap(lap2_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap2.setStartTime(MelridorUtils.formatDate(new Date(lap2Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap2.setDuration(String.valueOf(ByteBuffer.wrap(lap2_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap2.setTag("0");
                                                    byte[] lap3_bytes = new byte[35];
                                                    for (int i = 0; i < lap3_bytes.length; i++) lap3_bytes[i] = bigInt[i + 70];
                                                    ActivityLap lap3 = parseSampleRecord(lap3_bytes, 1);
                                                    byte[] lap4_time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap4_time_bytes[i] = bigInt[i + 105];
                                                    byte[] lap4_duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap4_duration_bytes[i] = bigInt[i + 109];
                                                    ActivityLap lap4 = new ActivityLap();
                                                    lap4.setSubType(String.valueOf(244));
                                                    long lap4Time = ByteBuffer.wrap(lap4_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap4.setStartTime(MelridorUtils.formatDate(new Date(lap4Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap4.setDuration(String.valueOf(ByteBuffer.wrap(lap4_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap4.setTag("0");
                                                    byte[] lap5_bytes = new byte[35];
                                                    for (int i = 0; i < lap5_bytes.length; i++) lap5_bytes[i] = bigInt[i + 113];
                                                    ActivityLap lap5 = parseSampleRecord(lap5_bytes, 1);
                                                    Activity2 activity = activityRecords.get(activityIndex);
                                                    activity.getLapStats().add(lap1);
                                                    activity.getLapStats().add(lap2);
                                                    activity.getLapStats().add(lap3);
                                                    activity.getLapStats().add(lap4);
                                                    activity.getLapStats().add(lap5);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 17) {
                                                if (bigInt.length == 47) {
                                                    ActivityStats activityStats = new ActivityStats();
                                                    byte[] time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) time_bytes[i] = bigInt[i + 3];
                                                    long timeId = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    activityStats.setStartTime(MelridorUtils.formatDate(new Date(timeId),
                                                            "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT")));
                                                    byte[] duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) duration_bytes[i] = bigInt[i + 7];
                                                    activityStats.setDuration(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] distance_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) distance_bytes[i] = bigInt[i + 11];
                                                    activityStats.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] stroke_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) stroke_bytes[i] = bigInt[i + 23];
                                                    activityStats.setStrokes(ByteBuffer.wrap(stroke_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] calories_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) calories_bytes[i] = bigInt[i + 27];
                                                    activityStats.setCalories((int) ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] heart_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) heart_bytes[i] = bigInt[i + 31];
                                                    activityStats.setAvgHeartbeats(ByteBuffer.wrap(heart_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) speed_bytes[i] = bigInt[i + 35];
                                                    activityStats.setAvgSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] max_speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) max_speed_bytes[i] = bigInt[i + 39];
                                                    activityStats.setMaxSpeed(ByteBuffer.wrap(max_speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    activityStats.setType(bigInt[43] & 0xff);
                                                    activityStats.setNotifyFlag(bigInt[45] & 0xff);
                                                    activityStats.setNotifyType(bigInt[46] & 0xff);
                                                    activityRecords.get(activityIndex).setStats(activityStats);
                                                }
                                            } else if (infoType == 18) {
                                                if (bigInt.length == 154) {
                                                    ActivityStats activityStats = new ActivityStats();
                                                    byte[] time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) time_bytes[i] = bigInt[i + 3];
                                                    long timeId = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    activityStats.setStartTime(MelridorUtils.formatDate(new Date(timeId),
                                                            "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT")));
                                                    byte[] duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) duration_bytes[i] = bigInt[i + 7];
                                                    activityStats.setDuration(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] distance_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) distance_bytes[i] = bigInt[i + 11];
                                                    activityStats.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] calories_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) calories_bytes[i] = bigInt[i + 15];
                                                    activityStats.setCalories((int) ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) speed_bytes[i] = bigInt[i + 19];
                                                    activityStats.setAvgSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] max_speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) max_speed_bytes[i] = bigInt[i + 23];
                                                    activityStats.setMaxSpeed(ByteBuffer.wrap(max_speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    activityRecords.get(activityIndex).setStats(activityStats);
                                                    byte[] lap1_bytes = new byte[37];
                                                    for (int i = 0; i < lap1_bytes.length; i++) lap1_bytes[i] = bigInt[i + 27];
                                                    ActivityLap lap1 = parseLapRecord(lap1_bytes, 1);
                                                    byte[] lap2_time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap2_time_bytes[i] = bigInt[i + 64];
                                                    byte[] lap2_duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap2_duration_bytes[i] = bigInt[i + 68];
                                                    ActivityLap lap2 = new ActivityLap();
                                                    lap2.setSubType(String.valueOf(243));
                                                    long lap2Time = ByteBuffer.wrap(lap2_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap2.setStartTime(MelridorUtils.formatDate(new Date(lap2Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap2.setDuration(String.valueOf(ByteBuffer.wrap(lap2_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap2.setTag("0");
                                                    byte[] lap3_bytes = new byte[37];
                                                    for (int i = 0; i < lap3_bytes.length; i++) lap3_bytes[i] = bigInt[i + 72];
                                                    ActivityLap lap3 = parseLapRecord(lap3_bytes, 1);
                                                    byte[] lap4_time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap4_time_bytes[i] = bigInt[i + 109];
                                                    byte[] lap4_duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) lap4_duration_bytes[i] = bigInt[i + 113];
                                                    ActivityLap lap4 = new ActivityLap();
                                                    lap4.setSubType(String.valueOf(244));
                                                    long lap4Time = ByteBuffer.wrap(lap4_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap4.setStartTime(MelridorUtils.formatDate(new Date(lap4Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap4.setDuration(String.valueOf(ByteBuffer.wrap(lap4_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap4.setTag("0");
                                                    byte[] lap5_bytes = new byte[37];
                                                    for (int i = 0; i < lap5_bytes.length; i++) lap5_bytes[i] = bigInt[i + 117];
                                                    ActivityLap lap5 = parseLapRecord(lap5_bytes, 1);
                                                    Activity2 activity = activityRecords.get(activityIndex);
                                                    activity.getLapStats().add(lap1);
                                                    activity.getLapStats().add(lap2);
                                                    activity.getLapStats().add(lap3);
                                                    activity.getLapStats().add(lap4);
                                                    activity.getLapStats().add(lap5);
                                                }
                                            } else if (infoType == 25) {
                                                if (bigInt.length == 52) {
                                                    ActivityStats activityStats = new ActivityStats();
                                                    byte[] time_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) time_bytes[i] = bigInt[i + 3];
                                                    long timeId = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    activityStats.setStartTime(MelridorUtils.formatDate(new Date(timeId),
                                                            "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT")));
                                                    byte[] duration_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) duration_bytes[i] = bigInt[i + 7];
                                                    activityStats.setDuration(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] distance_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) distance_bytes[i] = bigInt[i + 11];
                                                    activityStats.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) speed_bytes[i] = bigInt[i + 15];
                                                    activityStats.setAvgSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] max_speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) max_speed_bytes[i] = bigInt[i + 19];
                                                    activityStats.setMaxSpeed(ByteBuffer.wrap(max_speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] steps_bytes = new byte[4];
                                                    for (int i = 0; i < 2; i++) steps_bytes[i] = bigInt[i + 23];
                                                    activityStats.getDetail().setSteps(ByteBuffer.wrap(steps_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] detail_calories_bytes = new byte[4];
                                                    for (int i = 0; i < 2; i++) detail_calories_bytes[i] = bigInt[i + 25];
                                                    activityStats.getDetail().setCalories(ByteBuffer.wrap(detail_calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] altitude_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) altitude_bytes[i] = bigInt[i + 27];
                                                    activityStats.setAltitude(ByteBuffer.wrap(altitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] cadence_bytes = new byte[4];
                                                    for (int i = 0; i < 2; i++) cadence_bytes[i] = bigInt[i + 35];
                                                    activityStats.setAvgStepCadence(ByteBuffer.wrap(cadence_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] calories_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) calories_bytes[i] = bigInt[i + 39];
                                                    activityStats.setCalories((int) ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                    byte[] heart_bytes = new byte[4];
                                                    for (int i = 0; i < 2; i++) heart_bytes[i] = bigInt[i + 43];
                                                    activityStats.getDetail().setHeartRate(ByteBuffer.wrap(heart_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] pace_bytes = new byte[4];
                                                    for (int i = 0; i < 2; i++) pace_bytes[i] = bigInt[i + 45];
                                                    activityStats.getDetail().setPace(ByteBuffer.wrap(pace_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] stroke_bytes = new byte[4];
                                                    for (int i = 0; i < 2; i++) stroke_bytes[i] = bigInt[i + 47];
                                                    activityStats.getDetail().setStrokes(ByteBuffer.wrap(stroke_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] type_bytes = new byte[4];
                                                    for (int i = 0; i < 1; i++) type_bytes[i] = bigInt[i + 49];
                                                    activityStats.setType(ByteBuffer.wrap(type_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] valid_bytes = new byte[4];
                                                    for (int i = 0; i < 1; i++) valid_bytes[i] = bigInt[i + 51];
                                                    activityStats.getDetail().setValid(ByteBuffer.wrap(valid_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    activityRecords.get(activityIndex).setStats(activityStats);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else {
                                                reportStatus(609, "Get Activity Summary IEI error:" + String.valueOf(infoType),
                                                        progressMax, progressValue);
                                            }
                                        } else {
                                            responseSuccess = false;
                                        }
                                        if (!responseSuccess) {
                                            reportStatus(609, "Get Activity Summary byte length not enough "
                                                    + logBuilder.toString(), progressMax, progressValue);
                                            break;
                                        }
                                        getActivityLapsOrNmea();
                                    }
                                    break;
                                case 53:
                                    if (activityStep == ActivityCommand.getActivityLap) {
                                        handler.removeCallbacks(stepRunner);
                                        boolean responseSuccess = true;
                                        if (bigInt.length > 3) {
                                            int infoType = bigInt[2] & 0xff;
                                            if (infoType == 10 || infoType == 240 || infoType == 241 || infoType == 242
                                                    || infoType == 243 || infoType == 244) {
                                                if (bigInt.length == 37) {
                                                    activityRecords.get(activityIndex).getLapStats().add(parseSampleRecord(bigInt, 3));
                                                    ActivityCommands.requestNextRecord(deviceModel);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 19 || infoType == 20 || infoType == 21 || infoType == 22
                                                    || infoType == 23 || infoType == 24) {
                                                if (bigInt.length == 39) {
                                                    activityRecords.get(activityIndex).getLapStats().add(parseLapRecord(bigInt, 3));
                                                    ActivityCommands.requestNextRecord(deviceModel);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 26) {
                                                if (bigInt.length == 36) {
                                                    activityRecords.get(activityIndex).getLapStats().add(parseCompactRecord(bigInt));
                                                    ActivityCommands.requestNextRecord(deviceModel);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 7) {
                                                if (bigInt.length == 7) {
                                                    byte[] total_bytes = new byte[4];
                                                    for (int i = 0; i < total_bytes.length; i++) total_bytes[i] = bigInt[i + 3];
                                                    ByteBuffer.wrap(total_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                                    getActivityNmeaCounts();
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else {
                                                reportStatus(609, "Get Total Activity Lap IEI error:" + String.valueOf(infoType),
                                                        progressMax, progressValue);
                                            }
                                        } else {
                                            responseSuccess = false;
                                        }
                                        if (!responseSuccess) {
                                            reportStatus(609, "Get Activity Lap byte length not enough",
                                                    progressMax, progressValue);
                                        }
                                    }
                                    break;
                                case 55:
                                    if (activityStep == ActivityCommand.getTotalActivityNmeaRecords) {
                                        handler.removeCallbacks(stepRunner);
                                        if (bigInt.length == 7) {
                                            byte[] total_bytes = new byte[4];
                                            for (int i = 0; i < total_bytes.length; i++) total_bytes[i] = bigInt[i + 3];
                                            activityRecords.get(activityIndex)
                                                    .setNmeaTotal(ByteBuffer.wrap(total_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                        } else {
                                            reportStatus(609, "Get Activity Total NMEA Records byte length not enough",
                                                    progressMax, progressValue);
                                            break;
                                        }
                                        startActivityNmeaData();
                                    }
                                    break;
                                case 57:
                                    if (activityStep != ActivityCommand.startActivityTransmission
                                            && activityStep != ActivityCommand.connectDevice) {
                                        if (activityStep == ActivityCommand.getActivityNmeaData) {
                                            getActivityNmeaData(activityRecords.get(activityIndex).getStartTime(),
                                                    activityRecords.get(activityIndex).getGpsData().getSamples().size() * 3,
                                                    activityRecords.get(activityIndex).getNmeaTotal());
                                        }
                                        break;
                                    }
                                    if (supportsDailyActivityUpload()) {
                                        getStepRecordCounts();
                                        break;
                                    }
                                    getActivityCounts();
                                    break;
                                case 61:
                                    if (activityStep == ActivityCommand.getActivityNmeaData) {
                                        handler.removeCallbacks(stepRunner);
                                        if (bigInt.length > 3) {
                                            int infoType = bigInt[2] & 0xff;
                                            if (infoType != 12 && infoType != 245 && infoType != 246 && infoType != 247
                                                    && infoType != 248 && infoType != 249) {
                                                if (infoType == 7) {
                                                    if (bigInt.length == 7) {
                                                        nmeaHandler.removeCallbacks(fitnessChecker);
                                                        byte[] total_bytes = new byte[4];
                                                        for (int i = 0; i < total_bytes.length; i++) total_bytes[i] = bigInt[i + 3];
                                                        ByteBuffer.wrap(total_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                                        Activity2 activity = activityRecords.get(activityIndex);
                                                        int diff = Math.abs(activity.getNmeaTotal()
                                                                - activity.getGpsData().getSamples().size() * 3);
                                                        // refetch once when too many points are missing
                                                        if (diff > 10 && diff > activity.getNmeaTotal() * 0.1) {
                                                            if (allBlocksReceived) {
                                                                handler.post(stepRunner);
                                                            } else {
                                                                allBlocksReceived = true;
                                                                activity.getGpsData().getSamples().clear();
                                                                getActivityNmeaData(activity.getStartTime(), 0,
                                                                        activity.getNmeaTotal());
                                                            }
                                                        } else {
                                                            nextActivityAfterNmea();
                                                        }
                                                    }
                                                    break;
                                                }
                                                reportStatus(609, "GetActivity NMEA Data IEI error:" + String.valueOf(infoType),
                                                        progressMax, progressValue);
                                                break;
                                            }
                                            nmeaHandler.removeCallbacks(fitnessChecker);
                                            if (bigInt.length == 36) {
                                                byte[] latitude_bytes = new byte[4];
                                                for (int i = 0; i < 4; i++) latitude_bytes[i] = bigInt[i + 3];
                                                byte[] longitude_bytes = new byte[4];
                                                for (int i = 0; i < 4; i++) longitude_bytes[i] = bigInt[i + 7];
                                                byte[] time_bytes = new byte[4];
                                                for (int i = 0; i < 4; i++) time_bytes[i] = bigInt[i + 11];
                                                byte[] speed_bytes = new byte[4];
                                                for (int i = 0; i < 4; i++) speed_bytes[i] = bigInt[i + 15];
                                                byte[] altitude_bytes = new byte[4];
                                                for (int i = 0; i < 4; i++) altitude_bytes[i] = bigInt[i + 19];
                                                byte[] heading_bytes = new byte[2];
                                                for (int i = 0; i < 2; i++) heading_bytes[i] = bigInt[i + 23];
                                                byte[] accuracy_bytes = new byte[2];
                                                for (int i = 0; i < 2; i++) accuracy_bytes[i] = bigInt[i + 25];
                                                byte valid = bigInt[27];
                                                // byte 28 holds the type id in its top two bits and the packet id in the rest
                                                String extBits = MelridorUtils.hexToBinary(String.format("%02X", bigInt[28]));
                                                int typeId = Integer.parseInt("000000" + extBits.substring(0, 2), 2);
                                                int packetId = Integer.parseInt("00" + extBits.substring(2, 8), 2);
                                                byte satellites = bigInt[29];
                                                byte[] up_longitude_bytes = new byte[4];
                                                for (int i = 0; i < 3; i++) up_longitude_bytes[i] = bigInt[i + 30];
                                                byte[] up_latitude_bytes = new byte[4];
                                                for (int i = 0; i < 3; i++) up_latitude_bytes[i] = bigInt[i + 33];
                                                GpsPoint gpsPoint = new GpsPoint();
                                                gpsPoint.setTypeId(typeId);
                                                gpsPoint.setX(ByteBuffer.wrap(longitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1E06);
                                                gpsPoint.setY(ByteBuffer.wrap(latitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1E06);
                                                gpsPoint.setType(200);
                                                gpsPoint.setTimestamp(ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                gpsPoint.setSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                gpsPoint.setElevation(0.0F);
                                                gpsPoint.setAltitude(ByteBuffer.wrap(altitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                gpsPoint.setUpLongitude(ByteBuffer.wrap(up_longitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                gpsPoint.setValid(valid & 0xff);
                                                gpsPoint.setUpLatitude(ByteBuffer.wrap(up_latitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                gpsPoint.setVAccuracy(0.0F);
                                                gpsPoint.setHSpeed(0.0F);
                                                gpsPoint.setPacketId(packetId);
                                                if (infoType == 12) {
                                                    gpsPoint.setAccuracy(ByteBuffer.wrap(accuracy_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                                } else {
                                                    gpsPoint.setAccuracy(infoType);
                                                }
                                                gpsPoint.setHeading((float) (ByteBuffer.wrap(heading_bytes).order(ByteOrder.LITTLE_ENDIAN)
                                                        .getShort() / 100.0));
                                                gpsPoint.setSatelliteNumber(satellites & 0xff);
                                                retryCount = 0;
                                                Activity2 activity = activityRecords.get(activityIndex);
                                                activity.getGpsData().getSamples().add(gpsPoint);
                                                activityPacketCount++;
                                                // acknowledge every fifth packet and the last one
                                                boolean isSend;
                                                if (activityPacketCount >= 5) {
                                                    activityPacketCount = 0;
                                                    isSend = true;
                                                } else {
                                                    isSend = activity.getNmeaTotal()
                                                            < activity.getGpsData().getSamples().size() * 3 + 3;
                                                }
                                                if (isSend) {
                                                    ActivityCommands.requestNextRecord(deviceModel);
                                                    reportStatus(33,
                                                            String.format(getString(R.string.String_Sync_Watch_GetActivityNmeaData),
                                                                    activityIndex + 1,
                                                                    activityRecords.size(),
                                                                    activity.getGpsData().getSamples().size() * 3,
                                                                    activity.getNmeaTotal()), progressMax, progressValue);
                                                }
                                                nmeaHandler.postDelayed(fitnessChecker, 10000L);
                                            }
                                        }
                                    }
                                    break;
                                case 63:
                                    if (activityStep == ActivityCommand.stopActivityTransmission) {
                                        handler.removeCallbacks(stepRunner);
                                        deviceRecord.setDetails(deviceInfo.toString());
                                        deviceRecord.setLastSyncTime(syncDate);
                                        MelridorUtils.getDatabase(SyncService.this)
                                                .saveDeviceInfo(deviceRecord, deviceRecord.getMacAddress());
                                        reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                                    }
                                    break;
                                case 66:
                                    if (activityStep == ActivityCommand.markRunActivityRecords) {
                                        handler.removeCallbacks(stepRunner);
                                        markNextActivityRecord();
                                    }
                                    break;
                                case 68:
                                    if (activityStep == ActivityCommand.getTotalFitnessData) {
                                        handler.removeCallbacks(stepRunner);
                                        if (bigInt.length == 7) {
                                            byte[] total_bytes = new byte[4];
                                            for (int i = 0; i < total_bytes.length; i++) total_bytes[i] = bigInt[i + 3];
                                            expectedCount = ByteBuffer.wrap(total_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                            getFirstStepRecords();
                                        } else {
                                            reportStatus(609, "Get Total Step Records byte length not enough "
                                                    + logBuilder.toString(), progressMax, progressValue);
                                        }
                                    }
                                    break;
                                case 70:
                                    if (activityStep == ActivityCommand.getFitnessData) {
                                        handler.removeCallbacks(stepRunner);
                                        nmeaHandler.removeCallbacks(fitnessChecker);
                                        boolean responseSuccess = true;
                                        if (bigInt.length > 3) {
                                            int infoType = bigInt[2] & 0xff;
                                            if (infoType == 3) {
                                                if (bigInt.length == 10) {
                                                    reportStatus(609, "Get Fitness Data\nNot support sleep data yet",
                                                            progressMax, progressValue);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 4) {
                                                if (bigInt.length == 14) {
                                                    byte[] steps_bytes = new byte[2];
                                                    for (int i = 0; i < steps_bytes.length; i++) steps_bytes[i] = bigInt[i + 4];
                                                    byte[] distance_bytes = new byte[2];
                                                    for (int i = 0; i < distance_bytes.length; i++) distance_bytes[i] = bigInt[i + 6];
                                                    byte[] calories_bytes = new byte[2];
                                                    for (int i = 0; i < calories_bytes.length; i++) calories_bytes[i] = bigInt[i + 8];
                                                    byte[] time_bytes = new byte[4];
                                                    for (int i = 0; i < time_bytes.length; i++) time_bytes[i] = bigInt[i + 10];
                                                    StepRecord3 stepRecord = new StepRecord3();
                                                    stepRecord.setSteps(ByteBuffer.wrap(steps_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                                    stepRecord.setDistance(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                                    stepRecord.setCalories(ByteBuffer.wrap(calories_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                                    long time = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    int rawOffset = TimeZone.getDefault().getRawOffset();
                                                    int dstOffset = TimeZone.getDefault().inDaylightTime(syncDate)
                                                            ? TimeZone.getDefault().getDSTSavings() : 0;
                                                    stepRecord.setTimestamp(new Date(time - (dstOffset + rawOffset)));
                                                    stepRecord.setSourceName(MelridorUtils.getDeviceTypeName(deviceModel));
                                                    stepRecords.add(stepRecord);
                                                    retryCount = 0;
                                                    errorCount++;
                                                    boolean isSend = false;
                                                    if (errorCount >= 5) {
                                                        errorCount = 0;
                                                        isSend = true;
                                                    } else if (expectedCount < stepRecords.size() + 1) {
                                                        isSend = true;
                                                    }
                                                    if (isSend) {
                                                        ActivityCommands.requestNextRecord(deviceModel);
                                                    }
                                                    nmeaHandler.postDelayed(fitnessChecker, 10000L);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 7) {
                                                if (bigInt.length == 7) {
                                                    byte[] total_bytes = new byte[4];
                                                    for (int i = 0; i < total_bytes.length; i++) total_bytes[i] = bigInt[i + 3];
                                                    ByteBuffer.wrap(total_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                                    requestActivityCounts();
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else {
                                                reportStatus(609, "Get Fitness Data IEI error:" + String.valueOf(infoType),
                                                        progressMax, progressValue);
                                            }
                                        } else {
                                            responseSuccess = false;
                                        }
                                        if (!responseSuccess) {
                                            reportStatus(609, "Get Fitness Data byte length not enough",
                                                    progressMax, progressValue);
                                        }
                                    }
                                    break;
                                case 74:
                                    if (activityStep == ActivityCommand.markDailyActivity) {
                                        handler.removeCallbacks(stepRunner);
                                        advanceMarkActivities();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_790")) {
                    byte[] raw_data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                    if (raw_data != null && raw_data.length != 0) {
                        if (activityStep == ActivityCommand.getTotalActivityRecords) {
                            if (raw_data.length == 14) {
                                handler.removeCallbacks(stepRunner);
                                if (shouldUploadActivity(raw_data)) {
                                    fitFileBlocks.add(raw_data);
                                }
                                handler.postDelayed(stepRunner, 1000L);
                            } else if (raw_data.length == 3) {
                                handler.removeCallbacks(stepRunner);
                                if (fitFileBlocks.size() == 0) {
                                    reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                                } else {
                                    activityIndex = 0;
                                    findMatchingFitFile();
                                }
                            }
                        } else if (activityStep == ActivityCommand.getActivityBlock) {
                            if (raw_data.length > 1) {
                                blockHandler.removeCallbacks(blockChecker);
                                byte[] chunk = new byte[raw_data.length - 1];
                                for (int i = 0; i < chunk.length; i++) chunk[i] = raw_data[i + 1];
                                int partNumber = raw_data[0] & 0xff;
                                // full packets carry 19 bytes; only the last packet of a block may be shorter
                                if (partNumber < blockBuffers.size() && (chunk.length == 19
                                        || chunk.length == lastBlockLength && partNumber == blockCount - 1)
                                        && !blockReceived[partNumber]) {
                                    blockBuffers.set(partNumber, chunk);
                                    blockReceived[partNumber] = true;
                                }
                                blockHandler.postDelayed(blockChecker,
                                        partNumber == 3 && raw_data.length == 8 ? 1000L : 5000L);
                            }
                        } else if (activityStep == ActivityCommand.getActivityBlockPacket) {
                            if (raw_data.length > 1) {
                                byte[] chunk = new byte[raw_data.length - 1];
                                for (int i = 0; i < chunk.length; i++) chunk[i] = raw_data[i + 1];
                                blockPacketHandler.removeCallbacks(rerequestRunner);
                                int partNumber = raw_data[0] & 0xff;
                                if (chunk.length != 19
                                        && (chunk.length != lastBlockLength || partNumber != blockCount - 1)) {
                                    blockPacketHandler.post(rerequestRunner);
                                } else {
                                    awaitingPacket = true;
                                    blockBuffers.set(partNumber, chunk);
                                    blockReceived[partNumber] = true;
                                    blockPacketHandler.postDelayed(rerequestRunner, 5000L);
                                }
                            } else if (raw_data.length == 1 && raw_data[0] == 4) {
                                blockPacketHandler.removeCallbacks(rerequestRunner);
                                blockPacketHandler.post(rerequestRunner);
                            } else {
                                blockPacketHandler.removeCallbacks(rerequestRunner);
                                blockPacketHandler.post(rerequestRunner);
                            }
                        } else {
                            switch (raw_data[0]) {
                                case 14: {
                                    boolean responseSuccess;
                                    if (raw_data.length > 3 && raw_data.length >= raw_data[2] + 3) {
                                        try {
                                            byte[] buffer = new byte[raw_data[2]];
                                            for (int i = 0; i < buffer.length; i++) buffer[i] = raw_data[i + 3];
                                            String value = new String(buffer, "UTF-8");
                                            switch (raw_data[1]) {
                                                case 1:
                                                    if (activityStep == ActivityCommand.connectDevice) {
                                                        handler.removeCallbacks(stepRunner);
                                                        startWatchActivitySync();
                                                    } else if (activityStep == ActivityCommand.getFirmwareVersion) {
                                                        handler.removeCallbacks(stepRunner);
                                                        try {
                                                            deviceInfo.put("firmwareVersion", value);
                                                        } catch (JSONException e) {
                                                        }
                                                        BleCommands.requestSerialNumber(deviceModel);
                                                        handler.postDelayed(stepRunner, 1000L);
                                                    }
                                                    break;
                                                case 2:
                                                    handler.removeCallbacks(stepRunner);
                                                    try {
                                                        deviceInfo.put("serialNumber", value);
                                                    } catch (JSONException e) {
                                                    } finally {
                                                        uploadActivityData();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            responseSuccess = true;
                                        } catch (Exception e) {
                                            reportStatus(609, e.toString(), progressMax, progressValue);
                                            responseSuccess = true;
                                        }
                                    } else {
                                        responseSuccess = false;
                                    }
                                    if (!responseSuccess) {
                                        reportStatus(609, "Get peripheral detail byte length not enough",
                                                progressMax, progressValue);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            private ActivityLap parseSampleRecord(byte[] bigInt, int offset) {
                int typeId = bigInt[0] & 0xff;
                byte[] t_bytes = new byte[4];
                for (int z = 0; z < t_bytes.length; z++) t_bytes[z] = bigInt[z + offset + 0];
                byte[] duration_bytes = new byte[4];
                for (int z = 0; z < duration_bytes.length; z++) duration_bytes[z] = bigInt[z + offset + 4];
                byte[] distance_bytes = new byte[4];
                for (int z = 0; z < distance_bytes.length; z++) distance_bytes[z] = bigInt[z + offset + 8];
                byte[] speed_bytes = new byte[4];
                for (int z = 0; z < speed_bytes.length; z++) speed_bytes[z] = bigInt[z + offset + 12];
                byte[] altitude_bytes = new byte[4];
                for (int z = 0; z < altitude_bytes.length; z++) altitude_bytes[z] = bigInt[z + offset + 24];
                byte[] steps_bytes = new byte[4];
                for (int z = 0; z < steps_bytes.length; z++) steps_bytes[z] = bigInt[z + offset + 28];
                byte tag = bigInt[offset + 32];
                ActivityLap activityLap = new ActivityLap();
                activityLap.setStartTime(MelridorUtils.formatDate(new Date(ByteBuffer.wrap(t_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()
                        * 1000L), "HH:mm:ss", TimeZone.getTimeZone("GMT")));
                activityLap.setSpeed(String.valueOf(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setDuration(String.valueOf(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                activityLap.setDistance(String.valueOf(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setAltitude(String.valueOf(ByteBuffer.wrap(altitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setSteps(String.valueOf(ByteBuffer.wrap(steps_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                switch (typeId) {
                    case 240:
                        activityLap.setSubType(String.valueOf(240));
                        break;
                    case 241:
                        activityLap.setSubType(String.valueOf(241));
                        break;
                    case 242:
                        activityLap.setSubType(String.valueOf(242));
                        break;
                    case 243:
                        activityLap.setSubType(String.valueOf(243));
                        break;
                    case 244:
                        activityLap.setSubType(String.valueOf(244));
                        break;
                    default:
                        break;
                }
                activityLap.setTag(String.valueOf(tag));
                return activityLap;
            }

            private ActivityLap parseLapRecord(byte[] bigInt, int offset) {
                int typeId = bigInt[0] & 0xff;
                byte[] t_bytes = new byte[4];
                for (int z = 0; z < t_bytes.length; z++) t_bytes[z] = bigInt[z + offset + 0];
                byte[] duration_bytes = new byte[4];
                for (int z = 0; z < duration_bytes.length; z++) duration_bytes[z] = bigInt[z + offset + 4];
                byte[] distance_bytes = new byte[4];
                for (int z = 0; z < distance_bytes.length; z++) distance_bytes[z] = bigInt[z + offset + 8];
                byte[] speed_bytes = new byte[4];
                for (int z = 0; z < speed_bytes.length; z++) speed_bytes[z] = bigInt[z + offset + 12];
                byte[] altitude_bytes = new byte[4];
                for (int z = 0; z < altitude_bytes.length; z++) altitude_bytes[z] = bigInt[z + offset + 24];
                byte[] steps_bytes = new byte[4];
                for (int z = 0; z < steps_bytes.length; z++) steps_bytes[z] = bigInt[z + offset + 28];
                byte tag = bigInt[offset + 32];
                byte valid = bigInt[offset + 34];
                byte speaker = bigInt[offset + 35];
                ActivityLap activityLap = new ActivityLap();
                activityLap.setStartTime(MelridorUtils.formatDate(new Date(ByteBuffer.wrap(t_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()
                        * 1000L), "HH:mm:ss", TimeZone.getTimeZone("GMT")));
                activityLap.setSpeed(String.valueOf(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setDuration(String.valueOf(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                activityLap.setDistance(String.valueOf(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setAltitude(String.valueOf(ByteBuffer.wrap(altitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setSteps(String.valueOf(ByteBuffer.wrap(steps_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                switch (typeId) {
                    case 20:
                        activityLap.setSubType(String.valueOf(240));
                        break;
                    case 21:
                        activityLap.setSubType(String.valueOf(241));
                        break;
                    case 22:
                        activityLap.setSubType(String.valueOf(242));
                        break;
                    case 23:
                        activityLap.setSubType(String.valueOf(243));
                        break;
                    case 24:
                        activityLap.setSubType(String.valueOf(244));
                        break;
                    default:
                        break;
                }
                activityLap.setTag(String.valueOf(tag));
                activityLap.setValid(String.valueOf(valid));
                activityLap.setSpeaker(String.valueOf(speaker));
                return activityLap;
            }

            private ActivityLap parseCompactRecord(byte[] bigInt) {
                byte[] t_bytes = new byte[4];
                for (int z = 0; z < 4; z++) t_bytes[z] = bigInt[z + 3];
                byte[] duration_bytes = new byte[4];
                for (int z = 0; z < 4; z++) duration_bytes[z] = bigInt[z + 7];
                byte[] distance_bytes = new byte[4];
                for (int z = 0; z < 4; z++) distance_bytes[z] = bigInt[z + 11];
                byte[] step_bytes = new byte[4];
                for (int z = 0; z < 2; z++) step_bytes[z] = bigInt[z + 15];
                byte[] calorie_bytes = new byte[4];
                for (int z = 0; z < 2; z++) calorie_bytes[z] = bigInt[z + 17];
                byte[] speed_bytes = new byte[4];
                for (int z = 0; z < 4; z++) speed_bytes[z] = bigInt[z + 19];
                byte[] altitude_bytes = new byte[4];
                for (int z = 0; z < 4; z++) altitude_bytes[z] = bigInt[z + 23];
                byte[] heart_bytes = new byte[4];
                for (int z = 0; z < 2; z++) heart_bytes[z] = bigInt[z + 29];
                byte[] pace_bytes = new byte[4];
                for (int z = 0; z < 2; z++) pace_bytes[z] = bigInt[z + 31];
                byte[] type_tag_bytes = new byte[4];
                for (int z = 0; z < 1; z++) type_tag_bytes[z] = bigInt[z + 33];
                byte[] valid_bytes = new byte[4];
                for (int z = 0; z < 1; z++) valid_bytes[z] = bigInt[z + 35];
                ActivityLap activityLap = new ActivityLap();
                activityLap.setStartTime(MelridorUtils.formatDate(new Date(ByteBuffer.wrap(t_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()
                        * 1000L), "HH:mm:ss", TimeZone.getTimeZone("GMT")));
                activityLap.setDuration(String.valueOf(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                activityLap.setDistance(String.valueOf(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.getDetail().setSteps(ByteBuffer.wrap(step_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                activityLap.getDetail().setCalories(ByteBuffer.wrap(calorie_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                activityLap.setSpeed(String.valueOf(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setAltitude(String.valueOf(ByteBuffer.wrap(altitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.getDetail().setHeartRate(ByteBuffer.wrap(heart_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                activityLap.getDetail().setPace(ByteBuffer.wrap(pace_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                activityLap.setTag(String.valueOf(ByteBuffer.wrap(type_tag_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                activityLap.getDetail().setValid(ByteBuffer.wrap(valid_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                return activityLap;
            }
        };
    }

    /**
     * The progressMax and progressValue parameters hide the fields of the same name, so the values
     * passed in are reported and the fields stay unchanged.
     */
    private void reportStatus(int type, String msg, int progressMax, int progressValue) {
        // 33 reports progress; any other status ends the sync
        if (type != 33) unregisterReceivers();
        // Receivers are released before the listener runs, so a listener that starts a new sync
        // from this callback can register fresh receivers without them being torn down afterwards.
        callback.onStatus(type, msg, progressMax, progressValue);
    }

    /**
     * Each receiver goes through the safe unregister helper, because any given sync registers only
     * one of them and the others were never registered.
     */
    private void unregisterReceivers() {
        MelridorUtils.unregisterReceiverSafely(this, careReceiver);
        MelridorUtils.unregisterReceiverSafely(this, deviceReceiver);
        MelridorUtils.unregisterReceiverSafely(this, bleTaskReceiver);
        MelridorUtils.unregisterReceiverSafely(this, activityReceiver);
    }

    /**
     * Registers the receiver and intent filter for the stored model and then starts the connect
     * step. The receiver is registered first so that broadcasts sent while connecting are not
     * missed.
     */
    private void registerDeviceReceivers() {
        switch (deviceModel) {
            case MelriDorCare:
                registerReceiver(careReceiver, buildCareFilter());
                connectDeviceStep();
                break;
            case MelriDorCareX:
                registerReceiver(careReceiver, buildCareXFilter());
                connectDeviceStep();
                break;
            case MelriDorCareXHR:
                registerReceiver(careReceiver, buildCareXHrFilter());
                connectDeviceStep();
                break;
            case MelriDorCareOne:
                registerReceiver(careReceiver, buildCareOneFilter());
                connectDeviceStep();
                break;
            case MelriDorCare2HR:
                registerReceiver(bleTaskReceiver, buildBleTaskFilter());
                connectDeviceStep();
                break;
            case MelriDorPulse:
                registerReceiver(deviceReceiver, buildPulseActionFilter());
                connectDeviceStep();
                break;
            case MelriDorFitPlus:
                registerReceiver(bleReceiver, buildFitPlusActionFilter());
                connectDeviceStep();
                break;
            case MelriDorFit:
                registerReceiver(bleReceiver, buildFitActionFilter());
                connectDeviceStep();
                break;
            case GoWatchXPRO:
                registerReceiver(activityReceiver, buildXProFilter());
                connectDeviceStep();
                break;
            case GoWatch110i:
                registerReceiver(activityReceiver, build110iFilter());
                connectDeviceStep();
                break;
            case GoWatch110iPlus:
                registerReceiver(activityReceiver, build110iPlusFilter());
                connectDeviceStep();
                break;
            case GoWatch820i:
                registerReceiver(activityReceiver, buildGoWatch820iFilter());
                connectDeviceStep();
                break;
            case GoWatch820iSupportNotification:
                registerReceiver(activityReceiver, buildGoWatch820iNotificationFilter());
                connectDeviceStep();
                break;
            case CareWatch:
                registerReceiver(activityReceiver, buildCareWatchFilter());
                connectDeviceStep();
                break;
            case GoWatch790:
                registerReceiver(activityReceiver, build790Filter());
                connectDeviceStep();
                break;
            case SpovanPilot:
                registerReceiver(activityReceiver, buildSpovanPilotFilter());
                connectDeviceStep();
                break;
            // An unsupported model ends the sync with status 28, which also releases every
            // receiver.
            default:
                reportStatus(28, "Unsupported device", progressMax, progressValue);
                break;
        }
        // This wait of 1000 ms runs for every model, including the unsupported one. It blocks the
        // calling thread after the connect step has already begun.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void syncPulseTime() {
        // Time setting is the first Pulse step once the device is already connected. The step is
        // recorded before the command is sent, so the reply can be matched to setTime.
        reportStatus(33, getString(R.string.String_Sync_Pulse_SyncTime), progressMax, progressValue);
        pulseStep = PulseCommand.setTime;
        PulseConnectionManager.sendTimestampCommand();
    }

    /**
     * Loads the stored record for this model, brings up its connection singleton if needed, then
     * chooses between connecting first and syncing directly. With no stored record it ends the
     * sync with status 28 and starts nothing.
     */
    private void connectDeviceStep() {
        reportStatus(33, getString(R.string.String_Sync_Fit_ConnectDevice), progressMax, progressValue);
        deviceRecord = MelridorUtils.getDatabase(this).getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceModel));
        if (deviceRecord != null) {
            try {
                deviceInfo = new JSONObject(deviceRecord.getDetails());
            } catch (JSONException e) {
                deviceInfo = new JSONObject();
            }
            // new JSONObject never returns null, so this branch cannot run. The catch above
            // already turns malformed or unparsable JSON into an empty object.
            if (deviceInfo == null) {
                deviceInfo = new JSONObject();
            }
            // The user profile is read only when a device record exists. On the early return below
            // it keeps its earlier value.
            userProfile = MelridorUtils.getDatabase(this).getMemberProfile();
        } else {
            reportStatus(28, "No device exist in database", progressMax, progressValue);
            return;
        }
        // Starts true and is cleared only when the model's connection already reports connected.
        // In that case the connect step is skipped and the data sync starts at once.
        boolean needSync = true;
        switch (deviceModel) {
            case MelriDorFit:
                // A null context means this singleton has not been set up in this process. Setting
                // the context, initialize() and start() therefore run once, and later syncs reuse
                // the running instance.
                if (FitDeviceConfig.info.getContext() == null) {
                    FitDeviceConfig.info.setAppContext(this);
                    FitDeviceConfig.info.uninit();
                    FitDeviceConfig.info.init2();
                }
                if (FitDeviceConfig.info.isConnected()) {
                    needSync = false;
                }
                break;
            case MelriDorFitPlus:
                if (FitPlusDeviceConfig.info.getContext() == null) {
                    FitPlusDeviceConfig.info.setAppContext(this);
                    FitPlusDeviceConfig.info.uninit();
                    FitPlusDeviceConfig.info.init2();
                }
                if (FitPlusDeviceConfig.info.isConnected()) {
                    needSync = false;
                }
                break;
            case MelriDorCare:
                if (MelridorCarePreset.melridorCareConfig.getContext() == null) {
                    // The shared application context is preferred because the singleton outlives
                    // any one sync. This service is used only when that context has not been set.
                    if (DeviceContract.appContext != null) {
                        MelridorCarePreset.melridorCareConfig.setAppContext(DeviceContract.appContext);
                    } else {
                        MelridorCarePreset.melridorCareConfig.setAppContext(this);
                    }
                    MelridorCarePreset.melridorCareConfig.uninit();
                    MelridorCarePreset.melridorCareConfig.init2();
                }
                if (MelridorCarePreset.melridorCareConfig.isConnected()) {
                    needSync = false;
                }
                break;
            case MelriDorCareX:
                if (CareXProfiles.profile.getContext() == null) {
                    if (DeviceContract.appContext != null) {
                        CareXProfiles.profile.setAppContext(DeviceContract.appContext);
                    } else {
                        CareXProfiles.profile.setAppContext(this);
                    }
                    CareXProfiles.profile.uninit();
                    CareXProfiles.profile.init2();
                }
                if (CareXProfiles.profile.isConnected()) {
                    needSync = false;
                }
                break;
            case MelriDorCareXHR:
                if (CareXHrProfiles.profile.getContext() == null) {
                    if (DeviceContract.appContext != null) {
                        CareXHrProfiles.profile.setAppContext(DeviceContract.appContext);
                    } else {
                        CareXHrProfiles.profile.setAppContext(this);
                    }
                    CareXHrProfiles.profile.uninit();
                    CareXHrProfiles.profile.init2();
                }
                if (CareXHrProfiles.profile.isConnected()) {
                    needSync = false;
                }
                break;
            case MelriDorCareOne:
                if (CareOneProfiles.profile.getContext() == null) {
                    if (DeviceContract.appContext != null) {
                        CareOneProfiles.profile.setAppContext(DeviceContract.appContext);
                    } else {
                        CareOneProfiles.profile.setAppContext(this);
                    }
                    CareOneProfiles.profile.uninit();
                    CareOneProfiles.profile.init2();
                }
                if (CareOneProfiles.profile.isConnected()) {
                    needSync = false;
                }
                break;
            case MelriDorCare2HR:
                // The band SDK is created once, with the Application context, and kept in a static
                // field. Later syncs only check whether it is connected.
                if (Care2HrBandManager.sdkManager == null) {
                    Care2HrBandManager.init(getApplication());
                }
                if (Care2HrBandManager.isConnected()) {
                    needSync = false;
                }
                break;
            case GoWatch820i:
                if (Watch820iDeviceConfig.info.getContext() == null) {
                    Watch820iDeviceConfig.info.setAppContext(this);
                    Watch820iDeviceConfig.info.uninit();
                    Watch820iDeviceConfig.info.init2();
                }
                if (Watch820iDeviceConfig.info.isConnected()) {
                    needSync = false;
                }
                break;
            case GoWatch820iSupportNotification:
                if (Watch820iNotifyDeviceConfig.info.getContext() == null) {
                    if (DeviceContract.appContext != null) Watch820iNotifyDeviceConfig.info.setAppContext(DeviceContract.appContext);
                    else Watch820iNotifyDeviceConfig.info.setAppContext(this);
                    Watch820iNotifyDeviceConfig.info.uninit();
                    Watch820iNotifyDeviceConfig.info.init2();
                }
                if (Watch820iNotifyDeviceConfig.info.isConnected()) {
                    needSync = false;
                }
                break;
            case GoWatchXPRO:
                if (WatchXProDeviceConfig.info.getContext() == null) {
                    if (DeviceContract.appContext != null) WatchXProDeviceConfig.info.setAppContext(DeviceContract.appContext);
                    else WatchXProDeviceConfig.info.setAppContext(this);
                    WatchXProDeviceConfig.info.uninit();
                    WatchXProDeviceConfig.info.init2();
                }
                if (WatchXProDeviceConfig.info.isConnected()) {
                    needSync = false;
                }
                break;
            case GoWatch110i:
                if (Watch110iDeviceConfig.info.getContext() == null) {
                    if (DeviceContract.appContext != null) Watch110iDeviceConfig.info.setAppContext(DeviceContract.appContext);
                    else Watch110iDeviceConfig.info.setAppContext(this);
                    Watch110iDeviceConfig.info.uninit();
                    Watch110iDeviceConfig.info.init2();
                }
                if (Watch110iDeviceConfig.info.isConnected()) {
                    needSync = false;
                }
                break;
            case GoWatch110iPlus:
                if (Watch110iPlusDeviceConfig.info.getContext() == null) {
                    if (DeviceContract.appContext != null) Watch110iPlusDeviceConfig.info.setAppContext(DeviceContract.appContext);
                    else Watch110iPlusDeviceConfig.info.setAppContext(this);
                    Watch110iPlusDeviceConfig.info.uninit();
                    Watch110iPlusDeviceConfig.info.init2();
                }
                if (Watch110iPlusDeviceConfig.info.isConnected()) {
                    needSync = false;
                }
                break;
            case CareWatch:
                if (CareWatchPreset.careWatchConfig.getContext() == null) {
                    if (DeviceContract.appContext != null) CareWatchPreset.careWatchConfig.setAppContext(DeviceContract.appContext);
                    else CareWatchPreset.careWatchConfig.setAppContext(this);
                    CareWatchPreset.careWatchConfig.uninit();
                    CareWatchPreset.careWatchConfig.init2();
                }
                if (CareWatchPreset.careWatchConfig.isConnected()) {
                    needSync = false;
                }
                break;
            case GoWatch790:
                if (Watch790DeviceConfig.info.getContext() == null) {
                    Watch790DeviceConfig.info.setAppContext(this);
                    Watch790DeviceConfig.info.uninit();
                    Watch790DeviceConfig.info.init2();
                }
                if (Watch790DeviceConfig.info.isConnected()) {
                    needSync = false;
                }
                break;
            case SpovanPilot:
                if (SpovanPilotDeviceConfig.info.getContext() == null) {
                    if (DeviceContract.appContext != null) SpovanPilotDeviceConfig.info.setAppContext(DeviceContract.appContext);
                    else SpovanPilotDeviceConfig.info.setAppContext(this);
                    SpovanPilotDeviceConfig.info.uninit();
                    SpovanPilotDeviceConfig.info.init2();
                }
                if (SpovanPilotDeviceConfig.info.isConnected()) {
                    needSync = false;
                }
                break;
            case MelriDorPulse:
                // Unlike the other models, start is called on every sync. A missing btConnection
                // counts as not connected, so the connect step runs.
                PulseConnectionManager.start(this);
                // The null check has to come first, because isConnected() is reached only when
                // btConnection exists.
                if (PulseConnectionManager.btConnection != null && PulseConnectionManager.btConnection.isConnected()) {
                    needSync = false;
                }
                break;
        }
        // The second switch maps each model to its protocol family. Fit and FitPlus use
        // WeightCommand, the Care models use BandCommand, Pulse uses PulseCommand, and the watches
        // use ActivityCommand. Each branch records the family's current step before connecting, so
        // a model added to the first switch must also be added here.
        switch (deviceModel) {
            case MelriDorFit:
            case MelriDorFitPlus:
                if (needSync) {
                    fitOperation = WeightCommand.connectDevice;
                    connectBandDevice();
                } else {
                    startFitSync();
                }
                break;
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
            case MelriDorCareOne:
            case MelriDorCare2HR:
                if (needSync) {
                    careStep = BandCommand.connectDevice;
                    connectBandDevice();
                } else {
                    startCareSyncFlow();
                }
                break;
            case MelriDorPulse:
                if (needSync) {
                    pulseStep = PulseCommand.connectDevice;
                    connectBandDevice();
                } else {
                    syncPulseTime();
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
                if (needSync) {
                    activityStep = ActivityCommand.connectDevice;
                    connectBandDevice();
                } else {
                    startWatchActivitySync();
                }
                break;
        }
    }

//==================================================================================================
// Implement
//==================================================================================================

    //----------------------------------------------------------------------------------------------
    // Connect Result

    // Connect BLE Device.
    private void connectBandDevice() {
        // Cancels the watchdog left over from any earlier step, so an old timeout cannot fire
        // while the new connection is being set up.
        handler.removeCallbacks(stepRunner);

        // Init Bluetooth and do BLE scan.
        if (bluetoothAdapter == null) {
            // The adapter is static and shared by every instance. It is fetched once and then
            // reused.
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // The scan uses a callback that ignores every result and is stopped two seconds later,
        // before any connect call, so the radio has scanned once before the connection attempt.
        bluetoothAdapter.startLeScan(emptyScanCallback);

        // This uses a fresh Handler rather than the shared one, so the removeCallbacks calls on
        // stepRunner never cancel this delayed connect.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(emptyScanCallback);

                // Get PIN code.
                String bcdCode = deviceInfo.optString("pairCode");

                // Get PAIRING time.
                String pairingTime = deviceInfo.optString("pairTime");
                // Only the branches that need careConnectInfo or bleInfo set this flag.
                boolean parameterInvalid = false;

                // Connect info for the Care bands and BLE info for the GoWatch 820i.
                byte[] careConnectInfo = null;
                byte[] bleInfo = null;
                // The Care, Care X, Care X HR and GoWatch 820i connections need both pairCode and
                // pairTime. If either is empty the buffers stay null and those models report code
                // 609 instead of connecting.
                if ((bcdCode.length() != 0) && (pairingTime.length() != 0)) {
                    // Layout of the 10 bytes: indexes 0 and 1 are 0x01, the pairing time starts at
                    // index 2 in little-endian order, and the four PIN digits sit at indexes 6 to
                    // 9. For a pairCode of "1234", indexes 6 to 9 hold 1, 2, 3 and 4.
                    careConnectInfo = new byte[10];

                    careConnectInfo[0] = (byte) (0x01);
                    careConnectInfo[1] = (byte) (0x01);

                    // Set PAIRING time.
                    byte[] timeData =
                            MelridorUtils.intToBytes(Integer.valueOf(pairingTime),
                                    ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < timeData.length; i++) {
                        careConnectInfo[2 + i] = timeData[i];
                    }

                    // Set PIN code.
                    if (bcdCode.length() == 4) {
                        // Do nothing
                    }
                    // Each of the first four characters of pairCode becomes one byte holding a
                    // single digit. A code shorter than four characters throws
                    // StringIndexOutOfBoundsException, and a non-digit character throws
                    // NumberFormatException.
                    careConnectInfo[6] = (byte) (Integer.parseInt(bcdCode.substring(0, 1)));
                    careConnectInfo[7] = (byte) (Integer.parseInt(bcdCode.substring(1, 2)));
                    careConnectInfo[8] = (byte) (Integer.parseInt(bcdCode.substring(2, 3)));
                    careConnectInfo[9] = (byte) (Integer.parseInt(bcdCode.substring(3, 4)));

                    // bleInfo is one byte longer than careConnectInfo: it starts with 0x00 and
                    // 0x01, and the loop copies careConnectInfo from index 1 onward into indexes 2
                    // to 10. Index 0 of careConnectInfo is never copied.
                    bleInfo = new byte[11];
                    bleInfo[0] = (byte) (0x00);
                    bleInfo[1] = (byte) (0x01);
                    for (int i = 1; i < careConnectInfo.length; i++) {
                        bleInfo[1 + i] = careConnectInfo[i];
                    }
                }

                switch (deviceModel) {
                    case MelriDorFit:
                        FitDeviceConfig.info.clearConnectFlowProgress();
                        FitDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
                        FitDeviceConfig.info.connectDevice2(true, true);
                        // stepRunner is posted as a timeout. Unless the connection flow cancels it
                        // first, it runs after 60 s.
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case MelriDorFitPlus:
                        FitPlusDeviceConfig.info.clearConnectFlowProgress();
                        FitPlusDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
                        FitPlusDeviceConfig.info.connectDevice2(true, true);
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case MelriDorCare:

                        if (careConnectInfo != null) {
                            MelridorCarePreset.melridorCareConfig.clearConnectFlowProgress();
                            MelridorCarePreset.melridorCareConfig.setMacAddress(deviceRecord.getMacAddress(), careConnectInfo);
                            MelridorCarePreset.melridorCareConfig.connectDevice2(true, true);
                            // The Care band waits 620000 ms, which is 10 min 20 s, before
                            // stepRunner runs, instead of the 60 s used by the other models.
                            handler.postDelayed(stepRunner, 620000L);
                        } else {
                            parameterInvalid = true;
                        }
                        break;

                    case MelriDorCareX:

                        if (careConnectInfo != null) {
                            CareXProfiles.profile.clearConnectFlowProgress();
                            CareXProfiles.profile.setMacAddress(deviceRecord.getMacAddress(), careConnectInfo);
                            CareXProfiles.profile.connectDevice2(true, true);
                            handler.postDelayed(stepRunner, 60000L);
                        } else {
                            parameterInvalid = true;
                        }
                        break;

                    case MelriDorCareXHR:

                        if (careConnectInfo != null) {
                            CareXHrProfiles.profile.clearConnectFlowProgress();
                            CareXHrProfiles.profile.setMacAddress(deviceRecord.getMacAddress(), careConnectInfo);
                            CareXHrProfiles.profile.connectDevice2(true, true);
                            handler.postDelayed(stepRunner, 60000L);
                        } else {
                            parameterInvalid = true;
                        }
                        break;

                    case MelriDorCareOne:
                        CareOneProfiles.profile.clearConnectFlowProgress();
                        // Care One is given a one-byte zero buffer, not the pairing data, so it
                        // connects even when pairCode or pairTime is empty.
                        CareOneProfiles.profile.setMacAddress(deviceRecord.getMacAddress(), new byte[1]);
                        CareOneProfiles.profile.connectDevice2(true, true);
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case MelriDorCare2HR:

                        Care2HrBandManager.connectBindDevice();
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case GoWatch820i:

                        if (bleInfo != null) {
                            Watch820iDeviceConfig.info.clearConnectFlowProgress();
                            Watch820iDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), bleInfo);
                            Watch820iDeviceConfig.info.connectDevice2(true, true);
                            handler.postDelayed(stepRunner, 60000L);
                        } else {
                            parameterInvalid = true;
                        }
                        break;

                    case GoWatch820iSupportNotification:
                        Watch820iNotifyDeviceConfig.info.clearConnectFlowProgress();
                        Watch820iNotifyDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
                        Watch820iNotifyDeviceConfig.info.connectDevice2(true, true);
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case GoWatchXPRO:
                        WatchXProDeviceConfig.info.clearConnectFlowProgress();
                        WatchXProDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
                        WatchXProDeviceConfig.info.connectDevice2(true, true);
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case GoWatch110i:
                        Watch110iDeviceConfig.info.clearConnectFlowProgress();
                        Watch110iDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
                        Watch110iDeviceConfig.info.connectDevice2(true, true);
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case GoWatch110iPlus:
                        Watch110iPlusDeviceConfig.info.clearConnectFlowProgress();
                        Watch110iPlusDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
                        Watch110iPlusDeviceConfig.info.connectDevice2(true, true);
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case CareWatch:
                        CareWatchPreset.careWatchConfig.clearConnectFlowProgress();
                        CareWatchPreset.careWatchConfig.setMacAddress(deviceRecord.getMacAddress(), null);
                        CareWatchPreset.careWatchConfig.connectDevice2(true, true);
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case GoWatch790:
                        Watch790DeviceConfig.info.clearConnectFlowProgress();
                        Watch790DeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
                        Watch790DeviceConfig.info.connectDevice2(true, true);
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case SpovanPilot:
                        SpovanPilotDeviceConfig.info.clearConnectFlowProgress();
                        SpovanPilotDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
                        SpovanPilotDeviceConfig.info.connectDevice2(true, true);
                        handler.postDelayed(stepRunner, 60000L);
                        break;

                    case MelriDorPulse:
                        try {
                            PulseConnectionManager.restartScan();
                            handler.postDelayed(stepRunner, 60000L);
                        } catch (Exception e) {
                            // Code 609 is also used when restarting the Pulse scan throws. In that
                            // case no timeout is posted.
                            reportStatus(609, e.toString(),
                                    progressMax, progressValue);
                        }
                        break;

                    default:
                        // Models not listed here get status 28, and no step is scheduled
                        // afterwards.
                        reportStatus(28, "Unsupported device",
                                progressMax, progressValue);
                        break;
                }

                // Checked after the switch so that a single report covers every model whose branch
                // needed the pairing buffers.
                if (parameterInvalid) {
                    reportStatus(609,
                            "BCD_CODE or PAIRING_TIME length = 0",
                            progressMax, progressValue);
                }
            }
        }, 2000L);
    }

    //==============================================================================================
    // Fit

    // Sync device.
    private void startFitSync() {

        // Only the Fit model goes through the sequence-numbered command path: it restarts the
        // sequence at 1, clears the response count, and sends the user settings first. Other
        // models skip the user settings, start from an empty record cache, and read records
        // directly.
        if (deviceModel == DeviceContract.DeviceModel.MelriDorFit) {
            nextSequence = 1;
            responseCount = 0;

            sendUserInformation();
        } else {
            fitnessRecords = new ArrayList<WeightRecord>();
            requestWeightRecords();
        }
    }

    // Send user information to device, only for Fit.
    private void sendUserInformation() {
        reportStatus(33,
                getString(R.string.String_Sync_Fit_SetUserInformation) +
                        ":" + String.valueOf(nextSequence),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        fitOperation = WeightCommand.setUserSetting;

        // "01" is the fallback, so any gender other than "male" or "female" is sent as male.
        String gender = "01";
        switch (userProfile.getGender()) {
            case "male":
                gender = "01";
                break;

            case "female":

                gender = "00";
                // A pregnant female is sent as "11" instead of "00".
                if (userProfile.isPregnant()) {
                    gender = "11";
                }
                break;

            default:
                break;
        }

        // The unit flag is "1" only when the system unit is exactly "metric"; any other value
        // sends "0". A null system unit throws here.
        FitCommand.sendUserSetting(deviceModel, nextSequence,
                MelridorUtils.getAge(userProfile.getBirthday()),
                userProfile.getSystemUnit().equals("metric") ? "1" : "0",
                "1", gender, userProfile.getHeight());

        // Five-second timeout for the device's reply to the user settings.
        handler.postDelayed(stepRunner, 5000L);
    }

    // Request weight records.
    private void requestWeightRecords() {
        reportStatus(33,
                getString(R.string.String_Sync_Fit_GetWeightRecords) +
                        ":" + String.valueOf(nextSequence),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        fitOperation = WeightCommand.getWeightRecords;

        // Request weight records.
        if (deviceModel == DeviceContract.DeviceModel.MelriDorFit) {
            // The Fit request carries both the sequence number and the block index. The Fit Plus
            // read takes neither.
            FitCommand.requestWeightRecords(deviceModel, nextSequence, currentBlock);
        } else {
            FitPlusDeviceConfig.info.readWeightRecords();
        }

        handler.postDelayed(stepRunner, 5000L);
    }

    // Clear all weight records.
    private void clearWeightRecords() {
        reportStatus(33,
                getString(R.string.String_Sync_Fit_MarkWeightRecords) + ":" +
                        String.valueOf(nextSequence),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        fitOperation = WeightCommand.clearWeightRecords;

        // Uses the Fit command path with the current sequence number for whichever model is
        // active.
        FitCommand.clearWeightRecords(deviceModel, nextSequence);

        handler.postDelayed(stepRunner, 5000L);
    }

    //==============================================================================================
    // Intent Filter
    private static IntentFilter buildFitActionFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // These action strings must match exactly what the Fit connection broadcasts, or the
        // events are never received.
        intentFilter.addAction("ACTION_DISCONNECT_FIT");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_FIT");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_FIT");
        intentFilter.addAction("ACTION_BATTERY_DATA_FIT");
        intentFilter.addAction("ACTION_GET_RSSI_FIT");
        return intentFilter;
    }

    private static IntentFilter buildFitPlusActionFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Same actions as the Fit filter with a _FIT_PLUS suffix, so the two models' broadcasts
        // are kept apart.
        intentFilter.addAction("ACTION_DISCONNECT_FIT_PLUS");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_FIT_PLUS");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_FIT_PLUS");
        intentFilter.addAction("ACTION_BATTERY_DATA_FIT_PLUS");
        intentFilter.addAction("ACTION_GET_RSSI_FIT_PLUS");
        return intentFilter;
    }

    private static IntentFilter buildPulseActionFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // These action strings must match exactly what the Pulse connection broadcasts.
        intentFilter.addAction("ACTION_PULSE_GET_ONLINE_DEVICE");
        intentFilter.addAction("ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND");
        intentFilter.addAction("ACTION_PULSE_DEVICE_CONNECTED");
        intentFilter.addAction("ACTION_PULSE_READ_DATA_ERROR");
        intentFilter.addAction("ACTION_PULSE_READ_DATA_TIMEOUT");
        intentFilter.addAction("ACTION_PULSE_DEVICE_CONNECTION_LOST");
        intentFilter.addAction("ACTION_PULSE_GET_DEVICE_ALL_RECORDS");
        intentFilter.addAction("ACTION_PULSE_HANDLE_OTHER_MESSAGE");
        intentFilter.addAction
                ("ACTION_PULSE_GET_DEVICE_ALL_RECORDS_TIMEOUT");
        intentFilter.addAction("ACTION_PULSE_DELETE_RECORDS");
        intentFilter.addAction("ACTION_PULSE_DELETE_RECORDS_TIMEOUT");
        intentFilter.addAction("ACTION_PULSE_SET_CURRENT_USER");
        return intentFilter;
    }

    //==============================================================================================
    // Care

    // Begin sync band data.
    private void startCareSyncFlow() {
        // Care One cannot report its battery level, so its flow starts at the firmware version
        // step. Every other band starts with the battery level.
        switch (deviceModel) {

            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
            case MelriDorCare2HR:

                // Request battery info.
                getBatteryInfo();
                break;

            case MelriDorCareOne:

                // Request firmware version.
                getFirmwareVersion();
                break;

            default:
                // Assert.fail throws AssertionFailedError, so an unsupported model stops the flow
                // here instead of going on silently.
                Assert.fail(
                        "Care startCareSyncFlow didn't support " + deviceName);
                break;
        }
    }

    // Get battery info, but Care One doesn't support this function.
    private void getBatteryInfo() {
        reportStatus(33,
                getString(R.string.String_Sync_Band_GerBatteryInformation),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.getBatteryInfo;

        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:

                CareCommand.requestInfo(deviceModel);
                break;

            case MelriDorCareOne:
                // Reaching this branch throws. startCareSyncFlow keeps Care One away from this
                // method.
                Assert.fail("Care One didn`t support getBatteryInfo");
                break;

            case MelriDorCare2HR:
                Care2HrBandManager.getBatteryPower();
                break;

            default:
                break;
        }

        // Bands named MelriDor_CAREONE or MelriDor_CARE2 get a 5 s reply timeout and all others get 1
        // s. The choice goes by device name, not deviceModel.
        handler.postDelayed(stepRunner,
                (deviceName.equals("MelriDor_CAREONE") ||
                        deviceName.equals("MelriDor_CARE2")) ?
                        5000 :
                        1000);
    }

    // Get firmware version.
    private void getFirmwareVersion() {
        reportStatus(33,
                getString(R.string.String_Sync_Band_GetFirmwareVersion),
                progressMax, progressValue);

        // careStep changes only for the band models. The watch models record their progress in
        // activityStep instead, so stepRunner must check the field that matches the model.
        handler.removeCallbacks(stepRunner);

        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:

                careStep = BandCommand.getFirmwareVersion;

                CareCommand.setOptionOne(deviceModel);
                break;

            case MelriDorCareOne:

                careStep = BandCommand.getFirmwareVersion;

                CareOneCommand.enableAlarmThree(deviceModel);
                break;

            case MelriDorCare2HR:

                careStep = BandCommand.getFirmwareVersion;

                Care2HrBandManager.getDeviceInfo();
                break;

            case GoWatch820i:
            case GoWatch820iSupportNotification:
            case GoWatchXPRO:
            case GoWatch110i:
            case GoWatch110iPlus:
            case CareWatch:
            case SpovanPilot:
                // The watch models share this method but follow the activity step sequence.
                activityStep = ActivityCommand.getFirmwareVersion;
                ActivityCommands.requestFirmwareVersion(deviceModel);
                break;

            default:
                break;
        }

        handler.postDelayed(stepRunner,
                (deviceName.equals("MelriDor_CAREONE") ||
                        deviceName.equals("MelriDor_CARE2")) ?
                        5000 :
                        1000);
    }

    // Get serial number.
    private void getSerialNumber() {
        reportStatus(33,
                getString(R.string.String_Sync_Band_GetSerialNumber),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);

        // Set before the switch, so even a model that fails the assert is left marked at this
        // step.
        careStep = BandCommand.getSerialNumber;

        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:

                CareCommand.setOptionTwo(deviceModel);
                break;

            case MelriDorCareOne:

                CareOneCommand.enableAlarmFive(deviceModel);
                break;

            case MelriDorCare2HR:
                Care2HrBandManager.getDeviceIMEI();
                break;

            default:
                Assert.fail(
                        "Care getSerialNumber didn't support " + deviceName);
                break;
        }

        handler.postDelayed(stepRunner,
                (deviceName.equals("MelriDor_CAREONE") ||
                        deviceName.equals("MelriDor_CARE2")) ?
                        5000 :
                        1000);
    }

    // Get MAC address.
    private void getMacAddress() {
        reportStatus(33,
                getString(R.string.String_Sync_Band_GetMACAddress),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);

        careStep = BandCommand.getMacAddress;

        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:

                CareCommand.setOptionThree(deviceModel);
                break;

            case MelriDorCareOne:

                CareOneCommand.enableAlarmFour(deviceModel);
                break;

            // Care 2 HR has no MAC address step and fails here.
            default:
                Assert.fail(
                        "Care getMacAddress didn't support " + deviceName);
                break;
        }

        handler.postDelayed(stepRunner,
                (deviceName.equals("MelriDor_CAREONE") ||
                        deviceName.equals("MelriDor_CARE2")) ?
                        5000 :
                        1000);
    }

    // Sync time.
    private void syncTime() {
        reportStatus(33,
                getString(R.string.String_Sync_Band_SyncTime),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        // Set before the command is sent, so a reply that arrives before the timeout can be
        // matched to this step.
        careStep = BandCommand.syncTime;

        switch (deviceModel) {

            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:

                CareCommand.syncClock(deviceModel);
                break;

            case MelriDorCareOne:

                CareOneCommand.sendCurrentTime(deviceModel);
                break;

            case MelriDorCare2HR:
                Care2HrBandManager.setSystemTimeToDevice();
                break;

            default:
                Assert.fail(
                        "Care syncTime didn't support " + deviceName);
                break;
        }

        handler.postDelayed(stepRunner,
                (deviceName.equals("MelriDor_CAREONE") ||
                        deviceName.equals("MelriDor_CARE2")) ?
                        5000 :
                        1000);
    }
    private static final int INIT_PROGRESS_MAX = 100;
    private static final int NEXT_TIME_INTERVAL = 1;
    private static final int SCALE_INTERVAL = 5;
    private static final int ONE_SEC = 1000;

    private void doSetUserInfo()
    {
        reportStatus(33, getString(R.string.String_Sync_Band_SetUserInformation), progressMax, progressValue);
        // Drop any pending step first so only one stepRunner is queued while this step runs.
        handler.removeCallbacks(stepRunner);
        // Record the current step so stepRunner knows which command was last sent.
        careStep = BandCommand.setUserInfo;
        if (userProfile != null) {
            switch (deviceModel) {
                case MelriDorCare:
                case MelriDorCareX:
                case MelriDorCareXHR:
                    // The last argument is taken as 45% of height; a height of 170 gives (int)
                    // 76.5 = 76.
                    CareCommand.sendGeoPosition(deviceModel, userProfile.getHeight(), userProfile.getWeight(), MelridorUtils.getAge(userProfile.getBirthday()), (int) (userProfile.getHeight() * 0.45));
                    break;
                case MelriDorCareOne:
                    // Care One encodes male as 0 and any other gender as 1, the reverse of Care 2
                    // HR below.
                    CareOneCommand.sendScale(deviceModel, userProfile.getHeight(), userProfile.getWeight(), userProfile.getGender().equalsIgnoreCase("male") ? 0 : 1, userProfile.getBirthday().getYear(), userProfile.getBirthday().getMonth(), userProfile.getBirthday().getDay());
                    break;
                case MelriDorCare2HR:
                    // Care 2 HR encodes male as 1, and imperial units as 1 with anything else as
                    // 0.
                    Care2HrBandManager.syncUserMsgToDevice(userProfile.getGender().equalsIgnoreCase("male") ? 1 : 0, MelridorUtils.getAge(userProfile.getBirthday()), userProfile.getHeight(), userProfile.getWeight(), userProfile.getSystemUnit().equals("imperial") ? 1 : 0, String.valueOf(userProfile.getGid()));
                    break;
                default:
                    Assert.fail("Care setUserInfo didn't support " + deviceName);
                    break;
            }

            // Care One and Care 2 names wait SCALE_INTERVAL (5 s) before the next step, the rest
            // NEXT_TIME_INTERVAL (1 s); the value is in milliseconds, so 5 * 1000 = 5000.
            handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
        }
        else {
            // Without a profile no delayed step is posted, so the sequence stops here.
            reportStatus(609, "Profile get null", progressMax, progressValue);
        }
    }
    private void doSetAlarm()
    {
        // Percent of alarms handled so far; with 2 of 4 sent this shows 50. alarmCount must be
        // nonzero here or the division throws.
        reportStatus(33, String.format(getString(R.string.String_Sync_Band_SetAlarm), alarmIndex*100/alarmCount), progressMax, progressValue);
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setAlarm;
        // Settings are loaded once and reused across every alarm index in the sequence.
        if(alarmSettings==null) {
            alarmSettings = new AlarmSettings(SyncService.this, deviceName);
        }
        if (alarmSettings != null) {
            switch (deviceModel) {
                case MelriDorCare:
                case MelriDorCareX:
                case MelriDorCareXHR:
                    if (!alarmSettings.isSupportPillReminder())
                        CareCommand.sendDataBlock(deviceModel, alarmIndex, alarmSettings.getAlarms().get(alarmIndex).isAlarmOn() ? 1 : 0, alarmSettings.getAlarms().get(alarmIndex).getRepeatDays(), alarmSettings.getAlarms().get(alarmIndex).getReminderTime());
                    else
                        CareCommand.sendFlagsAndTimer(deviceModel, alarmIndex, alarmSettings.getAlarms().get(alarmIndex).isAlarmOn() ? 1 : 0, alarmSettings.getAlarms().get(alarmIndex).getRepeatDays(), alarmSettings.getAlarms().get(alarmIndex).getReminderTime(), alarmSettings.getAlarms().get(alarmIndex).getCategory());
                    break;
                case MelriDorCareOne:
                    CareOneCommand.sendReminder(deviceModel, alarmIndex, alarmSettings.getAlarms().get(alarmIndex).isAlarmOn() ? 1 : 0, alarmSettings.getAlarms().get(alarmIndex).getRepeatDays(), alarmSettings.getAlarms().get(alarmIndex).getReminderTime(), alarmSettings.getAlarms().get(alarmIndex).getCategory());
                    break;
                case MelriDorCare2HR:
                    // Copy the repeat days so the band gets its own array; bIsEnable is true when
                    // at least one day is set to 1.
                    int Repeats[] = new int[alarmSettings.getAlarms().get(alarmIndex).getRepeatDays().length];
                    boolean bIsEnable = false;
                    for(int i=0;i<alarmSettings.getAlarms().get(alarmIndex).getRepeatDays().length;i++) {
                        Repeats[i] = alarmSettings.getAlarms().get(alarmIndex).getRepeatDays()[i];
                        if(Repeats[i]==1) {
                            bIsEnable = true;
                        }
                    }


                    String typeName = "";
                    // Only enabled alarms carry a type label; disabled ones and unknown type
                    // numbers send an empty name.
                    if(alarmSettings.getAlarms().get(alarmIndex).isAlarmOn()) {
                        switch (alarmSettings.getAlarms().get(alarmIndex).getCategory()) {
                            case 1:
                                typeName = getString(R.string.String_Type_Sleep);
                                break;
                            case 2:
                                typeName = getString(R.string.String_Type_Meeting);
                                break;
                            case 3:
                                typeName = getString(R.string.String_Type_Training);
                                break;
                            case 4:
                                typeName = getString(R.string.String_Type_Dating);
                                break;
                            case 5:
                                typeName = getString(R.string.String_Type_Party);
                                break;
                            case 6:
                                typeName = getString(R.string.String_Type_Other);
                                break;
                            case 7:
                                typeName = getString(R.string.String_Take_Medicine_Time_Tips);
                                break;
                        }
                    }
                    // alarm time is kept in seconds of the day, split into hour and minute
                    Care2HrBandManager.setAlarm(alarmIndex,
                            alarmSettings.getAlarms().get(alarmIndex).isAlarmOn() ? 1 : 0,
                            alarmSettings.getAlarms().get(alarmIndex).getReminderTime() / 3600,
                            alarmSettings.getAlarms().get(alarmIndex).getReminderTime() % 3600 / 60,
                            Repeats,
                            typeName,
                            bIsEnable);
                    break;
                default:
                    Assert.fail("Care setAlarm didn't support " + deviceName);
                    break;
            }
            // Advance only after the command for the current index is sent, so the next run of
            // stepRunner sends the following alarm; callers compare alarmIndex against alarmCount
            // to know when all alarms are done.
            alarmIndex++;

            // Care One and Care 2 devices get 10 seconds per alarm, twice the usual scale
            // interval, before the next step runs; other models wait 1 second.
            handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?10:NEXT_TIME_INTERVAL)*ONE_SEC);
        }
        else {
            reportStatus(609, "mCareAlarm == null", progressMax, progressValue);
        }
    }

    private void doSetStepTarget()
    {
        reportStatus(33, getString(R.string.String_Sync_Band_SetStepTarget), progressMax, progressValue);
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setStepTarget;
        // The goal comes from the latest stored step record; with none stored, 10000 steps is
        // sent.
        StepRecord2 sr = MelridorUtils.getDatabase(this).getLatestStepGoal();
        int totalStepGoal = 10000;
        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
                CareCommand.setDuration(deviceModel, sr!=null?sr.getStepGoal():totalStepGoal);
                break;
            case MelriDorCareOne:
                CareOneCommand.sendAlarmId(deviceModel, sr!=null?sr.getStepGoal():totalStepGoal);
                break;
            case MelriDorCare2HR:
                Care2HrBandManager.setTargetSteps(sr!=null?sr.getStepGoal():totalStepGoal);
                break;
            default:
                Assert.fail("Care setStepTarget didn't support " + deviceName);
                break;
        }


        handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
    }

    private void doSetSystemUnit()
    {
        reportStatus(33, getString(R.string.String_Sync_Band_SetUnit), progressMax, progressValue);
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setSystemUnit;
        // A missing profile returns before posting the next step, which ends the sequence.
        if(userProfile!=null) {
            switch (deviceModel) {
                case MelriDorCare:
                case MelriDorCareX:
                case MelriDorCareXHR:
                    CareCommand.setSensitivity(deviceModel, userProfile.getSystemUnit().equalsIgnoreCase("imperial") ? 0 : 1);
                    break;
                case MelriDorCareOne:
                    // Care One takes unit and time format in one command: imperial gives 2, else
                    // 1; a "12" time format gives 2, else 1. deviceInfo is read here without a
                    // null check.
                    CareOneCommand.sendWeightScale(deviceModel, userProfile.getHeight(), userProfile.getGender().equals("male") ? 0 : 1, userProfile.getSystemUnit().equalsIgnoreCase("imperial") ? 2 : 1, deviceInfo.optString("timeFormat", "24").equals("12") ? 2 : 1);
                    break;
                case MelriDorCare2HR:
                    //no need sync unit
                    break;
                default:
                    Assert.fail("Care setSystemUnit didn't support " + deviceName);
                    break;
            }
        }
        else {
            reportStatus(609, "Profile get null", progressMax, progressValue);
            return;
        }


        handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
    }

    private void doSetTimeFormat()
    {
        reportStatus(33, getString(R.string.String_Sync_Band_SetTimeFormat), progressMax, progressValue);
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setTimeFormat;
        // Every step that reads deviceInfo stops the sequence when it is null, without posting a
        // further step.
        if(deviceInfo==null) {
            reportStatus(609, "Device get null", progressMax, progressValue);
            return;
        }
        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
                // Care models take 1 for 24-hour and 0 otherwise; a missing key counts as "24".
                CareCommand.setBrightness(deviceModel, deviceInfo.optString("timeFormat", "24").equals("24") ? 1 : 0);
                break;
            case MelriDorCareOne:
                // Care One gets its time format through doSetSystemUnit, so reaching this case is
                // treated as a failure.
                Assert.fail("Care One doSetTimeFormat merge with doSetSystemUnit");
                break;
            case MelriDorCare2HR:
                // Care 2 HR takes true for 12-hour display.
                Care2HrBandManager.setShowTimeFormat(deviceInfo.optString("timeFormat", "24").equals("12")?true:false);
                break;
            default:
                Assert.fail("Care setTimeFormat didn't support " + deviceName);
                break;
        }


        handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
    }

    private void doSetAutoLightUp()
    {
        reportStatus(33, getString(R.string.String_Sync_Band_SetAutoLightUp), progressMax, progressValue);
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setAutoLightUp;
        if(deviceInfo==null) {
            reportStatus(609, "Device get null", progressMax, progressValue);
            return;
        }
        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
                CareCommand.setVolume(deviceModel, deviceInfo.optBoolean("switchAutoLightUp") ? 1 : 0);
                break;
            case MelriDorCare2HR:
                Care2HrBandManager.openOrCloseHandLight(deviceInfo.optBoolean("switchAutoLightUp"));
                break;
            default:
                Assert.fail("Care setAutoLightUp didn't support " + deviceName);
                break;
        }


        handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
    }

    private void doSetSittingForLong()
    {
        reportStatus(33, getString(R.string.String_Sync_Band_SetSittingForLong), progressMax, progressValue);
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setSittingForLong;
        if(deviceInfo==null) {
            reportStatus(609, "Device get null", progressMax, progressValue);
            return;
        }

        // A missing idleAlert object becomes an empty one so every field below falls back to its
        // default.
        JSONObject jidleAlert = deviceInfo.optJSONObject("idleAlert");
        if(jidleAlert==null) {
            jidleAlert = new JSONObject();
        }

        IdleAlertSetting idleAlertSetting = new IdleAlertSetting(this, deviceName);
        idleAlertSetting.setIdleAlertEnabled(jidleAlert.optBoolean("idleAlertOnOff"));
        // 127 is the default repeat-days value, passed to toRepeatBits before storing.
        idleAlertSetting.setRepeatDays(MelridorUtils.toRepeatBits(jidleAlert.optInt("idleRepeatDays", 127)));
        // Defaults are 09:00 to 17:00, stored as minutes of the day.
        idleAlertSetting.setStartTime(MelridorUtils.parseDurationMinutes(jidleAlert.optString("idleStartTimeStamp", "09:00")));
        idleAlertSetting.setEndTime(MelridorUtils.parseDurationMinutes(jidleAlert.optString("idleEndTimeStamp", "17:00")));
        // Default interval is 30 for Care 2 and 15 for others; the value is cast to short.
        idleAlertSetting.setIntervalTime((short) jidleAlert.optInt("idleIntervalTimeStamp", deviceName.equals("MelriDor_CARE2")?30:15));
        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
                CareCommand.sendScheduleEntry(deviceModel, idleAlertSetting.isIdleAlertEnabled() ? 1 : 0, idleAlertSetting.getRepeatDays(), idleAlertSetting.getStartTime(), idleAlertSetting.getEndTime(), idleAlertSetting.getIntervalTime());
                break;
            case MelriDorCareOne:
                CareOneCommand.sendSchedule(deviceModel, idleAlertSetting.isIdleAlertEnabled()?1:0,idleAlertSetting.getRepeatDays(), idleAlertSetting.getStartTime(), idleAlertSetting.getEndTime(), idleAlertSetting.getIntervalTime());
                break;
            case MelriDorCare2HR:
                // Care 2 HR has no enable flag here; a disabled alert is sent as an all-zero start
                // and end time with the interval kept.
                if(idleAlertSetting.isIdleAlertEnabled()) {
                    Care2HrBandManager.setLongSittingTime(idleAlertSetting.getIntervalTime(),
                            idleAlertSetting.getStartTime()/60,
                            idleAlertSetting.getStartTime()%60,
                            idleAlertSetting.getEndTime()/60,
                            idleAlertSetting.getEndTime()%60);
                }
                else {
                    Care2HrBandManager.setLongSittingTime(idleAlertSetting.getIntervalTime(),
                            0,
                            0,
                            0,
                            0);
                }
                break;
            default:
                Assert.fail("Care setSittingForLong didn't support " + deviceName);
                break;
        }

        handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
    }

    private void doSetBLEDisconnect()
    {
        reportStatus(33, getString(R.string.String_Sync_Band_SetDisconnectReminder), progressMax, progressValue);
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setBLEDisconnect;
        if(deviceInfo==null) {
            reportStatus(609, "Device get null", progressMax, progressValue);
            return;
        }
        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
                CareCommand.setMotorStrength(deviceModel, deviceInfo.optBoolean("switchBLEAlert") ? 1 : 0);
                break;
            case MelriDorCareOne:
                CareOneCommand.sendAlarmTime(deviceModel, deviceInfo.optBoolean("switchBLEAlert") ? 1 : 0);
                break;
            case MelriDorCare2HR:
                Care2HrBandManager.switchDisConnectRemind(deviceInfo.optBoolean("switchBLEAlert"));
                break;
            default:
                Assert.fail("Care setBLEDisconnect didn't support " + deviceName);
                break;
        }

        handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
    }

    private void doSetANTPlus()
    {
        reportStatus(33, getString(R.string.String_Sync_Band_SetDisplayANTPlus), progressMax, progressValue);
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setANTPlus;
        if(deviceInfo==null) {
            reportStatus(609, "Device get null", progressMax, progressValue);
            return;
        }
        // Only the Care, Care X and Care X HR models support this setting; others fail the
        // assertion.
        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
                CareCommand.setBacklight(deviceModel, deviceInfo.optBoolean("switchANTPlus") ? 1 : 0);
                break;
            default:
                Assert.fail("Care setHRM didn't support " + deviceName);
                break;
        }


        handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
    }

    private void doSetMeasureHR()
    {
        reportStatus(33, getString(R.string.String_Sync_Band_SetHRM), progressMax, progressValue);
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setMeasureHR;
        if(deviceInfo==null) {
            reportStatus(609, "Device get null", progressMax, progressValue);
            return;
        }

        // A missing measureHR object becomes empty, so measuring defaults to on, all days, 00:00
        // to 23:59, every 120.
        JSONObject jmesureHR = deviceInfo.optJSONObject("measureHR");
        if(jmesureHR==null) {
            jmesureHR = new JSONObject();
        }

        MeasureHRSetting measureHRSetting = new MeasureHRSetting(this, deviceName);
        measureHRSetting.setHeartRateEnabled(jmesureHR.optBoolean("measureHROnOff", true));
        measureHRSetting.setRepeatDays(MelridorUtils.toRepeatBits(jmesureHR.optInt("measureRepeatDays", 127)));
        measureHRSetting.setStartTime(MelridorUtils.parseDurationMinutes(jmesureHR.optString("measureStartTimeStamp", "00:00")));
        measureHRSetting.setEndTime(MelridorUtils.parseDurationMinutes(jmesureHR.optString("measureEndTimeStamp", "23:59")));
        measureHRSetting.setIntervalTime((short) jmesureHR.optInt("measureIntervalTimeStamp", 120));
        switch (deviceModel) {
            case MelriDorCareXHR:
                CareCommand.sendFlagsWithSchedule(deviceModel, measureHRSetting.isHeartRateEnabled()?1:0, measureHRSetting.getRepeatDays(), measureHRSetting.getStartTime(), measureHRSetting.getEndTime(), measureHRSetting.getIntervalTime());
                break;
            case MelriDorCare2HR:
                // Care 2 HR only receives on or off; when on it covers 00:00 to 23:59, when off
                // every time is 0, and the repeat days and interval are not sent.
                Care2HrBandManager.autoTestHeartRate(measureHRSetting.isHeartRateEnabled(),0,0,measureHRSetting.isHeartRateEnabled()?23:0, measureHRSetting.isHeartRateEnabled()?59:0);
                break;
            default:
                Assert.fail("Care setMeasureHR didn't support " + deviceName);
                break;
        }

        handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
    }

    private void doSetHRWarning()
    {
        reportStatus(33, getString(R.string.String_Sync_Band_SetHRWarning), progressMax, progressValue);
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setHRWarning;
        if(deviceInfo==null) {
            reportStatus(609, "Device get null", progressMax, progressValue);
            return;
        }

        // A missing HRWarning object leaves the warning off and both limits at 0.
        JSONObject jhrWarning = deviceInfo.optJSONObject("HRWarning");
        if(jhrWarning==null) {
            jhrWarning = new JSONObject();
        }

        HeartRateWarningSettings hrWarningSettings = new HeartRateWarningSettings(this, deviceName);
        hrWarningSettings.setHrWarningEnabled(jhrWarning.optBoolean("enableHRWarning", false));
        hrWarningSettings.setMaxHeartRate(jhrWarning.optInt("maxHRLimit"));
        hrWarningSettings.setMinHeartRate(jhrWarning.optInt("minHRLimit"));
        // Only Care X HR supports heart rate warnings.
        switch (deviceModel) {
            case MelriDorCareXHR:
                CareCommand.setRgbColor(deviceModel, hrWarningSettings.isHrWarningEnabled()?1:0, hrWarningSettings.getMaxHeartRate(), hrWarningSettings.getMinHeartRate());
                break;
            default:
                Assert.fail("Care setHRWarning didn't support " + deviceName);
                break;
        }


        handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
    }


    // ==============================================================
    // 				Sleep Setting
    // ==============================================================

    private void syncSleepTime() {

        reportStatus(33,
                getString(R.string.String_Sync_Band_SetSleepTime),
                progressMax, progressValue);

        // Any pending stepRunner is removed before the step changes, so only one step timer runs
        // at a time.
        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setSleepTime;
        if (deviceInfo != null) {

            JSONObject sleepInfo = deviceInfo.optJSONObject("setSleepTime");
            // A missing setSleepTime object is replaced with an empty one, so every field uses its
            // default.
            if (sleepInfo == null)
                sleepInfo = new JSONObject();

            // Defaults when a key is missing: nap from 12:00 to 14:00, sleep from 22:30 to 07:30.
            int startNapHour = sleepInfo.optInt("napStartHour", 12);
            int startNapMin = sleepInfo.optInt("napStartMin", 0);
            int stopNapHour = sleepInfo.optInt("napEndHour", 14);
            int stopNapMin = sleepInfo.optInt("napEndMin", 0);
            int startSleepHour = sleepInfo.optInt("sleepStartHour", 22);
            int startSleepMin = sleepInfo.optInt("sleepStartMin", 30);
            int stopSleepHour = sleepInfo.optInt("sleepEndHour", 7);
            int stopSleepMin = sleepInfo.optInt("sleepEndMin", 30);


            // Each time is built on today's date and keeps the current seconds and milliseconds,
            // so sleepEnd at 07:30 comes before sleepStart at 22:30.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, startNapHour);
            start.set(Calendar.MINUTE, startNapMin);
            long napStart = start.getTimeInMillis();

            Calendar stop = Calendar.getInstance();
            stop.set(Calendar.HOUR_OF_DAY, stopNapHour);
            stop.set(Calendar.MINUTE, stopNapMin);
            long napEnd = stop.getTimeInMillis();

            Calendar start2 = Calendar.getInstance();
            start2.set(Calendar.HOUR_OF_DAY, startSleepHour);
            start2.set(Calendar.MINUTE, startSleepMin);
            long sleepStart = start2.getTimeInMillis();

            Calendar stop2 = Calendar.getInstance();
            stop2.set(Calendar.HOUR_OF_DAY, stopSleepHour);
            stop2.set(Calendar.MINUTE, stopSleepMin);
            long sleepEnd = stop2.getTimeInMillis();

            switch (deviceModel) {
                // ====== MELRIDOR Care2 ======
                case MelriDorCare2HR:
                    Care2HrBandManager.setSleepTime(napStart, napEnd, sleepStart, sleepEnd);
                    break;
                default:
                    // Only Care2HR is handled here; any other model hits Assert.fail and throws.
                    Assert.fail("Care setMeasureHR didn't support " + deviceName);
            }

            int sleepTime = 1;

            // CareONE & Care2HR wait longer before the next step
            if (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2"))
                sleepTime = 5;

            // The delay is 1 s, or 5 s for the two names above.
            handler.postDelayed(stepRunner, 1000 * sleepTime);

        } else {
            // Without device info, status 609 is reported and no next step is posted, so the sync
            // stops at this step.
            reportStatus(609, "Device get null",
                    progressMax, progressValue);
        }
    }

    // ==============================================================
    // 				User
    // ==============================================================

    private void syncLanguage() {

        reportStatus(33,
                getString(R.string.String_Sync_Band_SetLanguage),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setUserLanguage;

        switch (deviceModel) {
            // ====== MELRIDOR CareXHR ======
            case MelriDorCareXHR:
                CareCommand.setLanguage(deviceModel, MelridorUtils.getLocale(SyncService.this));
                break;
            default:
                Assert.fail("Care setUserLanguage didn't support " + deviceName);
        }

        int sleepTime = 1;

        // CareONE & Care2HR wait longer before the next step
        if (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2"))
            sleepTime = 5;

        handler.postDelayed(stepRunner, 1000 * sleepTime);

    }

    private void syncDoNotDisturb() {

        reportStatus(33,
                getString(R.string.String_Sync_Band_SetDNDMode),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setDoNotDisturb;
        if (deviceInfo != null) {

            JSONObject DNDSetting = deviceInfo.optJSONObject("doNotDisturb");
            // A missing doNotDisturb object is replaced with an empty one, so every field falls
            // back to its default.
            if (DNDSetting == null)
                DNDSetting = new JSONObject();

            DndSettings settings = new DndSettings(SyncService.this, deviceName);

            // Defaults when a key is missing: DND on, repeat value 127, from 22:00 to 07:00.
            settings.setDndEnabled(DNDSetting.optBoolean("dndOnOff", true));
            settings.setRepeatDays(MelridorUtils.toRepeatBits(DNDSetting.optInt("dndRepeatDays", 127)));
            settings.setStartTime(MelridorUtils.parseDurationMinutes(DNDSetting.optString("dndStartTimeStamp", "22:00")));
            settings.setEndTime(MelridorUtils.parseDurationMinutes(DNDSetting.optString("dndEndTimeStamp", "07:00")));

            switch (deviceModel) {
                // ====== MELRIDOR CareXHR ======
                case MelriDorCareXHR:
                    CareCommand.sendRangeConfig(deviceModel, settings.isDndEnabled() ? 1 : 0, settings.getRepeatDays(),
                            settings.getStartTime(), settings.getEndTime());
                    break;
                default:
                    Assert.fail("Care setDoNotDisturb didn't support " + deviceName);
            }

            int sleepTime = 1;

            // CareONE & Care2HR wait longer before the next step
            if (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2"))
                sleepTime = 5;

            handler.postDelayed(stepRunner, 1000 * sleepTime);

        } else {
            reportStatus(609, "Device get null",
                    progressMax, progressValue);
        }

    }

    private void syncHandedness() {
        reportStatus(33,
                getString(R.string.String_Sync_Band_SetHandness),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.setHandedness;
        if (deviceInfo != null) {

            switch (deviceModel) {
                // ====== MELRIDOR Care, CareX, CareXHR ======
            case MelriDorCareXHR:
            case MelriDorCare:
            case MelriDorCareX:
                // The handedness string is checked with endsWith("left"): 0 means left and
                // anything else means 1. Care2HR has its own case that sends nothing.
                CareCommand.setContrast(deviceModel, deviceInfo.optString("handedness", "left").endsWith("left") ? 0 : 1);

                break;

                // ====== MELRIDOR CareONE ======
                case MelriDorCareOne:
                    CareOneCommand.sendAlarmRepeat(deviceModel,deviceInfo.optString("handedness", "left").endsWith("left") ? 0 : 1);
                    break;
                case MelriDorCare2HR:
                    break;
                default:
                    Assert.fail("Care setHandedness didn't support " + deviceName);
            }

            int sleepTime = 1;

            // CareONE & Care2HR wait longer before the next step
            if (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2"))
                sleepTime = 5;

            handler.postDelayed(stepRunner, 1000 * sleepTime);

        } else {
            reportStatus(609, "Device get null",
                    progressMax, progressValue);
        }
    }

    // ==============================================================
    // 				All Steps.
    // ==============================================================

    private void applySettings() {

        reportStatus(33,
                getString(R.string.String_Sync_Band_ApplySetting),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        careStep = BandCommand.updateSetting;
        // Settings are applied only when device info is loaded; otherwise status 609 is reported
        // and no next step is posted.
        if (deviceInfo != null) {

            // === apply settings ===
            CareCommand.sendLock(deviceModel);

            handler.postDelayed(stepRunner, 1000);

        } else {
            reportStatus(609, "Device get null",
                    progressMax, progressValue);
        }
    }

    private void syncAllBandData() {

        reportStatus(33,
                getString(R.string.String_Sync_Band_SyncAllBandData),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        // The step is set to getFitnessData even though the commands sent here disable band
        // features.
        careStep = BandCommand.getFitnessData;
        switch (deviceModel) {

            // ====== MELRIDOR Care, CareX, CareXHR ======
            case MelriDorCareXHR:
            case MelriDorCare:
            case MelriDorCareX:
                CareCommand.sendDisableAll(deviceModel);
                break;

            // ====== Melridor CareONE ======
            case MelriDorCareOne:
                CareOneCommand.disableAlarmOne(deviceModel);
                break;

            // Models not listed here hit Assert.fail, which throws AssertionFailedError and stops
            // the step sequence.
            default:
                Assert.fail("Care getFitnessData didn't support " + deviceName);
        }

        int sleepTime = 1;

        // CareONE & Care2HR wait longer before the next step
        if (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2"))
            sleepTime = 5;

        handler.postDelayed(stepRunner, 1000 * sleepTime);

    }

    // ==============================================================
    // 				Mark Data
    // ==============================================================

    private void markAllBandData() {

        reportStatus(33,
                getString(R.string.String_Sync_Band_MarkAllBandData),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        switch (deviceModel) {

            // ====== MELRIDOR Care, CareX, CareXHR ======
            case MelriDorCareXHR:
            case MelriDorCare:
            case MelriDorCareX:

                // Care models go on to clearFitnessData after a 2 s wait for the info response.
                careStep = BandCommand.clearFitnessData;
                CareCommand.requestInfo(deviceModel);
                handler.postDelayed(stepRunner, 2000);
                break;

            // ====== CareOne & Care2HR: save the device record and finish ======
            case MelriDorCareOne:
            case MelriDorCare2HR:
                deviceRecord.setDetails(deviceInfo.toString());
                deviceRecord.setLastSyncTime(syncDate);
                MelridorUtils.getDatabase(SyncService.this)
                        .saveDeviceInfo(deviceRecord, deviceRecord.getMacAddress());
                reportStatus(10, "SYNC_COMPLETE",
                        progressMax, progressValue);
                break;

            default:
                Assert.fail("Care clearFitnessData didn't support " + deviceName);
        }

    }

    // ==============================================================
    //				Intent Filters
    // ==============================================================
    private static IntentFilter buildCareFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DISCONNECT_CARE");
        filter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE");
        filter.addAction("ACTION_DATA_AVAILABLE_CARE");
        filter.addAction("ACTION_BATTERY_DATA_CARE");
        filter.addAction("ACTION_GET_RSSI_CARE");
        return filter;
    }

    private static IntentFilter buildCareXFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DISCONNECT_CARE_X");
        filter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X");
        filter.addAction("ACTION_DATA_AVAILABLE_CARE_X");
        filter.addAction("ACTION_BATTERY_DATA_CARE_X");
        filter.addAction("ACTION_GET_RSSI_CARE_X");
        return filter;
    }

    private static IntentFilter buildCareXHrFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DISCONNECT_CARE_X_HR");
        filter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR");
        filter.addAction("ACTION_DATA_AVAILABLE_CARE_X_HR");
        filter.addAction("ACTION_BATTERY_DATA_CARE_X_HR");
        filter.addAction("ACTION_GET_RSSI_CARE_X_HR");
        return filter;
    }

    private static IntentFilter buildCareOneFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DISCONNECT_CARE_ONE");
        filter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_ONE");
        filter.addAction("ACTION_DATA_AVAILABLE_CARE_ONE");
        filter.addAction("ACTION_BATTERY_DATA_CARE_ONE");
        filter.addAction("ACTION_GET_RSSI_CARE_ONE");
        return filter;
    }

    private static IntentFilter buildBleTaskFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DEVICE_STATE_CONNECT");
        filter.addAction("ACTION_BLE_TASK_SUCCESS");
        filter.addAction("ACTION_BLE_TASK_PROGRESSING");
        filter.addAction("ACTION_BLE_TASK_FAILED");
        return filter;
    }

    // ==============================================================
    //				Step Sleep Date
    // ==============================================================


    private void processPendingRecords() {

        // ===== process bandSegments to sleepRecords
        if (bandSegments != null && bandSegments.size() > 0) {

            // Each analysed record is tagged with the current device name before it is stored or
            // merged.
            for (SleepRecord2 record : SleepAnalyzer.analyzeSleep(bandSegments)) {
                record.setSourceName(deviceName);
                // Records with a score of 0 are not stored as they are; they are merged with the
                // stored history first.
                if (record.getScore() == 0) {
                    mergeRecordWithHistory(record);
                } else
                    sleepRecords.add(record);
            }
        }

    }

    private void mergeRecordWithHistory(SleepRecord2 record) {

        // get history from 30 minutes before the record
        List<SleepRecord2> history = MelridorUtils
                .getDatabase(this)
                .getSleepRecords(MelridorUtils.addCalendarField(record.getTimestamp(), Calendar.MINUTE, -30).getTime(),
                        record.getTimestampForCompare());

        // With no sleep history in the window, the zero-score record is dropped and a zero step
        // record is stored at its time instead.
        if (history.size() <= 0) {

            StepRecord3 step = new StepRecord3();
            step.setSteps(0);
            step.setCalories(0);
            step.setDistance(0);
            step.setTimestamp(record.getTimestamp());
            step.setSourceName(deviceName);
            stepRecords.add(step);

        } else {

            // Only the first entry of the query result is used as the reference point, so the
            // order of that result decides which score is copied.
            SleepRecord2 lastHistory = history.get(0);
            Date historyTime = lastHistory.getTimestamp();
            Date recordTime = record.getTimestamp();
            long timeDifference = recordTime.getTime() - historyTime.getTime();
            // Starting from the newest history entry, one record is added every 10 minutes while
            // the gap to this record is over 600 s. Example: history at 10:00 and record at 10:35
            // gives fillers at 10:10, 10:20 and 10:30, and the loop stops when the gap is 5
            // minutes.
            while (timeDifference > 600 * 1000) {
                // fill the gap in 10-minute steps with the last history score.
                SleepRecord2 add = new SleepRecord2();

                // The filler timestamp is built from the previous filler, so the steps stay
                // exactly 10 minutes apart.
                add.setTimestamp(MelridorUtils.addCalendarField(historyTime, Calendar.MINUTE, 10));
                add.setScore(lastHistory.getScore());
                add.setSourceName(lastHistory.getSourceName());

                sleepRecords.add(add);

                historyTime = add.getTimestamp();
                timeDifference = recordTime.getTime() - historyTime.getTime();

            }

            // store all finished records
            record.setScore(lastHistory.getScore());
            sleepRecords.add(record);

        }
    }

    // ==============================================================
    //				Get New Data
    // ==============================================================

    private void startWatchActivitySync() {

        // Only GoWatch790 starts with the activity-record count and the FIT backup setup; other
        // watches go straight to starting transmission.
        if (deviceModel == DeviceModel.GoWatch790) {
            reportStatus(33,
                    getString(R.string.String_Sync_Watch_GetActivities),
                    progressMax, progressValue);

            handler.removeCallbacks(stepRunner);

            // The backup path is chosen by free space using expectedBytes, which must already be
            // set before this call.
            backupPath = GetFreeSpace.getPath_with_EnoughSpace(expectedBytes, this);
            fitFileBlocks = new ArrayList<byte[]>();
            activityStep = ActivityCommand.getTotalActivityRecords;
            BleCommands.requestTotalActivityRecords(deviceModel);
            handler.postDelayed(stepRunner, 1000);
        } else {
            startTransmission();
        }
    }

    private void startTransmission() {

        reportStatus(33,
                getString(R.string.String_Sync_Watch_StartTransmission),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        activityStep = ActivityCommand.startActivityTransmission;
        ActivityCommands.startActivityTransmission(deviceModel);
        handler.postDelayed(stepRunner, 1000);

    }


    private void getStepRecordCounts() {

        reportStatus(33,
                getString(R.string.String_Sync_Watch_GetStepRecordCounts),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        // The expected count and the step list are reset before the total is requested, so a new
        // sync does not mix in earlier records.
        expectedCount = 0;
        stepRecords = new ArrayList<StepRecord3>();
        activityStep = ActivityCommand.getTotalFitnessData;
        ActivityCommands.requestTotalFitnessData(deviceModel);
        handler.postDelayed(stepRunner, 1000);
    }

    private void getFirstStepRecords() {
        // Reading starts at index 0 of the expected record count.
        getStepRecords(0);
    }

    private void getStepRecords(int index) {

        reportStatus(33,
                getString(R.string.String_Sync_Watch_GetStepRecords),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);

        // Both counters are reset for each page request, so error and retry limits apply per
        // request.
        errorCount = 0;
        retryCount = 0;
        activityStep = ActivityCommand.getFitnessData;
        ActivityCommands.requestFitnessData(deviceModel, index, expectedCount);
        handler.postDelayed(stepRunner, 1000);

    }

    private void requestActivityCounts() {
        getActivityCounts();
    }

    private void getActivityCounts() {

        reportStatus(33,
                getString(R.string.String_Sync_Watch_GetActivityCounts),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        activityRecords = new ArrayList<Activity2>();
        activityStep = ActivityCommand.getTotalActivityRecords;
        ActivityCommands.requestTotalActivityRecords(deviceModel);
        handler.postDelayed(stepRunner, 1000);
    }

    private void startActivitySummaries() {
        activityIndex = 0;
        // With no activities on the watch, the summary, lap and NMEA steps are skipped.
        if (activityRecords.size() > 0) {
            getActivitySummary(activityRecords.get(activityIndex).getStartTime());
        } else {
            getFirmwareVersion();
        }
    }

    private void getActivitySummary(String id) {

        reportStatus(33,
                String.format(
                        getString(R.string.String_Sync_Watch_GetActivitySummary),
                        (activityIndex + 1),
                        activityRecords.size()),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        activityStep = ActivityCommand.getActivitySummary;
        try {
            ActivityCommands.requestActivitySummary(deviceModel, id);
        } catch (ParseException exc) {
            // A ParseException from the id is reported with status 609 and the method returns
            // without posting stepRunner, so the step sequence stops here.
            reportStatus(609, exc.toString(), progressMax, progressValue);
            return;
        }
        handler.postDelayed(stepRunner, 1000);
    }

    // ===== Laps =====
    private void getActivityLapsOrNmea() {
        // Sport type 2 takes the NMEA track path; every other type asks for laps.
        if (activityRecords.get(activityIndex).getTypeId() == 2) {
            getActivityNmeaCounts();
        } else {
            getActivityLap(activityRecords.get(activityIndex).getStartTime());
        }
    }

    private void getActivityLap(String id) {

        reportStatus(33,
                String.format(
                        getString(R.string.String_Sync_Watch_GetActivityLaps),
                        (activityIndex + 1),
                        activityRecords.size()),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        activityStep = ActivityCommand.getActivityLap;
        try {
            ActivityCommands.requestActivityLap(deviceModel, id);
        } catch (ParseException exc) {
            reportStatus(609, exc.toString(), progressMax, progressValue);
            return;
        }
        handler.postDelayed(stepRunner, 1000);
    }

    // ======= NMEA =====
    private void getActivityNmeaCounts() {
        getActivityNmeaCount(activityRecords.get(activityIndex).getStartTime());
    }

    private void getActivityNmeaCount(String id) {

        reportStatus(33,
                String.format(
                        getString(R.string.String_Sync_Watch_GetActivityNmeaCounts),
                        (activityIndex + 1),
                        activityRecords.size()),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        activityStep = ActivityCommand.getTotalActivityNmeaRecords;
        try {
            ActivityCommands.requestTotalNmeaRecords(deviceModel, id);
        } catch (ParseException exc) {
            reportStatus(609, exc.toString(), progressMax, progressValue);
            return;
        }
        handler.postDelayed(stepRunner, 1000);

    }

    private void startActivityNmeaData() {
        int numNmeaRecords = activityRecords.get(activityIndex).getNmeaTotal();
        // An activity with no NMEA records skips the data request and goes straight to the next
        // activity.
        if (numNmeaRecords != 0) {
            retryCount = 0;
            getActivityNmeaData(activityRecords.get(activityIndex).getStartTime(), 0, numNmeaRecords);
        } else {
            nextActivityAfterNmea();
        }
    }

    private void getActivityNmeaData(String id, int index, int count) {

        reportStatus(33,
                String.format(
                        getString(R.string.String_Sync_Watch_GetActivityNmeaData),
                        (activityIndex + 1),
                        activityRecords.size(),
                        index, count),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        // Both the step timer and the previous NMEA timeout are cancelled before a new request is
        // sent.
        nmeaHandler.removeCallbacks(fitnessChecker);

        // The packet counter is reset for each NMEA request, so counts never carry over between
        // requests.
        activityPacketCount = 0;

        activityStep = ActivityCommand.getActivityNmeaData;
        try {
            ActivityCommands.requestNmeaData(deviceModel, id, index, count);
            // === start the NMEA timeout check ===
            nmeaHandler.postDelayed(fitnessChecker, 10 * 1000);

        } catch (ParseException exc) {
            reportStatus(609, exc.toString(), progressMax, progressValue);
            return;
        }

    }

    private void nextActivityAfterNmea() {
        // The block flag is cleared before moving on, so the next activity starts without the
        // previous activity's state.
        allBlocksReceived = false;
        activityIndex++;
        // After the last activity, the flow moves on to the firmware version step instead of
        // another summary.
        if (activityRecords.size() > activityIndex) {
            getActivitySummary(activityRecords.get(activityIndex).getStartTime());
        } else {
            getFirmwareVersion();
        }
    }

    // =========================
    // === Mark activities =====
    // =========================
    private void markActivities() {
        activityIndex = 0;

        boolean disableMarkItem = getSharedPreferences("QAENG", Context.MODE_PRIVATE).getBoolean("disableMarkActivity", false);

        // With the QA flag disableMarkActivity set, or with no activities, marking is skipped and
        // transmission stops right away.
        if (activityRecords.size() > 0 && !disableMarkItem) {
            markActivity(activityRecords.get(activityIndex).getStartTime());
        } else {
            stopTransmission();
        }
    }

    private void markStepRecords() {

        reportStatus(33,
                getString(R.string.String_Sync_Watch_MarkStepRecords),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        activityStep = ActivityCommand.markDailyActivity;
        ActivityCommands.markDailyActivity(deviceModel);
        handler.postDelayed(stepRunner, 1000);
    }

    /**
     * Both branches restart markActivities, which resets activityIndex to 0, so the increment
     * above has no effect.
     */
    private void advanceMarkActivities() {
        activityIndex++;
        if (activityRecords.size() > activityIndex) {
            markActivities();
        } else {
            markActivities();
        }
    }

    private void markActivity(String id) {

        reportStatus(33,
                getString(R.string.String_Sync_Watch_MarkActivities),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        activityStep = ActivityCommand.markRunActivityRecords;
        try {
            ActivityCommands.markRunActivityRecord(deviceModel, id);
        } catch (ParseException exc) {
            reportStatus(609, exc.toString(), progressMax, progressValue);
            return;
        }
        handler.postDelayed(stepRunner, 1000);
    }

    private void markNextActivityRecord() {
        activityIndex++;
        if (activityRecords.size() > activityIndex) {
            markActivity(activityRecords.get(activityIndex).getStartTime());
        } else {
            stopTransmission();
        }
    }

    private void stopTransmission() {

        reportStatus(33,
                getString(R.string.String_Sync_Watch_StopTransmission),
                progressMax, progressValue);

        handler.removeCallbacks(stepRunner);
        activityStep = ActivityCommand.stopActivityTransmission;
        ActivityCommands.stopActivityTransmission(deviceModel);
        handler.postDelayed(stepRunner, 1000);
    }

    private boolean shouldUploadActivity(byte[] block) {
        SharedPreferences pref = this.getSharedPreferences("QAENG", Context.MODE_PRIVATE);
        boolean disableMarkItem = pref.getBoolean("disableMarkActivity", false);
        // When the QA flag disableMarkActivity is set, every block is uploaded without the
        // duplicate check.
        if (disableMarkItem) {
            return true;
        }

        // Bytes 6 through 13 of the block are read as an 8-character name, so the block must hold
        // at least 14 bytes or this line throws ArrayIndexOutOfBoundsException.
        byte[] fileName = new byte[]{block[6], block[7], block[8], block[9], block[10], block[11], block[12], block[13]};
        String fNamePrefix;
        try {
            // If decoding fails, the activity index is used as the name instead, so the duplicate
            // check below compares against "<index>.FIT".
            String tempF = new String(fileName, "UTF-8");
            fNamePrefix = tempF;
        } catch (Exception e) {
            fNamePrefix = String.valueOf(activityIndex);
        }
        String fName = fNamePrefix + ".FIT";

        // With no backup path the upload check is skipped and the block always counts as
        // uploadable.
        if (backupPath != null) {
            File file = new File(backupPath + File.separator + "backup"
                    + File.separator + "GoWatch790" + File.separator
                    + "uploadedToCloud");
            // A file already present in the uploadedToCloud folder under the same name means this
            // activity was uploaded before, so false is returned.
            if (file.exists()) {
                File[] files = file.listFiles();
                for (File tempFile : files) {
                    if (tempFile.getName().equals(fName)) {
                        return false;
                    }
                }
            } else {
                // On the first run the folder does not exist yet; it is created so later checks
                // have a place to look, and this block is still treated as new.
                file.mkdirs();
            }
        }
        return true;
    }
    private String backupFileName;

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
        // currentStep records which stage was last entered, so a failure can be tied to that
        // stage.
        currentStep = SyncStep.uploadStepRecordsToCloud;
        if(stepRecords.size() > 0){
            new CloudSyncer().syncStepRecords3(this, CloudSyncer.SyncTarget.Cloud, stepRecords, new SyncCallbacks.SyncDoneCallback() {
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
        currentStep = SyncStep.uploadSleepRecordsToCloud;
        if(sleepRecords.size() > 0) {
            new CloudSyncer().syncSleepRecords(this, CloudSyncer.SyncTarget.Cloud, sleepRecords, new SyncCallbacks.SyncDoneCallback() {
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
        currentStep = SyncStep.uploadPulseRecordsToCloud;
        if(heartRateRecords.size() > 0) {
            new CloudSyncer().syncHeartRateRecords(this, CloudSyncer.SyncTarget.Cloud, heartRateRecords, new SyncCallbacks.SyncDoneCallback() {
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
        currentStep = SyncStep.uploadSpO2RecordsToCloud;
        if(distanceRecords.size() > 0) {
            new CloudSyncer().syncOxygenRecords(this, CloudSyncer.SyncTarget.Cloud, distanceRecords, new SyncCallbacks.SyncDoneCallback() {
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
        currentStep = SyncStep.uploadDailyActivityToCloud;
        if(stepRecords.size() > 0){
            new CloudSyncer().syncStepRecords3(this, CloudSyncer.SyncTarget.Cloud, stepRecords, new SyncCallbacks.SyncDoneCallback() {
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
            currentStep = SyncStep.uploadActivityRecordsToCloud;
            if(activityRecords.size() > 0) {
                new CloudSyncer().syncActivities(this, CloudSyncer.SyncTarget.Cloud, activityRecords, new SyncCallbacks.SyncProgressCallback() {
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
            currentStep = SyncStep.uploadFitFilesToCloud;
            if (fitFileBlocks.size() > 0) {
                new CloudSyncer().importGoWatchTracks(this, fitFileBlocks, backupPath, new SyncCallbacks.SyncProgressCallback() {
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
        currentStep = SyncStep.broadcastNewestActivity;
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
        currentStep = SyncStep.getPersonalStatistics;
        new HealthDataRepository().fetchStepSummary(this, HealthDataRepository.DataSource.Cloud, new DataCallbacks.ItemCallback() {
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
    
    /**
     * Cloud phase of the sync. currentStep is set at the start of each step method, so it
     * always names the step that is running or that last failed.
     */
    private enum SyncStep{
        initial,
        uploadStepRecordsToCloud,
        uploadSleepRecordsToCloud,
        uploadPulseRecordsToCloud,
        uploadSpO2RecordsToCloud,
        uploadDailyActivityToCloud,
        uploadActivityRecordsToCloud,
        uploadFitFilesToCloud,
        broadcastNewestActivity,
        getPersonalStatistics,
        getNewActivityRecordsFromCloud,
        getNewActivityDetail,
        uploadWeightRecordsToCloud,
        uploadBloodPressureRecordsToCloud,
        uploadStepGoalsToCloud,
        uploadMoodsToCloud,
        uploadDeviceInfo,
        deleteWeightRecords,
        deleteBPRecords,
        deleteDeviceInfo,
        getStepRecordsFromCloud,
        getSleepRecordsFromCloud,
        getStepGoalsFromCloud,
        getMoodsFromCloud,
        getWeightRecordsFromCloud,
        getBloodPressureRecordsFromCloud,
        getPulseRecordsFromCloud,
        getSpo2RecordsFromCloud,
        
        end
    }
    /**
     * Handed to clients by onBind. A new binder is created on every bind, but they all drive the
     * same service fields.
     */
    public class SyncBinder extends Binder {
        /**
         * Resets per-sync state, checks Bluetooth and maps the model to a device name, then
         * registers the device receivers. A null listener is not checked; the first reportStatus
         * call delivers to whatever callback holds.
         */
        public void startSync(DeviceModel _deviceModel, StatusListener listener) {
            // Any receivers left from an earlier sync are dropped before state is reset.
            unregisterReceivers();
            deviceModel = _deviceModel;
            callback = listener;

            // Status 33 is used throughout as a progress or step-text report. The statuses that
            // end the sync are 10 for complete, 11 for Bluetooth off, 28 for an unsupported device
            // and 620 for a sync already running.
            reportStatus(33, getString(R.string.String_Sync_Fit_CheckBluetooth), progressMax, progressValue);

            // 初始所有command
            syncDate = new Date();
            careStep = BandCommand.checkSystemBluetoothStatus;
            fitOperation = WeightCommand.checkSystemBluetoothStatus;
            activityStep = ActivityCommand.checkSystemBluetoothStatus;
            pulseStep = PulseCommand.checkSystemBluetoothStatus;
            currentStep = SyncStep.initial;
            SharedPreferences preferences = getSharedPreferences("CurrentAccount", 0);
            // Integer.valueOf throws NumberFormatException when "gid" is missing and the default
            // "" is used, or when it holds a non-number. startSync then fails before any status is
            // reported about Bluetooth.
            accountId  = Integer.valueOf(preferences.getString("gid", ""));
            deviceName = "";
            deviceRecord = null;
            deviceInfo = null;
            userProfile = null;
            progressMax = 100;
            progressValue = 0;

            // Checked only after the fields have been reset, so a concurrent sync sees its own
            // state changed even though it receives 620.
            if (syncRunning)
            {
                reportStatus(620, "", progressMax, progressValue);
                return;
            }
            // 确认手机系统的蓝牙是开启还是关闭
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // getAdapter can return null on hardware without Bluetooth. That case is treated the
            // same as Bluetooth being switched off and reports 11.
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
                // Bluetooth is on: pick the device name for the selected model
                switch (deviceModel) {
                    case MelriDorFit:
                        deviceName = "MelriDor_Fit";
                        break;
                    case MelriDorFitPlus:
                        deviceName = "MelriDor_FitPlus";
                        break;
                    case MelriDorPulse:
                        deviceName = "MelriDor_BloodPressureMonitor";
                        break;
                    case MelriDorCare:
                        deviceName = "MelriDor_CARE";
                        break;
                    case MelriDorCareX:
                        deviceName = "MelriDor_CAREX";
                        break;
                    case MelriDorCareXHR:
                        deviceName = "MelriDor_CAREXPlusHR";
                        break;
                    case MelriDorCareOne:
                        deviceName = "MelriDor_CAREONE";
                        break;
                    case MelriDorCare2HR:
                        deviceName = "MelriDor_CARE2";
                        break;
                    case GoWatch820i:
                        deviceName = "GoWatch820i";
                        break;
                    case GoWatch820iSupportNotification:
                        deviceName = "GW002";
                        break;
                    case GoWatchXPRO:
                        deviceName = "GW003";
                        break;
                    case GoWatch110i:
                        deviceName = "GW005";
                        break;
                    case GoWatch110iPlus:
                        deviceName = "GW001";
                        break;
                    case CareWatch:
                        deviceName = "GW004";
                        break;
                    case GoWatch790:
                        deviceName = "GoWatch790";
                        break;
                    case SpovanPilot:
                        deviceName = "SpovanPilot";
                        break;
                    default:
                        break;
                }
                // An empty name means the switch did not match the model, which happens for any
                // model not listed here.
                if (deviceName.length() != 0) {
                    registerDeviceReceivers();

                } else {
                    reportStatus(28, "Unsupported device",  progressMax, progressValue);
                }

            } else {
                reportStatus(11, "System Bluetooth is disable", progressMax, progressValue);
            }
        }
    }
    /**
     * Only the first activity in the returned list is fetched in detail, and any others are
     * ignored in this run. A null or empty list skips straight to the step goal upload.
     */
    private void fetchNewActivityRecords()
    {
        // Get new activities from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_getNewActivities), progressMax, progressValue);
        currentStep = SyncStep.getNewActivityRecordsFromCloud;
        new HealthDataRepository().fetchNewActivities(SyncService.this, new DataCallbacks.ModelListCallback() {
            @Override
            public void onModels(List<Activity2> models) {
                if (models != null && models.size() > 0)
                {
                    // Get the detail of the first activity in the list
                    int activityId = models.get(0).getActivityId();
                    fetchActivityDetail(activityId);
                }
                else
                    proceedToStepGoalUpload();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    /**
     * The returned activity is not used here. Reaching onActivity is only the signal to continue
     * to the step goal upload.
     */
    private void fetchActivityDetail(int activityId)
    {
        // Get activity detail from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_getNewActivitySummary), progressMax, progressValue);
        currentStep = SyncStep.getNewActivityDetail;
        new HealthDataRepository().fetchActivity(SyncService.this, HealthDataRepository.DataSource.Cloud, activityId, new DataCallbacks.ModelCallback() {
            @Override
            public void onModel(Activity2 item) {
                proceedToStepGoalUpload();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }


    /**
     * Any pending stepRunner post is cancelled first, so a device-side step cannot fire while the
     * cloud upload chain runs.
     */
    private void startWeightUpload(){
        handler.removeCallbacks(stepRunner);
        uploadWeightRecords();
    }

    private void uploadWeightRecords()
    {
        // Upload weight records to cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadWeightRecords), progressMax, progressValue);
        currentStep = SyncStep.uploadWeightRecordsToCloud;

        // An empty list skips the network call but still continues the chain, so no records never
        // blocks the sync.
        if (fitnessRecords.size() > 0)
            new CloudSyncer().syncWeightRecords(SyncService.this, CloudSyncer.SyncTarget.Cloud, fitnessRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    proceedToStepGoalUpload();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    reportStatus(errorCode, errorMessage, progressMax, progressValue);
                }
            });
        else
            proceedToStepGoalUpload();
    }

    /**
     * Mirrors startWeightUpload: the pending stepRunner is cancelled before the blood pressure
     * upload starts.
     */
    private void startBpUpload(){
        handler.removeCallbacks(stepRunner);
        uploadBpRecords();
    }
    private void uploadBpRecords()
    {
        // Upload blood pressure records to cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadBPRecords), progressMax, progressValue);
        currentStep = SyncStep.uploadBloodPressureRecordsToCloud;

        if (pendingBpRecords.size() > 0)
            new CloudSyncer().syncBloodPressureRecords(SyncService.this, CloudSyncer.SyncTarget.Cloud, pendingBpRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    proceedToStepGoalUpload();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    reportStatus(errorCode, errorMessage, progressMax, progressValue);
                }
            });
        else
            proceedToStepGoalUpload();
    }

    /**
     * Common join point for the activity fetch, weight upload and blood pressure upload paths. All
     * three continue into the same tail of the chain.
     */
    private void proceedToStepGoalUpload()
    {
        uploadStepGoals();
    }

    private void uploadStepGoals()
    {
        // Upload current step goals to cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadStepTargets), progressMax, progressValue);
        currentStep = SyncStep.uploadStepGoalsToCloud;
        // The cast assumes loadStepGoals returns an ArrayList. Any other List implementation
        // throws ClassCastException here.
        ArrayList<StepRecord2> stepGoals = (ArrayList<StepRecord2>)MelridorUtils.getDatabase(SyncService.this).getUnsyncedStepGoals();
        if (stepGoals.size() > 0)
        {
            new CloudSyncer().syncStepRecords2(SyncService.this, CloudSyncer.SyncTarget.Cloud, stepGoals, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    uploadMoods();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    reportStatus(errorCode, errorMessage, progressMax, progressValue);
                }
            });
        }
        else
            uploadMoods();
    }

    private void uploadMoods()
    {
        // Upload mood to cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadMoods), progressMax, progressValue);
        currentStep = SyncStep.uploadMoodsToCloud;
        // The same ArrayList cast assumption applies to loadMoods.
        ArrayList<MoodRecord> moodRecords = (ArrayList<MoodRecord>)MelridorUtils.getDatabase(SyncService.this).getUnsyncedMoods();
        if (moodRecords.size() > 0)
        {
            new CloudSyncer().syncMoodRecords(SyncService.this, CloudSyncer.SyncTarget.Cloud, moodRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    uploadDeviceInfo();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    reportStatus(errorCode, errorMessage, progressMax, progressValue);
                }
            });
        }
        else
            uploadDeviceInfo();
    }

    private void uploadDeviceInfo()
    {
        // Upload device information to cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadDeviceInformation), progressMax, progressValue);
        currentStep = SyncStep.uploadDeviceInfo;
        // deviceRecord and deviceInfo are set to null in startSync. Something must assign both
        // before the chain reaches this step, or a NullPointerException is thrown.
        deviceRecord.setDetails(deviceInfo.toString());
        deviceRecord.setLastSyncTime(syncDate);
        // The current record is saved, keyed by MAC address, before all records are loaded. The
        // upload therefore always includes this sync's time and info.
        MelridorUtils.getDatabase(SyncService.this).saveDeviceInfo(deviceRecord, deviceRecord.getMacAddress());
        ArrayList<DeviceRecord> deviceRecords = (ArrayList<DeviceRecord>)MelridorUtils.getDatabase(SyncService.this).getDeviceInfos();
        if (deviceRecords.size() > 0)
        {
            new CloudSyncer().syncDevices(SyncService.this,
                    CloudSyncer.SyncTarget.Cloud,
                    deviceRecords,
                    new SyncCallbacks.SyncDoneCallback() {
                        @Override
                        public void onSuccess() {
                            // From here, the three delete steps only report progress and move on
                            // to the cloud downloads.
                            clearCloudWeightRecords();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            reportStatus(errorCode, errorMessage, progressMax, progressValue);
                        }
                    });
        }
        else
            clearCloudWeightRecords();
    }

    private void clearCloudWeightRecords()
    {
        // Weight record deletion step: only reports progress and moves on
        reportStatus(33, getString(R.string.String_Sync_Cloud_DeleteWeightRecords), progressMax, progressValue);
        currentStep = SyncStep.deleteWeightRecords;
        clearCloudBpRecords();
    }

    private void clearCloudBpRecords(){
        // Blood pressure record deletion step: only reports progress and moves on
        reportStatus(33, getString(R.string.String_Sync_Cloud_DeleteBPRecords), progressMax, progressValue);
        currentStep = SyncStep.deleteBPRecords;
        clearCloudDeviceInfo();
    }

    private void clearCloudDeviceInfo()
    {
        // Device information deletion step: only reports progress and moves on
        reportStatus(33, getString(R.string.String_Sync_Cloud_DeleteDeviceInformation), progressMax, progressValue);
        currentStep = SyncStep.deleteDeviceInfo;
        fetchStepRecords();
    }

    private void fetchStepRecords()
    {
        // Get step records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetStepRecords), progressMax, progressValue);
        currentStep = SyncStep.getStepRecordsFromCloud;
        // Every cloud fetch passes 1 and syncDate to the repository. The step records that come
        // back are forwarded to QQ Sport.
        new HealthDataRepository().fetchStepRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.AlertListCallback() {
            @Override
            public void onAlerts(List<StepRecord3> models) {
                syncStepsToQQSport(models);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    private void syncStepsToQQSport(List<StepRecord3> records)
    {
        reportStatus(33, getString(R.string.String_Sync_Cloud_SyncStepRecordsToQQ), progressMax, progressValue);
        // With nothing to forward, the QQ check is skipped entirely.
        if (records == null || records.size() == 0) {
            fetchSleepRecords();
            return;
        }
        else {
            // 检查当前QQ账号是否已登录，如已登陆，则上传测量的数据到QQ运动
            JSONObject qqWgcRecord = MelridorUtils.loadQqSport(SyncService.this);

            // The upload needs a stored QQSport object with both a non-empty access_token and a
            // non-empty openid. If any of these is missing, the step is skipped without an error.
            if (qqWgcRecord == null ||
                    qqWgcRecord.optJSONObject("QQSport") == null ||
                    qqWgcRecord.optJSONObject("QQSport").optString("access_token").isEmpty() ||
                    qqWgcRecord.optJSONObject("QQSport").optString("openid").isEmpty())
            {
                // 当QQ账号未登录时，不需要上传数据
                fetchSleepRecords();
                return;
            }
            else {
                // 当QQ账号已登录时，上传数据
                new CloudSyncer().uploadStepsToQq(SyncService.this, qqWgcRecord.optJSONObject("QQSport").optString("openid"),
                        qqWgcRecord.optJSONObject("QQSport").optString("access_token"),
                        records,
                        new SyncCallbacks.SyncDoneCallback() {
                            @Override
                            public void onSuccess() {
                                fetchSleepRecords();
                            }

                            // A QQ Sport failure is swallowed so that the cloud downloads still
                            // run. This is the only onError in the chain that does not stop the
                            // sync.
                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                fetchSleepRecords();
                            }
                        });
            }
        }
    }

    private void fetchSleepRecords()
    {
        // Get sleep records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetSleepRecords), progressMax, progressValue);
        currentStep = SyncStep.getSleepRecordsFromCloud;
        new HealthDataRepository().fetchSleepRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.ReportListCallback() {
            @Override
            public void onReports(List<SleepRecord2> reports) {
                // The fetched lists are not used here. Each fetch only moves the chain to the next
                // download, and storing the results is left to HealthDataRepository.
                fetchStepGoals();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }
    private void fetchStepGoals()
    {
        // Get step goals from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetStepTargets), progressMax, progressValue);
        currentStep = SyncStep.getStepGoalsFromCloud;
        new HealthDataRepository().fetchStepGoals(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.GoalListCallback() {
            @Override
            public void onGoals(List<StepRecord2> models) {
                fetchMoods();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }
    private void fetchMoods()
    {
        // Get mood records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetMoods), progressMax, progressValue);
        currentStep = SyncStep.getMoodsFromCloud;
        new HealthDataRepository().fetchMoodRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.EntryListCallback() {
            @Override
            public void onEntries(List<MoodRecord> models) {
                fetchWeightRecords();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    private void fetchWeightRecords()
    {
        // Get weight records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetWeightRecords), progressMax, progressValue);
        currentStep = SyncStep.getWeightRecordsFromCloud;
        new HealthDataRepository().fetchWeightRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.SampleListCallback() {
            @Override
            public void onSamples(List<WeightRecord> models) {
                fetchBpRecords();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }
    private void fetchBpRecords()
    {
        // Get blood pressure records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetBPRecords), progressMax, progressValue);
        currentStep = SyncStep.getBloodPressureRecordsFromCloud;
        new HealthDataRepository().fetchBloodPressureRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.SummaryListCallback() {
            @Override
            public void onSummaries(List<BloodPressureRecord> models) {
                fetchHeartRateRecords();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    private void fetchHeartRateRecords()
    {
        // Get heart rate records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetHRRecords), progressMax, progressValue);
        currentStep = SyncStep.getPulseRecordsFromCloud;
        new HealthDataRepository().fetchHeartRateRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.RecordListCallback() {
            @Override
            public void onRecords(List<HeartRateRecord2> models) {
                fetchSpo2Records();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    private void fetchSpo2Records()
    {
        // Get Oxygen records on cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetSpO2Records), progressMax, progressValue);
        currentStep = SyncStep.getSpo2RecordsFromCloud;
        new HealthDataRepository().fetchSpo2Records(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.LevelListCallback() {
            @Override
            public void onLevels(List<OxygenRecord> models) {
                finishCloudSync();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    /**
     * Final cloud step. Depending on the model, it either reports 10 (complete) or goes on to
     * device-side clean-up, which is expected to report completion itself.
     */
    private void finishCloudSync()
    {
        // Finish
        reportStatus(33, getString(R.string.String_Sync_Cloud_End), progressMax, progressValue);
        currentStep = SyncStep.end;
        switch (deviceModel) {
            case MelriDorFit:
            case MelriDorFitPlus:
                // Both Fit models share this case, but only MelriDorFit clears weight records. Its
                // sequence counter and response count are reset before the clearing starts.
                if (deviceModel == DeviceModel.MelriDorFit)
                {
                    nextSequence = 1;
                    responseCount = 0;
                    clearWeightRecords();
                }
                else
                    reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                break;
            case MelriDorCareX:
            case MelriDorCareXHR:
            case MelriDorCare:
            case MelriDorCareOne:
                markAllBandData();
                break;
            case MelriDorCare2HR:
            case GoWatch790:
                reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                break;
            case CareWatch:
            case GoWatch820i:
            case GoWatch820iSupportNotification:
            case GoWatchXPRO:
            case GoWatch110i:
            case GoWatch110iPlus:
            case SpovanPilot:
                // Watch models mark step records when daily activity upload is supported, and mark
                // activities otherwise.
                if (supportsDailyActivityUpload())
                    markStepRecords();
                else
                    markActivities();
                break;
            case MelriDorPulse:
                reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                break;
            // A model with no case here gets no completion status from this method.
            default:
                break;
        }
        // Set as soon as this method runs, including when clean-up is still in progress or no
        // completion status was sent.
        DeviceContract.dataChanged = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new SyncBinder is returned on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder iBinder = new SyncBinder();
        return iBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
