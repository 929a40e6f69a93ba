/*
 * Pairs one Bluetooth device model, chosen at construction, and stores a DeviceRecord for it.
 * startPairing scans for the model's advertised name for up to 15 seconds, and scanTimeoutTask
 * picks the strongest match. connectDevice then either connects through the model's static config
 * object or asks the system to bond. Device replies arrive as broadcasts, and the per-family
 * receivers advance the careCommand, watchCommand or pulseStep state machines, re-arming
 * commandTimeoutTask at each step while timeoutTask guards the connection. Success goes through
 * saveDeviceAndFinish and finishPairing, failure through onError, and both unregister the
 * receivers before calling pairingCallback.
 */
package com.melridor.sync;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.melridor.ble.callback.BleCallbacks;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.bluetooth.ble.connection.data.CareOneProfiles;
import com.melridor.bluetooth.ble.connection.data.CareWatchPreset;
import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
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
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.bluetooth.command.FitCommand;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.ParsedAdvertisement;
import com.melridor.customizeclass.ScanDevice;
import com.melridor.health.DeviceRecord;
import com.melridor.health.UserProfile;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller drives an instance in this order: construct it with the model, call startPairing with
 * a callback, and, when a pair code has been reported through onPrint, call confirmPairingCode
 * with that same string. setPin answers a system pairing request that was reported through
 * onDeviceFound. connectDevice is public too, so a caller that already holds a BluetoothDevice can
 * skip the scan. The Handlers are created without a Looper argument, so they run on the thread
 * that built the instance; the receivers are registered without a handler, so they run on the main
 * thread.
 */
public class DevicePairing {

    /**
     * Static, so every instance shares one adapter reference and each constructor overwrites it.
     * The LE scan start and stop calls and isBluetoothEnabled use it.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set only by initApplication, that is, for the band model. Its receiver is registered on this
     * object rather than on mContext, and bondExistingDevices and saveDeviceAndFinish fall back to
     * it when mContext is null.
     */
    private Application application = null;
    /**
     * Holds the activity, DeviceContract.appContext, or the application context from
     * initApplication. Every receiver except care2HrReceiver is registered and unregistered
     * through it, and the database helper is opened with it.
     */
    private Context mContext = null;
    /**
     * Kept for saveDeviceAndFinish, which builds DeviceConnector objects with it to reset
     * previously stored devices.
     */
    private Activity mActivity = null;
    /**
     * Receives every outcome: onPrint for a pair code or the final result, onDone before system
     * bonding, onDeviceFound for a pairing request, and onError for failures. startPairing and
     * confirmPairingCode replace it, and connectDevice replaces it only when given a non-null
     * callback. notifyPaired, finishPairing and onError call Assert.fail while it is null.
     */
    private BleCallbacks.DeviceCallback pairingCallback = null;
    /**
     * Fixed once, in initApplication or initDeviceManager. The switches on it choose the receiver,
     * the filter, the config object, the advertised name and the error and timeout handling for
     * the model.
     */
    private DeviceContract.DeviceModel deviceType;
    /**
     * The device handed to createBond. setPin sends the PIN to this device, so setPin has a target
     * only after a bond has been requested.
     */
    private BluetoothDevice pendingDevice;
    /**
     * The advertised name to look for, assigned in registerReceivers before any scan starts.
     * onLeScan, bindBondedDevices and bondExistingDevices compare device names with it.
     */
    private String deviceName;
    /**
     * A static list of matching scan reports, shared by all instances. startPairing clears it
     * before each scan, and scanTimeoutTask chooses from it.
     */
    private static ArrayList<ScanDevice> scanResults = new ArrayList<>();
    /**
     * The current step of the handshake handled by careReceiver. A reply advances the flow only
     * when this field holds the step that the reply answers, so late or repeated replies are
     * ignored without an error. confirmPairingCode sets it to GetBatteryInfo, connectDevice sets
     * it to SyncTime for two models, and commandTimeoutTask reads it to name the step that timed
     * out.
     */
    private CareCommand careCommand = CareCommand.GetBatteryInfo;
    /**
     * The current step of the handshake parsed in the ACTION_DATA_AVAILABLE_820i branch of
     * watchReceiver. confirmPairingCode resets it to SyncTime, and each matching reply moves it
     * one step forward.
     */
    private WatchCommand watchCommand = WatchCommand.SyncTime;
    /**
     * Counts the user-setting writes in fitReceiver. connectDevice resets it to 1, and the reply
     * that finds it at 5 ends pairing.
     */
    private int retryCount = 1;
    /**
     * Serves both scale filters. Data replies drive repeated user-setting writes, and the connect
     * action alone finishes pairing. Any other action in those filters, including the data action
     * of the second filter, matches neither branch and is ignored.
     */
    private BroadcastReceiver fitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCommandRecognize = false;

