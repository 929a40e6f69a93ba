/*
 * Holds one scan result as four values fixed in the constructor. Nothing changes them afterwards.
 */
package com.melridor.run.general.common;

/**
 * A watch found in a scan: its signal, advertisement, address and name.
 */
public class BleDevice {
    private final int rssi;
    private final byte[] scanRecord;
    private final String address;
    private final String name;

    public BleDevice(int rssi, byte[] scanRecord, String address, String name) {
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.address = address;
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Hands out the same array the constructor was given, not a copy, so writes to it show in
     * every holder.
     */
    public byte[] getScanRecord() {
        return scanRecord;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
