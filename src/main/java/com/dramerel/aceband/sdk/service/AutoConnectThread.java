/*
 * Retries the connection to the band's stored bound address in a background loop. It stops when
 * discovery finds the supported service, stopTask() is called, auto-reconnect is off, no bound
 * address is stored, or an exception occurs. Each pass closes the old link, may cycle the adapter,
 * connects, and waits ten seconds for discovery.
 */
package com.dramerel.aceband.sdk.service;

import android.bluetooth.BluetoothGatt;

import com.dramerel.aceband.ble.util.Debug;
import com.dramerel.aceband.ble.util.Keeper;

class AutoConnectThread extends Thread {

	private final AceBandService service;
	private boolean stopTask;

	AutoConnectThread(AceBandService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.onFindSupportService = false;
		while ((!service.onFindSupportService) && (!stopTask)
				&& (AceBandService.autoReConnect)) {
			Debug.logBle("AcebandService 正在尝试重连设备");
			try {
				if (Keeper.getBindDeviceMacAddress(
						service.getApplicationContext()).equals("")) {
					break;
				} else {
					service.close();
					// When the last discovery failed, the adapter is switched off for 1 s and on
					// for 3 s, re-initialized and briefly scanned before the next attempt.
					if (service.disCoverServiceStatus != BluetoothGatt.GATT_SUCCESS) {
						service.mBluetoothAdapter.disable();
						Thread.sleep(1 * 1000);
						service.mBluetoothAdapter.enable();
						Thread.sleep(3 * 1000);
						service.initialize();
						service.mBluetoothAdapter.startDiscovery();
						Thread.sleep(500);
						service.mBluetoothAdapter.cancelDiscovery();
					}
					service.connect(Keeper.getBindDeviceMacAddress(service
							.getApplicationContext()));
					Thread.sleep(10 * 1000);
					// Still no supported service after ten seconds, so observers are told the band
					// is disconnected before the next pass.
					if (!service.onFindSupportService) {
						service.bandDisConnect();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		// Clearing the field lets the disconnect callback or the receiver start a new thread.
		service.autoConnectThread = null;
	}

	public void stopTask() {
		stopTask = true;
	}
}
