/*
 * Host side, not the app: a MelriDor Fit scale - one characteristic (2a06 in service 1802) that takes the app's
 * commands and sends its replies one byte per notification; or with the other constructor the Fit Plus (fff4 in
 * fff0), which hands its latest weight over as a read. The Fit answers from what it holds: the link greeting 'c'
 * and each user setting 'u' (kept per user slot 1..4) with 'a', the record request 'r' (user, block) with the
 * block's weight record 'd' 'w' or the end mark, the clear request 'x' by dropping that user's records and 'a'.
 */
package com.melridor.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FitScale extends GattPeer {
    public static final String SERVICE = "00001802-0000-1000-8000-00805f9b34fb";
    public static final String ALERT = "00002a06-0000-1000-8000-00805f9b34fb";
    public static final String PLUS_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String PLUS_DATA = "0000fff4-0000-1000-8000-00805f9b34fb";

    public final boolean plus;
    /** The user settings it was sent ('u' frames), by user slot. */
    public final Map<Integer, byte[]> users = new HashMap<>();
    /** Weight records per user slot: {seconds (UTC), weight in tenths of a kilogram}. */
    public final Map<Integer, List<long[]>> records = new HashMap<>();

    public FitScale(String address) {
        this(address, false);
    }

    /** plus: a Fit Plus ("Electronic Scale"), else a Fit ("MELRIDOR Fit S100"). */
    public FitScale(String address, boolean plus) {
        super(address, plus ? "Electronic Scale" : "MELRIDOR Fit S100");
        this.plus = plus;
    }

    /** Stores a weighing of the user slot (1..4). */
    public void addWeight(int user, long millis, float kilograms) {
        records.computeIfAbsent(user, u -> new ArrayList<>()).add(new long[] {millis / 1000, Math.round(kilograms * 10)});
    }

    @Override
    protected String advertisedService() {
        return plus ? PLUS_SERVICE : SERVICE;
    }

    @Override
    protected BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(advertisedService()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, plus ? PLUS_DATA : ALERT, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        return service;
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
        if (value.length == 0) {
            return;
        }
        if (plus) {
            if (value[0] == 'c') {
                onRead(uuid);
            }
            return;
        }
        switch (value[0]) {
            case 'c':
                reply((byte) 'a', (byte) 0, (byte) 0, (byte) 0);
                break;
            case 'u':
                if (value.length >= 5) {
                    users.put((int) value[1], value.clone());
                    reply((byte) 'a', value[1], (byte) 0, (byte) 0);
                }
                break;
            case 'r':
                if (value.length >= 3) {
                    reply(record(value[1], value[2]));
                }
                break;
            case 'x':
                if (value.length >= 2) {
                    records.remove((int) value[1]);
                    reply((byte) 'a', value[1], (byte) 0, (byte) 0);
                }
                break;
            default:
                break;
        }
    }

    /** 'd' 'w', 0, the user, the record number, the time (seconds, little-endian), the weight as four digits. */
    private byte[] record(int user, int block) {
        List<long[]> held = records.getOrDefault(user, new ArrayList<>());
        byte[] f = new byte[14];
        f[0] = 'd';
        f[1] = 'w';
        f[3] = (byte) user;
        f[4] = (byte) block;
        f[5] = (byte) (block >> 8);
        if (block < 1 || block > held.size()) {
            for (int i = 10; i < 14; i++) f[i] = (byte) 0xFF;
            return f;
        }
        long[] r = held.get(block - 1);
        for (int i = 0; i < 4; i++) f[6 + i] = (byte) (r[0] >> (8 * i));
        System.arraycopy(String.format("%04d", r[1]).getBytes(StandardCharsets.US_ASCII), 0, f, 10, 4);
        return f;
    }

    /** The Fit Plus hands over its latest weighing (tenths of a kilogram at bytes 4 and 5), or zero. */
    @Override
    protected void onRead(UUID uuid) {
        if (!plus) {
            return;
        }
        long latest = 0;
        for (List<long[]> held : records.values()) {
            for (long[] r : held) latest = r[1];
        }
        byte[] f = new byte[16];
        f[4] = (byte) (latest >> 8);
        f[5] = (byte) latest;
        read(PLUS_DATA, f);
    }

    /** Sends a reply the way the scale does: one notification per byte. */
    public void reply(byte... bytes) {
        for (byte b : bytes) {
            notify(ALERT, new byte[] {b});
        }
    }
}
