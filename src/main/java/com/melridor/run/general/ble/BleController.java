/*
 * Keeps the X-PRO watch link in a static field that create() can replace.
 */
package com.melridor.run.general.ble;

import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;

/**
 * The X-PRO watch link.
 */
public class BleController extends WatchLink {

    public static BleController instance = new BleController();

    /**
     * Callers already holding the old instance keep it; later reads of instance see the new link.
     */
    public static BleController create() {
        instance = new BleController();
        return instance;
    }

    private BleController() {
        super(WatchXProDeviceConfig.info);
    }
}
