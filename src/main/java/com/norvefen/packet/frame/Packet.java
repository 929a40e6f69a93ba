/*
 * Decodes one binary frame. Its first byte holds flags, read by PacketHeader.fromFlags, that
 * choose the version and which optional fields follow. Bytes 1 to 6 are always read as three
 * little-endian 16-bit acceleration values. They are stored raw for version 1 or divided by 1000
 * for version 2. Timestamp, sequence, status and payload then follow in that order, with a running
 * offset marking where the next field starts. A null result means empty input or fewer bytes than
 * the header's computed length.
 */
package com.norvefen.packet.frame;

import com.norvefen.packet.time.DateTime;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class Packet {

    private PacketHeader header = null;

    /**
     * -1 marks unset: a version 1 frame fills the raw accel fields and a version 2 frame fills the
     * scaled ones, so the other set stays at -1.
     */
    private int accelX = -1;
    private int accelY = -1;
    private int accelZ = -1;
    private float scaledX = -1;
    private float scaledY = -1;
    private float scaledZ = -1;

    private DateTime timestamp = null;
    /**
     * Sequence and status stay -1 when the flags say the field is absent.
     */
    private int sequence = -1;
    private int status = -1;
    private byte[] payload ;

    public static Packet parse(byte[] data) {
        int offset;

        if (data == null || data.length == 0) {
            return null;
        } else {
            Packet result = new Packet();
            PacketHeader header = PacketHeader.fromFlags(data[0]);
            // The header length adds up exactly the bytes read below. For flags 0x1E it is
            // 7+2+1+2+7 = 19, so this check keeps every later index inside the array.
            if (data.length < header.getLength()) {
                return null;
            }
            result.setHeader(header);

            if (header.getVersion() == 1) {
                // Little-endian: the low byte comes first, so bytes 0x10, 0x27 give 16 + 39*256 =
                // 10000.
                result.setAccelX((data[1] & 0xFF) + (data[2] & 0xFF) * 256);
                result.setAccelY((data[3] & 0xFF) + (data[4] & 0xFF) * 256);
                result.setAccelZ((data[5] & 0xFF) + (data[6] & 0xFF) * 256);
            } else {
                // The raw value is in the range 0 to 65535, so the scaled value is 0 to 65.535.
                // For example, 1234 becomes 1.234. An integer over 1000 has at most three
                // decimals, so scale 3 with DOWN keeps it exact.
                BigDecimal ax = new BigDecimal((data[1] & 0xFF) + (data[2] & 0xFF) * 256);
                ax.divide(new BigDecimal(1000), 3, RoundingMode.DOWN);
                result.setScaledX(ax.divide(new BigDecimal(1000), 3, RoundingMode.DOWN).floatValue());

                BigDecimal ay = new BigDecimal((data[3] & 0xFF) + (data[4] & 0xFF) * 256);
                ay.divide(new BigDecimal(1000), 3, RoundingMode.DOWN);
                result.setScaledY(ay.divide(new BigDecimal(1000), 3, RoundingMode.DOWN).floatValue());

                BigDecimal az = new BigDecimal((data[5] & 0xFF) + (data[6] & 0xFF) * 256);
                az.divide(new BigDecimal(1000), 3, RoundingMode.DOWN);
                result.setScaledZ(az.divide(new BigDecimal(1000), 3, RoundingMode.DOWN).floatValue());
            }
            // 7 is just past the flag byte and the six acceleration bytes.
            offset = 7;
            if (result.getHeader().getHasTimestamp()) {
                // Bytes 7 to 13 give DateTime.parse exactly the seven bytes it needs. The later
                // fields then start at 14, or at 7 when there is no timestamp.
                result.setTimestamp(DateTime.parse(slice(data, 7, 14)));
                offset = 14;
            }

            if (result.getHeader().getHasSequence()) {
                result.setSequence((data[offset] & 0xFF) + (data[offset + 1] & 0xFF) * 256);
                offset += 2;
            }

            if (result.getHeader().getHasStatus()) {
                result.setStatus(data[offset] & 0xFF);
                offset += 1;
            }

            if (result.getHeader().getHasPayload()) {
                // The payload is a two-byte copy, which matches the 2 bytes fromFlags adds to the
                // length.
                result.setPayload(slice(data, offset, offset + 2));
            }

            return result;
        }
    }


    public void setAccelX(int ax) {
        this.accelX = ax;
    }

    public void setAccelY(int ay) {
        this.accelY = ay;
    }

    public void setAccelZ(int az) {
        this.accelZ = az;
    }

    public void setScaledX(float sx) {
        this.scaledX = sx;
    }

    public void setScaledY(float sy) {
        this.scaledY = sy;
    }

    public void setScaledZ(float sz) {
        this.scaledZ = sz;
    }


    public void setTimestamp(DateTime time) {
        this.timestamp = time;
    }


    public void setSequence(int sequence) {
        this.sequence = sequence;
    }


    public void setStatus(int status) {
        this.status = status;
    }


    public void setPayload(byte[] payload) {
        this.payload = payload;
    }


    public void setHeader(PacketHeader header) {
        this.header = header;
    }

    public PacketHeader getHeader() {
        return this.header;
    }

    /**
     * Copies end minus start bytes into a new array. A range past the source end makes
     * System.arraycopy throw IndexOutOfBoundsException, and end before start throws
     * NegativeArraySizeException.
     */
    public static byte[] slice(byte[] array, int start, int end) {
        int newArraySize = end - start;
        byte[] newArray = new byte[newArraySize];
        copyRange(array, start, end, newArray, 0);
        return newArray;
    }


    public static void copyRange(byte[] source, int from, int to, byte[] destination, int destinationStart) {
        System.arraycopy(source, from, destination, destinationStart, to - from);
    }
}
