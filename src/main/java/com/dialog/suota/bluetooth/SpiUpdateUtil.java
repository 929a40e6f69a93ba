/*
 * Drives a firmware update of one Bluetooth LE device over the SPI path by tying broadcasts, a
 * connect task and a SuotaManager together. startUpdate stores the device, registers receivers for
 * the "BluetoothGattUpdate", "ProgressUpdate" and "ConnectionState" actions, then runs a
 * DeviceConnectTask that publishes the connected GATT into BluetoothGattSingleton. initMainScreen
 * queues info characteristics, builds a fresh manager around the firmware file and broadcasts step
 * 1, after which every GATT broadcast is handed to processStep. A disconnect before success starts
 * up to three reconnects, and success reboots the device, unregisters the receivers and reports to
 * the OtaCallback through the handler.
 */
package com.dialog.suota.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dialog.suota.BluetoothGattReceiver;
import com.dialog.suota.async.DeviceConnectTask;
import com.dialog.suota.data.File;
import com.dialog.suota.data.Statics;
import com.dramerel.aceband.ble.util.DebugUtil;
import com.dramerel.aceband.sdk.AceBandSDKManager;
import com.dramerel.aceband.sdk.OtaCallback;
import com.dramerel.aceband.sdk.service.AceBandService;

import java.io.IOException;

public class SpiUpdateUtil {

	final static String TAG = "SpiUpdateUtil";
	 BroadcastReceiver bluetoothGattReceiver;
	 BroadcastReceiver progressUpdateReceiver;
	 BroadcastReceiver connectionStateReceiver;
	/**
	 * The single shared instance, set in the constructor and read by the receivers; nothing here
	 * resets it, so later createSpiUpdateUtil calls return the first instance with its first
	 * context, path, handler and callback.
	 */
	static SpiUpdateUtil spiUpdateUtil;
	private Context mContext;
	private String filePath;
	public BluetoothManager bluetoothManager;
	DeviceConnectTask connectTask;
	/**
	 * Set on success so the disconnect caused by the reboot does not start a reconnect.
	 */
	private boolean isUpdateSuccess;
	/**
	 * Counts reconnect attempts since the last startUpdate.
	 */
	private int connectCount;
	Handler mHandler;
	OtaCallback otaCallback;
	
	/**
	 * The static field is assigned before the SuotaManager is built, so the manager is given this
	 * instance.
	 */
	private SpiUpdateUtil(Context mContext,String mfilePath,Handler mHandler, OtaCallback mCallback) {
		otaCallback = mCallback;
		this.mHandler = mHandler;
		spiUpdateUtil = this;
		this.mContext = mContext;
		this.filePath = mfilePath;
		bluetoothManager = new SuotaManager(mContext, spiUpdateUtil);
	}

	// 如果断开连接 再次连接,进行重新升级
	final void connectionStateChanged(int state) {
		// If the update hasn't succeeded and the device is now DISCONNECTED
		if ((isUpdateSuccess == false) && (state == BluetoothGatt.STATE_DISCONNECTED)) {
			Log.v(TAG, "device disconnected");

			// Closes the stale GATT before a new connection replaces it in the singleton.
			if (BluetoothGattSingleton.getGatt() != null) {
				BluetoothGattSingleton.getGatt().close();
			}

			if (bluetoothManager.isFinished() || bluetoothManager.getError()) {
			}

			// Worked example: disconnects seen with counts 0, 1 and 2 each reconnect, and the
			// fourth, with count 3, reports the error and stops.
			if (connectCount >= 3) {
				onUpdateError("try connect device more than 3 time connect fail");
				return;
			}

			connectTask =  new DeviceConnectTask(mContext, bluetoothManager.getDevice()) {
				@Override
				protected void onProgressUpdate(
						BluetoothGatt... gatt) {
					BluetoothGattSingleton.setGatt(gatt[0]);
				}

			};

			// Same connect task as in init, but flagged as a reconnect.
			connectTask.setReConnect(true);
			connectTask.execute();
			connectCount = connectCount + 1;
		}
	}
	
	public static SpiUpdateUtil createSpiUpdateUtil(Context mContext,String mfilePath,Handler mHandler, OtaCallback mCallback) {
		// Creation is locked on the class, and if an instance already exists the arguments are
		// ignored.
		synchronized (SpiUpdateUtil.class) {
			if (spiUpdateUtil == null) {
				spiUpdateUtil = new SpiUpdateUtil(mContext, mfilePath, mHandler, mCallback);
			}
		}
		return spiUpdateUtil;
	}
	
	public static SpiUpdateUtil getInstance() {
		return spiUpdateUtil;
	}

