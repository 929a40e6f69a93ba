/*
 * Runs a device sync through the bound SyncService on behalf of one Activity and reports the
 * outcome to a SyncResultListener. startSync records the callback and device model, binds the
 * service if no binder is held and arms a ten-second timeout; onServiceConnected cancels the
 * timeout and calls runSync, which marks the device's config object as syncing, keeps the screen
 * on and starts the sync with a status listener. Status codes are handled on the UI thread, where
 * completion or failure clears the syncing flag, unbinds and calls the listener. The syncing flag
 * stops a second sync from starting while one runs.
 */
package com.melridor.ui.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.Toast;

import com.melridor.bluetooth.ble.connection.data.CareWatchPreset;
import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.ble.connection.data.MelridorCarePreset;
import com.melridor.bluetooth.ble.connection.data.SpovanPilotDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iNotifyDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;
import com.melridor.service.SyncService;
import com.melridor.service.SyncService.StatusListener;
import com.melridor.service.SyncService.SyncBinder;

public class SyncManager {
    private final Activity mActivity;
    private final Handler handler;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
     * run on a thread that has one, such as the UI thread; the timeout runs there.
     */
    public SyncManager(Activity activity) {
        this.mActivity = activity;
        handler = new Handler();
    }

    private boolean syncing = false;

