/*
 * Describes how to reach the Spovan Pilot as a static FitPlusConnection, which takes three short
 * ids where the FitConnection configs take two.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.FitPlusConnection;

import static com.melridor.contract.DeviceContract.DeviceModel.SpovanPilot;

/**
 * Connection settings for the Spovan Pilot.
 */

public class SpovanPilotDeviceConfig {
    /**
     * FF81 repeats the first group of the full UUID, with FF78 and FF82 beside it. Every action
     * name carries the SPOVAN_PILOT suffix.
     */
    public static FitPlusConnection info = new FitPlusConnection(SpovanPilot,
            "SpovanPilot",
            "0000FF81-2d2e-4546-494c-52554f594f47",
            "FF78",
            "FF81",
            "FF82",
            "ACTION_DISCONNECT_SPOVAN_PILOT",
            "ACTION_DISCOVER_SERVICE_FAILED_SPOVAN_PILOT",
            "ACTION_DATA_AVAILABLE_SPOVAN_PILOT",
            "ACTION_BATTERY_DATA_SPOVAN_PILOT",
            "ACTION_DATA_WRITE_SPOVAN_PILOT",
            "ACTION_GET_RSSI_SPOVAN_PILOT",
            775,
            "spovanPilot");

}
