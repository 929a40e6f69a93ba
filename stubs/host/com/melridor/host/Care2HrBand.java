/*
 * Host side, not the app: a MelriDor Care 2 HR band behind the band SDK - serial service 713d0000 (write 713d0003,
 * notify 713d0002). It answers each command (its first byte) a little after the write, on its own radio thread, with
 * a frame that starts with the same byte, built from what it holds: battery, firmware, wear state, IMEI, minutes of
 * steps and sleep, heart-rate samples; it keeps every setting it is sent, and pushes battery, heart rate, find-phone
 * and shutter events.
 */
package com.melridor.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Care2HrBand extends GattPeer {
    public static final String SERVICE = "713d0000-503e-4c75-ba94-3148f18d941e";
    public static final String RX = "713d0002-503e-4c75-ba94-3148f18d941e";
    public static final String TX = "713d0003-503e-4c75-ba94-3148f18d941e";
    /** The name it advertises (the pairing scan looks for "Care 2 HR" in it). */
    public static final String NAME = "MelriDor Care 2 HR";

    public int battery = 90;
    public boolean charging = false;
    public int firmwareMajor = 1;
    public int firmwareMinor = 7;
    public boolean worn = true;
    public String imei = "860012345678901";
    /** Today's distance and calories as the band's live report gives them. */
    public int distance = 0;
    public int calories = 0;
    /** Steps per minute, keyed by the minute's start in band time (local seconds, as the band keeps its clock). */
    public final Map<Integer, Integer> steps = new TreeMap<>();
    /** Sleep per minute, keyed like steps: stage (1 light, 2 deep) and the movement value. */
    public final Map<Integer, int[]> sleep = new TreeMap<>();
    /** Heart-rate samples (every 10 s), keyed by band time. */
    public final Map<Integer, Integer> heartRates = new TreeMap<>();
    /** The last frame of each setting command it was sent, by command byte; alarms and labels by alarm id. */
    public final Map<Integer, byte[]> settings = new ConcurrentHashMap<>();
    public final Map<Integer, byte[]> alarms = new ConcurrentHashMap<>();
    public final Map<Integer, String> alarmLabels = new ConcurrentHashMap<>();
    /** The band's clock as last set (band time when it was set), 0 before. */
    public volatile int clock = 0;
    private volatile long clockSetAt = 0;

    public final ExecutorService radio = Executors.newSingleThreadExecutor();

    public Care2HrBand(String address) {
        super(address, NAME);
    }

    /** Band time (local seconds) of a moment. */
    public static int bandTime(long millis) {
        return (int) (millis / 1000 + TimeZone.getDefault().getOffset(millis) / 1000);
    }

    /** The band's time now: its clock if it was set, else the phone's. */
    public int now() {
        return clock != 0 ? clock + (int) ((System.currentTimeMillis() - clockSetAt) / 1000) : bandTime(System.currentTimeMillis());
    }

    /** Records a minute of steps (band time of the minute). */
    public void addSteps(int minute, int count) {
        synchronized (steps) {
            steps.put(minute - minute % 60, count);
        }
    }

    /** Records a minute of sleep: stage 1 light, 2 deep; value is the movement level (a multiple of 4 below 256). */
    public void addSleep(int minute, int stage, int value) {
        synchronized (sleep) {
            sleep.put(minute - minute % 60, new int[] {stage, value});
        }
    }

    /** Records a heart-rate sample (band time, a multiple of 10 s). */
    public void addHeartRate(int time, int bpm) {
        synchronized (heartRates) {
            heartRates.put(time - time % 10, bpm);
        }
    }

    /** The target steps it was last sent, or -1. */
    public int targetSteps() {
        byte[] f = settings.get(0x1a);
        return f == null ? -1 : le(f, 1, 4);
    }

    @Override
    protected String advertisedService() {
        return SERVICE;
    }

    @Override
    protected BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, TX, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        return service;
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
        if (value.length == 0 || !uuid.equals(UUID.fromString(TX))) {
            return;
        }
        final List<byte[]> frames = reply(value);
        if (frames.isEmpty()) {
            return;
        }
        // like a band: the notifications come a little after the write, on another thread
        radio.execute(() -> {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
            for (byte[] f : frames) {
                push(f);
            }
        });
    }

    /** Sends a notification from the band (padded to 20 bytes as the band sends them). */
    public synchronized void push(byte[] frame) {
        byte[] f = new byte[Math.max(20, frame.length)];
        System.arraycopy(frame, 0, f, 0, frame.length);
        notify(RX, f);
    }

    public void pushBattery() {
        push(new byte[] {0x0b, (byte) battery});
    }

    /** The band measured a heart rate now. */
    public void pushHeartRate(int bpm) {
        byte[] f = new byte[6];
        f[0] = 0x14;
        putLe(f, 1, now());
        f[5] = (byte) bpm;
        push(f);
    }

    public void findPhone() {
        push(new byte[] {0x06, 0x01});
    }

    public void shutter() {
        push(new byte[] {0x06, 0x02});
    }

    private List<byte[]> reply(byte[] c) {
        List<byte[]> out = new ArrayList<>();
        int command = c[0] & 0xff;
        switch (command) {
            case 0x01: // the clock
                clock = le(c, 1, 4);
                clockSetAt = System.currentTimeMillis();
                out.add(new byte[] {0x01});
                break;
            case 0x03: { // today's live totals
                byte[] f = new byte[20];
                f[0] = 0x03;
                int day = now() - now() % 86400;
                putLe(f, 1, now());
                putLe(f, 5, stepsBetween(day, day + 86400));
                putLe(f, 9, distance);
                putLe(f, 13, calories);
                int minutes = sleepBetween(day, day + 86400).size();
                f[17] = (byte) minutes;
                f[18] = (byte) (minutes >> 8);
                out.add(f);
                break;
            }
            case 0x0b:
                out.add(new byte[] {0x0b, (byte) battery, (byte) (charging ? 1 : 0)});
                break;
            case 0x0c:
                out.add(new byte[] {0x0c, (byte) firmwareMajor, (byte) firmwareMinor, (byte) (worn ? 1 : 0)});
                break;
            case 0x1f: {
                byte[] text = imei.getBytes(StandardCharsets.US_ASCII);
                byte[] f = new byte[text.length + 2];
                f[0] = 0x1f;
                System.arraycopy(text, 0, f, 1, text.length);
                out.add(f);
                break;
            }
            case 0x0f: { // which of the last days hold records: bit n = n days back
                byte[] f = new byte[3];
                f[0] = 0x0f;
                int today = now() - now() % 86400;
                for (int n = 0; n < 16; n++) {
                    int day = today - n * 86400;
                    if (stepsBetween(day, day + 86400) > 0 || !sleepBetween(day, day + 86400).isEmpty()
                            || !stepMinutes(day, day + 86400).isEmpty()) {
                        f[1 + n / 8] |= (byte) (1 << (n % 8));
                    }
                }
                out.add(f);
                break;
            }
            case 0x10: // the quarter-hour packets of day c[1] back, the 23:45 one last
                out.addAll(dayPackets(c[1] & 0xff));
                break;
            case 0x16: // the heart-rate samples of day c[1] back
                out.addAll(heartPackets(c[1] & 0xff));
                break;
            case 0x0d:
                alarms.put(c[1] & 0xff, c.clone());
                out.add(new byte[] {0x0d});
                break;
            case 0x1c:
                alarmLabels.put(c[1] & 0xff, new String(c, 2, c.length - 2, StandardCharsets.UTF_8).replace("\0", ""));
                out.add(new byte[] {0x1c});
                break;
            case 0x02: case 0x04: case 0x05: case 0x07: case 0x08: case 0x09: case 0x0e: case 0x12: case 0x14:
            case 0x15: case 0x19: case 0x1a: case 0x1b: case 0x1d: case 0x1e: case 0x20: case 0x21: case 0x22:
                settings.put(command, c.clone());
                out.add(new byte[] {c[0]});
                break;
            default:
                break;
        }
        return out;
    }

    private List<byte[]> dayPackets(int back) {
        List<byte[]> out = new ArrayList<>();
        int today = now() - now() % 86400;
        int day = today - back * 86400;
        for (int slot = day; slot < day + 86400; slot += 15 * 60) {
            boolean last = slot == day + 86400 - 15 * 60;
            Map<Integer, int[]> sleeping = sleepBetween(slot, slot + 900);
            if (!sleeping.isEmpty()) {
                byte[] f = packet(0x11, slot);
                for (Map.Entry<Integer, int[]> e : sleeping.entrySet()) {
                    int[] s = e.getValue();
                    f[5 + (e.getKey() - slot) / 60] = (byte) ((s[0] << 6) | (s[1] / 4 & 0x3f));
                }
                out.add(f);
            }
            Map<Integer, Integer> walked = stepMinutes(slot, slot + 900);
            if (!walked.isEmpty() || last) {
                byte[] f = packet(0x10, slot);
                for (Map.Entry<Integer, Integer> e : walked.entrySet()) {
                    f[5 + (e.getKey() - slot) / 60] = (byte) (int) e.getValue();
                }
                out.add(f);
            }
        }
        return out;
    }

    private List<byte[]> heartPackets(int back) {
        List<byte[]> out = new ArrayList<>();
        int today = now() - now() % 86400;
        int day = today - back * 86400;
        // two minutes a packet: 6 samples of the first minute, then 6 of the second
        TreeMap<Integer, byte[]> items = new TreeMap<>();
        synchronized (heartRates) {
            for (Map.Entry<Integer, Integer> e : heartRates.entrySet()) {
                int t = e.getKey();
                if (t < day || t >= day + 86400) continue;
                int start = t - (t - day) % 120;
                byte[] f = items.get(start);
                if (f == null) {
                    f = new byte[20];
                    f[0] = 0x16;
                    f[1] = (byte) 0xa0;
                    putLe(f, 2, start);
                    items.put(start, f);
                }
                f[8 + (t - start) / 10] = (byte) (int) e.getValue();
            }
        }
        if (items.isEmpty()) {
            out.add(new byte[] {0x16, (byte) 0xff});
            return out;
        }
        byte[] header = new byte[8];
        header[0] = 0x16;
        header[1] = (byte) 0xf0;
        putLe(header, 2, day);
        header[6] = 1; // one group
        out.add(header);
        byte[] group = new byte[9];
        group[0] = 0x16;
        group[1] = (byte) 0xaa;
        group[7] = (byte) items.size();
        group[8] = (byte) (items.size() >> 8);
        out.add(group);
        out.addAll(items.values());
        return out;
    }

    private static byte[] packet(int command, int time) {
        byte[] f = new byte[20];
        f[0] = (byte) command;
        putLe(f, 1, time);
        return f;
    }

    private Map<Integer, Integer> stepMinutes(int from, int to) {
        Map<Integer, Integer> found = new TreeMap<>();
        synchronized (steps) {
            for (Map.Entry<Integer, Integer> e : steps.entrySet()) {
                if (e.getKey() >= from && e.getKey() < to) found.put(e.getKey(), e.getValue());
            }
        }
        return found;
    }

    private int stepsBetween(int from, int to) {
        int total = 0;
        for (int n : stepMinutes(from, to).values()) total += n;
        return total;
    }

    private Map<Integer, int[]> sleepBetween(int from, int to) {
        Map<Integer, int[]> found = new TreeMap<>();
        synchronized (sleep) {
            for (Map.Entry<Integer, int[]> e : sleep.entrySet()) {
                if (e.getKey() >= from && e.getKey() < to) found.put(e.getKey(), e.getValue());
            }
        }
        return found;
    }

    private static int le(byte[] f, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (f[at + i] & 0xff);
        return v;
    }

    private static void putLe(byte[] f, int at, int v) {
        for (int i = 0; i < 4; i++) f[at + i] = (byte) (v >> (8 * i));
    }
}
