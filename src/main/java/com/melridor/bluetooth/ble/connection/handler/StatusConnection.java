package com.melridor.bluetooth.ble.connection.handler;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.bluetooth.ble.connection.base.BleConnection.ConnectionState;
import com.melridor.bluetooth.ble.connection.base.RetryConnection;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.DeviceContract.ConnectionMode;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

import org.json.JSONObject;

/**
 * Status handler: on connect it enables alarms, then stores the firmware version and battery from
 * the status reply and sends the current time.
 */
public class StatusConnection extends RetryConnection {

    public StatusConnection(DeviceContract.DeviceModel deviceModel, String deviceName, String macAddress, String gattServiceUuid, String gattCharacteristicInfo, String gattCharacteristicNotification, String gattCharacteristicReplay, String pairingGattCharacteristicInfo, String pairingGattCharacteristicReplay, String pairingGattCharacteristicNotification, String batteryUuid, String eventUuid, String deviceKey, String deviceSecret, String deviceTag, String sensorType, int deviceId, String sensorAddress) {
        super(deviceModel, deviceName, macAddress, gattServiceUuid, gattCharacteristicInfo, gattCharacteristicNotification, gattCharacteristicReplay, pairingGattCharacteristicInfo, pairingGattCharacteristicReplay, pairingGattCharacteristicNotification, batteryUuid, eventUuid, deviceKey, deviceSecret, deviceTag, sensorType, deviceId, sensorAddress);
        initTimings();
    }

    private void initTimings() {
        headerFirst = 5;
        payloadFirst = 20 - headerFirst;
        headerNext = 3;
        payloadNext = 20 - headerNext;
    }

    @Override
    protected void onConnect() {
        isConnected = true;
        connectionState = ConnectionState.Connected;
        notifyStateChanged();
        waitingForReply = true;
        sendInitialPacket();
    }

    @Override
    protected void onDisconnect() {
        if (!isDisconnecting) {
            ConnectionMode connectionMode = getConnectionMode();
            if (connectionMode == ConnectionMode.Both || connectionMode == ConnectionMode.Service) {
                // Only when disconnecting was not asked for here; the flags passed depend on the
                // connection mode, and no mode leaves the link untouched.
                sendDisconnect(true, false);
            } else if (connectionMode == ConnectionMode.App) {
                sendDisconnect(true, true);
            }
        }
    }

    private void sendInitialPacket() {
        // With no initialPacket alarm two is enabled, otherwise alarm three.
        if (initialPacket == null) {
            CareOneCommand.enableAlarmTwo(deviceId);
        } else {
            CareOneCommand.enableAlarmThree(deviceId);
        }
    }

    @Override
    protected void onCharacteristicChanged(String uuid, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(uuid, characteristic);
        if (characteristic != null && characteristic.getValue().length != 0) {
            byte[] output = characteristic.getValue();
            switch (output[0]) {
                case 0x04:
                    if (output.length > 1) {
                        switch (output[1]) {
                            case 0x01:
                                CareOneCommand.enableAlarmThree(deviceId);
                                break;
                            case 0x02:
                                CareOneCommand.enableAlarmOne(deviceId);
                                break;
                        }
                    }
                    break;
                case 0x02:
                    if (output.length > 1) {
                        // Masked so the sub-code compares as unsigned.
                        switch (output[1] & 0xFF) {
                            case 0x01:
                                if (waitingForReply) {
                                    waitingForReply = false;
                                    // Needs 8 bytes because battery is read at index 7 and
                                    // firmware at index 4.
                                    if (output.length >= 8) {
                                        DeviceRecord cachedDevice;
                                        try {
                                            int fwVersion = output[4] & 0xFF;
                                            cachedDevice = MelridorUtils.getDatabase(getContext()).getDevice(deviceName);
                                            JSONObject jsonSetting = new JSONObject(cachedDevice.getSettings());
                                            jsonSetting.put("firmwareVersion", String.valueOf(fwVersion));
                                            cachedDevice.setBatteryLevel(String.valueOf(output[7] & 0xFF));
                                            cachedDevice.setSettings(jsonSetting.toString());
                                            MelridorUtils.getDatabase(getContext()).saveDevice(cachedDevice, cachedDevice.getMacAddress());
                                        } catch (Exception exception) {

                                        } finally {
                                            // Time is sent even if the record update failed, but
                                            // only once per pending reply.
                                            CareOneCommand.sendCurrentTime(deviceId);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
