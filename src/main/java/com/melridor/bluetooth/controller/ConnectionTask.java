/*
 * Receives the reconnect alarm broadcast and hands its context to ReconnectMechanism.reconnect,
 * tagged "ConnectionTask".
 */
package com.melridor.bluetooth.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.bluetooth.ble.connection.ReconnectMechanism;

public class ConnectionTask extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReconnectMechanism.reconnect(context, "ConnectionTask");
    }
}
