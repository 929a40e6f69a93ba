/*
 * Runs a pairing-phase connection over a write characteristic. onConnect marks the link as pairing
 * and writes the opening request. Each notification is then filtered on the start of its first
 * byte, and the remaining bytes, read as one hexadecimal number, form a command whose first byte
 * selects the action. Command 2 resets state and either resumes an active sync for this device or
 * starts a handshake. Commands 3, 14 and 19 carry the handshake forward and store the firmware
 * version, and 23 marks the connection disconnected. waitingForReply, sequence and connectionState
 * are the state these steps share.
 */
package com.melridor.bluetooth.ble.connection.handler;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.bluetooth.ble.connection.base.BaseWriteConnection;
import com.melridor.bluetooth.ble.connection.base.ConnectionTypes.ConnectionState;
import com.melridor.bluetooth.command.ActivityCommands;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

import java.math.BigInteger;
import java.util.List;

import org.json.JSONObject;

public class PairingConnection extends BaseWriteConnection {
    public PairingConnection(DeviceContract.DeviceModel deviceModel, String deviceName, String notifyGattUuid, String serviceGattUuidKey, String notifyGattUuidKey, String writeGattUuidKey, String actionDisconnected, String actionDiscoverServiceFailed, String actionDataAvailable, String actionBatteryData, String actionDataWrite, String actionGetRssi, int notificationId, String deviceTag) {
        super(deviceModel, deviceName, notifyGattUuid, serviceGattUuidKey, notifyGattUuidKey, writeGattUuidKey, actionDisconnected, actionDiscoverServiceFailed, actionDataAvailable, actionBatteryData, actionDataWrite, actionGetRssi, notificationId, deviceTag);
    }

    @Override
    protected void onConnect() {
        isPairing = true;
        connectionState = ConnectionState.Pairing;
        updateNotification();
        sendInitialPacket();
    }

    @Override
    protected void onDisconnect() {

    }

    @Override
    public void write(byte[] op) {
        // Writes go out only when the base class reports it is ready. Otherwise the disconnect
        // action is broadcast with a null characteristic, which this class's override passes to
        // the base handler and then skips.
        if (isReadyToSend()) {
            writeData(op);
        } else {
            broadcastCharacteristic(disconnectAction, null);
        }
    }

    private void sendInitialPacket() {
        byte[] op = new byte[]{0x00, 0x01};
        // A configured pairingRequest wins; a null or empty one falls back to the two-byte default.
        write(pairingRequest != null && pairingRequest.length != 0 ? pairingRequest : op);
    }

    @Override
    protected void broadcastCharacteristic(String uuid, BluetoothGattCharacteristic characteristic) {
        super.broadcastCharacteristic(uuid, characteristic);
        if (characteristic != null && characteristic.getValue().length != 0) {
            byte[] output = characteristic.getValue();
            String result = String.format("%02X", output[0]);
            result = MelridorUtils.hexToBinary(result);
            result = result.substring(0, 2);
            // Only packets whose first two header bits are zero carry a command
            if (result.equals("00") && output.length > 1) {
                // The bytes after the header are printed as hex pairs with separating spaces,
                // which are then stripped; for example {0x02, 0x05} gives "0205".
                StringBuilder str = new StringBuilder();
                for (int i = 1; i < output.length; i++) {
                    str.append(String.format("%02X ", output[i]));
                }
                str = new StringBuilder(str.toString().replace(" ", ""));
                // Packets with only the header byte are skipped above, so this string is never
                // empty.
                BigInteger number = new BigInteger(str.toString(), 16);
                // Going through BigInteger drops leading zero bytes and may add a sign byte:
                // "0205" gives {0x02, 0x05}, "0002" gives {0x02}, and "8E" gives {0x00, 0x8E}. So
                // command[0] is the first non-zero byte unless that byte is 0x80 or above.
                byte[] command = number.toByteArray();
                switch (command[0]) {
                    case 2:
                        // The state is reset, and the device's sequence byte is adopted when the
                        // command carries one.
                        resetState();
                        if (command.length > 1) {
                            sequence = command[1];
                        }
                        // The sync is resumed only if the sync service exists, is syncing and is
                        // syncing this deviceType. In every other case waitingForReply is raised
                        // and a handshake is sent.
                        if (MelridorUtils.getSyncService((android.app.Activity) null) != null && MelridorUtils.getSyncService((android.app.Activity) null).isSyncing() && MelridorUtils.getSyncService((android.app.Activity) null).getSyncingDeviceId() == deviceType) {
                            ActivityCommands.resumeSync(deviceType);
                        } else {
                            waitingForReply = true;
                            ActivityCommands.sendHandshake(deviceType);
                        }
                        break;
                    case 3:
                        // A 3 ends the wait. Its sequence byte sits at index 9, so only commands
                        // of ten or more bytes update sequence.
                        waitingForReply = false;
                        if (command.length > 9) {
                            sequence = command[9];
                        }
                        break;
                    case 14:
                        if (waitingForReply) {
                            // The wait is cleared before the version is checked, so a malformed 14
                            // reply still ends it.
                            waitingForReply = false;
                            // command[2] is the sub-opcode, command[3] the signed version length,
                            // and the text starts at index 4. Example: {0x0E, 0x00, 0x01, 0x02,
                            // '1', '0'} passes, since 6 >= 4 + 2, and yields "10".
                            if (command.length > 3 && command[2] == 0x01 && command[3] >= 0 && command.length >= 4 + command[3]) {
                                byte[] version = new byte[command[3]];
                                for (int i = 0; i < version.length; i++) {
                                    version[i] = command[3 + 1 + i];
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
                                    // The first matching record keeps the version in its details
                                    // JSON. Database and JSON errors are swallowed.
                                    if (recentDevice != null) {
                                        JSONObject jsonSetting = new JSONObject(recentDevice.getDetails());
                                        jsonSetting.put("firmwareVersion", firmwareVersion);
                                        recentDevice.setDetails(jsonSetting.toString());
                                        MelridorUtils.getDatabase(getContext()).saveDeviceInfo(recentDevice, recentDevice.getMacAddress());
                                    }
                                } catch (Exception exception) {
                                }
                            }
                        }
                        break;
                    case 19:
                        // A 19 triggers a firmware request only while a reply is awaited.
                        if (waitingForReply) {
                            ActivityCommands.requestFirmwareVersion(deviceType);
                        }
                        break;
                    case 23:
                        // A 23 ends any wait and shows the disconnected state. Only the state and
                        // the notification change here.
                        waitingForReply = false;
                        connectionState = ConnectionState.Disconnected;
                        updateNotification();
                        break;
                }
            }
        }
    }
}
