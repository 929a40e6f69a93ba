/*
 * Runs a bound Android service that keeps one GATT connection to the band and passes every GATT
 * callback on to the observers registered with it. After a connect, service discovery looks for
 * the band's service and stores its TX and RX characteristics in characteristicMap. It then turns
 * on RX notifications and issues a first read. When the link drops, AutoConnectThread retries the
 * connection. BluetoothBroadcastReceiver tracks whether the adapter is on and restarts the service
 * when the screen turns on. These helpers share state with this class through its package-private
 * fields. initialize() must have found an adapter before connect, read, write or RSSI calls do
 * anything.
 */
package com.dramerel.aceband.sdk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dialog.suota.data.Statics;
import com.dramerel.aceband.ble.util.Debug;
import com.dramerel.aceband.ble.util.DebugUtil;
import com.dramerel.aceband.ble.util.Helper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi")
public class AceBandService extends Service implements BluetoothGattObserver {

	/**
	 * Also used as the log tag by BluetoothBroadcastReceiver.
	 */
	final static String TAG = AceBandService.class.getSimpleName();
	public final static UUID UUID_BLE_SHIELD_TX = UUID
			.fromString(AceBandGattAttributes.BLE_SHIELD_TX);
	public final static UUID UUID_BLE_SHIELD_RX = UUID
			.fromString(AceBandGattAttributes.BLE_SHIELD_RX);
	public final static UUID UUID_BLE_SHIELD_SERVICE = UUID
			.fromString(AceBandGattAttributes.BLE_SHIELD_SERVICE);

	public final static String ACTION_GATT_CONNECTED = "XIAOQU_ACEBAND_ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "XIAOQU_ACEBAND_ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "XIAOQU_ACEBAND_ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "XIAOQU_ACEBAND_ACTION_DATA_AVAILABLE";
	public final static String ACTION_GATT_RSSI = "XIAOQU_ACEBAND_ACTION_GATT_RSSI";

	public final static String EXTRA_DATA = "XIAOQU_ACEBAND_EXTRA_DATA";

	/**
	 * Filled by isContainAceBandGattService on each successful discovery, so entries keyed by the
	 * same UUID are replaced by the newest characteristic objects.
	 */
	public Map<UUID, BluetoothGattCharacteristic> characteristicMap = new HashMap<UUID, BluetoothGattCharacteristic>();

	BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	private BluetoothSocket mmSocket;

	/**
	 * Set and cleared only by onConnectionStateChange; onStartCommand reconnects only while it is
	 * false.
	 */
	boolean isConnected;
	/**
	 * Set true once discovery finds the band's service; AutoConnectThread resets it to false and
	 * keeps looping until it turns true again.
	 */
	boolean onFindSupportService;
	private List observerList = new ArrayList();
	private BluetoothBroadcastReceiver bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(
			this);
	/**
	 * Kept in step with the adapter by BluetoothBroadcastReceiver; when false, neither the
	 * disconnect callback nor onStartCommand tries to reconnect.
	 */
	boolean bluetoothEnable = true;

	private int reConnectCount;

	private final int MAXRECONNECTCOUNT = 3;
	private Handler mHandler = new Handler();

	/**
	 * Static, so it is shared by every instance; AutoConnectThread checks it on each loop pass,
	 * and initialize() sets it back to true.
	 */
	static boolean autoReConnect = true;
	/**
	 * Both places that start a thread first check this for null, and the thread sets it back to
	 * null when its loop ends.
	 */
	AutoConnectThread autoConnectThread;
	/**
	 * Starts at 0, which equals BluetoothGatt.GATT_SUCCESS, so before any discovery
	 * AutoConnectThread does not toggle the adapter.
	 */
	int disCoverServiceStatus;

	/**
	 * Returns false only for a null service; otherwise it records TX and RX, turns on RX
	 * notifications so band pushes arrive through onCharacteristicChanged, starts a read, and
	 * returns true.
	 */
	final boolean isContainAceBandGattService(BluetoothGattService gattService) {
		if (gattService == null)
			return false;
		BluetoothGattCharacteristic tx_characteristic = gattService
				.getCharacteristic(UUID_BLE_SHIELD_TX); // 写操作
		characteristicMap.put(tx_characteristic.getUuid(), tx_characteristic);

		BluetoothGattCharacteristic rx_charateristic = gattService
				.getCharacteristic(UUID_BLE_SHIELD_RX); // 通知接收
		characteristicMap.put(rx_charateristic.getUuid(), rx_charateristic);
		setCharacteristicNotification(rx_charateristic, true);
		readCharacteristic(rx_charateristic); // 读一下数据
		return true;
	}

	/**
	 * Turning this off ends the reconnect loop at its next check, but a later initialize() call
	 * turns it back on.
	 */
	public static void setAutoReConnect(boolean autoReConnect) {
		AceBandService.autoReConnect = autoReConnect;
	}

