/*
 * Drives a full pairing with a blood-pressure meter through PulseConnectionManager under
 * Robolectric. A broadcast receiver records each action with its extra and answers two of them: a
 * connection triggers the timestamp command, and message 1967 selects user 0. The test then scans,
 * lets the meter advertise and runs the main looper for ten seconds. Finally it checks the
 * recorded order and the meter's current user.
 */
package com.melridor.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.melridor.bluetooth.ble.connection.data.PulseConnectionManager;
import com.melridor.host.PulseMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The blood-pressure meter's pairing through PulseConnectionManager, answered as DevicePairing answers it. */
@RunWith(RobolectricTestRunner.class)
public class MeterConnectionTest {

    @Test
    public void scanConnectSetTimeThenSelectTheFirstUser() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PulseMeter meter = new PulseMeter("00:11:22:33:44:77", "BT-BPM V125", 3, 2, 48, 24);
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ACTION_PULSE_GET_ONLINE_DEVICE", "ACTION_PULSE_DEVICE_CONNECTED",
                "ACTION_PULSE_HANDLE_OTHER_MESSAGE", "ACTION_PULSE_SET_CURRENT_USER", "ACTION_PULSE_READ_DATA_ERROR",
                "ACTION_PULSE_READ_DATA_TIMEOUT", "ACTION_PULSE_ONLINE_DEVICE_NOT_FOUND"}) {
            filter.addAction(action);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // Each action is stored with its integer extra when present and its string extra
                // otherwise, so addresses and message codes sit in one comparable list.
                events.add(action + " " + (intent.hasExtra("RECEIVE_INTEGER")
                        ? intent.getIntExtra("RECEIVE_INTEGER", 0) : intent.getStringExtra("RECEIVE_STRING")));
                if (action.equals("ACTION_PULSE_DEVICE_CONNECTED")) {
                    PulseConnectionManager.sendTimestampCommand();
                } else if (action.equals("ACTION_PULSE_HANDLE_OTHER_MESSAGE")
                        && intent.getIntExtra("RECEIVE_INTEGER", 0) == 1967) {
                    PulseConnectionManager.setCurrentUser(0);
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // The manager is started before the scan, and the meter advertises only after scanning has
        // begun.
        PulseConnectionManager.start(context);
        PulseConnectionManager.restartScan();
        meter.advertise();
        // Twenty steps of 500 ms advance the main looper by 10 seconds in all, running each posted
        // callback, including the receiver's replies, when its time comes.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        List<String> expected = new ArrayList<>();
        expected.add("ACTION_PULSE_GET_ONLINE_DEVICE 00:11:22:33:44:77");
        expected.add("ACTION_PULSE_DEVICE_CONNECTED 00:11:22:33:44:77");
        expected.add("ACTION_PULSE_HANDLE_OTHER_MESSAGE 1967");
        expected.add("ACTION_PULSE_SET_CURRENT_USER 00:11:22:33:44:77");
        // The error, timeout and not-found actions are registered too, so any of them arriving
        // would make this list differ.
        assertEquals(expected, events);
        assertEquals(0, meter.currentUser);
    }
}
