package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.data.Watch790DeviceConfig;
import com.melridor.contract.DeviceContract.DeviceModel;

/**
 * Commands of the older watch protocol (GoWatch 790). A command's reply carries the command code
 * plus one: the handshake 0x12 is answered by 0x13, the version request 0x0D by 0x0E.
 */
public class BleCommands {

    private static void sendToWatch(DeviceModel deviceModel, byte[] command) {
        switch (deviceModel) {
            case GoWatch790:
                Watch790DeviceConfig.info.sendData(command);
                break;
        }
    }

    public static void sendHandshake(DeviceModel deviceModel) {
        sendToWatch(deviceModel, new byte[]{0x12});
    }

    /** Asks for the firmware version (item 1). */
    public static void requestFirmwareVersion(DeviceModel deviceModel) {
        sendToWatch(deviceModel, new byte[]{0x0D, 0x01});
    }
}
