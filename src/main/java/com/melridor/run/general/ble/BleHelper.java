package com.melridor.run.general.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melridor.bluetooth.ble.connection.data.Watch820iDeviceConfig;
import com.melridor.bluetooth.controller.AlarmScheduler;

/**
 * The 820i watch link, over the connection of Watch820iDeviceConfig. Commands go out as
 * {0, code, commandChannel, values...}, the channel being the one the watch gave last.
 */
public class BleHelper {

    /** The channel the watch gave last. */
    public static byte commandChannel = 0;
    /** The channel the watch gave with its pairing request (0x02); the pairing ends on it. */
    public static byte cancelCode = 0;

    private static Context context = null;

    private static final BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The channel is refreshed from the connection's sequence on every broadcast, whatever
            // the payload holds.
            commandChannel = Watch820iDeviceConfig.info.getSequence();
            byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
            // data[1] is the reply code. The length check keeps a missing or one-byte payload from
            // throwing.
            if (data != null && data.length > 1 && data[1] == 0x02) {
                cancelCode = commandChannel;
            }
        }
    };

    public static void init(Context c) {
        Watch820iDeviceConfig.info.setAppContext(c);
        AlarmScheduler.setAppContext(c);
        // The receiver is registered once per application context. A repeated init with the same
        // application does not register it again, so each broadcast is handled once.
        if (context != c.getApplicationContext()) {
            context = c.getApplicationContext();
            context.registerReceiver(channelReceiver, new IntentFilter("ACTION_DATA_AVAILABLE_820i"));
        }
    }

    /** Drops the link and the watch's channel. */
    public static void reset() {
        // The link is dropped before its state is reset. The channels are zeroed so the next
        // command does not carry a channel from the old link.
        Watch820iDeviceConfig.info.disconnectDevice2();
        Watch820iDeviceConfig.info.resetState();
        commandChannel = 0;
        cancelCode = 0;
    }

    /** Takes the Bluetooth adapter; run on a thread with a looper. */
    public static void prepare() {
        Watch820iDeviceConfig.info.init2();
    }

    /** Connects again to the last watch. */
    public static void connect() {
        Watch820iDeviceConfig.info.connectDevice2(false, true);
    }

    /** Connects to the watch at mac; the payload (its pairing code) goes out first, else the pairing request. */
    public static void connect(String mac, byte[] payload) {
        // The payload is stored with the address before connecting, so it is ready to go out first
        // on the new link.
        Watch820iDeviceConfig.info.setMacAddress(mac, payload);
        Watch820iDeviceConfig.info.connectDevice2(false, true);
    }

    public static void disconnect() {
        Watch820iDeviceConfig.info.disconnectDevice2();
    }

    public static boolean isConnected() {
        return Watch820iDeviceConfig.info.isConnected();
    }

    public static void send(byte[] command) {
        Watch820iDeviceConfig.info.write(command);
    }
}
