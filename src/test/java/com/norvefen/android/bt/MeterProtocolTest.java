/*
 * Checks a meter Bluetooth stack against a host-side PulseMeter that Robolectric's Bluetooth
 * shadows connect to. The tests cover scanning by device name, connecting a BtStateListener,
 * queuing commands on it, and parsing the frames that come back. Command and link callbacks are
 * turned into short strings in a single events list, and each test compares that list with the
 * expected one, usually after connect() has cleared it. Time moves only when idle() advances the
 * main looper, so replies and timeouts appear only after a long enough idle call. A few tests skip
 * the link and hand raw frames straight to a handler through message().
 */
package com.norvefen.android.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.melridor.host.PulseMeter;
import com.norvefen.android.bt.callback.CommandCallBackHandler;
import com.norvefen.android.bt.callback.WeightScaleCallBackHandler;
import com.norvefen.android.bt.command.RemoteStartCommand;
import com.norvefen.android.bt.command.UpdateTimestampCommand;
import com.norvefen.android.bt.handler.ScanCallBackHandler;
import com.norvefen.android.bt.manager.BtManager;
import com.norvefen.android.bt.response.SetCurrentUserCommand;
import com.norvefen.android.bt.response.UserRecordsResponse;
import com.norvefen.bloodpressure.RecordHeader;
import com.norvefen.bloodpressure.RecordList;
import com.norvefen.bloodpressure.TrackPoint;
import com.norvefen.header.bloodglucose.BgmHeader;
import com.norvefen.header.bloodglucose.BgmRecordList;
import com.norvefen.sensor.SensorReading;
import com.norvefen.status.StatusFrame;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The meter protocol's jobs, run over Robolectric's Bluetooth shadows against the host-side PulseMeter.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterProtocolTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Every connection and message here names this one device, except the second meter in the
     * malformed-frames test.
     */
    private static final BTInfo INFO = new BTInfo(ADDRESS);

    private Context context;
    private PulseMeter meter;
    /**
     * Shared by both handlers, so the order of entries reflects the order in which callbacks fired
     * across command and link events.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by the records callback so a test can inspect the parsed points once the event list has
     * said how many arrived.
     */
    private RecordList records;

    /** Records what the command callbacks report, as PulseConnectionManager's handler receives it. */
    private final CommandCallBackHandler commands = new CommandCallBackHandler() {
        // Each callback adds one label, and tests compare the label rather than the method name;
        // for example, onMaxRecordPerDateRefreshed is logged as remote start and
        // onFeatureCodeRefreshed as remote start timeout.
        @Override public void onUnhandledMessage(Message msg) { events.add("unhandled " + msg.what); }
        @Override public void onError(String errorMsg) { events.add("error " + errorMsg); }
        @Override public void onDeviceInfoRefreshed(BTInfo i) { events.add("time set " + i.getDeviceAddress()); }
        @Override public void onDeviceInfoFailed(BTInfo i) { events.add("time timeout"); }
        @Override public void onAckCommandResult(BTInfo i, int user) { events.add("user set " + user); }
        @Override public void onDeviceSetForSport(BTInfo i, int user) { events.add("user timeout " + user); }
        @Override public void onRemoteBpmRecordsReceived(BTInfo i, RecordHeader h, RecordList list) {
            records = list;
            events.add("records " + list.getPoints().size());
        }
        @Override public void onDeviceDataEnd(BTInfo i) { events.add("records timeout"); }
        @Override public void onMaxRecordPerDateRefreshed(BTInfo i, int code) { events.add("remote start " + code); }
        @Override public void onFeatureCodeRefreshed(BTInfo i, int code) { events.add("remote start timeout " + code); }
        @Override public void onBgmRecordsReceived(BTInfo i, BgmHeader h, BgmRecordList list) {
            StringBuilder sb = new StringBuilder("glucose");
            for (int n = 0; n < list.getRecords().size(); n++) {
                // Lists every record's timestamp in order, so the glucose test checks both decoded
                // times at once.
                sb.append(' ').append(list.getRecords().get(n).getTimestamp());
            }
            events.add(sb.toString());
        }
        // Logs only whether a frame object was produced, not its content.
        @Override public void onRecordPageStatus(BTInfo i, StatusFrame frame) { events.add("status " + (frame != null)); }
    };

    /** The link-state handler, as PulseConnectionManager gives it to the connection. */
    private final WeightScaleCallBackHandler link = new WeightScaleCallBackHandler() {
        // onScanStateChanged stands for a link change and onScanCompleted for a lost link;
        // linkFailureAndLossAreReportedApart tells the two apart by these labels.
        @Override public void onScanStateChanged(BTInfo i) { events.add("link changed " + i.getDeviceAddress()); }
        @Override public void onScanCompleted(BTInfo i) { events.add("link lost"); }
        @Override public void onWeightDataReceived(BTInfo i, SensorReading data) { events.add("weight " + (data != null)); }
        @Override public void onWeightScaleError(BTInfo i, String text) { events.add("weight error " + text); }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The shadow adapter is enabled before any scan or connection in the tests.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // memory type 3: two users of 48 records each; base year 2024
        meter = new PulseMeter(ADDRESS, "BT-BPM V125", 3, 2, 48, 24);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private BtStateListener connect() {
        BtStateListener connection = new BtStateListener(INFO, context);
        // Auto-connect is turned off and idle(0) lets the connection complete. Clearing events
        // afterwards keeps link events from connecting out of each test's expected list.
        connection.setAutoConnect(false);
        connection.setHandler(link);
        connection.connect();
        idle(0);
        assertTrue(connection.isConnected());
        events.clear();
        return connection;
    }

    private static Message message(int what, int arg1, byte[] data) {
        // arg2 is -1. The device and payload travel in the bundle under BTInfo and Data, the keys
        // the handlers under test take them from.
        Message msg = Message.obtain(null, what, arg1, -1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("BTInfo", INFO);
        bundle.putByteArray("Data", data);
        msg.setData(bundle);
        return msg;
    }

    @Test
    public void scanFindsTheMeterByNameAndReportsNoMatchOtherwise() {
        final List<String> scan = new ArrayList<>();
        ScanCallBackHandler handler = new ScanCallBackHandler() {
            @Override public void onDeviceFound(BTInfo info) { scan.add("found " + info.getDeviceAddress()); }
            @Override public void onScanNoMatch() { scan.add("no match"); }
            @Override public void onScanFinished() { scan.add("finished"); }
        };
        BtManager manager = BtManagerFactory.create();
        // The manager is reset and then given the context, handler and device names before each
        // scan starts.
        manager.reset();
        manager.setContext(context);
        manager.setHandler(handler);
        manager.setDeviceNames(new Vector<>(Arrays.asList("BT-BPM V125")));
        manager.restartScan();
        assertTrue(manager.isRunning());
        meter.advertise();
        // The meter advertises the matching name, and one idle delivers a single found event with
        // its address.
        idle(0);
        assertEquals(Arrays.asList("found " + ADDRESS), scan);
        manager.stop();

        scan.clear();
        manager.setDeviceNames(new Vector<>(Arrays.asList("Another meter")));
        manager.restartScan();
        meter.advertise();
        // With no matching name, the scan reports no match and then finished within ten seconds,
        // and the manager stops running.
        idle(10000);
        assertEquals(Arrays.asList("no match", "finished"), scan);
        assertFalse(manager.isRunning());
    }

    @Test
    public void setsTheMeterClock() {
        BtStateListener connection = connect();
        UpdateTimestampCommand command = new UpdateTimestampCommand();
        command.setHandler(commands);
        connection.sendCommand(command);
        idle(0);
        Calendar now = Calendar.getInstance();
        byte[] sent = meter.written.get(0);
        assertEquals(7, sent.length);
        assertEquals((byte) 0xA1, sent[0]);
        // Calendar.MONTH counts from 0, so March is 2 and goes out as 3. The year is sent as an
        // offset from 2000, so 2024 becomes 24.
        assertEquals(now.get(Calendar.YEAR) - 2000, sent[1]);
        assertEquals(now.get(Calendar.MONTH) + 1, sent[2]);
        assertEquals(Arrays.asList("time set " + ADDRESS), events);
    }

    @Test
    public void selectsTheMeterUser() {
        BtStateListener connection = connect();
        SetCurrentUserCommand command = new SetCurrentUserCommand(1);
        command.setHandler(commands);
        connection.sendCommand(command);
        idle(0);
        assertArrayEquals(new byte[] {(byte) 0xA5, 0x08}, meter.written.get(0));
        // The meter records the selection, and the event reports user 1.
        assertEquals(1, meter.currentUser);
        assertEquals(Arrays.asList("user set 1"), events);
    }

    @Test
    public void readsEveryUsersBloodPressureRecords() {
        // Two records go to user 0 and one to user 1, so the read must merge both users into a
        // single list.
        meter.addRecord(0, meter.record(2024, 3, 5, 14, 30, 128, 82, 71, false));
        meter.addRecord(0, meter.record(2024, 3, 6, 12, 5, 135, 88, 64, true));
        meter.addRecord(1, meter.record(2024, 2, 1, 0, 15, 118, 76, 60, false));
        BtStateListener connection = connect();
        UserRecordsResponse command = new UserRecordsResponse();
        command.setHandler(commands);
        connection.sendCommand(command);
        idle(2000);

        List<String> sent = new ArrayList<>();
        for (byte[] b : meter.written) {
            sent.add(new String(b));
        }
        // The meter receives three writes in this exact order, and a single callback reports all 3
        // records.
        assertEquals(Arrays.asList("BT:9", "BT:0", "BT:1"), sent);
        assertEquals(Arrays.asList("records 3"), events);
        // the last user's block is parsed first
        List<TrackPoint> points = records.getPoints();
        // User 1's February record comes first, then user 0's two records in the order they were
        // stored.
        assertPoint(points.get(0), "20240201", "00:15", 118, 76, 60, 0);
        assertPoint(points.get(1), "20240305", "14:30", 128, 82, 71, 0);
        assertPoint(points.get(2), "20240306", "12:05", 135, 88, 64, 1);
    }

    /**
     * TrackPoint's fields carry the blood-pressure values: speed holds systolic, heading
     * diastolic, status pulse and direction the irregular-beat flag.
     */
    private static void assertPoint(TrackPoint p, String date, String time, int sys, int dia, int pulse, int ihb) {
        assertEquals(date, p.getDate());
        assertEquals(time, p.getTime());
        assertEquals(sys, (int) p.getSpeed());
        assertEquals(dia, (int) p.getHeading());
        assertEquals(pulse, p.getStatus());
        assertEquals(ihb, p.getDirection());
    }

    @Test
    public void deletesTheMeterRecordsByRemoteStart() {
        meter.addRecord(0, meter.record(2024, 3, 5, 14, 30, 128, 82, 71, false));
        BtStateListener connection = connect();
        RemoteStartCommand delete = new RemoteStartCommand(0);
        delete.setHandler(commands);
        // Both commands are queued before any idle and run in order, so the read happens after the
        // delete and finds 0 records.
        connection.sendCommand(delete);
        UserRecordsResponse read = new UserRecordsResponse();
        read.setHandler(commands);
        connection.sendCommand(read);
        idle(2000);
        assertArrayEquals(new byte[] {(byte) 0xA9, 0}, meter.written.get(0));
        assertEquals(Arrays.asList("remote start 0", "records 0"), events);
    }

    @Test
    public void parsesAGlucoseRecordList() {
        // Sized for a 40-byte lead, two 6-byte records at offsets 40 and 46, and 8 trailing bytes:
        // 60 in all.
        byte[] frame = new byte[40 + 2 * 6 + 8];
        frame[8] = 0x01;           // glucose header
        frame[8 + 3] = 2;          // two records
        // 2024-03-05 08:07 AM, 2024-03-05 01:30 PM
        byte[][] rec = {{24, 0x38, 5, 7, 0, (byte) 180}, {(byte) (0x80 | 24), 0x31, 5, 30, 0, 100}};
        System.arraycopy(rec[0], 0, frame, 40, 6);
        System.arraycopy(rec[1], 0, frame, 46, 6);
        // Goes straight to the command handler as message 2001 with arg1 1001, with no link
        // involved.
        commands.handleMessage(message(2001, 1001, frame));
        // Timestamps print as year, month, day, hour and minute in two digits each, so 2403050807
        // is 2024-03-05 08:07.
        assertEquals(Arrays.asList("glucose 2403050807 2403051330"), events);
    }

    @Test
    public void parsesAWeightReading() {
        // 17 bytes is a complete reading; the malformed-frames test shows that 16 is rejected.
        byte[] reading = new byte[17];
        reading[6] = 0x02;
        reading[7] = (byte) 0xD0;   // 72.0
        link.handleMessage(message(2039, 1, reading));
        assertEquals(Arrays.asList("weight true"), events);
    }

    @Test
    public void parsesAStatusFrame() {
        // 32 bytes is a complete status frame; 31 is rejected in the malformed-frames test.
        byte[] frame = new byte[32];
        frame[0] = 0x02;
        frame[4] = (byte) 0xFF;
        frame[5] = (byte) 0xFF;
        commands.handleMessage(message(5003, 1, frame));
        assertEquals(Arrays.asList("status true"), events);
    }

    @Test
    public void aSilentMeterTimesEachCommandOutInTurn() {
        BtStateListener connection = connect();
        // A silent meter answers nothing, so every queued command can only end in its timeout.
        meter.silent = true;
        UpdateTimestampCommand time = new UpdateTimestampCommand();
        SetCurrentUserCommand user = new SetCurrentUserCommand(0);
        UserRecordsResponse read = new UserRecordsResponse();
        RemoteStartCommand delete = new RemoteStartCommand(0);
        time.setHandler(commands);
        user.setHandler(commands);
        read.setHandler(commands);
        delete.setHandler(commands);
        connection.sendCommand(time);
        connection.sendCommand(user);
        connection.sendCommand(read);
        connection.sendCommand(delete);
        idle(2900);
        // No command has timed out within the first 2900 ms.
        assertTrue(events.isEmpty());
        idle(3000 + 2000 + 22000 + 3000);
        // After 30 more seconds all four have timed out, and the events arrive in the order the
        // commands were queued.
        assertEquals(Arrays.asList("time timeout", "user timeout 0", "records timeout", "remote start timeout 0"),
                events);
    }

    @Test
    public void aFullMemoryIsReadOldestFirst() {
        for (int day = 1; day <= 50; day++) {
            // Month and day come from day / 28 and day % 28, so day 28 gives February 1. The pulse
            // is 60 + day, which tags each record.
            meter.addRecord(0, meter.record(2024, 1 + day / 28, 1 + day % 28, 9, 0, 120, 80, 60 + day, false));
        }
        BtStateListener connection = connect();
        UserRecordsResponse command = new UserRecordsResponse();
        command.setHandler(commands);
        connection.sendCommand(command);
        idle(2000);
        // With room for 48 per user, the two oldest records (pulses 61 and 62) are gone. The list
        // starts at pulse 63 (day 3) and runs in order up to 110.
        assertEquals(Arrays.asList("records 48"), events);
        List<TrackPoint> points = records.getPoints();
        for (int n = 0; n < 48; n++) {
            assertEquals(63 + n, points.get(n).getStatus());
        }
    }

    @Test
    public void malformedFramesRaiseTheParsersOwnErrors() {
        // a systolic value out of the meter's range
        meter.addRecord(0, meter.record(2024, 3, 5, 14, 30, 300, 82, 71, false));
        BtStateListener connection = connect();
        UserRecordsResponse command = new UserRecordsResponse();
        command.setHandler(commands);
        connection.sendCommand(command);
        idle(2000);
        assertEquals(1, events.size());
        // The parser's error text reaches onError, and it is the only event.
        assertTrue(events.get(0), events.get(0).startsWith("error SYS is not reasonable"));

        events.clear();
        // status frame one byte short, weight reading one byte short
        byte[] status = new byte[31];
        status[0] = 0x02;
        commands.handleMessage(message(5003, 1, status));
        link.handleMessage(message(2039, 1, new byte[16]));
        // Each short frame is refused with its own handler's message: the status frame through
        // onError, the weight reading through onWeightScaleError.
        assertEquals(Arrays.asList("error data null or data length error", "weight error data format error"), events);

        // a header whose base year lies outside 2011..2050
        new PulseMeter("00:11:22:33:44:66", "BT-BPM V125", 3, 2, 48, 5);
        // Unlike connect(), this connection keeps the default auto-connect setting.
        BtStateListener other = new BtStateListener(new BTInfo("00:11:22:33:44:66"), context);
        other.setHandler(link);
        other.connect();
        idle(0);
        // Drops the link events from connecting the second meter before the read.
        events.clear();
        UserRecordsResponse read = new UserRecordsResponse();
        read.setHandler(commands);
        other.sendCommand(read);
        idle(2000);
        assertEquals(Arrays.asList("error base year is not reasonable!"), events);
    }

    @Test
    public void linkFailureAndLossAreReportedApart() {
        BtStateListener failing = new BtStateListener(INFO, context);
        failing.setHandler(link);
        failing.connect();
        // The connection attempt reports failure together with the disconnected state.
        shadowOf(meter.device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE,
                BluetoothProfile.STATE_DISCONNECTED);
        idle(0);
        assertFalse(failing.isConnected());
        // The failure is reported as a link change, not as a lost link.
        assertEquals(Arrays.asList("link changed " + ADDRESS), events);

        // connect() clears the first half's events, so only the loss below is compared.
        BtStateListener connection = connect();
        // Switching the meter off after a good connection ends the link and is reported as a lost
        // link.
        meter.switchOff();
        idle(0);
        assertFalse(connection.isConnected());
        assertEquals(Arrays.asList("link lost"), events);
    }
}
