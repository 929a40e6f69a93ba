/*
 * Host side, not the app: a MelriDor Care X band - service 1a78 with notify 1a79 and write 1a80. It acknowledges each
 * notification frame (0x2C) with 0x2D, answers the link's first packet with its firmware version (0x0E 01, when one is
 * set) and accepts each firmware-update request (0x34 id op ...) with 0x35 id 01 op 01.
 */
package com.melridor.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class CareXBand extends GattPeer {
    public static final String SERVICE = "00001a78-2d2e-4546-494c-52554f594f47";
    public static final String NOTIFY = "00001a79-2d2e-4546-494c-52554f594f47";
    public static final String WRITE = "00001a80-2d2e-4546-494c-52554f594f47";

    /** The version the band reports when the link comes up; null reports none. */
    public String firmwareVersion = null;
    private boolean greeted = false;

    public CareXBand(String address) {
        super(address, "MelriDor_CAREX");
    }

    @Override
    protected BluetoothGattService buildService() {
        greeted = false;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return service;
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
        if (value.length == 0) {
            return;
        }
        if (value[0] == 0x2C) {
            notify(NOTIFY, new byte[] {0x2D});
        } else if (value[0] == 0x34 && value.length >= 3) {
            notify(NOTIFY, new byte[] {0x35, value[1], 0x01, value[2], 0x01});
        } else if (!greeted && firmwareVersion != null) {
            greeted = true;
            byte[] text = firmwareVersion.getBytes(StandardCharsets.UTF_8);
            byte[] reply = new byte[4 + text.length];
            reply[0] = 0x0E;
            reply[1] = 0x01;
            reply[2] = 0x01;
            reply[3] = (byte) text.length;
            System.arraycopy(text, 0, reply, 4, text.length);
            notify(NOTIFY, reply);
        }
    }
}
