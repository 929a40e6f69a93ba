package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.data.FitDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.FitPlusDeviceConfig;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.contract.MelridorUtils;

/**
 * Commands of the MelriDor Fit and Fit Plus scales. Each starts with a letter naming it, then the
 * sequence number the sync counts, then its values, one byte each.
 */
public class FitCommand {

    /**
     * Models other than the two scales fall through, so the command is dropped without an error.
     */
    private static void sendToScale(DeviceModel deviceModel, byte[] command) {
        switch (deviceModel) {
            case MelriDorFit:
                FitDeviceConfig.info.write(command);
                break;
            case MelriDorFitPlus:
                FitPlusDeviceConfig.info.write(command);
                break;
        }
    }

    /** Tells the scale the app is connected. */
    public static void notifyFitConnected(DeviceModel deviceModel) {
        sendToScale(deviceModel, new byte[]{'c'});
    }

    /**
     * The user's age, height in cm and flags: the unit bit ("1" metric), the user bit and the two
     * gender bits ("01" male, "00" female, "11" pregnant).
     */
    public static void sendUserSetting(DeviceModel deviceModel, int sequence, int age, String unit,
                                       String user, String gender, float height) {
        // The three digit strings are joined in this order into one binary number: "1" + "0" +
        // "01" gives "1001", flags 0x09. A non-binary digit throws NumberFormatException.
        byte flags = MelridorUtils.binaryToByte(unit + user + gender);
        // Height is rounded to whole cm. Sequence, age and height keep only their low 8 bits, so a
        // sequence of 256 is sent as 0.
        sendToScale(deviceModel, new byte[]{'u', (byte) sequence, (byte) age, flags, (byte) Math.round(height)});
    }

    /** Asks for one block of stored weight records. */
    public static void requestWeightRecords(DeviceModel deviceModel, int sequence, int block) {
        sendToScale(deviceModel, new byte[]{'r', (byte) sequence, (byte) block});
    }

    /** Erases the stored weight records. */
    public static void clearWeightRecords(DeviceModel deviceModel, int sequence) {
        sendToScale(deviceModel, new byte[]{'x', (byte) sequence});
    }
}
