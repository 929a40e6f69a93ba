/*
 * Opens the GATT connection to the band being upgraded off the UI thread, then hands the
 * BluetoothGatt to onProgressUpdate on the UI thread.
 */
package com.dialog.suota.async;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.AsyncTask;

import com.dialog.suota.bluetooth.Callback;

/**
 * 连接要升级的设备，连上的GATT通过onProgressUpdate交给调用者
 */
public class DeviceConnectTask extends AsyncTask<Void, BluetoothGatt, Boolean> {
    protected final Context context;
    private final BluetoothDevice device;
    /**
     * Passed as connectGatt's autoConnect flag; false unless setReConnect is called first.
     */
    private boolean reConnect;

    public DeviceConnectTask(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /**
     * 重连时由系统在设备出现后自动连接
     */
    public void setReConnect(boolean reConnect) {
        this.reConnect = reConnect;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        BluetoothGatt gatt = device.connectGatt(context, reConnect, new Callback(context));
        publishProgress(gatt);
        // True only means a GATT object was returned; whether it connects arrives later as a
        // ConnectionState broadcast from Callback.
        return gatt != null;
    }
}
