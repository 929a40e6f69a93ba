package com.melridor.run.general.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.melridor.bluetooth.ble.connection.handler.FitPlusConnection;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.customizeclass.BinaryPayload;
import com.melridor.run.general.common.ConnectMode;
import com.melridor.run.general.ui.model.NotifyMessage;

/**
 * A watch link of the watch flow: the screens, the watch's sync service and the notification
 * listener share the one connection of the watch's DeviceConfig, which sends the broadcasts
 * (ACTION_DATA_AVAILABLE_... etc.) they listen for.
 */
public abstract class WatchLink {

    /**
     * Subclasses pass their DeviceConfig's single connection, so every instance of one watch type
     * shares it.
     */
    protected final FitPlusConnection link;
    /** Set while the app's screens use the link. */
    private boolean active = false;
    /** Set when the notification listener holds the link as its own. */
    private boolean asService = false;
    private boolean syncing = false;

    protected WatchLink(FitPlusConnection link) {
        this.link = link;
    }

    /** The app's context for the link. */
    public void init(Context context) {
        link.setAppContext(context);
        // The alarm scheduler gets the same context, so its alarms run under the app.
        AlarmScheduler.setAppContext(context);
    }

    /** The notification listener's context for the link (wins over the app's). */
    public void setContext(Context context) {
        link.setServiceContext(context);
        // The service context also becomes the scheduler's fallback, so its alarms still run if
        // the app context goes away.
        AlarmScheduler.setFallbackContext(context);
    }

    public Context getContext() {
        return link.getContext();
    }

    /** Takes the Bluetooth adapter of the context; run on a thread with a looper. */
    public void initialize() {
        link.init2();
    }

    public void setMacAddress(String macAddress) {
        link.setMacAddress(macAddress, null);
    }

    /**
     * Connects to the address set last: at once, or (delayed) after the connection's waiting
     * time. With asService the notification listener holds the link.
     */
    public void connect(boolean delayed, boolean asService) {
        // The holder is recorded before connecting, so getConnectMode reports it even while the
        // connection is still pending.
        this.asService = asService;
        // The second flag is always the opposite of delayed: false gives (false, true), and true
        // gives (true, false).
        link.connectDevice2(delayed, !delayed);
    }

    /** Connects again to the last address. */
    public void reconnect() {
        link.connectDevice2(false, true);
    }

    public void disconnect() {
        // The flag is cleared first, so the notification listener no longer counts as holding the
        // link.
        asService = false;
        link.disconnectDevice2();
    }

    public boolean isConnected() {
        return link.isConnected();
    }

    /** A sync holds the watch. */
    public boolean isBusy() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
        // Both this flag and the connection's are set, so isBusy and the connection agree.
        link.setSyncing(syncing);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The connected watch, or null. */
    public BluetoothDevice getCurrentDevice() {
        String address = link.getMacAddress();
        // A null or malformed address returns null here, because getRemoteDevice would throw on
        // it.
        if (!link.isConnected() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Who holds the link open. */
    public ConnectMode getConnectMode() {
        // Both flags are checked first, so Both wins over App and Service.
        if (active && asService) {
            return ConnectMode.Both;
        } else if (active) {
            return ConnectMode.App;
        } else if (asService) {
            return ConnectMode.Service;
        }
        return ConnectMode.None;
    }

    /** A notification for the watch, packed as the notification listener packs it for the watches. */
    public void sendNotification(NotifyMessage message) {
        BinaryPayload payload = new BinaryPayload();
        payload.setFlag(true);
        payload.setType(message.getCategory());
        payload.setDataFromString(message.getText());
        link.sendPayload(payload);
    }

    /** Writes one command as it is. */
    public void write(byte[] command) {
        // The bytes go out without the packing that sendNotification adds.
        link.write(command);
    }
}
