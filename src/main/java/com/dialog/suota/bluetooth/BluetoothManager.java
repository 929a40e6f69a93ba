/*
 * Keeps what a firmware upgrade shares across steps: the target device, the image File, the SPI
 * memory settings and a queue of characteristics to read. Subclasses drive the protocol in
 * processStep, one broadcast at a time, and set finished or error. This base only builds and sends
 * GATT reads and writes on the connection held by BluetoothGattSingleton, which must be set before
 * any of them runs.
 */
package com.dialog.suota.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dialog.suota.data.File;
import com.dialog.suota.data.Statics;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * 升级的公共部分：设备、镜像文件、SUOTA特征的读写
 */
public abstract class BluetoothManager {
    protected final Context context;
    private BluetoothDevice device;
    private File file;
    /**
     * Drained one entry per readNextCharacteristic call; SuotaManager calls it again after each
     * read result that isn't MEM_INFO.
     */
    public Queue<BluetoothGattCharacteristic> characteristicsQueue = new ArrayDeque<BluetoothGattCharacteristic>();
    /** 升级方式，1为SPI flash */
    public int type;
    /**
     * Set to MEMORY_TYPE_SPI by setSPIUpdateWayParams; SuotaManager sends it in the top byte of
     * MEM_DEV.
     */
    protected int memoryType;
    /** 手环SPI flash所接的GPIO(高4位端口，低4位引脚) */
    protected int gpioMiso, gpioMosi, gpioCs, gpioSck;
    protected boolean finished;
    protected boolean error;

    protected BluetoothManager(Context context) {
        this.context = context;
    }

    public abstract void processStep(android.content.Intent intent);

    public boolean isFinished() {
        return finished;
    }

    public boolean getError() {
        return error;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * 镜像写到SPI flash：P0_5 MISO，P0_6 MOSI，P0_3 CS，P0_0 SCK
     */
    public void setSPIUpdateWayParams() {
        type = 1;
        memoryType = Statics.MEMORY_TYPE_SPI;
        // SuotaManager packs these from the high byte down as 0x05060300.
        gpioMiso = 0x05;
        gpioMosi = 0x06;
        gpioCs = 0x03;
        gpioSck = 0x00;
    }

    public void readNextCharacteristic() {
        BluetoothGattCharacteristic characteristic = characteristicsQueue.poll();
        if (characteristic != null) {
            // An empty queue gives null and nothing is read.
            BluetoothGattSingleton.getGatt().readCharacteristic(characteristic);
        }
    }

    protected BluetoothGattCharacteristic spota(UUID uuid) {
        BluetoothGattService service = BluetoothGattSingleton.getGatt().getService(Statics.SPOTA_SERVICE_UUID);
        // Null when the connected device has no SUOTA service.
        return service == null ? null : service.getCharacteristic(uuid);
    }

    protected void write(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = spota(uuid);
        characteristic.setValue(value);
        BluetoothGattSingleton.getGatt().writeCharacteristic(characteristic);
    }

    /**
     * 低位在前写入4字节
     */
    protected void writeInt(UUID uuid, int value) {
        // For example 0x13000000 goes out as {0x00, 0x00, 0x00, 0x13}.
        write(uuid, new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    public void sendRebootSignal() {
        writeInt(Statics.SPOTA_MEM_DEV_UUID, Statics.REBOOT_SIGNAL);
    }

    public void disconnect() {
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        // Does nothing when no connection has been set.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
