/*
 * Drives a GATT device connection whose setup is a handshake followed by a firmware-version
 * exchange. onConnect marks the link connected, raises waitingForReply and sends the handshake.
 * broadcastCharacteristic then inspects each incoming value after the base class has handled it. A
 * 0x13 reply while waiting triggers a firmware-version request, and a 0x0E reply carries the
 * version text, which is written into the stored device record's details JSON. waitingForReply is
 * the flag shared by both steps; it is cleared once a 0x0E reply is either too short or carries
 * sub-opcode 0x01.
 */
package com.melridor.bluetooth.ble.connection.handler;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.bluetooth.ble.connection.base.ConnectionTypes.ConnectionState;
import com.melridor.bluetooth.ble.connection.base.GattDeviceConnection;
import com.melridor.bluetooth.command.BleCommands;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

import java.util.List;

import org.json.JSONObject;

public class LegacyConnection extends GattDeviceConnection {

    public LegacyConnection(DeviceContract.DeviceModel deviceModel, String deviceName, String indicationGattUuid, String notifyGattUuid, String secondNotifyGattUuid, String serviceGattUuidKey, String controlGattUuidKey, String statusGattUuidKey, String dataGattUuidKey, String actionDisconnected, String actionDiscoverServiceFailed, String actionDataAvailable, String actionBatteryData, String actionDataWrite, String actionGetRssi, int notificationId, String deviceTag) {
        super(deviceModel, deviceName, indicationGattUuid, notifyGattUuid, secondNotifyGattUuid, serviceGattUuidKey, controlGattUuidKey, statusGattUuidKey, dataGattUuidKey, actionDisconnected, actionDiscoverServiceFailed, actionDataAvailable, actionBatteryData, actionDataWrite, actionGetRssi, notificationId, deviceTag);
    }

    @Override
    protected void onConnect() {
        isConnected = true;
        connectionState = ConnectionState.Connected;
        updateNotification();
        // waitingForReply is raised before the handshake goes out, so a 0x13 reply arriving
        // afterwards is acted on.
        waitingForReply = true;
        BleCommands.sendHandshake(deviceType);
    }

    @Override
    protected void onDisconnect() {
    }

    @Override
    protected void broadcastCharacteristic(String uuid, BluetoothGattCharacteristic characteristic) {
        // The base class handles the value first, and the parsing below only adds device-specific
        // reactions. Empty values are skipped so that output[0] can always be read.
        super.broadcastCharacteristic(uuid, characteristic);
        if (characteristic != null && characteristic.getValue().length != 0) {
            byte[] output = characteristic.getValue();
            // The first byte selects the reply type; values other than 0x0E and 0x13 are ignored.
            switch (output[0]) {
                case 0x0E:
                    if (waitingForReply) {
                        // Replies of three bytes or fewer can hold no version, so they just end
                        // the wait. Any sub-opcode other than 0x01 leaves waitingForReply set.
                        if (output.length > 3) {
                            switch (output[1]) {
                                case 0x01:
                                    // output[2] is the version length. It is a signed byte, so
                                    // values above 127 read as negative and are rejected, as is a
                                    // length that runs past the packet. Example: {0x0E, 0x01,
                                    // 0x03, 'a', 'b', 'c'} has length 6, which equals 3 + 3, so
                                    // the version is bytes 3 to 5, "abc".
                                    if (output[2] < 0 || output.length < 3 + output[2]) {
                                        waitingForReply = false;
                                        break;
                                    }
                                    byte[] version = new byte[output[2]];
                                    for (int i = 0; i < version.length; i++) {
                                        version[i] = output[2 + 1 + i];
                                    }
                                    try {
                                        String firmwareVersion = new String(version, "UTF-8");
                                        List<DeviceRecord> devices = MelridorUtils.getDatabase(getContext()).getDeviceInfos();
                                        DeviceRecord recentDevice = null;
                                        // Keep the first record with this name and delete the duplicates
                                        for (DeviceRecord device2 : devices) {
                                            if (device2.getProductLine().equals(DEVICE_NAME)) {
                                                if (recentDevice != null) {
                                                    MelridorUtils.getDatabase(getContext()).deleteDeviceInfoByMac(device2.getMacAddress());
                                                } else {
                                                    recentDevice = device2;
                                                }
                                            }
                                        }
                                        // Only the kept record is updated: its details JSON gains
                                        // or overwrites firmwareVersion and is saved under its MAC
                                        // address. If no record's product line matches
                                        // DEVICE_NAME, the version is dropped.
                                        if (recentDevice != null) {
                                            JSONObject jsonSetting = new JSONObject(recentDevice.getDetails());
                                            jsonSetting.put("firmwareVersion", firmwareVersion);
                                            recentDevice.setDetails(jsonSetting.toString());
                                            MelridorUtils.getDatabase(getContext()).saveDeviceInfo(recentDevice, recentDevice.getMacAddress());
                                        }
                                    } catch (Exception exception) {
                                    } finally {
                                        // Failures in decoding, the database or the JSON are
                                        // swallowed, and the wait ends either way.
                                        waitingForReply = false;
                                    }
                                    break;
                            }
                        } else {
                            waitingForReply = false;
                        }
                    }
                    break;
                case 0x13:
                    // A 0x13 only leads to a version request while still waiting, so 0x13 replies
                    // that arrive after the version is handled are ignored.
                    if (waitingForReply) {
                        BleCommands.requestFirmwareVersion(deviceType);
                    }
                    break;
            }
        }
    }
}
