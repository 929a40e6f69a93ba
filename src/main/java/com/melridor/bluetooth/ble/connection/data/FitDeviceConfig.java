/*
 * Holds the one shared connection description for the Fit band, built when the class loads and
 * read through the static field info.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.FitConnection;

import static com.melridor.contract.DeviceContract.DeviceModel.MelriDorFit;

/**
 * Connection settings for the Fit band.
 */

public class FitDeviceConfig {
    /**
     * The short id 2a06 repeats the first group of the full UUID, and every action name ends in
     * _FIT so these broadcasts stay apart from other devices'.
     */
    public static FitConnection info = new FitConnection(MelriDorFit,
            "MelriDor_Fit",
            "00002a06-0000-1000-8000-00805f9b34fb",
            "1802",
            "2a06",
            "ACTION_DISCONNECT_FIT",
            "ACTION_DISCOVER_SERVICE_FAILED_FIT",
            "ACTION_DATA_AVAILABLE_FIT",
            "ACTION_BATTERY_DATA_FIT",
            "ACTION_DATA_WRITE_FIT",
            "ACTION_GET_RSSI_FIT",
            256,
            "Fit");
}
