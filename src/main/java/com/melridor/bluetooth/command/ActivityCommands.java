package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.base.BaseWriteConnection;
import com.melridor.bluetooth.ble.connection.data.CareWatchPreset;
import com.melridor.bluetooth.ble.connection.data.SpovanPilotDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iNotifyDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.contract.DeviceContract.DeviceModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Commands of the GoWatch activity protocol: {0, code, channel, values...}, the channel being the
 * sequence the watch last gave. The watch answers each with the code plus one. An activity is
 * named by its start time, sent as four little-endian bytes of seconds.
 */
public class ActivityCommands {

    /**
     * Other models give null, and send then does nothing.
     */
    private static BaseWriteConnection connectionOf(DeviceModel deviceModel) {
        switch (deviceModel) {
            case GoWatch820i:
                return Watch820iDeviceConfig.info;
            case GoWatch820iSupportNotification:
                return Watch820iNotifyDeviceConfig.info;
            case GoWatchXPRO:
                return WatchXProDeviceConfig.info;
            case GoWatch110i:
                return Watch110iDeviceConfig.info;
            case GoWatch110iPlus:
                return Watch110iPlusDeviceConfig.info;
            case CareWatch:
                return CareWatchPreset.careWatchConfig;
            case SpovanPilot:
                return SpovanPilotDeviceConfig.info;
            default:
                return null;
        }
    }

    private static void send(DeviceModel deviceModel, int code, byte... values) {
        BaseWriteConnection connection = connectionOf(deviceModel);
        if (connection == null) {
            return;
        }
        // Byte 0 stays 0 from array initialisation.
        byte[] command = new byte[3 + values.length];
        // Only the low byte of code is sent.
        command[1] = (byte) code;
        // Reads the sequence without advancing it, unlike nextPacketId.
        command[2] = connection.getSequence();
        System.arraycopy(values, 0, command, 3, values.length);
        connection.write(command);
    }

    private static byte[] littleEndian(int value, int size) {
        // 300 gives {0x2C, 0x01, 0, 0}; size 2 keeps {0x2C, 0x01}; size must not exceed 4.
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        byte[] out = new byte[size];
        System.arraycopy(bytes, 0, out, 0, size);
        return out;
    }

