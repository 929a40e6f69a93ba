/*
 * Pairs a scanned band's Bluetooth device with its display name; both are set once in the
 * constructor and never change.
 */
package com.dramerel.aceband.ble.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的手环
 */
public class BandDeviceBean {
    private final BluetoothDevice device;
    private final String name;

    public BandDeviceBean(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
