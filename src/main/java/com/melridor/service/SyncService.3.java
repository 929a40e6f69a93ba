package com.melridor.service;

import android.app.Service;
import android.content.BroadcastReceiver;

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
import com.melridor.contract.DeviceContract;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.health.UserProfile;
import com.melridor.run.general.R;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {

    private StatusListener callback;
    private DeviceRecord deviceRecord = null;
    private UserProfile userProfile = null;
    private JSONObject deviceInfo = null;
    private DeviceModel deviceModel;
    private int progressMax = 100, progressValue = 0;

    /**
     * At most one of these receivers is registered per sync, and which one depends on the device
     * model.
     */
    private BroadcastReceiver bleReceiver, careReceiver, bleTaskReceiver, activityReceiver;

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
        deviceRecord = MelridorUtils.getDatabase(this).getDevice(MelridorUtils.getDeviceTypeName(deviceModel));
        if (deviceRecord != null) {
            try {
                deviceInfo = new JSONObject(deviceRecord.getInfoJson());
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
            userProfile = MelridorUtils.getDatabase(this).getUserProfile();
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

    /**
     * Each protocol family tracks its current step in one of the fields below. They all start at
     * checkSystemBluetoothStatus and are moved to connectDevice before connectBandDevice is
     * called.
     */
    private PulseCommand pulseStep = PulseCommand.checkSystemBluetoothStatus;
    private enum PulseCommand {
        checkSystemBluetoothStatus, connectDevice, setTime, setCurrentUser, getUserRecords, clearUserRecords;
    }

    private WeightCommand fitOperation = WeightCommand.checkSystemBluetoothStatus;
    private enum WeightCommand {
        checkSystemBluetoothStatus, connectDevice, syncTime, setUserSetting, getWeightRecords, clearWeightRecords;
    }

    private BandCommand careStep = BandCommand.checkSystemBluetoothStatus;
    /**
     * Holds the step names for the Care band protocol. The names with Care2 in them are steps
     * specific to the Care2HR model, which shares this step field with the other Care models.
     */
    private enum BandCommand {
        checkSystemBluetoothStatus, connectDevice,
        getBatteryInfo, getFirmwareVersion, getSerialNumber, getMacAddress, syncTime, setUserInfo,
        setAlarm, setStepTarget, setSystemUnit, setTimeFormat, setAutoLightUp, setSittingForLong, setBLEDisconnect,
        setANTPlus, setMeasureHR, setHRWarning, setSleepTime, setUserLanguage, setDoNotDisturb, setHandedness, updateSetting, getFitnessData,
        syncCare2AllBandData, getCare2SportDataByTime, getCare2SleepDataByTime, getCare2HeartRateDataByTime, clearFitnessData;
    }

    private ActivityCommand activityStep = ActivityCommand.checkSystemBluetoothStatus;
    /**
     * Holds the step names for watch activity transfer. Transmission is opened by
     * startActivityTransmission and closed by stopActivityTransmission.
     */
    private enum ActivityCommand {
        checkSystemBluetoothStatus, connectDevice,
        startActivityTransmission, getTotalFitnessData, getFitnessData, getTotalActivityRecords, getActivitySummary, getActivityLap,
        getTotalActivityNmeaRecords, getActivityNmeaData, getActivityBlock, getActivityBlockPacket, getFirmwareVersion,
        markDailyActivity, markRunActivityRecords, stopActivityTransmission
    }

}
