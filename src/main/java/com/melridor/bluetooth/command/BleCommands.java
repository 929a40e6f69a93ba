package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.data.Watch790DeviceConfig;
import com.melridor.contract.DeviceContract.DeviceModel;

/**
 * Commands of the older watch protocol (GoWatch 790). A command's reply carries the command code
 * plus one: the handshake 0x12 is answered by 0x13, the version request 0x0D by 0x0E.
 */
public class BleCommands {

    /**
     * Any model other than GoWatch790 falls through the switch, so the command is dropped without
     * an error.
     */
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

    /** Asks for the serial number (item 2). */
    public static void requestSerialNumber(DeviceModel deviceModel) {
        sendToWatch(deviceModel, new byte[]{0x0D, 0x02});
    }

    /** Lists the stored activity files: one 14-byte entry each, then a 3-byte end. */
    public static void requestTotalActivityRecords(DeviceModel deviceModel) {
        sendToWatch(deviceModel, new byte[]{0x30});
    }

    /** One block of a file, sent as numbered packets of 19 bytes. */
    public static void getActivityBlock(DeviceModel deviceModel, int fileIndex, int block) {
        // File index and block go as two bytes each, low byte first: block 300 is sent as 0x2C,
        // 0x01. Values above 65535 lose their high bits.
        sendToWatch(deviceModel, new byte[]{0x32, (byte) fileIndex, (byte) (fileIndex >> 8),
                (byte) block, (byte) (block >> 8)});
    }

    /** One packet of a block, asked again when it went missing. */
    public static void getActivityBlockPacket(DeviceModel deviceModel, int fileIndex, int block, int packet) {
        // The packet number is a single byte, so only packets 0 to 255 can be asked for again.
        sendToWatch(deviceModel, new byte[]{0x34, (byte) fileIndex, (byte) (fileIndex >> 8),
                (byte) block, (byte) (block >> 8), (byte) packet});
    }
}
