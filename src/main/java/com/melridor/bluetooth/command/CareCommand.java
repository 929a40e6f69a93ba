/*
 * Builds fixed-layout byte commands for three device models and writes them through the matching
 * static connection object; the 0x34 builders instead return the frame for the caller to send.
 * Each sending method fills an array with the opcode in byte 0 and its arguments from byte 2. Byte
 * 1 stays empty until sendToDevice stamps it just before the write. Sub-commands of opcode 0x11 go
 * through sendPacket, which only sets byte 0, so their builders start with a sub-command code in
 * byte 2. Multi-byte numbers are written little-endian, either by masking and shifting or through
 * a little-endian ByteBuffer.
 */
package com.melridor.bluetooth.command;

import android.util.Log;

import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.ble.connection.data.MelridorCarePreset;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.contract.DeviceContract.Language;
import com.melridor.contract.MelridorUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.TimeZone;

/**
 * All members are static and the class keeps no fields; packet ids come from the per-model
 * connection objects.
 */
public class CareCommand {

    // Byte 1 of every command carries the packet id handed out by the device connection.
    private static void sendToDevice(DeviceModel deviceModel, byte[] command) {
        // Models not named here fall out of the switch, so no packet id is taken and nothing is
        // written. The caller's array is changed in place.
        switch (deviceModel) {
            case MelriDorCare:
                command[1] = MelridorCarePreset.melridorCareConfig.nextPacketId();
                MelridorCarePreset.melridorCareConfig.write(command);
                break;
            case MelriDorCareX:
                command[1] = CareXProfiles.profile.nextPacketId();
                CareXProfiles.profile.write(command);
                break;
            case MelriDorCareXHR:
                command[1] = CareXHrProfiles.profile.nextPacketId();
                CareXHrProfiles.profile.write(command);
                break;
        }
    }

    /**
     * A bare two-byte frame holding only the opcode; byte 1 is left zero for sendToDevice to fill.
     */
    public static void sendPing(DeviceModel deviceModel) {
        byte[] command = new byte[2];
        command[0] = 0x04;
        sendToDevice(deviceModel, command);
    }

    public static void sendDisableAll(DeviceModel deviceModel) {
        byte[] command = new byte[6];
        command[0] = 0x07;
        // Bytes 2 to 5 are all 0xFF; bytes 0 and 1 are set elsewhere.
        command[2] = (byte) 0xFF;
        command[3] = (byte) 0xFF;
        command[4] = (byte) 0xFF;
        command[5] = (byte) 0xFF;
        sendToDevice(deviceModel, command);
    }

    public static void syncClock(final DeviceModel deviceModel) {
        Date date = new Date();
        // Local seconds since the epoch: UTC milliseconds plus the zone's raw offset, plus DST
        // savings only when the current instant is in daylight time, then divided by 1000 and
        // narrowed to int. For a zone at UTC+2 without daylight time, 7,200,000 ms is added before
        // the division, so the device gets wall-clock seconds rather than UTC.
        int mSecond = (int) ((date.getTime() + TimeZone.getDefault().getRawOffset() +
                (TimeZone.getDefault().inDaylightTime(date) ? TimeZone.getDefault().getDSTSavings() : 0)) / 1000);
        byte[] command = new byte[6];
        command[0] = 0x09;
        // Little-endian split of mSecond: the masks are 0xFF00, 0xFF0000 and 0xFF000000, and the
        // byte cast keeps only the low eight bits, so sign extension from >> on a negative value
        // does not matter. For 0x12345678 the bytes are 0x78, 0x56, 0x34, 0x12.
        command[2] = (byte) (mSecond & 0xFF);
        command[3] = (byte) ((mSecond & '\uFF00') >> 8);
        command[4] = (byte) ((mSecond & 16711680) >> 16);
        command[5] = (byte) ((mSecond & -16777216) >> 24);
        sendToDevice(deviceModel, command);
    }

    /**
     * Opcode 0x0D with one data byte; the three setOption methods below differ only in that byte.
     */
    private static void sendSettingByte(DeviceModel deviceModel, byte b) {
        byte[] command = new byte[3];
        command[0] = 0x0D;
        command[2] = b;
        sendToDevice(deviceModel, command);
    }

    public static void setOptionOne(DeviceModel deviceModel) {
        sendSettingByte(deviceModel, (byte) 0x01);
    }

    public static void setOptionTwo(DeviceModel deviceModel) {
        sendSettingByte(deviceModel, (byte) 0x02);
    }

