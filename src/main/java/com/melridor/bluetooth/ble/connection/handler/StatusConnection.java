/*
 * Manages a retrying connection whose setup enables an alarm mode and then reads device status.
 * onConnect marks the link connected, raises waitingForReply and sends the first alarm command. A
 * 0x04 reply moves on to another alarm command, and a 0x02 reply with sub-code 0x01 while waiting
 * stores the firmware number and battery level and then sends the current time. onDisconnect
 * reconnects unless isDisconnecting is set, with flags chosen by the context mode.
 */
package com.melridor.bluetooth.ble.connection.handler;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.bluetooth.ble.connection.base.ConnectionTypes.ConnectionState;
import com.melridor.bluetooth.ble.connection.base.RetryConnection;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.DeviceContract.ContextMode;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

import org.json.JSONObject;

public class StatusConnection extends RetryConnection {

    public StatusConnection(DeviceContract.DeviceModel deviceModel, String deviceName, String notifyGattUuid, String secondNotifyGattUuid, String serviceGattUuidKey, String writeGattUuidKey, String notifyGattUuidKey, String secondWriteGattUuidKey, String secondNotifyGattUuidKey, String actionDisconnected, String actionDiscoverServiceFailed, String actionDataAvailable, String actionBatteryData, String actionDataWrite, String actionGetRssi, int notificationId, String deviceTag) {
        super(deviceModel, deviceName, notifyGattUuid, secondNotifyGattUuid, serviceGattUuidKey, writeGattUuidKey, notifyGattUuidKey, secondWriteGattUuidKey, secondNotifyGattUuidKey, actionDisconnected, actionDiscoverServiceFailed, actionDataAvailable, actionBatteryData, actionDataWrite, actionGetRssi, notificationId, deviceTag);
        initTimings();
    }

    /**
     * Chunks are 20 bytes: the first carries 5 header and 15 payload bytes, and each later one
     * carries 3 header and 17 payload bytes.
     */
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
        updateNotification();
        // waitingForReply is raised before the alarm command so that the status reply it leads to
        // is stored.
        waitingForReply = true;
        sendInitialPacket();
    }

    @Override
    protected void onDisconnect() {
        // While isDisconnecting is set nothing reconnects. Otherwise Both and Service modes call
        // connectDevice2(true, false), App mode calls connectDevice2(true, true), and any other
        // mode leaves the link down.
        if (!isDisconnecting) {
            ContextMode connectionMode = getContextMode();
            if (connectionMode == ContextMode.Both || connectionMode == ContextMode.Service) {
                connectDevice2(true, false);
            } else if (connectionMode == ContextMode.App) {
                connectDevice2(true, true);
            }
        }
    }

    private void sendInitialPacket() {
        // With no pairingRequest alarm two is enabled, otherwise alarm three.
        if (pairingRequest == null) {
            CareOneCommand.enableAlarmTwo(deviceType);
        } else {
            CareOneCommand.enableAlarmThree(deviceType);
        }
    }

    @Override
    protected void broadcastCharacteristic(String uuid, BluetoothGattCharacteristic characteristic) {
        super.broadcastCharacteristic(uuid, characteristic);
        if (characteristic != null && characteristic.getValue().length != 0) {
            byte[] output = characteristic.getValue();
            switch (output[0]) {
                case 0x04:
                    // 0x04 replies move the alarm setup on: sub-code 0x01 leads to alarm three and
                    // 0x02 to alarm one. Other sub-codes and one-byte replies do nothing.
                    if (output.length > 1) {
                        switch (output[1]) {
                            case 0x01:
                                CareOneCommand.enableAlarmThree(deviceType);
                                break;
                            case 0x02:
                                CareOneCommand.enableAlarmOne(deviceType);
                                break;
                        }
                    }
                    break;
                case 0x02:
                    if (output.length > 1) {
                        // The sub-code is masked to unsigned before matching.
                        switch (output[1] & 0xFF) {
                            case 0x01:
                                if (waitingForReply) {
                                    // The wait is cleared even when the reply is too short to
                                    // parse, so a short 0x02/0x01 reply ends setup without saving
                                    // anything or sending the time.
                                    waitingForReply = false;
                                    if (output.length >= 8) {
                                        DeviceRecord cachedDevice;
                                        try {
                                            // Both bytes are read unsigned, so 0xC8 at index 7 is
                                            // stored as battery "200" rather than -56. The
                                            // firmware number at index 4 becomes the JSON
                                            // firmwareVersion string.
                                            int fwVersion = output[4] & 0xFF;
                                            cachedDevice = MelridorUtils.getDatabase(getContext()).getDeviceInfo(DEVICE_NAME);
                                            JSONObject jsonSetting = new JSONObject(cachedDevice.getDetails());
                                            jsonSetting.put("firmwareVersion", String.valueOf(fwVersion));
                                            cachedDevice.setLastBatteryInfo(String.valueOf(output[7] & 0xFF));
                                            cachedDevice.setDetails(jsonSetting.toString());
                                            MelridorUtils.getDatabase(getContext()).saveDeviceInfo(cachedDevice, cachedDevice.getMacAddress());
                                        } catch (Exception exception) {

                                        } finally {
                                            // The current time is sent after the save attempt,
                                            // even if the record is missing or saving throws.
                                            CareOneCommand.sendCurrentTime(deviceType);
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
