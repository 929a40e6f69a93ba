/*
 * Runs a firmware update for one band model. The constructor reads the stored address and firmware
 * version for the chosen model. start() either scans for a device advertising a known name or uses
 * that address; 2 s later it drops the app's own connection, copies the matching firmware asset to
 * storage, and starts the DFU service for that model, or Care2HrBandManager.updateFirmware for
 * Care2HR. Progress and error broadcasts drive a 30 s watchdog and a bounded retry loop in
 * handleFailure. Every outcome goes to the single UpdateProgressCallback passed to start().
 */
package com.melridor.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.ble.connection.data.CareOneProfiles;
import com.melridor.bluetooth.ble.connection.data.MelridorCarePreset;
import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.command.CareCommand;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.ble.callback.UpdateCallbacks;
import com.melridor.contract.MelridorUtils;
import com.melridor.contract.DeviceContract;
import com.melridor.health.DeviceRecord;
import com.melridor.service.dfu.v20140707.DfuService;
import com.dramerel.aceband.sdk.OtaCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import tw.com.velrenia.io.GetFreeSpace;

public class DfuController {

    /**
     * Recover has no stored device: the scan replaces it with MelriDorCare, MelriDorCareX or
     * MelriDorCareXHR according to the advertised name. The other values select the database key,
     * the asset file and the DFU service class.
     */
    public enum DfuTarget {
        Recover, MelriDorCare, MelriDorCareX, MelriDorCareXHR,
        MelriDorCareOne, MelriDorCare2HR
    }

    private final Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null when no stored device was found, in which case start() fails the address check and
     * reports 28. In Recover mode the scan result fills it in.
     */
    private String macAddress;
    /**
     * For CareX this is compared as a string with "2.02.01" to choose between the two DfuService
     * classes, in both start and stop, so the class that is stopped matches the class that was
     * started.
     */
    private String firmwareVersion;
    private String fileName = "";

    /**
     * The scan callback changes this, so every later switch sees the model that was found, not
     * Recover.
     */
    private DfuTarget state = DfuTarget.Recover;
    /**
     * Set by start(). The scan timeout, the broadcasts, the OTA callback and the retries all
     * report through it, so start() must run before any of them.
     */
    private UpdateCallbacks.UpdateProgressCallback callback = null;

    /**
     * Only disconnectConnected() sets this, and handleFailure grants extra retry rounds when it is
     * true. It stays false in Recover mode because the scan path skips disconnectConnected().
     */
    private boolean hasNewerFirmware = false;

    public DfuController(Context context, DfuTarget state) {
        this.mContext = context;
        this.state = state;
        // Recover has no case in this switch, so device stays null and macAddress stays null until
        // a scan supplies one.
        DeviceRecord device = null;
        switch (this.state) {
            case MelriDorCare:
                device = MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CARE");
                break;
            case MelriDorCareX:
                device = MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CAREX");
                break;
            case MelriDorCareXHR:
                device = MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CAREXPlusHR");
                break;
            case MelriDorCareOne:
                device = MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CAREONE");
                break;
            case MelriDorCare2HR:
                device = MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CARE2");
                break;
        }
        if (device != null) {
            macAddress = device.getMacAddress();
            try {
                // A malformed device info string is logged and firmwareVersion is left empty,
                // as for a missing key.
                firmwareVersion = new JSONObject(device.getDetails())
                        .optString("firmwareVersion");
            } catch (Exception e) {
                e.printStackTrace();
                firmwareVersion = "";
            }
        }
    }

