/*
 * Runs one Bluetooth session with a blood-pressure device through the imported BT library and
 * reports every outcome as a BluetoothBroadcaster broadcast rather than a return value. start
 * prepares a manager and restartScan scans. The first device found is connected through
 * connectionListener. Callers then send timestamp, user, read and delete commands whose results
 * arrive in dataListener. All state is static, so one session exists at a time, and release ends
 * it by stopping and nulling the manager and connection.
 */
package com.melridor.bluetooth.ble.connection.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.melridor.bluetooth.broadcast.BluetoothBroadcaster;
import com.norvefen.android.bt.BTInfo;
import com.norvefen.android.bt.BtManagerFactory;
import com.norvefen.android.bt.BtStateListener;
import com.norvefen.android.bt.command.RemoteStartCommand;
import com.norvefen.android.bt.command.UpdateTimestampCommand;
import com.norvefen.android.bt.response.SetCurrentUserCommand;
import com.norvefen.android.bt.response.UserRecordsResponse;
import com.norvefen.android.bt.callback.CommandCallBackHandler;
import com.norvefen.android.bt.handler.ScanCallBackHandler;
import com.norvefen.android.bt.callback.WeightScaleCallBackHandler;
import com.norvefen.android.bt.manager.BtManager;
import com.norvefen.bloodpressure.RecordHeader;
import com.norvefen.bloodpressure.RecordList;

import java.util.Vector;

public class PulseConnectionManager {
    /**
     * Context saved by start and reused by every broadcast, including those sent from the callback
     * handlers.
     */
    private static Context mContext = null;
    public static BtManager btManager = null;
    public static BtStateListener btConnection = null;
    public static RecordList recordSet = null;

    /**
     * Set by the first onDeviceFound and cleared only by restartScan, so each scan connects to at
     * most one device.
     */
    private static boolean deviceFound = false;

    /**
     * Always builds a new manager and resets it, but sets context, scan handler and extra names
     * only when it is not running. start makes no scan call itself.
     */
    public static void start(Context context) {
        mContext = context;
        btManager = BtManagerFactory.create();
        btManager.reset();
        if (!btManager.isRunning()) {
            btManager.setContext(mContext);
            btManager.setHandler(scanListener);
            // Adds one extra device name for the manager to detect during scans.
            Vector<String> extraDetectDeviceNames = new Vector<>();
            extraDetectDeviceNames.add("BT-BPM V125");
            btManager.setDeviceNames(extraDetectDeviceNames);
        }
    }

    /**
     * Any exception is caught and broadcast as ACTION_PULSE_READ_DATA_ERROR, for example when
     * btManager is null because start was never called or release ran.
     */
    public static void restartScan() {
        try {
            deviceFound = false;
            btManager.restartScan();
        } catch (Exception e) {
            BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_READ_DATA_ERROR", e.toString());
        }
    }

    /**
     * The null checks let this run when either object is already gone. Afterwards every command
     * method throws NullPointerException until a new scan connects again.
     */
    private static void release() {
        if (btConnection != null) {
            btConnection.stop();
        }
        if (btManager != null) {
            btManager.stop();
            btManager.reset();
        }

        btConnection = null;
        btManager = null;
    }

    private static final ScanCallBackHandler scanListener = new ScanCallBackHandler() {

        @Override
        public void onDeviceFound(BTInfo info) {
            // A second onDeviceFound during the same scan is ignored because the flag is already
            // true.
            if (deviceFound == false) {
                deviceFound = true;
                BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_GET_ONLINE_DEVICE", info.getDeviceAddress());
                // Scanning is stopped before the connection object is created and connect is
                // called.
                btManager.stop();

                btConnection = new BtStateListener(info, mContext);
                btConnection.setAutoConnect(false);
                btConnection.setHandler(connectionListener);
                btConnection.connect();
            }
        }

        @Override
        public void onScanNoMatch() {
            // Tears the session down first, then reports the same not-found broadcast that a
            // failed connection in connectionListener sends.
            release();
            BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND", "Scan no match device");
        }

        @Override
        public void onScanFinished() {
        }
    };
    private static final WeightScaleCallBackHandler connectionListener = new WeightScaleCallBackHandler() {
        @Override
        public void onScanStateChanged(BTInfo info) {
            // Connected devices are reported with their address. Otherwise the session is released
            // and the broadcast matches onScanNoMatch, so receivers cannot tell the two cases
            // apart.
            if (btConnection != null && btConnection.isConnected()) {
                BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_DEVICE_CONNECTED", info.getDeviceAddress());
            } else {
                release();
                BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND", "Scan no match device");
            }
        }

        @Override
        public void onScanCompleted(BTInfo info) {
            BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_DEVICE_CONNECTION_LOST", "DeviceConnectionLost");
        }
    };

