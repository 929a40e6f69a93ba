/*
 * Host side, not the app: a MelriDor Fit scale - one characteristic (2a06 in service 1802) that takes the app's
 * commands and sends its replies one byte per notification.
 */
package com.melridor.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class FitScale extends GattPeer {
    public static final String SERVICE = "00001802-0000-1000-8000-00805f9b34fb";
    public static final String ALERT = "00002a06-0000-1000-8000-00805f9b34fb";

    public FitScale(String address) {
        super(address, "MelriDor_Fit");
    }

    @Override
    protected BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, ALERT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return service;
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
    }

    /** Sends a reply the way the scale does: one notification per byte. */
    public void reply(byte... bytes) {
        for (byte b : bytes) {
            notify(ALERT, new byte[] {b});
        }
    }
}
