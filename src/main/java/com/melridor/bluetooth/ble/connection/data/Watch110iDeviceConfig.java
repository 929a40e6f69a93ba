/*
 * Provides the GoWatch 110i connection description as one static FitPlusConnection, created when
 * the class is initialized.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.FitPlusConnection;

import static com.melridor.contract.DeviceContract.DeviceModel.GoWatch110i;

/**
 * Connection settings for the GoWatch 110i.
 */

public class Watch110iDeviceConfig {
    /**
     * GW005 is passed as both the second and the last argument. Action names mix 110I and 110i,
     * and string matching is case-sensitive, so listeners must use each exact spelling.
     */
    public static FitPlusConnection info = new FitPlusConnection(GoWatch110i,
            "GW005",
            "0000FA81-2d2e-4546-494c-52554f594f47",
            "FA78",
            "FA81",
            "FA82",
            "ACTION_DISCONNECT_110I",
            "ACTION_DISCOVER_SERVICE_FAILED_110I",
            "ACTION_DATA_AVAILABLE_110i",
            "ACTION_BATTERY_DATA_110i",
            "ACTION_DATA_WRITE_110I",
            "ACTION_GET_RSSI_110I",
            771,
            "GW005");
}
