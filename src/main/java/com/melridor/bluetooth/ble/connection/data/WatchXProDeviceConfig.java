/*
 * Holds the GoWatch X PRO connection description as a static FitPlusConnection built once at class
 * loading.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.FitPlusConnection;

import static com.melridor.contract.DeviceContract.DeviceModel.GoWatchXPRO;

/**
 * Connection settings for the GoWatch X PRO.
 */

public class WatchXProDeviceConfig {
    /**
     * Uses the FC-prefixed id triple, with FC81 repeating the first group of the full UUID. GW003
     * is both the second and the last argument, and every action ends in _X_PRO.
     */
    public static FitPlusConnection info = new FitPlusConnection(GoWatchXPRO,
            "GW003",
            "0000FC81-2d2e-4546-494c-52554f594f47",
            "FC78",
            "FC81",
            "FC82",
            "ACTION_DISCONNECT_X_PRO",
            "ACTION_DISCOVER_SERVICE_FAILED_X_PRO",
            "ACTION_DATA_AVAILABLE_X_PRO",
            "ACTION_BATTERY_DATA_X_PRO",
            "ACTION_DATA_WRITE_X_PRO",
            "ACTION_GET_RSSI_X_PRO",
            770,
            "GW003");

}
