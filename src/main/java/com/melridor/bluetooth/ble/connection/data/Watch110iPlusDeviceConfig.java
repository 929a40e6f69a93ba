/*
 * Holds the GoWatch 110i Plus connection description, built once as a static FitPlusConnection and
 * shared by every reader of info.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.FitPlusConnection;

import static com.melridor.contract.DeviceContract.DeviceModel.GoWatch110iPlus;

/**
 * Connection settings for the GoWatch 110i Plus.
 */

public class Watch110iPlusDeviceConfig {
    /**
     * Same layout as the 110i config with FE in place of FA. FE81 repeats the first group of the
     * full UUID, and GW001 is both the second and the last argument.
     */
    public static FitPlusConnection info = new FitPlusConnection(GoWatch110iPlus,
            "GW001",
            "0000FE81-2d2e-4546-494c-52554f594f47",
            "FE78",
            "FE81",
            "FE82",
            "ACTION_DISCONNECT_110I_PLUS",
            "ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS",
            "ACTION_DATA_AVAILABLE_110I_PLUS",
            "ACTION_BATTERY_DATA_110I_PLUS",
            "ACTION_DATA_WRITE_110I_PLUS",
            "ACTION_GET_RSSI_110I_PLUS",
            772,
            "GW001");
}
