package com.melridor.service;

import android.app.Service;
import android.os.Handler;

import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.command.CareCommand;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.AlarmSettings;
import com.melridor.customizeclass.HeartRateWarningSettings;
import com.melridor.customizeclass.IdleAlertSetting;
import com.melridor.customizeclass.MeasureHRSetting;
import com.melridor.health.StepRecord2;
import com.melridor.health.UserProfile;
import com.melridor.run.general.R;

import junit.framework.Assert;
import org.json.JSONObject;

public class SyncService extends Service {
    private static final int INIT_PROGRESS_MAX = 100;
    private static final int NEXT_TIME_INTERVAL = 1;
    private static final int SCALE_INTERVAL = 5;
    private static final int ONE_SEC = 1000;
    private enum BandCommand
    {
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

    private String deviceName = "";
    private DeviceModel deviceModel;
    private UserProfile userProfile = null;
    private JSONObject deviceInfo = null;
    private int progressMax = INIT_PROGRESS_MAX;
    private int progressValue = 0;
    private int alarmIndex;
    private int alarmCount;
    private BandCommand careStep = BandCommand.checkSystemBluetoothStatus;

    private Handler handler = new Handler();
    private AlarmSettings alarmSettings;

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
                    CareCommand.sendGeoPosition(deviceModel, userProfile.getHeight(), userProfile.getWeight(), MelridorUtils.getYearsSince(userProfile.getBirthday()), (int) (userProfile.getHeight() * 0.45));
                    break;
                case MelriDorCareOne:
                    // Care One encodes male as 0 and any other gender as 1, the reverse of Care 2
                    // HR below.
                    CareOneCommand.sendScale(deviceModel, userProfile.getHeight(), userProfile.getWeight(), userProfile.getGender().equalsIgnoreCase("male") ? 0 : 1, userProfile.getBirthday().getYear(), userProfile.getBirthday().getMonth(), userProfile.getBirthday().getDay());
                    break;
                case MelriDorCare2HR:
                    // Care 2 HR encodes male as 1, and imperial units as 1 with anything else as
                    // 0.
                    Care2HrBandManager.syncUserMsgToDevice(userProfile.getGender().equalsIgnoreCase("male") ? 1 : 0, MelridorUtils.getYearsSince(userProfile.getBirthday()), userProfile.getHeight(), userProfile.getWeight(), userProfile.getUnitSystem().equals("imperial") ? 1 : 0, String.valueOf(userProfile.getGid()));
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
                    if (!alarmSettings.hasAlarmType())
                        CareCommand.sendDataBlock(deviceModel, alarmIndex, alarmSettings.getAlarms().get(alarmIndex).isEnabled() ? 1 : 0, alarmSettings.getAlarms().get(alarmIndex).getRepeatDays(), alarmSettings.getAlarms().get(alarmIndex).getTimeSeconds());
                    else
                        CareCommand.sendFlagsAndTimer(deviceModel, alarmIndex, alarmSettings.getAlarms().get(alarmIndex).isEnabled() ? 1 : 0, alarmSettings.getAlarms().get(alarmIndex).getRepeatDays(), alarmSettings.getAlarms().get(alarmIndex).getTimeSeconds(), alarmSettings.getAlarms().get(alarmIndex).getAlarmType());
                    break;
                case MelriDorCareOne:
                    CareOneCommand.sendReminder(deviceModel, alarmIndex, alarmSettings.getAlarms().get(alarmIndex).isEnabled() ? 1 : 0, alarmSettings.getAlarms().get(alarmIndex).getRepeatDays(), alarmSettings.getAlarms().get(alarmIndex).getTimeSeconds(), alarmSettings.getAlarms().get(alarmIndex).getAlarmType());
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
                    if(alarmSettings.getAlarms().get(alarmIndex).isEnabled()) {
                        switch (alarmSettings.getAlarms().get(alarmIndex).getAlarmType()) {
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
                            alarmSettings.getAlarms().get(alarmIndex).isEnabled() ? 1 : 0,
                            alarmSettings.getAlarms().get(alarmIndex).getTimeSeconds() / 3600,
                            alarmSettings.getAlarms().get(alarmIndex).getTimeSeconds() % 3600 / 60,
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
        StepRecord2 sr = MelridorUtils.getDatabase(this).getLatestStepRecord();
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
                    CareCommand.setSensitivity(deviceModel, userProfile.getUnitSystem().equalsIgnoreCase("imperial") ? 0 : 1);
                    break;
                case MelriDorCareOne:
                    // Care One takes unit and time format in one command: imperial gives 2, else
                    // 1; a "12" time format gives 2, else 1. deviceInfo is read here without a
                    // null check.
                    CareOneCommand.sendWeightScale(deviceModel, userProfile.getHeight(), userProfile.getGender().equals("male") ? 0 : 1, userProfile.getUnitSystem().equalsIgnoreCase("imperial") ? 2 : 1, deviceInfo.optString("timeFormat", "24").equals("12") ? 2 : 1);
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
                CareCommand.syncClock(deviceModel, deviceInfo.optString("timeFormat", "24").equals("24") ? 1 : 0);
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
        idleAlertSetting.setStartMinutes(MelridorUtils.parseDurationMinutes(jidleAlert.optString("idleStartTimeStamp", "09:00")));
        idleAlertSetting.setEndMinutes(MelridorUtils.parseDurationMinutes(jidleAlert.optString("idleEndTimeStamp", "17:00")));
        // Default interval is 30 for Care 2 and 15 for others; the value is cast to short.
        idleAlertSetting.setInterval((short) jidleAlert.optInt("idleIntervalTimeStamp", deviceName.equals("MelriDor_CARE2")?30:15));
        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
                CareCommand.sendScheduleEntry(deviceModel, idleAlertSetting.isIdleAlertEnabled() ? 1 : 0, idleAlertSetting.getRepeatDays(), idleAlertSetting.getStartMinutes(), idleAlertSetting.getEndMinutes(), idleAlertSetting.getInterval());
                break;
            case MelriDorCareOne:
                CareOneCommand.sendSchedule(deviceModel, idleAlertSetting.isIdleAlertEnabled()?1:0,idleAlertSetting.getRepeatDays(), idleAlertSetting.getStartMinutes(), idleAlertSetting.getEndMinutes(), idleAlertSetting.getInterval());
                break;
            case MelriDorCare2HR:
                // Care 2 HR has no enable flag here; a disabled alert is sent as an all-zero start
                // and end time with the interval kept.
                if(idleAlertSetting.isIdleAlertEnabled()) {
                    Care2HrBandManager.setLongSittingTime(idleAlertSetting.getInterval(),
                            idleAlertSetting.getStartMinutes()/60,
                            idleAlertSetting.getStartMinutes()%60,
                            idleAlertSetting.getEndMinutes()/60,
                            idleAlertSetting.getEndMinutes()%60);
                }
                else {
                    Care2HrBandManager.setLongSittingTime(idleAlertSetting.getInterval(),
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
        measureHRSetting.setMeasureEnabled(jmesureHR.optBoolean("measureHROnOff", true));
        measureHRSetting.setRepeatDays(MelridorUtils.toRepeatBits(jmesureHR.optInt("measureRepeatDays", 127)));
        measureHRSetting.setStartMinutes(MelridorUtils.parseDurationMinutes(jmesureHR.optString("measureStartTimeStamp", "00:00")));
        measureHRSetting.setEndMinutes(MelridorUtils.parseDurationMinutes(jmesureHR.optString("measureEndTimeStamp", "23:59")));
        measureHRSetting.setInterval((short) jmesureHR.optInt("measureIntervalTimeStamp", 120));
        switch (deviceModel) {
            case MelriDorCareXHR:
                CareCommand.sendFlagsWithSchedule(deviceModel, measureHRSetting.isMeasureEnabled()?1:0, measureHRSetting.getRepeatDays(), measureHRSetting.getInterval(), measureHRSetting.getStartMinutes(), measureHRSetting.getEndMinutes());
                break;
            case MelriDorCare2HR:
                // Care 2 HR only receives on or off; when on it covers 00:00 to 23:59, when off
                // every time is 0, and the repeat days and interval are not sent.
                Care2HrBandManager.autoTestHeartRate(measureHRSetting.isMeasureEnabled(),0,0,measureHRSetting.isMeasureEnabled()?23:0, measureHRSetting.isMeasureEnabled()?59:0);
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
        hrWarningSettings.setWarningEnabled(jhrWarning.optBoolean("enableHRWarning", false));
        hrWarningSettings.setMaxLimit(jhrWarning.optInt("maxHRLimit"));
        hrWarningSettings.setMinLimit(jhrWarning.optInt("minHRLimit"));
        // Only Care X HR supports heart rate warnings.
        switch (deviceModel) {
            case MelriDorCareXHR:
                CareCommand.setRgbColor(deviceModel, hrWarningSettings.isWarningEnabled()?1:0, hrWarningSettings.getMaxLimit(), hrWarningSettings.getMinLimit());
                break;
            default:
                Assert.fail("Care setHRWarning didn't support " + deviceName);
                break;
        }


        handler.postDelayed(stepRunner, (deviceName.equals("MelriDor_CAREONE") || deviceName.equals("MelriDor_CARE2")?SCALE_INTERVAL:NEXT_TIME_INTERVAL)*ONE_SEC);
    }

}
