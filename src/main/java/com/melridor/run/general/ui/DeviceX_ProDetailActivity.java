/*
 * Shows the stored X-PRO watch record and lets the user sync it, set its step goal, set
 * notifications or remove it. onCreate keeps only the first record with the X-PRO model string,
 * deleting the rest, binds the sync service for that record's MAC address and fills the labels
 * from the store. While the screen is resumed, a self-reposting poller on pollHandler redraws the
 * connect icon. A sync runs Bluetooth-enable request, introduction screen, startSync; SyncCallback
 * drives the progress dialog and showSyncResult ends it. The step goal is written to the watch and
 * resent every second until DataReceiver sees the watch's reply or the screen is destroyed, and
 * pendingAction picks what handlePendingAction does when the token callback, a removal or the
 * result dialog's OK calls it.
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
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.data.PendingAction;
import com.melridor.health.Activity2;
import com.melridor.health.DeviceRecord;
import com.melridor.health.StepRecord2;
import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.ble.RunSyncServiceForX_Pro;
import com.melridor.run.general.ble.SyncClient;
import com.melridor.run.general.ble.SyncLogger;
import com.melridor.run.general.notification.NotificationListenerForRUN;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.nio.ByteOrder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************************************************
 * DeviceX_ProDetailActivity
 * the detail activity of the GoWatch X-PRO device.
 *************************************************************************************************/
public class DeviceX_ProDetailActivity extends Activity {

	private final String deviceName = "MelriDor_X-PRO";

    /**
     * Request codes that onActivityResult uses to tell the Bluetooth-enable answer from the
     * introduction screen's answer; they only need to differ from each other.
     */
    private static final int REQUEST_ENABLE_BT = 8193;
    private static final int REQUEST_INTRODUCTION_ACTIVITY = 2718;

    /**
     * Taps on the main screen, counted by onMainScreenClicked up to 11; taps after that switch the
     * sync client's logging off.
     */
    private int mainScreenTapCount;
    ProgressHelper listAdapter = new ProgressHelper(this);

    /**
     * Binder of the sync service, set and cleared by SyncServiceConnection; it is null until the
     * service connects, and startSync does nothing while it is null.
     */
    SyncClient syncClient;
    boolean pendingConnect;

    private ServiceConnection syncServiceConnection = new SyncServiceConnection(this);
    /**
     * Delay in milliseconds before the first status check after onResume and between later checks
     * by StatusPoller.
     */
    private final int reconnectDelayMs = 2000;
    /**
     * Last link state drawn on screen, kept so StatusPoller only redraws when the state changes.
     */
    boolean connected;

    /**
     * Created in onCreate on the main thread; it carries the StatusPoller chain between onResume
     * and onPause.
     */
    Handler pollHandler;

    Runnable statusPoller = new StatusPoller(this);

    // handles the broadcast reported from service.
    private BroadcastReceiver dataReceiver = new DataReceiver(this);

    /**
     * The single X-PRO record kept in the store, or null when there is none; in that case no
     * service is bound and the info labels are never looked up.
     */
    DeviceRecord boundDevice = null;

    private TextView lastSyncTimeView;
    TextView stepGoalView;
    private TextView firmwareVersionView;

    private ImageView connectStatusIcon;
    private TextView connectStatusText;
    /**
     * Progress dialog of the running sync; showSyncResult dismisses it and sets it to null, so
     * each sync after a finished one builds a fresh dialog.
     */
    ProgressDialog syncProgressDialog = null;
    boolean syncing = false;
    /**
     * Count passed as total in the sync's last log call; it fills the failure message and decides
     * whether the share button is offered.
     */
    int syncedSteps = 0;

    AccountManagerCallback<Bundle> authCallback = new AuthCallback(this);