    public static void setOptionThree(DeviceModel deviceModel) {
        sendSettingByte(deviceModel, (byte) 0x03);
    }

    public static void requestInfo(DeviceModel deviceModel) {
        byte[] command = new byte[2];
        command[0] = 0x0F;
        sendToDevice(deviceModel, command);
    }

    /**
     * Shared by every 0x11 sub-command. It overwrites byte 0 of the caller's array, so builders
     * leave bytes 0 and 1 empty and put their sub-command code in byte 2.
     */
    private static void sendPacket(DeviceModel deviceModel, byte[] command) {
        command[0] = 0x11;
        sendToDevice(deviceModel, command);
    }

    public static void sendGeoPosition(DeviceModel deviceModel, float latitude, float longitude, int priority, int interval) {
        byte[] command = new byte[14];
        command[2] = (byte) 0x01;
        // A LITTLE_ENDIAN ByteBuffer writes the IEEE 754 float bits low byte first; latitude fills
        // bytes 3 to 6 and longitude bytes 7 to 10.
        byte[] floatArray01 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(latitude).array();
        int floatArray01Length = floatArray01.length;
        for (int i = 0; i < floatArray01Length; i++) {
            command[i + 3] = floatArray01[i];
        }
        byte[] floatArray02 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(longitude).array();
        int floatArray02Length = floatArray02.length;
        for (int i = 0; i < floatArray02Length; i++) {
            command[i + 7] = floatArray02[i];
        }
        // priority keeps its low eight bits. interval is sent as 16 bits little-endian and
        // anything above 0xFFFF is dropped, so 300 (0x012C) becomes 0x2C, 0x01.
        command[11] = (byte) priority;
        command[12] = (byte) (interval & 0xFF);
        command[13] = (byte) ((interval >> 8) & 0xFF);
        sendPacket(deviceModel, command);
    }

    public static void sendDataBlock(DeviceModel deviceModel, int offset, int seq, byte[] content, int total) {
        byte[] command = new byte[16];
        command[2] = 0x02;
        // offset and seq are truncated to one byte each, so values above 255 wrap; 257 is sent as
        // 1.
        command[3] = (byte) offset;
        command[4] = (byte) seq;
        // content is copied from byte 5 with no length check and should be at most seven bytes.
        // Bytes 12 to 15 are rewritten with total right after, and content longer than eleven
        // bytes throws ArrayIndexOutOfBoundsException. Shorter content leaves zero padding.
        for (int i = 0; i < content.length; i++) {
            command[i + 5] = content[i];
        }
        // total is written as four little-endian bytes with the same masks as syncClock.
        command[12] = (byte) (total & 0xFF);
        command[13] = (byte) ((total & '\uFF00') >> 8);
        command[14] = (byte) ((total & 16711680) >> 16);
        command[15] = (byte) ((total & -16777216) >> 24);
        sendPacket(deviceModel, command);
    }

    public static void setDuration(DeviceModel deviceModel, int milliSecond) {
        byte[] command = new byte[7];
        command[2] = 0x03;
        // milliSecond goes out as a full 32-bit little-endian value in bytes 3 to 6.
        command[3] = (byte) (milliSecond & 0xFF);
        command[4] = (byte) ((milliSecond & '\uFF00') >> 8);
        command[5] = (byte) ((milliSecond & 16711680) >> 16);
        command[6] = (byte) ((milliSecond & -16777216) >> 24);
        sendPacket(deviceModel, command);
    }

    public static void setSensitivity(DeviceModel deviceModel, int sensitivity) {
        byte[] command = new byte[4];
        command[2] = 0x04;
        // In this and the other one-value setters below, only the low eight bits of the argument
        // are sent, so 256 arrives as 0.
        command[3] = (byte) sensitivity;
        sendPacket(deviceModel, command);
    }

    public static void setBrightness(DeviceModel deviceModel, int brightness) {
        byte[] command = new byte[4];
        command[2] = 0x05;
        command[3] = (byte) brightness;
        sendPacket(deviceModel, command);
    }

    public static void setVolume(final DeviceModel deviceModel, int value) {
        byte[] command = new byte[4];
        command[2] = 0x06;
        command[3] = (byte) value;
        sendPacket(deviceModel, command);
    }

