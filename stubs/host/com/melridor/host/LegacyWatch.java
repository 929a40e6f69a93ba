/*
 * Host side, not the app: a GoWatch 790 on the older watch protocol (Nordic UART service) - it answers the
 * handshake 0x12 with 0x13 and the version request 0x0D 01 with 0x0E 01, the length and its firmware version.
 */
package com.melridor.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class LegacyWatch extends GattPeer {
    public static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String CONTROL = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String STATUS = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String DATA = "6e400004-b5a3-f393-e0a9-e50e24dcca9e";

    public String firmwareVersion = "7.90.1";
    /** Properties of the status characteristic (a broken watch may lack notify). */
    public int statusProperties = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public LegacyWatch(String address) {
        super(address, "GoWatch790");
    }

    @Override
    protected BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        characteristic(service, STATUS, statusProperties);
        characteristic(service, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return service;
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
        if (value.length == 1 && value[0] == 0x12) {
            notify(STATUS, new byte[] {0x13});
        } else if (value.length == 2 && value[0] == 0x0D && value[1] == 0x01) {
            byte[] text = firmwareVersion.getBytes(StandardCharsets.UTF_8);
            byte[] reply = new byte[3 + text.length];
            reply[0] = 0x0E;
            reply[1] = 0x01;
            reply[2] = (byte) text.length;
            System.arraycopy(text, 0, reply, 3, text.length);
            notify(STATUS, reply);
        }
    }
}
