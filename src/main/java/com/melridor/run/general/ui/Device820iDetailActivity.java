/*
 * Shows the one stored 820i watch record and runs its sync through a bound BLE service. onCreate
 * keeps the first 820i record and deletes any duplicates. It then builds a pairing payload from
 * the record's JSON info and binds RunSyncServiceFor820i with it; the binder arrives later through
 * DetailServiceConnection as syncController. A sync starts in onSyncClicked, passes through the
 * optional Bluetooth-enable request and the introduction screen via onActivityResult, and then
 * startSync hands a SyncResultCallback to the controller, which feeds the progress dialog and
 * finally showSyncResult. pendingAction is shared state read by handleAction, which the auth-token
 * callback, the result dialog and the remove dialog all reach.
 */
package com.melridor.run.general.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melridor.health.Activity2;
import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.data.PendingAction;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.ble.BleSyncController;
import com.melridor.run.general.ble.RunSyncServiceFor820i;
import com.melridor.run.general.ble.SyncLogger;

import java.nio.ByteOrder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Device820iDetailActivity extends Activity {
    /**
     * Null until DetailServiceConnection receives the service binder, and null again after the
     * service disconnects; startSync and the tap switch do nothing while it is null.
     */
    BleSyncController syncController;
    /**
     * Read by handleAction to choose what follows a token refresh or a dialog button;
     * refreshAuthToken resets it to checkDeviceVersion, and the remove dialog sets deleteDevice.
     */
    PendingAction pendingAction = PendingAction.checkDeviceVersion;
    DeviceRecord device = null;
    ProgressDialog syncProgressDialog = null;
    AlertDialog dialog = null;
    ProgressBar progressBar = null;
    TextView userNameView = null;
    TextView statusView = null;
    CheckBox checkBox = null;
    Button actionButton = null;
    /**
     * Set when a sync starts and cleared in showSyncResult.
     */
    boolean syncing = false;
    private TextView lastSyncView;
    private TextView firmwareView;
    private ServiceConnection serviceConnection = new DetailServiceConnection(this);
    private boolean serviceBound = false;
    /**
     * Total reported by the last finished or failed sync; it fills the result message and hides
     * the share button when it is zero.
     */
    int syncedCount = 0;
    AccountManagerCallback<Bundle> authCallback = new AuthTokenCallback(this);
    Handler handler = new SyncHandler(this);
    /**
     * Counts taps on the main screen for the hidden switch; reset on each create.
     */
    private int tapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_device820idetail);
        tapCount = 0;

        // keep the first 820i record and drop any duplicates
        Iterator<DeviceRecord> devices = ActivityRepository.DeviceStore.getDeviceInfos().iterator();
        while (devices.hasNext()) {
            DeviceRecord deviceRecord = devices.next();
            // The model match is exact and case-sensitive; records of other models are left in the
            // store.
            if (deviceRecord.getModel().equals("GoWatch820i")) {
                if (device == null) {
                    device = deviceRecord;
                } else {
                    ActivityRepository.DeviceStore.deleteDeviceInfoByMac(deviceRecord.getMacAddress());
                }
            }
        }
        if (device != null) {
            JSONObject json = new JSONObject();
            try {
                // If the info string is not valid JSON, the empty object stays, so every optString
                // call below returns an empty string.
                json = new JSONObject(device.getInfo());
            } catch (JSONException e) {
            }
            // pairing payload: 3 header bytes, 4 bytes pair time, 4 pairing code digits
            byte payload[] = new byte[11];
            payload[0] = 0;
            payload[1] = 1;
            payload[2] = 1;
            // pairTime must be stored as a decimal integer string; a missing key gives an empty
            // string, which Integer.valueOf rejects with NumberFormatException. The bytes are
            // copied from index 3, so a four-byte result fills indexes 3 to 6, just before the
            // code digits.
            byte pairTime[] = ActivityRepository.intToBytes(Integer.valueOf(json.optString("pairTime")), ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < pairTime.length; i++) {
                payload[3 + i] = pairTime[i];
            }
            String inPairingCode = json.optString("pairCode");
            int codeLength = inPairingCode.length();
            // Each code character is stored as its numeric value, not its character code: pairCode
            // "1234" gives bytes 1, 2, 3 and 4 at indexes 7 to 10. The code needs at least four
            // digit characters, and only the first four are used.
            payload[7] = (byte) (Integer.parseInt(inPairingCode.substring(0, 1)));
            payload[8] = (byte) (Integer.parseInt(inPairingCode.substring(1, 2)));
            payload[9] = (byte) (Integer.parseInt(inPairingCode.substring(2, 3)));
            payload[10] = (byte) (Integer.parseInt(inPairingCode.substring(3, 4)));
            Intent bleServiceIntent = new Intent(this, RunSyncServiceFor820i.class);
            // The service gets the watch's address and the finished payload as intent extras
            // before the bind.
            bleServiceIntent.putExtra("MacAddress", device.getMacAddress())
                    .putExtra("withPairingCode", payload);
            // BIND_AUTO_CREATE creates the service if needed, but the binder arrives
            // asynchronously in DetailServiceConnection, so syncController is still null when
            // onCreate returns.
            serviceBound = bindService(bleServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The labels are looked up and filled only when an 820i record exists; otherwise the
            // layout's defaults stay.
            TextView userName = (TextView) findViewById(R.id.tv_device820idetail_username);
            userName.setText(ActivityRepository.UnitSettings.getUsername());
            lastSyncView = (TextView) findViewById(R.id.tv_device820idetail_lastsynctime);
            firmwareView = (TextView) findViewById(R.id.tv_device820idetail_firmwareversion);
            lastSyncView.setText(ActivityRepository.formatDate(device.getLastSyncTime()));
            String firmware = json.optString("firmwareVersion");
            // An empty or missing firmware version shows as "--".
            firmware = (firmware.length() == 0) ? "--" : firmware;
            firmwareView.setText(firmware);
        }
        // Runs whether or not a watch record was found.
        refreshAuthToken();
    }

    @Override
    protected void onDestroy() {
        // bindService is only called when a device was found, so this unbinds only after a
        // successful bind.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    public void onBackClicked(View view) {
        this.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2718 is the request code of the sync introduction screen, and confirming it starts the
        // sync. 8193 is the code of the Bluetooth-enable request; once Bluetooth is on, the
        // introduction opens next, so a sync always passes through the introduction.
        if (requestCode == 2718) {
            if (resultCode == RESULT_OK) {
                startSync();
            }
        } else if (requestCode == 8193) {
            if (resultCode == RESULT_OK) {
                startActivityForResult(new Intent(this, DeviceSyncIntroductionActivity.class).putExtra("deviceName", getString(R.string.STRING_M3_1_820i)), 2718);
            }
        }
    }

    public void onSyncClicked(View view) {

        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // A phone without a Bluetooth adapter (null) takes the same path as a disabled adapter and
        // gets the enable request.
        if (adapter == null || !adapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 8193);
        } else {
            startActivityForResult(new Intent(this, DeviceSyncIntroductionActivity.class).putExtra("deviceName", getString(R.string.STRING_M3_1_820i)), 2718);
        }
    }

    private void startSync() {
        // Without a connected service the request is dropped silently and no dialog appears.
        if (syncController != null) {
            // The dialog is built once per sync and nulled again by showSyncResult, so each new
            // sync gets a fresh dialog.
            if (syncProgressDialog == null) {
                syncProgressDialog = new ProgressDialog(this);
                syncProgressDialog.setMessage(getString(R.string.STRING_M3_5_SYNC_ING));
                syncProgressDialog.setCancelable(false);
                syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
            syncProgressDialog.show();
            syncing = true;
            // A new SyncResultCallback is passed for each sync; its final step calls
            // showSyncResult.
            syncController.sync(new SyncResultCallback(this));
        }
    }

    final void refreshDevice() {
        // Repeats onCreate's lookup after a sync so the last-sync time and firmware labels show
        // the updated record; device ends up null if no 820i record is left.
        device = null;
        Iterator<DeviceRecord> devices = ActivityRepository.DeviceStore.getDeviceInfos().iterator();
        while (devices.hasNext()) {
            DeviceRecord deviceRecord = devices.next();
            if (deviceRecord.getModel().equals("GoWatch820i")) {
                if (device == null) {
                    device = deviceRecord;
                } else {
                    ActivityRepository.DeviceStore.deleteDeviceInfoByMac(deviceRecord.getMacAddress());
                }
            }
        }
        if (device != null) {
            JSONObject json = new JSONObject();
            try {
                json = new JSONObject(device.getInfo());
            } catch (JSONException e) {
            }
            lastSyncView.setText(ActivityRepository.formatDate(device.getLastSyncTime()));
            String firmware = json.optString("firmwareVersion");
            firmware = (firmware.length() == 0) ? "--" : firmware;
            firmwareView.setText(firmware);
        }
    }

    public void onRemove820iClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.STRING_M3_3_REMOVE_DEVICE_MSG)
                .setNegativeButton(R.string.STRING_BUTTON_NO, null)
                .setPositiveButton(R.string.STRING_BUTTON_OK, new RemoveDeviceListener(this))
                .show();
    }

    private void refreshAuthToken() {
        pendingAction = PendingAction.checkDeviceVersion;
        AccountManager manager = AccountManager.get(this);
        // Nothing is refreshed when no account of this type is on the device.
        Account[] accounts = manager.getAccountsByType("com.quaravel.wsfms");
        if (accounts.length == 0) {
            return;
        }
        Account account = accounts[0];
        // The cached token is read and invalidated so that the getAuthToken call below cannot
        // return it from the cache and must get a new one.
        String authToken = manager.peekAuthToken(account, "");
        manager.invalidateAuthToken("com.quaravel.wsfms", authToken);
        manager = AccountManager.get(this);
        // The account list is read a second time and its first entry used again.
        account = manager.getAccountsByType("com.quaravel.wsfms")[0];
        // With notifyAuthFailure false, no notification is raised when credentials are needed; the
        // result reaches authCallback.
        manager.getAuthToken(account, "", null, false, authCallback, null);
    }

    final void showSyncResult(boolean allowShare) {
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
            syncProgressDialog = null;
        }
        // Reloaded before the dialog so the labels show the record as the sync left it.
        refreshDevice();
        if (syncing) {
            syncing = false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // syncedCount must already hold this sync's total; SyncResultCallback sets it just before
        // calling here.
        builder.setMessage(String.format(getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), syncedCount));
        // OK goes to handleAction, so what follows depends on pendingAction at the moment of the
        // tap.
        builder.setPositiveButton(getString(R.string.STRING_BUTTON_OK), new SyncDoneListener(this));
        // Sharing is offered only for a completed sync that brought at least one activity; a
        // failed sync or a count of 0 shows only OK.
        if (allowShare && syncedCount != 0) {
            builder.setNegativeButton(getString(R.string.STRING_M1_2_SHARE_FACEBOOK), new ShareListener(this));
        }
        builder.show();
    }

    final void handleAction() {
        // Only two values act: listUserAccount shows the sync result again without sharing, and
        // deleteDevice closes the screen; checkDeviceVersion or any other value does nothing.
        switch (pendingAction) {
            case listUserAccount:
                showSyncResult(false);
                break;
            case deleteDevice:
                finish();
                break;
        }
    }

    /**
     * Opens the ephemeris screen for the 820i, marked as not coming from pairing.
     */
    public void onPherhemerisClicked(View view) {
        startActivity(new Intent(this, Ephemerisfor820IActivitry.class).putExtra("isComeFromPairing", false).putExtra("deviceName", getString(R.string.STRING_M3_1_820i)));
    }

    // hidden switch after repeated taps on the main screen
    public void onMainScreenClicked(View view) {
        // Taps 1 to 11 only count (tapCount goes from 0 to 11); from the 12th tap on, each tap
        // calls setDebugMode(false) when a controller is bound.
        if (tapCount <= 10) {
            tapCount++;
        } else if (syncController != null) {
            syncController.setDebugMode(false);
        }
    }

    /**
     * Keeps the activity's syncController in step with the bound service's lifetime.
     */
    static final class DetailServiceConnection implements ServiceConnection {
        private final Device820iDetailActivity activity;

        DetailServiceConnection(Device820iDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's binder must itself be a BleSyncController; any other binder throws
            // ClassCastException here.
            activity.syncController = (BleSyncController) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.syncController = null;
        }
    }

    /** The fresh token; then the pending action is handled. */
    static final class AuthTokenCallback implements AccountManagerCallback<Bundle> {
        private final Device820iDetailActivity activity;

        AuthTokenCallback(Device820iDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // getResult only completes the request; the token is not read, and any failure is
                // printed and ignored, so the message below is sent either way.
                future.getResult();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The empty message makes SyncHandler run handleAction on the handler's thread.
            activity.handler.sendEmptyMessage(0);
        }
    }

    /**
     * Created as a field when the activity is built, so it uses that thread's looper; every
     * message, whatever its what value, runs handleAction.
     */
    static final class SyncHandler extends Handler {
        private final Device820iDetailActivity activity;

        SyncHandler(Device820iDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.handleAction();
        }
    }

    /** The sync's progress on the dialog; at its end the count of activities and the result. */
    static final class SyncResultCallback implements SyncLogger {
        private final Device820iDetailActivity activity;

        SyncResultCallback(Device820iDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void log(String step, int total, int index, int max, int value) {
            // Only these two exact step names end the sync: "Sync Complete" allows sharing and
            // "Sync Failed" does not, and both take total as the synced count.
            if ("Sync Complete".equals(step) || "Sync Failed".equals(step)) {
                activity.syncedCount = total;
                activity.showSyncResult("Sync Complete".equals(step));
            } else if (activity.syncProgressDialog != null && max > 0) {
                activity.syncProgressDialog.setMax(max);
                activity.syncProgressDialog.setProgress(value);
            }
        }
    }

    /** The watch's record leaves the store, then the screen closes. */
    static final class RemoveDeviceListener implements DialogInterface.OnClickListener {
        private final Device820iDetailActivity activity;

        RemoveDeviceListener(Device820iDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Set before handleAction so that its deleteDevice case finishes the activity. The
            // record is deleted first, so the list screen rebuilds without this watch on resume;
            // with no record, the screen still closes.
            activity.pendingAction = PendingAction.deleteDevice;
            if (activity.device != null) {
                ActivityRepository.DeviceStore.deleteDeviceInfoByMac(activity.device.getMacAddress());
            }
            activity.handleAction();
        }
    }

    static final class SyncDoneListener implements DialogInterface.OnClickListener {
        private final Device820iDetailActivity activity;

        SyncDoneListener(Device820iDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.handleAction();
        }
    }

    /** Shares the latest activity on Facebook. */
    static final class ShareListener implements DialogInterface.OnClickListener {
        private final Device820iDetailActivity activity;

        ShareListener(Device820iDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Activity2 latest = ActivityRepository.DeviceStore.getLatestActivity();
            // With no stored activity, the tap only closes the dialog.
            if (latest != null) {
                activity.startActivity(new Intent(activity, FacebookShareActivity.class).putExtra("ActivityID", latest.getActivityId()));
            }
        }
    }
}
