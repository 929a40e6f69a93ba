/*
 * Defines the Care X band's shared RemoteConnection from fixed arguments: a device model, an
 * advertised name, one UUID string, three short ids, six action strings, a number and a display
 * label.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.RemoteConnection;
import com.melridor.contract.DeviceContract;

/**
 * Connection profile of the Care X band.
 */
public class CareXProfiles {
    /**
     * Static and not final, so it is created at class load and replaceable by any code; the String
     * arguments match the constructor by position only.
     */
    public static RemoteConnection profile =
            new RemoteConnection(DeviceContract.DeviceModel.MelriDorCareX,"MelriDor_CAREX",
                    "00001A79-2d2e-4546-494c-52554f594f47",
                    "1a78",
                    "1a79",
                    "1a80",
                    "ACTION_DISCONNECT_CARE_X",
                    "ACTION_DISCOVER_SERVICE_FAILED_CARE_X",
                    "ACTION_DATA_AVAILABLE_CARE_X",
                    "ACTION_BATTERY_DATA_CARE_X",
                    "ACTION_DATA_WRITE_CARE_X",
                    "ACTION_GET_RSSI_CARE_X",
                    513,
                    "Care X");
}
