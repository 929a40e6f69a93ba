/*
 * Turns the scan messages that BtManager posts into three callbacks that run on the main thread,
 * because the constructor binds the handler to the main looper. handleMessage dispatches on
 * msg.what and silently drops any code it does not know.
 */
package com.norvefen.android.bt.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvefen.android.bt.BTInfo;

/**
 * Receives the scan results of BtManager: a matching meter, a scan with no match, the scan's end.
 */
public abstract class ScanCallBackHandler extends Handler {

    public static final int DEVICE_FOUND = 1;
    public static final int SCAN_NO_MATCH = 2;
    public static final int SCAN_FINISHED = 3;

    public ScanCallBackHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DEVICE_FOUND:
                // The key must match the one BtManager's scan callback uses; a message without it
                // passes null to onDeviceFound.
                BTInfo info = msg.getData().getParcelable("BTInfo");
                onDeviceFound(info);
                break;
            case SCAN_NO_MATCH:
                onScanNoMatch();
                break;
            case SCAN_FINISHED:
                onScanFinished();
                break;
            default:
                break;
        }
    }

    public abstract void onDeviceFound(BTInfo info);

    public abstract void onScanNoMatch();

    public abstract void onScanFinished();
}
