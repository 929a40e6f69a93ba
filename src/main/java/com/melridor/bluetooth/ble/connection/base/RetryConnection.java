/*
 * Extends the single-channel connection with a second write and notify characteristic pair in the
 * same service, each matched by UUID substring key. Discovery fills all four fields in one pass
 * over the service's characteristics. Notifications are then enabled on the first notify
 * characteristic, then the second. The link counts as ready only when all four are found. A reset
 * clears the second pair before the base clears its own pair and queue state.
 */
package com.melridor.bluetooth.ble.connection.base;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melridor.contract.DeviceContract;

import java.util.Arrays;
import java.util.List;

/**
 * Connection to a device with two channels in one service, each a write characteristic and a
 * notify characteristic; commands go to the first channel or the second.
 */
public class RetryConnection extends BaseWriteConnection {

    private final String secondWriteUuidKey;
    private final String secondNotifyUuidKey;
    protected BluetoothGattCharacteristic secondWriteCharacteristic = null;
    protected BluetoothGattCharacteristic secondNotifyCharacteristic = null;

    public RetryConnection(DeviceContract.DeviceModel deviceModel, String deviceName, String notifyGattUuid,
                           String secondNotifyGattUuid, String serviceGattUuidKey, String writeGattUuidKey,
                           String notifyGattUuidKey, String secondWriteGattUuidKey, String secondNotifyGattUuidKey,
                           String actionDisconnected, String actionDiscoverServiceFailed,
                           String actionDataAvailable, String actionBatteryData, String actionDataWrite,
                           String actionGetRssi, int notificationId, String deviceTag) {
        // The keys are passed by name in the base's notify-then-write order, although this
        // constructor takes the write key first.
        super(deviceModel, deviceName, notifyGattUuid, serviceGattUuidKey, notifyGattUuidKey, writeGattUuidKey,
                actionDisconnected, actionDiscoverServiceFailed, actionDataAvailable, actionBatteryData,
                actionDataWrite, actionGetRssi, notificationId, deviceTag);
        // Lowercased because matching tests them against lowercased UUID strings.
        this.secondWriteUuidKey = secondWriteGattUuidKey.toLowerCase();
        this.secondNotifyUuidKey = secondNotifyGattUuidKey.toLowerCase();
    }

    @Override
    protected void matchCharacteristic(BluetoothGattCharacteristic characteristic, String uuid) {
        // A UUID that contains several keys fills every matching field, and when several
        // characteristics match one key, the last one in service order is kept.
        super.matchCharacteristic(characteristic, uuid);
        if (uuid.contains(secondWriteUuidKey)) {
            secondWriteCharacteristic = characteristic;
        }
        if (uuid.contains(secondNotifyUuidKey)) {
            secondNotifyCharacteristic = characteristic;
        }
    }

    @Override
    protected List<BluetoothGattCharacteristic> getNotifyCharacteristics() {
        // Order matters: the base copies this list and removes from its head, so the first
        // channel's descriptor write is acknowledged before the second one starts.
        return Arrays.asList(notifyCharacteristic, secondNotifyCharacteristic);
    }

    @Override
    protected boolean isReadyToSend() {
        // If either second characteristic is missing, discovery ends in onGetServiceError2, and
        // write and sendCommand broadcast the disconnected action.
        return super.isReadyToSend() && secondWriteCharacteristic != null && secondNotifyCharacteristic != null;
    }

    @Override
    protected void onReset() {
        secondWriteCharacteristic = null;
        secondNotifyCharacteristic = null;
        super.onReset();
    }

    /**
     * Sends a command on the first channel (isWrite) or on the second; with the link not ready,
     * listeners get the disconnected action.
     */
    public void sendCommand(byte[] command, boolean isWrite) {
        if (isReadyToSend()) {
            // writeTo returns false without writing when the chosen characteristic or the gatt is
            // null, and that result is not passed back here.
            writeTo(isWrite ? writeCharacteristic : secondWriteCharacteristic, command);
        } else {
            broadcastCharacteristic(disconnectAction, null);
        }
    }
}
