package com.melridor.bluetooth.ble.connection.base;

import com.melridor.bluetooth.command.FitCommand;
import com.melridor.contract.DeviceContract;

/**
 * Connection to a device with a single characteristic that both notifies and takes writes.
 */
public class BaseConnection extends BaseWriteConnection {

    public BaseConnection(DeviceContract.DeviceModel deviceModel, String deviceName, String notifyGattUuid,
                          String serviceGattUuidKey, String gattUuidKey,
                          String actionDisconnected, String actionDiscoverServiceFailed,
                          String actionDataAvailable, String actionBatteryData, String actionDataWrite,
                          String actionGetRssi, int notificationId, String deviceTag) {
        // One key fills both roles, so the same characteristic is used to notify and to write.
        super(deviceModel, deviceName, notifyGattUuid, serviceGattUuidKey, gattUuidKey, gattUuidKey,
                actionDisconnected, actionDiscoverServiceFailed, actionDataAvailable, actionBatteryData,
                actionDataWrite, actionGetRssi, notificationId, deviceTag);
    }

    /** Tells a Fit Plus scale that the app is connected, as Fit scales are told. */
    protected void startPlusHandshake() {
        // Sends the same notice as for Fit scales, keyed by this connection's deviceType.
        FitCommand.notifyFitConnected(deviceType);
    }
}
