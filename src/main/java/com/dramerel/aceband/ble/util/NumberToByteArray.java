/*
 * Converts between Java number types and fixed-size byte arrays in both byte orders, for packing
 * and unpacking values sent over BLE. The big-endian methods put the most significant byte at
 * index 0. The "Small" methods put the least significant byte there. The float and double methods
 * run the raw IEEE 754 bit patterns through the big-endian int and long methods, so a value
 * written by one method reads back unchanged through its matching partner.
 */
package com.dramerel.aceband.ble.util;

public class NumberToByteArray
{

    /**
     * int到byte[] 由低位到高位
     * 
     * @param value 需要转换为byte数组的整型值。
     * @return byte数组
     */
    public static byte[] intToBytesSmall(int value)
    {
        // Each byte comes from an unsigned shift and a narrowing cast that drops the higher bits,
        // so 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        byte[] src = new byte[4];
        src[0] = (byte) value;
        src[1] = (byte) (value >>> 8);
        src[2] = (byte) (value >>> 16);
        src[3] = (byte) (value >>> 24);
        return src;
    }

    /**
     * int到byte[] 由高位到低位
     * 
     * @param i 需要转换为byte数组的整行值。
     * @return byte数组
     */
    public static byte[] intToBytes(int i)
    {
        // Uses the same shifts as intToBytesSmall but fills the indices in reverse, so 0x12345678
        // gives {0x12, 0x34, 0x56, 0x78}.
        byte[] result = new byte[4];
        result[0] = (byte) (i >>> 24);
        result[1] = (byte) (i >>> 16);
        result[2] = (byte) (i >>> 8);
        result[3] = (byte) i;
        return result;
    }

    /**
     * 对高字节数组
     * 
     * @param bytes 高位在前的4字节数组
     * @return int值
     */
    public static int bytesToInt(byte[] bytes)
    {
        // Java bytes are signed, so each shifted byte is masked to its own 8-bit slot. Without the
        // masks, a byte 0x80 at index 1 would widen to 0xFF800000 and spill into the higher byte.
        // Only the first four elements are read.
        int num = bytes[0] << 24;
        num &= 0xFF00 << 16;
        int num0 = bytes[1] << 16;
        num0 &= 0xFF0000;
        int num1 = bytes[2] << 8;
        num1 &= 0xFF00;
        int num2 = 0;
        num2 |= bytes[3] & 0xFF;
        return num | num0 | num1 | num2;
    }

    // 低位在前的4字节数组转换成int
    public static int smallBytesToInt(byte[] bytes)
    {
        // Mirrors bytesToInt with index 3 as the most significant byte, so {0x78, 0x56, 0x34,
        // 0x12} yields 0x12345678.
        int num = bytes[3] << 24;
        num &= 0xFF00 << 16;
        int num0 = bytes[2] << 16;
        num0 &= 0xFF0000;
        int num1 = bytes[1] << 8;
        num1 &= 0xFF00;
        int num2 = bytes[0];
        num2 &= 0xFF;
        return num | num0 | num1 | num2;
    }

    public static byte[] floatToBytes(float f)
    {
        // The float's bit pattern is stored high byte first, so bytesToFloat reverses this
        // exactly.
        int ii = Float.floatToIntBits(f);
        return intToBytes(ii);// 转成二进制
    }

    public static float bytesToFloat(byte[] b)
    {
        return Float.intBitsToFloat(bytesToInt(b));
    }

    public static byte[] doubleToBytes(double d)
    {
        long ii = Double.doubleToLongBits(d);
        return longToBytes(ii);
    }

    public static double bytesToDouble(byte[] arr)
    {
        return Double.longBitsToDouble(bytesToLong(arr));
    }

    /**
     * 高位字节
     * 
     * @param arr 高位在前的8字节数组
     * @return long值
     */
    public static long bytesToLong(byte[] arr)
    {
        // Each byte is cast to long before shifting so the shift can reach bits 32 to 63. Each
        // shifted value is then masked into its slot, as in bytesToInt.
        long number = (long) arr[0] << 56; // 最高位
        number &= 0xFF00000000000000L;
        try
        {
            number |= ((long) arr[1] << 48) & 0xFF000000000000L;
            number |= ((long) arr[2] << 40) & 0xFF0000000000L;
            number |= ((long) arr[3] << 32) & 0xFF00000000L;
            number |= ((long) arr[4] << 24) & 0xFF000000L;
            number |= ((long) arr[5] << 16) & 0xFF0000L;
            number |= ((long) arr[6] << 8) & 0xFF00L;
            number |= arr[7] & 0xFFL;
        }
        catch (Exception e)
        {
            // 数组不足8字节时返回已读出的部分
        }
        return number;
    }

    /**
     * long类型转换成byte数组 8个字节
     * 
     * @param num
     * @return byte[]
     */
    public static byte[] longToBytes(long num)
    {
        byte[] byteNum = new byte[8];
        for (int ix = 0; ix < 8; ++ix)
        {
            // offset runs 56, 48, down to 0 as ix goes from 0 to 7, so index 0 holds bits 56 to
            // 63.
            int offset = 64 - (ix + 1) * 8;
            byteNum[ix] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }

    // long类型转换成低位在前的8字节数组
    public static byte[] longToSmallBytes(long num)
    {
        byte[] byteNum = new byte[8];
        for (int ix = 0; ix < 8; ++ix)
        {
            int offset = 64 - (ix + 1) * 8;
            // Uses the same offsets as longToBytes but stores at 7 - ix, so index 0 receives the
            // lowest byte.
            byteNum[7 - ix] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }

    /**
     * char转换成byte数组
     * 
     * @param a
     * @return byte[]
     */
    public static byte[] charToBytes(char a)
    {
        byte[] b = new byte[8];
        // Only indices 0 and 1 are written, high byte first, and bytesToChar reads back exactly
        // those two.
        b[0] = (byte) (a >>> 8);
        b[1] = (byte) a;
        return b;
    }

    /**
     * byte数组转换成char
     * 
     * @param b
     * @return char
     */
    public static char bytesToChar(byte[] b)
    {
        char a = 0;
        // & binds tighter than |, so each of these lines ORs one masked byte into a: b[0] into
        // bits 8 to 15 here, and b[1] into bits 0 to 7 on the next line.
        a = (char) (a | 0x0 & 0xFFFFL | b[0] << 8 & 0xFF00L);
        a = (char) (a | 0x0 & 0xFFFFL | b[1] & 0xFFL);
        return a;
    }
}
