/*
 * Host side, not the app: a blood-pressure meter ("BT-BPM V125") that advertises, accepts a GATT link and answers
 * the meter protocol's commands over Robolectric's Bluetooth shadows (set time, set user, "BT:n" record dump, remote
 * start), keeping per-user records in its memory.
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
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PulseMeter {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every command the app wrote, in order. */
    public final List<byte[]> written = new ArrayList<>();
    /** When set the meter takes commands but never answers. */
    public boolean silent = false;
    public int currentUser = -1;
    /** The last set-time command (0xA1) the meter took, or null. */
    public byte[] clock = null;

    private final int memoryType;
    private final int recordsPerUser;
    private final int baseYear;
    /** Per user: a ring of recordsPerUser slots and the count of records ever written to it. */
    private final List<byte[][]> slots = new ArrayList<>();
    private final int[] writes = new int[3];
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /**
     * memoryType 0..8 as the meter's header gives it; users and records per user follow from it.
     */
    public PulseMeter(String address, String name, int memoryType, int users, int recordsPerUser, int baseYear) {
        this.memoryType = memoryType;
        this.recordsPerUser = recordsPerUser;
        this.baseYear = baseYear;
        for (int i = 0; i < users; i++) {
            slots.add(new byte[recordsPerUser][]);
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** Stores a record; once a user's memory is full, the oldest slot is overwritten (ring). */
    public void addRecord(int user, byte[] record) {
        slots.get(user)[writes[user] % recordsPerUser] = record;
        writes[user]++;
    }

    private boolean full(int user) {
        return user < slots.size() && writes[user] >= recordsPerUser;
    }

    /** The header's index for a user: records stored, or when full the 1-based slot of the newest. */
    private int index(int user) {
        if (user >= slots.size()) {
            return 0;
        }
        return full(user) ? (writes[user] - 1) % recordsPerUser + 1 : writes[user];
    }

    /** One 8-byte memory record: BCD pressures, 12-hour clock with PM bit, year as offset from the base year. */
    public byte[] record(int year, int month, int day, int hour, int minute, int sys, int dia, int pulse, boolean ihb) {
        int h12 = hour % 12 == 0 ? 12 : hour % 12;
        return new byte[] {
                (byte) (((year - 2000 - baseYear) << 4) | month), (byte) day,
                (byte) ((hour >= 12 ? 0x80 : 0) | (ihb ? 0x20 : 0) | h12), (byte) minute,
                (byte) (((sys / 100) << 4) | (dia / 100)), (byte) ((((sys / 10) % 10) << 4) | (sys % 10)),
                (byte) ((((dia / 10) % 10) << 4) | (dia % 10)), (byte) pulse};
    }

    /** Sends one advertisement to every scan the phone runs. */
    public void advertise() {
        for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        }
    }

    /** The meter drops the link (switched off or out of range). */
    public void switchOff() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void attach(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notify);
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
                app.onDescriptorWrite(gt, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic c, int status) {
                byte[] command = c.getValue().clone();
                written.add(command);
                app.onCharacteristicWrite(gt, c, status);
                if (!silent) {
                    answer(command);
                }
            }
        });
        // the link comes up a moment after the phone asks for it
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(device.getAddress()));
    }

    private void answer(byte[] c) {
        String text = new String(c);
        if ((c[0] & 0xFF) == 0xA1 && c.length == 7) {
            clock = c.clone();
            send(new byte[] {0x66});
        } else if ((c[0] & 0xFF) == 0xA5) {
            currentUser = (c[1] & 0xFF) / 4 - 1;
            send(new byte[] {(byte) 0xA6});
        } else if ((c[0] & 0xFF) == 0xA9) {
            if (c[1] == 0) {
                for (int i = 0; i < slots.size(); i++) {
                    slots.set(i, new byte[recordsPerUser][]);
                    writes[i] = 0;
                }
            }
            send(new byte[] {0x59});
        } else if (text.startsWith("BT:") && !text.equals("BT:9")) {
            send(block(text.charAt(3) - '0'));
        }
    }

    /** User n's block of the record dump: user 0's carries the 16-byte header at 8..23. */
    private byte[] block(int user) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[8], 0, 8);
        if (user == 0) {
            byte[] header = new byte[16];
            header[1] = (byte) baseYear;
            header[7] = (byte) index(0);
            header[4] = (byte) index(1);
            header[5] = (byte) index(2);
            header[6] = (byte) ((full(0) ? 1 : 0) | (full(1) ? 2 : 0) | (full(2) ? 4 : 0));
            header[14] = (byte) memoryType;
            out.write(header, 0, 16);
            out.write(new byte[16], 0, 16);
        }
        for (byte[] r : slots.get(user)) {
            if (r == null) {
                r = new byte[8];
                Arrays.fill(r, (byte) 0xFF);
            }
            out.write(r, 0, 8);
        }
        out.write(new byte[] {0, 0, 0, 0, 0, 0, (byte) 0xF7, (byte) 0xF8}, 0, 8);
        return out.toByteArray();
    }

    private void send(byte[] data) {
        for (int i = 0; i < data.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(data, i, Math.min(data.length, i + 20));
            notify.setValue(chunk);
            app.onCharacteristicChanged(gatt, notify, chunk);
        }
    }
}
