/*
 * Walks the user through pairing a watch over Bluetooth with three screens: instructions, search
 * and error, all drawn by updateUiForStep from currentStep. Pressing next on the search screen
 * runs startScan, which removes existing bonds with the target name, starts an LE scan and posts a
 * 3000 ms timeout. The scan callback hands the first device whose name matches exactly to
 * startDevicePairing on the UI thread. That method saves a fresh device record for a bonded watch
 * and requests an account auth token, or rescans up to three more times before showing the error
 * step. A bond-state receiver registered in onCreate turns bond changes of the target into the
 * error step or a delayed token request, and onPause keeps one stored record and reconnects to it.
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
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.ble.BleConnection;
import com.melridor.run.general.common.AppConfig;
import com.melridor.run.general.common.AppState;
import com.melridor.run.general.common.BleDevice;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.notification.NotificationListenerForRUN;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Searh110iDeviceActivity extends Activity
{

    /**
     * Static, so all instances share it; set in onCreate and used by the scan thread, the scan
     * callback, the timeout and onBackClicked.
     */
    static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Cleared at the start of each scan and only appended to by the scan callback.
     */
    static ArrayList<BleDevice> scanResults;
    /**
     * The scan callback and bond receiver compare this with equals, while both bond-removal loops
     * compare the literal ignoring case.
     */
    private final String targetDeviceName = "MelriDor_110i";
    private final int scanTimeoutMs = 3000; // milliseconds
    private ProgressHelper progressHelper = new ProgressHelper(Searh110iDeviceActivity.this);
    Handler uiHandler;
    /**
     * Selects what updateUiForStep draws; onResume resets it to initial unless the search step is
     * showing.
     */
    PairingStep110 currentStep = PairingStep110.initial;
    private FrameLayout centerPicFrame0;
    private FrameLayout centerPicFrame1;
    private FrameLayout centerPicFrame2;
    private TextView titleView;
    private TextView descView;
    private Button nextButton;
    private TextView helpText;
    private ImageView helpImage;
    private LinearLayout normalButtonsLayout;
    private LinearLayout errorButtonsLayout;
    /**
     * True from startScan until a match or the timeout clears it; both the scan callback and the
     * timeout check it, so only the first of them acts. onPause reconnects only while it is false.
     */
    private boolean scanning = false;
    /**
     * Non-null only after startDevicePairing has saved a record; it makes the back button and the
     * auth callback check notification-listener access.
     */
    DeviceRecord deviceRecord = null;
    private String deviceName = "";
    /**
     * Static; holds the address of the bonded watch chosen by startDevicePairing.
     */
    static String deviceAddress = "";
    /**
     * Counts automatic rescans done by startDevicePairing; only the next and retry buttons reset
     * it to 0.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_searhx_prodevice);

        // Expects the launching intent to carry extras with "deviceName"; the name is shown here
        // and formatted into the step texts.
        deviceName = getIntent().getExtras().getString("deviceName");
        TextView deviceTitle = (TextView)findViewById(R.id.tv_searchx_pro_title);
        deviceTitle.setText(deviceName);

        titleView = (TextView) findViewById(R.id.tv_searchdevice_title_x_pro);
        descView = (TextView) findViewById(R.id.tv_searchdevice_desc_x_pro);
        nextButton = (Button) findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro);
        helpText = (TextView) findViewById(R.id.tv_searchdevice_help_x_pro);
        helpImage = (ImageView) findViewById(R.id.img_baseling_searchdevice_help_x_pro);
        normalButtonsLayout = (LinearLayout) findViewById(R.id.ll_searchdevice_bottom_btn_normal_x_pro);
        errorButtonsLayout = (LinearLayout) findViewById(R.id.ll_searchdevice_bottom_btn_error_x_pro);
        centerPicFrame0 = (FrameLayout) findViewById(R.id.fl_center_pic_0_x_pro);
        centerPicFrame1 = (FrameLayout) findViewById(R.id.fl_center_pic_1_x_pro);
        centerPicFrame2 = (FrameLayout) findViewById(R.id.fl_center_pic_2_x_pro);

        ImageView pic = (ImageView)findViewById(R.id.img_search_center_pic_1);
        pic.setImageResource(R.drawable.bg_connection1_110);
        pic = (ImageView)findViewById(R.id.img_search_center_pic_2);
        pic.setImageResource(R.drawable.bg_connection2_110);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        uiHandler = new Handler();
        scanResults = new ArrayList<BleDevice>();


        ImageView phoneImage = (ImageView)findViewById(R.id.img_search820idevice_usb_x_pro);

        // Each layout pass re-runs the animation, but translationY is absolute, so the image stays
        // 50 px below its laid-out position.
        ViewTreeObserver vto = phoneImage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout() {
                phoneImage.animate().translationY (50).setDuration(300);


            }
        });


        // Registered for the whole life of the activity; onDestroy unregisters it.
        final IntentFilter bondStateFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bondStateReceiver, bondStateFilter);
    }


    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is swallowed so super.onDestroy still runs.
            unregisterReceiver(bondStateReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // Coming back from the help screen during search keeps the search step; any other resume
        // returns to the instruction step.
        if(currentStep != PairingStep110.sreach){
            currentStep = PairingStep110.initial;
            updateUiForStep();
        }
        super.onResume();
    }

    /**
     * Hides the progress indicator first, so every step change also ends a visible progress state,
     * then sets the three picture frames, texts and button rows for currentStep.
     */
    final void updateUiForStep() {
        progressHelper.hide();
        
        switch (currentStep) {
            case initial:
                centerPicFrame0.setVisibility(View.INVISIBLE);
                centerPicFrame1.setVisibility(View.VISIBLE);
                centerPicFrame2.setVisibility(View.INVISIBLE);

                titleView.setText(String.format(getString(R.string.STRING_M3_2_MSG05_TITLE), deviceName));
                descView.setTextAppearance(getApplicationContext(), R.style.device_search_desc_normal);
                descView.setText(Html.fromHtml(getString(R.string.STRING_M3_2_MSG05_ANDROID)));
                normalButtonsLayout.setVisibility(View.VISIBLE);
                errorButtonsLayout.setVisibility(View.INVISIBLE);

                nextButton.setText(R.string.STRING_M3_2_BTN_05);
                helpText.setVisibility(View.INVISIBLE);
                helpImage.setVisibility(View.INVISIBLE);

                break;
            case sreach:

                // Slides the phone image in from the right: with x at 100 and width 200 it jumps
                // to 300 and animates back to 100 over 1000 ms.
                ImageView phoneImage = (ImageView)findViewById(R.id.img_search820idevice_phone_x_pro);
                int width = phoneImage.getMeasuredWidth();
                float from = phoneImage.getX();
                phoneImage.setX(from + width);
                phoneImage.animate().x(from).setDuration(1000) ;


                centerPicFrame0.setVisibility(View.INVISIBLE);
                centerPicFrame1.setVisibility(View.INVISIBLE);
                centerPicFrame2.setVisibility(View.VISIBLE);
                titleView.setText(R.string.STRING_M3_2_PAIR_TITLE);
                descView.setTextAppearance(getApplicationContext(), R.style.device_search_desc_normal);
                descView.setText(String.format(getString(R.string.STRING_M3_2_PAIR_MSG01), deviceName));
                normalButtonsLayout.setVisibility(View.VISIBLE);
                errorButtonsLayout.setVisibility(View.INVISIBLE);

                nextButton.setText(R.string.STRING_M3_2_BTN_06);
                helpText.setVisibility(View.VISIBLE);
                helpImage.setVisibility(View.VISIBLE);

                break;
            // The error step leaves nextButton's text as the last step set it, because the normal
            // button row is hidden.
            case error:
                centerPicFrame0.setVisibility(View.INVISIBLE);
                centerPicFrame1.setVisibility(View.INVISIBLE);
                centerPicFrame2.setVisibility(View.VISIBLE);
                titleView.setText(R.string.STRING_M3_2_NOT_FOUND);
                descView.setTextAppearance(getApplicationContext(), R.style.device_search_desc_error);
                descView.setText(String.format(getString(R.string.STRING_M3_2_PAIR_MSG03), deviceName));
                normalButtonsLayout.setVisibility(View.INVISIBLE);
                errorButtonsLayout.setVisibility(View.VISIBLE);

                helpText.setVisibility(View.VISIBLE);
                helpImage.setVisibility(View.VISIBLE);

                break;

            default:
                break;
        }
    }

    /**
     * The first press only moves from instructions to the search step; later presses start a scan
     * with a fresh retry budget.
     */
    public void onSearchDeviceBottonNextClicked(View v) {
        if (currentStep == PairingStep110.initial) {
            currentStep = PairingStep110.sreach;
            updateUiForStep();
        } else {

            retryCount = 0;
            startScan();
        }
    }

    public void onSearchDeviceBottonRestartClicked(View v) {
        currentStep = PairingStep110.initial;
        updateUiForStep();
    }

    public void onSearchDeviceBottonRetryClicked(View v) {
        retryCount = 0;
        startScan();
    }

    private void startScan() {

        // Sets the shared pairing flag before any bond is touched.
        AppState.pairingMode = true;
        // Marks the scan start; the bond receiver measures its 3000 ms window from here.
        startTime = System.currentTimeMillis();
        // Hidden again by updateUiForStep or startDevicePairing.
        progressHelper.show(false);
        NotificationListenerForRUN.disconnect110i();


        // drop any existing bond with the watch before scanning again
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // removeBond is not part of the public BluetoothDevice API, so it is looked up by
        // reflection; any failure is printed and the loop goes on, and devices without a name are
        // skipped.
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();

        if (bondedDevices != null) {
            for(BluetoothDevice d : bondedDevices) {
                if(d.getName() == null )
                    continue;
                if(d.getName().equalsIgnoreCase("MelriDor_110i")) {
                    try {
                        Method m = d.getClass().getMethod("removeBond",(Class[]) null);
                        m.invoke(d, (Object[]) null);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
        }

        // Set before the scan starts, or the callback would drop every result.
        scanning = true;
        scanResults.clear();
        // Cancels a timeout left from an earlier scan, so only the one posted below can end this
        // scan.
        uiHandler.removeCallbacks(scanTimeoutRunnable);
        new Thread(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        }).start();



        // Fires after 3000 ms unless the scan callback removes it on a match.
        uiHandler.postDelayed(
                scanTimeoutRunnable,
                scanTimeoutMs);

        // A new dialog with a numeric input is built for each scan; startDevicePairing and onPause
        // dismiss it.
        EditText edit = new EditText(Searh110iDeviceActivity.this);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);

        pairDialog = new AlertDialog.Builder(Searh110iDeviceActivity.this).setMessage(
                R.string.STRING_M3_2_PAIR_INPUT).setView(edit).setCancelable(false).setPositiveButton(
                R.string.STRING_BUTTON_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();


    }

    /**
     * Ignores unnamed devices and any result after scanning was cleared. On an exact name match it
     * cancels the timeout, records the device, clears scanning, posts startDevicePairing to the UI
     * thread and stops the scan.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(device == null || device.getName() == null || !scanning)
                return;
            String devName = device.getName().toString();
            if(device.getName().equals(targetDeviceName)) {
                uiHandler.removeCallbacks(scanTimeoutRunnable);
                scanResults.add(new BleDevice(rssi, scanRecord, device.getAddress(), devName));

                // Cleared here at once, so results arriving before stopLeScan takes effect are
                // dropped by the check above.
                scanning = false;
                uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        scanning = false;

                        startDevicePairing();
                    }
                });
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
            return;
        }
    };


    /**
     * Does nothing if a match already cleared scanning; otherwise it ends the scan and shows the
     * error step.
     */
    final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!scanning)
                return;

            scanning = false;

            currentStep = PairingStep110.error;
            updateUiForStep();

            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    };

    /**
     * Device from the latest bond broadcast for the target name; authRunnable reads its bond
     * state.
     */
    BluetoothDevice foundDevice = null;
    /**
     * Set when each scan starts, so the elapsed-time check below is measured from that scan.
     */
    Long startTime = 0l;
    /**
     * Window in ms after startTime within which a BOND_NONE broadcast that did not come from
     * BOND_BONDING still leads to a token request.
     */
    int pairTimeoutMs = 3000;
    /**
     * Holds the delayed authRunnable; each relevant broadcast cancels the pending one, so only the
     * latest schedule runs.
     */
    Handler timeoutHandler = new Handler();
    AlertDialog pairDialog = null;

    /**
     * Reacts only to bond changes of devices named exactly MelriDor_110i; others are ignored.
     */
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both states read as -1 when the extra is missing, which matches neither branch
            // below.
            int paringStatus = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            int oldStatus = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (foundDevice == null || foundDevice.getName() == null
                    || !foundDevice.getName().equals(targetDeviceName))
                return;

            timeoutHandler.removeCallbacks(authRunnable);


            // From BOND_BONDING to BOND_NONE means pairing failed and shows the error step. Any
            // other BOND_NONE schedules authRunnable after 1500 ms if it comes within 3000 ms of
            // startTime: at 2000 ms it schedules, at 3500 ms it shows the error step.
            if (paringStatus == BluetoothDevice.BOND_NONE) {

                if (oldStatus == BluetoothDevice.BOND_BONDING) {
                    // failed
                    progressHelper.hide();
                    currentStep = PairingStep110.error;
                    updateUiForStep();
                } else {

                    // start authorizing process
                    timeoutHandler.removeCallbacks(authRunnable);

                    if (System.currentTimeMillis() - startTime > pairTimeoutMs) {
                        progressHelper.hide();
                        currentStep = PairingStep110.error;
                        updateUiForStep();
                        return;
                    }

                    timeoutHandler.postDelayed(authRunnable, 1500);
                }

            } else if (paringStatus == BluetoothDevice.BOND_BONDED) {

                timeoutHandler.removeCallbacks(authRunnable);

                // A completed bond also waits 1500 ms before the token request.
                timeoutHandler.postDelayed(authRunnable, 1500);

            }
        }
    };

    /**
     * Runs only while foundDevice is bonded. It drops any cached token of the first account of the
     * type, then requests a new one with authCallback as the callback.
     */
    Runnable authRunnable = new Runnable() {
        @Override
        public void run() {

            if (foundDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                return;
            }

            // Invalidating the cached token makes getAuthToken below fetch a fresh one instead of
            // returning the cached value.
            if(AccountManager.get(getApplicationContext()).peekAuthToken(AccountManager.get(getApplicationContext()).getAccountsByType("com.quaravel.wsfms")[0], "") != null){
                AccountManager.get(getApplicationContext()).invalidateAuthToken("com.quaravel.wsfms", AccountManager.get(getApplicationContext()).peekAuthToken(AccountManager.get(getApplicationContext()).getAccountsByType("com.quaravel.wsfms")[0], ""));
            }
            // With a null handler, AccountManager runs authCallback on the main thread.
            AccountManager.get(getApplicationContext()).getAuthToken(AccountManager.get(getApplicationContext()).getAccountsByType("com.quaravel.wsfms")[0], "", null, false, authCallback, null);


        }
    };

    /**
     * Does not read the token result. It reconnects the watch if a BLE connection object exists,
     * then, once a record was saved, asks for notification-listener access unless it is already
     * granted.
     */
    private AccountManagerCallback<Bundle> authCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> accountManagerFuture) {

                if(BleConnection.instance.getConnection() != null){
                    NotificationListenerForRUN.connect110i(false);
                }


                if (deviceRecord != null) {
                    // This secure setting lists enabled listener components; a substring match on
                    // the listener class name counts as enabled.
                    String packageName = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                    if (packageName != null && packageName.contains(NotificationListenerForRUN.class.getName())) {
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Searh110iDeviceActivity.this);
                        builder.setMessage(R.string.STRING_ENABLE_NOTIFICATION);
                        builder.setPositiveButton(R.string.STRING_BUTTON_OK, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {
                                    Intent n = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                    startActivity(n);
                            }
                        });
                        builder.setNegativeButton(R.string.STRING_BUTTON_NO, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                }


        }
    };

    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /*
     * Start device paring process
     */
    final void startDevicePairing() {


        // A dialog from startScan must not stay on screen while pairing goes on.
        if (pairDialog != null) {
            pairDialog.dismiss();
        }

        progressHelper.hide();
        // Cleared again so onPause may reconnect once this activity leaves the screen.
        scanning = false;

        // check if device has already paired
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // The first bonded device with the name is kept and every later one has its bond removed,
        // so at most one such bond is left to use.
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();

        BluetoothDevice existingDevice = null;

        if (bondedDevices != null) {
            for(BluetoothDevice d : bondedDevices) {
                if(d.getName() == null )
                    continue;


                if(d.getName().equalsIgnoreCase("MelriDor_110i")) {
                    if (existingDevice == null) {
                        existingDevice = d;
                    } else {
                        try {
                            Method m = d.getClass().getMethod("removeBond",(Class[]) null);
                            m.invoke(d, (Object[]) null);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }
            }

        }



        // With a bonded watch it saves a new record and refreshes the token; without one it
        // rescans.
        if (existingDevice != null) {
            progressHelper.show(true);
            deviceAddress = existingDevice.getAddress();


            // replace any stored 110i record with the newly paired one
            List<DeviceRecord> ls = ActivityRepository.DeviceStore.getDeviceInfos();
            // Every stored record with the matching model string is deleted by its MAC address
            // before the new one is saved.
            for (DeviceRecord item : ls) {
                if(item.getModel().equals("GoWatch110i")){
                    ActivityRepository.DeviceStore.deleteDeviceInfoByMac(item.getMacAddress());

                }
            }


            // The details JSON carries empty pair code, pair time, serial and firmware fields.
            deviceRecord = new DeviceRecord();
            JSONObject obj = new JSONObject();
            try {
                obj.put("pairCode", "");
                obj.put("pairTime", "");
                obj.put("serialNumber", "");
                obj.put("firmwareVersion", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deviceRecord.setDetails(obj.toString());
            deviceRecord.setGid(Integer.valueOf(AppConfig.userId));
            deviceRecord.setCommit(false);
            deviceRecord.setDelete(false);
            deviceRecord.setActive(true);
            deviceRecord.setLastSyncTime(new Date());
            deviceRecord.setMacAddress(deviceAddress);
            deviceRecord.setProductLine("GoWatch110i");

            deviceRecord.setDisplayName("");

            // Saved under the bonded device's address, which is also the record's MAC address.
            ActivityRepository.DeviceStore.saveDeviceInfo(deviceRecord, deviceAddress);


            // Same token refresh as authRunnable, but the invalidate call runs without first
            // checking for a cached token.
            AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms", AccountManager.get(this).peekAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], ""));
            AccountManager.get(this).getAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], "", null, false, authCallback, null);


        } else {
            // retryCount goes 0→1→2→3 over three automatic rescans; a fourth pass without a bonded
            // watch shows the error step.
            if (retryCount > 2) {
                currentStep = PairingStep110.error;
                updateUiForStep();
            } else{
                retryCount++;
                startScan();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A result for this request code closes the screen through onBackPressed.
            case 87921567:
                onBackPressed();
                break;


            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        if (pairDialog != null) {
            // Dismissed here so the dialog does not remain attached while the activity is paused.
            pairDialog.dismiss();
        }

        // Only when no scan is running and no BLE link is up does it tidy the stored records and
        // reconnect.
        if(!scanning) {
            if(!BleConnection.instance.isConnected()){

                // keep only the first stored 110i record and reconnect to it
                DeviceRecord tmp = null;
                List<DeviceRecord> lrs = ActivityRepository.DeviceStore.getDeviceInfos();
                // Keeps the first record with the model string and deletes all later ones by MAC
                // address.
                for(DeviceRecord lr : lrs) {
                    if(lr.getModel().equals("GoWatch110i")){
                        if(tmp == null){
                            tmp = lr;
                        }else{
                            ActivityRepository.DeviceStore.deleteDeviceInfoByMac(lr.getMacAddress());
                        }
                    }
                }

                if(tmp != null){
                    // Stores the kept record's address under "macAddress" before reconnecting.
                    SharedPreferences sp = getSharedPreferences("Seletc_110i_Setting", MODE_MULTI_PROCESS);
                    Editor ed = sp.edit();
                    ed.putString("macAddress", tmp.getMacAddress());
                    ed.commit();

                    // Reconnects only when a connection object already exists.
                    if(BleConnection.instance.getConnection() != null){
                        NotificationListenerForRUN.connect110i(false);
                    }
                }

            }

        }
        super.onPause();
    }

    public void onNeedHelpClicked(View v) {

        // During search, help opens the system-pairing directions tagged with the model string;
        // otherwise it opens the general directions.
        if(currentStep == PairingStep110.sreach) {
            Intent i = new Intent(Searh110iDeviceActivity.this, DirectionForAndroidSystemPairingActivity.class);
            i.putExtra("intentFrom", "GoWatch110i");
            startActivity(i);
        } else {
            startActivity(new Intent(Searh110iDeviceActivity.this, DirectionActivity.class));
        }
    }




    /**
     * Stops a running scan, then closes the screen, unless a record was saved and notification
     * access is missing; in that case it shows the prompt and the screen stays open.
     */
    public void onBackClicked(View v) {

        if (scanning) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        scanning = false;

        if (deviceRecord != null) {
            String packageName = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            if (packageName != null && packageName.contains(NotificationListenerForRUN.class.getName())) {

                onBackPressed();

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(Searh110iDeviceActivity.this);
                builder.setMessage(R.string.STRING_ENABLE_NOTIFICATION);

                builder.setPositiveButton(R.string.STRING_BUTTON_OK, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {

                        // go to notification manager
                        Intent n = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        startActivity(n);

                    }
                });
                builder.setNegativeButton(R.string.STRING_BUTTON_NO, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {


                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            onBackPressed();
        }
    }



    /**
     * The hardware back key goes through onBackClicked and is consumed by returning true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackClicked(null);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Screens of this activity; names are used as written.
     */
    enum PairingStep110 {
        initial, sreach, error
    }
}
