/*
 * Runs the search screen for a second watch: the same instruction, search and error steps drawn by
 * updateUiForStep from currentStep, with BLE work done through BleHelper. On the search step, next
 * or retry runs startLeScanning, which disconnects BleHelper, starts an LE scan and posts a 3000
 * ms timeout. The first scan result named exactly like the target stops the scan, connects
 * BleHelper to it and calls onPairingReset, which opens the pairing screen. The timeout and
 * onPairingCancel both show the error step.
 */
package com.melridor.run.general.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.ble.BleHelper;
import com.melridor.run.general.common.BleDevice;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.util.ArrayList;

public class Searh820iDeviceActivity extends PairingActivity {



    /**
     * Static, so all instances share it; set in onCreate and used by the scan, its callback and
     * the timeout.
     */
    static BluetoothAdapter bluetoothAdapter = null;
    static ArrayList<BleDevice> scanResults;
    /**
     * Matched with equals, so case and spelling must be exact.
     */
    private final String targetDeviceName = "MelriDor_IRONMAN";
    private final int scanTimeoutMs = 3000; // milliseconds
    private ProgressHelper progressHelper = new ProgressHelper(Searh820iDeviceActivity.this);
    Handler uiHandler;
    /**
     * Selects what updateUiForStep draws; every onResume resets it to initial.
     */
    PairingStep820 currentStep = PairingStep820.initial;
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
    private String deviceName = "";
    /**
     * Cleared at each scan start; the first posted match sets it, so later matches from the same
     * scan are ignored.
     */
    private boolean deviceFound = false;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searh820idevice);

        deviceName = getIntent().getExtras().getString("deviceName");
        TextView title = (TextView)findViewById(R.id.tv_search820i_title);
        title.setText(deviceName);

        // BleHelper is initialised with this activity and then reset before any scan uses it.
        BleHelper.init(Searh820iDeviceActivity.this);

        BleHelper.reset();

        titleView = (TextView) findViewById(R.id.tv_searchdevice_title);
        descView = (TextView) findViewById(R.id.tv_searchdevice_desc);
        nextButton = (Button) findViewById(R.id.btn_searchdevice_bottom_btn_next);
        helpText = (TextView) findViewById(R.id.tv_searchdevice_help);
        helpImage = (ImageView) findViewById(R.id.img_baseling_searchdevice_help);
        normalButtonsLayout = (LinearLayout) findViewById(R.id.ll_searchdevice_bottom_btn_normal);
        errorButtonsLayout = (LinearLayout) findViewById(R.id.ll_searchdevice_bottom_btn_error);
        centerPicFrame0 = (FrameLayout) findViewById(R.id.fl_center_pic_0);
        centerPicFrame1 = (FrameLayout) findViewById(R.id.fl_center_pic_1);
        centerPicFrame2 = (FrameLayout) findViewById(R.id.fl_center_pic_2);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        uiHandler = new Handler();
        scanResults = new ArrayList<BleDevice>();

        ImageView phoneImage = (ImageView)findViewById(R.id.img_search820idevice_usb);

        ViewTreeObserver vto = phoneImage.getViewTreeObserver();
        // translationY is absolute, so repeated layout passes leave the image 50 px below its
        // laid-out position.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout() {
                phoneImage.animate().translationY (50).setDuration(300);


            }
        });

    }

    @Override
    protected void onResume() {
        // Every resume, including a return from the pairing screen, goes back to the instruction
        // step.
        currentStep = PairingStep820.initial;
        updateUiForStep();
        super.onResume();
    }

    /**
     * Hides progress first, then sets frames, texts and button rows for currentStep; unlike the
     * error step, the search step hides the help text and image.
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
                ImageView phoneImage = (ImageView)findViewById(R.id.img_search820idevice_phone);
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
                helpText.setVisibility(View.INVISIBLE);
                helpImage.setVisibility(View.INVISIBLE);

                break;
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
     * The first press only moves to the search step; later presses start a scan.
     */
    public void onSearchDeviceBottonNextClicked(View v) {
        if (currentStep == PairingStep820.initial) {
            currentStep = PairingStep820.sreach;
            updateUiForStep();
        } else {
            startLeScanning();
        }
    }

    public void onSearchDeviceBottonRestartClicked(View v) {
        currentStep = PairingStep820.initial;
        updateUiForStep();
    }


    public void onSearchDeviceBottonRetryClicked(View v) {

        startLeScanning();
    }

    /**
     * Shows progress, drops any BleHelper link, clears the results and the found flag, and cancels
     * an older timeout before starting the scan and its new timeout.
     */
    private void startLeScanning() {
        progressHelper.show(false);
        BleHelper.disconnect();

        scanResults.clear();
        deviceFound = false;
        uiHandler.removeCallbacks(scanTimeoutRunnable);
        // Starts the scan on the UI thread; onLeScan can see several matches before the stop call
        // takes effect, and only the first one is acted on.
        bluetoothAdapter.startLeScan(leScanCallback);
        uiHandler.postDelayed(
                scanTimeoutRunnable,
                scanTimeoutMs);
    }

    /**
     * Has no scanning flag; it acts only on named devices whose name equals the target.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null || device.getName() == null)
                return;

            String devName = device.getName().toString();
            if(device.getName().equals(targetDeviceName)) {
                // Cancels the timeout and stops the scan before posting, so the error step cannot
                // follow a match.
                uiHandler.removeCallbacks(scanTimeoutRunnable);
                final BleDevice found = new BleDevice(rssi, scanRecord, device.getAddress(), devName);
                bluetoothAdapter.stopLeScan(leScanCallback);
                uiHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // Checked on the UI thread, where posted runnables run one at a time, so
                        // only the first match connects.
                        if (deviceFound)
                            return;
                        deviceFound = true;
                        scanResults.add(found);
                        // the watch is linked, so that the pairing screen gets its code
                        BleHelper.prepare();
                        // Connects by the scanned device's address.
                        BleHelper.connect(device.getAddress(), null);
                        onPairingReset();
                    }
                });

            }
        }
    };

    /**
     * Reached only when no match removed it within 3000 ms; it stops the scan and shows the error
     * step.
     */
    final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(leScanCallback);
            currentStep = PairingStep820.error;
            updateUiForStep();
        }
    };

    public void onNeedHelpClicked(View v) {
        startActivity(new Intent(
                Searh820iDeviceActivity.this,
                DirectionActivity.class));
    }

    /**
     * Hides progress and opens the pairing screen for the found watch.
     */
    @Override
    protected void onPairingReset() {
        progressHelper.hide();

        startActivity(new Intent(
                Searh820iDeviceActivity.this,
                Pairing820iDeviceActivity.class));
    }

    @Override
    protected void onPairingCancel() {
        currentStep = PairingStep820.error;
        updateUiForStep();
    }

    /**
     * Screens of this activity; names are used as written.
     */
    enum PairingStep820 {
        initial, sreach, error
    }
}
