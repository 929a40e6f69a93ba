package com.dramerel.aceband.sdk.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dialog.suota.data.Statics;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the band in its update mode, a GATT peer with the SUOTA service that takes the image
 * in blocks and answers on its status characteristic as the protocol asks.
 */
class SuotaPeer {
	final ByteArrayOutputStream image = new ByteArrayOutputStream();
	final List<Integer> patchLengths = new CopyOnWriteArrayList<Integer>();
	final List<Integer> memDevWrites = new CopyOnWriteArrayList<Integer>();
	int patchLength;
	int blockReceived;
	BluetoothGattCharacteristic status;

	SuotaPeer(final String mac) {
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(g -> attach(g, mac));
	}

	static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(Statics.SPOTA_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	static int intOf(byte[] v) {
		int n = 0;
		for (int i = v.length - 1; i >= 0; i--) {
			n = n << 8 | (v[i] & 0xff);
		}
		return n;
	}

	void attach(final BluetoothGatt gatt, final String mac) {
		BluetoothGattService service = new BluetoothGattService(Statics.SPOTA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
		for (UUID uuid : new UUID[] { Statics.SPOTA_MEM_DEV_UUID, Statics.SPOTA_GPIO_MAP_UUID, Statics.SPOTA_PATCH_LEN_UUID,
				Statics.SPOTA_PATCH_DATA_UUID }) {
			service.addCharacteristic(characteristic(uuid, write));
		}
		BluetoothGattCharacteristic memInfo = characteristic(Statics.SPOTA_MEM_INFO_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
		memInfo.setValue(new byte[] { 0x11, 0, 3, 0 });
		service.addCharacteristic(memInfo);
		status = characteristic(Statics.SPOTA_SERV_STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		service.addCharacteristic(status);
		shadowOf(gatt).addDiscoverableService(service);
		final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new ForwardingCallback(app) {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
				super.onCharacteristicWrite(g, c, s);
				byte[] v = c.getValue();
				UUID uuid = c.getUuid();
				if (uuid.equals(Statics.SPOTA_MEM_DEV_UUID)) {
					int value = intOf(v);
					memDevWrites.add(value);
					if (value >>> 24 == Statics.MEMORY_TYPE_SPI) {
						notifyStatus(app, g, Statics.SPOTAR_IMG_STARTED);
					} else if (value == Statics.END_SIGNAL) {
						notifyStatus(app, g, Statics.SPOTAR_CMP_OK);
					}
				} else if (uuid.equals(Statics.SPOTA_PATCH_LEN_UUID)) {
					patchLength = intOf(v);
					patchLengths.add(patchLength);
				} else if (uuid.equals(Statics.SPOTA_PATCH_DATA_UUID)) {
					image.write(v, 0, v.length);
					blockReceived += v.length;
					if (blockReceived == patchLength) {
						blockReceived = 0;
						notifyStatus(app, g, Statics.SPOTAR_CMP_OK);
					}
				}
			}
		});
		// the link comes up a moment after the app asked for it
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(gatt).notifyConnection(mac);
		}).start();
	}

	void notifyStatus(BluetoothGattCallback app, BluetoothGatt gatt, int value) {
		status.setValue(new byte[] { (byte) value });
		app.onCharacteristicChanged(gatt, status);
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
