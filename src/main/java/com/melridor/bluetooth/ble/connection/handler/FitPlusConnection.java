/*
 * Drives a Fit Plus link that sends data in 20-byte packets and reads acknowledgements and sync
 * reports from notifications. onConnect starts either the plus sync or a normal sync, and only the
 * normal sync sets waitingForReply. broadcastCharacteristic forwards every notification to the
 * base class unchanged, then decodes it. On an acknowledgement it moves through the packet queue;
 * on sync reports it finishes the sync and stores the reported firmware version. An unrequested
 * disconnect reconnects in a way chosen by the context mode.
 */
package com.melridor.bluetooth.ble.connection.handler;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;

import java.math.BigInteger;

import org.json.JSONObject;

import com.melridor.bluetooth.command.ActivityCommands;
import com.melridor.bluetooth.ble.connection.base.BaseWriteConnection;
import com.melridor.bluetooth.ble.connection.base.ConnectionTypes;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

public class FitPlusConnection extends BaseWriteConnection {

    public FitPlusConnection(DeviceContract.DeviceModel deviceModel, String deviceName, String notifyGattUuid, String serviceGattUuidKey, String notifyGattUuidKey, String writeGattUuidKey, String actionDisconnected, String actionDiscoverServiceFailed, String actionDataAvailable, String actionBatteryData, String actionDataWrite, String actionGetRssi, int notificationId, String deviceTag) {
        super(deviceModel, deviceName, notifyGattUuid, serviceGattUuidKey, notifyGattUuidKey, writeGattUuidKey, actionDisconnected, actionDiscoverServiceFailed, actionDataAvailable, actionBatteryData, actionDataWrite, actionGetRssi, notificationId, deviceTag);
        initPacketSizes();
    }

    /**
     * Every packet is 20 bytes. The first packet of a command has a 6-byte header and 14 payload
     * bytes; each later packet has a 1-byte header and 19. These sizes set how far offset moves on
     * each acknowledgement.
     */
    private void initPacketSizes() {
        headerFirst = 6;
        payloadFirst = 20 - headerFirst;
        headerNext = 1;
        payloadNext = 20 - headerNext;
    }

    @Override
    protected void onConnect() {
        isConnected = true;
        connectionState = ConnectionTypes.ConnectionState.Connected;
        updateNotification();

        // Asks for the sync service three times; the plus sync starts only when it is running and
        // its target is this same deviceType object, since == compares references, not the text.
        if (MelridorUtils.getSyncService((Activity) null) != null &&
            MelridorUtils.getSyncService((Activity) null).isRunning() &&
            MelridorUtils.getSyncService((Activity) null).getTargetAddress() == deviceType) {
            ActivityCommands.startPlusSync(deviceType);
        } else {
            // Only this branch sets waitingForReply, which the Sync_Reply and Sync_Complete cases
            // below require.
            waitingForReply = true;
            ActivityCommands.startSync(deviceType);
        }
    }

    @Override
    protected void onDisconnect() {
        // Nothing happens while isDisconnecting is set. Otherwise Both and Service modes reconnect
        // with a second flag of false, App mode with true, and any other mode does not reconnect.
        if (!isDisconnecting) {
            DeviceContract.ContextMode mode = getContextMode();
            if (mode == DeviceContract.ContextMode.Both ||
                    mode == DeviceContract.ContextMode.Service) {
                connectDevice2(true, false);
            } else if (mode == DeviceContract.ContextMode.App) {
                connectDevice2(true, true);
            }
        }
    }

    @Override
    protected void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        super.broadcastCharacteristic(action, characteristic);

        if (characteristic == null || characteristic.getValue().length < 2)
            return;

        byte[] payload = characteristic.getValue();

        // Only values are parsed further whose first byte, written as two hex digits and passed
        // through MelridorUtils.hexToBinary, starts with "00".
        String checkByte = MelridorUtils.hexToBinary(String.format("%02X", payload[0])).substring(0, 2);
        if (!checkByte.equals("00"))
            return;

