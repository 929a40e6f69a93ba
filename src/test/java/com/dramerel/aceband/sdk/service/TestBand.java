package com.dramerel.aceband.sdk.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Test helper: a GATT peer behind Robolectric's shadows that offers the band's service, records
 * what the app writes and answers each command byte with the frames a test gives it.
 */
class TestBand {
	final String mac;
	final List<byte[]> written = new java.util.concurrent.CopyOnWriteArrayList<byte[]>();
	final Map<Integer, List<byte[]>> answers = new HashMap<Integer, List<byte[]>>();
	final java.util.concurrent.ExecutorService radio = java.util.concurrent.Executors.newSingleThreadExecutor();
	BluetoothGatt gatt;
	BluetoothGattCallback app;
	BluetoothGattCharacteristic rx;

	TestBand(String mac) {
		this.mac = mac;
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setGattConnectionInterceptor(g -> attach(g));
	}

	/** Answers a command whose second byte is arg; takes precedence over answer(command). */
	void answerTo(int command, int arg, byte[]... frames) {
		answer(command * 256 + arg, frames);
	}

	void answer(int command, byte[]... frames) {
		List<byte[]> list = new ArrayList<byte[]>();
		for (byte[] f : frames) {
			list.add(f);
		}
		answers.put(command, list);
	}

	static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(AceBandGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	void attach(BluetoothGatt g) {
		gatt = g;
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(AceBandGattAttributes.BLE_SHIELD_SERVICE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic(AceBandGattAttributes.BLE_SHIELD_TX, BluetoothGattCharacteristic.PROPERTY_WRITE));
		rx = characteristic(AceBandGattAttributes.BLE_SHIELD_RX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
		service.addCharacteristic(rx);
		shadowOf(g).addDiscoverableService(service);
		app = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(new ForwardingCallback(app) {
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
				super.onCharacteristicWrite(gatt, c, status);
				byte[] value = c.getValue().clone();
				written.add(value);
				List<byte[]> frames = answers.get((value[0] & 0xff) * 256 + (value[1] & 0xff));
				if (frames == null) {
					frames = answers.get(value[0] & 0xff);
				}
				if (frames != null) {
					final List<byte[]> answer = frames;
					// like a band: the notifications come a little after the write, on another thread
					radio.execute(() -> {
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							return;
						}
						for (byte[] f : answer) {
							push(f);
						}
					});
				}
			}
		});
	}

	/** Sends a notification from the band on its RX characteristic. */
	synchronized void push(byte[] frame) {
		byte[] f = new byte[Math.max(20, frame.length)];
		System.arraycopy(frame, 0, f, 0, frame.length);
		rx.setValue(f);
		app.onCharacteristicChanged(gatt, rx);
	}

	byte[] lastWritten(int command) {
		for (int i = written.size() - 1; i >= 0; i--) {
			if (written.get(i)[0] == (byte) command) {
				return written.get(i);
			}
		}
		return null;
	}

	static byte[] frame(int... values) {
		byte[] f = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			f[i] = (byte) values[i];
		}
		return f;
	}

	/** Passes every GATT event on to the app's callback. */
	static class ForwardingCallback extends BluetoothGattCallback {
		final BluetoothGattCallback target;

		ForwardingCallback(BluetoothGattCallback target) {
			this.target = target;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			target.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			target.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			target.onCharacteristicRead(gatt, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			target.onCharacteristicWrite(gatt, c, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			target.onCharacteristicChanged(gatt, c);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			target.onDescriptorWrite(gatt, d, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			target.onReadRemoteRssi(gatt, rssi, status);
		}
	}
}
