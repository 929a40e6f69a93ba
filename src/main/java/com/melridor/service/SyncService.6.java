package com.melridor.service;

import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;

import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.command.ActivityCommands;
import com.melridor.bluetooth.command.BleCommands;
import com.melridor.bluetooth.command.CareCommand;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.contract.MelridorUtils;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.customizeclass.ActivitySample;
import com.melridor.customizeclass.DndSettings;
import com.melridor.customizeclass.SleepAnalyzer;
import com.melridor.health.Activity2;
import com.melridor.health.DeviceRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.run.general.R;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;
import org.json.JSONObject;

import tw.com.velrenia.io.GetFreeSpace;

public class SyncService extends Service {
    private DeviceModel deviceModel;
    private String deviceName = "";
    private DeviceRecord deviceRecord = null;
    private JSONObject deviceInfo = null;

    private int progressMax = 100;
    private int progressValue = 0;

    // ==== Run through the MAIN steps ====
    private BandCommand careStep = BandCommand.checkSystemBluetoothStatus;
    private ActivityCommand activityStep = ActivityCommand.checkSystemBluetoothStatus;

    private Handler handler = new Handler();

    // ==== retry for Activity ====
    private int retryCount = 0;

    // ==== NMEA data ====
    private Handler nmeaHandler = new Handler();
    private String backupPath;
    private int expectedBytes;
    /**
     * This flag is cleared each time the flow moves to the next activity's NMEA data.
     */
    private boolean allBlocksReceived;

    // ==== data from band ====
    private ArrayList<SleepRecord2> sleepRecords = new ArrayList<SleepRecord2>();
    private ArrayList<StepRecord3> stepRecords = new ArrayList<StepRecord3>();
    private ArrayList<ActivitySample> bandSegments = new ArrayList<ActivitySample>();
    private ArrayList<Activity2> activityRecords = new ArrayList<Activity2>();

    private ArrayList<byte[]> fitFileBlocks = new ArrayList<byte[]>();
    /**
     * This counter is reset at the start of every NMEA data request.
     */
    private int activityPacketCount = 0;

    // =============== Step ===============
    private int expectedCount = 0;
    private int errorCount = 0;

    /**
     * The sync time is taken when the service object is created and is saved as the device's last
     * sync time.
     */
    private Date syncDate = new Date();

    // ================ Watch Activity Commands ===============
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

    // ================ Bluetooth Care Commands ===============
    private enum BandCommand {
        // ===== Check System Bluetooth Status =====
        checkSystemBluetoothStatus,

        // ===== Connecting to Care =====
        connectDevice,

        // ===== Informaton Command =====
        getBatteryInfo,
        getFirmwareVersion,
        getSerialNumber,
        getMacAddress,

        // ===== Do all the update =====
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

        // ===== Step Date =====
        getFitnessData,

        // ===== Sync Sleep Date
        syncCare2AllBandData,
        getCare2SportDataByTime,
        getCare2SleepDataByTime,
        getCare2HeartRateDataByTime,
        clearFitnessData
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
                deviceRecord.setSettingsJson(deviceInfo.toString());
                deviceRecord.setLastSyncTime(syncDate);
                MelridorUtils.getDatabase(SyncService.this)
                        .saveDevice(deviceRecord, deviceRecord.getMacAddress());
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
        List<SleepRecord2> history = CommonUtils
                .getDatabase(this)
                .querySleepRecords(MelridorUtils.addCalendarField(record.getTimestamp(), Calendar.MINUTE, -30).getTime(),
                        record.getTimestampForCompare());

        // With no sleep history in the window, the zero-score record is dropped and a zero step
        // record is stored at its time instead.
        if (history.size() <= 0) {

            StepRecord3 step = new StepRecord3();
            step.setStepCount(0);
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

    // ===== summary =====
    private int activityIndex;

    private void startActivitySummaries() {
        activityIndex = 0;
        // With no activities on the watch, the summary, lap and NMEA steps are skipped.
        if (activityRecords.size() > 0) {
            getActivitySummary(activityRecords.get(activityIndex).getActivityId());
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
        if (activityRecords.get(activityIndex).getSportType() == 2) {
            getActivityNmeaCounts();
        } else {
            getActivityLap(activityRecords.get(activityIndex).getActivityId());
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
        getActivityNmeaCount(activityRecords.get(activityIndex).getActivityId());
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
        int numNmeaRecords = activityRecords.get(activityIndex).getNmeaRecordCount();
        // An activity with no NMEA records skips the data request and goes straight to the next
        // activity.
        if (numNmeaRecords != 0) {
            retryCount = 0;
            getActivityNmeaData(activityRecords.get(activityIndex).getActivityId(), 0, numNmeaRecords);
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
            getActivitySummary(activityRecords.get(activityIndex).getActivityId());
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
            markActivity(activityRecords.get(activityIndex).getActivityId());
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
            markActivity(activityRecords.get(activityIndex).getActivityId());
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

}
