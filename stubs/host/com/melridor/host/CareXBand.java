/*
 * Host side, not the app: a MelriDor Care band of the RemoteConnection family - Care X (service 1a78, notify 1a79,
 * write 1a80), or with the other constructor the Care (1578) or Care X HR (1d78). It answers from what it holds:
 * a new pairing (0x01) with its pairing time and code (0x03), a known pairing with its firmware version (0x0E 01,
 * when one is set), the ping, the clock (0x09: 19), each setting packet (0x11: kept by its sub-command, 18), apply
 * (0x20: 33), the info items (0x15 and 0x0D 1/2/3: version, serial number, MAC as 0x0E), the info request (0x0F:
 * its battery level as a read, and after a record dump it drops the records sent and answers 16), the record dump
 * (0x07: one 0x08 frame per step, sleep and heart-rate record, then the count); it acknowledges each notification
 * frame (0x2C) with 0x2D and accepts each firmware-update request (0x34 id op ...) with 0x35 id 01 op 01.
 */
package com.melridor.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CareXBand extends GattPeer {
    public static final String SERVICE = "00001a78-2d2e-4546-494c-52554f594f47";
    public static final String NOTIFY = "00001a79-2d2e-4546-494c-52554f594f47";
    public static final String WRITE = "00001a80-2d2e-4546-494c-52554f594f47";

    /** The three bands of this family: advertised name and short UUIDs of service, notify and write. */
    public enum Model {
        CARE("MelriDor CARE", "1578", "1579", "1580"),
        CARE_X("MelriDor CAREX", "1a78", "1a79", "1a80"),
        CARE_X_HR("MelriDor CAREX HR", "1d78", "1d79", "1d80");

        final String name;
        final String service;
        final String notify;
        final String write;

        Model(String name, String service, String notify, String write) {
            this.name = name;
            this.service = full(service);
            this.notify = full(notify);
            this.write = full(write);
        }

        private static String full(String id) {
            return "0000" + id + "-2d2e-4546-494c-52554f594f47";
        }
    }

    public final Model model;
    /** The version the band reports when the link comes up; null reports none. */
    public String firmwareVersion = null;
    public String serialNumber = "CX0001";
    public int battery = 80;
    /** The pairing it keeps (time and four digits); none until it pairs. */
    public Integer pairTime = null;
    public String pairCode = null;
    /** The code it shows for a new pairing. */
    public String newPairCode = "2580";
    /** The clock as last set (local seconds), 0 before. */
    public volatile int clock = 0;
    /** The setting packets (0x11) it was sent, by sub-command; the last apply (0x20) count. */
    public final Map<Integer, byte[]> settings = new ConcurrentHashMap<>();
    public int applied = 0;
    /** Records it holds: {time, steps, distance, calories}, {time, sleep score}, {time, heart rate, SpO2}. */
    public final List<int[]> stepRecords = new ArrayList<>();
    public final List<int[]> sleepRecords = new ArrayList<>();
    public final List<int[]> heartRecords = new ArrayList<>();
    private boolean dumped = false;
    private byte sequence = 0;
    private boolean greeted = false;

    public CareXBand(String address) {
        this(address, Model.CARE_X);
    }

    public CareXBand(String address, Model model) {
        super(address, model.name);
        this.model = model;
    }

    /** Local seconds (the band's clock) of a moment. */
    public static int localTime(long millis) {
        TimeZone zone = TimeZone.getDefault();
        return (int) ((millis + zone.getOffset(millis)) / 1000);
    }

    @Override
    protected String advertisedService() {
        return model.service;
    }

    @Override
    protected BluetoothGattService buildService() {
        greeted = false;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(model.service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, model.notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, model.write, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return service;
    }

    /** The band restarts into its update mode, where it advertises as MTK (Care), MTK4 (Care X) or MTK5 (Care X HR). */
    public void updateMode() {
        org.robolectric.Shadows.shadowOf(device).setName(model == Model.CARE ? "MTK" : model == Model.CARE_X ? "MTK4" : "MTK5");
    }

    /** The shutter button on the band. */
    public void shutter() {
        notify(model.notify, new byte[] {54, 0, 1});
    }

    /** The find-phone button on the band. */
    public void findPhone() {
        notify(model.notify, new byte[] {54, 0, 2});
    }

    /** A battery message the band shows on the phone. */
    public void batteryMessage(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[2 + t.length];
        f[0] = 84;
        System.arraycopy(t, 0, f, 2, t.length);
        notify(model.notify, f);
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
        if (value.length == 0) {
            return;
        }
        int command = value[0] & 0xff;
        if (command == 0x2C) {
            notify(model.notify, new byte[] {0x2D});
        } else if (command == 0x34 && value.length >= 3) {
            notify(model.notify, new byte[] {0x35, value[1], 0x01, value[2], 0x01});
        } else if (!greeted && command == 0x01) {
            greeted = true;
            pairing(value);
        } else if (command == 0x09 && value.length >= 6) {
            clock = ByteBuffer.wrap(value, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            notify(model.notify, new byte[] {19});
        } else if (command == 0x11 && value.length >= 3) {
            settings.put(value[2] & 0xff, value.clone());
            notify(model.notify, new byte[] {18});
        } else if (command == 0x20) {
            applied++;
            notify(model.notify, new byte[] {33});
        } else if (command == 0x15 && firmwareVersion != null) {
            notify(model.notify, item(1, firmwareVersion.getBytes(StandardCharsets.UTF_8)));
        } else if (command == 0x0D && value.length >= 3) {
            info(value[2]);
        } else if (command == 0x0F) {
            read(model.notify, new byte[] {(byte) battery});
            if (dumped) {
                dumped = false;
                stepRecords.clear();
                sleepRecords.clear();
                heartRecords.clear();
                notify(model.notify, new byte[] {16});
            }
        } else if (command == 0x07) {
            dump();
        }
    }

    private void pairing(byte[] value) {
        if (value.length == 1) {
            // a new pairing: the band shows its code and gives it with the time
            pairTime = (int) (System.currentTimeMillis() / 1000);
            pairCode = newPairCode;
            byte[] f = new byte[10];
            f[0] = 0x03;
            ByteBuffer.wrap(f, 1, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(pairTime);
            for (int i = 0; i < 4; i++) f[5 + i] = (byte) (pairCode.charAt(i) - '0');
            f[9] = sequence;
            notify(model.notify, f);
            return;
        }
        if (value.length >= 10) {
            int time = ByteBuffer.wrap(value, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            String code = "" + value[6] + value[7] + value[8] + value[9];
            if (pairCode == null) {
                pairTime = time;
                pairCode = code;
            } else if (pairTime != time || !pairCode.equals(code)) {
                // not the phone it paired with
                notify(model.notify, new byte[] {23});
                return;
            }
        }
        if (firmwareVersion != null) {
            notify(model.notify, item(1, firmwareVersion.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private void info(int which) {
        if (which == 1 && firmwareVersion != null) {
            notify(model.notify, item(1, firmwareVersion.getBytes(StandardCharsets.UTF_8)));
        } else if (which == 2) {
            notify(model.notify, item(2, serialNumber.getBytes(StandardCharsets.UTF_8)));
        } else if (which == 3) {
            String[] parts = device.getAddress().split(":");
            byte[] mac = new byte[6];
            for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[5 - i], 16);
            notify(model.notify, item(3, mac));
        }
    }

    /** 0x0E, the sequence, the item, the length, the value. */
    private byte[] item(int which, byte[] data) {
        byte[] f = new byte[4 + data.length];
        f[0] = 0x0E;
        f[1] = sequence;
        f[2] = (byte) which;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        return f;
    }

    private void dump() {
        int count = 0;
        for (int[] r : new ArrayList<>(sleepRecords)) {
            notify(model.notify, record(3, r[0], 9, r[1]));
            count++;
        }
        for (int[] r : new ArrayList<>(stepRecords)) {
            notify(model.notify, record(4, r[0], 13, r[1], r[2], r[3]));
            count++;
        }
        for (int[] r : new ArrayList<>(heartRecords)) {
            notify(model.notify, record(11, r[0], 11, r[1], r[2]));
            count++;
        }
        dumped = true;
        byte[] total = new byte[7];
        total[0] = 0x08;
        total[1] = ++sequence;
        total[2] = 5;
        ByteBuffer.wrap(total, 3, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(count);
        notify(model.notify, total);
    }

    /** 0x08, the sequence, the type, the local time, then two-byte values. */
    private byte[] record(int type, int time, int length, int... values) {
        ByteBuffer f = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        f.put((byte) 0x08).put(++sequence).put((byte) type).putInt(time);
        for (int v : values) f.putShort((short) v);
        return f.array();
    }
}