    public static void sendScheduleEntry(DeviceModel deviceModel, int index, byte[] daysEnabled, short startMinute, short endMinute, short interval) {
        // 17 bytes: index at 3, seven day flags at 4 to 10, then startMinute, endMinute and
        // interval as little-endian shorts at 11, 13 and 15.
        byte[] command = new byte[17];
        command[2] = 0x07;
        command[3] = (byte) index;
        // daysEnabled is copied as-is. Fewer than seven entries leave zeros, extra entries spill
        // into the start field and are then overwritten, and more than thirteen entries throw.
        for (int i = 0; i < daysEnabled.length; i++) {
            command[i + 4] = daysEnabled[i];
        }
        byte[] shortArray01 = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(startMinute).array();
        int shortArray01Length = shortArray01.length;
        for (int i = 0; i < shortArray01Length; i++) {
            command[i + 11] = shortArray01[i];
        }
        byte[] shortArray02 = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(endMinute).array();
        int shortArray02Length = shortArray02.length;
        for (int i = 0; i < shortArray02Length; i++) {
            command[i + 13] = shortArray02[i];
        }
        byte[] shortArray03 = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(interval).array();
        int shortArray03Length = shortArray03.length;
        for (int i = 0; i < shortArray03Length; i++) {
            command[i + 15] = shortArray03[i];
        }
        sendPacket(deviceModel, command);
    }

    public static void setMotorStrength(DeviceModel deviceModel, int strength) {
        byte[] command = new byte[4];
        command[2] = 0x08;
        command[3] = (byte) strength;
        sendPacket(deviceModel, command);
    }

    public static void setBacklight(final DeviceModel deviceModel, int backlight) {
        byte[] command = new byte[4];
        command[2] = (byte) 0x09;
        command[3] = (byte) backlight;
        sendPacket(deviceModel, command);
    }

    public static void setContrast(DeviceModel deviceModel, int contrast) {
        byte[] command = new byte[4];
        command[2] = 0x0A;
        command[3] = (byte) contrast;
        sendPacket(deviceModel, command);
    }

    // Flag byte: bit 7 = enabled, bits 6..0 = repeatDays[0..6].
    public static void sendFlagsAndTimer(DeviceModel deviceModel, int index, int enabled, byte[] repeatDays, int timeValue, int mode) {
        // Layout: sub-command 13 at byte 2, index at 3, the flag byte at 4, timeValue as four
        // little-endian bytes at 5 to 8, and mode at 9.
        byte b;
        byte[] command = new byte[10];
        command[2] = (byte) 13;
        command[3] = (byte) index;
        byte bin;
        // Only exactly 1 counts as set, both for enabled and for each repeatDays entry; any other
        // value leaves the bit clear. repeatDays needs at least seven entries or the indexing
        // throws.
        if (enabled == 1) {
            bin = -128;
        } else {
            bin = 0;
        }
        // Worked example: enabled 1 and repeatDays {1,0,0,0,0,0,1} give 0x80 | 0x40 | 0x01, which
        // is 0xC1; the (b | 0) branches leave b unchanged.
        if (repeatDays[0] == 1) {
            b = (byte) (bin | 64);
        } else {
            b = (byte) (bin | 0);
        }
        if (repeatDays[1] == 1) {
            b = (byte) (b | 32);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[2] == 1) {
            b = (byte) (b | 16);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[3] == 1) {
            b = (byte) (b | 8);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[4] == 1) {
            b = (byte) (b | 4);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[5] == 1) {
            b = (byte) (b | 2);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[6] == 1) {
            b = (byte) (b | 1);
        } else {
            b = (byte) (b | 0);
        }
        command[4] = b;
        command[5] = (byte) (timeValue & 0xFF);
        command[6] = (byte) ((timeValue & '\uFF00') >> 8);
        command[7] = (byte) ((timeValue & 16711680) >> 16);
        command[8] = (byte) ((timeValue & -16777216) >> 24);
        command[9] = (byte) mode;
        sendPacket(deviceModel, command);
    }