    /**
     * Starts as checkDeviceVersion, which handlePendingAction ignores; deleteDevice closes the
     * screen and listUserAccount shows the failure result.
     */
    PendingAction pendingAction = PendingAction.checkDeviceVersion;
    /**
     * Built during construction on the main thread, so the message AuthCallback sends runs
     * handlePendingAction there.
     */
    Handler timeoutHandler = new TimeoutHandler(this);

    /**
     * Carries the step goal resend chain; onDestroy and DataReceiver remove stepSendTask from it.
     */
    Handler delayHandler = new Handler();
    Runnable stepSendTask = new StepSendTask(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_devicex_prodetail);

        mainScreenTapCount = 0;

        connectStatusIcon = (ImageView) findViewById(R.id.img_devicex_prodetail_connect_status);

        connectStatusText = (TextView) findViewById(R.id.tv_devicex_prodetail_connect_status);

        // try to get the connection status from the X_Pro ble controller.
        connected = BleController.instance.isConnected();

        // Draws the first icon and text from the state read just above; StatusPoller only redraws
        // on later changes.
        updateConnectionStatus(connected);

        pollHandler = new Handler();

        // bind the X-PRO data.
        // here we specifically check model type is "GoWatchXPRO"
        // assumed the device list contains only one XPRO device. If there are more than one X-Pro device,
        // remove all except the first one.
        List<DeviceRecord> deviceCollection = ActivityRepository.DeviceStore.getDeviceInfos();

        for (DeviceRecord device : deviceCollection) {

            if (device.getModel().equals("GoWatchXPRO")) {
                // specifies the device is X-Pro.
                if (boundDevice == null) {
                    boundDevice = device;
                } else {
                    ActivityRepository.DeviceStore.deleteDeviceInfoByMac(device.getMacAddress());
                }
            }
        }

        if (boundDevice != null) {
            // If the stored info is not valid JSON, the exception is dropped and this empty object
            // stays, so optString below yields an empty string and the label shows "--".
            JSONObject infoObj = new JSONObject();

            try {
                infoObj = new JSONObject(this.boundDevice.getInfo());
            } catch (JSONException ex) {
            }

            // binds the service.
            Intent bindIntent = new Intent(this, RunSyncServiceForX_Pro.class).putExtra("MacAddress", boundDevice.getMacAddress());
            // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not running;
            // the binder arrives later through SyncServiceConnection.
            bindService(bindIntent, syncServiceConnection, 1);

            TextView userNameView = (TextView) findViewById(R.id.tv_devicex_prodetail_username);
            String userName = ActivityRepository.UnitSettings.getUsername();
            userNameView.setText(userName);

            lastSyncTimeView = (TextView) findViewById(R.id.tv_devicex_prodetail_lastsynctime);
            stepGoalView = (TextView) findViewById(R.id.tv_devicex_prodetail_stepgoal);
            firmwareVersionView = (TextView) findViewById(R.id.tv_devicex_prodetail_firmwareversion);

            lastSyncTimeView.setText(ActivityRepository.formatDate(boundDevice.getLastSyncTime()));

            StepRecord2 stepGoal = ActivityRepository.DeviceStore.getLatestStepGoal();
            // Default of 10000 steps when no goal has been saved yet; sendStepGoal and the goal
            // picker fall back to the same number.
            int stepGoalValue = 10000;

            if (stepGoal != null) {
                stepGoalValue = stepGoal.getGoal();
            }

            stepGoalView.setText(String.valueOf(stepGoalValue));

            String firmwareVersion = infoObj.optString("firmwareVersion");

            firmwareVersionView.setText(firmwareVersion.length() == 0 ? "--" : firmwareVersion);
        }

        // Registered on every start, even without a device; the receiver only reacts to the
        // watch's step-goal reply.
        registerReceiver(dataReceiver, buildIntentFilter());

