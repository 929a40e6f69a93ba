/*
 * Exercises the firmware reader on Intel HEX text built in memory. record produces well-formed
 * lines with correct checksums. IMAGE spreads nine data bytes over two records, so parse can
 * report size and CRC and readPacket can be checked across the record border. A second test feeds
 * in six broken inputs that must each raise FirmwareFormatException.
 */
package com.melridor.service.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melridor.service.dfu.v20140707.FirmwareFormatException;
import com.melridor.service.dfu.v20140707.FirmwareInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The Intel HEX reader the DFU service opens a firmware image with. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareReaderTest {

    /** One record ":LLAAAATT<data>CC" with its checksum. */
    private static String record(int type, int address, byte[] data) {
        StringBuilder line = new StringBuilder(":");
        // The checksum covers the count, both address bytes, the type and every data byte; the low
        // byte of its negation is appended. For record(1, 0, empty) the sum is 1 and the checksum
        // FF, giving ":00000001FF".
        int sum = data.length + (address >> 8) + (address & 0xFF) + type;
        line.append(String.format("%02X%04X%02X", data.length, address, type));
        for (byte b : data) {
            line.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        return line.append(String.format("%02X", -sum & 0xFF)).append("\r\n").toString();
    }

    private static FirmwareInputStream reader(String text) {
        return new FirmwareInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * A type-4 record with base 0, then five bytes at 0x1000 and four at 0x1005, which run on
     * without a gap, then the end record: nine bytes.
     */
    private static final String IMAGE = record(4, 0, new byte[] {0, 0})
            + record(0, 0x1000, "12345".getBytes(StandardCharsets.US_ASCII))
            + record(0, 0x1005, "6789".getBytes(StandardCharsets.US_ASCII))
            + record(1, 0, new byte[0]);

    @Test
    public void readsSizeCrcAndPacketsOfAnImage() throws IOException {
        FirmwareInputStream image = reader(IMAGE);
        image.parse();
        assertEquals(9, image.getImageSize());
        assertEquals(0x29B1, image.getCrc()); // CRC-16/CCITT of "123456789"
        image.close();

        // the service then reads the image again in packets, across record borders
        FirmwareInputStream packets = reader(IMAGE);
        byte[] packet = new byte[4];
        assertEquals(4, packets.readPacket(packet));
        assertArrayEquals("1234".getBytes(StandardCharsets.US_ASCII), packet);
        assertEquals(4, packets.readPacket(packet));
        assertArrayEquals("5678".getBytes(StandardCharsets.US_ASCII), packet);
        // After 4 and 4 bytes, only the ninth is left; the next call returns 0.
        assertEquals(1, packets.readPacket(packet));
        assertEquals('9', packet[0]);
        assertEquals(0, packets.readPacket(packet));
    }

    @Test
    public void malformedImagesAreRejected() throws IOException {
        String good = record(0, 0, new byte[] {1, 2, 3});
        // Drops the two checksum digits and CRLF and writes 00 instead: the data sums to 9, so the
        // right checksum is F7.
        String badChecksum = good.substring(0, good.length() - 4) + "00\r\n";
        String[] malformed = {
                badChecksum + record(1, 0, new byte[0]),                    // checksum
                "0300000001020304\r\n" + record(1, 0, new byte[0]),         // no colon
                ":0500000001020304F1\r\n" + record(1, 0, new byte[0]),      // length byte vs data
                ":03000000010G03F9\r\n" + record(1, 0, new byte[0]),        // not hex
                good,                                                       // no end record
                record(6, 0, new byte[] {1}) + record(1, 0, new byte[0]),   // unknown record type
        };
        // Each input must fail with FirmwareFormatException; any other IOException propagates and
        // fails the test.
        for (String text : malformed) {
            try {
                reader(text).parse();
                fail("accepted: " + text);
            } catch (FirmwareFormatException expected) {
            }
        }
    }
}
