package com.melridor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.command.ActivityCommands;
import com.melridor.bluetooth.command.BleCommands;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.contract.MelridorUtils;
import com.melridor.contract.DeviceContract;
import com.melridor.customizeclass.ActivitySample;
import com.melridor.customizeclass.AlarmSettings;
import com.melridor.customizeclass.HealthDataHelper;
import com.melridor.customizeclass.SleepAnalyzer;
import com.melridor.customizeclass.data.ActivityLap;
import com.melridor.customizeclass.data.ActivityStats;
import com.melridor.customizeclass.data.GpsPoint;
import com.melridor.health.Activity2;
import com.melridor.health.DeviceRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.OxygenRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.WeightRecord;
import com.melridor.run.general.R;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {
    private DeviceContract.DeviceModel deviceModel;
    private String deviceName = "";
    private DeviceRecord deviceRecord = null;
    private JSONObject deviceInfo = null;
    private int progressMax = 100;
    private int progressValue = 0;
    private WeightCommand fitOperation = WeightCommand.checkSystemBluetoothStatus;
    private BandCommand careStep = BandCommand.checkSystemBluetoothStatus;
    private ActivityCommand activityStep = ActivityCommand.checkSystemBluetoothStatus;
    private boolean checkBleConnection = true;
    private Handler handler = new Handler();
    private int dataRetryCount = 0;
    private Handler nmeaHandler = new Handler();
    private Handler blockHandler = new Handler();
    private boolean isDataSending = false;
    private Handler rerequestHandler = new Handler();
    private int accountId = 0;
    private int userIndex = 1;
    private int recordIndex = 1;
    private ArrayList<WeightRecord> fitnessRecords = new ArrayList<>();
    private ArrayList<SleepRecord2> sleepRecords = new ArrayList<>();
    private ArrayList<StepRecord3> stepRecords = new ArrayList<>();
    private ArrayList<HeartRateRecord2> heartRateRecords = new ArrayList<>();
    private ArrayList<OxygenRecord> distanceRecords = new ArrayList<>();
    private ArrayList<Activity2> activityRecords = new ArrayList<>();
    private ArrayList<ActivitySample> bandSegments = new ArrayList<>();
    private ArrayList<byte[]> fitFileBlocks = new ArrayList<>();
    private int activityPacketCount = 0;
    private int expectedCount = 0;
    private int otherRecordCount = 0;
    private int segmentCount = 0;
    private int stepRecordsSent = 0;
    private Date syncDate = new Date();
    private final int blockSize;
    private int retryCount;
    private BroadcastReceiver fitReceiver;
    private int alarmIndex;
    private int alarmCount;
    private AlarmSettings alarmSettings;
    private BroadcastReceiver careReceiver;
    private final int tenMinutesMillis;
    private Date lastSyncDate;
    private BroadcastReceiver bleTaskReceiver;
    private int activityIndex;
    private int activityBlockIndex;
    private int blockPacketTotal;
    private int lastPacketLength;
    private int blockRetryCount;
    private boolean nmeaRetried;
    private String activityFileName;
    private String activityFileData;
    private ArrayList<ArrayList<byte[]>> blockGroups;
    private ArrayList<byte[]> blockBuffers;
    private boolean[] blockReceived;
    private StringBuilder logBuilder;
    private boolean logging;
    private int lastSequence;
    private BroadcastReceiver activityReceiver;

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

    private enum UserRecordCommand {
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

    private enum WeightCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        syncTime,
        setUserSetting,
        getWeightRecords,
        clearWeightRecords
    }

    public interface StatusListener {
        void onStatus(int step, String status, int max, int progress);
    }

    public SyncService() {
        blockSize = 5;
        retryCount = 0;
        fitReceiver = new BroadcastReceiver() {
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
                                retryCount = 0;
                                if (userIndex < 4) {
                                    userIndex++;
                                    setFitUserSetting();
                                    break;
                                }
                                userIndex = 1;
                                recordIndex = 1;
                                fitnessRecords = new ArrayList<>();
                                getWeightRecords();
                            } else if (fitOperation == WeightCommand.clearWeightRecords) {
                                retryCount = 0;
                                if (userIndex < 4) {
                                    userIndex++;
                                    clearFitRecords();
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
                                                if (userIndex < 4) {
                                                    userIndex++;
                                                    recordIndex = 1;
                                                    getWeightRecords();
                                                } else {
                                                    uploadWeightRecords();
                                                }
                                            } else {
                                                Float weight = Float.valueOf(new String(Arrays.copyOfRange(raw_data,
                                                        10, 14))) / 10.0F;
                                                WeightRecord weightRecord = new WeightRecord();
                                                weightRecord.setDeviceModel("MelriDor_Fit");
                                                weightRecord.setWeight(weight);
                                                weightRecord.setTimestamp(date);
                                                fitnessRecords.add(weightRecord);
                                                recordIndex++;
                                                getWeightRecords();
                                            }
                                        } catch (NumberFormatException e) {
                                            reportStatus(609, e.toString(), progressMax, progressValue);
                                        } finally {
                                            retryCount = 0;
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
                                    retryCount = 0;
                                    setFitUserSetting();
                                    break;
                                case clearWeightRecords:
                                    retryCount = 0;
                                    clearFitRecords();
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
                                weightRecord.setDeviceModel("MelriDor_FitPlus");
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
                            getWeightRecords();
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
                            deviceRecord.setBattery(String.format("%d", raw_data[0]));
                        }
                        readFirmwareVersion();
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
                                            sleepRecord.setDeviceName(deviceName);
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
                                            stepRecord.setDeviceName(deviceName);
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
                                            heartRateRecord.setHeartRate(ByteBuffer.wrap(heart_rate_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                            long time = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                            int rawOffset = TimeZone.getDefault().getRawOffset();
                                            int dstOffset = TimeZone.getDefault().inDaylightTime(syncDate)
                                                    ? TimeZone.getDefault().getDSTSavings() : 0;
                                            heartRateRecord.setTimestamp(new Date(time - (dstOffset + rawOffset)));
                                            heartRateRecord.setDeviceName(deviceName);
                                            heartRateRecords.add(heartRateRecord);
                                            OxygenRecord oxygenRecord = new OxygenRecord();
                                            oxygenRecord.setOxygen(ByteBuffer.wrap(oxygen_bytes).order(ByteOrder.LITTLE_ENDIAN).getShort());
                                            long oxygenTime = ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                            int oxygenRawOffset = TimeZone.getDefault().getRawOffset();
                                            int oxygenDstOffset = TimeZone.getDefault().inDaylightTime(syncDate)
                                                    ? TimeZone.getDefault().getDSTSavings() : 0;
                                            oxygenRecord.setTimestamp(new Date(oxygenTime - (oxygenDstOffset + oxygenRawOffset)));
                                            oxygenRecord.setDeviceName(deviceName);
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
                                                uploadActivityData();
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
                            deviceRecord.setDeviceInfo(deviceInfo.toString());
                            deviceRecord.setLastSyncDate(syncDate);
                            MelridorUtils.getDatabase(SyncService.this)
                                    .saveDevice(deviceRecord, deviceRecord.getMacAddress());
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
                                        doSetHandedness();
                                    }
                                    break;
                                case setMeasureHR:
                                    handler.removeCallbacks(stepRunner);
                                    if (deviceName.equals("MelriDor_CAREXPlusHR")
                                            && deviceInfo.optString("firmwareVersion").compareTo("2.04.01") >= 0) {
                                        doSetHRWarning();
                                    } else {
                                        doSetUserLanguage();
                                    }
                                    break;
                                case setHRWarning:
                                    handler.removeCallbacks(stepRunner);
                                    doSetUserLanguage();
                                    break;
                                case setUserLanguage:
                                    handler.removeCallbacks(stepRunner);
                                    if (deviceName.equals("MelriDor_CAREXPlusHR")
                                            && deviceInfo.optString("firmwareVersion").compareTo("1.01.02") >= 0) {
                                        doSetDoNotDisturb();
                                    } else {
                                        doSetHandedness();
                                    }
                                    break;
                                case setDoNotDisturb:
                                    handler.removeCallbacks(stepRunner);
                                    doSetHandedness();
                                    break;
                                case setHandedness:
                                    handler.removeCallbacks(stepRunner);
                                    if (!(deviceName.equals("MelriDor_CARE")
                                            && deviceInfo.optString("firmwareVersion").compareTo("1.01.03") < 0)) {
                                        doUpdateSetting();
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
                                                deviceRecord.setBattery(String.valueOf(raw_data[7] & 0xff));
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
                                            doSetHandedness();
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
                                        uploadActivityData();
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
                                                sleepHintRecord.setDeviceName(sleepRecords.get(0).getDeviceName());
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
                                                sleepHintRecord.setDeviceName(sleepRecordList.get(0).getDeviceName());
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
                                    deviceRecord.setBattery(Care2HrBandManager.lastTaskJsonObject.optString("chargingState")
                                            .equals("1") ? "255"
                                            : Care2HrBandManager.lastTaskJsonObject.optString("power"));
                                    readFirmwareVersion();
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
                                    deviceRecord.setDeviceInfo(deviceInfo.toString());
                                    MelridorUtils.getDatabase(SyncService.this)
                                            .saveDevice(deviceRecord, deviceRecord.getMacAddress());
                                    syncTime();
                                    break;
                                case syncTime:
                                    handler.removeCallbacks(stepRunner);
                                    doSetUserInfo();
                                    break;
                                case setUserInfo:
                                    handler.removeCallbacks(stepRunner);
                                    checkBleConnection = true;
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
                                    doSetSleepTime();
                                    break;
                                case setSleepTime:
                                    handler.removeCallbacks(stepRunner);
                                    lastSyncDate = MelridorUtils.addToDate(deviceRecord.getLastSyncDate(), 11, -6);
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
                                                stepRecord.setDeviceName(MelridorUtils.getDeviceName(deviceModel));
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
                                            sleepRecord.setDeviceName(MelridorUtils.getDeviceName(deviceModel));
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
                                                    || sleepRecord.getTimeMillis() - sleepRecordTimeStamp > 60000L) {
                                                StepRecord3 stepRecord = new StepRecord3();
                                                stepRecord.setTimestamp(new Date(sleepRecord.getTimeMillis() - 120000L));
                                                additionalStepData.add(stepRecord);
                                            }
                                            sleepRecordTimeStamp = sleepRecord.getTimeMillis();
                                        }
                                        for (StepRecord3 stepRecord : additionalStepData) {
                                            boolean found = false;
                                            for (StepRecord3 record : stepRecords) {
                                                if (record.getTimeMillis() == stepRecord.getTimeMillis()) {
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
                                                    && (sleepRecords.get(sleepRecords.size() - 1).getTimeMillis() - 1L) / 600000L
                                                    == (timeStamp.getTime() - 1L) / 600000L)) {
                                                if (sleepRecords.size() != 0) {
                                                    int score = sleepRecords.get(sleepRecords.size() - 1).getScore()
                                                            / sleepCount <= 1.0F ? 5 : 1;
                                                    sleepRecords.get(sleepRecords.size() - 1).setScore(score);
                                                }
                                                SleepRecord2 sleepRecord = new SleepRecord2();
                                                sleepRecord.setScore(allSleepRecords.get(i).getScore());
                                                sleepRecord.setTimestamp(allSleepRecords.get(i).getTimestamp());
                                                sleepRecord.setDeviceName(MelridorUtils.getDeviceName(deviceModel));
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
                                                heartRateRecord.setHeartRate(Care2HrBandManager.lastTaskJsonArray
                                                        .getJSONObject(i).optInt("heart"));
                                                heartRateRecord.setTimestamp(new Date(Care2HrBandManager.lastTaskJsonArray
                                                        .getJSONObject(i).optLong("stamps") * 1000L));
                                                heartRateRecord.setDeviceName(MelridorUtils.getDeviceName(deviceModel));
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
                                    uploadActivityData();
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
                long nextDay = records.get(0).getTimeMillis() / dayMillis * dayMillis + dayMillis;
                for (HeartRateRecord2 record : records) {
                    if (record.getTimeMillis() >= nextDay) {
                        for (List<HeartRateRecord2> quarter : quarters) {
                            if (!quarter.isEmpty()) {
                                int sum = 0;
                                for (HeartRateRecord2 item : quarter) {
                                    sum = item.getHeartRate() + sum;
                                }
                                HeartRateRecord2 last = quarter.get(quarter.size() - 1);
                                last.setHeartRate(sum / quarter.size());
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
                            sum = item.getHeartRate() + sum;
                        }
                        HeartRateRecord2 last = quarter.get(quarter.size() - 1);
                        last.setHeartRate(sum / quarter.size());
                        result.add(last);
                    }
                }
                return result;
            }
        };
        activityIndex = 0;
        activityBlockIndex = 0;
        blockPacketTotal = 0;
        lastPacketLength = 0;
        blockRetryCount = 0;
        nmeaRetried = false;
        activityFileName = null;
        activityFileData = null;
        blockGroups = new ArrayList<>();
        blockBuffers = new ArrayList<>();
        blockReceived = null;
        logBuilder = null;
        logging = false;
        lastSequence = -1;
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
                            logging = true;
                            lastSequence = Integer.parseInt(packetID, 2);
                            logBuilder = new StringBuilder();
                            for (int i = 1; i < raw_data.length; i++) {
                                logBuilder.append(String.format("%02X ", raw_data[i]));
                            }
                            complete = false;
                        } else if (typeID.equals("11")) {
                            if (logging) {
                                int sequenceNow = Integer.parseInt(packetID, 2);
                                if (sequenceNow - lastSequence == 1 || lastSequence == 31 && sequenceNow == 0) {
                                    lastSequence = sequenceNow;
                                    for (int i = 1; i < raw_data.length; i++) {
                                        logBuilder.append(String.format("%02X ", raw_data[i]));
                                    }
                                }
                            }
                            complete = false;
                        } else if (typeID.equals("10") && logging) {
                            int sequenceNow = Integer.parseInt(packetID, 2);
                            if (sequenceNow - lastSequence == 1 || lastSequence == 31 && sequenceNow == 0) {
                                lastSequence = sequenceNow;
                                for (int i = 1; i < raw_data.length; i++) {
                                    logBuilder.append(String.format("%02X ", raw_data[i]));
                                }
                                complete = true;
                                logging = false;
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
                                                                deviceRecord.setDeviceInfo(deviceInfo.toString());
                                                                deviceRecord.setLastSyncDate(syncDate);
                                                                MelridorUtils.getDatabase(SyncService.this)
                                                                        .saveDevice(deviceRecord, deviceRecord.getMacAddress());
                                                            } catch (JSONException e) {
                                                            } finally {
                                                                startActivityTransmission();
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
                                                    tmpActivity.setAccountId(accountId);
                                                    tmpActivity.setDeviceName(MelridorUtils.getDeviceName(deviceModel));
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
                                                    activityStats.setHeartRate(ByteBuffer.wrap(heart_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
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
                                                    lap2.setLapType(String.valueOf(243));
                                                    long lap2Time = ByteBuffer.wrap(lap2_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap2.setTime(MelridorUtils.formatDate(new Date(lap2Time), "HH:mm:ss",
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
                                                    lap4.setLapType(String.valueOf(244));
                                                    long lap4Time = ByteBuffer.wrap(lap4_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap4.setTime(MelridorUtils.formatDate(new Date(lap4Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap4.setDuration(String.valueOf(ByteBuffer.wrap(lap4_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap4.setTag("0");
                                                    byte[] lap5_bytes = new byte[35];
                                                    for (int i = 0; i < lap5_bytes.length; i++) lap5_bytes[i] = bigInt[i + 105];
                                                    ActivityLap lap5 = parseSampleRecord(lap5_bytes, 1);
                                                    Activity2 activity = activityRecords.get(activityIndex);
                                                    activity.getLaps().add(lap1);
                                                    activity.getLaps().add(lap2);
                                                    activity.getLaps().add(lap3);
                                                    activity.getLaps().add(lap4);
                                                    activity.getLaps().add(lap5);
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
                                                    activityStats.setHeartRate(ByteBuffer.wrap(heart_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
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
                                                    lap2.setLapType(String.valueOf(243));
                                                    long lap2Time = ByteBuffer.wrap(lap2_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap2.setTime(MelridorUtils.formatDate(new Date(lap2Time), "HH:mm:ss",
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
                                                    lap4.setLapType(String.valueOf(244));
                                                    long lap4Time = ByteBuffer.wrap(lap4_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap4.setTime(MelridorUtils.formatDate(new Date(lap4Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap4.setDuration(String.valueOf(ByteBuffer.wrap(lap4_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap4.setTag("0");
                                                    byte[] lap5_bytes = new byte[37];
                                                    for (int i = 0; i < lap5_bytes.length; i++) lap5_bytes[i] = bigInt[i + 109];
                                                    ActivityLap lap5 = parseLapRecord(lap5_bytes, 1);
                                                    Activity2 activity = activityRecords.get(activityIndex);
                                                    activity.getLaps().add(lap1);
                                                    activity.getLaps().add(lap2);
                                                    activity.getLaps().add(lap3);
                                                    activity.getLaps().add(lap4);
                                                    activity.getLaps().add(lap5);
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
                                                    activityStats.setHeartRate(ByteBuffer.wrap(heart_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) speed_bytes[i] = bigInt[i + 35];
                                                    activityStats.setSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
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
                                                    activityStats.setSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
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
                                                    lap2.setLapType(String.valueOf(243));
                                                    long lap2Time = ByteBuffer.wrap(lap2_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap2.setTime(MelridorUtils.formatDate(new Date(lap2Time), "HH:mm:ss",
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
                                                    lap4.setLapType(String.valueOf(244));
                                                    long lap4Time = ByteBuffer.wrap(lap4_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap4.setTime(MelridorUtils.formatDate(new Date(lap4Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap4.setDuration(String.valueOf(ByteBuffer.wrap(lap4_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap4.setTag("0");
                                                    byte[] lap5_bytes = new byte[35];
                                                    for (int i = 0; i < lap5_bytes.length; i++) lap5_bytes[i] = bigInt[i + 113];
                                                    ActivityLap lap5 = parseSampleRecord(lap5_bytes, 1);
                                                    Activity2 activity = activityRecords.get(activityIndex);
                                                    activity.getLaps().add(lap1);
                                                    activity.getLaps().add(lap2);
                                                    activity.getLaps().add(lap3);
                                                    activity.getLaps().add(lap4);
                                                    activity.getLaps().add(lap5);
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
                                                    activityStats.setHeartRate(ByteBuffer.wrap(heart_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                    byte[] speed_bytes = new byte[4];
                                                    for (int i = 0; i < 4; i++) speed_bytes[i] = bigInt[i + 35];
                                                    activityStats.setSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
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
                                                    activityStats.setSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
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
                                                    lap2.setLapType(String.valueOf(243));
                                                    long lap2Time = ByteBuffer.wrap(lap2_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap2.setTime(MelridorUtils.formatDate(new Date(lap2Time), "HH:mm:ss",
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
                                                    lap4.setLapType(String.valueOf(244));
                                                    long lap4Time = ByteBuffer.wrap(lap4_time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L;
                                                    lap4.setTime(MelridorUtils.formatDate(new Date(lap4Time), "HH:mm:ss",
                                                            TimeZone.getTimeZone("GMT")));
                                                    lap4.setDuration(String.valueOf(ByteBuffer.wrap(lap4_duration_bytes)
                                                            .order(ByteOrder.LITTLE_ENDIAN).getInt()));
                                                    lap4.setTag("0");
                                                    byte[] lap5_bytes = new byte[37];
                                                    for (int i = 0; i < lap5_bytes.length; i++) lap5_bytes[i] = bigInt[i + 117];
                                                    ActivityLap lap5 = parseLapRecord(lap5_bytes, 1);
                                                    Activity2 activity = activityRecords.get(activityIndex);
                                                    activity.getLaps().add(lap1);
                                                    activity.getLaps().add(lap2);
                                                    activity.getLaps().add(lap3);
                                                    activity.getLaps().add(lap4);
                                                    activity.getLaps().add(lap5);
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
                                                    activityStats.setSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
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
                                                    activityStats.setCadence(ByteBuffer.wrap(cadence_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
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
                                        getActivityLaps();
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
                                                    activityRecords.get(activityIndex).getLaps().add(parseSampleRecord(bigInt, 3));
                                                    ActivityCommands.requestNextRecord(deviceModel);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 19 || infoType == 20 || infoType == 21 || infoType == 22
                                                    || infoType == 23 || infoType == 24) {
                                                if (bigInt.length == 39) {
                                                    activityRecords.get(activityIndex).getLaps().add(parseLapRecord(bigInt, 3));
                                                    ActivityCommands.requestNextRecord(deviceModel);
                                                } else {
                                                    responseSuccess = false;
                                                }
                                            } else if (infoType == 26) {
                                                if (bigInt.length == 36) {
                                                    activityRecords.get(activityIndex).getLaps().add(parseCompactRecord(bigInt));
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
                                            getActivityNmeaData(activityRecords.get(activityIndex).getActivityId(),
                                                    activityRecords.get(activityIndex).getNmea().getRecords().size() * 3,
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
                                                                - activity.getNmea().getRecords().size() * 3);
                                                        // refetch once when too many points are missing
                                                        if (diff > 10 && diff > activity.getNmeaTotal() * 0.1) {
                                                            if (nmeaRetried) {
                                                                handler.post(stepRunner);
                                                            } else {
                                                                nmeaRetried = true;
                                                                activity.getNmea().getRecords().clear();
                                                                getActivityNmeaData(activity.getActivityId(), 0,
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
                                                gpsPoint.setLongitude(ByteBuffer.wrap(longitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1E06);
                                                gpsPoint.setLatitude(ByteBuffer.wrap(latitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1E06);
                                                gpsPoint.setType(200);
                                                gpsPoint.setTimestamp(ByteBuffer.wrap(time_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                gpsPoint.setSpeed(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                gpsPoint.setElevation(0.0F);
                                                gpsPoint.setAltitude(ByteBuffer.wrap(altitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat());
                                                gpsPoint.setUpLongitude(ByteBuffer.wrap(up_longitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                                gpsPoint.setValidFlag(valid & 0xff);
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
                                                dataRetryCount = 0;
                                                Activity2 activity = activityRecords.get(activityIndex);
                                                activity.getNmea().getRecords().add(gpsPoint);
                                                activityPacketCount++;
                                                // acknowledge every fifth packet and the last one
                                                boolean isSend;
                                                if (activityPacketCount >= 5) {
                                                    activityPacketCount = 0;
                                                    isSend = true;
                                                } else {
                                                    isSend = activity.getNmeaTotal()
                                                            < activity.getNmea().getRecords().size() * 3 + 3;
                                                }
                                                if (isSend) {
                                                    ActivityCommands.requestNextRecord(deviceModel);
                                                    reportStatus(33,
                                                            String.format(getString(R.string.String_Sync_Watch_GetActivityNmeaData),
                                                                    activityIndex + 1,
                                                                    activityRecords.size(),
                                                                    activity.getNmea().getRecords().size() * 3,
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
                                        deviceRecord.setDeviceInfo(deviceInfo.toString());
                                        deviceRecord.setLastSyncDate(syncDate);
                                        MelridorUtils.getDatabase(SyncService.this)
                                                .saveDevice(deviceRecord, deviceRecord.getMacAddress());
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
                                                    stepRecord.setDeviceName(MelridorUtils.getDeviceName(deviceModel));
                                                    stepRecords.add(stepRecord);
                                                    dataRetryCount = 0;
                                                    stepRecordsSent++;
                                                    boolean isSend = false;
                                                    if (stepRecordsSent >= 5) {
                                                        stepRecordsSent = 0;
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
                                                    onStepRecordsDone();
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
                                blockHandler.removeCallbacks(blockTimeoutRunner);
                                byte[] chunk = new byte[raw_data.length - 1];
                                for (int i = 0; i < chunk.length; i++) chunk[i] = raw_data[i + 1];
                                int partNumber = raw_data[0] & 0xff;
                                // full packets carry 19 bytes; only the last packet of a block may be shorter
                                if (partNumber < blockBuffers.size() && (chunk.length == 19
                                        || chunk.length == lastPacketLength && partNumber == blockPacketTotal - 1)
                                        && !blockReceived[partNumber]) {
                                    blockBuffers.set(partNumber, chunk);
                                    blockReceived[partNumber] = true;
                                }
                                blockHandler.postDelayed(blockTimeoutRunner,
                                        partNumber == 3 && raw_data.length == 8 ? 1000L : 5000L);
                            }
                        } else if (activityStep == ActivityCommand.getActivityBlockPacket) {
                            if (raw_data.length > 1) {
                                byte[] chunk = new byte[raw_data.length - 1];
                                for (int i = 0; i < chunk.length; i++) chunk[i] = raw_data[i + 1];
                                rerequestHandler.removeCallbacks(rerequestRunner);
                                int partNumber = raw_data[0] & 0xff;
                                if (chunk.length != 19
                                        && (chunk.length != lastPacketLength || partNumber != blockPacketTotal - 1)) {
                                    rerequestHandler.post(rerequestRunner);
                                } else {
                                    isDataSending = true;
                                    blockBuffers.set(partNumber, chunk);
                                    blockReceived[partNumber] = true;
                                    rerequestHandler.postDelayed(rerequestRunner, 5000L);
                                }
                            } else if (raw_data.length == 1 && raw_data[0] == 4) {
                                rerequestHandler.removeCallbacks(rerequestRunner);
                                rerequestHandler.post(rerequestRunner);
                            } else {
                                rerequestHandler.removeCallbacks(rerequestRunner);
                                rerequestHandler.post(rerequestRunner);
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
                                                        startWatchSync();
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
                                                        startActivityTransmission();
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
                activityLap.setTime(MelridorUtils.formatDate(new Date(ByteBuffer.wrap(t_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()
                        * 1000L), "HH:mm:ss", TimeZone.getTimeZone("GMT")));
                activityLap.setSpeed(String.valueOf(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setDuration(String.valueOf(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                activityLap.setDistance(String.valueOf(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setAltitude(String.valueOf(ByteBuffer.wrap(altitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setSteps(String.valueOf(ByteBuffer.wrap(steps_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                switch (typeId) {
                    case 240:
                        activityLap.setLapType(String.valueOf(240));
                        break;
                    case 241:
                        activityLap.setLapType(String.valueOf(241));
                        break;
                    case 242:
                        activityLap.setLapType(String.valueOf(242));
                        break;
                    case 243:
                        activityLap.setLapType(String.valueOf(243));
                        break;
                    case 244:
                        activityLap.setLapType(String.valueOf(244));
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
                activityLap.setTime(MelridorUtils.formatDate(new Date(ByteBuffer.wrap(t_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()
                        * 1000L), "HH:mm:ss", TimeZone.getTimeZone("GMT")));
                activityLap.setSpeed(String.valueOf(ByteBuffer.wrap(speed_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setDuration(String.valueOf(ByteBuffer.wrap(duration_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                activityLap.setDistance(String.valueOf(ByteBuffer.wrap(distance_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setAltitude(String.valueOf(ByteBuffer.wrap(altitude_bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()));
                activityLap.setSteps(String.valueOf(ByteBuffer.wrap(steps_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()));
                switch (typeId) {
                    case 20:
                        activityLap.setLapType(String.valueOf(240));
                        break;
                    case 21:
                        activityLap.setLapType(String.valueOf(241));
                        break;
                    case 22:
                        activityLap.setLapType(String.valueOf(242));
                        break;
                    case 23:
                        activityLap.setLapType(String.valueOf(243));
                        break;
                    case 24:
                        activityLap.setLapType(String.valueOf(244));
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
                activityLap.setTime(MelridorUtils.formatDate(new Date(ByteBuffer.wrap(t_bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()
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
}
