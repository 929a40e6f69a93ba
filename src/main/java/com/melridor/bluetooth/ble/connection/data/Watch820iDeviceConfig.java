/*
 * Exposes the GoWatch 820i settings as a static PairingConnection, created at class initialization
 * and read through info.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.PairingConnection;

import static com.melridor.contract.DeviceContract.DeviceModel.GoWatch820i;

/**
 * Connection settings for the GoWatch 820i.
 */

public class Watch820iDeviceConfig {

    /**
     * The three short ids sit on one line, and 1781 repeats the first group of the full UUID. The
     * data and battery actions end in lowercase 820i.
     */
    public static PairingConnection info = new PairingConnection(GoWatch820i,
            "GoWatch820i",
            "00001781-2d2e-4546-494c-52554f594f47",
            "1778", "1781", "1782",
            "ACTION_DISCONNECT_820I",
            "ACTION_DISCOVER_SERVICE_FAILED_820I",
            "ACTION_DATA_AVAILABLE_820i",
            "ACTION_BATTERY_DATA_820i",
            "ACTION_DATA_WRITE_820I",
            "ACTION_GET_RSSI_820I",
            768,
            "goWatch820i");
}