        // invalidate the current token and request a new one.
        refreshAuthToken();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing before posting keeps at most one StatusPoller pending, since each run reposts
        // itself.
        pollHandler.removeCallbacks(statusPoller);
        pollHandler.postDelayed(statusPoller, reconnectDelayMs);
    }

    @Override
    protected void onPause() {
        // Stops the self-reposting chain so no status checks run while the screen is not in front.
        pollHandler.removeCallbacks(statusPoller);

        super.onPause();
    }

    /**
     * Only the service's data broadcast is listened to; DataReceiver reads the raw frame it
     * carries.
     */
    private static IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DATA_AVAILABLE_X_PRO");

        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        try {
            // The catch covers the IllegalArgumentException thrown when the receiver is not
            // registered.
            unregisterReceiver(dataReceiver);
        } catch (IllegalArgumentException ex) {}

        // Ends any pending step goal resend, which would otherwise keep writing to the watch after
        // the screen is gone.
        delayHandler.removeCallbacks(stepSendTask);

        // when the activity is going to be destroyed, unbind the service.
        try {
            // unbindService throws IllegalArgumentException when onCreate bound nothing because no
            // X-PRO record existed; the catch covers that case.
            unbindService(syncServiceConnection);
        } catch (IllegalArgumentException ex) {}

        super.onDestroy();
    }

    public void onBackClicked(View v) {
        this.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and any non-OK result, such as the user refusing Bluetooth or
        // backing out of the introduction, end here with no action.
        if (requestCode == REQUEST_INTRODUCTION_ACTIVITY && resultCode == Activity.RESULT_OK){
            // result comes from introduction activity.
            startSync();
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // result comes from requesting bluetooth to be enabled.
            // if it is turned on, show the sync introduction.
            Intent startIntent = new Intent(this, DeviceSyncIntroductionActivity.class).putExtra("deviceName",
                    getString(R.string.STRING_M3_1_XPRO));
            // Same request code as in onSyncClicked, so the introduction's OK leads to startSync
            // on either path.
            startActivityForResult(startIntent, REQUEST_INTRODUCTION_ACTIVITY);
        }
    }

    // sync button clicked, go to the sync introduction if the bluetooth is enabled, otherwise ask to enable it.
    public void onSyncClicked(View v) {
        // getAdapter returns null on hardware without Bluetooth; that case is handled like
        // Bluetooth being off, by asking to enable it.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (adapter == null || !adapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            Intent startIntent = new Intent(this, DeviceSyncIntroductionActivity.class).putExtra("deviceName",
                    getString(R.string.STRING_M3_1_XPRO));
            startActivityForResult(startIntent, REQUEST_INTRODUCTION_ACTIVITY);
        }
    }

    // start the sync process to receive data from x-pro device.
    private void startSync() {
        // Without a connected service binder the call does nothing: no dialog is shown and no flag
        // is set.
        if (syncClient != null) {
            // Marks a sync as running on the controller; SyncCallback clears it when the sync
            // completes or fails.
            BleController.instance.setSyncing(true);

            // An earlier dialog still held is reused; it cannot be cancelled, so it stays up until
            // showSyncResult dismisses it.
            if (syncProgressDialog == null) {
                syncProgressDialog = new ProgressDialog(this);
                syncProgressDialog.setMessage(getString(R.string.STRING_M3_5_SYNC_ING));
                syncProgressDialog.setCancelable(false);
                // Horizontal style so SyncCallback's setMax and setProgress calls show as a bar.
                syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }

            syncProgressDialog.show();

            syncing = true;

            // SyncCallback receives each progress step and the final step name through its log
            // calls.
            syncClient.start(new SyncCallback(this));
        }
    }

    /**
     * Reapplies onCreate's one-record rule to fresh store data and redraws the last sync time and
     * firmware version; the step goal label is left alone. boundDevice is reset first so it ends
     * null, not stale, when the record is gone.
     */
    final void refreshDeviceInfo() {
        // this function will be called while the sync process is done and get the latest info.
        boundDevice = null;

        List<DeviceRecord> deviceCollection = ActivityRepository.DeviceStore.getDeviceInfos();

        // there should be only one device, if found more than one, keep the first and remove the rest.
        for (DeviceRecord device : deviceCollection) {
            if (!device.getModel().equals("GoWatchXPRO")) {
                continue;
            }
            if (boundDevice == null) {
                boundDevice = device;
            } else {
                ActivityRepository.DeviceStore.deleteDeviceInfoByMac(device.getMacAddress());
            }
        }

        if (boundDevice != null) {
            JSONObject infoObj = new JSONObject();

            try {
                infoObj = new JSONObject(boundDevice.getInfo());
            } catch (JSONException ex) {
            }

            lastSyncTimeView.setText(ActivityRepository.formatDate(boundDevice.getLastSyncTime()));
            String firmwareVersion = infoObj.optString("firmwareVersion");
            firmwareVersionView.setText(firmwareVersion.length() == 0 ? "--" : firmwareVersion);
        }
    }

    public void onRemoveXPROClicked(View v) {
        // Only the OK button acts, through RemoveDeviceListener; the No button has a null listener
        // and just closes the dialog.
        new AlertDialog.Builder(this).setMessage(R.string.STRING_M3_3_REMOVE_DEVICE_MSG).setNegativeButton(R.string.STRING_BUTTON_NO, null).setPositiveButton(R.string.STRING_BUTTON_OK, new RemoveDeviceListener(this)).show();
    }

    public void onSettingNotificationClicked(View v) {
        // The secure setting holds the enabled notification listener components as one string; a
        // substring match on the listener's class name counts as enabled, and null means none are
        // enabled.
        String notificationListenerString = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");

        if (notificationListenerString != null && notificationListenerString.contains(NotificationListenerForRUN.class.getName())) {
            // already enabled, go to the x-pro notification activity
            startActivity(new Intent().setClass(this, NotificationSettingForXPROActivity.class));
        } else {
            // not enabled, ask user to enable the notification access.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.STRING_ENABLE_NOTIFICATION);
            dialogBuilder.setPositiveButton(R.string.STRING_BUTTON_OK, new EnableNotificationListener(this));
            dialogBuilder.setNegativeButton(R.string.STRING_BUTTON_NO, new CancelListener(this));
            dialogBuilder.create().show();
        }
    }

    public void onSettingGoalClicked(View v) {
        LayoutInflater pickerInflator = LayoutInflater.from(this);

        LinearLayout pickerLayout = (LinearLayout) pickerInflator.inflate(R.layout.picker_step, (LinearLayout) findViewById(R.id.picker_step_ll));

        StepRecord2 stepGoal = ActivityRepository.DeviceStore.getLatestStepGoal();
        int goal = 10000;

        if (stepGoal != null) {
            goal = stepGoal.getGoal();
        }

        NumberPicker stepPicker = (NumberPicker) pickerLayout.findViewById(R.id.np_step);
        // Picker positions 1 to 20 stand for the goal in thousands; the string array supplies
        // their labels, which GoalPickerListener reads back.
        stepPicker.setMaxValue(20);
        stepPicker.setMinValue(1);
        stepPicker.setDisplayedValues(this.getResources().getStringArray(R.array.string_ids_array_steps));
        // Integer division drops the remainder: a saved 12500 selects position 12, a saved 10000
        // selects 10.
        stepPicker.setValue(goal / 1000);

        AlertDialog.Builder stepPickerBuilder = new AlertDialog.Builder(this);
        // Only a positive button is set, so closing the dialog any other way saves nothing.
        stepPickerBuilder.setPositiveButton(R.string.STRING_M5_OK, new GoalPickerListener(this, pickerLayout));

        pickerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        stepPickerBuilder.setView(pickerLayout);

        stepPickerBuilder.show();
    }

    /**
     * Writes the current goal to the watch as an 8-byte frame and schedules itself again one
     * second later; the chain repeats until DataReceiver sees the reply or onDestroy removes it.
     */
    final void sendStepGoal() {
        byte[] commandData = new byte[8];

        // Fixed leading bytes 0, 17, 0, 3 of the frame; the goal bytes start at index 4.
        commandData[0] = 0;
        commandData[1] = 17;
        commandData[2] = 0;
        commandData[3] = 3;

        // Stored goals outside 1000 to 20000 are clamped for sending only, e.g. 25000 is sent as
        // 20000 and 500 as 1000; the saved goal is not changed.
        int maxGoal = 20000;
        int minGoal = 1000;
        int goalStep = 10000;

        StepRecord2 stepGoal = ActivityRepository.DeviceStore.getLatestStepGoal();

        if (stepGoal != null) {
            goalStep = stepGoal.getGoal();
        }

        if (goalStep > maxGoal) {
            goalStep = maxGoal;
        }
        if (goalStep < minGoal) {
            goalStep = minGoal;
        }

        // Little-endian puts the low byte first, so a goal of 10000 (0x2710) starts the copied
        // bytes with 0x10, then 0x27; the frame has room for four bytes after the header.
        byte[] byteArr = ActivityRepository.intToBytes(goalStep, ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < byteArr.length; i++) {
            commandData[i + 4] = byteArr[i];
        }

        BleController.instance.write(commandData);

        // Resend after 1000 ms; each run of stepSendTask calls this method, which posts the next
        // run.
        delayHandler.postDelayed(stepSendTask, 1000);
    }

    final void updateConnectionStatus(boolean status) {
        // Does nothing if either view was not found in the layout.
        if (connectStatusIcon != null && connectStatusText != null) {
            connectStatusIcon.setImageResource(status ? R.drawable.ic_yes : R.drawable.ic_no);
            connectStatusText.setText(status ? R.string.STRING_M3_1_CONN : R.string.STRING_M3_1_DISCONN);
        }
    }

    // refresh the auth token.
    private void refreshAuthToken() {
        // Set before the early return as well, so a later handlePendingAction sees a value that
        // does nothing.
        pendingAction = PendingAction.checkDeviceVersion;

        Account[] accounts = AccountManager.get(this).getAccountsByType("com.quaravel.wsfms");
        // With no account of this type the method returns here and AuthCallback never runs, so
        // handlePendingAction is not triggered from this path.
        if (accounts.length == 0) {
            return;
        }

        // to invalidate the auth token, then obtain the token again.
        AccountManager
                .get(this)
                .invalidateAuthToken(
                        "com.quaravel.wsfms",
                        AccountManager.get(this)
                                .peekAuthToken(accounts[0], ""
                                ));

        // notifyAuthFailure is false and the handler is null, so the callback runs on the main
        // thread; AuthCallback moves on to handlePendingAction whether or not a token came back.
        AccountManager.get(this).getAuthToken
                (
                        accounts[0],
                        "",
                        null,
                        false,
                        authCallback,
                        null
                );
    }

    /**
     * Ends a sync: closes the progress dialog, reloads the device info for the new last sync time
     * and shows a result dialog that cannot be cancelled, whose OK runs handlePendingAction.
     * needToUpdate is true from SyncCallback and false from handlePendingAction, so the share
     * button only follows a real sync with a nonzero count.
     */
    final void showSyncResult(boolean success, boolean needToUpdate) {
        if (syncProgressDialog != null) {
            syncProgressDialog.dismiss();
            syncProgressDialog = null;
        }

        refreshDeviceInfo();

        if (syncing) {
            syncing = false;
        }

        AlertDialog.Builder messageBuilder = new AlertDialog.Builder(this);
        messageBuilder.setCancelable(false);

        // if not success, format the message with the synced count, otherwise just show informative text.
        String syncMessage = success ? getString(R.string.STRING_M3_5_SYNC_SUCCEDDFULLY_STEPS_DATA) : String.format(getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), this.syncedSteps);

        messageBuilder.setMessage(syncMessage);
        messageBuilder.setPositiveButton(getString(R.string.STRING_BUTTON_OK), new SyncOkListener(this));

        // if needed to update and synced data not empty, display another button for user to share.
        if (needToUpdate && (syncedSteps != 0)) {

            messageBuilder.setNegativeButton(getString(R.string.STRING_M1_2_SHARE_FACEBOOK), new ShareFacebookListener(this));
        }

        messageBuilder.show();
    }

    /**
     * deleteDevice closes the screen, listUserAccount shows the failure result without a share
     * button, and checkDeviceVersion, the default, falls through with no action.
     */
    final void handlePendingAction() {

        switch (pendingAction) {
            case deleteDevice:
                this.finish();
                break;

            case listUserAccount:
                showSyncResult(false, false);
                break;
        }
    }

    // this onClick event used for testing, after more than 10 taps the sync client's logging is switched.
    public void onMainScreenClicked(View vw) {

        // Counts up to 11 taps; from the 12th tap on, each tap turns the sync client's logging off
        // if the service is bound.
        if (mainScreenTapCount <= 10) {
            mainScreenTapCount = mainScreenTapCount + 1;
        } else {
            if (syncClient != null) {
                syncClient.setLogging(false);
            }
        }
    }

    static final class SyncServiceConnection implements ServiceConnection {
        private final DeviceX_ProDetailActivity activity;

        SyncServiceConnection(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the service's binder to be a SyncClient, which holds when the service
            // returns one from onBind in this process.
            activity.syncClient = (SyncClient) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; startSync then does nothing until the
            // service connects again.
            activity.syncClient = null;
        }
    }

    /** Shows the link's state when it changes, every reconnectDelayMs. */
    static final class StatusPoller implements Runnable {
        private final DeviceX_ProDetailActivity activity;

        StatusPoller(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            boolean now = BleController.instance.isConnected();
            if (activity.connected != now) {
                activity.connected = now;
                activity.updateConnectionStatus(now);
            }
            // Reposts itself on every run, so the chain only stops when onPause or onResume
            // removes it.
            activity.pollHandler.postDelayed(this, activity.reconnectDelayMs);
        }
    }

    /** The watch's answer to the step goal (reply 18) stops its resending. */
    static final class DataReceiver extends BroadcastReceiver {
        private final DeviceX_ProDetailActivity activity;

        DataReceiver(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] frame = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
            // The length check keeps the first two bytes readable; a missing extra or a frame
            // shorter than two bytes is ignored.
            if (frame != null && frame.length > 1 && frame[0] == 0 && frame[1] == 18) {
                activity.delayHandler.removeCallbacks(activity.stepSendTask);
            }
        }
    }

    /** The fresh token; then the pending action is handled. */
    static final class AuthCallback implements AccountManagerCallback<Bundle> {
        private final DeviceX_ProDetailActivity activity;

        AuthCallback(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // Only waits for the result; the token is not kept, and a failure is printed
                // without stopping the message below.
                future.getResult();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The message goes through timeoutHandler, built on the main thread, so
            // handlePendingAction runs in a later turn of the main loop.
            activity.timeoutHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Turns every message, whatever its what value, into a handlePendingAction call.
     */
    static final class TimeoutHandler extends Handler {
        private final DeviceX_ProDetailActivity activity;

        TimeoutHandler(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.handlePendingAction();
        }
    }

    /** Sends the step goal again until the watch answers it. */
    static final class StepSendTask implements Runnable {
        private final DeviceX_ProDetailActivity activity;

        StepSendTask(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.sendStepGoal();
        }
    }

    /** The watch's record leaves the store, then the screen closes. */
    static final class RemoveDeviceListener implements DialogInterface.OnClickListener {
        private final DeviceX_ProDetailActivity activity;

        RemoveDeviceListener(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Set before the delete so handlePendingAction below takes the deleteDevice branch;
            // with no bound record nothing is deleted, but the screen still closes.
            activity.pendingAction = PendingAction.deleteDevice;
            if (activity.boundDevice != null) {
                ActivityRepository.DeviceStore.deleteDeviceInfoByMac(activity.boundDevice.getMacAddress());
            }
            activity.handlePendingAction();
        }
    }

    /**
     * Opens the system screen where notification access is granted; nothing is read back, so the
     * next tap on the setting checks again.
     */
    static final class EnableNotificationListener implements DialogInterface.OnClickListener {
        private final DeviceX_ProDetailActivity activity;

        EnableNotificationListener(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }
    }

    static final class CancelListener implements DialogInterface.OnClickListener {
        private final DeviceX_ProDetailActivity activity;

        CancelListener(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        /**
         * No action on No; the dialog just closes.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /** The goal picked (in thousands, the last label meaning 20000) is kept and sent to the watch. */
    static final class GoalPickerListener implements DialogInterface.OnClickListener {
        private final DeviceX_ProDetailActivity activity;
        private final LinearLayout picker;

        GoalPickerListener(DeviceX_ProDetailActivity activity, LinearLayout picker) {
            this.activity = activity;
            this.picker = picker;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            NumberPicker np = (NumberPicker) picker.findViewById(R.id.np_step);
            // Displayed values are indexed from zero while the picker starts at its minimum, so
            // position 10 with minimum 1 reads label index 9.
            String stepString = np.getDisplayedValues()[np.getValue() - np.getMinValue()];
            // The over-limit label becomes 20000; any other label has its commas stripped, so a
            // label such as 12,000 parses to 12000. A label that is still not a number makes
            // Integer.valueOf throw.
            if (activity.getString(R.string.STRING_M5_OVER).equals(stepString)) {
                stepString = "20000";
            } else {
                stepString = stepString.replaceAll(",", "");
            }
            StepRecord2 stepGoal = ActivityRepository.DeviceStore.getLatestStepGoal();
            // With no saved goal a new record is created, so the first choice is saved too.
            if (stepGoal == null) {
                stepGoal = new StepRecord2();
            }
            stepGoal.setStepGoal(Integer.valueOf(stepString));
            activity.stepGoalView.setText(String.valueOf(stepGoal.getGoal()));
            ActivityRepository.DeviceStore.saveStepGoal(stepGoal);
            // Starts a fresh resend chain for the new goal.
            activity.sendStepGoal();
        }
    }

    static final class SyncOkListener implements DialogInterface.OnClickListener {
        private final DeviceX_ProDetailActivity activity;

        SyncOkListener(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closing the result dialog runs the pending action; with the default
            // checkDeviceVersion nothing else happens.
            activity.handlePendingAction();
        }
    }

    /** Shares the latest activity on Facebook. */
    static final class ShareFacebookListener implements DialogInterface.OnClickListener {
        private final DeviceX_ProDetailActivity activity;

        ShareFacebookListener(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Activity2 latest = ActivityRepository.DeviceStore.getLatestActivity();
            // No share screen opens while the store has no activity.
            if (latest != null) {
                activity.startActivity(new Intent(activity, FacebookShareActivity.class).putExtra("ActivityID", latest.getActivityId()));
            }
        }
    }

    /** The sync's progress on the dialog; at its end the count of activities and the result. */
    static final class SyncCallback implements SyncLogger {
        private final DeviceX_ProDetailActivity activity;

        SyncCallback(DeviceX_ProDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void log(String step, int total, int index, int max, int value) {
            // Only these two step names end the sync; success is told apart by the exact name
            // "Sync Complete".
            if ("Sync Complete".equals(step) || "Sync Failed".equals(step)) {
                BleController.instance.setSyncing(false);
                activity.syncedSteps = total;
                activity.showSyncResult("Sync Complete".equals(step), true);
            } else if (activity.syncProgressDialog != null && max > 0) {
                activity.syncProgressDialog.setMax(max);
                activity.syncProgressDialog.setProgress(value);
            }
        }
    }
}
