/*
 * Builds short byte frames for the MelriDorCareOne model and hands each to
 * CareOneProfiles.profile.sendCommand together with a boolean flag; sendToOne drops any other
 * model without a write. Most frames begin with a group byte and an item byte: 0x03 for settings
 * and data pushes, 0x08 for the health-sync exchange. Little-endian numbers or single truncated
 * bytes follow. encodeBits packs the day-of-week repeat options into one byte. No state is kept
 * between calls.
 */
package com.melridor.bluetooth.command;

import com.melridor.bluetooth.ble.connection.data.CareOneProfiles;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.contract.MelridorUtils;

import java.util.Calendar;
import java.util.Date;

public class CareOneCommand {

    private static void sendToOne(DeviceModel deviceModel, byte[] command, boolean isWrite) {
        // Only MelriDorCareOne is handled; any other model falls out of the switch and the frame
        // is dropped without an error. The boolean is passed to sendCommand unchanged.
        switch (deviceModel) {
            case MelriDorCareOne:
                CareOneProfiles.profile.sendCommand(command, isWrite);
                break;
        }
    }

    public static void enableAlarmOne(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, true);
    }

    public static void enableAlarmTwo(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, true);
    }

    public static void enableAlarmThree(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, true);
    }

    public static void enableAlarmFour(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, true);
    }

    public static void enableAlarmFive(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, true);
    }

    public static void disableAlarmOne(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void disableAlarmTwo(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void disableAlarmThree(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void disableAlarmFour(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void disableAlarmFive(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void disableAlarmSix(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void disableAlarmSeven(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void disableAlarmEight(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void disableAlarmNine(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void disableAlarmTen(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void disableAlarmEleven(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, false);
    }

    public static void sendCurrentTime(DeviceModel deviceModel) {
        byte[] command = new byte[10];
        // Calendar.getInstance() uses the default time zone, so the fields are local wall-clock
        // values. The numeric get() arguments are Calendar.YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
        // MINUTE, SECOND and DAY_OF_WEEK.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int year = calendar.get(1);
        // Calendar months start at 0, so one is added to send 1 for the first month.
        int month = calendar.get(2) + 1;
        int day = calendar.get(5);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        int second = calendar.get(13);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 modulo 7 renumbers it, so
        // Monday (2) becomes 0, Saturday (7) becomes 5 and Sunday (1) becomes 6.
        int weekDay = (calendar.get(7) + 5) % 7;
        command[0] = 0x03;
        command[1] = 0x01;
        // The year goes out as two bytes, low byte first; every other field is sent as one byte.
        command[2] = (byte) (year & 0xFF);
        command[3] = (byte) ((year & 0xFF00) >> 8);
        command[4] = (byte) (month & 0xFF);
        command[5] = (byte) (day & 0xFF);
        command[6] = (byte) (hour & 0xFF);
        command[7] = (byte) (minute & 0xFF);
        command[8] = (byte) (second & 0xFF);
        command[9] = (byte) (weekDay & 0xFF);
        sendToOne(deviceModel, command, true);
    }

    public static void sendReminder(DeviceModel deviceModel, int index, int enabled, byte[] repeatSetting, int interval, int typeIndex) {
        byte type = 0x00;
        byte[] command = new byte[9];
        command[0] = 0x03;
        command[1] = 0x02;
        // index is zero-based on input and sent one-based, so index 0 goes out as 1; byte 3 is a
        // fixed 0x55.
        command[2] = (byte) ((index + 1) & 0xFF);
        command[3] = 0x55;
        // typeIndex 0 to 7 is remapped to the device's type codes, so 2 becomes 6 and 7 becomes 3;
        // a value outside that range keeps the initial 0.
        switch (typeIndex) {
            case 0:
                type = 0;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                type = 6;
                break;
            case 3:
                type = 2;
                break;
            case 4:
                type = 4;
                break;
            case 5:
                type = 5;
                break;
            case 6:
                type = 7;
                break;
            case 7:
                type = 3;
                break;
        }
        command[4] = (byte) (type & 0xFF);
        // interval is taken in seconds and split into whole hours and leftover minutes, dropping
        // leftover seconds: 5400 gives 1 and 30, and 3725 gives 1 and 2.
        command[5] = (byte) ((interval / 3600) & 0xFF);
        command[6] = (byte) (((interval % 3600) / 60) & 0xFF);
        // repeatSetting[0] goes to the isSunday slot and entries 1 to 6 to Monday through
        // Saturday, so the array needs seven entries. With enabled 1 and only entries 0 and 1 set,
        // encodeBits builds the string 10000011.
        command[7] = (byte) (encodeBits(enabled == 1, repeatSetting[1] == 1, repeatSetting[2] == 1, repeatSetting[3] == 1,
                repeatSetting[4] == 1, repeatSetting[5] == 1, repeatSetting[6] == 1, repeatSetting[0] == 1) & 0xFF);
        command[8] = 0x01;
        sendToOne(deviceModel, command, true);
    }

    // Builds the bit string most significant bit first: Sunday ... Monday, then the enabled bit.
    private static byte encodeBits(boolean isEnabled, boolean isMonday, boolean isTuesday, boolean isWednesday,
                                   boolean isThursday, boolean isFriday, boolean isSaturday, boolean isSunday) {
        // One character is added per flag, so the string is always eight characters long and the
        // order of these lines alone decides the bit positions.
        String repeatBitData = isSunday ? "1" : "0";
        repeatBitData += (isSaturday ? "1" : "0");
        repeatBitData += (isFriday ? "1" : "0");
        repeatBitData += (isThursday ? "1" : "0");
        repeatBitData += (isWednesday ? "1" : "0");
        repeatBitData += (isTuesday ? "1" : "0");
        repeatBitData += (isMonday ? "1" : "0");
        repeatBitData += (isEnabled ? "1" : "0");
        return MelridorUtils.binaryToByte(repeatBitData);
    }

    public static void sendAlarmId(DeviceModel deviceModel, int id) {
        byte[] command = new byte[6];
        command[0] = 0x03;
        command[1] = 0x05;
        // id is sent as four bytes, least significant first, so 0x01020304 becomes 04 03 02 01.
        command[2] = (byte) (id & 0xFF);
        command[3] = (byte) ((id >> 8) & 0xFF);
        command[4] = (byte) ((id >> 16) & 0xFF);
        command[5] = (byte) ((id >> 24) & 0xFF);
        sendToOne(deviceModel, command, true);
    }

    public static void sendScale(DeviceModel deviceModel, float weight, float bodyFatRatio, int hour, int minute, int day, int month) {
        // bodyFatRatio is scaled by 100 and truncated toward zero; 18.5 becomes 1850, sent as 0x3A
        // then 0x07.
        int hundredBodyFatRatio = (int) (bodyFatRatio * 100);
        byte[] command = new byte[9];
        command[0] = 0x03;
        command[1] = 0x09;
        // weight is cast to int, dropping the fraction, and only its low eight bits are sent, so
        // 72.9 goes out as 72 and 300 as 44.
        command[2] = (byte) ((int) weight & 0xFF);
        command[3] = (byte) (hundredBodyFatRatio & 0xFF);
        command[4] = (byte) ((hundredBodyFatRatio >> 8) & 0xFF);
        command[5] = (byte) (hour & 0xFF);
        command[6] = (byte) (minute & 0xFF);
        command[7] = (byte) (day & 0xFF);
        command[8] = (byte) (month & 0xFF);
        sendToOne(deviceModel, command, true);
    }

    public static void sendWeightScale(DeviceModel deviceModel, float weight, int gender, int hour, int minute) {
        // gender 0 selects the factor 0.415 and any other value 0.413. The product is truncated,
        // so weight 70 with gender 0 gives 29 (from 29.05), and the result goes out as two
        // little-endian bytes.
        int value = (int) (weight * (gender == 0 ? 0.415 : 0.413));
        byte[] command = new byte[7];
        command[0] = 0x03;
        command[1] = 0x08;
        command[2] = (byte) (value & 0xFF);
        command[3] = (byte) ((value >> 8) & 0xFF);
        command[4] = (byte) (gender & 0xFF);
        command[5] = (byte) (hour & 0xFF);
        command[6] = (byte) (minute & 0xFF);
        sendToOne(deviceModel, command, true);
    }

    public static void sendSchedule(DeviceModel deviceModel, int index, byte[] daysOfWeek, short startTime, short endTime, short interval) {
        byte[] command = new byte[9];
        command[0] = 0x03;
        command[1] = 0x20;
        // startTime and endTime are each split by 60 into quotient and remainder, so 510 becomes 8
        // and 30. interval follows as two bytes, low byte first.
        command[2] = (byte) (startTime / 60 & 0xFF);
        command[3] = (byte) (startTime % 60 & 0xFF);
        command[4] = (byte) (endTime / 60 & 0xFF);
        command[5] = (byte) (endTime % 60 & 0xFF);
        command[6] = (byte) (interval & 0xFF);
        command[7] = (byte) ((interval & 0xFF00) >> 8);
        // The lowest bit fills encodeBits' enabled slot and is set only when index equals 1;
        // daysOfWeek maps to days in the same order as in sendReminder.
        command[8] = (byte) (encodeBits(index == 1, daysOfWeek[1] == 1, daysOfWeek[2] == 1, daysOfWeek[3] == 1,
                daysOfWeek[4] == 1, daysOfWeek[5] == 1, daysOfWeek[6] == 1, daysOfWeek[0] == 1) & 0xFF);
        sendToOne(deviceModel, command, true);
    }

    public static void sendAlarmTime(DeviceModel deviceModel, int hour) {
        // Like sendAlarmRepeat below, a three-byte frame that carries only the low eight bits of
        // its argument.
        byte[] command = new byte[]{0x03, 0x07, (byte) (hour & 0xFF)};
        sendToOne(deviceModel, command, true);
    }

    public static void sendAlarmRepeat(DeviceModel deviceModel, int repeat) {
        byte[] command = new byte[]{0x03, 0x06, (byte) (repeat & 0xFF)};
        sendToOne(deviceModel, command, true);
    }

    public static void enableAlarmSeven(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, true);
    }

    public static void enableAlarmTwelve(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, true);
    }

    public static void disableAlarmThirteen(DeviceModel deviceModel) {
        byte[] command = new byte[0];
        sendToOne(deviceModel, command, true);
    }

    // Health sync, group 0x08: 0x03 sport today, 0x04 sleep today, 0x05 sport history,
    // 0x06 sleep history (value 1 asks, 0 ends; the band answers each in the same group),
    // 0x02 ends the sync, 0xEE acknowledges a packet group.
    private static void sendHealth(DeviceModel deviceModel, int item, int value) {
        // item and value are cast straight to bytes, giving a three-byte frame with no packet id
        // or length field.
        sendToOne(deviceModel, new byte[]{0x08, (byte) item, (byte) value}, true);
    }

    public static void acknowledgePacketEnd(DeviceModel deviceModel) {
        // Only two bytes: unlike sendHealth, no value byte follows 0xEE.
        sendToOne(deviceModel, new byte[]{0x08, (byte) 0xEE}, true);
    }

    public static void requestSportToday(DeviceModel deviceModel) {
        sendHealth(deviceModel, 0x03, 1);
    }

    public static void finishSportToday(DeviceModel deviceModel) {
        sendHealth(deviceModel, 0x03, 0);
    }

    public static void requestSleepToday(DeviceModel deviceModel) {
        sendHealth(deviceModel, 0x04, 1);
    }

    public static void finishSleepToday(DeviceModel deviceModel) {
        sendHealth(deviceModel, 0x04, 0);
    }

    public static void requestSportHistory(DeviceModel deviceModel) {
        sendHealth(deviceModel, 0x05, 1);
    }

    public static void finishSportHistory(DeviceModel deviceModel) {
        sendHealth(deviceModel, 0x05, 0);
    }

    public static void requestSleepHistory(DeviceModel deviceModel) {
        sendHealth(deviceModel, 0x06, 1);
    }

    public static void finishSleepHistory(DeviceModel deviceModel) {
        sendHealth(deviceModel, 0x06, 0);
    }

    public static void finishHealthSync(DeviceModel deviceModel) {
        // Also a two-byte frame with no value byte.
        sendToOne(deviceModel, new byte[]{0x08, 0x02}, true);
    }
}