    public static void sendFlagsWithSchedule(DeviceModel deviceModel, int enabled, byte[] repeatDays, short startTime, short endTime, short interval) {
        byte b;
        // Same flag-byte rules as sendFlagsAndTimer, but with no index. Sub-command 14 sits at
        // byte 2, the flags at byte 3 and a zero at byte 4, then startTime, endTime and interval
        // follow as little-endian shorts at 5, 7 and 9.
        byte[] command = new byte[11];
        command[2] = (byte) 14;
        byte bin;
        if (enabled == 1) {
            bin = -128;
        } else {
            bin = 0;
        }
        if (repeatDays[0] == 1) {
            b = (byte) (bin | 64);
        } else {
            b = (byte) (bin | 0);
        }
        if (repeatDays[1] == 1) {
            b = (byte) (b | 32);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[2] == 1) {
            b = (byte) (b | 16);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[3] == 1) {
            b = (byte) (b | 8);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[4] == 1) {
            b = (byte) (b | 4);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[5] == 1) {
            b = (byte) (b | 2);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[6] == 1) {
            b = (byte) (b | 1);
        } else {
            b = (byte) (b | 0);
        }
        command[3] = b;
        command[4] = (byte) 0;
        byte[] shortArray01 = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(startTime).array();
        int shortArray01Length = shortArray01.length;
        for (int i = 0; i < shortArray01Length; i++) {
            command[i + 5] = shortArray01[i];
        }
        byte[] shortArray02 = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(endTime).array();
        int shortArray02Length = shortArray02.length;
        for (int i = 0; i < shortArray02Length; i++) {
            command[i + 7] = shortArray02[i];
        }
        byte[] shortArray03 = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(interval).array();
        int shortArray03Length = shortArray03.length;
        for (int i = 0; i < shortArray03Length; i++) {
            command[i + 9] = shortArray03[i];
        }
        sendPacket(deviceModel, command);
    }

    public static void setLanguage(DeviceModel deviceModel, Language language) {
        byte[] command = new byte[4];
        command[2] = (byte) 15;
        // Maps the four listed languages to codes 0 to 3 in byte 3.
        switch (language) {
            case zhrTW:
                command[3] = 0x00;
                break;
            case zhrCN:
                command[3] = 0x01;
                break;
            case en:
                command[3] = 0x02;
                break;
            case ja:
                command[3] = 0x03;
                break;
        }
        sendPacket(deviceModel, command);
    }

    public static void sendRangeConfig(DeviceModel deviceModel, int enabled, byte[] repeatDays, short startTime, short endTime) {
        byte b;
        // Sub-command 16 puts the same flag byte at byte 3. Bytes 4 to 6 are set to zero, matching
        // the array default, and startTime and endTime go out as little-endian shorts at 7 and 9.
        byte[] command = new byte[11];
        command[2] = (byte) 16;
        byte bin;
        if (enabled == 1) {
            bin = -128;
        } else {
            bin = 0;
        }
        if (repeatDays[0] == 1) {
            b = (byte) (bin | 64);
        } else {
            b = (byte) (bin | 0);
        }
        if (repeatDays[1] == 1) {
            b = (byte) (b | 32);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[2] == 1) {
            b = (byte) (b | 16);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[3] == 1) {
            b = (byte) (b | 8);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[4] == 1) {
            b = (byte) (b | 4);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[5] == 1) {
            b = (byte) (b | 2);
        } else {
            b = (byte) (b | 0);
        }
        if (repeatDays[6] == 1) {
            b = (byte) (b | 1);
        } else {
            b = (byte) (b | 0);
        }
        command[3] = b;
        command[4] = (byte) 0;
        command[5] = 0;
        command[6] = 0;
        byte[] shortArray01 = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(startTime).array();
        int shortArray01Length = shortArray01.length;
        for (int i = 0; i < shortArray01Length; i++) {
            command[i + 7] = shortArray01[i];
        }
        byte[] shortArray02 = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(endTime).array();
        int shortArray02Length = shortArray02.length;
        for (int i = 0; i < shortArray02Length; i++) {
            command[i + 9] = shortArray02[i];
        }
        sendPacket(deviceModel, command);
    }

    /**
     * Each channel is truncated to one byte; byte 6 is a fixed zero after the three colour bytes.
     */
    public static void setRgbColor(DeviceModel deviceModel, int red, int green, int blue) {
        byte[] command = new byte[7];
        command[2] = 0x12;
        command[3] = (byte) red;
        command[4] = (byte) green;
        command[5] = (byte) blue;
        command[6] = 0x00;
        sendPacket(deviceModel, command);
    }

    /**
     * Like sendPing, this and sendLock and sendUnlock send a bare two-byte frame carrying only the
     * opcode.
     */
    public static void requestVersion(DeviceModel deviceModel) {
        byte[] command = new byte[2];
        command[0] = 0x15;
        sendToDevice(deviceModel, command);
    }

    public static void sendLock(DeviceModel deviceModel) {
        byte[] command = new byte[2];
        command[0] = 0x20;
        sendToDevice(deviceModel, command);
    }