        StringBuilder builder = new StringBuilder();

        for (int i = 1; i < payload.length; i++) {
            builder.append(String.format("%02X ", payload[i]));
        }

        String transformed = builder.toString();
        transformed = transformed.replace(" ", "");
        // The bytes after the first are read as one unsigned number, and toByteArray returns its
        // shortest signed form, so indices can shift. Following bytes 0x00, 0x51 yield {0x51},
        // which matches the acknowledgement case. A leading byte of 0x80 or more gains an extra
        // 0x00 in front, and all-zero bytes give {0x00}, which matches no case.
        BigInteger retItem = new BigInteger(transformed, 16);

        byte[] retByteArray = retItem.toByteArray();

        switch (retByteArray[0]) {
            case 0x51:
                // Acknowledged
                retryCount = 0;
                // The pending resend is stopped and the retry count cleared before the queue is
                // touched.
                handler.removeCallbacks(resendRunnable);

                if (packetQueue.size() == 0) {
                    finish();
                    break;
                }

                // Example with offset starting at 0 and a 30-byte head packet: the first ack moves
                // offset to 14, which is under 30, so resendPacket runs. The next ack moves offset
                // to 33, so the packet leaves the queue and sendNextPacket runs if more packets
                // remain.
                if (offset == 0)
                    offset += payloadFirst;
                else
                    offset += payloadNext;

                if (counter >= DeviceContract.MAX_SEQUENCE_NUMBER)
                    counter = 0;
                else
                    counter += 1;

                if (offset < packetQueue.get(0).getDataLength()) {
                    resendPacket();
                } else {
                    if (packetQueue.size() != 0) {
                        packetQueue.remove(0);

                        if (packetQueue.size() != 0)
                            sendNextPacket();
                    }
                }
                break;

            case 0x13:
                // Sync_Reply
                if (waitingForReply)
                    ActivityCommands.finishSync(deviceType);
                break;

            case 0x0e:
                // Sync_Complete Report
                if (waitingForReply) {
                    // Cleared at once, so only the first completion report after a sync start is
                    // handled.
                    waitingForReply = false;

                    // Byte 3 is taken as a length only when byte 2 is 0x01, and that many bytes
                    // from byte 4 on are decoded as UTF-8. With length 3, bytes 4, 5 and 6 are
                    // used; a length that runs past the array ends the case.
                    if (retByteArray.length > 3 && retByteArray[2] == 0x01) {
                        int size = (int) retByteArray[3];
                        if (size < 0 || size > retByteArray.length - 4)
                            break;
                        byte[] val = new byte[size];
                        for (int i = 0; i < val.length; i++) {
                            val[i] = retByteArray[i + 3 + 1];
                        }

                        try {
                            String ret = new String(val, "UTF-8");

                            // update device info (firmware version)
                            DeviceRecord deviceRecord = null;
                            // The first stored record whose product line equals DEVICE_NAME gets
                            // the version; any further records with that product line are deleted
                            // by MAC address.
                            for (DeviceRecord record : MelridorUtils.getDatabase(getContext()).getDeviceInfos()) {
                                if (record.getProductLine().equals(DEVICE_NAME)) {
                                    if (deviceRecord == null) {
                                        deviceRecord = record;
                                    } else {
                                        MelridorUtils.getDatabase(getContext()).deleteDeviceInfoByMac(record.getMacAddress());
                                    }
                                }
                            }
                            if (deviceRecord != null) {
                                // The version is put into the JSON details under firmwareVersion,
                                // other keys are kept, and the record is saved under its own MAC.
                                // Any exception ends the update with no further steps.
                                JSONObject json = new JSONObject(deviceRecord.getDetails());
                                json.put("firmwareVersion", ret);
                                deviceRecord.setDetails(json.toString());
                                MelridorUtils.getDatabase(getContext()).saveDeviceInfo(deviceRecord, deviceRecord.getMacAddress());
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                break;
        }
    }
}
