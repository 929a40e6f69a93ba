/*
 * Shows the firmware update screen for one device, chosen by the DeviceName intent extra, and runs
 * the update through a DfuController. initView fills the labels from the intent and, for the
 * updatable names, sets firmwareModel. onStartUpdateClicked then passes that target to a new
 * DfuController and reacts to its progress, success, error and failure callbacks. On success, the
 * stored device record for that product line gets its firmwareVersion detail from
 * getFirmwareVersion, and then a dialog closes the screen. On error or failure, a dialog puts the
 * start button back so the user can retry, and the screen is kept awake from start until one of
 * these three ending callbacks.
 */
package com.melridor.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melridor.ble.callback.UpdateCallbacks;
import com.melridor.sync.DfuController;
import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;

import org.json.JSONObject;

public class FirmwareUpdateActivity extends BaseTitleActivity {

    /**
     * URL from the ChangeLog extra, which onChangeLogClicked opens in WebViewActivity; it becomes
     * null if the extra is absent.
     */
    private String changeLog = "";
    private Button beginButton;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * Product-line key from the DeviceName extra; it picks the title, the DFU target, the version
     * written after success and whether the band is rebooted on error.
     */
    private String deviceName = "";

    /**
     * Only the five MelriDor Care names set this. The other devices leave it null and hide the start
     * button, so an update can only be started for those five.
     */
    private DfuController.DfuTarget firmwareModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        initView();
    }

    private void initView() {
        changeLog = this.getIntent().getStringExtra("ChangeLog");
        beginButton = (Button) findViewById(R.id.btn_begin);
        statusText = (TextView) findViewById(R.id.status);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        TextView changeLogText = (TextView) findViewById(R.id.change_log);
        TextView watchTipText = (TextView) findViewById(R.id.watch_tip);

        watchTipText.setText(R.string.String_Firmware_Update_Tips_GoRun);
        // deviceName must be non-null for the switch below, because switching on a null String
        // throws NullPointerException.
        deviceName = this.getIntent().getStringExtra("DeviceName");

        ((TextView) findViewById(R.id.current_version)).setText(getIntent().getStringExtra("Number"));
        ((TextView) findViewById(R.id.new_version)).setText(getIntent().getStringExtra("NewNumber"));

        // A name not listed leaves title empty, firmwareModel null and the start button as the
        // layout sets it.
        String title = "";
        switch (deviceName) {
            // For each updatable model, show the start button and hide both the change-log link
            // and the watch tip.
            case "MelriDor_CARE":
                title = getString(R.string.String_MelriDor_Care);
                firmwareModel = DfuController.DfuTarget.MelriDorCare;
                beginButton.setVisibility(View.VISIBLE);
                changeLogText.setVisibility(View.GONE);
                watchTipText.setVisibility(View.GONE);
                break;
            case "MelriDor_CAREX":
                title = getString(R.string.String_MelriDor_Care_X);
                firmwareModel = DfuController.DfuTarget.MelriDorCareX;
                beginButton.setVisibility(View.VISIBLE);
                changeLogText.setVisibility(View.GONE);
                watchTipText.setVisibility(View.GONE);
                break;
            case "MelriDor_CAREXPlusHR":
                title = getString(R.string.String_MelriDor_Care_X_HR);
                firmwareModel = DfuController.DfuTarget.MelriDorCareXHR;
                beginButton.setVisibility(View.VISIBLE);
                changeLogText.setVisibility(View.GONE);
                watchTipText.setVisibility(View.GONE);
                break;
            case "MelriDor_CAREONE":
                title = getString(R.string.String_MelriDor_Care_One);
                firmwareModel = DfuController.DfuTarget.MelriDorCareOne;
                beginButton.setVisibility(View.VISIBLE);
                changeLogText.setVisibility(View.GONE);
                watchTipText.setVisibility(View.GONE);
                break;
            case "MelriDor_CARE2":
                title = getString(R.string.String_MelriDor_Care_2_HR);
                firmwareModel = DfuController.DfuTarget.MelriDorCare2HR;
                beginButton.setVisibility(View.VISIBLE);
                changeLogText.setVisibility(View.GONE);
                watchTipText.setVisibility(View.GONE);
                break;
            // These devices only get a title; the start button is hidden while the change-log link
            // and tip stay visible, so the screen just shows versions.
            case "SpovanPilot":
                title = getString(R.string.String_SpovanPilot);
                beginButton.setVisibility(View.GONE);
                break;
            case "GW001":
                title = getString(R.string.String_GW001);
                beginButton.setVisibility(View.GONE);
                break;
            case "GW002":
                title = getString(R.string.String_GW002);
                beginButton.setVisibility(View.GONE);
                break;
            case "GW003":
                title = getString(R.string.String_GW003);
                beginButton.setVisibility(View.GONE);
                break;
            case "GW004":
                title = getString(R.string.String_GW004);
                beginButton.setVisibility(View.GONE);
                break;
            case "GW005":
                title = getString(R.string.String_GW005);
                beginButton.setVisibility(View.GONE);
                break;
            case "GoWatch790":
                title = getString(R.string.String_GoWatch_790);
                beginButton.setVisibility(View.GONE);
                break;
        }

        setTitle(title);
        ((TextView) findViewById(R.id.device_name)).setText(title);

    }

    /**
     * Has the public (View) signature that a layout onClick attribute needs; the view itself is
     * not used.
     */
    public void onChangeLogClicked(@SuppressWarnings("UnusedParameters") View view) {
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", changeLog));
    }

    /**
     * Maps deviceName to the fixed version string recorded after a successful update; any other
     * name gives an empty string, and then onSuccess skips the database write.
     */
    private String getFirmwareVersion() {
        String firmwareVersion = "";

        switch (deviceName) {
            case "MelriDor_CARE2":
                firmwareVersion = "147";
                break;
            case "MelriDor_CARE":
                firmwareVersion = "2.01.04";
                break;
            case "MelriDor_CAREX":
                firmwareVersion = "2.03.01";
                break;
            case "MelriDor_CAREONE":
                firmwareVersion = "4";
                break;
            case "MelriDor_CAREXPlusHR":
                firmwareVersion = "2.03.01";
                break;
        }

        return firmwareVersion;
    }

    /**
     * Starts an update for firmwareModel. The keep-screen-on flag is set first so the display does
     * not sleep during the transfer, and each ending callback clears it; the loading indicator
     * stays up until the first progress report.
     */
    public void onStartUpdateClicked(@SuppressWarnings("UnusedParameters") View view) {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Loading.show(this, true);

        // Blink used while waiting for the device: alpha fades from 0 to 1 over 500 ms, then
        // reverses and repeats forever after a 20 ms offset, until clearAnimation is called.
        final Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);

        // Replace the start button with the status text and a zeroed progress bar, so a second
        // update cannot be started from this screen while one runs.
        beginButton.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        // A new controller is made on every start, so a retry after an error begins from scratch
        // with the same target.
        DfuController dfuController = new DfuController(this, firmwareModel);
        dfuController.start(new UpdateCallbacks.UpdateProgressCallback() {
            @Override
            public void onProgress(int progress) {
                Loading.hide();
                // A progress of -1 means the device is not connected yet, so the connect prompt is
                // shown and blinks. Any other value goes straight to the bar; for example, 42 sets
                // the bar to 42 on its scale.
                if(progress == -1) {
                    statusText.setText(getString(R.string.String_Sync_Band_ConnectDevice));
                    statusText.startAnimation(blinkAnimation);
                } else {
                    statusText.clearAnimation();
                    statusText.setText(getString(R.string.String_Device_DFU_Updating));
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onSuccess() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                statusText.clearAnimation();
                statusText.setText(getString(R.string.String_Device_DFU_Update_Success));

                // JSON parsing, database access and the product-line comparison can all throw
                // inside this try. An exception skips the version write, but the finally block
                // still shows the success dialog.
                try {
                    String firmwareVersion = getFirmwareVersion();

                    if (!firmwareVersion.isEmpty()) {

                        // Keep the first matching device record and remove any duplicates
                        DeviceRecord deviceRecord = null;
                        // Example: if records A and then B both have this product line, A is kept
                        // and B is deleted by its MAC address.
                        for (DeviceRecord device : MelridorUtils.getDatabase(FirmwareUpdateActivity.this).getDeviceInfos()) {
                            if (device.getProductLine().equals(FirmwareUpdateActivity.this.deviceName)) {
                                if(deviceRecord != null) {
                                    MelridorUtils.getDatabase(FirmwareUpdateActivity.this).deleteDeviceInfoByMac(device.getMacAddress());
                                } else {
                                    deviceRecord = device;
                                }
                            }
                        }

                        if(deviceRecord != null) {
                            // details must hold a JSON object string, otherwise the constructor
                            // throws and the record stays as stored; only the firmwareVersion key
                            // is replaced and other keys are kept.
                            JSONObject jObject  = new JSONObject(deviceRecord.getDetails());
                            jObject.put("firmwareVersion", firmwareVersion);

                            deviceRecord.setDetails(jObject.toString());

                            // Saved under its own MAC address, so the kept record is updated in
                            // place.
                            MelridorUtils.getDatabase(FirmwareUpdateActivity.this).saveDeviceInfo(deviceRecord, deviceRecord.getMacAddress());
                        }
                    }
                } catch (Exception e) {
                } finally {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateActivity.this);
                    // Not cancelable: the only way out is OK, which dismisses the dialog and
                    // finishes the activity.
                    builder.setCancelable(false);
                    builder.setMessage(R.string.String_Device_DFU_Update_Success);
                    builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    // Skipped when the activity is already finishing, because showing a dialog for
                    // a window that is going away can throw.
                    if(!isFinishing()) {
                        builder.show();
                    }
                }
            }

            @Override
            public void onError(int errCode, String details) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                statusText.clearAnimation();
                statusText.setText(getString(R.string.ERR_031_DEVICE_FIRMWARE_UPDATE_FAILED));
                // Only the Care 2 band is rebooted after an error, through Care2HrBandManager.
                if(deviceName.equals("MelriDor_CARE2")) {
                    Care2HrBandManager.rebootDevice();
                }
                Loading.hide();
                AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateActivity.this);
                builder.setCancelable(false);
                // The message is built from the error code together with the controller's details
                // text.
                builder.setMessage(AppUtils.getErrorMessage(errCode, details));
                builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Restores the layout from before the update so the user can press start
                        // again.
                        beginButton.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                if(!isFinishing()) {
                    builder.show();
                }
            }

            @Override
            public void onFailure(int errCode) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                statusText.clearAnimation();
                statusText.setText(getString(R.string.ERR_031_DEVICE_FIRMWARE_UPDATE_FAILED));
                Loading.hide();
                AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateActivity.this);
                builder.setCancelable(false);
                builder.setMessage(AppUtils.getErrorMessage(errCode, null));
                builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        beginButton.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                if(!isFinishing()) {
                    builder.show();
                }
            }
        });
    }
}
