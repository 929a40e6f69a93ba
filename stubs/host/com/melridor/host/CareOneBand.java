/*
 * Host side, not the app: a MelriDor Care One band - two channels in service 0af0 (write 0af6 / notify 0af7, write
 * 0af1 / notify 0af2); the first command after the link comes up is answered with its status report (02 01: firmware
 * at byte 4, battery at byte 7).
 */
package com.melridor.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class CareOneBand extends GattPeer {
    public static final String SERVICE = "00000af0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "00000af6-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "00000af7-0000-1000-8000-00805f9b34fb";
    public static final String SECOND_WRITE = "00000af1-0000-1000-8000-00805f9b34fb";
    public static final String SECOND_NOTIFY = "00000af2-0000-1000-8000-00805f9b34fb";

    public int firmware = 12;
    public int battery = 87;
    private boolean reported = false;

    public CareOneBand(String address) {
        super(address, "MelriDor_CAREONE");
    }

    @Override
    protected BluetoothGattService buildService() {
        reported = false;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, SECOND_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, SECOND_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return service;
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
        if (!reported) {
            reported = true;
            notify(NOTIFY, new byte[] {0x02, 0x01, 0, 0, (byte) firmware, 0, 0, (byte) battery});
        }
    }
}
