/*
 * Host side, not the app: a band in its update mode (the Care 2 HR's SUOTA service fef5). It takes the firmware image
 * in blocks of the patch length it was last sent and answers on its status characteristic: image started when the
 * SPI memory is chosen, block done after each whole block, done at the end signal.
 */
package com.melridor.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dialog.suota.data.Statics;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SuotaBand extends GattPeer {
    /** What its memory-info characteristic reads. */
    private static final byte[] MEM_INFO = {0x11, 0, 3, 0};
    /** The image as received, blocks in order. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public final List<Integer> patchLengths = new CopyOnWriteArrayList<>();
    public final List<Integer> memDevWrites = new CopyOnWriteArrayList<>();
    private int patchLength;
    private int blockReceived;

    public SuotaBand(String address, String name) {
        super(address, name);
    }

    @Override
    protected BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(Statics.SPOTA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {Statics.SPOTA_MEM_DEV_UUID, Statics.SPOTA_GPIO_MAP_UUID, Statics.SPOTA_PATCH_LEN_UUID,
                Statics.SPOTA_PATCH_DATA_UUID}) {
            characteristic(service, uuid.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        characteristic(service, Statics.SPOTA_MEM_INFO_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_READ).setValue(MEM_INFO);
        characteristic(service, Statics.SPOTA_SERV_STATUS_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return service;
    }

    @Override
    protected void onRead(UUID uuid) {
        if (uuid.equals(Statics.SPOTA_MEM_INFO_UUID)) {
            read(uuid.toString(), MEM_INFO);
        }
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
        if (uuid.equals(Statics.SPOTA_MEM_DEV_UUID)) {
            int memDev = littleEndian(value);
            memDevWrites.add(memDev);
            if (memDev >>> 24 == Statics.MEMORY_TYPE_SPI) {
                status(Statics.SPOTAR_IMG_STARTED);
            } else if (memDev == Statics.END_SIGNAL) {
                status(Statics.SPOTAR_CMP_OK);
            }
        } else if (uuid.equals(Statics.SPOTA_PATCH_LEN_UUID)) {
            patchLength = littleEndian(value);
            patchLengths.add(patchLength);
        } else if (uuid.equals(Statics.SPOTA_PATCH_DATA_UUID)) {
            image.write(value, 0, value.length);
            blockReceived += value.length;
            if (blockReceived == patchLength) {
                blockReceived = 0;
                status(Statics.SPOTAR_CMP_OK);
            }
        }
    }

    private void status(int value) {
        notify(Statics.SPOTA_SERV_STATUS_UUID.toString(), new byte[] {(byte) value});
    }

    private static int littleEndian(byte[] value) {
        int n = 0;
        for (int i = value.length - 1; i >= 0; i--) {
            n = n << 8 | (value[i] & 0xff);
        }
        return n;
    }
}
