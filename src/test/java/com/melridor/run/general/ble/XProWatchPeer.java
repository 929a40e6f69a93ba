/*
 * Test helper, not the app: a GoWatch X-PRO as far as the notification tests need it - service FC78 with notify FC81
 * and write FC82 (the X-PRO config's keys); it keeps what the app writes and answers nothing.
 */
package com.melridor.run.general.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melridor.host.GattPeer;

import java.util.UUID;

public class XProWatchPeer extends GattPeer {
    public static final String SERVICE = "0000fc78-2d2e-4546-494c-52554f594f47";
    public static final String NOTIFY = "0000fc81-2d2e-4546-494c-52554f594f47";
    public static final String WRITE = "0000fc82-2d2e-4546-494c-52554f594f47";

    public XProWatchPeer(String address) {
        super(address, "MelriDor_X-PRO");
    }

    @Override
    protected BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return service;
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
    }
}
