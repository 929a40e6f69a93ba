/*
 * Host side, not the app: the common part of the GoWatch stand-ins (110i, X-PRO, 820i) - the activity protocol over
 * one write and one notify characteristic. Each command is a frame 00, the code, the sequence the phone gave, then its
 * fields; the answer is 00, the code plus one, the same sequence, an item and its little-endian fields, built from
 * the watch's own state: the run activities it holds (with laps and track points), its daily step records, its
 * firmware version, its serial number and the step goal the phone last sent. It advertises its service and acknowledges
 * each notification frame with 0x51.
 */
package com.melridor.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class GoWatch extends GattPeer {

    /** A run (or a lap of one): start time in GMT seconds, the watch's kind and its totals. */
    public static class Run {
        public int start;
        public int type;
        public int duration;
        public float distance;
        public float calories;
        public float speed;
        public int heartRate;
        public int steps;
        public final List<Run> laps = new ArrayList<>();
        /** Track points: latitude, longitude (degrees), time (s), speed (km/h), altitude (m); each stands for 3 NMEA records. */
        public final List<double[]> points = new ArrayList<>();
        public boolean synced;

        public Run(int start, int type, int duration, float distance) {
            this.start = start;
            this.type = type;
            this.duration = duration;
            this.distance = distance;
        }
    }

    /** A daily step record; time is the watch's local time in seconds. */
    public static class Steps {
        public final int steps, distance, calories, time;

        public Steps(int steps, int distance, int calories, int time) {
            this.steps = steps;
            this.distance = distance;
            this.calories = calories;
            this.time = time;
        }
    }

    public final String serviceUuid, notifyUuid, writeUuid;
    public String firmwareVersion;
    /** The serial number the watch gives for item 2 of the version request (none when null). */
    public String serialNumber;
    /** Bytes of the notification text still to come in later frames. */
    private int textLeft;
    public final List<Run> runs = new ArrayList<>();
    public final List<Steps> steps = new ArrayList<>();
    /** The daily step goal as the phone last sent it (0 until then). */
    public int stepGoal;
    /** Whether the phone started a transmission that it has not stopped yet. */
    public boolean transmitting;

    protected GoWatch(String address, String name, String shortService, String shortNotify, String shortWrite, String firmwareVersion) {
        super(address, name);
        serviceUuid = full(shortService);
        notifyUuid = full(shortNotify);
        writeUuid = full(shortWrite);
        this.firmwareVersion = firmwareVersion;
        serialNumber = "SN" + address.replace(":", "").substring(6);
    }

    private static String full(String shortUuid) {
        return "0000" + shortUuid + "-2d2e-4546-494c-52554f594f47";
    }

    /** The 33-byte summary record of a run (or lap) in the layout this model's sync service reads. */
    protected abstract byte[] record(Run run);

    @Override
    protected BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return service;
    }

    /** The watch advertises the service it serves. */
    @Override
    protected String advertisedService() {
        return serviceUuid;
    }

    /** The runs the phone has not marked as synced, in the order the watch lists them. */
    public List<Run> unsynced() {
        List<Run> list = new ArrayList<>();
        for (Run run : runs) {
            if (!run.synced) list.add(run);
        }
        return list;
    }

    private Run find(byte[] value) {
        int id = value.length >= 7 ? le(value, 3) : -1;
        for (Run run : runs) {
            if (run.start == id) return run;
        }
        return null;
    }

    protected static int le(byte[] value, int offset) {
        return ByteBuffer.wrap(value, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    protected void reply(byte code, byte seq, int item, byte[] fields) {
        byte[] frame = new byte[4 + fields.length];
        frame[1] = code;
        frame[2] = seq;
        frame[3] = (byte) item;
        System.arraycopy(fields, 0, frame, 4, fields.length);
        notify(notifyUuid, frame);
    }

    protected void replyCount(int code, byte seq, int count) {
        reply((byte) code, seq, 7, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(count).array());
    }

    protected void ack(int code, byte seq) {
        notify(notifyUuid, new byte[] {0, (byte) code, seq});
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
        if (textLeft > 0 || value.length >= 6 && (value[0] != 0 || value[1] == 0)) {
            // a notification frame: the first (packet byte, sequence 0 where a command has its code, kind, length in
            // two bytes, 0, text) or a later one (packet byte, text); the watch acknowledges each with 0x51
            textLeft = (textLeft > 0 ? textLeft : (value[3] & 0xff | (value[4] & 0xff) << 8) + 5) - (value.length - 1);
            new Handler(Looper.getMainLooper()).post(() -> notify(notifyUuid, new byte[] {0, 0x51}));
            return;
        }
        if (value.length < 3 || value[0] != 0) {
            return;
        }
        byte seq = value[2];
        switch (value[1] & 0xff) {
            case 0x12:
                ack(0x13, seq);
                break;
            case 13:
                if (value.length > 3 && (value[3] == 1 || value[3] == 2 && serialNumber != null)) {
                    byte[] text = (value[3] == 1 ? firmwareVersion : serialNumber).getBytes(StandardCharsets.UTF_8);
                    byte[] fields = new byte[1 + text.length];
                    fields[0] = (byte) text.length;
                    System.arraycopy(text, 0, fields, 1, text.length);
                    reply((byte) 14, seq, value[3], fields);
                }
                break;
            case 17:
                if (value.length >= 8 && value[3] == 3) {
                    stepGoal = le(value, 4);
                    ack(18, seq);
                }
                break;
            case 56:
                transmitting = true;
                ack(57, seq);
                break;
            case 62:
                transmitting = false;
                ack(63, seq);
                break;
            case 67:
                replyCount(68, seq, steps.size());
                break;
            case 69: {
                ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
                int from = in.getShort(3), count = in.getShort(5);
                for (int i = from; i < count && i < steps.size(); i++) {
                    Steps s = steps.get(i);
                    reply((byte) 70, seq, 4, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) i)
                            .putShort((short) s.steps).putShort((short) s.distance).putShort((short) s.calories).putInt(s.time).array());
                }
                replyCount(70, seq, steps.size());
                break;
            }
            case 73:
                // the phone holds the daily records: the watch lets them go
                steps.clear();
                ack(74, seq);
                break;
            case 48: {
                List<Run> list = unsynced();
                for (Run run : list) {
                    reply((byte) 49, seq, 6, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(run.start)
                            .put((byte) 0).put((byte) run.type).array());
                }
                replyCount(49, seq, list.size());
                break;
            }
            case 50: {
                Run run = find(value);
                if (run != null) reply((byte) 51, seq, 8, record(run));
                break;
            }
            case 52: {
                Run run = find(value);
                if (run != null) {
                    for (Run lap : run.laps) reply((byte) 53, seq, 10, record(lap));
                    replyCount(53, seq, run.laps.size());
                }
                break;
            }
            case 54: {
                Run run = find(value);
                if (run != null) replyCount(55, seq, run.points.size() * 3);
                break;
            }
            case 60: {
                Run run = find(value);
                if (run != null && value.length >= 15) {
                    int first = le(value, 7) / 3, last = le(value, 11) / 3;
                    for (int i = first; i <= last && i < run.points.size(); i++) {
                        reply((byte) 61, seq, 12, point(run.points.get(i)));
                    }
                    replyCount(61, seq, run.points.size() * 3);
                }
                break;
            }
            case 65: {
                Run run = find(value);
                if (run != null) {
                    run.synced = true;
                    ack(66, seq);
                }
                break;
            }
            default:
                other(value);
                break;
        }
    }

    /** A track point record: latitude, longitude (millionths of a degree), time, speed, altitude. */
    protected byte[] point(double[] p) {
        return pointBuffer(20, p).array();
    }

    protected static ByteBuffer pointBuffer(int size, double[] p) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt((int) Math.round(p[0] * 1E6))
                .putInt((int) Math.round(p[1] * 1E6)).putInt((int) p[2]).putFloat((float) p[3]).putFloat((float) p[4]);
    }

    /** Commands outside the activity protocol (pairing, EPO); none by default. */
    protected void other(byte[] value) {
    }

    /** Little-endian 33-byte record writer for the subclasses' layouts. */
    protected static ByteBuffer record33() {
        return ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN);
    }
}
