/*
 * Defines the Care X HR band's shared RemoteConnection from fixed arguments: a device model, an
 * advertised name, one UUID string, three short ids, six action strings, a number and a display
 * label.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.RemoteConnection;
import com.melridor.contract.DeviceContract;

/**
 * Connection profile of the Care X HR band.
 */
public class CareXHrProfiles {
    /**
     * Static and not final, so it is created at class load and any code may replace it; the String
     * arguments are bound by position alone.
     */
    public static RemoteConnection profile =
            new RemoteConnection(DeviceContract.DeviceModel.MelriDorCareXHR,"MelriDor_CAREXPlusHR",
                    "00001D79-2d2e-4546-494c-52554f594f47",
                    "1d78",
                    "1d79",
                    "1d80",
                    "ACTION_DISCONNECT_CARE_X_HR",
                    "ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR",
                    "ACTION_DATA_AVAILABLE_CARE_X_HR",
                    "ACTION_BATTERY_DATA_CARE_X_HR",
                    "ACTION_DATA_WRITE_CARE_X_HR",
                    "ACTION_GET_RSSI_CARE_X_HR",
                    514,
                    "Care X HR");
}
