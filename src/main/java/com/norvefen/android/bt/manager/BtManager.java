/*
 * Runs a timed Bluetooth LE scan and reports its results as messages to a ScanCallBackHandler.
 * setContext and setHandler are needed before restartScan, which gets the scanner, starts it and
 * posts scanEnd on the main looper after SCAN_PERIOD. Each result whose advertised name is in
 * deviceNames becomes a DEVICE_FOUND message. When the timer fires, the scan stops, SCAN_NO_MATCH
 * is sent if nothing matched, and SCAN_FINISHED is then always sent. The scan callback, the timer
 * and stop all share the running and matched flags.
 */
package com.norvefen.android.bt.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.android.bt.handler.ScanCallBackHandler;

import java.util.Vector;

/**
 * Scans for meters by their advertised name and reports each match, a scan without a match and the
 * end of the scan to its ScanCallBackHandler.
 */
public class BtManager {

    /**
     * How long one scan runs before it ends.
     */
    private static final long SCAN_PERIOD = 10000;

    private Context context = null;
    private ScanCallBackHandler handler = null;
    private final Vector<String> deviceNames = new Vector<>();
    private boolean running = false;
    private boolean matched = false;
    private BluetoothLeScanner scanner = null;
    private final Handler timer = new Handler(Looper.getMainLooper());

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The running check drops results that arrive after stop, and a device with no name is
            // skipped before the lookup. Nothing removes repeats, so each matching result sends
            // its own message.
            if (running && device.getName() != null && deviceNames.contains(device.getName())) {
                matched = true;
                Message msg = handler.obtainMessage(ScanCallBackHandler.DEVICE_FOUND);
                Bundle bundle = new Bundle();
                bundle.putParcelable("BTInfo", new BTInfo(device.getAddress()));
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    };

    private final Runnable scanEnd = new Runnable() {
        @Override
        public void run() {
            stop();
            if (!matched) {
                handler.sendEmptyMessage(ScanCallBackHandler.SCAN_NO_MATCH);
            }
            handler.sendEmptyMessage(ScanCallBackHandler.SCAN_FINISHED);
        }
    };

    /**
     * Stops any scan and forgets the accepted names.
     */
    public void reset() {
        stop();
        deviceNames.clear();
        matched = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHandler(ScanCallBackHandler handler) {
        this.handler = handler;
    }

    /**
     * Advertised names accepted as meters.
     */
    public void setDeviceNames(Vector<String> names) {
        deviceNames.clear();
        deviceNames.addAll(names);
    }

    /**
     * Starts a new scan of SCAN_PERIOD ms; throws IllegalStateException when Bluetooth is off.
     */
    public void restartScan() {
        // The pending scanEnd and any running scan are cancelled first, so an old timer cannot end
        // the new scan early.
        stop();
        BluetoothAdapter adapter = ((BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("Bluetooth is off");
        }
        // matched is cleared only after the scanner is known, so a failed start keeps the previous
        // scan's flag.
        matched = false;
        running = true;
        scanner.startScan(scanCallback);
        timer.postDelayed(scanEnd, SCAN_PERIOD);
    }

    public void stop() {
        // Because the timer is removed here, a manual stop or reset sends neither SCAN_NO_MATCH
        // nor SCAN_FINISHED; only the timer path reports the end.
        timer.removeCallbacks(scanEnd);
        if (running) {
            running = false;
            scanner.stopScan(scanCallback);
        }
    }
}
