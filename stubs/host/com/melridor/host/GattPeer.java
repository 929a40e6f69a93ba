/*
 * Host side, not the app: the common part of the band, watch and scale stand-ins - a device that accepts a GATT link
 * over Robolectric's Bluetooth shadows, offers one service, records what the app writes and answers it.
 */
package com.melridor.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class GattPeer {
    protected static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every value the app wrote to a characteristic, in order. */
    public final List<byte[]> written = new ArrayList<>();
    /** The characteristics whose notifications the app turned on, in order. */
    public final List<UUID> subscribed = new ArrayList<>();
    /** How many links the app has opened to this device. */
    public int connections = 0;
    /** When set the device takes writes but never answers. */
    public boolean silent = false;

    protected BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattService service;

    protected GattPeer(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** The device's service, built fresh for each link. */
    protected abstract BluetoothGattService buildService();

    /** Answers one write of the app to the characteristic {@code uuid}. */
    protected abstract void answer(UUID uuid, byte[] value);

    protected static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** Sends a notification of {@code value} on the characteristic {@code uuid}. */
    public void notify(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(uuid));
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
    }

    /** The device drops the link (switched off or out of range). */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void attach(BluetoothGatt g) {
        gatt = g;
        connections++;
        app = shadowOf(g).getGattCallback();
        service = buildService();
        shadowOf(g).addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            shadowOf(g).allowCharacteristicNotification(c);
        }
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gt, int status, int newState) {
                app.onConnectionStateChange(gt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gt, int status) {
                app.onServicesDiscovered(gt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor d, int status) {
                subscribed.add(d.getCharacteristic().getUuid());
                app.onDescriptorWrite(gt, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                written.add(value);
                app.onCharacteristicWrite(gt, c, status);
                if (!silent) {
                    answer(c.getUuid(), value);
                }
            }
        });
        // the link comes up a moment after the phone asks for it
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(device.getAddress()));
    }
}
