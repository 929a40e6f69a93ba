/*
 * Opens the device connection flow. A title is chosen from the "deviceId" extra, and the first
 * connection fragment is hosted in a frame. The back button pops the fragment stack and closes the
 * activity once nothing is left to pop. An OK result from any child activity is passed up, and the
 * activity closes.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.ui.fragment.ConnectDeviceFirstFragment;

public class ConnectDeviceActivity extends FragmentActivity {

    private FragmentManager fragmentManager;

    // fragment
    private ConnectDeviceFirstFragment firstFragment = new ConnectDeviceFirstFragment();
    /**
     * Public and set once from the intent extra. It is null when no extra is given.
     */
    public String deviceId;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        String titleString = "";
        if (intent != null) {
            deviceId = intent.getStringExtra("deviceId");
        }
        titleView = findViewById(R.id.title);

        // A null id becomes "" so the string switch cannot throw. An unknown or missing id leaves
        // an empty product name in the formatted title.
        switch (deviceId == null ? "" : deviceId) {
            case "care":
                titleString = getString(R.string.String_MelriDor_Care);
                break;
            case "carex":
                titleString = getString(R.string.String_MelriDor_Care_X);
                break;
            case "carexhr":
                titleString = getString(R.string.String_MelriDor_Care_X_HR);
                break;
            case "careone":
                titleString = getString(R.string.String_MelriDor_Care_One);
                break;
            case "care2hr":
                titleString = getString(R.string.String_MelriDor_Care_2_HR);
                break;
            case "w820i":
                titleString = getString(R.string.String_GW002);
                break;
            case "wxpro":
                titleString = getString(R.string.String_GW003);
                break;
            case "w110i":
                titleString = getString(R.string.String_GW005);
                break;
            case "w110iplus":
                titleString = getString(R.string.String_GW001);
                break;
            case "carewatch":
                titleString = getString(R.string.String_GW004);
                break;
            case "w790":
                titleString = getString(R.string.String_GoWatch_790);
                break;
            case "spovanpilot":
                titleString = getString(R.string.String_SpovanPilot);
                break;
            case "fit":
                titleString = getString(R.string.String_MelriDor_Fit);
                break;
            case "fitplus":
                titleString = getString(R.string.String_MelriDor_FitPlus);
                break;
            case "pulse":
                titleString = getString(R.string.String_MelriDor_Pulse);
                break;
        }
        titleView.setText(getString(R.string.String_Connect_Device, titleString));

        fragmentManager = getSupportFragmentManager();
        // Added without a back-stack entry, so popping never removes this first fragment.
        fragmentManager.beginTransaction().add(R.id.frameLayout, firstFragment).commit();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStack is queued, so the count read right after still includes the entry
                // being popped. The activity finishes only when the stack was already empty, for
                // example while the first fragment is showing.
                fragmentManager.popBackStack();
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies to any request code: OK is passed to the caller, and this screen closes with it.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

}
