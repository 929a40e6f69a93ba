/*
 * Pairs a BluetoothDevice with its rssi and connectable flag, with no setters; the no-argument
 * constructor marks an empty result with a null device and -999.
 */
package com.melridor.customizeclass;

import android.bluetooth.BluetoothDevice;

public class ScanDevice {
	private BluetoothDevice device;
	private int rssi;
	private boolean connectable;
	
	public ScanDevice() {
		device = null;
		rssi = -999;
		connectable = false;
	}
	
	public ScanDevice(BluetoothDevice device, int rssi, boolean connectable) {
		this.device = device;
		this.rssi = rssi;
		this.connectable = connectable;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public int getRssi() {
		return rssi;
	}

	public boolean isConnectable() {
		return connectable;
	}
	
}
