/*
 * Tests a watch link reached through Watch790DeviceConfig.info, a LegacyConnection, against a
 * LegacyWatch host. setUp registers a launcher activity and enables the adapter, and hands the app
 * context to AlarmScheduler and to the connection. It also records every broadcast of the three
 * watch actions and initializes the connection. tearDown uninitializes the connection and clears
 * its context, because that object is static and shared between tests. Each test creates the watch
 * for MAC before connecting. The tests then check subscriptions, the handshake writes and stored
 * version, reconnection by alarm, and the data and disconnect broadcasts.
 */
package com.melridor.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.melridor.bluetooth.ble.connection.data.Watch790DeviceConfig;
import com.melridor.bluetooth.ble.connection.handler.LegacyConnection;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.bluetooth.controller.ConnectionTask;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.host.LegacyWatch;
import com.melridor.service.DeviceTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A watch connection (GoWatch 790, GattDeviceConnection) driven against the LegacyWatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchConnectionTest {

    private static final String MAC = "C0:11:22:33:44:90";
    private Application context;
    private LegacyConnection connection;
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Package-private so WatchPairingTest can reuse it. It adds a main launcher activity to the
     * package manager and enables the default adapter before any connection is made.
     */
    static void allowLaunchIntent(Application context) {
        ComponentName launcher = new ComponentName(context, "com.melridor.run.general.ui.SplashActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        allowLaunchIntent(context);
        AlarmScheduler.setAppContext(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DATA_AVAILABLE_790");
        filter.addAction("ACTION_DISCONNECT_790");
        filter.addAction("ACTION_DISCOVER_SERVICE_FAILED_790");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // info is a static instance, so its state would carry into the next test unless tearDown
        // resets it.
        connection = Watch790DeviceConfig.info;
        connection.setAppContext(context);
        connection.init2();
    }

    @After
    public void tearDown() {
        connection.uninit();
        connection.setAppContext(null);
    }

    private void connect() {
        // idle runs the main-looper work queued by the connect, so the link and its first writes
        // are settled when connect returns.
        connection.setMacAddress(MAC, null);
        connection.connectDevice2(false, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        // Returns the latest broadcast with that action, not the first, or null when none arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void connectsByMacAndTurnsOnEachCharacteristic() {
        LegacyWatch watch = new LegacyWatch(MAC);
        connect();
        assertTrue(connection.isConnected());
        // Order matters: the characteristics are expected to be subscribed as control, then
        // status, then data.
        assertEquals(Arrays.asList(UUID.fromString(LegacyWatch.CONTROL), UUID.fromString(LegacyWatch.STATUS),
                UUID.fromString(LegacyWatch.DATA)), watch.subscribed);
    }

    @Test
    public void handshakeAnswerLeadsToTheVersionRequestAndItsReplyIsStored() throws Exception {
        // The device is stored with empty details first, so the later check finds the firmware
        // version written into that record.
        DeviceTestHost.storeDevice(context, "GoWatch790", MAC, "{}");
        LegacyWatch watch = new LegacyWatch(MAC);
        connect();
        // The first write is the one-byte handshake, and the second, sent after the watch answers
        // it, is the version request.
        assertArrayEquals(new byte[] {0x12}, watch.written.get(0));
        assertArrayEquals(new byte[] {0x0D, 0x01}, watch.written.get(1));
        DeviceRecord stored = MelridorUtils.getDatabase(context).getDeviceInfo("GoWatch790");
        assertEquals("7.90.1", new JSONObject(stored.getDetails()).getString("firmwareVersion"));
    }

    @Test
    public void aDroppedLinkIsReconnectedByTheReconnectAlarm() throws Exception {
        LegacyWatch watch = new LegacyWatch(MAC);
        connect();
        // Dropping the link should leave the connection down and schedule an alarm whose pending
        // intent targets ConnectionTask.
        watch.drop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(connection.isConnected());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(ConnectionTask.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Sending the alarm's pending intent directly triggers the reconnect. Afterwards the watch
        // counts a second connection, and no further reconnect is scheduled.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connection.isConnected());
        assertEquals(2, watch.connections);
        assertFalse(AlarmScheduler.isReconnectScheduled());
        assertEquals(null, alarms.getNextScheduledAlarm());
    }

    @Test
    public void dataAndDisconnectAreBroadcastUnderTheDevicesActions() {
        LegacyWatch watch = new LegacyWatch(MAC);
        connect();
        // The notified bytes must arrive unchanged in RECEIVE_RAW_DATA, and Receive_Care_Type must
        // be 0x3503 for this payload.
        watch.notify(LegacyWatch.DATA, new byte[] {0x35, 0x01, 0x00, 0x03, 0x09});
        shadowOf(Looper.getMainLooper()).idle();
        Intent data = lastBroadcast("ACTION_DATA_AVAILABLE_790");
        assertArrayEquals(new byte[] {0x35, 0x01, 0x00, 0x03, 0x09}, data.getByteArrayExtra("RECEIVE_RAW_DATA"));
        assertEquals(0x3503, data.getIntExtra("Receive_Care_Type", 0));

        // The later drop is checked through the last broadcast carrying the disconnect action.
        watch.drop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(lastBroadcast("ACTION_DISCONNECT_790"));
    }
}
