package com.melridor.run.general.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Base for pairing screens. It keeps the screen on and listens for 820i device broadcasts only
 * while resumed. The static fields carry pairing data shared by subclasses.
 */
public class PairingActivity extends Activity {

	protected static byte pairingCommandCode = 0x00;
	protected static String pairingCode = "";
	protected static String pairingTime = "";
	protected static String pairingListener = "";
	protected static String firmwareVersion = "";
	
	StringBuilder statusBuffer = null;
	boolean busy = false;
	int connectionState = -1;
	
	private BroadcastReceiver deviceReceiver = new DeviceEventReceiver(this);
	
	private static IntentFilter createEventFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_820I");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_820i");
		
		return intentFilter;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and unregistered on every pause, so broadcasts arriving while
		// paused are missed.
		registerReceiver(deviceReceiver, createEventFilter());
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws IllegalArgumentException; it is
		// swallowed here.
		try {
			unregisterReceiver(deviceReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Hooks for subclasses; the default does nothing.
	 */
	protected void onPairingReset() {
	}
	protected void onPairingCancel() {
	}
	protected void onPairingStart() {

	}

	public void onBackClicked(View v) {
		onBackPressed();
	}

	/**
	 * The 820i's frames while pairing (0x00, the code, then its fields): 2 the watch (re)starts the
	 * pairing; 3 its pairing time (seconds, little-endian), the four digits it shows and the channel
	 * for the answer; 4 it accepted the code; 5 it ended the pairing; 14 item 1 its firmware version.
	 * A lost link ends the pairing.
	 */
	static class DeviceEventReceiver extends BroadcastReceiver {
		private final PairingActivity activity;

		DeviceEventReceiver(PairingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!"ACTION_DATA_AVAILABLE_820i".equals(intent.getAction())) {
				activity.onPairingCancel();
				return;
			}
			byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
			if (data == null || data.length < 2 || data[0] != 0) {
				return;
			}
			switch (data[1]) {
				case 2:
					activity.onPairingReset();
					break;
				case 3:
					if (data.length >= 11) {
						pairingTime = String.valueOf(ByteBuffer.wrap(data, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
						pairingCode = String.format(Locale.US, "%d%d%d%d", data[6], data[7], data[8], data[9]);
						pairingCommandCode = data[10];
						if (Searh820iDeviceActivity.scanResults != null && !Searh820iDeviceActivity.scanResults.isEmpty()) {
							pairingListener = Searh820iDeviceActivity.scanResults.get(0).getAddress();
						}
					}
					break;
				case 4:
					activity.onPairingStart();
					break;
				case 5:
					activity.onPairingCancel();
					break;
				case 14:
					if (data.length >= 5 && data[3] == 1 && data.length >= 5 + data[4]) {
						firmwareVersion = new String(data, 5, data[4], StandardCharsets.UTF_8);
					}
					break;
				default:
					break;
			}
		}
	}
}
