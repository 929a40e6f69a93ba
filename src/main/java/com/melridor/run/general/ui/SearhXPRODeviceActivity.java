/*
 * Runs the add-watch flow for one watch model: an instruction screen, a Bluetooth LE scan, a
 * numeric pairing dialog, then saving the bonded watch as the user's device. The next button leads
 * to startSearch, which starts the scan on a worker thread and arms a 3000 ms timeout. A matching
 * scan result cancels that timer and shows pairDialog, whose OK button asks the system to bond.
 * The bond broadcast or the timeout then runs connectBondedDevice, which saves a device record or
 * retries the search. SearchState picks what updateViewForState shows, and onPause stores the
 * chosen watch's MAC address.
 */
package com.melridor.run.general.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.run.general.common.AppState;
import com.melridor.run.general.common.BleDevice;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.notification.NotificationListenerForRUN;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SearhXPRODeviceActivity extends Activity {

    private FrameLayout centerPic0Layout;
    private FrameLayout centerPic1Layout;
    private FrameLayout centerPic2Layout;

    private TextView titleText;
    private TextView descText;
    private Button nextButton;
    private TextView helpText;
    private ImageView helpImage;
    private LinearLayout normalButtonsLayout;
    private LinearLayout errorButtonsLayout;

    /**
     * Created with the activity as its context; shown by startSearch and connectBondedDevice, and
     * hidden by updateViewForState, connectBondedDevice and authHandler.
     */
    private ProgressHelper progressHelper = new ProgressHelper(this);

    final private String targetDeviceName = "MelriDor_X-PRO"; //搜尋與配對的裝置名稱

    /**
     * Length of each scan before scanTimeoutTask fires; every startSearch call posts the timeout
     * with this value.
     */
    private final int defaultTimeoutMs = 3000;
    /**
     * Screen state read by updateViewForState, onResume, onNeedHelpClicked and the next button; it
     * starts as initial.
     */
    SearchState state = SearchState.initial;

    /**
     * Set true by startSearch and cleared by a scan match, the timeout, connectBondedDevice and
     * onBackClicked; while it is true, onPause skips storing the selected watch.
     */
    private boolean scanning = false;
    /**
     * Set only when connectBondedDevice saves a record; onBackClicked uses a non-null value to ask
     * for notification access before leaving.
     */
    DeviceRecord pairedDevice = null;
    private String deviceName = "";
    /**
     * Static, so all instances share it; assigned in onCreate and used by scanTimeoutTask,
     * ScanThread and onDestroy.
     */
    static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Static copy of the MAC address of the watch last saved by connectBondedDevice.
     */
    static String pairedMacAddress = "";

    /**
     * Number of automatic re-searches since the last button press; both search buttons reset it to
     * 0 and each failed bond check raises it by one.
     */
    private int retryCount = 0;

    /**
     * Rebuilt by every startSearch call, and the posted show reads this field when it runs, so it
     * shows the dialog from the latest search; dismissed by connectBondedDevice and onPause.
     */
    AlertDialog pairDialog = null;


    /**
     * Created in onCreate; carries the scan timeout and the posted dialog show, and onDestroy
     * clears everything queued on it.
     */
    Handler mainHandler;
    static ArrayList<BleDevice> foundDevices;

    /**
     * Receives LE scan results; only the address and name decide a match, and rssi and scanRecord
     * are not read.
     */
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // getName can return null for a device with no known name, so null becomes an empty
            // string before the comparisons below.
            String deviceName_rel = device.getName();
            if(deviceName_rel == null){
                deviceName_rel = "";
            }
            // && binds tighter than ||, so this reads as firstPrefix || (secondPrefix && name
            // test): an address with the FF:FF:FF prefix matches with any name, while one with the
            // 00:90:21 prefix also needs its upper-cased name to equal one of the two listed
            // names. An empty name, as set above for a null one, never passes the name test.
            if ( (device.getAddress().toUpperCase().startsWith("FF:FF:FF")) || (device.getAddress().toUpperCase().startsWith("00:90:21")) && ( deviceName_rel.toUpperCase().equals("GO100")|| deviceName_rel.toUpperCase().equals("GOCC") )) {
                // Cancels the pending timeout so connectBondedDevice is not also run by the timer
                // once a match has been seen. The scan itself keeps running until the dialog's OK
                // button or onDestroy stops it.
                mainHandler.removeCallbacks(scanTimeoutTask);
                // Read by the pair dialog's OK button, which bonds this device; a later match in
                // the same scan overwrites it.
                foundDevice = device;
                // pairDialog is built in startSearch on the UI thread, so the dialog is shown
                // through mainHandler once startSearch has returned. The callback may arrive on a
                // binder thread rather than the UI thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pairDialog.show();
                    }
                });
                // Cleared so onPause may store the watch, even though the LE scan is still running
                // at this point.
                scanning = false;
            }
        }
    };


    /**
     * Fires defaultTimeoutMs after startSearch unless a match or the OK button removes it; it
     * stops the scan and falls back to checking bonded devices, which either saves a watch or
     * counts a retry.
     */
    final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(scanCallback);
            scanning=false;
            connectBondedDevice();
        }
    };

    BluetoothDevice foundDevice = null;
    Long startTime = 0L;
    int timeoutMs = defaultTimeoutMs;


    Handler uiHandler = new Handler();
    /**
     * Applies the same retry rule as the fallback at the end of connectBondedDevice, which removes
     * any pending post of this task from uiHandler.
     */
    Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // With retryCount at 3 the limit is passed and the error view shows; values 0 to 2 are
            // raised by one and the search restarts.
            if (retryCount > 2) {
                state = SearchState.error;
                updateViewForState();
            } else {
                retryCount++;
                startSearch();
            }
        }
    };

    //region 連線處理
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        // Registered in onCreate for ACTION_BOND_STATE_CHANGED of any device; the device in the
        // intent is not read, because connectBondedDevice looks the watch up by name among bonded
        // devices. A missing state extra counts as BOND_NONE and is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            // the watch found by the search is bonded: it is stored as the X-PRO
            if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                connectBondedDevice();
            }
        }
    };
    //endregion

    //region 配對處理
    private AccountManagerCallback<Bundle> authCallback = new AccountManagerCallback<Bundle>() {
        // Runs when getAuthToken completes; the result in future is not read, and the empty
        // message only hands control to authHandler.
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            authHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Created with the activity, so it runs on the thread that built the activity; after a save it
     * hides the progress view and runs the back logic, which may ask for notification access
     * first.
     */
    Handler authHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            progressHelper.hide();
            onBackClicked(null);
        }

    };


    /**
     * Called after a scan times out. It keeps the first bonded device named MelriDor_X-PRO and
     * unbonds any other device with that name through the hidden removeBond method, called by
     * reflection. Failures there are only logged.
     */
    final void connectBondedDevice() {
        // Drops any pending retryTask so it cannot start another search once this check decides
        // the outcome.
        uiHandler.removeCallbacks(retryTask);

        // pairDialog stays null until the first startSearch, and a bond broadcast can arrive
        // before that.
        if (pairDialog != null) {
            pairDialog.dismiss();
        }

        progressHelper.hide();

        scanning = false;

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // A null set is handled like an empty one: nothing matches and the retry branch below
        // runs.
        Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();


        BluetoothDevice foundDevice = null;

        if (bonded != null) {
            for (BluetoothDevice d : bonded) {
                // Names are compared ignoring case; the first match in the set's iteration order
                // is kept, and every later match has removeBond invoked on it.
                if (d.getName() != null && d.getName().equalsIgnoreCase("MelriDor_X-PRO")) {
                    if (foundDevice == null) {
                        foundDevice = d;
                    } else {
                        try {
                            d.getClass().getMethod("removeBond").invoke(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }


        // Only a bonded watch leads to a save; none means another search or the error view.
        if (foundDevice != null) {

            progressHelper.show(true);

            // MAC address of the kept bond, stored in the static field and used as the record key
            // below.
            pairedMacAddress = foundDevice.getAddress();
            // Every stored record of this model is deleted first, so the new record replaces them
            // instead of adding to them.
            for (DeviceRecord t : ActivityRepository.DeviceStore.getDeviceInfos()) {
                if (t.getModel().equals("GoWatchXPRO")) {
                    ActivityRepository.DeviceStore.deleteDeviceInfoByMac(t.getMacAddress());
                }
            }
            pairedDevice = new DeviceRecord();
            // The detail fields start empty; put with a non-null name and a string value does not
            // throw, so the catch only satisfies the checked exception.
            JSONObject mData = new JSONObject();
            try {
                mData.put("pairCode", "");
                mData.put("pairTime", "");
                mData.put("serialNumber", "");
                mData.put("firmwareVersion", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pairedDevice.setDetails(mData.toString());
            pairedDevice.setGid(Integer.valueOf(AppConfig.userId));
            pairedDevice.setDelete(false);
            pairedDevice.setCommit(false);
            pairedDevice.setActive(true);
            pairedDevice.setLastSyncTime(new Date());
            pairedDevice.setMacAddress(pairedMacAddress);
            pairedDevice.setProductLine("GoWatchXPRO");
            pairedDevice.setDisplayName("");

            ActivityRepository.DeviceStore.saveDeviceInfo(pairedDevice, pairedMacAddress);

            AccountManager accountManager = AccountManager.get(SearhXPRODeviceActivity.this);
            // Invalidating the cached token before getAuthToken keeps the request from being
            // answered from the cache; both calls read element 0 of the account list, so at least
            // one account of that type must exist.
            accountManager.invalidateAuthToken("com.quaravel.wsfms", accountManager.peekAuthToken(accountManager.getAccountsByType("com.quaravel.wsfms")[0], ""));
            // authCallback runs when the request finishes and, through authHandler, leaves the
            // screen.
            accountManager.getAuthToken(accountManager.getAccountsByType("com.quaravel.wsfms")[0], "", null ,false ,authCallback, null);
        } else {
            // Worked example: the button sets retryCount to 0 and each failed check raises it, 0
            // to 1, 1 to 2, 2 to 3, so four 3000 ms scans run before 3 > 2 shows the error view.
            if (retryCount > 2) {
                state = SearchState.error;
                updateViewForState();
            } else {
                retryCount++;
                startSearch();
            }
        }
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while the user follows the steps and the scan runs.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        setContentView(R.layout.activity_searhx_prodevice);
        // The starting intent must carry extras with a deviceName, as SelectNewDeviceActivity's
        // does; the name fills the header and the title and description formats.
        Bundle b = getIntent().getExtras();
        deviceName = b.getString("deviceName");

        TextView t = (TextView)findViewById(R.id.tv_searchx_pro_title);
        t.setText(deviceName);

        titleText = (TextView)findViewById(R.id.tv_searchdevice_title_x_pro);
        descText = (TextView)findViewById(R.id.tv_searchdevice_desc_x_pro);
        nextButton = (Button)findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro);
        helpText = (TextView)findViewById(R.id.tv_searchdevice_help_x_pro);
        helpImage = (ImageView)findViewById(R.id.img_baseling_searchdevice_help_x_pro);

        normalButtonsLayout = (LinearLayout)findViewById(R.id.ll_searchdevice_bottom_btn_normal_x_pro);
        errorButtonsLayout = (LinearLayout)findViewById(R.id.ll_searchdevice_bottom_btn_error_x_pro);

        centerPic0Layout = (FrameLayout)findViewById(R.id.fl_center_pic_0_x_pro);
        centerPic1Layout = (FrameLayout)findViewById(R.id.fl_center_pic_1_x_pro);
        centerPic2Layout = (FrameLayout)findViewById(R.id.fl_center_pic_2_x_pro);

        ImageView iv = (ImageView)findViewById(R.id.img_search_center_pic_1);
        iv.setImageResource(R.drawable.bg_connection1_xpro);

        iv = (ImageView)findViewById(R.id.img_search_center_pic_2);
        iv.setImageResource(R.drawable.bg_connection2_xpro);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Fills the static adapter used by the scan thread, the timeout and onDestroy.
        bluetoothAdapter = bluetoothManager.getAdapter();

        mainHandler = new Handler();
        foundDevices = new ArrayList<BleDevice>();

        iv = (ImageView) findViewById(R.id.img_search820idevice_usb_x_pro);
        iv.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            }

        });


        // Registered here and unregistered only in onDestroy, so bond changes are heard while the
        // activity is paused too.
        IntentFilter bondIntent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bondReceiver, bondIntent);
    }

    @Override
    protected void onDestroy() {
        // Stops any scan still running, since scanCallback refers to this activity's fields.
        bluetoothAdapter.stopLeScan(scanCallback);
        // Removes the pending timeout and any queued dialog show, so neither runs after the
        // activity is gone.
        mainHandler.removeCallbacksAndMessages(null);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored here.
        try {
            unregisterReceiver(bondReceiver);
        } catch (IllegalArgumentException e) {

        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // The pairing view survives a return from the help screens, while a first visit or the
        // error view resets to the initial instructions.
        if (state != SearchState.sreach) {
            state = SearchState.initial;
            updateViewForState();
        }

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code closes the screen; the notification settings opened in
        // onBackClicked use 103 and fall through.
        switch (requestCode){
            case 87921567:
                onBackPressed();
                break;
        }

    }

    @Override
    protected void onPause() {
        // Closed on every pause; onResume does not reopen it.
        if (pairDialog != null) {
            pairDialog.dismiss();
        }

        //把最後登入的裝置存到本地，該裝置視為當前選定狀態
        if (!scanning && !BleController.instance.isBusy()) {
            DeviceRecord td = null;
            // Keeps the first record of this model returned by the store and deletes each later
            // one by its MAC address.
            for (DeviceRecord t : ActivityRepository.DeviceStore.getDeviceInfos()) {
                if (t.getModel().equals("GoWatchXPRO")){
                    if (td == null) {
                        td = t;
                    } else {
                        ActivityRepository.DeviceStore.deleteDeviceInfoByMac(t.getMacAddress());
                    }
                }
            }
            if (td != null) {
                // The kept record's MAC goes under the macAddress key with a synchronous commit; a
                // reconnect is requested only when BleController already has a current device.
                SharedPreferences sp1 = getSharedPreferences("Seletc_XPRO_Setting", Context.MODE_MULTI_PROCESS);
                sp1.edit().putString("macAddress", td.getMacAddress()).commit();
                if (BleController.instance.getCurrentDevice() != null) {
                    NotificationListenerForRUN.connectXpro(false);
                }
            }
        }

        super.onPause();
    }

    final void updateViewForState() {
        // Each state change hides the progress view first, so switching to any view also ends a
        // progress display.
        progressHelper.hide();
        switch (state) {
            case initial: {
                centerPic0Layout.setVisibility(View.INVISIBLE);
                centerPic1Layout.setVisibility(View.VISIBLE);
                centerPic2Layout.setVisibility(View.INVISIBLE);

                // The title format takes the name passed in the deviceName extra.
                titleText.setText(String.format(getString(R.string.STRING_M3_2_MSG05_TITLE), deviceName));

                    descText.setTextAppearance(getApplicationContext(), R.style.device_search_desc_normal);
                    descText.setText(Html.fromHtml(getString(R.string.STRING_M3_2_MSG05_ANDROID)));

                normalButtonsLayout.setVisibility(View.VISIBLE);
                errorButtonsLayout.setVisibility(View.INVISIBLE);
                nextButton.setText(R.string.STRING_M3_2_BTN_05);
                helpText.setVisibility(View.INVISIBLE);
                helpImage.setVisibility(View.INVISIBLE);
            }
            break;
            case sreach: {
                // The phone image is moved right by its own measured width, then slid back over
                // 1000 ms: with width 200 and x 40 it jumps to 240 and animates to 40. Before the
                // first layout pass the width is 0, so there is no slide.
                final ImageView pairImg = (ImageView) findViewById(R.id.img_search820idevice_phone_x_pro);
                int phoneW = pairImg.getMeasuredWidth();
                float phoneX = pairImg.getX();

                pairImg.setX(phoneX + phoneW);
                pairImg.animate().x(phoneX).setDuration(1000);

                centerPic0Layout.setVisibility(View.INVISIBLE);
                centerPic1Layout.setVisibility(View.INVISIBLE);
                centerPic2Layout.setVisibility(View.VISIBLE);

                titleText.setText(R.string.STRING_M3_2_PAIR_TITLE);
                descText.setTextAppearance(getApplicationContext(), R.style.device_search_desc_normal);
                descText.setText(String.format(getString(R.string.STRING_M3_2_PAIR_MSG01), deviceName));

                normalButtonsLayout.setVisibility(View.VISIBLE);
                errorButtonsLayout.setVisibility(View.INVISIBLE);
                nextButton.setText(R.string.STRING_M3_2_BTN_06);
                helpText.setVisibility(View.VISIBLE);
                helpImage.setVisibility(View.VISIBLE);
            }
            break;
            // Swaps in the error button row and leaves nextButton's text unchanged.
            case error:
                centerPic0Layout.setVisibility(View.INVISIBLE);
                centerPic1Layout.setVisibility(View.INVISIBLE);
                centerPic2Layout.setVisibility(View.VISIBLE);

                titleText.setText(R.string.STRING_M3_2_NOT_FOUND);
                descText.setTextAppearance(getApplicationContext(), R.style.device_search_desc_error);
                descText.setText(String.format(getString(R.string.STRING_M3_2_PAIR_MSG03), deviceName));

                normalButtonsLayout.setVisibility(View.INVISIBLE);
                errorButtonsLayout.setVisibility(View.VISIBLE);

                helpText.setVisibility(View.VISIBLE);
                helpImage.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The first press from the initial view only shows the pairing instructions; a press in any
     * other state resets the retry count and starts scanning.
     */
    public void onSearchDeviceBottonNextClicked(View v) {
        if (state == SearchState.initial) {
            state = SearchState.sreach;
            updateViewForState();
        } else {
            retryCount = 0;
            startSearch();
        }
    }

    /**
     * Starts a new round of up to four scans; state is left as error, so the error view stays
     * under the progress view during the round.
     */
    public void onSearchDeviceBottonRetryClicked(View v) {
        retryCount = 0;
        startSearch();
    }

    /**
     * Before scanning, the app drops its own connections and unbonds every bonded MelriDor_X-PRO, so
     * a match can only come from a new bond. It then starts the LE scan on a worker thread and
     * arms the 3000 ms timeout.
     */
    private void startSearch() {

        // Global flag set on every search; nothing in this activity clears it.
        AppState.searchStarted = true;
        progressHelper.show(false);
        NotificationListenerForRUN.disconnectAll();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();

        if (bonded != null) {
            for (BluetoothDevice d : bonded) {
                if (d.getName() != null && d.getName().equalsIgnoreCase("MelriDor_X-PRO")) {
                    try {
                        d.getClass().getMethod("removeBond").invoke(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        scanning = true;

        foundDevices.clear();
        // A timeout still pending from an earlier call is removed first, so only one timer runs
        // per search.
        mainHandler.removeCallbacks(scanTimeoutTask);
        new Thread(new ScanThread()).start();
        mainHandler.postDelayed(scanTimeoutTask, defaultTimeoutMs);

        // The numeric field is created anew with each dialog, and setCancelable(false) means the
        // back key cannot close it, leaving OK as its only button.
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        pairDialog = new AlertDialog.Builder(this).setMessage(R.string.STRING_M3_2_PAIR_INPUT).setView(input).setCancelable(false).setPositiveButton(R.string.STRING_BUTTON_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the scan and the pending timeout, then createBond on the device kept by
                // onLeScan starts system pairing; the bond broadcast later runs
                // connectBondedDevice.
                bluetoothAdapter.stopLeScan(scanCallback);
                mainHandler.removeCallbacks(scanTimeoutTask);
                BluetoothDevice bleDevice = foundDevice;
                bleDevice.createBond();
            }
        }).create();
    }

    public void onNeedHelpClicked(View v) {
        // In the pairing view help is the system-pairing guide for this model; in the initial and
        // error views it is the general guide.
        if (state == SearchState.sreach) {
            startActivity(new Intent(this, DirectionForAndroidSystemPairingActivity.class).putExtra("intentFrom", "GoWatchXPRO"));
        } else {
            startActivity(new Intent(this, DirectionActivity.class));
        }
    }

    /**
     * Returns to the first instructions without changing retryCount; a running scan or pending
     * timeout keeps going.
     */
    public void onSearchDeviceBottonRestartClicked(View v) {
        state = SearchState.initial;
        updateViewForState();
    }

    public void onBackClicked(View v) {


        // Cleared so onPause, which runs as the activity leaves, may store the watch; the scan
        // itself is not stopped here.
        scanning = false;
        // A saved watch needs notification access: the secure setting lists the enabled listener
        // components, and a substring test for this app's listener class name decides whether to
        // ask.
        if(pairedDevice!=null){
            String notificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            if (notificationListeners == null || !notificationListeners.contains(NotificationListenerForRUN.class.getName())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.STRING_ENABLE_NOTIFICATION);
                builder.setPositiveButton(R.string.STRING_BUTTON_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 103);
                    }
                });
                builder.setNegativeButton(R.string.STRING_BUTTON_NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });

                AlertDialog a = builder.create();
                a.show();
            } else {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }





    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so leaving always goes through the notification check in
        // onBackClicked.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds only the scan start, run on a new plain thread that startSearch creates for each
     * search.
     */
    private class ScanThread implements Runnable {
        @Override
        public void run() {
            // startLeScan is only started here; it is stopped by the timeout, by the pair
            // dialog's OK button or by onDestroy.
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    /**
     * initial shows the first instructions, sreach the pairing view shown while searching, error
     * the not-found view with retry and restart buttons; only the next button enters sreach.
     */
    enum SearchState {
        initial, sreach, error
    }

}
