/*
 * Declares BLE listener interfaces: plain success or error, success or error with a string query
 * result, an empty-or-complete notice, and device discovery with found, done, printed-text and
 * error events.
 */
package com.melridor.ble.callback;

import android.bluetooth.BluetoothDevice;

public class BleCallbacks {

    public interface ResultCallback {
        void onSuccess();
        void onError(int code, String msg);
    }

    public interface StatusCallback {
        void onSuccess();
        void onError(int code, String msg);

        void onQuery(String str);
    }

    public interface CompletionCallback {
        void onEmpty();
        void complete();
    }

    public interface DeviceCallback {
        void onDeviceFound(BluetoothDevice device);
        void onError(int code, String msg);

        void onDone();

        void onPrint(String str);
    }
}
