/*
 * Reacts to two broadcasts. Screen-on restarts AceBandService, whose onStartCommand reconnects if
 * needed. An adapter state change updates bluetoothEnable. When the adapter is off, the link is
 * torn down and any reconnect thread is stopped; when it is on, a reconnect thread starts if none
 * is running.
 */
package com.dramerel.aceband.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class BluetoothBroadcastReceiver extends BroadcastReceiver {

	private final AceBandService service;

	BluetoothBroadcastReceiver(AceBandService service) {
		this.service = service;

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
			context.startService(new Intent(context, AceBandService.class));
		} else {

			// With no adapter yet, the previous bluetoothEnable value is kept.
			if (service.mBluetoothAdapter != null) {
				service.bluetoothEnable = service.mBluetoothAdapter
						.isEnabled();
			}
			Log.w(AceBandService.TAG, "BluetoothBroadcastReceiver bluetoothEnable = " +service.bluetoothEnable);
			if (!service.bluetoothEnable) {
				service.disconnect();
				service.close();
				if (service.autoConnectThread != null) {
					service.autoConnectThread.stopTask();
				}
			} else {
				if (service.autoConnectThread == null) {
					service.autoConnectThread = new AutoConnectThread(
							service);
					service.autoConnectThread.start();
				}
			}
		}
	}
}
