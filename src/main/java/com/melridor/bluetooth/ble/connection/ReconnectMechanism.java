package com.melridor.bluetooth.ble.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.melridor.bluetooth.ble.connection.base.ConnectionTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings dropped links back: every device connection that has a paired address and is down is
 * connected again. The reconnect alarm ({@code ConnectionTask}) runs it; the app's other events
 * run it through {@link #trigger}, at most once a minute and only after a drop. The String
 * arguments only name the caller.
 */
public class ReconnectMechanism {

    private static final long MIN_TRIGGER_INTERVAL = 60_000L;
    private static final List<ConnectionTypes> connections = new ArrayList<>();
    private static boolean disconnectPending = false;
    /**
     * Starts at 0, so the first trigger after a drop passes the interval check.
     */
    private static long lastReconnectTime = 0L;

    /** Called by each device connection as it is created. */
    public static synchronized void register(ConnectionTypes connection) {
        connections.add(connection);
    }

    /** A link dropped: the next trigger reconnects. */
    public static synchronized void handleDisconnect(Context context, String caller) {
        disconnectPending = true;
    }

    public static synchronized void trigger(Context context, String caller) {
        // A drop 30 s after the last reconnect waits for a trigger at least 60 s after that
        // reconnect.
        if (disconnectPending && System.currentTimeMillis() - lastReconnectTime >= MIN_TRIGGER_INTERVAL) {
            reconnect(context, caller);
        }
    }

    public static synchronized void reconnect(Context context, String caller) {
        // Stamped and cleared first, so triggers fired meanwhile do nothing; calling reconnect
        // directly skips the minute limit.
        lastReconnectTime = System.currentTimeMillis();
        disconnectPending = false;
        for (ConnectionTypes connection : connections) {
            // Skips connections with no context or no valid Bluetooth address.
            if (!connection.isConnected() && connection.getContext() != null
                    && BluetoothAdapter.checkBluetoothAddress(connection.getMacAddress())) {
                connection.connectDevice2(false, true);
            }
        }
    }
}