	private void initMainScreenItems() {
		Log.d(TAG, "initMainScreenItems");
		// Needs the GATT published by the connect task; if it holds no services, nothing is queued
		// before readNextCharacteristic runs.
		for (BluetoothGattService service : BluetoothGattSingleton.getGatt().getServices()) {
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				if (characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
					bluetoothManager.characteristicsQueue.add(characteristic);
				} else if (characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
					bluetoothManager.characteristicsQueue.add(characteristic);
				} else if (characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
					bluetoothManager.characteristicsQueue.add(characteristic);
				} else if (characteristic.getUuid().equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
					bluetoothManager.characteristicsQueue.add(characteristic);
				} else if (characteristic.getUuid().equals(Statics.SPOTA_MEM_INFO_UUID)) {
					// The memory info characteristic is kept in the singleton rather than queued
					// for reading.
					BluetoothGattSingleton.setSpotaMemInfoCharacteristic(characteristic);
				}
			}
		}
		bluetoothManager.readNextCharacteristic();
	}

	protected void init() {
		
		bluetoothGattReceiver = new BluetoothGattReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				bluetoothManager.processStep(intent);
			}

		};

		progressUpdateReceiver = new BluetoothGattReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				// The key is read exactly as "progess", so the sender must use that spelling, and
				// a missing extra reports 0.
				int progress = intent.getIntExtra("progess", 0);
				
				otaCallback.onProgress(progress);
			}
		};

		connectionStateReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				// A missing extra defaults to 0, which equals BluetoothGatt.STATE_DISCONNECTED, so
				// it is handled as a disconnect.
				int state = intent.getIntExtra("state", 0);
				spiUpdateUtil.connectionStateChanged(state);
			}
		};

		// Receivers are registered before the connect task runs so that its first broadcasts are
		// not missed.
		registerAppReceiver(bluetoothGattReceiver, "BluetoothGattUpdate");
		registerAppReceiver(progressUpdateReceiver, "ProgressUpdate");
		registerAppReceiver(connectionStateReceiver, "ConnectionState");

		 connectTask =  new DeviceConnectTask(mContext, bluetoothManager.getDevice()) {
			@Override
			protected void onProgressUpdate( BluetoothGatt... gatt) {
				BluetoothGattSingleton.setGatt(gatt[0]);
			}
		};
		connectTask.execute();
	}

	private void registerAppReceiver(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter(action);
		// From API 33 the receivers are registered as not exported, so these app-internal actions
		// are not received from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter);
		}
	}

	public void initMainScreen() {
		initMainScreenItems();
		BluetoothDevice bd = bluetoothManager.getDevice();
		// Only the device is carried over to the fresh manager; the info characteristics queued
		// above stay with the previous one.
		bluetoothManager = new SuotaManager(mContext, spiUpdateUtil);
		bluetoothManager.setDevice(bd);
		try {
			bluetoothManager.setFile(File.getByAbsoutFilePath(filePath));
			bluetoothManager.setSPIUpdateWayParams();
		} catch (IOException e) {
			e.printStackTrace();
			// On a file read failure the step 1 broadcast is never sent, so the update does not
			// start.
			onUpdateError("cannot read firmware file");
			return;
		}
		sendStartUpdate(); 
	}

	public void log(String msg) {
		DebugUtil.logBle(msg);
	}

	/**
	 * Worked example: value 0x00030010 gives 3 patches and 16 bytes, logged as ceil(16/4) = 4
	 * words; bits 8 to 15 are ignored.
	 */
	public void logMemInfoValue(int value) {
		// Number of patches
		int nbPatches = (value >> 16) & 0xFF;

		// Size of patches (in bytes)
		int patchLen = (int)(value & 0xFF);

		log("Patch Memory Info:\n\tNumber of patches = " + nbPatches + "\n\tSize of patches = " + (int)Math.ceil(patchLen/4.0) + " words (" + patchLen + " bytes)");
	}

	public void onDestroy() {
		Log.d(TAG, "ondestroy");
		bluetoothManager.disconnect();
		try{
			mContext.unregisterReceiver(bluetoothGattReceiver);
			mContext.unregisterReceiver(progressUpdateReceiver);
			mContext.unregisterReceiver(connectionStateReceiver);
		}catch(IllegalArgumentException er){
			er.printStackTrace();
		}
	
	}
	
	/**
	 * Posting to the handler runs the callback on the handler's thread, whichever thread reported
	 * the error.
	 */
	public void onUpdateError(final String error) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				otaCallback.onFailed(error);
			}
		});
	}
	
	public void onUpdateProgress(final int progress) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				otaCallback.onProgress(progress);
			}
		});
	}
	
	public void onUpdateSuccess() {
		// Timeline after success: reboot signal at 1 s, teardown and onSuccess 2 s later, and
		// reconnect of the bound device 10 s after the reboot signal; exceptions from the teardown
		// step are swallowed.
		isUpdateSuccess = true;
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				bluetoothManager.sendRebootSignal(); 
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
							try {
								onDestroy();
								otaCallback.onSuccess();
							} catch (Exception e) {
							}
					}
				},2000);
					mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						AceBandService.setAutoReConnect(true);
						AceBandSDKManager.getInstance().connectBindDevice();
					}
				},10000);
			}
		}, 1000);
		
	}

	public void sendStartUpdate() {
		Intent intent = new Intent();
		// Type 1 uses 240-byte blocks, any other type uses blocks of 1.
		int block_size = bluetoothManager.type == 1 ? 240 : 1;
		bluetoothManager.getFile().setFileBlockSize(block_size);
		intent.setAction("BluetoothGattUpdate");
		// Step 1 is received by bluetoothGattReceiver, which passes it to processStep to begin the
		// step sequence.
		intent.putExtra("step", 1);
		mContext.sendBroadcast(intent);
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				otaCallback.onStart("开始升级");
			}
		});

	}
	
	/**
	 * Resets the success flag and reconnect count for each run, and must follow
	 * createSpiUpdateUtil, since it uses the manager that call builds.
	 */
	public void startUpdate(BluetoothDevice bd) {
		isUpdateSuccess = false;
		connectCount = 0;
		bluetoothManager.setDevice(bd);
		init();
	}
}
