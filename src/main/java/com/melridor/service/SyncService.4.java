package com.melridor.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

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
import com.melridor.bluetooth.command.CareCommand;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.bluetooth.command.FitCommand;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;
import com.melridor.run.general.R;
import java.nio.ByteOrder;
import java.util.ArrayList;

import junit.framework.Assert;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
/**
 * <b>MelriDor Sync Service</b>
 * <p/> Syncs data with MelriDor devices.
 * */
//--------------------------------------------------------------------------------------------------
public class SyncService extends Service {

//==================================================================================================
// Variable
//==================================================================================================

    // The device model.
    private DeviceContract.DeviceModel deviceModel;

    // The device name.
    private String deviceName = "";

    // A data structure holding the device's MAC address.
    private DeviceRecord deviceRecord = null;

    // A data structure consisting of user profile.
    private UserProfile userProfile = null;

    // Content about the Sync.
    private JSONObject deviceInfo = null;

    // Represents the maximum value of the progress bar indicator.
    private int progressMax = 100;

    // Represents the current progress of the progress bar indicator.
    private int progressValue = 0;

    // All kinds of order.
    private WeightCommand fitOperation = WeightCommand.checkSystemBluetoothStatus;
    /**
     * Each field holds the last step started for its device family. stepRunner and the reply
     * handling use it to decide what comes next.
     */
    private BandCommand careStep = BandCommand.checkSystemBluetoothStatus;
    private ActivityCommand activityStep = ActivityCommand.checkSystemBluetoothStatus;

    // Process runner.
    private Handler handler = new Handler();
    /**
     * The sequence number is sent with Fit commands. currentBlock picks which block of weight
     * records is requested.
     */
    private int nextSequence = 1;
    private int currentBlock = 1;

    // Weight records cache.
    private ArrayList<WeightRecord> fitnessRecords = new ArrayList<WeightRecord>();

    // Reset when a Fit sync starts.
    private int responseCount;

    // Shared Bluetooth adapter.
    private static BluetoothAdapter bluetoothAdapter = null;

    // Empty scan callback.
    private static final BluetoothAdapter.LeScanCallback emptyScanCallback =
            new BluetoothAdapter.LeScanCallback() {
        // A scan callback is required to start and stop an LE scan, but no result is used. The
        // same instance has to be passed to both the start and stop calls.
        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
            // do nothing
        }
    };

    //==============================================================================================
    // Define Enum
    //==============================================================================================

    // All kinds of processes for Fit/Fit plus.
    private enum WeightCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        syncTime,
        setUserSetting,
        getWeightRecords,
        clearWeightRecords
    }

    // All kinds of processes for Care/Care X/Care One/Care 2.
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
        clearFitnessData;
    }

    // All kinds of processes for activity devices.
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

    // All kinds of processes for Pulse Oximeter.
    private enum PulseCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        setTime,
        setCurrentUser,
        getUserRecords,
        clearUserRecords
    }

    //==============================================================================================
    // Define Enum for API.
    //==============================================================================================

    // All kinds of processes of health Sync.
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

    // The Listener interface for receiving sync status events.
    public interface StatusListener {

        /** Called when the sync status has changed. */
        void onStatus(int statusId, String message, int max, int current);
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

                CareCommand.disconnect(deviceModel);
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

}