    /**
     * Keeps the local flag and the per-model config object in step; models not listed in the
     * switch, or a null model, update only the local flag.
     */
    private void setSyncMode(final boolean enable) {
        syncing = enable;
        if (getDeviceType() != null)
            switch (getDeviceType()) {

                case MelriDorCare:

                    MelridorCarePreset.melridorCareConfig.setSyncing(enable);
                    break;

                case MelriDorCareX:

                    CareXProfiles.profile.setSyncing(enable);
                    break;

                case MelriDorCareXHR:

                    CareXHrProfiles.profile.setSyncing(enable);
                    break;

                case GoWatch820iSupportNotification:

                    Watch820iNotifyDeviceConfig.info.setSyncing(enable);
                    break;
                case GoWatchXPRO:

                    WatchXProDeviceConfig.info.setSyncing(enable);
                    break;
                case GoWatch110i:

                    Watch110iDeviceConfig.info.setSyncing(enable);
                    break;
                case GoWatch110iPlus:

                    Watch110iPlusDeviceConfig.info.setSyncing(enable);
                    break;
                case CareWatch:

                    CareWatchPreset.careWatchConfig.setSyncing(enable);
                    break;
                case SpovanPilot:

                    SpovanPilotDeviceConfig.info.setSyncing(enable);
                    break;
                default:

                    break;
            }
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Set by startSync before binding and read by onServiceConnected, so it decides which device
     * the pending bind will sync.
     */
    private DeviceModel deviceType;

    public DeviceModel getDeviceType() {
        return deviceType;
    }

    /** The connections ask under these names whether a sync runs and for which device. */
    public boolean isRunning() {
        return isSyncing();
    }

    public DeviceModel getTargetAddress() {
        return deviceType;
    }

    public DeviceModel getSyncingDeviceId() {
        return deviceType;
    }

    /**
     * Set only by startSync when no sync is running; runSync, the status handler and the timeout
     * call it without a null check, so startSync must come first.
     */
    private SyncResultListener callback;

    public SyncResultListener getCallback() {
        return callback;
    }

    /**
     * Non-null only between onServiceConnected and unbindSync; a held binder lets startSync skip
     * binding.
     */
    private SyncBinder syncBinder;

    /**
     * Has three outcomes: without a binder it shows a toast, unbinds and reports 700; while
     * already syncing it reports 620 with the device's display name; otherwise it starts the sync.
     * Counters are reset before starting so each run's onPartial counts only its own codes.
     */
    private void runSync(final DeviceModel type) {
        if (syncBinder == null) {
            Toast.makeText(mActivity.getApplicationContext(), "Sync Failed\nservice not bind",
                    Toast.LENGTH_SHORT).show();
            unbindSync();
            callback.onFailure(700, "service not bind");
        } else if (isSyncing()) {
            callback.onFailure(620, MelridorUtils.getDeviceName(mActivity.getApplicationContext(), deviceType));
        } else {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setSyncMode(true);

            warningCount = 0;
            errorCount = 0;
            syncBinder.startSync(type, new StatusListener() {

                @Override
                public void onStatus(final int code,
                                     final String message, final int arg1, final int arg2) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Code 10 ends the run: syncing is cleared, the service unbound and
                            // the keep-screen-on flag cleared, and onSuccess is called only if no
                            // 34 or 35 codes came; two 34s and one 35 give onPartial(2, 1). Code
                            // 33 is passed straight to onWarning without counting.
                            switch (code) {
                                case 10:

                                    setSyncMode(false);
                                    Toast.makeText(
                                            mActivity.getApplicationContext(),
                                            mActivity
                                                    .getString(R.string.String_Sync_Complete),
                                            Toast.LENGTH_LONG).show();
                                    unbindSync();
                                    if (warningCount == 0 && errorCount == 0)
                                        callback.onSuccess();
                                    else
                                        callback.onPartial(warningCount, errorCount);

                                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                case 33:

                                    callback.onWarning(message, arg1, arg2);

                                    break;
                                case 34:

                                    warningCount++;
                                    break;
                                case 35:

                                    errorCount++;
                                    break;
                                default:

                                    // 620 is forwarded as a failure with the device name but
                                    // leaves syncing on and the service bound; every other code
                                    // ends the run as 10 does, with a failure toast and onFailure
                                    // instead.
                                    if (code == 620) {
                                        callback.onFailure(620, MelridorUtils.getDeviceName(mActivity.getApplicationContext(), deviceType));
                                    } else {
                                        setSyncMode(false);
                                        Toast.makeText(
                                                mActivity.getApplicationContext(),
                                                mActivity
                                                        .getString(R.string.String_Sync_Failed)
                                                        + "\n" + AppUtils.getErrorMessage(code, message),
                                                Toast.LENGTH_LONG).show();
                                        unbindSync();
                                        callback.onFailure(code, message);
                                        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                    break;
                            }
                        }
                    });
                }
            });
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binding arrived, so the pending timeout is cancelled before the sync starts.
            handler.removeCallbacks(timeoutTask);
            syncBinder = (SyncBinder) service;
            runSync(deviceType);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the binding clears syncBinder, so the next startSync binds again.
            unbindSync();
        }
    };

    /**
     * A call while syncing reports 620 with the running device's name and leaves callback and
     * deviceType untouched. Otherwise the sync starts at once when a binder is held, or after
     * binding; the timeout is posted only on the binding path.
     */
    public void startSync(DeviceModel type, SyncResultListener syncResult) {

        if (isSyncing()) {
            syncResult.onFailure(620, MelridorUtils.getDeviceName(mActivity.getApplicationContext(), this.deviceType));
        } else {
            this.callback = syncResult;
            this.deviceType = type;
            if (syncBinder == null) {
                final Intent intent = new Intent(mActivity.getApplicationContext(), SyncService.class);
                if (!mActivity.getApplicationContext().bindService(
                        intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                    // drop any stale binding and try once more
                    unbindSync();
                    mActivity.getApplicationContext().bindService(
                            intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                }
                // Gives onServiceConnected 10 * 1000 ms, ten seconds, to arrive before timeoutTask
                // reports failure.
                handler.postDelayed(timeoutTask, 10 * 1000);
            } else {
                runSync(type);
            }
        }
    }

    /**
     * Clears the syncing flag on the device config and drops the binding.
     */
    public void stopSync() {
        setSyncMode(false);
        unbindSync();
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound; it is
     * ignored so this can be called in any state.
     */
    private void unbindSync() {
        try {
            mActivity.getApplicationContext().unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
        }
        syncBinder = null;
    }

    /**
     * Counts of status codes 34 and 35 in the current run, reset by runSync and read when code 10
     * arrives.
     */
    private int warningCount = 0;
    private int errorCount = 0;

    public interface SyncResultListener {
        void onWarning(String message, int arg1, int arg2);

        void onPartial(int warnings, int errors);

        void onFailure(int errorCode, String errorMessage);

        void onSuccess();
    }

    /**
     * If the binder is still missing when this fires, binding is abandoned and the callback gets
     * code 700; when onServiceConnected has run first, it has already removed this task.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(timeoutTask);
            if (syncBinder == null) {
                Toast.makeText(mActivity.getApplicationContext(), "Sync Failed\nbind service timeout",
                        Toast.LENGTH_SHORT).show();
                unbindSync();
                callback.onFailure(700, "bind service timeout");
            }
        }
    };
}
