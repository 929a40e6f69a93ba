package com.melridor.run.general.ble;

import android.app.Service;

import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.handler.FitPlusConnection;

/**
 * The 110i watch link.
 */
public class BleConnection extends WatchLink {

    /**
     * The constructor is private, so this is the only instance, and every user shares one link.
     */
    public static BleConnection instance = new BleConnection();

    /** The watch's connection once initialize() has run, else null. */
    public FitPlusConnection connection = null;

    private BleConnection() {
        super(Watch110iDeviceConfig.info);
    }

    /** The 110i sync service takes the link. */
    public void attach(Service service) {
        setContext(service);
    }

    @Override
    public void initialize() {
        // connection is taken only after the adapter is initialised, so it stays null until
        // initialize() has run.
        super.initialize();
        connection = link;
    }

    public FitPlusConnection getConnection() {
        return connection;
    }
}
