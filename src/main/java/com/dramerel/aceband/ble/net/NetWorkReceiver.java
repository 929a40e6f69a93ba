/*
 * On a connectivity broadcast, uploads the stored user's unsynced records when the active network
 * is connected.
 */
package com.dramerel.aceband.ble.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dramerel.aceband.ble.net.pub.UploadDataTask;

/**
 * 网络恢复时上传未同步的数据
 */
public class NetWorkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network leaves info null, and nothing
        // happens.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // u_id defaults to "", and UploadDataTask returns at once for an empty id, so a
            // logged-out state sends nothing.
            UploadDataTask.doUpoadDevTask((String) PrefUtil.readPreference("u_id", ""));
        }
    }
}
