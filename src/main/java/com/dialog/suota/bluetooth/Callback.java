/*
 * Turns each GATT event of the upgrade connection into a broadcast limited to this app's package.
 * SuotaManager.processStep tells the "BluetoothGattUpdate" intents apart by which extra each one
 * carries.
 */
package com.dialog.suota.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.dialog.suota.data.Statics;

/**
 * 升级设备的GATT回调，把每个事件作为应用内广播发出：
 * "ConnectionState"(state)，"BluetoothGattUpdate"(step / characteristic+value / status)
 */
public class Callback extends BluetoothGattCallback {
    private final Context context;

    public Callback(Context context) {
        this.context = context;
    }

    private void send(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private Intent update() {
        return new Intent("BluetoothGattUpdate");
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Service discovery starts on each connect; its completion is sent as step 0, which
            // starts the upgrade.
            gatt.discoverServices();
        }
        send(new Intent("ConnectionState").putExtra("state", newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        send(update().putExtra("step", 0));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Carries the raw value: SuotaManager decodes MEM_INFO from it, and for any other
        // characteristic starts the next queued read.
        send(update().putExtra("characteristic", characteristic.getUuid().toString())
                .putExtra("value", characteristic.getValue()));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // gattStatus lets processStep fail the upgrade on a rejected write instead of going on.
        send(update().putExtra("written", characteristic.getUuid().toString()).putExtra("gattStatus", status));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only SERV_STATUS notifications are forwarded; others are dropped.
        if (Statics.SPOTA_SERV_STATUS_UUID.equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            // Sends the first byte as 0 to 255, e.g. 0x10 gives 16; an empty value gives -1, which
            // processStep treats as no status.
            send(update().putExtra("status", value == null || value.length == 0 ? -1 : value[0] & 0xff));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // processStep answers any descriptor write by writing MEM_DEV, the next step once
        // notifications are on.
        send(update().putExtra("descriptor", descriptor.getCharacteristic().getUuid().toString()));
    }
}
