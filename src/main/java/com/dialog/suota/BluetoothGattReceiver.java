/*
 * Base receiver for the upgrade's in-app broadcasts: it only logs each action, and subclasses
 * override onReceive.
 */
package com.dialog.suota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 升级过程中应用内广播的接收者，子类处理具体的广播
 */
public class BluetoothGattReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BluetoothGattReceiver", "received " + intent.getAction());
    }
}
