/*
 * Band help screen: it sets its title from the DeviceName extra and, when help is pressed, runs a
 * DFU update with the Recover target, showing progress and then a success or failure layout.
 * onHelp keeps the screen on and shows a loading indicator until the first progress report or
 * error. Each ending callback (success, error or failure) clears the keep-screen-on flag again.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melridor.ble.callback.UpdateCallbacks;
import com.melridor.sync.DfuController;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;

public class BandHelpActivity extends BaseTitleActivity {
    private TextView statusText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band_help);

        Intent intent = getIntent();
        String deviceName = intent.getStringExtra("DeviceName");
        String String_Title_Vertical = "";
        // The DeviceName extra must be present, because a switch on a null String throws
        // NullPointerException; a name not listed here leaves the title empty.
        switch (deviceName) {
            case "MelriDor_CARE":
                String_Title_Vertical = getString(R.string.String_MelriDor_Care);
                break;
            case "MelriDor_CAREX":
                String_Title_Vertical = getString(R.string.String_MelriDor_Care_X);
                break;
            case "MelriDor_CAREXPlusHR":
                String_Title_Vertical = getString(R.string.String_MelriDor_Care_X_HR);
                break;
            case "MelriDor_CAREONE":
                String_Title_Vertical = getString(R.string.String_MelriDor_Care_One);
                break;
            default:
                break;
        }
        setTitle(String_Title_Vertical);
    }

    public void onHelp(View v) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Loading.show(this, false);
        DfuController ctrl = new DfuController(this, DfuController.DfuTarget.Recover);
        ctrl.start(new UpdateCallbacks.UpdateProgressCallback() {
            @Override
            public void onProgress(int progress) {
                Loading.hide();
                // The progress layout is set again on every report, so both views are looked up
                // anew each time, and a progress of -1 shows the connect-device text instead of
                // moving the bar.
                setContentView(R.layout.activity_search_band_success);
                progressBar = findViewById(R.id.progress_bar);
                statusText = findViewById(R.id.txt_status);
                if (progress == -1) {
                    if (statusText != null)
                        statusText.setText(getString(R.string.String_Sync_Band_ConnectDevice));
                } else {
                    if (progressBar != null)
                        progressBar.setProgress(progress);
                }
            }

            @Override
            public void onSuccess() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // statusText is assigned only in onProgress and onFailure, so this assumes at
                // least one progress report came first.
                statusText.setText(R.string.String_Device_DFU_Success);
            }

            @Override
            public void onError(int signal, String desc) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Loading.hide();
                setContentView(R.layout.activity_band_help_failure);
            }

            @Override
            public void onFailure(int errorCode) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Loading.hide();
                // Error 31 shows the failure text on the progress layout, loading that layout
                // first if no progress report has set statusText yet; every other code shows the
                // failure layout and an error toast.
                if (errorCode == 31) {
                    if (statusText == null) {
                        setContentView(R.layout.activity_search_band_success);
                        statusText = findViewById(R.id.txt_status);
                    }
                    statusText.setText(R.string.String_Device_DFU_Fail);
                } else {
                    setContentView(R.layout.activity_band_help_failure);
                    AppUtils.showErrorToast(errorCode, null);
                }
            }
        });
    }
}