    public void start(UpdateCallbacks.UpdateProgressCallback callback) {
        this.callback = callback;
        // There are three outcomes. Recover scans for up to 8 s. A valid stored address first
        // sends a command to the connected device and then starts the update 2 s later. Anything
        // else, including a null address, fails at once with 28.
        if (state == DfuTarget.Recover) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            mBluetoothAdapter.startLeScan(scanCallback);
            // A matching scan result cancels this 8000 ms timeout; otherwise scanTimeoutTask stops
            // the scan and reports 28.
            mHandler.postDelayed(scanTimeoutTask, 8000);
        } else if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            // Runs before the delayed reset, so hasNewerFirmware is settled before any failure can
            // reach handleFailure.
            disconnectConnected();
            scheduleRetryCheck();
        } else {
            this.callback.onFailure(28);
        }
    }

    /**
     * Despite its name, this only sends a command to the already connected device of the first
     * profile whose address matches, and sets hasNewerFirmware. The actual disconnect happens
     * later in resetConnection().
     */
    private void disconnectConnected() {
        hasNewerFirmware = false;
        if (macAddress.equals(MelridorCarePreset.melridorCareConfig.getMacAddress())
                && MelridorCarePreset.melridorCareConfig.isConnected()) {
            CareCommand.requestVersion(DeviceContract.DeviceModel.MelriDorCare);
        } else if (macAddress.equals(CareXProfiles.profile.getMacAddress())) {
            // Compares version strings, not numbers: "2.01.09" sorts below "2.02.01".
            if (firmwareVersion.compareTo("2.02.01") < 0) {
                // An empty firmwareVersion, from a missing or malformed details string, compares
                // below "2.02.01" and so takes this older-firmware branch. The version is
                // requested only while connected.
                if (CareXProfiles.profile.isConnected()) {
                    CareCommand.requestVersion(DeviceContract.DeviceModel.MelriDorCareX);
                }
            } else {
                // Newer CareX firmware earns the extra retry rounds even when not connected; the
                // XHR branch below also requires a connection.
                hasNewerFirmware = true;
            }
        } else if (macAddress.equals(CareXHrProfiles.profile.getMacAddress())
                && CareXHrProfiles.profile.isConnected()) {
            hasNewerFirmware = true;
        } else if (macAddress.equals(CareOneProfiles.profile.getMacAddress())
                && CareOneProfiles.profile.isConnected()) {
            CareOneCommand.enableAlarmSeven(DeviceContract.DeviceModel.MelriDorCareOne);
        } else if (Care2HrBandManager.isConnected()) {

        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Devices with no advertised name are ignored. Matching is case-insensitive on
                    // the exact name, so "mtk" matches but "MTK3" does not.
                    if (device.getName() != null) {
                        boolean found = false;
                        if (device.getName().equalsIgnoreCase("MTK")) {
                            state = DfuTarget.MelriDorCare;
                            found = true;
                        } else if (device.getName().equalsIgnoreCase("MTK4")) {
                            state = DfuTarget.MelriDorCareX;
                            found = true;
                        } else if (device.getName().equalsIgnoreCase("MTK5")) {
                            state = DfuTarget.MelriDorCareXHR;
                            found = true;
                        }
                        if (found) {
                            // Stopping the scan and cancelling the timeout first keeps later
                            // results and the 8 s timer from acting after a match.
                            mBluetoothAdapter.stopLeScan(scanCallback);
                            mHandler.removeCallbacks(scanTimeoutTask);
                            macAddress = device.getAddress();
                            // Setting an empty string lets later compareTo calls work; for CareX
                            // it selects the older DfuService class because "" sorts below
                            // "2.02.01".
                            firmwareVersion = "";
                            Log.d("DFUController", "target mac address: " + macAddress);
                            // Goes straight to the delayed reset and skips disconnectConnected().
                            scheduleRetryCheck();
                        }
                    }
                }
            };

    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            mBluetoothAdapter.stopLeScan(scanCallback);
            callback.onFailure(28);
        }
    };

    /**
     * Removing the task first keeps at most one retryTask pending, so repeated calls push the
     * reset to 2000 ms after the latest call instead of queuing several.
     */
    private void scheduleRetryCheck() {
        mHandler.removeCallbacks(retryTask);
        mHandler.postDelayed(retryTask, 2000);
    }

    /**
     * The LOG action is registered, but progressReceiver ignores it; only PROGRESS and ERROR
     * change state.
     */
    private IntentFilter buildProgressFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return filter;
    }

    /**
     * Written by each broadcast event: true after -1, -2 or an error code, false after -4, -6 or a
     * plain progress value. handleFailure reads it to choose between retrying and giving up.
     */
    private boolean shouldRetry = false;
    /**
     * Counts resets within the current round, up to 5, and returns to 0 when a new round starts or
     * the update is given up.
     */
    private int retryCount = 0;
    /**
     * Counts rounds granted beyond the first while hasNewerFirmware is true, up to 3; this class
     * only ever increments it.
     */
    private int extraRetries = 0;
    /**
     * The no-argument constructor binds the handler to the Looper of the thread that constructs
     * the controller, and every timer here runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            resetConnection();
        }
    };

    /**
     * Watchdog: posted 30 s after each DFU event and replaced by the next one, so handleFailure
     * runs only when 30 s pass with no new event.
     */
    private final Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            handleFailure();
        }
    };

    private void resetConnection()
    {
        // Only the first profile whose address matches is cleared and disconnected; a Care2HR
        // address matches none and goes straight to the service restart. macAddress cannot be null
        // here because start() and the scan check it before this runs.
        if (macAddress.equals(MelridorCarePreset.melridorCareConfig.getMacAddress())) {
            MelridorCarePreset.melridorCareConfig.setMacAddress("", null);
            MelridorCarePreset.melridorCareConfig.disconnectDevice2();
        }
        else if (macAddress.equals(CareXProfiles.profile.getMacAddress())) {
            CareXProfiles.profile.setMacAddress("", null);
            CareXProfiles.profile.disconnectDevice2();
        }
        else if (macAddress.equals(CareXHrProfiles.profile.getMacAddress())) {
            CareXHrProfiles.profile.setMacAddress("", null);
            CareXHrProfiles.profile.disconnectDevice2();
        }
        else if (macAddress.equals(CareOneProfiles.profile.getMacAddress())) {
            CareOneProfiles.profile.setMacAddress("", null);
            CareOneProfiles.profile.disconnectDevice2();
        }

        // Stopping first unregisters progressReceiver and stops any running service, so each retry
        // starts clean without the receiver being registered twice.
        stopDfuService();
        startDfuService();
    }

    private void startDfuService() {
        LocalBroadcastManager manager =
                LocalBroadcastManager.getInstance(mContext);
        // Registered before the asset is opened, so if the copy throws, the receiver stays
        // registered until the next stopDfuService().
        manager.registerReceiver(progressReceiver, buildProgressFilter());

        try {
            switch (state) {
                case MelriDorCare:
                    fileName = "MelriDor_CARE_2.01.04.hex";
                    break;
                case MelriDorCareX:
                    fileName = "MelriDor_CAREX_2.03.01.hex";
                    break;
                case MelriDorCareXHR:
                    fileName = "MelriDor_CAREXHR_2.03.01.hex";
                    break;
                case MelriDorCareOne:
                    fileName = "MelriDor_CAREONE_4.zip";
                    break;
                case MelriDorCare2HR:
                    fileName = "MelriDor_CARE2HR_147.bin";
                    break;
            }
            // The chosen name must exist in the app's assets, or open() throws and 609 is
            // reported.
            InputStream inputStream = mContext.getAssets().open(fileName);
            String targetPath = "";
            // Asks for a directory with 12 * 1024 * 1024 = 12,582,912 bytes free; on null the copy
            // is skipped and targetPath stays empty.
            String path = GetFreeSpace.getPath_with_EnoughSpace(12 * 1024 * 1024, mContext);
            if (path != null) {
                targetPath = path + File.separator + fileName;
                File existingFile = new File(targetPath);
                // Delete the existing file if it exists
                if (existingFile.exists()) {
                    existingFile.delete();
                }
                // Create the new file
                copyAssetToFile(inputStream, targetPath);
            }

            // Each model gets its own DfuService class and device-type extra, and all of them pass
            // the same address and file-path extras.
            switch (state) {
                case MelriDorCare:
                    mContext.startService(new Intent(mContext, DfuService.class)
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CARE")
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", targetPath));
                    break;
                case MelriDorCareX:
                    // Uses the same version test as disconnectConnected() and stopDfuService():
                    // firmware below "2.02.01", including an empty string, uses the older
                    // DfuService, otherwise the v20160706 one.
                    mContext.startService(new Intent(mContext,
                            firmwareVersion.compareTo("2.02.01") < 0 ?
                                    DfuService.class :
                                    com.melridor.service.dfu.v20160706.DfuService.class)
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREX")
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", targetPath));
                    break;
                case MelriDorCareXHR:
                    mContext.startService(new Intent(mContext,
                            com.melridor.service.dfu.v20160706.DfuService.class)
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREXPlusHR")
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", targetPath));
                    break;
                case MelriDorCareOne:
                    mContext.startService(new Intent(mContext,
                            com.melridor.service.dfu.v20150126.dfu.DfuService.class)
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREONE")
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", macAddress)
                            .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", targetPath));
                    break;
                case MelriDorCare2HR:
                    // Care2HR bypasses the DFU service and its broadcasts; progress and the result
                    // arrive through otaCallback instead.
                    Care2HrBandManager.updateFirmware(targetPath, otaCallback);
                    break;
            }
        } catch (Exception e) {
            // A failure in opening, copying or starting reports 609 without any retry.
            this.callback.onFailure(609);
        }
    }

    /**
     * Copies in 8192-byte chunks until read() returns -1, writing only the bytes actually read so
     * a short final chunk is not padded. It also closes the asset stream the caller opened.
     */
    private void copyAssetToFile(InputStream inputStream, String targetPath) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(targetPath);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer, 0, 8192)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.close();
        inputStream.close();
    }

    private void stopDfuService() {
        LocalBroadcastManager manager =
                LocalBroadcastManager.getInstance(mContext);
        MelridorUtils.unregisterReceiverSafely(manager, progressReceiver);

        // There is no Care2HR case, so for that model only the receiver is removed and the OTA
        // update is not stopped here.
        switch (state) {
            case MelriDorCare:
                mContext.stopService(new Intent(mContext, DfuService.class));
                break;
            case MelriDorCareX:
                mContext.stopService(new Intent(mContext,
                        firmwareVersion.compareTo("2.02.01") < 0 ?
                                DfuService.class :
                                com.melridor.service.dfu.v20160706.DfuService.class));
                break;
            case MelriDorCareXHR:
                mContext.stopService(new Intent(mContext,
                        com.melridor.service.dfu.v20160706.DfuService.class));
                break;
            case MelriDorCareOne:
                mContext.stopService(new Intent(mContext,
                        com.melridor.service.dfu.v20150126.dfu.DfuService.class));
                break;
        }
    }

    // Retries up to 5 times; devices with newer firmware get up to 3 more rounds
    private void handleFailure() {
        // The service and any pending watchdog are stopped first so that neither can act while the
        // retry starts.
        stopDfuService();
        cancelPendingTasks();
        if (shouldRetry) {
            // Trace with hasNewerFirmware true and every attempt failing: retries 1 to 5 raise
            // retryCount to 5, then each of 3 extra rounds resets it and allows 1 + 5 more
            // attempts, 23 retries in all before onFailure(31). Without the flag it gives up after
            // 5.
            if (retryCount < 5) {
                retryCount++;
                resetConnection();
            } else if (hasNewerFirmware) {
                if (extraRetries < 3) {
                    retryCount = 0;
                    extraRetries++;
                    resetConnection();
                } else {
                    shouldRetry = false;
                    retryCount = 0;
                    callback.onFailure(31);
                }
            } else {
                shouldRetry = false;
                retryCount = 0;
                callback.onFailure(31);
            }
        } else {
            // If the last event did not request a retry, the update fails at once with 31.
            shouldRetry = false;
            retryCount = 0;
            callback.onFailure(31);
        }
    }

    /**
     * Removes both the delayed first reset and the watchdog; only scanTimeoutTask is left
     * untouched.
     */
    private void cancelPendingTasks() {
        mHandler.removeCallbacks(retryTask);
        mHandler.removeCallbacks(restartTask);
    }

    /**
     * Used only for Care2HR. Failures go to onError(31, referenceId) rather than onFailure, and
     * this path has no retry and no watchdog.
     */
    private final OtaCallback otaCallback = new OtaCallback() {
        @Override
        public void onPrepareUpdate(String referenceId) {
            Log.e("mOtaCallback", "onPrepareUpdate : " + referenceId);
        }

        @Override
        public void onStart(String referenceId) {
            Log.e("mOtaCallback", "onStart : " + referenceId);
        }

        @Override
        public void onPostUpdateRestart(String referenceId) {
            Log.e("mOtaCallback", "onPostUpdateRestart : " + referenceId);
        }

        @Override
        public void onProgress(int progress) {
            Log.e("mOtaCallback", String.format("onProgress : %d", progress));
            // The OTA progress value is forwarded unchanged, without going through onDfuEvent.
            callback.onProgress(progress);
        }

        @Override
        public void onFailed(String referenceId) {
            Log.e("mOtaCallback", "onFailed : " + referenceId);
            callback.onError(31, referenceId);
        }

        @Override
        public void onSuccess() {
            Log.e("mOtaCallback", "onSuccess");
            callback.onSuccess();
        }
    };

    private final BroadcastReceiver progressReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing EXTRA_DATA reads as 0: a progress broadcast then reports 0, while
                    // an error broadcast falls into the default error branch and retries.
                    final String url = intent.getAction();
                    if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(url)) {
                        final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                        onDfuEvent(progress, false);
                    } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(url)) {
                        final int errorCode = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                        onDfuEvent(errorCode, true);
                    }
                }
            };

    private void onDfuEvent(int progress, boolean error) {
        // The switch looks only at the value, so an ERROR broadcast carrying -6 to -1 takes the
        // same branch as a progress one; the error flag matters only in default.
        switch (progress) {
            case -6:
                // Retry is turned off, timers and the service are stopped, and success is
                // reported.
                shouldRetry = false;
                cancelPendingTasks();
                stopDfuService();
                callback.onSuccess();
                break;
            case -5:
                // Only re-arms the 30 s watchdog and leaves shouldRetry as it was.
                cancelPendingTasks();
                mHandler.postDelayed(restartTask, 30 * 1000);
                break;
            case -4:
                // Re-arms the watchdog with retry off, so 30 s without another event ends in
                // onFailure(31).
                shouldRetry = false;
                cancelPendingTasks();
                mHandler.postDelayed(restartTask, 30 * 1000);
                break;
            case -2:
            case -1:
                // Reports -1 to the caller and arms the watchdog with retry on, so a 30 s stall
                // leads to a reset.
                shouldRetry = true;
                callback.onProgress(-1);
                cancelPendingTasks();
                mHandler.postDelayed(restartTask, 30 * 1000);
                break;
            default:
                if (error) {
                    // An error code retries immediately instead of waiting for the watchdog.
                    shouldRetry = true;
                    cancelPendingTasks();
                    handleFailure();
                } else {
                    // A plain progress value clears shouldRetry, so a stall after, say, progress
                    // 50 ends in onFailure(31) once the 30 s watchdog fires.
                    shouldRetry = false;
                    callback.onProgress(progress);
                    cancelPendingTasks();
                    mHandler.postDelayed(restartTask, 30 * 1000);
                }
                break;
        }
    }
}
