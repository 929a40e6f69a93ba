/*
 * Builds one preconfigured connection object for a single device model, kept in a public static
 * field for shared use.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.FitPlusConnection;
import com.melridor.contract.DeviceContract;

/**
 * The field is static and not final, so all callers share one instance, created when the class is
 * initialized, and it can be reassigned.
 */
public class CareWatchPreset {
    /**
     * Care Watch
     */
    public static FitPlusConnection careWatchConfig = new FitPlusConnection(
            DeviceContract.DeviceModel.CareWatch,
            "GW004",
            "0000FB81-2d2e-4546-494c-52554f594f47",
            "FB78",
            "FB81",
            "FB82",
            "ACTION_DISCONNECT_CARE_WATCH",
            "ACTION_DISCOVER_SERVICE_FAILED_CARE_WATCH",
            "ACTION_DATA_AVAILABLE_CARE_WATCH",
            "ACTION_BATTERY_DATA_CARE_WATCH",
            "ACTION_DATA_WRITE_CARE_WATCH",
            "ACTION_GET_RSSI_CARE_WATCH",
            773,
            "GW004"
    );
}
