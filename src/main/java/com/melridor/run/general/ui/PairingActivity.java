package com.melridor.run.general.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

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
}