            if (intent.getAction().equals("ACTION_DATA_AVAILABLE_FIT")) {
                byte[] commandBuffer = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                // Masking with 0xff turns the signed Java byte into a value from 0 to 255 before
                // the switch, so codes above 127 would also compare as written.
                switch (commandBuffer[0] & 0xff) {
                    case 97:
                        // Only a four-byte reply that starts with 97 takes part. Each such reply
                        // cancels both watchdogs before the code decides whether to write again or
                        // to finish.
                        if (commandBuffer.length == 4) {
                            timeoutHandler.removeCallbacks(timeoutTask);
                            commandHandler.removeCallbacks(commandTimeoutTask);

                            // Trace: connectDevice sets retryCount to 1. The replies that find it
                            // at 1, 2, 3 and 4 each send the setting and increment it, so the
                            // fifth such reply sees 5 and saves the device with an empty serial
                            // number. Four writes are sent in total.
                            if (retryCount >= 5) {

                                isCommandRecognize = true;
                                saveDeviceAndFinish("");
                                break;
                            }

                            UserProfile user = MelridorUtils.getDatabase(mContext).getMemberProfile();
                            // The default code is 01. A female profile gives 11 when pregnant and
                            // 00 otherwise, a male profile gives 01, and any other gender string
                            // keeps the default. The value becomes the sixth argument of
                            // sendUserSetting.
                            String weight = "01";
                            String gender = user.getGender();
                            switch (gender) {
                                case "female":
                                    weight = user.isPregnant() ? "11" : "00";
                                    break;
                                case "male":
                                    weight = "01";
                                    break;
                            }

                            isCommandRecognize = true;
                            // Sends the attempt number, the age computed from the birthday, 1 for
                            // a metric profile or 0 otherwise, a constant 1, the code above and
                            // the height.
                            FitCommand.sendUserSetting(deviceType, retryCount,
                                    MelridorUtils.getAge(user.getBirthday()),
                                    user.getSystemUnit().equals("metric") ? "1" : "0", "1", weight, user.getHeight());
                            retryCount++;
                            // Each write gets five seconds. If no further 97 reply arrives in that
                            // time, commandTimeoutTask ends pairing with error 29.
                            commandHandler.postDelayed(commandTimeoutTask, 5000L);
                        }
                        break;
                    // Every other first byte is marked as recognized and dropped, so unrelated
                    // notifications from the scale cause no error.
                    default:
                        isCommandRecognize = true;
                        break;
                }

                // Reached only for a reply that starts with 97 but is not four bytes long, because
                // the default branch marks every other first byte as recognized.
                if (!isCommandRecognize) {
                    onError(609, "Byte length not enough");
                }
            } else if (intent.getAction().equals("ACTION_CONNECT_FIT_PLUS")) {
                timeoutHandler.removeCallbacks(timeoutTask);
                saveDeviceAndFinish("");
            }
        }
    };

    /**
     * Reacts to broadcasts from PulseConnectionManager. The connected event triggers the timestamp
     * command, and the set-current-user event carries the device address and ends pairing. The
     * four failure actions end pairing with error 28 and use the broadcast's string extra as the
     * debug text.
     */
    private BroadcastReceiver pulseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND":
                case "ACTION_PULSE_READ_DATA_ERROR":
                case "ACTION_PULSE_READ_DATA_TIMEOUT":
                case "ACTION_PULSE_DEVICE_CONNECTION_LOST":
                    String errorMessage = intent.getStringExtra("RECEIVE_STRING");
                    onError(28, errorMessage);
                    break;

                case "ACTION_PULSE_HANDLE_OTHER_MESSAGE":
                    // Only the integer 1967 has an effect here, making the manager select user 0.
                    // Any other number, including the default 0 when the extra is missing, is
                    // ignored.
                    switch (intent.getIntExtra("RECEIVE_INTEGER", 0)) {
                        case 1967:
                            PulseConnectionManager.setCurrentUser(0);
                            break;
                    }
                    break;

                case "ACTION_PULSE_DEVICE_CONNECTED":
                    PulseConnectionManager.sendTimestampCommand();
                    break;

                case "ACTION_PULSE_SET_CURRENT_USER":
                    // The address comes from the broadcast because this model is scanned inside
                    // PulseConnectionManager rather than through leScanCallback and connectDevice.
                    pairedAddress = intent.getStringExtra("RECEIVE_STRING");
                    saveDeviceAndFinish("");
                    break;
            }
        }
    };

    /**
     * Drives two handshakes. For the three models with battery broadcasts the order is: battery
     * reply, then 19 after syncClock, 18 after sendGeoPosition, 33 after sendLock, 14 with field 1
     * after requestVersion, and 14 with field 2 after setOptionTwo, which saves the device. The
     * model on ACTION_DATA_AVAILABLE_CARE_ONE goes through replies 3/1, 3/16, 2/1 and 170/12,
     * where the second number is byte 1. Each step cancels the previous one-second command
     * watchdog and arms a new one after sending.
     */
    private BroadcastReceiver careReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCommandRecognize = false;

            // Any disconnect broadcast for these models fails pairing with error 30, whatever step
            // was in progress.
            if (intent.getAction().equals("ACTION_DISCONNECT_CARE") || intent.getAction().equals("ACTION_DISCONNECT_CARE_X")
                    || intent.getAction().equals("ACTION_DISCONNECT_CARE_X_HR") || intent.getAction().equals("ACTION_DISCONNECT_CARE_ONE")) {
                onError(30, null);
            } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE") || intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_X")
                    || intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_X_HR")) {
                byte[] commandBuffer = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                switch (commandBuffer[0] & 0xff) {
                    case 19:
                        // Reply 19 counts only in the SyncTime step, that is after syncClock; in
                        // any other step it is ignored without an error.
                        if (careCommand == CareCommand.SyncTime) {
                            careCommand = CareCommand.SetUserInformation;
                            commandHandler.removeCallbacks(commandTimeoutTask);
                            UserProfile user = MelridorUtils.getDatabase(mContext).getMemberProfile();
                            if (user != null) {
                                // Rounds by adding 0.5 and truncating. A height of 170 gives 76.5
                                // + 0.5 = 77.0, so 77; a height of 171 gives 76.95 + 0.5 = 77.45,
                                // so still 77.
                                int mSetStepWeight = (int) (user.getHeight() * 0.45f + 0.5);

                                // The command class is written fully qualified because the nested
                                // CareCommand enum shadows any class of the same simple name
                                // inside this class.
                                com.melridor.bluetooth.command.CareCommand.sendGeoPosition(deviceType,
                                        user.getHeight(), user.getWeight(), MelridorUtils.getAge(user.getBirthday()),
                                        mSetStepWeight);

                                commandHandler.postDelayed(commandTimeoutTask, 1000L);
                            } else {
                                onError(609, "cannot find profile data");
                            }
                        }
                        break;
                    case 18:
                        // Reply 18 acknowledges the profile write. The flow then sends sendLock
                        // and waits for reply 33 in the UpdateSettingToDevice step.
                        if (careCommand == CareCommand.SetUserInformation) {
                            careCommand = CareCommand.UpdateSettingToDevice;
                            commandHandler.removeCallbacks(commandTimeoutTask);

                            com.melridor.bluetooth.command.CareCommand.sendLock(deviceType);
                            commandHandler.postDelayed(commandTimeoutTask, 1000L);
                        }
                        break;
                    case 14:
                        byte[] buffer = null;

                        // The detail frame's payload starts at byte 4 and must run exactly to the
                        // end of the frame. A frame of four bytes or fewer skips parsing and is
                        // reported as too short.
                        if (commandBuffer.length > 4) {
                            // CO: Start of command, XX: Parameter1, YY: Parameter2,
                            // MM: Length of parameter values, LengthMM= 0xMM

                            int xx = commandBuffer[2] & 0xff;
                            byte mm = commandBuffer[3];

                            // The frame must be exactly 4 + mm bytes: a three-character firmware
                            // string gives mm = 3 and a 7-byte frame. mm is a signed byte, so a
                            // length byte of 0x80 or more reads as negative, the check fails and
                            // the frame is reported as too short.
                            if (commandBuffer.length == (4 + mm/*LengthMM*/)) {
                                try {
                                    buffer = new byte[mm];
                                    for (int i = 0; i < buffer.length; i++) {
                                        buffer[i] = commandBuffer[i + 4];
                                    }

                                    // Field 1 is the firmware text and field 2 is the serial
                                    // number. Each is taken only in its matching step, and any
                                    // other field value passes through silently.
                                    switch (xx) {
                                        case 1:
                                            if (careCommand == CareCommand.GetFirmwareVersion) {
                                                careCommand = CareCommand.GetSerialNumber;
                                                commandHandler.removeCallbacks(commandTimeoutTask);
                                                // The firmware text is decoded as UTF-8 and kept for
                                                // the saved record. The flow then asks for the
                                                // serial number through setOptionTwo.
                                                firmwareVersion = new String(buffer, "UTF-8");

                                                com.melridor.bluetooth.command.CareCommand.setOptionTwo(deviceType);
                                                commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                            }
                                            break;

                                        case 2:
                                            if (careCommand == CareCommand.GetSerialNumber) {
                                                // The step moves to its last value before saving, so
                                                // a repeated serial-number frame no longer matches.
                                                careCommand = CareCommand.SaveDeviceToDatabase;
                                                commandHandler.removeCallbacks(commandTimeoutTask);

                                                // The decoded serial number becomes the argument of
                                                // saveDeviceAndFinish, which stores it in the
                                                // record's details JSON.
                                                saveDeviceAndFinish(new String(buffer, "UTF-8"));
                                            }
                                            break;
                                    }
                                    // Set for every frame that passed the length check, even when
                                    // the step did not match, so a well-formed but unexpected
                                    // frame produces no error.
                                    isCommandRecognize = true;
                                } catch (UnsupportedEncodingException e) {
                                    onError(609, e.toString());
                                    isCommandRecognize = true;
                                }
                            }
                        }

                        // Reached when the frame is four bytes or shorter, or when its length
                        // differs from 4 + mm.
                        if (!isCommandRecognize) {
                            onError(609, "get peripheral detail info byte not enough");
                        }
                        break;
                    case 33:
                        // Reply 33 answers sendLock. The flow then asks for the firmware version
                        // and waits for a 14 frame with field 1.
                        if (careCommand == CareCommand.UpdateSettingToDevice) {
                            careCommand = CareCommand.GetFirmwareVersion;
                            commandHandler.removeCallbacks(commandTimeoutTask);

                            com.melridor.bluetooth.command.CareCommand.requestVersion(deviceType);
                            commandHandler.postDelayed(commandTimeoutTask, 1000L);
                        }
                        break;
                    // In the pair-code frame, bytes 1 to 4 hold a little-endian integer and bytes
                    // 5 to 8 hold four values, so at least nine bytes are read. The bytes 10 00 00
                    // 00 01 02 03 04 after the command byte give pairTime 16 and pairCode 1234.
                    // The frame cancels the connection watchdog, and the handshake resumes only
                    // when confirmPairingCode receives the same string.
                    case 3:
                        timeoutHandler.removeCallbacks(timeoutTask);

                        byte[] time = new byte[4];
                        for (int i = 0; i < time.length; i++) {
                            time[i] = commandBuffer[i + 1];
                        }

                        ByteBuffer byteBuffer1 = ByteBuffer.wrap(time).order(ByteOrder.LITTLE_ENDIAN);
                        // Kept as decimal text, so sendPairCode can later parse it back with
                        // Integer.valueOf and rebuild the little-endian bytes.
                        pairTime = String.valueOf(byteBuffer1.getInt());

                        byte[] code = new byte[4];
                        for (int i = 0; i < code.length; i++) {
                            code[i] = commandBuffer[i + 1 + 4];
                        }
                        pairCode = String.format("%d%d%d%d", code[0], code[1], code[2], code[3]);
                        notifyPaired();
                        break;
                }
            } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_ONE")) {
                byte[] commandBuffer = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                switch (commandBuffer[0] & 0xff) {
                    case 2:
                        if (commandBuffer.length > 1) {
                            switch (commandBuffer[1] & 0xff) {
                                case 1:
                                    if (careCommand == CareCommand.GetFirmwareVersion) {
                                        // At least eight bytes are needed because byte 7 is read.
                                        // Byte 4 becomes firmwareVersion and byte 7 becomes
                                        // batteryLevel, both as unsigned decimal text, so 0x0A at
                                        // byte 4 gives "10".
                                        if (commandBuffer.length >= 8) {
                                            careCommand = CareCommand.GetSerialNumber;
                                            commandHandler.removeCallbacks(commandTimeoutTask);

                                            firmwareVersion = String.valueOf(commandBuffer[4] & 0xff);
                                            batteryLevel = String.valueOf(commandBuffer[7] & 0xff);

                                            CareOneCommand.enableAlarmFive(deviceType);
                                            commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                        } else {
                                            onError(609, "care one get basic info byte length not enough");
                                        }
                                    }
                                    break;
                            }
                        } else {
                            onError(609, "care one setting byte length not enough");
                        }
                        break;
                    case 3:
                        if (commandBuffer.length > 1) {
                            switch (commandBuffer[1] & 0xff) {
                                case 1:
                                    // This is the model's first reply. connectDevice leaves
                                    // careCommand at SyncTime, and GetBatteryInfo, the field's
                                    // initial value, is also accepted. Because the device has
                                    // answered, the connection watchdog is cancelled here as well
                                    // as the command watchdog.
                                    if (careCommand == CareCommand.GetBatteryInfo || careCommand == CareCommand.SyncTime) {
                                        careCommand = CareCommand.SetUserInformation;
                                        timeoutHandler.removeCallbacks(timeoutTask);
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        UserProfile user = MelridorUtils.getDatabase(mContext).getMemberProfile();
                                        if (user != null) {
                                            // The arguments are height, weight, 0 for a profile
                                            // whose gender is male (compared ignoring case) and 1
                                            // otherwise, then the year, month and day values read
                                            // from the birthday object as they are.
                                            CareOneCommand.sendScale(deviceType,
                                                    user.getHeight(),
                                                    user.getWeight(),
                                                    user.getGender().equalsIgnoreCase("male") ? 0 : 1,
                                                    user.getBirthday().getYear(),
                                                    user.getBirthday().getMonth(),
                                                    user.getBirthday().getDay());

                                            commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                        } else {
                                            onError(609, "cannot find profile data");
                                        }
                                    }
                                    break;
                                case 16:
                                    // Sub-code 16 acknowledges the profile write. The flow then
                                    // sends enableAlarmThree and expects the 2/1 reply that
                                    // carries the firmware and battery values.
                                    if (careCommand == CareCommand.SetUserInformation) {
                                        careCommand = CareCommand.GetFirmwareVersion;
                                        commandHandler.removeCallbacks(commandTimeoutTask);

                                        CareOneCommand.enableAlarmThree(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                    break;
                            }
                        } else {
                            onError(609, "care one setting byte length not enough");
                        }
                        break;
                    case 170:
                        if (commandBuffer.length > 1) {
                            switch (commandBuffer[1] & 0xff) {
                                case 12:
                                    // After enableAlarmFive, the 170/12 reply carries the serial
                                    // number. The length check needs byte 2's value plus three
                                    // bytes, so a length of 6 needs at least 9 bytes.
                                    if (careCommand == CareCommand.GetSerialNumber) {
                                        // Length byte at index 2, serial number starts at index 3
                                        if (commandBuffer.length > 2 && commandBuffer.length >= (commandBuffer[2] & 0xff) + 3) {
                                            careCommand = CareCommand.SaveDeviceToDatabase;
                                            commandHandler.removeCallbacks(commandTimeoutTask);

                                            // The length byte is masked to 0 to 255, and that many
                                            // bytes are copied from index 3, so a length of 6
                                            // copies indexes 3 to 8.
                                            byte[] buffer = new byte[commandBuffer[2] & 0xff];
                                            for (int i = 0; i < buffer.length; i++) {
                                                buffer[i] = commandBuffer[i + 3];
                                            }
                                            try {
                                                saveDeviceAndFinish(new String(buffer, "UTF-8"));
                                            } catch (UnsupportedEncodingException e) {
                                                onError(609, e.toString());
                                            }
                                        } else {
                                            onError(609, "care one get serial number byte length not enough");
                                        }
                                    }
                                    break;
                            }
                        } else {
                            onError(609, "care one setting byte length not enough");
                        }
                        break;
                }
            } else if (intent.getAction().equals("ACTION_BATTERY_DATA_CARE") || intent.getAction().equals("ACTION_BATTERY_DATA_CARE_X")
                    || intent.getAction().equals("ACTION_BATTERY_DATA_CARE_X_HR")) {
                // Battery broadcasts answer the requestInfo that confirmPairingCode sends; in any
                // step other than GetBatteryInfo they are ignored.
                if (careCommand == CareCommand.GetBatteryInfo) {
                    careCommand = CareCommand.SyncTime;
                    commandHandler.removeCallbacks(commandTimeoutTask);

                    // A missing or empty payload leaves batteryLevel unchanged but still moves on
                    // to syncClock. The first byte is formatted as a signed decimal with a
                    // trailing space, so 0x55 gives "85 ".
                    byte[] commandBuffer = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                    if (commandBuffer != null) {
                        if (commandBuffer.length > 0) {
                            batteryLevel = String.format("%d ",
                                    commandBuffer[0]);
                        }
                    }

                    com.melridor.bluetooth.command.CareCommand.syncClock(deviceType);
                    commandHandler.postDelayed(commandTimeoutTask, 1000L);
                }
            }
        }
    };
    /**
     * The step of the handshake in care2HrReceiver. It starts at none, is set to setSleepTime on
     * connection, and moves one step with each ACTION_BLE_TASK_SUCCESS whose step has a case.
     */
    private PulseStep pulseStep = PulseStep.none;
    /**
     * Drives the band through Care2HrBandManager. Bind complete leads to connectBindDevice, and
     * the connect event sends the sleep times. Three task-success events then advance
     * setSleepTime, getDeviceInfo and getSerialNumber in turn, and the last one saves the device
     * with the IMEI. A bind error ends pairing with error 28.
     */
    private BroadcastReceiver care2HrReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_BIND_OR_UNBIND_COMPLETE":
                    timeoutHandler.removeCallbacks(timeoutTask);
                    Care2HrBandManager.connectBindDevice();
                    // The watchdog is re-armed at 60 seconds, twice the 30 seconds that
                    // connectDevice set, to cover the connection that follows binding.
                    timeoutHandler.postDelayed(timeoutTask, 60000L);
                    break;
                // On connection both watchdogs are cancelled and the step is set before the
                // command is sent, so the first task-success event is read as the reply to
                // setSleepTime.
                case "ACTION_DEVICE_STATE_CONNECT":
                    timeoutHandler.removeCallbacks(timeoutTask);
                    commandHandler.removeCallbacks(commandTimeoutTask);
                    pulseStep = PulseStep.setSleepTime;

                    // Each Calendar keeps today's date and the current seconds and milliseconds,
                    // with only hour and minute replaced. The four times are therefore 12:00,
                    // 14:00, 22:30 and 07:30 on the current day, and the 07:30 value is earlier
                    // than the 22:30 one.
                    Calendar lunchCal = Calendar.getInstance();
                    lunchCal.set(Calendar.HOUR_OF_DAY, 12);
                    lunchCal.set(Calendar.MINUTE, 0);
                    long lunchBeginTime = lunchCal.getTimeInMillis();
                    Calendar afternoonCal = Calendar.getInstance();
                    afternoonCal.set(Calendar.HOUR_OF_DAY, 14);
                    afternoonCal.set(Calendar.MINUTE, 0);
                    long lunchEndTime = afternoonCal.getTimeInMillis();
                    Calendar sleepCal = Calendar.getInstance();
                    sleepCal.set(Calendar.HOUR_OF_DAY, 22);
                    sleepCal.set(Calendar.MINUTE, 30);
                    long sleepBeginTime = sleepCal.getTimeInMillis();
                    Calendar weakUpCal = Calendar.getInstance();
                    weakUpCal.set(Calendar.HOUR_OF_DAY, 7);
                    weakUpCal.set(Calendar.MINUTE, 30);
                    long sleepEndTime = weakUpCal.getTimeInMillis();

                    Care2HrBandManager.setSleepTime(lunchBeginTime, lunchEndTime, sleepBeginTime, sleepEndTime);

                    // Each band step has five seconds. On timeout, commandTimeoutTask takes the
                    // step name from careCommand, which connectDevice set to SyncTime for this
                    // model.
                    commandHandler.postDelayed(commandTimeoutTask, 5000L);
                    break;
                case "ACTION_BIND_OR_UNBIND_ERROR":
                    timeoutHandler.removeCallbacks(timeoutTask);
                    onError(28, "Scan no match device");
                    break;
                case "ACTION_BLE_TASK_SUCCESS":
                    // A task-success event while the step is none falls through this switch and is
                    // ignored.
                    switch (pulseStep) {
                        case setSleepTime:
                            commandHandler.removeCallbacks(commandTimeoutTask);
                            pulseStep = PulseStep.getDeviceInfo;
                            Care2HrBandManager.getDeviceInfo();
                            commandHandler.postDelayed(commandTimeoutTask, 5000L);
                            break;
                        case getDeviceInfo:
                            commandHandler.removeCallbacks(commandTimeoutTask);
                            pulseStep = PulseStep.getSerialNumber;

                            try {
                                // optString returns an empty string for a missing key. Any
                                // exception, such as one from an absent result object, is
                                // swallowed, and firmwareVersion keeps its current value.
                                firmwareVersion = Care2HrBandManager.lastTaskJsonObject.optString("version");
                            } catch (Exception e) {
                                // The firmware version is optional
                            }
                            Care2HrBandManager.getDeviceIMEI();
                            commandHandler.postDelayed(commandTimeoutTask, 5000L);
                            break;
                        case getSerialNumber:
                            commandHandler.removeCallbacks(commandTimeoutTask);
                            try {
                                // The IMEI from the last task result is stored as the serial
                                // number. If reading it throws, the device is saved with an empty
                                // serial number, so pairing still completes.
                                saveDeviceAndFinish(Care2HrBandManager.lastTaskJsonObject.optString("imei"));
                            } catch (Exception e) {
                                saveDeviceAndFinish("");
                            }
                            break;
                    }
                    break;
            }
        }
    };
    /**
     * The hex text of the message being assembled, with two digits and a space per byte and each
     * packet's header byte left out. A single or first packet replaces it.
     */
    private StringBuilder dataBuffer = null;
    /**
     * True from a first packet until an in-sequence last packet. Continuation and last packets are
     * ignored while it is false.
     */
    private boolean receivingPackets = false;
    private int lastPacketIndex = -1; // sender label the packet index, range: 0-31
    /**
     * Serves the watch models. Data from ACTION_DATA_AVAILABLE_820i is split into packets and
     * reassembled before parsing, while data from ACTION_DATA_AVAILABLE_790 is read directly.
     * ACTION_DISCONNECT_820I fails with error 30. Every other action in the filters registered for
     * this receiver, including all those of the models that bond through the system, reaches no
     * branch.
     */
    private BroadcastReceiver watchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts true, so only the detail-frame length checks, which set it false, can report
            // an error from this receiver.
            boolean isCommandRecognize = true;

            if (intent.getAction().equals("ACTION_DISCONNECT_820I")) {
                onError(30, null);
            } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_820i")) {
                // Each notification is one packet whose first byte is a header and whose remaining
                // bytes are payload.
                byte[] rawData = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                StringBuilder logBuilder = new StringBuilder(rawData.length);
                for (byte byteChar : rawData)
                    logBuilder.append(String.format("%02X ", byteChar));

                byte[] commandBuffer = null;

                // The header byte is written as two hex digits and converted to a binary string.
                // The first two characters are the flag, characters 3 to 7 are the packet index,
                // and character 2 is not read. For the eight-character string 01000101 (0x45), the
                // flag is 01 and the index is 00101, which is 5.
                String hexString = String.format("%02X", rawData[0]);
                String binaryString = MelridorUtils.hexToBinary(hexString);

                String flagString = binaryString.substring(0, 2);          // flag
                String packetIndexBinary = binaryString.substring(3, 8);   // packet sequence

                boolean isLastPacket = false; // Packet is sent completely.

                //
                // Parse packets
                //

                // Single packet
                if (flagString.equals("00")) {
                    // A single packet is complete at once. The buffer is rebuilt from byte 1
                    // onward, and receivingPackets is left as it was.
                    isLastPacket = true;

                    dataBuffer = new StringBuilder();
                    for (int i = 1; i < rawData.length; i++)
                        dataBuffer.append(String.format("%02X ", rawData[i]));
                } else if (flagString.equals("01")) { // Receiving the first packet
                    // The index recorded here is the base that the next packet must follow by
                    // exactly one.
                    receivingPackets = true;

                    lastPacketIndex = Integer.parseInt(packetIndexBinary, 2);

                    dataBuffer = new StringBuilder(); // Prepare the buffer
                    for (int i = 1; i < rawData.length; i++)
                        dataBuffer.append(String.format("%02X ", rawData[i]));
                } else if (flagString.equals("11")) {
                    // A middle packet is appended only if its index is one past the last one or
                    // wraps from 31 to 0. A repeat (last 5, got 5) or a gap (last 5, got 7) is
                    // dropped silently and lastPacketIndex stays put, so later packets are dropped
                    // too until a new first packet arrives.
                    if (receivingPackets) {
                        int mGotIndex = Integer.parseInt(packetIndexBinary, 2);
                        if (mGotIndex - lastPacketIndex == 1 ||
                                lastPacketIndex == 0x1F && mGotIndex == 0x00 /* 31 -> 0 */) {
                            lastPacketIndex = mGotIndex;
                            for (int i = 1; i < rawData.length; i++)
                                dataBuffer.append(String.format("%02X ", rawData[i]));
                        }
                    }
                } else if (flagString.equals("10")) {
                    // A last packet in sequence completes the message and ends reception. A last
                    // packet out of sequence resets isLastPacket so nothing is parsed, and
                    // receivingPackets stays true.
                    if (receivingPackets) {
                        isLastPacket = true;

                        int mGotIndex = Integer.parseInt(packetIndexBinary, 2);
                        if (mGotIndex - lastPacketIndex == 1 ||
                                lastPacketIndex == 0x1F && mGotIndex == 0x00/* 31 -> 0 */) {
                            lastPacketIndex = mGotIndex;
                            for (int i = 1; i < rawData.length; i++)
                                dataBuffer.append(String.format("%02X ", rawData[i]));
                            receivingPackets = false;
                        } else {
                            isLastPacket = false;
                        }
                    }
                }

                if (isLastPacket) {
                    // The hex text is read as one big number, and BigInteger.toByteArray returns
                    // its minimal two's-complement form. commandBuffer[0] therefore equals the
                    // first payload byte when that byte is between 0x01 and 0x7F, as the command
                    // values 3, 14 and 19 matched below are.
                    commandBuffer = (new BigInteger(dataBuffer.toString().replace(" ", ""), 16)).toByteArray();
                    switch (commandBuffer[0] & 0xff) {
                        // Same pair-code layout as careReceiver: bytes 1 to 4, little-endian,
                        // become pairTime, and bytes 5 to 8 become the four-digit pairCode.
                        case 3:
                            timeoutHandler.removeCallbacks(timeoutTask);

                            byte[] time = new byte[4];
                            for (int i = 0; i < time.length; i++) {
                                time[i] = commandBuffer[i + 1];
                            }

                            ByteBuffer byteBuffer1 = ByteBuffer.wrap(time).order(ByteOrder.LITTLE_ENDIAN);
                            pairTime = String.valueOf(byteBuffer1.getInt());

                            byte[] code = new byte[4];
                            for (int i = 0; i < code.length; i++) {
                                code[i] = commandBuffer[i + 1 + 4];
                            }
                            pairCode = String.format("%d%d%d%d", code[0], code[1], code[2], code[3]);

                            notifyPaired();
                            break;

                        case 14:
                            byte[] buffer = null;

                            // Same detail-frame layout as careReceiver: the field is at byte 2,
                            // the length mm at byte 3, the payload starts at byte 4, and the frame
                            // must be exactly 4 + mm bytes.
                            if (commandBuffer.length > 4) {
                                // CO: Start of command, XX: Parameter1, YY: Parameter2,
                                // MM: Length of parameter values, LengthMM= 0xMM
                                int xx = commandBuffer[2] & 0xff;
                                byte mm = commandBuffer[3];

                                if (commandBuffer.length == (4 + mm/*LengthMM*/)) {
                                    try {
                                        buffer = new byte[mm];
                                        for (int i = 0; i < buffer.length; i++) {
                                            buffer[i] = commandBuffer[i + 4];
                                        }

                                        switch (xx) {
                                            case 1:
                                                // The firmware arrives after the time-sync reply.
                                                // The flow then asks for the serial number, with a
                                                // fresh one-second watchdog.
                                                if (watchCommand == WatchCommand.GetFirmwareVersion) {
                                                    isCommandRecognize = true;
                                                    watchCommand = WatchCommand.GetSerialNumber;
                                                    commandHandler.removeCallbacks(commandTimeoutTask);
                                                    firmwareVersion = new String(buffer, "UTF-8");

                                                    // The watch commands pass the GoWatch820i constant
                                                    // rather than deviceType, so both watch models send
                                                    // through that one model value.
                                                    ActivityCommands.requestSerialNumber(DeviceContract.DeviceModel.GoWatch820i);
                                                    commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                                }
                                                break;

                                            case 2:
                                                // The serial-number field completes the handshake.
                                                // finishPairing later finds pendingWatchConfirm set
                                                // by confirmPairingCode and sends completePairing.
                                                if (watchCommand == WatchCommand.GetSerialNumber) {
                                                    isCommandRecognize = true;
                                                    watchCommand = WatchCommand.SaveDeviceToDatabase;
                                                    commandHandler.removeCallbacks(commandTimeoutTask);
                                                    saveDeviceAndFinish(new String(buffer, "UTF-8"));
                                                }
                                                break;
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        onError(609, e.toString());
                                        isCommandRecognize = true;
                                    }
                                } else {
                                    isCommandRecognize = false;
                                }
                            } else {
                                isCommandRecognize = false;
                            }

                            // Only the two length failures above set the flag false, so a
                            // well-formed frame in the wrong step passes silently, as in
                            // careReceiver.
                            if (!isCommandRecognize) {
                                onError(609, "get peripheral detail info byte not enough");
                            }
                            break;

                        case 19:
                            // Reply 19 answers the syncTime that confirmPairingCode's delayed task
                            // sent, and starts the firmware request.
                            if (watchCommand == WatchCommand.SyncTime) {
                                isCommandRecognize = true;
                                watchCommand = WatchCommand.GetFirmwareVersion;
                                commandHandler.removeCallbacks(commandTimeoutTask);

                                ActivityCommands.requestFirmwareVersion(DeviceContract.DeviceModel.GoWatch820i);
                                commandHandler.postDelayed(commandTimeoutTask, 1000L);
                            }
                            break;
                    }
                }
            } else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_790")) {
                // In this model's frames, byte 1 selects the field, byte 2 is the payload length
                // and the payload starts at byte 3, so a field of length 5 needs at least 8 bytes.
                // No step is tracked: field 1 stores the firmware and asks for the serial number,
                // and field 2 cancels the watchdog and saves, in whatever order they arrive.
                byte[] commandBuffer = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                if (commandBuffer != null && commandBuffer.length > 0) {
                    // Byte 0 is compared without masking; 14 is positive, so this matches the same
                    // frames a masked test would.
                    switch (commandBuffer[0]) {
                        case 14:
                            if (commandBuffer.length > 3 && commandBuffer.length >= (commandBuffer[2] & 0xff) + 3) {
                                byte xx = commandBuffer[1];

                                switch (xx) {
                                    case 1: {
                                        byte[] buffer = new byte[commandBuffer[2] & 0xff];
                                        for (int i = 0; i < buffer.length; i++) {
                                            buffer[i] = commandBuffer[i + 2 + 1];
                                        }
                                        try {
                                            firmwareVersion = new String(buffer, "UTF-8");
                                            // A firmware reply is followed at once by the
                                            // serial-number request. No command watchdog is armed
                                            // for it; only timeoutTask still applies.
                                            BleCommands.requestSerialNumber(deviceType);
                                        } catch (Exception e) {
                                            onError(609, e.toString());
                                        }
                                        break;
                                    }

                                    case 2: {
                                        // The serial-number reply cancels the connection watchdog
                                        // before saving, since the device has now answered.
                                        timeoutHandler.removeCallbacks(timeoutTask);
                                        byte[] buffer = new byte[commandBuffer[2] & 0xff];
                                        for (int i = 0; i < buffer.length; i++) {
                                            buffer[i] = commandBuffer[i + 2 + 1];
                                        }
                                        try {
                                            saveDeviceAndFinish(new String(buffer, "UTF-8"));
                                        } catch (Exception e) {
                                            onError(609, e.toString());
                                        }
                                        break;
                                    }
                                }
                            } else {
                                onError(609, "device info not enough");
                            }
                            break;
                    }
                }
            }
        }
    };
    /**
     * Matches scan reports by trimmed advertised name, and a report with a null name never
     * matches. Names equal to "Care 2 HR" match any name that contains it; every other name must
     * be equal.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            boolean deviceFound = false;

            if (device.getName() != null) {
                switch (deviceName) {
                    case "Care 2 HR":
                        deviceFound = device.getName().trim().contains(deviceName);
                        break;
                    default:
                        deviceFound = device.getName().trim().equals(deviceName);
                        break;
                }
            }

            if (deviceFound) {
                boolean isSameUUID = false;

                // For this name, the scan record's service UUIDs are checked for "fd78" ignoring
                // case. The resulting flag is stored in ScanDevice and comes back as
                // isConnectable, which scanTimeoutTask passes to connectDevice as
                // supportNotification.
                if (deviceName.equals("GW002")) {
                    ParsedAdvertisement serviceUuid = MelridorUtils.parseAdvertisement(scanRecord);

                    if (serviceUuid != null && serviceUuid.uuids != null) {
                        for (UUID uuid : serviceUuid.uuids) {
                            if (uuid.toString().toLowerCase().contains("FD78".toLowerCase())) {
                                isSameUUID = true;
                                break;
                            }
                        }
                    }
                }

                // Nothing here removes repeated reports of one device, so the five entries can
                // come from fewer devices.
                scanResults.add(new ScanDevice(device, rssi, isSameUUID));

                // At five matches the scan stops early, and the selection is posted rather than
                // run inline, so it happens after this callback returns. The 15-second timeout is
                // removed first so that it does not run a second time.
                if (scanResults.size() >= 5) {
                    scanHandler.removeCallbacks(scanTimeoutTask);
                    mBluetoothAdapter.stopLeScan(leScanCallback);

                    // Simulate timeout
                    scanHandler.post(scanTimeoutTask);
                }
            }
        }
    };
    private Handler scanHandler = new Handler();
    /**
     * Runs once per scan, after 15 seconds or five matches, and also cancels the connection
     * watchdog. Any result with a valid address and a strictly higher RSSI replaces defaultDevice.
     * Among -70, -55 and -80 the -55 device wins, and ties keep the earlier entry.
     */
    private final Runnable scanTimeoutTask = new Runnable() {
        public void run() {
            scanHandler.removeCallbacks(scanTimeoutTask);
            timeoutHandler.removeCallbacks(timeoutTask);
            mBluetoothAdapter.stopLeScan(leScanCallback);
            ScanDevice defaultDevice = new ScanDevice();
            if (scanResults.size() != 0) {
                // Pick the strongest signal among devices with a valid address
                for (ScanDevice scanDevice : scanResults) {
                    if (BluetoothAdapter.checkBluetoothAddress(scanDevice.getDevice().getAddress())
                            && scanDevice.getRssi() > defaultDevice.getRssi()) {
                        defaultDevice = scanDevice;
                    }
                }
            }

            // The -999 test is what separates the untouched empty ScanDevice from a chosen result;
            // with no chosen result, pairing fails with error 28.
            if (defaultDevice.getRssi() != -999) {
                // Passing a null callback keeps the pairingCallback that startPairing set.
                connectDevice(defaultDevice.getDevice(), defaultDevice.isConnectable(), null);
            } else {
                onError(28, "Scan no match device");
            }
        }
    };
    /**
     * Receives system bonding events for any device, not only pendingDevice. A pairing request
     * reaches pairingCallback.onDeviceFound through the BONDING state on API 18 exactly, and
     * through the PAIRING_REQUEST action on API 19 and later. A bonded or none state then triggers
     * a lookup of the bonded device by name.
     */
    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                switch (state) {
                    case BluetoothDevice.BOND_BONDING:
                        // Only on API 18 exactly is the bonding state treated as the pairing
                        // request, because the PAIRING_REQUEST branch below acts only on API 19
                        // and later.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            BluetoothDevice mPendingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                            onPairingRequest(mPendingDevice);
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // The receiver is removed before the lookup, so later bond-state changes
                        // do not repeat it.
                        unregisterBondReceiver();
                        bindBondedDevices();
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // A bond that ends in none goes through the same lookup. With no bonded
                        // device of that name left, pairing fails with DEVICE NOT FOUND.
                        pairedAddress = "";
                        bindBondedDevices();
                        break;
                }
            } else if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) { // 4.4
                    BluetoothDevice mPendingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    onPairingRequest(mPendingDevice);
                }
            }
        }

        // Reports the device asking to pair; the caller answers through setPin, which targets
        // pendingDevice.
        private void onPairingRequest(BluetoothDevice mPendingDevice) {
            pairingCallback.onDeviceFound(mPendingDevice);
        }

        // The first bonded device with the exact name, in the set's iteration order, becomes
        // pairedAddress, and each later one with that name has its bond removed. The empty
        // starting address fails checkBluetoothAddress, which is what lets the first match in. A
        // found address saves the device with the SYSTEM_PAIRING marker, which stores an empty
        // serial number and makes finishPairing report SYSTEM_PAIRING.
        private void bindBondedDevices() {
            BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null) {
                pairedAddress = "";

                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName() != null) {
                        if (device.getName().equals(deviceName)) {
                            if (!BluetoothAdapter.checkBluetoothAddress(pairedAddress)) {
                                pairedAddress = device.getAddress();
                            } else {
                                removeBond(device);
                            }
                        }
                    }
                }

                if (BluetoothAdapter.checkBluetoothAddress(pairedAddress)) {
                    saveDeviceAndFinish("SYSTEM_PAIRING");
                } else {
                    onError(28, "DEVICE NOT FOUND");
                }
            } else {
                onError(28, "DEVICE NOT FOUND");
            }
        }
    };
    /**
     * The connection watchdog. connectDevice arms it for 30 seconds and the band's bind-complete
     * event for 60, and replies that show the device is reachable cancel it. If it fires, pairing
     * ends with error 28 and DEVICE NOT FOUND.
     */
    private Handler timeoutHandler = new Handler();
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onError(28, "DEVICE NOT FOUND");
        }
    };
    private Handler commandHandler = new Handler();
    /**
     * The per-step watchdog, re-armed after each command. Its message names the pending step, for
     * example WRITE_COMMAND_TO_DEVICE_TIMEOUT:GetSerialNumber. The band model takes its name from
     * careCommand, and models not listed in the switch get nothing after the colon.
     */
    private final Runnable commandTimeoutTask = new Runnable() {
        public void run() {
            commandHandler.removeCallbacks(commandTimeoutTask);
            String commandName = "";

            switch (deviceType) {
                case MelriDorCare:
                case MelriDorCareX:
                case MelriDorCareXHR:
                case MelriDorCare2HR:
                    switch (careCommand) {
                        case GetBatteryInfo:
                            commandName = "GetBatteryInfo";
                            break;
                        case SyncTime:
                            commandName = "SyncTime";
                            break;
                        case SetUserInformation:
                            commandName = "SetUserInformation";
                            break;
                        case UpdateSettingToDevice:
                            commandName = "UpdateSettingToDevice";
                            break;
                        case GetFirmwareVersion:
                            commandName = "GetFirmwareVersion";
                            break;
                        case GetSerialNumber:
                            commandName = "GetSerialNumber";
                            break;
                        case SaveDeviceToDatabase:
                            commandName = "SaveDeviceToDatabase";
                            break;
                    }
                    break;
                case GoWatch820i:
                case GoWatch820iSupportNotification:
                    switch (watchCommand) {
                        case SyncTime:
                            commandName = "SyncTime";
                            break;
                        case GetFirmwareVersion:
                            commandName = "GetFirmwareVersion";
                            break;
                        case GetSerialNumber:
                            commandName = "GetSerialNumber";
                            break;
                        case SaveDeviceToDatabase:
                            commandName = "SaveDeviceToDatabase";
                            break;
                    }
                    break;
                case MelriDorFit:
                    commandName = "SetUserSetting";
                    break;
            }

            onError(29, "WRITE_COMMAND_TO_DEVICE_TIMEOUT:" + commandName);
        }
    };
    /**
     * The address saved in the record. It comes from the chosen device in connectDevice, from the
     * broadcast in pulseReceiver, or from the bonded-device lookup.
     */
    private String pairedAddress = "";
    /**
     * Four decimal values joined from the pair-code frame. confirmPairingCode compares the
     * caller's string with it, saveDeviceAndFinish stores it, and sendPairCode reads it back from
     * the stored record.
     */
    private String pairCode = "";
    /**
     * The little-endian time value from the same frame, kept as decimal text and stored next to
     * pairCode.
     */
    private String pairTime = "";
    /**
     * Battery text from the battery broadcast or from byte 7 of a basic-info reply; it stays empty
     * otherwise.
     */
    private String batteryLevel = "";
    /**
     * Firmware text from whichever reply carries it; it keeps its current value if the flow never
     * receives one.
     */
    private String firmwareVersion = "";
    /**
     * Becomes true once confirmPairingCode has started the watch handshake, and finishPairing then
     * sends completePairing instead of the saved pair code. The constructor and startPairing clear
     * it.
     */
    private boolean pendingWatchConfirm = false;

    /**
     * The band model goes through initApplication and the Application. Ten listed models use
     * DeviceContract.appContext when it is set, which marks their config object with a service
     * context, and use the activity otherwise. All remaining models use the activity. An
     * unsupported model makes initDeviceManager call onError before any callback exists.
     */
    public DevicePairing(Activity activity, DeviceContract.DeviceModel model) {
        mActivity = activity;
        if (model == DeviceContract.DeviceModel.MelriDorCare2HR) {
            initApplication(mActivity.getApplication());
        } else {
            switch (model) {
                case MelriDorCare:
                case MelriDorCareX:
                case MelriDorCareXHR:
                case MelriDorCareOne:
                case GoWatch820iSupportNotification:
                case GoWatchXPRO:
                case GoWatch110i:
                case GoWatch110iPlus:
                case CareWatch:
                case SpovanPilot:
                    if (DeviceContract.appContext != null) {
                        initDeviceManager(false, DeviceContract.appContext, model);
                    } else {
                        initDeviceManager(true, mActivity, model);
                    }
                    break;
                default:
                    initDeviceManager(true, mActivity, model);
                    break;
            }
        }

        pendingWatchConfirm = false;
    }

    /**
     * Passes the freshly parsed pairCode to onPrint; the flow then waits for confirmPairingCode.
     * With no callback set, it calls Assert.fail instead.
     */
    private void notifyPaired() {
        if (pairingCallback != null) {
            pairingCallback.onPrint(pairCode);
        } else {
            Assert.fail("mNewPairingCallback == null");
        }
    }

    /**
     * Builds the pair-code command from the record just stored for this model; details that fail
     * to parse count as empty. When both pairCode and pairTime are present, it writes 01 01, then
     * from index 2 the bytes that intToBytes gives for pairTime, then the four digits at indexes 6
     * to 9. pairCode 1234 makes the last four bytes 01 02 03 04. The bytes are written to the
     * model's config object and returned. Null means no record, no saved code, or a model without
     * a case.
     */
    private byte[] sendPairCode() {
        byte[] written = null;
        DeviceRecord record = MelridorUtils.getDatabase(mContext).getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceType));

        if (record != null) {
            JSONObject details = null;
            try {
                details = new JSONObject(record.getDetails());
            } catch (JSONException e) {
                details = new JSONObject();
            }

            String pairCode_Saved = details.optString("pairCode");
            String pairTime_Saved = details.optString("pairTime");

            byte[] commandParameters = null, bondedCommandParameters = null;
            // Both saved strings must be non-empty; a record saved with an empty pairCode, as for
            // the system-pairing paths, leaves both arrays null.
            if (!(pairCode_Saved.length() == 0 || pairTime_Saved.length() == 0)) {
                commandParameters = new byte[10];
                commandParameters[0] = 0x01;
                commandParameters[1] = 0x01;

                byte[] value = MelridorUtils.intToBytes(Integer.valueOf(pairTime_Saved), ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < value.length; i++) {
                    commandParameters[i + 2] = value[i];
                }

                if (pairCode_Saved.length() != 4) {
                }

                commandParameters[6] = (byte) Integer.parseInt(pairCode_Saved.substring(0, 1));
                commandParameters[7] = (byte) Integer.parseInt(pairCode_Saved.substring(1, 2));
                commandParameters[8] = (byte) Integer.parseInt(pairCode_Saved.substring(2, 3));
                commandParameters[9] = (byte) Integer.parseInt(pairCode_Saved.substring(3, 4));

                // The eleven-byte array starts with 00 01 and then copies bytes 1 to 9 of the
                // ten-byte array, so with pairCode 1234 it also ends in 01 02 03 04.
                bondedCommandParameters = new byte[(byte) (commandParameters.length + 1)];
                bondedCommandParameters[0] = 0x00;
                bondedCommandParameters[1] = 0x01;

                for (int i = 1; i < commandParameters.length; i++) {
                    bondedCommandParameters[i + 1] = commandParameters[i];
                }
            }

            // A model outside these cases still returns null here, even when a code was saved.
            if (commandParameters != null && bondedCommandParameters != null) {
                switch (deviceType) {
                    case MelriDorCare:
                        written = commandParameters;
                        MelridorCarePreset.melridorCareConfig.write(commandParameters);
                        break;
                    case MelriDorCareX:
                        written = commandParameters;
                        CareXProfiles.profile.write(commandParameters);
                        break;
                    case MelriDorCareXHR:
                        written = commandParameters;
                        CareXHrProfiles.profile.write(commandParameters);
                        break;
                    // This model is written a single zero byte rather than the built command, and
                    // that one-byte array is what savePairingRequest receives.
                    case MelriDorCareOne:
                        written = new byte[1];
                        CareOneProfiles.profile.write(written);
                        break;
                    case GoWatch820i:
                        written = commandParameters;
                        Watch820iDeviceConfig.info.write(commandParameters);
                        break;
                }
            }
        }
        return written;
    }

    /**
     * The final step after the record is saved and the sync has returned. For models with a config
     * object, savePairingRequest receives whatever sendPairCode wrote. onPrint then reports
     * SYSTEM_PAIRING or the pair code, and the receivers are unregistered only when a callback
     * exists.
     */
    private void finishPairing(boolean isSystemPairing) {
        switch (deviceType) {
            case MelriDorCare:
                MelridorCarePreset.melridorCareConfig.savePairingRequest(sendPairCode());
                break;
            case MelriDorCareX:
                CareXProfiles.profile.savePairingRequest(sendPairCode());
                break;
            case MelriDorCareXHR:
                CareXHrProfiles.profile.savePairingRequest(sendPairCode());
                break;
            case MelriDorCareOne:
                CareOneProfiles.profile.savePairingRequest(sendPairCode());
                break;
            case GoWatch820i:
                // For the watch model, system pairing skips any write. After a confirmed handshake
                // it sends completePairing; otherwise it stores the pair-code request.
                if (!isSystemPairing) {
                    if (pendingWatchConfirm) {
                        ActivityCommands.completePairing(DeviceContract.DeviceModel.GoWatch820i);
                    } else {
                        Watch820iDeviceConfig.info.savePairingRequest(sendPairCode());
                    }
                }
                break;
            default:
                break;
        }

        // The bond receiver is removed whether or not a callback exists.
        unregisterBondReceiver();
        if (pairingCallback != null) {
            unregisterReceivers();
            pairingCallback.onPrint((isSystemPairing ? "SYSTEM_PAIRING" : pairCode));
        } else {
            Assert.fail("mNewPairingCallback == null");
        }
    }

    /**
     * The common failure path. It removes the bond receiver, disconnects the config object of the
     * current model, unregisters the receivers and reports the code and debug text. Either watch
     * model disconnects both watch config objects. The pending watchdog runnables are not removed
     * here.
     */
    private void onError(int error, String debug) {
        unregisterBondReceiver();

        switch (deviceType) {
            case MelriDorCare:
                MelridorCarePreset.melridorCareConfig.disconnectDevice2();
                break;
            case MelriDorCareX:
                CareXProfiles.profile.disconnectDevice2();
                break;
            case MelriDorCareXHR:
                CareXHrProfiles.profile.disconnectDevice2();
                break;
            case MelriDorCareOne:
                CareOneProfiles.profile.disconnectDevice2();
                break;
            case GoWatch820i:
            case GoWatch820iSupportNotification:
                Watch820iDeviceConfig.info.disconnectDevice2();
                Watch820iNotifyDeviceConfig.info.disconnectDevice2();
                break;
            case MelriDorFit:
                FitDeviceConfig.info.disconnectDevice2();
                break;
            case MelriDorFitPlus:
                FitPlusDeviceConfig.info.disconnectDevice2();
                break;
            case MelriDorCare2HR:
                Care2HrBandManager.disconnectBindDeviceAndNotify(null, false);
                break;
            case GoWatchXPRO:
                WatchXProDeviceConfig.info.disconnectDevice2();
                break;
            case GoWatch110i:
                Watch110iDeviceConfig.info.disconnectDevice2();
                break;
            case GoWatch110iPlus:
                Watch110iPlusDeviceConfig.info.disconnectDevice2();
                break;
            case CareWatch:
                CareWatchPreset.careWatchConfig.disconnectDevice2();
                break;
            case GoWatch790:
                Watch790DeviceConfig.info.disconnectDevice2();
                break;
            case SpovanPilot:
                SpovanPilotDeviceConfig.info.disconnectDevice2();
                break;
        }

        // Receivers are unregistered before the callback runs, so broadcasts that arrive after the
        // error reach no handler.
        if (pairingCallback != null) {
            unregisterReceivers();
            pairingCallback.onError(error, debug);
        } else {
            Assert.fail("mNewPairingCallback == null");
        }
    }

    /**
     * Each filter builder returns a new IntentFilter with one model's actions. The receivers test
     * actions by name, so actions they have no branch for, such as the RSSI and service-discovery
     * ones, arrive and are dropped.
     */
    private static IntentFilter fitFilter() {
        final IntentFilter fitIntentFilter = new IntentFilter();

        fitIntentFilter.addAction("ACTION_DISCONNECT_FIT");
        fitIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_FIT");
        fitIntentFilter.addAction("ACTION_DATA_AVAILABLE_FIT");
        fitIntentFilter.addAction("ACTION_BATTERY_DATA_FIT");
        fitIntentFilter.addAction("ACTION_GET_RSSI_FIT");

        return fitIntentFilter;
    }

    private static IntentFilter fitPlusFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_CONNECT_FIT_PLUS");
        pairingIntentFilter.addAction("ACTION_DISCONNECT_FIT_PLUS");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_FIT_PLUS");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_FIT_PLUS");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_FIT_PLUS");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_FIT_PLUS");

        return pairingIntentFilter;
    }

    private static IntentFilter pulseFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND");
        pairingIntentFilter.addAction("ACTION_PULSE_DEVICE_CONNECTED");
        pairingIntentFilter.addAction("ACTION_PULSE_READ_DATA_ERROR");
        pairingIntentFilter.addAction("ACTION_PULSE_READ_DATA_TIMEOUT");
        pairingIntentFilter.addAction("ACTION_PULSE_DEVICE_CONNECTION_LOST");
        pairingIntentFilter.addAction("ACTION_PULSE_HANDLE_OTHER_MESSAGE");
        pairingIntentFilter.addAction("ACTION_PULSE_SET_CURRENT_USER");

        return pairingIntentFilter;
    }

    private static IntentFilter careFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_CARE");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_CARE");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_CARE");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_CARE");

        return pairingIntentFilter;
    }

    private static IntentFilter careXFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_CARE_X");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_CARE_X");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_CARE_X");

        return pairingIntentFilter;
    }

    private static IntentFilter careXHrFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_CARE_X_HR");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X_HR");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_CARE_X_HR");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_CARE_X_HR");

        return pairingIntentFilter;
    }

    private static IntentFilter careOneFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_CARE_ONE");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_ONE");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_ONE");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_CARE_ONE");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_CARE_ONE");

        return pairingIntentFilter;
    }

    private static IntentFilter care2HrFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_BIND_OR_UNBIND_COMPLETE");
        pairingIntentFilter.addAction("ACTION_BIND_OR_UNBIND_ERROR");
        pairingIntentFilter.addAction("ACTION_DEVICE_STATE_CONNECT");
        pairingIntentFilter.addAction("ACTION_BLE_TASK_SUCCESS");

        return pairingIntentFilter;
    }

    private static IntentFilter watch820iFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_820I");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_820i");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_820i");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_820I");

        return pairingIntentFilter;
    }

    private static IntentFilter watch820iNotifyFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_820I_SUPPORT_NOTIFICATION");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I_SUPPORT_NOTIFICATION");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_820i_SUPPORT_NOTIFICATION");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_820i_SUPPORT_NOTIFICATION");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_820I_SUPPORT_NOTIFICATION");

        return pairingIntentFilter;
    }

    private static IntentFilter watchXProFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_X_PRO");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_X_PRO");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_X_PRO");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_X_PRO");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_X_PRO");

        return pairingIntentFilter;
    }

    private static IntentFilter watch110iFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_110I");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_110i");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_110i");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_110I");

        return pairingIntentFilter;
    }

    private static IntentFilter watch110iPlusFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_110I_PLUS");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_110I_PLUS");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_110I_PLUS");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_110I_PLUS");

        return pairingIntentFilter;
    }

    private static IntentFilter careWatchFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_CARE_WATCH");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_WATCH");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_WATCH");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_CARE_WATCH");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_CARE_WATCH");

        return pairingIntentFilter;
    }

    private static IntentFilter watch790Filter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_790");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_790");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_790");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_790");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_790");

        return pairingIntentFilter;
    }

    private static IntentFilter spovanPilotFilter() {
        final IntentFilter pairingIntentFilter = new IntentFilter();

        pairingIntentFilter.addAction("ACTION_DISCONNECT_SPOVAN_PILOT");
        pairingIntentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_SPOVAN_PILOT");
        pairingIntentFilter.addAction("ACTION_DATA_AVAILABLE_SPOVAN_PILOT");
        pairingIntentFilter.addAction("ACTION_BATTERY_DATA_SPOVAN_PILOT");
        pairingIntentFilter.addAction("ACTION_GET_RSSI_SPOVAN_PILOT");

        return pairingIntentFilter;
    }

    /**
     * Registers the receiver and filters for deviceType and sets deviceName, which the scan and
     * bond lookups depend on. Everything is unregistered first, so repeated calls from
     * startPairing and connectDevice do not stack registrations. It returns false only when
     * neither context exists; on success it also removes existing bonds with the new name.
     */
    private boolean registerReceivers() {

        // Every receiver goes through unregisterReceivers first, including ones that were never
        // registered in this attempt.
        unregisterReceivers();
        boolean isRegisterReceiver = true;
        if (mContext == null && application == null) {
            isRegisterReceiver = false;
        } else {
            switch (deviceType) {
                case MelriDorCare:
                    this.deviceName = "MelriDor CARE";
                    mContext.registerReceiver(careReceiver, careFilter());
                    break;
                case MelriDorCareX:
                    this.deviceName = "MelriDor CAREX";
                    mContext.registerReceiver(careReceiver, careXFilter());
                    break;
                case MelriDorCareXHR:
                    this.deviceName = "MelriDor CAREX HR";
                    mContext.registerReceiver(careReceiver, careXHrFilter());
                    break;
                case MelriDorCareOne:
                    this.deviceName = "Care One";
                    mContext.registerReceiver(careReceiver, careOneFilter());
                    break;
                case GoWatch820iSupportNotification:
                    this.deviceName = "GW002";
                    // Both watch filters are attached to the same receiver, which parses only
                    // ACTION_DATA_AVAILABLE_820i and acts on ACTION_DISCONNECT_820I among their
                    // actions.
                    mContext.registerReceiver(watchReceiver, watch820iFilter());
                    mContext.registerReceiver(watchReceiver, watch820iNotifyFilter());
                    break;
                case GoWatch820i:
                    this.deviceName = "GW002";
                    mContext.registerReceiver(watchReceiver, watch820iFilter());
                    mContext.registerReceiver(watchReceiver, watch820iNotifyFilter());
                    break;
                case MelriDorFit:
                    this.deviceName = "MELRIDOR Fit S100";
                    mContext.registerReceiver(fitReceiver, fitFilter());
                    break;
                case MelriDorFitPlus:
                    this.deviceName = "Electronic Scale";
                    mContext.registerReceiver(fitReceiver, fitPlusFilter());
                    break;
                case MelriDorCare2HR:
                    this.deviceName = "Care 2 HR";
                    // The band model registers on the Application, matching the application
                    // argument that unregisterReceivers uses for care2HrReceiver.
                    application.registerReceiver(care2HrReceiver, care2HrFilter());
                    break;
                case GoWatchXPRO:
                    this.deviceName = "GW003";
                    mContext.registerReceiver(watchReceiver, watchXProFilter());
                    break;
                case GoWatch110i:
                    this.deviceName = "GW005";
                    mContext.registerReceiver(watchReceiver, watch110iFilter());
                    break;
                case GoWatch110iPlus:
                    this.deviceName = "GW001";
                    mContext.registerReceiver(watchReceiver, watch110iPlusFilter());
                    break;
                case CareWatch:
                    this.deviceName = "GW004";
                    mContext.registerReceiver(watchReceiver, careWatchFilter());
                    break;
                case GoWatch790:
                    this.deviceName = "MelriDor_790";
                    mContext.registerReceiver(watchReceiver, watch790Filter());
                    break;
                case SpovanPilot:
                    this.deviceName = "SPOVAN_PILOT";
                    mContext.registerReceiver(watchReceiver, spovanPilotFilter());
                    break;
                case MelriDorPulse:
                    this.deviceName = "BT-BPM V125";
                    mContext.registerReceiver(pulseReceiver, pulseFilter());
                    break;
                default:
                    break;
            }
        }

        // After a successful registration, bonds whose name equals deviceName are removed, so
        // pairing begins without an old bond for the model.
        if (isRegisterReceiver) {
            bondExistingDevices();
        }

        return isRegisterReceiver;
    }

    /**
     * Passes every receiver to MelridorUtils.unregisterReceiverSafely, whichever ones were
     * registered. The band receiver goes through application and the rest through mContext.
     */
    public void unregisterReceivers() {
        MelridorUtils.unregisterReceiverSafely(mContext, fitReceiver);
        MelridorUtils.unregisterReceiverSafely(mContext, careReceiver);
        MelridorUtils.unregisterReceiverSafely(mContext, watchReceiver);
        MelridorUtils.unregisterReceiverSafely(mContext, pulseReceiver);
        MelridorUtils.unregisterReceiverSafely(application, care2HrReceiver);
    }

    /**
     * The entry point after the scan, or for a caller that already holds a device. pairedAddress
     * takes the device's address first, and a null callback keeps the current one. Receivers are
     * registered again, which also removes old bonds for the name. Then either the model connects
     * through its config object with a 30-second watchdog, or, for five models and the watch with
     * the UUID flag, system bonding starts.
     */
    public void connectDevice(BluetoothDevice defaultDevice, boolean supportNotification, BleCallbacks.DeviceCallback callback) {
        this.pairedAddress = defaultDevice.getAddress();
        if (callback != null) {
            pairingCallback = callback;
        }

        if (registerReceivers()) {
            switch (deviceType) {
                case MelriDorCare:
                    MelridorCarePreset.melridorCareConfig.setMacAddress(defaultDevice.getAddress(), null);
                    MelridorCarePreset.melridorCareConfig.connectDevice2(true, true);

                    // Each config-driven model gets 30 seconds to produce a reply that cancels
                    // timeoutTask before pairing fails with error 28.
                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCareX:
                    CareXProfiles.profile.setMacAddress(defaultDevice.getAddress(), null);
                    CareXProfiles.profile.connectDevice2(true, true);

                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCareXHR:
                    CareXHrProfiles.profile.setMacAddress(defaultDevice.getAddress(), null);
                    CareXHrProfiles.profile.connectDevice2(true, true);

                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCareOne:
                    // This model's first reply is 3/1 in careReceiver, which accepts the SyncTime
                    // step set here.
                    careCommand = CareCommand.SyncTime;
                    CareOneProfiles.profile.setMacAddress(defaultDevice.getAddress(), null);
                    CareOneProfiles.profile.connectDevice2(true, true);

                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case GoWatch820i:
                case GoWatch820iSupportNotification:
                    // With the UUID flag set, onDone is reported and the system bond is requested.
                    // No watchdog is armed on this path, and completion comes from bondReceiver's
                    // bonded-device lookup. Otherwise the watch connects like the other
                    // config-driven models and waits for a pair-code frame.
                    if (supportNotification) {
                        pairingCallback.onDone();
                        createBond(defaultDevice);
                    } else {
                        Watch820iDeviceConfig.info.setMacAddress(defaultDevice.getAddress(), null);
                        Watch820iDeviceConfig.info.connectDevice2(true, true);

                        timeoutHandler.postDelayed(timeoutTask, 30000L);
                    }
                    break;
                case MelriDorFit:
                    // Reset so that each connection counts its four user-setting writes from 1
                    // again.
                    retryCount = 1;
                    FitDeviceConfig.info.setMacAddress(defaultDevice.getAddress(), null);
                    FitDeviceConfig.info.connectDevice2(true, true);

                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorFitPlus:
                    retryCount = 1;
                    FitPlusDeviceConfig.info.setMacAddress(defaultDevice.getAddress(), null);
                    FitPlusDeviceConfig.info.connectDevice2(true, true);

                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case MelriDorCare2HR:
                    careCommand = CareCommand.SyncTime;
                    // Binding goes through the band manager with the address and name, and the
                    // flow continues in care2HrReceiver with its bind-complete event.
                    Care2HrBandManager.bindDevice(defaultDevice.getAddress(), defaultDevice.getName());

                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                case GoWatchXPRO:
                case GoWatch110i:
                case GoWatch110iPlus:
                case CareWatch:
                case SpovanPilot:
                    // These models pair only through the system bond. Their result comes from
                    // bindBondedDevices, and no connection watchdog is armed.
                    createBond(defaultDevice);
                    break;
                case GoWatch790:
                    Watch790DeviceConfig.info.setMacAddress(defaultDevice.getAddress(), null);
                    Watch790DeviceConfig.info.connectDevice2(true, true);

                    timeoutHandler.postDelayed(timeoutTask, 30000L);
                    break;
                default:
                    onError(28, ("device type" + MelridorUtils.getDeviceTypeName(deviceType) + "not support"));
                    break;
            }
        } else {
            onError(618, "CANNOT_REGISTER_RECEIVER");
        }
    }

    /**
     * Unregistering first keeps a second createBond call from attaching the receiver twice.
     */
    private void registerBondReceiver() {
        unregisterBondReceiver();

        IntentFilter bondIntentFilter = new IntentFilter();
        bondIntentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        bondIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        mContext.registerReceiver(bondReceiver, bondIntentFilter);
    }

    private void unregisterBondReceiver() {
        MelridorUtils.unregisterReceiverSafely(mContext, bondReceiver);
    }

    /**
     * Unbonds every bonded device whose name exactly equals deviceName, using mContext or else
     * application; with neither, nothing happens. Devices with a null name are skipped.
     */
    private void bondExistingDevices() {
        Set<BluetoothDevice> pairedDevices = null;

        if (mContext != null) {
            BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
            pairedDevices = bluetoothAdapter.getBondedDevices();
        } else if (application != null) {
            BluetoothManager mBluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
            pairedDevices = bluetoothAdapter.getBondedDevices();
        }

        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null) {
                    if (device.getName().equals(deviceName)) {
                        removeBond(device);
                    }
                }
            }
        }
    }

    /**
     * pendingDevice is set and the bond receiver registered before createBond is invoked, so
     * setPin has a target and bonding events that follow the call are received. createBond is
     * called by reflection, and any exception ends pairing with error 610.
     */
    private void createBond(BluetoothDevice device) {
        try {
            pendingDevice = device;

            registerBondReceiver();

            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(pendingDevice, (Object[]) null);
        } catch (Exception e) {
            onError(610, e.toString());
        }
    }

    /**
     * Calls removeBond by reflection. Failures are only printed, so the callers continue as if the
     * bond had been removed.
     */
    private void removeBond(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the static adapter, which this instance's constructor set.
     */
    private boolean isBluetoothEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Used only for the band model. It fixes deviceType, takes the application context as
     * mContext, and initialises Care2HrBandManager once, guarded by its sdkManager field;
     * startPairing repeats the same guard.
     */
    private void initApplication(Application app) {
        application = app;
        mContext = application.getApplicationContext();
        deviceType = DeviceContract.DeviceModel.MelriDorCare2HR;
        mBluetoothAdapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (Care2HrBandManager.sdkManager == null) {
            Care2HrBandManager.init(application);
        }
    }

    /**
     * Sets the context, the model and the adapter, then prepares the model's static config object
     * only when that object has no context yet. The first instance to initialise it keeps its
     * context, and later instances reuse it. The flag chooses setAppContext or setServiceContext
     * before uninit and init2. The pulse model starts PulseConnectionManager instead, and an
     * unknown model calls onError while no callback is set, which ends in Assert.fail.
     */
    private void initDeviceManager(boolean useActivityContext, Context activity, DeviceContract.DeviceModel deviceModel) {
        mContext = activity;
        deviceType = deviceModel;
        mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        switch (deviceType) {
            case MelriDorCare:
                if (MelridorCarePreset.melridorCareConfig.getContext() == null) {
                    if (useActivityContext) {
                        MelridorCarePreset.melridorCareConfig.setAppContext(mContext);
                    } else {
                        MelridorCarePreset.melridorCareConfig.setServiceContext(mContext);
                    }
                    MelridorCarePreset.melridorCareConfig.uninit();
                    MelridorCarePreset.melridorCareConfig.init2();
                }
                break;
            case MelriDorCareX:
                if (CareXProfiles.profile.getContext() == null) {
                    if (useActivityContext) {
                        CareXProfiles.profile.setAppContext(mContext);
                    } else {
                        CareXProfiles.profile.setServiceContext(mContext);
                    }
                    CareXProfiles.profile.uninit();
                    CareXProfiles.profile.init2();
                }
                break;
            case MelriDorCareXHR:
                if (CareXHrProfiles.profile.getContext() == null) {
                    if (useActivityContext) {
                        CareXHrProfiles.profile.setAppContext(mContext);
                    } else {
                        CareXHrProfiles.profile.setServiceContext(mContext);
                    }
                    CareXHrProfiles.profile.uninit();
                    CareXHrProfiles.profile.init2();
                }
                break;
            case MelriDorCareOne:
                if (CareOneProfiles.profile.getContext() == null) {
                    if (useActivityContext) {
                        CareOneProfiles.profile.setAppContext(mContext);
                    } else {
                        CareOneProfiles.profile.setServiceContext(mContext);
                    }
                    CareOneProfiles.profile.uninit();
                    CareOneProfiles.profile.init2();
                }
                break;
            case GoWatch820i:
            case GoWatch820iSupportNotification:
                // Either watch model prepares both watch config objects, each only if it has no
                // context yet, which matches onError and startPairing disconnecting both.
                if (Watch820iDeviceConfig.info.getContext() == null) {
                    if (useActivityContext) {
                        Watch820iDeviceConfig.info.setAppContext(mContext);
                    } else {
                        Watch820iDeviceConfig.info.setServiceContext(mContext);
                    }
                    Watch820iDeviceConfig.info.uninit();
                    Watch820iDeviceConfig.info.init2();
                }

                if (Watch820iNotifyDeviceConfig.info.getContext() == null) {
                    if (useActivityContext) {
                        Watch820iNotifyDeviceConfig.info.setAppContext(mContext);
                    } else {
                        Watch820iNotifyDeviceConfig.info.setServiceContext(mContext);
                    }
                    Watch820iNotifyDeviceConfig.info.uninit();
                    Watch820iNotifyDeviceConfig.info.init2();
                }
                break;
            case MelriDorFit:
                if (FitDeviceConfig.info.getContext() == null) {
                    if (useActivityContext) {
                        FitDeviceConfig.info.setAppContext(mContext);
                    } else {
                        FitDeviceConfig.info.setServiceContext(mContext);
                    }
                    FitDeviceConfig.info.uninit();
                    FitDeviceConfig.info.init2();
                }
                break;
            case MelriDorFitPlus:
                if (FitPlusDeviceConfig.info.getContext() == null) {
                    if (useActivityContext) {
                        FitPlusDeviceConfig.info.setAppContext(mContext);
                    } else {
                        FitPlusDeviceConfig.info.setServiceContext(mContext);
                    }
                    FitPlusDeviceConfig.info.uninit();
                    FitPlusDeviceConfig.info.init2();
                }
                break;
            case MelriDorCare2HR:
                break;
            case GoWatchXPRO:
                if (WatchXProDeviceConfig.info.getContext() == null) {
                    if (useActivityContext) {
                        WatchXProDeviceConfig.info.setAppContext(mContext);
                    } else {
                        WatchXProDeviceConfig.info.setServiceContext(mContext);
                    }
                    WatchXProDeviceConfig.info.uninit();
                    WatchXProDeviceConfig.info.init2();
                }
                break;
            case GoWatch110i:
                if (Watch110iDeviceConfig.info.getContext() == null) {
                    if (useActivityContext) {
                        Watch110iDeviceConfig.info.setAppContext(mContext);
                    } else {
                        Watch110iDeviceConfig.info.setServiceContext(mContext);
                    }
                    Watch110iDeviceConfig.info.uninit();
                    Watch110iDeviceConfig.info.init2();
                }
                break;
            case GoWatch110iPlus:
                if (Watch110iPlusDeviceConfig.info.getContext() == null) {
                    if (useActivityContext) {
                        Watch110iPlusDeviceConfig.info.setAppContext(mContext);
                    } else {
                        Watch110iPlusDeviceConfig.info.setServiceContext(mContext);
                    }
                    Watch110iPlusDeviceConfig.info.uninit();
                    Watch110iPlusDeviceConfig.info.init2();
                }
                break;
            case CareWatch:
                if (CareWatchPreset.careWatchConfig.getContext() == null) {
                    if (useActivityContext) {
                        CareWatchPreset.careWatchConfig.setAppContext(mContext);
                    } else {
                        CareWatchPreset.careWatchConfig.setServiceContext(mContext);
                    }
                    CareWatchPreset.careWatchConfig.uninit();
                    CareWatchPreset.careWatchConfig.init2();
                }
                break;
            case GoWatch790:
                if (Watch790DeviceConfig.info.getContext() == null) {
                    if (useActivityContext) {
                        Watch790DeviceConfig.info.setAppContext(mContext);
                    } else {
                        Watch790DeviceConfig.info.setServiceContext(mContext);
                    }
                    Watch790DeviceConfig.info.uninit();
                    Watch790DeviceConfig.info.init2();
                }
                break;
            case SpovanPilot:
                if (SpovanPilotDeviceConfig.info.getContext() == null) {
                    if (useActivityContext) {
                        SpovanPilotDeviceConfig.info.setAppContext(mContext);
                    } else {
                        SpovanPilotDeviceConfig.info.setServiceContext(mContext);
                    }
                    SpovanPilotDeviceConfig.info.uninit();
                    SpovanPilotDeviceConfig.info.init2();
                }
                break;
            case MelriDorPulse:
                // The pulse model has no config object here; starting the manager is its whole
                // setup, and startPairing starts it again if btManager is null.
                PulseConnectionManager.start(mContext);
                break;
            default:
                onError(28, ("device type" + MelridorUtils.getDeviceTypeName(deviceType) + "not support"));
                break;
        }
    }

    /**
     * Starts a fresh attempt. It needs Bluetooth on and the receivers registered, clears the
     * address, code and time, and disconnects the model's existing connection. Scan-based models
     * then clear the shared results, restart the LE scan, remove old bonds again and arm the
     * 15-second scan timeout. The pulse model hands scanning to PulseConnectionManager, and other
     * models fail through Assert.fail.
     */
    public void startPairing(BleCallbacks.DeviceCallback callback) {
        pendingWatchConfirm = false;
        pairingCallback = callback;

        if (isBluetoothEnabled()) {
            if (registerReceivers()) {
                pairedAddress = "";
                pairCode = "";
                pairTime = "";
                boolean isSupportPairing = true;

                switch (deviceType) {
                    case MelriDorCare:
                        MelridorCarePreset.melridorCareConfig.disconnectDevice2();
                        break;
                    case MelriDorCareX:
                        CareXProfiles.profile.disconnectDevice2();
                        break;
                    case MelriDorCareXHR:
                        CareXHrProfiles.profile.disconnectDevice2();
                        break;
                    case MelriDorCareOne:
                        CareOneProfiles.profile.disconnectDevice2();
                        break;
                    case GoWatch820i:
                    case GoWatch820iSupportNotification:
                        Watch820iDeviceConfig.info.disconnectDevice2();
                        Watch820iNotifyDeviceConfig.info.disconnectDevice2();
                        break;
                    case MelriDorFit:
                        FitDeviceConfig.info.disconnectDevice2();
                        break;
                    case MelriDorFitPlus:
                        FitPlusDeviceConfig.info.disconnectDevice2();
                        break;
                    case MelriDorCare2HR:
                        if (Care2HrBandManager.sdkManager == null) {
                            Care2HrBandManager.init(application);
                        }
                        Care2HrBandManager.disconnectBindDeviceAndNotify(null, false);
                        break;
                    case GoWatchXPRO:
                        WatchXProDeviceConfig.info.disconnectDevice2();
                        break;
                    case GoWatch110i:
                        Watch110iDeviceConfig.info.disconnectDevice2();
                        break;
                    case GoWatch110iPlus:
                        Watch110iPlusDeviceConfig.info.disconnectDevice2();
                        break;
                    case CareWatch:
                        CareWatchPreset.careWatchConfig.disconnectDevice2();
                        break;
                    case GoWatch790:
                        Watch790DeviceConfig.info.disconnectDevice2();
                        break;
                    case SpovanPilot:
                        SpovanPilotDeviceConfig.info.disconnectDevice2();
                        break;
                    default:
                        isSupportPairing = false;
                        break;
                }

                if (isSupportPairing) {
                    scanResults.clear();
                    scanHandler.removeCallbacks(scanTimeoutTask);
                    // Stopping first ends any scan still running with this callback from an
                    // earlier attempt before the new one starts.
                    mBluetoothAdapter.stopLeScan(leScanCallback);
                    mBluetoothAdapter.startLeScan(leScanCallback);
                    bondExistingDevices();

                    scanHandler.postDelayed(scanTimeoutTask, 15000L);
                } else if (deviceType == DeviceContract.DeviceModel.MelriDorPulse) {
                    // The pulse model uses its manager's own scan, and its result comes back
                    // through pulseReceiver rather than scanTimeoutTask.
                    if (PulseConnectionManager.btManager == null) {
                        PulseConnectionManager.start(mContext);
                    }
                    PulseConnectionManager.restartScan();
                } else {
                    Assert.fail(MelridorUtils.getDeviceTypeName(deviceType) + " didn't support new pairing");
                }
            } else {
                onError(618, "CANNOT_REGISTER_RECEIVER");
            }
        } else {
            onError(11, "SYSTEM_BLUETOOTH_IS_DISABLE");
        }
    }

    /**
     * Stores the paired device, then syncs and finishes. For the five care-family product lines,
     * any stored record of the other four lines is reset; other models reset an existing record of
     * their own line. The record gets the battery text, the product line, the address, a details
     * JSON and the start of today as its last sync time.
     */
    private void saveDeviceAndFinish(final String serialNumber) {
        String deviceTypeName = MelridorUtils.getDeviceTypeName(deviceType);

        try {

            switch (deviceType) {
                case MelriDorCare:
                case MelriDorCareX:
                case MelriDorCareXHR:
                case MelriDorCareOne:
                case MelriDorCare2HR:
                    boolean containCare = (MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CARE") != null);
                    boolean containCareX = (MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CAREX") != null);
                    boolean containCareHr = (MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CAREXPlusHR") != null);
                    boolean containCareOne = (MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CAREONE") != null);
                    boolean containCare2 = (MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CARE2") != null);

                    if (containCare && deviceType != DeviceContract.DeviceModel.MelriDorCare) {
                        new DeviceConnector(mActivity, MelridorUtils.parseDeviceType("MelriDor_CARE", false)).resetDevice(MelridorUtils.parseDeviceType("MelriDor_CARE", false), null);
                    }

                    if (containCareX && deviceType != DeviceContract.DeviceModel.MelriDorCareX) {
                        new DeviceConnector(mActivity, MelridorUtils.parseDeviceType("MelriDor_CAREX", false)).resetDevice(MelridorUtils.parseDeviceType("MelriDor_CAREX", false), null);
                    }

                    if (containCareHr && deviceType != DeviceContract.DeviceModel.MelriDorCareXHR) {
                        new DeviceConnector(mActivity, MelridorUtils.parseDeviceType("MelriDor_CAREXPlusHR", false)).resetDevice(MelridorUtils.parseDeviceType("MelriDor_CAREXPlusHR", false), null);
                    }

                    if (containCareOne && deviceType != DeviceContract.DeviceModel.MelriDorCareOne) {
                        new DeviceConnector(mActivity, MelridorUtils.parseDeviceType("MelriDor_CAREONE", false)).resetDevice(MelridorUtils.parseDeviceType("MelriDor_CAREONE", false), null);
                    }

                    if (containCare2 && deviceType != DeviceContract.DeviceModel.MelriDorCare2HR) {
                        new DeviceConnector(mActivity, MelridorUtils.parseDeviceType("MelriDor_CARE2", false)).resetDevice(MelridorUtils.parseDeviceType("MelriDor_CARE2", false), null);
                    }
                    break;
                default:
                    if ((MelridorUtils.getDatabase(mContext).getDeviceInfo(deviceTypeName) != null)) {
                        // For the GW002 line during system pairing, parseDeviceType receives true
                        // as its second argument; otherwise it receives false.
                        new DeviceConnector(mActivity, MelridorUtils.parseDeviceType(deviceTypeName,
                                serialNumber.equals("SYSTEM_PAIRING") && deviceTypeName.equals("GW002"))).resetDevice(MelridorUtils.parseDeviceType(deviceTypeName, serialNumber.equals("SYSTEM_PAIRING") && deviceTypeName.equals("GW002")), null);
                    }
                    break;
            }

            // The fields collected during the handshake go into this record as they stand; any
            // value never received stays empty.
            DeviceRecord deviceInfo = new DeviceRecord();
            deviceInfo.setLastBatteryInfo(batteryLevel);
            deviceInfo.setProductLine(deviceTypeName); // type
            deviceInfo.setMacAddress(pairedAddress);  // macAddress

            JSONObject details = new JSONObject();
            // detailsVersion is a fixed label written into every record's details. sendPairCode
            // later reads pairCode and pairTime from these details.
            details.put("detailsVersion", "v20160527");
            details.put("pairCode", pairCode);
            details.put("pairTime", pairTime);
            // The SYSTEM_PAIRING marker stores an empty serial number, and for the GW002 line it
            // also sets supportNotification to true.
            if (serialNumber.equals("SYSTEM_PAIRING")) {
                details.put("serialNumber", "");
                if (deviceTypeName.equals("GW002")) {
                    details.put("supportNotification", true);
                }
            } else {
                details.put("serialNumber", serialNumber);
            }
            details.put("firmwareVersion", firmwareVersion);
            deviceInfo.setDetails(details.toString());
            deviceInfo.setLastSyncTime(MelridorUtils.getStartOfDay(new Date()));

            //再將連線資訊與綁定時間儲存於Database
            long deviceID = MelridorUtils.getDatabase(mContext).saveDeviceInfo(deviceInfo, deviceInfo.getMacAddress());
            // A return of -1 from saveDeviceInfo ends pairing with error 619. Otherwise the full
            // device list is synced to the cloud, and finishPairing runs on sync success and on
            // sync error alike, so a sync failure does not fail pairing. finishPairing is reached
            // only through that callback, after the list is found non-empty.
            if (deviceID != -1) {
                ArrayList<DeviceRecord> DeviceList = (ArrayList<DeviceRecord>) MelridorUtils.getDatabase(mContext).getDeviceInfos();
                if (DeviceList.size() > 0) {
                    Context appContext = null;
                    // The sync context prefers mContext and falls back to application.
                    if (mContext != null) {
                        appContext = mContext;
                    } else if (application != null) {
                        appContext = application;
                    }

                    // The callback's onError belongs to the anonymous class and shadows the outer
                    // onError, so it leads to finishPairing rather than to a pairing failure.
                    new CloudSyncer().syncDevices(appContext, CloudSyncer.SyncTarget.Cloud, DeviceList, new SyncCallbacks.SyncDoneCallback() {
                        @Override
                        public void onSuccess() {
                            finishPairing(serialNumber.equals("SYSTEM_PAIRING"));
                        }

                        @Override
                        public void onError(int error, String debugMessage) {
                            finishPairing(serialNumber.equals("SYSTEM_PAIRING"));
                        }
                    });
                }
            } else {
                onError(619, "no row affected");
            }
        } catch (JSONException e) {
            // Only JSONException is caught; it comes from the details.put calls.
            onError(609, e.toString());
        }
    }

    /**
     * Continues a pairing whose device reported a pair code; only four models support it. With
     * Bluetooth on, a string equal to pairCode pings the device and, one second later, starts the
     * handshake at GetBatteryInfo for the care models or at SyncTime for the watch, each with a
     * one-second watchdog. A different string disconnects the model and fails with error 30.
     */
    public void confirmPairingCode(String confirmString, BleCallbacks.DeviceCallback callback) {
        pairingCallback = callback;

        if (isConfirmPairingCodeSupported()) {
            if (isBluetoothEnabled()) {
                // An exact, case-sensitive comparison with the code parsed from the last pair-code
                // frame; an empty pairCode matches only an empty string.
                if (confirmString.equals(pairCode)) {
                    switch (deviceType) {
                        case MelriDorCare:
                            if (MelridorCarePreset.melridorCareConfig.isConnected()) {
                                com.melridor.bluetooth.command.CareCommand.sendPing(deviceType);
                                // The handshake starts on a new Handler bound to the calling
                                // thread's Looper, one second after the ping, and cancels any
                                // watchdog still pending before it sends.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        careCommand = CareCommand.GetBatteryInfo;
                                        com.melridor.bluetooth.command.CareCommand.requestInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000L);
                            } else {
                                onError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case MelriDorCareX:
                            if (CareXProfiles.profile.isConnected()) {
                                com.melridor.bluetooth.command.CareCommand.sendPing(deviceType);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        careCommand = CareCommand.GetBatteryInfo;
                                        com.melridor.bluetooth.command.CareCommand.requestInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000L);
                            } else {
                                onError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case MelriDorCareXHR:
                            if (CareXHrProfiles.profile.isConnected()) {
                                com.melridor.bluetooth.command.CareCommand.sendPing(deviceType);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        careCommand = CareCommand.GetBatteryInfo;
                                        com.melridor.bluetooth.command.CareCommand.requestInfo(deviceType);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000L);
                            } else {
                                onError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case GoWatch820i:
                            if (Watch820iDeviceConfig.info.isConnected()) {
                                // Set before the handshake, so finishPairing sends completePairing
                                // rather than writing the saved pair code.
                                pendingWatchConfirm = true;
                                ActivityCommands.sendPing(DeviceContract.DeviceModel.GoWatch820i);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandHandler.removeCallbacks(commandTimeoutTask);
                                        watchCommand = WatchCommand.SyncTime;
                                        ActivityCommands.syncTime(DeviceContract.DeviceModel.GoWatch820i);
                                        commandHandler.postDelayed(commandTimeoutTask, 1000L);
                                    }
                                }, 1000L);
                            } else {
                                onError(13, "DEVICE_DISCONNECT");
                            }
                            break;
                        case MelriDorFit:
                        case MelriDorFitPlus:
                            break;
                        default:
                            Assert.fail(MelridorUtils.getDeviceTypeName(deviceType) + " didn`t support confirm pairing code");
                    }
                } else {
                    // On a mismatch, the model is disconnected only when it is still connected;
                    // onError below disconnects it again in either case.
                    switch (deviceType) {
                        case MelriDorCare:
                            if (MelridorCarePreset.melridorCareConfig.isConnected()) {
                                MelridorCarePreset.melridorCareConfig.disconnectDevice2();
                            }
                            break;
                        case MelriDorCareX:
                            if (CareXProfiles.profile.isConnected()) {
                                CareXProfiles.profile.disconnectDevice2();
                            }
                            break;
                        case MelriDorCareXHR:
                            if (CareXHrProfiles.profile.isConnected()) {
                                CareXHrProfiles.profile.disconnectDevice2();
                            }
                            break;
                        case GoWatch820i:
                            if (Watch820iDeviceConfig.info.isConnected()) {
                                Watch820iDeviceConfig.info.disconnectDevice2();
                            }
                            break;
                        default:
                            Assert.fail(MelridorUtils.getDeviceTypeName(deviceType) + " didn't support confirm pairing code");
                    }

                    // After the disconnect, error 30 ends pairing, the same code that a device
                    // disconnect reports.
                    onError(30, null);
                }
            } else {
                onError(11, "SYSTEM_BLUETOOTH_IS_DISABLE");
            }
        } else {
            onError(609, String.format("Confirm pairing code at %s is no need", MelridorUtils.getDeviceTypeName(deviceType)));
        }
    }

    /**
     * Answers a system pairing request for pendingDevice. The PIN text is converted with
     * convertPinToBytes and passed to setPin, both through reflection. On any exception the
     * receivers are unregistered and error 609 goes straight to pairingCallback, without the
     * disconnect that onError performs.
     */
    public void setPin(String pin) {
        try {

            Class<?> class1 = Class.forName(BluetoothDevice.class.getCanonicalName());
            Method pinMethod = class1.getMethod("convertPinToBytes", String.class);
            // convertPinToBytes is invoked with pendingDevice as the receiver, and setPin then
            // applies the resulting bytes to that same device.
            byte[] pinBytes = (byte[]) pinMethod.invoke(pendingDevice, pin);
            Method setPinMethod = class1.getMethod("setPin", byte[].class);
            setPinMethod.invoke(pendingDevice, new Object[]{pinBytes});

        } catch (Exception e) {
            // This path skips onError, so the bond receiver stays registered and the model is not
            // disconnected.
            unregisterReceivers();
            pairingCallback.onError(609, e.toString());
        }
    }

    /**
     * True for the four models whose flow continues after a confirmed pair code: the three care
     * models with battery broadcasts and GoWatch820i.
     */
    private boolean isConfirmPairingCodeSupported() {
        boolean returnValue = false;
        switch (deviceType) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
            case GoWatch820i:
                returnValue = true;
                break;
        }
        return returnValue;
    }

    /**
     * The steps of careReceiver's handshake, in the order the three battery-reporting models go
     * through them. The model on the fourth data action starts at SyncTime and skips
     * GetBatteryInfo and UpdateSettingToDevice. SaveDeviceToDatabase is the last state, set just
     * before saving, so no further reply matches.
     */
    private enum CareCommand {
        GetBatteryInfo,
        SyncTime,
        SetUserInformation,
        UpdateSettingToDevice,
        GetFirmwareVersion,
        GetSerialNumber,
        SaveDeviceToDatabase,
    }

    /**
     * The order of the watch handshake: SyncTime after the ping, then firmware, serial number and
     * the final save state. commandTimeoutTask writes these constant names into its message.
     */
    private enum WatchCommand {
        SyncTime,
        GetFirmwareVersion,
        GetSerialNumber,
        SaveDeviceToDatabase,
    }

    /**
     * The band steps used by care2HrReceiver. none is the initial value, and task-success events
     * that arrive while it is none are ignored.
     */
    private enum PulseStep {
        none,
        resetDevice,
        setSleepTime,
        getDeviceInfo,
        getSerialNumber,
    }
}
