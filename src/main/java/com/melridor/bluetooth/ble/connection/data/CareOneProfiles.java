/*
 * Defines the Care One band's shared StatusConnection from fixed arguments: a device model, an
 * advertised name, two UUID strings, five short ids, six action strings, a number and a display
 * label.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.StatusConnection;
import com.melridor.contract.DeviceContract;

/**
 * Connection profile of the Care One band.
 */
public class CareOneProfiles {
    /**
     * Public, static and not final, so it is built at class load and any code may replace it; the
     * arguments bind to the constructor by position only, since most are Strings.
     */
    public static StatusConnection profile =
            new StatusConnection(DeviceContract.DeviceModel.MelriDorCareOne,"MelriDor_CAREONE",
                    "00000AF7-0000-1000-8000-00805f9b34fb",
                    "00000AF2-0000-1000-8000-00805f9b34fb",
                    "0af0",
                    "0af6",
                    "0af7",
                    "0af1",
                    "0af2",
                    "ACTION_DISCONNECT_CARE_ONE",
                    "ACTION_DISCOVER_SERVICE_FAILED_CARE_ONE",
                    "ACTION_DATA_AVAILABLE_CARE_ONE",
                    "ACTION_BATTERY_DATA_CARE_ONE",
                    "ACTION_DATA_WRITE_CARE_ONE",
                    "ACTION_GET_RSSI_CARE_ONE",
                    515,
                    "CareOne");
}
