/*
 * Robolectric tests that drive the shared Bluetooth connection objects against simulated devices
 * (LegacyWatch, CareOneBand, FitScale) and check what each connection writes, stores and
 * broadcasts. Each test builds its device and then calls connect. connect records the connection
 * in used, sets it up and runs the main looper so the callbacks the connection queued complete,
 * and tearDown later undoes every recorded connection. A receiver registered in setUp collects the
 * three broadcast actions the tests inspect, and broadcasts(action) filters them. Resends and
 * other timed behaviour are reached by advancing the main looper's clock.
 */
package com.melridor.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.melridor.bluetooth.ble.connection.base.ConnectionTypes;
import com.melridor.bluetooth.ble.connection.data.CareOneProfiles;
import com.melridor.bluetooth.ble.connection.data.FitDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch790DeviceConfig;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.BinaryPayload;
import com.melridor.health.DeviceRecord;
import com.melridor.host.CareOneBand;
import com.melridor.host.FitScale;
import com.melridor.host.LegacyWatch;
import com.melridor.service.DeviceTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the connections rest on: service setup, the Care One status reply, the frame queue, Fit reassembly. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

    /**
     * Set in setUp to Robolectric's application; handed to each connection and used to register
     * the broadcast receiver.
     */
    private Application context;
    /**
     * Connections touched by the current test, in order; tearDown walks this list. The connections
     * are static fields shared by every test, so anything left set up would carry into the next
     * test.
     */
    private final List<ConnectionTypes> used = new ArrayList<>();
    /**
     * Every intent the setUp receiver gets, in arrival order, across all three actions.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        WatchConnectionTest.allowLaunchIntent(context);
        AlarmScheduler.setAppContext(context);
        // Only these three actions are recorded; the receiver is registered before any test
        // connects, so no broadcast from a connection is missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DISCOVER_SERVICE_FAILED_790");
        filter.addAction("ACTION_DATA_AVAILABLE_FIT");
        filter.addAction("ACTION_DISCONNECT_FIT");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Each connection is uninitialised and then loses its context, undoing what connect set.
        for (ConnectionTypes connection : used) {
            connection.uninit();
            connection.setAppContext(null);
        }
    }

    private void connect(ConnectionTypes connection, String mac) {
        // Recorded first, so tearDown still cleans up a connection whose later setup steps throw.
        used.add(connection);
        connection.setAppContext(context);
        connection.init2();
        connection.setMacAddress(mac, null);
        connection.connectDevice2(false, true);
        // Runs the callbacks the connect steps posted to the main looper, so on return the test
        // sees the finished connection or its failure.
        idle();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; delayed tasks wait until the clock is
        // advanced with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        // A new list in recording order; empty, never null, when no intent with that action
        // arrived.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void aCharacteristicThatCannotNotifyFailsServiceSetupAfterTheRetries() {
        LegacyWatch watch = new LegacyWatch("C0:11:22:33:44:91");
        // The status characteristic offers reading only, so it cannot be subscribed to.
        watch.statusProperties = BluetoothGattCharacteristic.PROPERTY_READ;
        connect(Watch790DeviceConfig.info, "C0:11:22:33:44:91");
        assertFalse(Watch790DeviceConfig.info.isConnected());
        // Exactly one failure broadcast after the retries, not one per attempt.
        assertEquals(1, broadcasts("ACTION_DISCOVER_SERVICE_FAILED_790").size());
        assertFalse(watch.subscribed.contains(java.util.UUID.fromString(LegacyWatch.STATUS)));
    }

    @Test
    public void careOneStatusReportStoresFirmwareAndBatteryThenSendsTheTimeOnce() throws Exception {
        // A stored record for the band's name and address, with empty JSON details, gives the
        // status reply a row to update.
        DeviceTestHost.storeDevice(context, "MelriDor_CAREONE", "C0:11:22:33:44:15", "{}");
        CareOneBand band = new CareOneBand("C0:11:22:33:44:15");
        connect(CareOneProfiles.profile, "C0:11:22:33:44:15");
        assertTrue(CareOneProfiles.profile.isConnected());
        // Both notify characteristics are subscribed, NOTIFY first.
        assertEquals(Arrays.asList(java.util.UUID.fromString(CareOneBand.NOTIFY),
                java.util.UUID.fromString(CareOneBand.SECOND_NOTIFY)), band.subscribed);

        DeviceRecord stored = MelridorUtils.getDatabase(context).getDeviceInfo("MelriDor_CAREONE");
        assertEquals("12", new JSONObject(stored.getDetails()).getString("firmwareVersion"));
        assertEquals("87", stored.getLastBatteryInfo());
        // The last write after connecting starts 0x03 0x01, which the test takes as the time being
        // sent.
        byte[] time = band.written.get(band.written.size() - 1);
        assertEquals(0x03, time[0]);
        assertEquals(0x01, time[1]);
        int writes = band.written.size();

        // Another notification on NOTIFY must not trigger a second write: the count taken just
        // before stays unchanged.
        band.notify(CareOneBand.NOTIFY, new byte[] {0x02, 0x01, 0, 0, 13, 0, 0, 50});
        assertEquals(writes, band.written.size());
    }

    @Test
    public void theCareOneIdleAlertCarriesItsDaysAsTheAlarmsDo() {
        CareOneBand band = new CareOneBand("C0:11:22:33:44:17");
        connect(CareOneProfiles.profile, "C0:11:22:33:44:17");
        // enabled, Sunday and Monday only (idleRepeatDays 96): Sunday is the top bit, the enabled flag the lowest
        CareOneCommand.sendSchedule(DeviceContract.DeviceModel.MelriDorCareOne, 1, MelridorUtils.toRepeatBits(96),
                (short) 540, (short) 1020, (short) 30);
        idle();
        // Index 1 of the written schedule must hold 0x20, and index 8 must hold the day byte 0x83
        // built from toRepeatBits(96).
        byte[] schedule = band.written.get(band.written.size() - 1);
        assertEquals(0x20, schedule[1]);
        assertEquals((byte) 0x83, schedule[8]);
    }

    @Test
    public void anUnacknowledgedFrameIsSentThreeTimesMoreThenTheQueueIsDropped() {
        CareOneBand band = new CareOneBand("C0:11:22:33:44:16");
        // The band sends no acknowledgements, so the first frame is never confirmed.
        band.silent = true;
        connect(CareOneProfiles.profile, "C0:11:22:33:44:16");
        int before = band.written.size();

        byte[] data = new byte[30];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }
        BinaryPayload payload = new BinaryPayload();
        payload.setType(7);
        payload.setData(data);
        CareOneProfiles.profile.sendPayload(payload);
        // Five one-second steps advance the clock in stages so each pending resend timer fires in
        // turn, not just one.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }

        // Expected first frame of the 30-byte payload: 20 bytes, type 7 at index 2, the length 30
        // at index 3 and data bytes 1 to 15 from index 5. The payload needs more than one frame,
        // and its later frames never go out.
        byte[] first = new byte[20];
        first[2] = 7;
        first[3] = 30;
        System.arraycopy(data, 0, first, 5, 15);
        List<byte[]> frames = band.written.subList(before, band.written.size());
        // Four writes: the first send plus three resends, all the same frame.
        assertEquals(4, frames.size());
        for (byte[] frame : frames) {
            assertArrayEquals(first, frame);
        }

        // the queue is empty again: a new payload goes out at once, as the last frame of its packet
        BinaryPayload next = new BinaryPayload();
        next.setType(8);
        next.setData(new byte[] {9, 9});
        CareOneProfiles.profile.sendPayload(next);
        // A two-byte payload fits one frame: 0x80 at index 0, type 8 at index 2, length 2 at index
        // 3, data from index 5.
        assertArrayEquals(new byte[] {(byte) 0x80, 0, 8, 2, 0, 9, 9}, band.written.get(band.written.size() - 1));
    }

    @Test
    public void aFitReplyIsPassedOnOnlyOnceAllItsBytesHaveArrived() {
        FitScale scale = new FitScale("C0:11:22:33:44:56");
        // the scale's own answers stay off: the test sends its replies byte by byte
        scale.silent = true;
        connect(FitDeviceConfig.info, "C0:11:22:33:44:56");
        // The first thing written on connect is the single byte 'c'.
        assertArrayEquals(new byte[] {'c'}, scale.written.get(0));

        scale.reply((byte) 'w');
        idle();
        // 'w' alone is incomplete, so nothing is broadcast yet.
        assertEquals(0, broadcasts("ACTION_DATA_AVAILABLE_FIT").size());
        scale.reply((byte) 0x41);
        idle();
        List<Intent> replies = broadcasts("ACTION_DATA_AVAILABLE_FIT");
        assertEquals(1, replies.size());
        // The broadcast carries both bytes, joined in arrival order, under RECEIVE_RAW_DATA.
        assertArrayEquals(new byte[] {'w', 0x41}, replies.get(0).getByteArrayExtra("RECEIVE_RAW_DATA"));

        FitDeviceConfig.info.write(new byte[] {'r', 1, 0});
        // After the 'r' request the six-byte reply arrives in one call and is broadcast whole as
        // the second reply.
        scale.reply((byte) 'd', (byte) 'm', (byte) 1, (byte) 2, (byte) 3, (byte) 4);
        idle();
        replies = broadcasts("ACTION_DATA_AVAILABLE_FIT");
        assertEquals(2, replies.size());
        assertArrayEquals(new byte[] {'d', 'm', 1, 2, 3, 4}, replies.get(1).getByteArrayExtra("RECEIVE_RAW_DATA"));
    }

    @Test
    public void aFitThatDropsTheLinkIsReportedDisconnected() {
        FitScale scale = new FitScale("C0:11:22:33:44:57");
        connect(FitDeviceConfig.info, "C0:11:22:33:44:57");
        assertTrue(FitDeviceConfig.info.isConnected());
        // The scale ends the link on its own; once the looper runs, the connection reports it is
        // not connected and one disconnect broadcast is sent.
        scale.drop();
        idle();
        assertFalse(FitDeviceConfig.info.isConnected());
        assertEquals(1, broadcasts("ACTION_DISCONNECT_FIT").size());
    }
}