    public static void sendUnlock(DeviceModel deviceModel) {
        byte[] command = new byte[2];
        command[0] = 0x26;
        sendToDevice(deviceModel, command);
    }

    public static void disconnect(final DeviceModel deviceModel) {
        // Same per-model dispatch as sendToDevice, but it calls disconnectDevice2 instead of
        // writing; other models are ignored.
        switch (deviceModel) {
            case MelriDorCare:
                MelridorCarePreset.melridorCareConfig.disconnectDevice2();
                break;
            case MelriDorCareX:
                CareXProfiles.profile.disconnectDevice2();
                break;
            case MelriDorCareXHR:
                CareXHrProfiles.profile.disconnectDevice2();
                break;
        }
    }

    /**
     * The 0x34 builders return the frame instead of writing it. Byte 1 is the caller's id, not a
     * packet id from the connection, and byte 2 selects the request, here 0x01.
     */
    public static byte[] buildQueryVersion(int id) {
        byte[] command = new byte[3];
        command[0] = 0x34;
        command[1] = (byte) id;
        command[2] = 0x01;
        return command;
    }

    public static byte[] buildEmptyFrame(int id, int value, int position) {
        // The DFU init parameters: image size (value) and image CRC (position), little-endian.
        ByteBuffer buffer = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        // putInt advances the buffer position, so the three header bytes and two ints fill exactly
        // the 11 allocated bytes, and array() returns the whole backing array. A value of 0x1000
        // is laid out as 00 10 00 00.
        buffer.put((byte) 0x34).put((byte) id).put((byte) 0x02).putInt(value).putInt(position);
        return buffer.array();
    }

    /**
     * Fixed five-byte frame: sub-command 0x03, a constant 0x07, then the low eight bits of
     * valueByte.
     */
    public static byte[] buildSetting(int id, int valueByte) {
        byte[] command = new byte[5];
        command[0] = 0x34;
        command[1] = (byte) id;
        command[2] = 0x03;
        command[3] = 0x07;
        command[4] = (byte) valueByte;
        return command;
    }

    public static byte[] buildPayloadFrame(int id, byte[] payload) {
        // Four header bytes come before the payload, so an empty payload gives a four-byte frame
        // and a 10-byte payload a 14-byte one. A null payload throws NullPointerException at
        // payload.length.
        byte[] command = new byte[payload.length + 4];
        command[0] = 0x34;
        command[1] = (byte) id;
        command[2] = 0x06;
        command[3] = 0x08;
        for (int i = 0; i < payload.length; i++) {
            command[i + 4] = payload[i];
        }
        return command;
    }

    /**
     * A three-byte query that differs from buildQueryMode only in byte 2 (0x04 here, 0x05 there).
     */
    public static byte[] buildQueryStatus(int id) {
        byte[] command = new byte[3];
        command[0] = 0x34;
        command[1] = (byte) id;
        command[2] = 0x04;
        return command;
    }

    public static byte[] buildQueryMode(int id) {
        byte[] command = new byte[3];
        command[0] = 0x34;
        command[1] = (byte) id;
        command[2] = 0x05;
        return command;
    }

    public static void sendReboot(DeviceModel deviceModel) {
        // The MelriDorCare model is refused with a logged error and nothing is sent. Every other
        // model goes to sendToDevice, which writes only for the two CareX models.
        switch (deviceModel) {
            case MelriDorCare:
                Log.e("CareCommand", "Device " + MelridorUtils.getDeviceTypeName(deviceModel) + " doesn't exist");
                break;
            default:
                byte[] command = new byte[2];
                command[0] = 0x53;
                sendToDevice(deviceModel, command);
                break;
        }
    }

    public static void sendNotification(DeviceModel deviceModel, boolean isDay, int index, boolean isOn) {
        // Same refusal rule as sendReboot. The two booleans become 1 or 0 in bytes 2 and 4, with
        // index truncated to one byte between them.
        switch (deviceModel) {
            case MelriDorCare:
                Log.e("CareCommand", "Device " + MelridorUtils.getDeviceTypeName(deviceModel) + " doesn't exist");
                break;
            default:
                byte[] command = new byte[5];
                command[0] = 0x38;
                command[2] = (byte) (isDay ? 1 : 0);
                command[3] = (byte) index;
                command[4] = (byte) (isOn ? 1 : 0);
                sendToDevice(deviceModel, command);
                break;
        }
    }
}