	/**
	 * Fans the event out to registered observers in registration order; an exception from one
	 * observer is caught and printed, and the observers after it in the list are skipped.
	 */
	@Override
	public void bandConnected() {
		try {
			Iterator iterator = observerList.iterator();
			while (iterator.hasNext()) {
				BluetoothGattObserver observer = (BluetoothGattObserver) iterator
						.next();
				observer.bandConnected();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reached from the disconnect callback, from onDestroy, and from AutoConnectThread when a
	 * retry finds no supported service.
	 */
	@Override
	public void bandDisConnect() {
		try {
			Iterator iterator = observerList.iterator();
			while (iterator.hasNext()) {
				BluetoothGattObserver observer = (BluetoothGattObserver) iterator
						.next();
				observer.bandDisConnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Carries band notifications; ParseBandPushData handles the pushed byte layouts.
	 */
	@Override
	public void bandOnCharacteristicChange(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		try {
			Iterator iterator = observerList.iterator();
			while (iterator.hasNext()) {
				BluetoothGattObserver observer = (BluetoothGattObserver) iterator
						.next();
				observer.bandOnCharacteristicChange(gatt, characteristic);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only reached for reads that finished with GATT_SUCCESS, because the GATT callback drops the
	 * others.
	 */
	@Override
	public void bandOnCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		try {

			Iterator iterator = observerList.iterator();
			while (iterator.hasNext()) {
				BluetoothGattObserver observer = (BluetoothGattObserver) iterator
						.next();
				observer.bandOnCharacteristicRead(gatt, characteristic, status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void bandOnCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		try {
			Iterator iterator = observerList.iterator();
			while (iterator.hasNext()) {
				BluetoothGattObserver observer = (BluetoothGattObserver) iterator
						.next();
				observer.bandOnCharacteristicWrite(gatt, characteristic, status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void bandOnReadRemoteRssi(int rssi, int status) {
		try {
			Iterator iterator = observerList.iterator();
			while (iterator.hasNext()) {
				BluetoothGattObserver observer = (BluetoothGattObserver) iterator
						.next();
				observer.bandOnReadRemoteRssi(rssi, status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void bandOnServicesDiscovered(BluetoothGatt gatt, int status) {
		try {
			Iterator iterator = observerList.iterator();
			while (iterator.hasNext()) {
				BluetoothGattObserver observer = (BluetoothGattObserver) iterator
						.next();
				observer.bandOnServicesDiscovered(gatt, status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The RFCOMM socket is closed only while a GATT object exists, and an IOException from it is
	 * ignored; once mBluetoothGatt is null, read, write and RSSI calls just log and return.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
			}
			mBluetoothGatt = null;
		}
	}

	/**
	 * Rejects a null address or one shorter than 12 characters; the colon-separated form has 17.
	 * An address that getRemoteDevice refuses throws, the exception is swallowed, device stays
	 * null and the method returns false.
	 */
	public boolean connect(final String address) {

		if ((this.mBluetoothAdapter == null) || (address == null)
				|| (address.length() < 12)) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		BluetoothDevice device = null;

		try {
			device = this.mBluetoothAdapter
					.getRemoteDevice(address);

			this.mmSocket = device
					.createRfcommSocketToServiceRecord(Statics.SPOTA_MEM_DEV_UUID);
		} catch (Exception e) {
		}

		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		Log.d(TAG, "Trying to create a new connection.");
		// autoConnect is false, so this is a direct connection attempt; the cache refresh right
		// after it clears cached services so that discovery reads the device's current table.
		this.mBluetoothGatt = device.connectGatt(this, false,
				this.mGattCallback);
		refreshDeviceCache();
		if (this.mBluetoothGatt != null) {
			this.mBluetoothGatt.connect();
		}
		// Stored even if connectGatt returned null; onStartCommand reuses it to reconnect, and
		// true means only that an attempt was started.
		this.mBluetoothDeviceAddress = address;
		return true;

	}

	public void disconnect() {
		if ((this.mBluetoothAdapter == null) || (this.mBluetoothGatt == null))
			Log.w(TAG, "BluetoothAdapter not initialized");
		else
			this.mBluetoothGatt.disconnect();
	}

	/**
	 * Null before a connection and after close(); otherwise null also when the device lacks the
	 * band's service.
	 */
	public BluetoothGattService getSupportedGattService() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getService(UUID_BLE_SHIELD_SERVICE);
	}

	public List getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	/**
	 * Besides looking up the adapter again, this turns automatic reconnect back on;
	 * AutoConnectThread calls it after switching the adapter off and on.
	 */
	public boolean initialize() {
		autoReConnect = true;
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
		if (this.mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bluetoothEnable = true;
		// Registers for adapter state changes and screen-on broadcasts before initialize(), so the
		// receiver reads mBluetoothAdapter only if it is already set.
		IntentFilter intentFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		registerReceiver(bluetoothBroadcastReceiver, intentFilter);
		initialize();
	}

	@Override
	public void onDestroy() {
		// Closes the link first, then unregisters the receiver, then tells observers the band is
		// disconnected.
		close();
		unregisterReceiver(bluetoothBroadcastReceiver);
		Debug.logBle("AceBandService onDestroy");
		bandDisConnect();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The receiver starts the service again on screen-on; if the adapter is on and the band is
		// not connected, the old link is torn down and the last address is dialled again. connect
		// returns false when no address was stored yet.
		if (bluetoothEnable && (!isConnected())) {
			disconnect();
			close();
			connect(mBluetoothDeviceAddress);
		}
		// 0 is Service.START_STICKY_COMPATIBILITY.
		return 0;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding drops the GATT link and releases its resources.
		disconnect();
		close();
		return super.onUnbind(intent);
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if ((mBluetoothAdapter == null || mBluetoothGatt == null)) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);

	}

	public void readRssi() {
		if ((this.mBluetoothAdapter == null) || (this.mBluetoothGatt == null))
			Log.w(TAG, "BluetoothAdapter not initialized");
		else
			this.mBluetoothGatt.readRemoteRssi();
	}

	// Calls the hidden BluetoothGatt.refresh() through reflection
	public boolean refreshDeviceCache() {
		// Returns the value that refresh() reports; returns false when there is no GATT object or
		// when the reflective call throws.
		if (mBluetoothGatt != null) {
			try {
				BluetoothGatt gatt = this.mBluetoothGatt;
				Method method = gatt.getClass()
						.getMethod("refresh");
				if (method != null) {
					boolean refreshed = ((Boolean) method
							.invoke(gatt)).booleanValue();
					return refreshed;
				}
			} catch (Exception e) {
				Log.i(TAG, "An exception occured while refreshing device");
			}
		}
		return false;

	}

	public void registerObserver(BluetoothGattObserver bluetoothGattObserver) {
		observerList.add(bluetoothGattObserver);
	}

	/**
	 * Sets notification locally, then writes the client characteristic configuration descriptor so
	 * the band starts sending notifications.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID
						.fromString(AceBandGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	public void unRegisterObserver(BluetoothGattObserver bluetoothGattObserver) {
		observerList.remove(bluetoothGattObserver);
	}

	/**
	 * The caller must set the characteristic's value first; the value is logged as hex, and the
	 * outcome comes back through onCharacteristicWrite to bandOnCharacteristicWrite.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if ((mBluetoothAdapter == null || mBluetoothGatt == null)) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		DebugUtil.LogI(TAG + "send to ble",
				Helper.bytesToHexString(characteristic.getValue()));
		mBluetoothGatt.writeCharacteristic(characteristic);

	}

	/**
	 * Turns Android GATT callbacks into the observer fan-out and drives the connect, discover, and
	 * reconnect sequence.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			DebugUtil.LogI(TAG + " response",
					Helper.bytesToHexString(characteristic.getValue()));
			bandOnCharacteristicChange(gatt, characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (BluetoothGatt.GATT_SUCCESS == status) {
				bandOnCharacteristicRead(gatt, characteristic, status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			bandOnCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt,
				int status, int newState) {

			// On connect, starts service discovery and then notifies observers. On disconnect, it
			// notifies observers and closes the GATT object. It starts a reconnect thread only if
			// auto-reconnect is on, the adapter is enabled and no thread is running.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG,
						"Attempting to start service discovery:"
								+ mBluetoothGatt.discoverServices());
				isConnected = true;
				bandConnected();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				isConnected = false;
				Log.i(TAG, "Disconnected from GATT server.");
				bandDisConnect();
				close();
				if (autoReConnect) {
					if (bluetoothEnable) {
						if (autoConnectThread == null) {
							autoConnectThread = new AutoConnectThread(
									AceBandService.this);
							autoConnectThread.start();
						}
					}
				}
			}

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				bandOnReadRemoteRssi(rssi, status);
			} else {
				Log.w(TAG, "onReadRemoteRssi received: " + status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Saved before the success check so that AutoConnectThread can see a failed discovery
			// and toggle the adapter.
			disCoverServiceStatus = status;
			Log.w(TAG, "onServicesDiscovered received: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Without the band's service the link is dropped; when the service is found,
				// onFindSupportService ends any reconnect loop and observers learn that discovery
				// succeeded.
				if (!isContainAceBandGattService(getSupportedGattService())) {
					disconnect();
					close();
				} else {
					onFindSupportService = true;
					bandOnServicesDiscovered(gatt, status);
				}
			}
		}

	};
	/**
	 * Created in the constructor because the binder keeps a reference to this instance.
	 */
	private final IBinder mBinder;

	public AceBandService() {
		mBinder = new LocalBinder(this);
	}

	/**
	 * Returned from onBind so that clients in the same process can call the service directly.
	 */
	public static class LocalBinder extends Binder {
		private final AceBandService service;

		LocalBinder(AceBandService service) {
			this.service = service;
		}

		public AceBandService getService() {
			return service;
		}
	}
}
