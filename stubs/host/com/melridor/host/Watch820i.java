/*
 * Host side, not the app: a GoWatch 820i - service 1778 with notify 1781 and write 1782. Frames are a header byte
 * then the command. It answers the pairing request with 0x02 and its channel, the handshake 0x12 with 0x13 and the
 * version request 13 (item 1) with 0x0E, the channel, 01, the length and its firmware version.
 */
package com.melridor.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Watch820i extends GattPeer {
    public static final String SERVICE = "00001778-2d2e-4546-494c-52554f594f47";
    public static final String NOTIFY = "00001781-2d2e-4546-494c-52554f594f47";
    public static final String WRITE = "00001782-2d2e-4546-494c-52554f594f47";

    public String firmwareVersion = "8.20.3";
    public byte channel = 5;

    public Watch820i(String address) {
        super(address, "GoWatch820i");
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
        if (value.length == 2 && value[0] == 0 && value[1] == 0x01) {
            notify(NOTIFY, new byte[] {0x00, 0x02, channel});
        } else if (value.length >= 3 && value[0] == 0 && value[1] == 0x12 && value[2] == channel) {
            notify(NOTIFY, new byte[] {0x00, 0x13});
        } else if (value.length == 4 && value[0] == 0 && value[1] == 13 && value[2] == channel && value[3] == 1) {
            byte[] text = firmwareVersion.getBytes(StandardCharsets.UTF_8);
            // header byte, 0x0E, the channel, item 1, the length, the text
            byte[] reply = new byte[5 + text.length];
            reply[1] = 0x0E;
            reply[2] = channel;
            reply[3] = 0x01;
            reply[4] = (byte) text.length;
            System.arraycopy(text, 0, reply, 5, text.length);
            notify(NOTIFY, reply);
        }
    }
}
