/*
 * Runs a BLE scan for at most 10 seconds and reports each device address once through the
 * listener. scanFinish is called when stop ends a running scan, whether stop is called directly or
 * by the delayed stopRunnable. It is called at once when no LE scanner is available. running
 * guards both the result callback and stop.
 */
package com.dramerel.aceband.ble.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import com.dramerel.aceband.ble.bean.BandDeviceBean;
import com.dramerel.aceband.sdk.ScanDeviceListener;

import java.util.HashSet;
import java.util.Set;

/**
 * 扫描附近的手环，每个设备回调一次，扫描10秒或stop后回调scanFinish
 */
public class ScanDeviceTask {

	static final long SCAN_PERIOD = 10000;
	private final ScanDeviceListener listener;
	/**
	 * Handler() binds to the looper of the thread that creates the task, so that thread needs a
	 * Looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Addresses already reported during the current scan; cleared on each start.
	 */
	private final Set<String> found = new HashSet<String>();
	private BluetoothLeScanner scanner;
	private boolean running;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// Results that arrive after stop are ignored; add returns false for a repeated
			// address, so each device is reported only once per scan.
			if (running && found.add(device.getAddress())) {
				// Prefers the name advertised in the scan record and falls back to the device's
				// name, which may be null.
				String name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
						? result.getScanRecord().getDeviceName() : device.getName();
				listener.scanFindOneDevice(new BandDeviceBean(device, name));
			}
		}
	};

	private final Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};

	public ScanDeviceTask(Context context, ScanDeviceListener listener) {
		this.listener = listener;
	}

	public void start() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		// No adapter, or no LE scanner (for example with Bluetooth off), finishes at once without
		// marking the scan as running.
		if (scanner == null) {
			listener.scanFinish();
			return;
		}
		running = true;
		found.clear();
		scanner.startScan(scanCallback);
		// Schedules the automatic stop after SCAN_PERIOD, 10,000 ms.
		handler.postDelayed(stopRunnable, SCAN_PERIOD);
	}

	public void stop() {
		// The guard makes repeated calls do nothing and keeps scanner from being used when no scan
		// is running.
		if (!running) {
			return;
		}
		running = false;
		// Cancels the pending automatic stop so it cannot fire later.
		handler.removeCallbacks(stopRunnable);
		scanner.stopScan(scanCallback);
		listener.scanFinish();
	}

	public boolean isRunning() {
		return running;
	}
}
