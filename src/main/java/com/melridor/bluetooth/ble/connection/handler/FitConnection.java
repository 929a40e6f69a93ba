/*
 * Rebuilds commands from a Fit scale that sends one byte per notification, then passes each whole
 * command to the base class broadcast; devices with other names pass straight through.
 * commandType, payloadIndex and payloadBuffer carry the partial command from one notification to
 * the next. write clears them so the reply to a new write starts fresh, and
 * broadcastCharacteristic clears them again after each complete command. The first byte picks the
 * command, the second sets its total length, and each later byte fills the buffer until it is
 * full. A separate one-byte sequence counter is exposed through getSequence and advanceSequence.
 */
package com.melridor.bluetooth.ble.connection.handler;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.bluetooth.command.FitCommand;
import com.melridor.bluetooth.ble.connection.base.BaseConnection;
import com.melridor.bluetooth.ble.connection.base.ConnectionTypes;
import com.melridor.bluetooth.ble.connection.data.FitDeviceConfig;
import com.melridor.contract.DeviceContract;

public class FitConnection extends BaseConnection {

    private byte sequence = 0;

    public byte getSequence() {
        return sequence;
    }

    public void advanceSequence() {
        // Counts 1 to 250 and then wraps back to 1, so 0 is only ever the value before the first
        // advance. The byte is compared unsigned, so 128 to 250 (held as negative bytes) count on
        // too; at 250 the next value is 1.
        sequence = ((sequence & 0xFF) < 250) ? (byte) (sequence + 1) : 1;
    }

    /**
     * Command byte of the command being rebuilt; 0 when no command has started.
     */
    private byte commandType = 0;
    /**
     * Slot the next notification byte goes into; 0 means the next byte starts a new command.
     */
    private int payloadIndex = 0;
    /**
     * Stays at 20 bytes until the second byte sets the real size, so a command type not listed in
     * broadcastCharacteristic is collected to 20 bytes before it is broadcast.
     */
    private byte[] payloadBuffer = new byte[20];

    public FitConnection(DeviceContract.DeviceModel model, String deviceName,
                          String notifyGattUuid, String serviceGattUuidKey, String gattUuidKey,
                          String actionDisconnected, String actionDiscoverServiceFailed,
                          String actionDataAvailable, String actionBatteryData,
                          String actionDataWrite, String actionGetRssi,
                          int notificationId, String deviceTag) {
        super(model, deviceName, notifyGattUuid, serviceGattUuidKey, gattUuidKey,
              actionDisconnected, actionDiscoverServiceFailed, actionDataAvailable,
              actionBatteryData, actionDataWrite, actionGetRssi, notificationId, deviceTag);
    }

    @Override
    protected void onConnect() {
        // Both device names get waitingForReply set; a name matching neither branch gets only
        // these flags and no start-up call.
        isConnected = true;
        connectionState = ConnectionTypes.ConnectionState.Connected;
        updateNotification();

        waitingForReply = true;

        if (DEVICE_NAME.equals("MelriDor_Fit")) {
            FitCommand.notifyFitConnected(deviceType);
        } else if (DEVICE_NAME.equals("MelriDor_FitPlus")) {
            broadcastCharacteristic("ACTION_CONNECT_FIT_PLUS", null);
            startPlusHandshake();
        }
    }

    @Override
    protected void onDisconnect() {

    }

    @Override
    public void write(byte[] payload) {
        // Any half-built reply is dropped here, so notifications after this write start a new
        // command at payloadIndex 0.
        commandType = 0;
        payloadIndex = 0;
        payloadBuffer = new byte[20];

        // When not connected, nothing is written and listeners get the disconnect action with a
        // null characteristic instead.
        if (isConnected())
            writeData(payload);
        else
            broadcastCharacteristic(disconnectAction, null);
    }

    /** The Fit Plus keeps its last weight readable; the value comes back on the read action. */
    public void readWeightRecords() {
        // The connection, the notify characteristic and the GATT object must all be present;
        // otherwise the disconnect action is broadcast and no read is made.
        if (isConnected() && notifyCharacteristic != null && mBluetoothGatt != null)
            mBluetoothGatt.readCharacteristic(notifyCharacteristic);
        else
            broadcastCharacteristic(disconnectAction, null);
    }

    @Override
    protected void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        boolean complete = true;

        // A null characteristic (disconnect, service failure) is passed on as it is.
        if (characteristic != null && DEVICE_NAME.equals(FitDeviceConfig.info.DEVICE_NAME)) {
            // Only the first byte of each notification is used, so a command arrives one byte per
            // notification; an empty value leaves the command incomplete.
            if (characteristic.getValue().length != 0) {
                byte[] payload = characteristic.getValue();
                if (payload.length >= 1) {
                    // Example for 'w': the first notification sets commandType to 'w' and
                    // payloadIndex to 1. The second makes a 2-byte buffer holding 'w' and that
                    // byte, and since 1 + 1 equals the length, the command is broadcast and the
                    // state is reset.
                    if (payloadIndex == 0) {
                        // first byte: command type
                        commandType = payload[0];
                    } else if (payloadIndex == 1) {
                        // second byte decides the size of the assembled command
                        switch (commandType) {
                            case 'h':
                                payloadBuffer = new byte[4];
                                break;
                            case 'w':
                                payloadBuffer = new byte[2];
                                break;
                            case 'a':
                                payloadBuffer = new byte[4];
                                break;
                            case 'd':
                                // For 'd' the second byte is a subtype: 's' gives 10 bytes, 'w'
                                // gives 14 and 'm' gives 6; any other subtype keeps the 20-byte
                                // buffer.
                                switch (payload[0]) {
                                    case 's':
                                        payloadBuffer = new byte[10];
                                        break;
                                    case 'w':
                                        payloadBuffer = new byte[14];
                                        break;
                                    case 'm':
                                        payloadBuffer = new byte[6];
                                        break;
                                }
                                break;
                        }
                        // The buffer was just replaced, so the first byte is copied back in from
                        // commandType.
                        payloadBuffer[0] = commandType;
                        payloadBuffer[payloadIndex] = payload[0];
                    } else {
                        if (payloadBuffer.length >= payloadIndex + 1)
                            payloadBuffer[payloadIndex] = payload[0];
                    }
                    // Until the last slot is filled, nothing is broadcast for this notification;
                    // the index moves on and complete stays false.
                    if (payloadIndex + 1 != payloadBuffer.length) {
                        complete = false;
                        payloadIndex++;
                    }
                } else {
                    complete = false;
                }
            } else {
                complete = false;
            }

            if (complete) {
                if (characteristic != null && payloadBuffer != null) {
                    // Listeners receive the whole assembled command in place of the single
                    // notification byte.
                    characteristic.setValue(payloadBuffer);
                }
                super.broadcastCharacteristic(action, characteristic);
                commandType = 0;
                payloadIndex = 0;
                payloadBuffer = new byte[20];
            }
        } else {
            super.broadcastCharacteristic(action, characteristic);
        }
    }
}
