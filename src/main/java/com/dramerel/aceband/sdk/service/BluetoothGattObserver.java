/*
 * Mirrors the BluetoothGattCallback events (connection change, service discovery, characteristic
 * read, write and change, and remote RSSI read) with the same gatt, characteristic and status
 * arguments, so GATT events reach their handlers through one interface.
 */
package com.dramerel.aceband.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GATT事件观察者，由AceBandService分发
 */
public interface BluetoothGattObserver {
    void bandConnected();

    void bandDisConnect();

    void bandOnServicesDiscovered(BluetoothGatt gatt, int status);

    void bandOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void bandOnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void bandOnCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void bandOnReadRemoteRssi(int rssi, int status);
}
