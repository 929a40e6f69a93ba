/*
 * Describes the GoWatch 820i with notification support as a static FitPlusConnection, kept
 * separate from the plain 820i, which uses PairingConnection with ids in the 17xx range.
 */
package com.melridor.bluetooth.ble.connection.data;

import com.melridor.bluetooth.ble.connection.handler.FitPlusConnection;

import static com.melridor.contract.DeviceContract.DeviceModel.GoWatch820iSupportNotification;

/**
 * Connection settings for the GoWatch 820i with notification support.
 */

public class Watch820iNotifyDeviceConfig {
    /**
     * Uses FD-prefixed ids and GW002 where the plain 820i uses GoWatch820i. Its actions carry the
     * _820I_SUPPORT_NOTIFICATION suffix, with lowercase i in the data and battery actions.
     */
    public static FitPlusConnection info = new FitPlusConnection(GoWatch820iSupportNotification,
            "GW002",
            "0000FD81-2d2e-4546-494c-52554f594f47",
            "FD78",
            "FD81",
            "FD82",
            "ACTION_DISCONNECT_820I_SUPPORT_NOTIFICATION",
            "ACTION_DISCOVER_SERVICE_FAILED_820I_SUPPORT_NOTIFICATION",
            "ACTION_DATA_AVAILABLE_820i_SUPPORT_NOTIFICATION",
            "ACTION_BATTERY_DATA_820i_SUPPORT_NOTIFICATION",
            "ACTION_DATA_WRITE_820I_SUPPORT_NOTIFICATION",
            "ACTION_GET_RSSI_820I_SUPPORT_NOTIFICATION",
            769,
            "GW002");
}
