/*
 * Builds one preconfigured connection object for a single device model, kept in a public static
 * field for shared use.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.RemoteConnection;
import com.melridor.contract.DeviceContract;

/**
 * The field is static and not final, so all callers share one instance, created when the class is
 * initialized, and it can be replaced.
 */
public class MelridorCarePreset {
    /**
     * MelriDor Care
     */
    public static RemoteConnection melridorCareConfig = new RemoteConnection(
            DeviceContract.DeviceModel.MelriDorCare,
            "MelriDor_CARE",
            "00001579-2d2e-4546-494c-52554f594f47",
            "1578",
            "1579",
            "1580",
            "ACTION_DISCONNECT_CARE",
            "ACTION_DISCOVER_SERVICE_FAILED_CARE",
            "ACTION_DATA_AVAILABLE_CARE",
            "ACTION_BATTERY_DATA_CARE",
            "ACTION_DATA_WRITE_CARE",
            "ACTION_GET_RSSI_CARE",
            512,
            "Care"
    );
}
