/*
 * Turns bytes into strings of '0' and '1' characters, most significant bit first for one byte,
 * least significant bit first for an array.
 */
package com.dramerel.aceband.ble.util;

public class ByteUtil {
    /**
     * 一个字节的8位，高位在前，如 0x53 为 "01010011"
     */
    public static String byteToBitString(byte b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 0x01);
        }
        return sb.toString();
    }

    /**
     * 手环回包的数据位：跳过首字节(命令字)，每个字节低位在前，
     * 第i个字符为'1'表示第i天(0为今天)有数据
     */
    public static String byteArrayToBitString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int k = 1; k < bytes.length; k++) {
            for (int i = 0; i < 8; i++) {
                // For the array {cmd, 0x05}, byte 0x05 gives "10100000", so days 0 and 2 have
                // data.
                sb.append((bytes[k] >> i) & 0x01);
            }
        }
        return sb.toString();
    }
}
