/*
 * Supplies the Fit Plus band's connection description as a static FitConnection, the same type the
 * Fit band uses, created once at class loading.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.FitConnection;

import static com.melridor.contract.DeviceContract.DeviceModel.MelriDorFitPlus;

/**
 * Connection settings for the Fit Plus band.
 */

public class FitPlusDeviceConfig {

    /**
     * The short id fff4 repeats the first group of the full UUID, and every action name ends in
     * _FIT_PLUS so receivers can tell these broadcasts from the Fit band's _FIT ones.
     */
    public static FitConnection info = new FitConnection(MelriDorFitPlus,
            "MelriDor_FitPlus",
            "0000fff4-0000-1000-8000-00805f9b34fb",
            "fff0",
            "fff4",
            "ACTION_DISCONNECT_FIT_PLUS",
            "ACTION_DISCOVER_SERVICE_FAILED_FIT_PLUS",
            "ACTION_DATA_AVAILABLE_FIT_PLUS",
            "ACTION_BATTERY_DATA_FIT_PLUS",
            "ACTION_DATA_WRITE_FIT_PLUS",
            "ACTION_GET_RSSI_FIT_PLUS",
            257,
            "Fit Plus");
}
