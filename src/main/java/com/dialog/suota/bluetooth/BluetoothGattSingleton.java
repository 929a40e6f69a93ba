/*
 * Holds, in static fields, the upgrade's one GATT connection and the MEM_INFO characteristic that
 * BluetoothManager and SuotaManager read.
 */
package com.dialog.suota.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 升级过程中共用的GATT连接
 */
public class BluetoothGattSingleton {
    private static BluetoothGatt gatt;
    /**
     * While this is null, SuotaManager ends the upgrade without reading memory info.
     */
    private static BluetoothGattCharacteristic spotaMemInfoCharacteristic;

    public static BluetoothGatt getGatt() {
        return gatt;
    }

    public static void setGatt(BluetoothGatt bluetoothGatt) {
        gatt = bluetoothGatt;
    }

    public static BluetoothGattCharacteristic getSpotaMemInfoCharacteristic() {
        return spotaMemInfoCharacteristic;
    }

    public static void setSpotaMemInfoCharacteristic(BluetoothGattCharacteristic characteristic) {
        spotaMemInfoCharacteristic = characteristic;
    }
}
