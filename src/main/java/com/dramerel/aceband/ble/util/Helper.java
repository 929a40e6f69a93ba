/*
 * Builds a lowercase hex string with two digits per byte, and returns an empty string for null.
 */
package com.dramerel.aceband.ble.util;

public class Helper {
    /**
     * 字节数组转十六进制字符串，如 {0x0c,0x01} 为 "0c01"
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes == null) {
            return "";
        }
        for (byte b : bytes) {
            // The & 0xff mask gives byte -1 as "ff" instead of a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