    /** The activity id: its GMT start time "yyyy-MM-dd HH:mm:ss" in seconds. */
    private static byte[] activityId(String id) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // "1970-01-01 00:01:40" gives 100, sent as {0x64, 0, 0, 0}; an unparsable id throws
        // ParseException.
        return littleEndian((int) (format.parse(id).getTime() / 1000L), 4);
    }

    // ===== handshake and pairing =====

    /** The handshake 0x12, answered by 0x13. */
    public static void sendHandshake(DeviceModel deviceModel) {
        // No values, unlike syncTime, which sends the same code with the time.
        send(deviceModel, 0x12);
    }

    /** A fresh connection starts with the handshake. */
    public static void startSync(DeviceModel deviceModel) {
        sendHandshake(deviceModel);
    }

    /** With a sync already running for the watch, transmission starts again at once (0x38). */
    public static void startPlusSync(DeviceModel deviceModel) {
        // Same code 56 (0x38) as resumeSync, with no handshake first.
        startActivityTransmission(deviceModel);
    }

    /** The watch came back during a sync: transmission goes on where it stopped. */
    public static void resumeSync(DeviceModel deviceModel) {
        startActivityTransmission(deviceModel);
    }

    /** The handshake reply ends with the version report (0x0E). */
    public static void finishSync(DeviceModel deviceModel) {
        requestFirmwareVersion(deviceModel);
    }

    /** The handshake carrying the watch's local time in seconds, answered by 0x13. */
    public static void syncTime(DeviceModel deviceModel) {
        Calendar now = Calendar.getInstance();
        // Both offsets are in milliseconds; in UTC+8 without DST this adds 28800 s, so the watch
        // gets wall-clock seconds.
        long local = now.getTimeInMillis() + now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);
        send(deviceModel, 0x12, littleEndian((int) (local / 1000L), 4));
    }

    public static void sendPing(DeviceModel deviceModel) {
        send(deviceModel, 0x01);
    }

    /** Confirms the pairing the watch asked for (its code 0x02 is answered by 0x03). */
    public static void completePairing(DeviceModel deviceModel) {
        send(deviceModel, 0x03);
    }

    // ===== device details (13, item 1 version, item 2 serial) =====

    public static void requestFirmwareVersion(DeviceModel deviceModel) {
        // 13 is 0x0D, so the version reply is 0x0E.
        send(deviceModel, 13, (byte) 1);
    }

    public static void requestSerialNumber(DeviceModel deviceModel) {
        send(deviceModel, 13, (byte) 2);
    }

    /** Item 3 of setting 17: the daily step goal. */
    public static void setStepGoal(DeviceModel deviceModel, int goal) {
        // A goal of 10000 gives {3, 0x10, 0x27, 0, 0}.
        byte[] values = new byte[5];
        values[0] = 3;
        System.arraycopy(littleEndian(goal, 4), 0, values, 1, 4);
        send(deviceModel, 17, values);
    }

    // ===== transmission =====

    public static void startActivityTransmission(DeviceModel deviceModel) {
        send(deviceModel, 56);
    }

    public static void stopActivityTransmission(DeviceModel deviceModel) {
        send(deviceModel, 62);
    }

    /** Acknowledges the records so far; the watch sends the next ones. */
    public static void requestNextRecord(DeviceModel deviceModel) {
        send(deviceModel, 0x51);
    }

    /** Every record asked for is held; the watch ends the list with its total. */
    public static void confirmReceived(DeviceModel deviceModel) {
        // Same code 0x51 as requestNextRecord; the trailing 1 alone tells a confirmation apart.
        send(deviceModel, 0x51, (byte) 1);
    }

    // ===== daily fitness records =====

    public static void requestTotalFitnessData(DeviceModel deviceModel) {
        send(deviceModel, 67);
    }

    /** Records from index on, count in all, as two little-endian bytes each. */
    public static void requestFitnessData(DeviceModel deviceModel, int index, int count) {
        // Index 10, count 20 gives {0x0A, 0, 0x14, 0, 5}.
        byte[] values = new byte[5];
        System.arraycopy(littleEndian(index, 2), 0, values, 0, 2);
        System.arraycopy(littleEndian(count, 2), 0, values, 2, 2);
        values[4] = 5;
        send(deviceModel, 69, values);
    }

    public static void markDailyActivity(DeviceModel deviceModel) {
        send(deviceModel, 73);
    }

    // ===== run activities =====

    public static void requestTotalActivityRecords(DeviceModel deviceModel) {
        send(deviceModel, 48);
    }

    public static void requestActivitySummary(DeviceModel deviceModel, String id) throws ParseException {
        send(deviceModel, 50, activityId(id));
    }

    public static void requestActivityLap(DeviceModel deviceModel, String id) throws ParseException {
        send(deviceModel, 52, activityId(id));
    }

    public static void requestTotalNmeaRecords(DeviceModel deviceModel, String id) throws ParseException {
        send(deviceModel, 54, activityId(id));
    }

    /** NMEA records of the activity from record index to the last one (count - 1). */
    public static void requestNmeaData(DeviceModel deviceModel, String id, int index, int count) throws ParseException {
        // Layout: id in bytes 0-3, first index in 4-7, last index in 8-11, byte 12 = 5, byte 14 =
        // 3, the rest 0.
        byte[] values = new byte[16];
        System.arraycopy(activityId(id), 0, values, 0, 4);
        System.arraycopy(littleEndian(index, 4), 0, values, 4, 4);
        // The last index is count - 1, so count 100 asks up to record 99; count must be at least
        // 1.
        System.arraycopy(littleEndian(count - 1, 4), 0, values, 8, 4);
        values[12] = 5;
        values[14] = 3;
        send(deviceModel, 60, values);
    }

    /** Asks the watch to go on sending the NMEA records it stopped on. */
    public static void requestNmeaData(DeviceModel deviceModel) {
        // Without values the command is just the three header bytes with code 60.
        send(deviceModel, 60);
    }

    public static void markRunActivityRecord(DeviceModel deviceModel, String id) throws ParseException {
        send(deviceModel, 65, activityId(id));
    }
}
