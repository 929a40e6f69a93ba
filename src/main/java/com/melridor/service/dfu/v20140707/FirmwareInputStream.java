/*
 * Turns an Intel HEX text stream into its data bytes. readPacket pulls lines through
 * nextDataRecord, which checks each record's shape, hex digits, length and checksum and keeps only
 * data-record payloads. parse drains the stream once to total the size and CRC. The reader, the
 * current record and its read position are shared by these methods, so after parse the stream is
 * used up and a second pass needs a new instance. Address records are skipped, so bytes come out
 * in file order whatever addresses they name.
 */
package com.melridor.service.dfu.v20140707;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the data bytes of an Intel HEX firmware file, record by record.
 */
public class FirmwareInputStream {
    private final BufferedReader reader;
    /**
     * Starts empty so that the first readPacket call goes straight to fetching a record.
     */
    private byte[] record = new byte[0];
    private int recordPos;
    private boolean ended;
    private int imageSize;
    private int crc = 0xFFFF;

    public FirmwareInputStream(InputStream in) {
        reader = new BufferedReader(new InputStreamReader(in));
    }

    /** Reads the whole file, checking each record, and sums the image's size and CRC-16 (CCITT). */
    public void parse() throws IOException {
        byte[] buffer = new byte[256];
        int size;
        // A full 256-byte buffer returns 256 and a short last chunk returns less; only 0 ends the
        // loop.
        while ((size = readPacket(buffer)) > 0) {
            for (int i = 0; i < size; i++) {
                crc = crc16(crc, buffer[i]);
            }
            imageSize += size;
        }
    }

    public int getImageSize() {
        return imageSize;
    }

    public int getCrc() {
        return crc;
    }

    /** Fills the buffer with the next data bytes; returns how many were read (0 at the end). */
    public int readPacket(byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            // The current record is used up; once the end record has been seen no more lines are
            // read, and the loop stops with count short of the buffer.
            if (recordPos == record.length) {
                if (ended || !nextDataRecord()) {
                    break;
                }
            }
            // Example: with a 256-byte buffer already holding 250 bytes and a fresh 16-byte
            // record, 6 bytes are copied and the other 10 wait for the next call.
            int n = Math.min(buffer.length - count, record.length - recordPos);
            System.arraycopy(record, recordPos, buffer, count, n);
            recordPos += n;
            count += n;
        }
        return count;
    }

    public void close() throws IOException {
        reader.close();
    }

    private boolean nextDataRecord() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // A record is ':' plus an even number of hex digits covering at least 5 bytes (count,
            // two address bytes, type, checksum), so a valid line has an odd length of 11 or more.
            if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0) {
                throw new FirmwareFormatException("Not a HEX record: " + line);
            }
            byte[] bytes = new byte[(line.length() - 1) / 2];
            int sum = 0;
            for (int i = 0; i < bytes.length; i++) {
                int hi = Character.digit(line.charAt(1 + 2 * i), 16);
                int lo = Character.digit(line.charAt(2 + 2 * i), 16);
                if (hi < 0 || lo < 0) {
                    throw new FirmwareFormatException("Not a hex digit in: " + line);
                }
                bytes[i] = (byte) (hi << 4 | lo);
                sum += bytes[i] & 0xFF;
            }
            int length = bytes[0] & 0xFF;
            // Example: a count of 0x10 needs 16 data bytes plus 5 framing bytes, 21 bytes in all,
            // which is a 43-character line.
            if (bytes.length != length + 5) {
                throw new FirmwareFormatException("Wrong record length: " + line);
            }
            // All bytes, the checksum included, must add up to 0 modulo 256.
            if ((sum & 0xFF) != 0) {
                throw new FirmwareFormatException("Wrong checksum: " + line);
            }
            int type = bytes[3] & 0xFF;
            switch (type) {
                // Data record: its payload starts at index 4, after count, address and type. An
                // empty data record yields nothing and reading goes on.
                case 0x00:
                    record = new byte[length];
                    System.arraycopy(bytes, 4, record, 0, length);
                    recordPos = 0;
                    if (length > 0) {
                        return true;
                    }
                    break;
                // The end-of-file record stops reading here, even if more lines follow it.
                case 0x01:
                    ended = true;
                    return false;
                // Extended address and start address records carry no image bytes.
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                    break;
                default:
                    throw new FirmwareFormatException("Unknown record type " + type + ": " + line);
            }
        }
        // Running out of lines without an end record is a format error, not a normal end.
        if (!ended) {
            throw new FirmwareFormatException("No end-of-file record");
        }
        return false;
    }

    /**
     * Feeds the byte in at the top, then shifts eight times, XORing 0x1021 whenever a 1 bit leaves
     * bit 15; the final mask drops the bits shifted past 16.
     */
    private static int crc16(int crc, byte b) {
        crc ^= (b & 0xFF) << 8;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
