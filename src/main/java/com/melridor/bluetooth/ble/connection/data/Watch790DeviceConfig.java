/*
 * Gives the GoWatch 790 its connection description as a static LegacyConnection, which, unlike the
 * other configs, takes four full UUIDs and three short ids.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.LegacyConnection;

import static com.melridor.contract.DeviceContract.DeviceModel.GoWatch790;

/**
 * Connection settings for the GoWatch 790.
 */

public class Watch790DeviceConfig {

    /**
     * The four UUIDs differ only in the last digit of their first group. The short ids 0002, 0003
     * and 0004 repeat that digit group for the first three, and 6e400001 has no short id.
     */
    public static LegacyConnection info = new LegacyConnection(GoWatch790,
            "GoWatch790",
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400004-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
            "0002",
            "0003",
            "0004",
            "ACTION_DISCONNECT_790",
            "ACTION_DISCOVER_SERVICE_FAILED_790",
            "ACTION_DATA_AVAILABLE_790",
            "ACTION_BATTERY_DATA_790",
            "ACTION_DATA_WRITE_790",
            "ACTION_GET_RSSI_790",
            774,
            "goWatch790");
}