    // Prepared once the current user is set; sent later by resendPendingMessage()
    private static Message pendingMessage = null;
    /**
     * Set as handler on every command, so all command results land here. Its obtainMessage and
     * sendMessageDelayed calls queue messages to itself.
     */
    private static final CommandCallBackHandler dataListener = new CommandCallBackHandler() {

        @Override
        public void onDeviceInfoRefreshed(BTInfo info) {
            // Message with what 1967, arg1 1 and arg2 -1, carrying the BTInfo under key "BTInfo"
            // and posted with zero delay.
            Message msg = obtainMessage(1967, 1, -1);
            Bundle bundle = new Bundle();
            bundle.putParcelable("BTInfo", info);
            msg.setData(bundle);
            this.sendMessageDelayed(msg, 0);

        }

        @Override
        public void onAckCommandResult(BTInfo info, int index) {
            // Builds the 1968 message without sending it. It waits in pendingMessage until
            // resendPendingMessage, and each acknowledgement replaces the previous one.
            pendingMessage = obtainMessage(1968, 1, -1);
            Bundle bundle = new Bundle();
            bundle.putParcelable("BTInfo", info);
            pendingMessage.setData(bundle);

            BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_SET_CURRENT_USER", info.getDeviceAddress());
        }

        @Override
        public void onDeviceSetForSport(BTInfo info, int status) {
            release();
            BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_READ_DATA_TIMEOUT", "WRITE_COMMAND_TO_DEVICE_TIMEOUT:CommandSetDeviceCurrentUserTimeout");
        }

        @Override
        public void onMaxRecordPerDateRefreshed(BTInfo info, int percent) {
            release();
            BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_DELETE_RECORDS", "SYNC_COMPLETE");
        }

        @Override
        public void onRemoteBpmRecordsReceived(BTInfo info, RecordHeader header, RecordList list) {
            // The broadcast carries an empty string, so receivers must read the list from
            // recordSet. release does not clear it, so the last list stays after the session ends.
            recordSet = list;
            BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_GET_DEVICE_ALL_RECORDS", "");
        }

        @Override
        public void onDeviceDataEnd(BTInfo info) {
            // Ends the session silently, with no broadcast.
            release();
        }

        @Override
        public void onFeatureCodeRefreshed(BTInfo info, int count) {
            release();
            BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_DELETE_RECORDS", "SYNC_COMPLETE");
        }

        @Override
        public void onDeviceInfoFailed(BTInfo info) {
            release();
            BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_READ_DATA_TIMEOUT", "WRITE_COMMAND_TO_DEVICE_TIMEOUT:CommandUpdateDeviceTimestampTimeout");
        }

        @Override
        public void onError(String msg) {
            // Only reports the message. The connection and manager are left running.
            BluetoothBroadcaster.broadcastString(mContext, "ACTION_PULSE_READ_DATA_ERROR", msg);
        }

        @Override
        public void onUnhandledMessage(Message msg) {
            // Forwards msg.what as an integer under one of two actions, chosen by whether the
            // connection is still up.
            if (btConnection != null && btConnection.isConnected()) {
                BluetoothBroadcaster.broadcastInteger(mContext, "ACTION_PULSE_HANDLE_OTHER_MESSAGE", msg.what);
            } else
                BluetoothBroadcaster.broadcastInteger(mContext, "ACTION_PULSE_DEVICE_CONNECTION_LOST", msg.what);
        }
    };

    /**
     * Each command method needs a live btConnection from onDeviceFound and attaches dataListener
     * so its result comes back there.
     */
    public static void sendTimestampCommand() {
        UpdateTimestampCommand command = new UpdateTimestampCommand();
        command.setHandler(dataListener);
        btConnection.sendCommand(command);
    }

    public static void setCurrentUser(int id) {
        SetCurrentUserCommand command = new SetCurrentUserCommand(id);
        command.setHandler(dataListener);
        btConnection.sendCommand(command);
    }

    public static void readAllRecords() {
        UserRecordsResponse command = new UserRecordsResponse();
        command.setHandler(dataListener);
        btConnection.sendCommand(command);
    }

    public static void deleteRecords() {
        RemoteStartCommand command = new RemoteStartCommand(0);
        command.setHandler(dataListener);
        btConnection.sendCommand(command);
    }

    public static void resendPendingMessage() {
        // Needs onAckCommandResult to have stored a message first. pendingMessage is never
        // cleared, so a repeat call posts the same Message object again.
        dataListener.sendMessageDelayed(pendingMessage, 0);
    }
}
