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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GattPeer {
    protected static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every value the app wrote to a characteristic, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    /** The characteristics whose notifications the app turned on, in order. */
    public final List<UUID> subscribed = new CopyOnWriteArrayList<>();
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

    /** Hands {@code value} to the app as the result of a read of the characteristic {@code uuid}. */
    public void read(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(uuid));
        c.setValue(value);
        app.onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS);
    }

    /** The app read the characteristic {@code uuid}; a device that serves reads answers with {@link #read}. */
    protected void onRead(UUID uuid) {
    }

    /** The service the device names in its advertisement; none by default. */
    protected String advertisedService() {
        return null;
    }

    /** Signal strength the phone sees in the device's advertisements. */
    public int rssi = -60;

    /**
     * Sends one advertisement (flags, its name, the advertised service) to every scan the phone runs: the adapter's
     * LE scans and the LE scanner's.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] record = advertisement();
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, record);
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback cb : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                // These results carry no scan record, so the flags and advertised service are
                // absent, unlike Android, which hands the advertisement with each result.
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
            }
        }
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x02, 0x01, 0x06}, 0, 3);
        byte[] name = device.getName() == null ? new byte[0] : device.getName().getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        if (advertisedService() != null) {
            UUID uuid = UUID.fromString(advertisedService());
            ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            b.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            out.write(17);
            out.write(0x07);
            out.write(b.array(), 0, 16);
        }
        return out.toByteArray();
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
            public void onCharacteristicRead(BluetoothGatt gt, BluetoothGattCharacteristic c, int status) {
                // A read of a device that does not override onRead gets no onCharacteristicRead
                // here, unlike Android, which reports every read to the callback.
                onRead(c.getUuid());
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
