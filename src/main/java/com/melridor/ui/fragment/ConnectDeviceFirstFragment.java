/*
 * Shows the first connection screen for the device chosen in ConnectDeviceActivity. When the user
 * confirms, it either moves on to ConnectDeviceNextFragment or pairs over Bluetooth directly. The
 * host activity's deviceId selects both the layout and the path: six ids pair directly, and any
 * other id goes to the next screen. Direct pairing runs showConnectDialog, which builds the
 * progress view and sets deviceModel, and then checkLocationAndConnect. That second step runs at
 * once when location permission is held, or from onRequestPermissionsResult after a grant. A
 * pairing that reaches onPrint opens FeaturesActivity for the same deviceId.
 */
package com.melridor.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.ble.callback.BleCallbacks;
import com.melridor.sync.DevicePairing;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;
import com.melridor.ui.activity.ConnectDeviceActivity;
import com.melridor.ui.activity.FeaturesActivity;
import com.melridor.ui.util.AppUtils;

public class ConnectDeviceFirstFragment extends Fragment implements View.OnClickListener {
    /**
     * Default model. showConnectDialog replaces it before pairing starts for the six direct-pair
     * ids.
     */
    private DeviceContract.DeviceModel deviceModel = DeviceContract.DeviceModel.MelriDorCare;
    /**
     * Created on the first pairing attempt and reused afterwards, so it keeps the model it was
     * built with.
     */
    private DevicePairing bleConnector;
    /**
     * Reused across clicks, so returning from the back stack and confirming again does not build a
     * second next screen.
     */
    private ConnectDeviceNextFragment nextFragment;
    private ConnectDeviceActivity activity;
    private String deviceId;
    /**
     * Progress view built by showConnectDialog and shown later by checkLocationAndConnect, so
     * showConnectDialog must run first.
     */
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (ConnectDeviceActivity) getActivity();
        deviceId = activity.deviceId;

        // Falls back to the carex layout. For an unknown id the activity is finished, but this
        // layout is still inflated and returned.
        int resource = R.layout.fragment_connect_carex_1;
        switch (deviceId) {
            case "care":
                resource = R.layout.fragment_connect_care_1;
                break;
            case "carex":
                resource = R.layout.fragment_connect_carex_1;
                break;
            case "carexhr":
                resource = R.layout.fragment_connect_carexhr_1;
                break;
            case "careone":
                resource = R.layout.fragment_connect_careone_1;
                break;
            case "care2hr":
                resource = R.layout.fragment_connect_care2hr_1;
                break;
            case "w820i":
                resource = R.layout.fragment_connect_820i_1;
                break;
            case "wxpro":
                resource = R.layout.fragment_connect_xpro_1;
                break;
            case "w110i":
                resource = R.layout.fragment_connect_110i_1;
                break;
            case "w110iplus":
                resource = R.layout.fragment_connect_110iplus_1;
                break;
            case "carewatch":
                resource = R.layout.fragment_connect_carewatch_1;
                break;
            case "w790":
                resource = R.layout.fragment_connect_790_1;
                break;
            case "fit":
                resource = R.layout.fragment_connect_fit_1;
                break;
            case "fitplus":
                resource = R.layout.fragment_connect_fitplus_1;
                break;
            case "pulse":
                resource = R.layout.fragment_connect_pulse_1;
                break;
            default:
                Toast.makeText(getActivity(), "error device!", Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
        }
        // Inflate the layout for this fragment
        return inflater.inflate(resource, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null)
            getView().findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // These six ids pair straight from this screen. Every other id goes to a second
                // screen, added to the back stack so Back returns here.
                switch (deviceId) {
                    case "pulse":
                    case "w790":
                    case "care2hr":
                    case "fit":
                    case "fitplus":
                    case "careone":
                        showConnectDialog();
                        break;
                    default:
                        if (nextFragment == null) {
                            nextFragment = new ConnectDeviceNextFragment();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.frameLayout, nextFragment).addToBackStack(null).commit();
                        break;
                }
                break;
        }
    }

    public void showConnectDialog() {
        view = View.inflate(getActivity(), R.layout.dialog_connect_care_one, null);
        ImageView load_img = (ImageView) view.findViewById(R.id.load_img);
        TextView device_name = (TextView) view.findViewById(R.id.device_name);

        // Spins the loading image about its own centre once per second, linearly and without end,
        // for as long as the view is shown.
        RotateAnimation mRotateAnim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnim.setDuration(1000);
        mRotateAnim.setInterpolator(new LinearInterpolator());
        mRotateAnim.setRepeatCount(ObjectAnimator.INFINITE);
        load_img.startAnimation(mRotateAnim);
        // Stays empty for an unknown id, which also finishes the activity. In that case the label
        // is formatted with a blank name.
        String name = "";
        switch (deviceId) {
            case "careone":
                deviceModel = DeviceContract.DeviceModel.MelriDorCareOne;
                name = getString(R.string.String_MelriDor_Care_One);
                break;
            case "care2hr":
                deviceModel = DeviceContract.DeviceModel.MelriDorCare2HR;
                name = getString(R.string.String_MelriDor_Care_2_HR);
                break;
            case "fit":
                deviceModel = DeviceContract.DeviceModel.MelriDorFit;
                name = getString(R.string.String_MelriDor_Fit);
                break;
            case "fitplus":
                deviceModel = DeviceContract.DeviceModel.MelriDorFitPlus;
                name = getString(R.string.String_MelriDor_FitPlus);
                break;
            case "w790":
                deviceModel = DeviceContract.DeviceModel.GoWatch790;
                name = getString(R.string.String_GoWatch_790);
                break;
            case "pulse":
                deviceModel = DeviceContract.DeviceModel.MelriDorPulse;
                name = getString(R.string.String_MelriDor_Pulse);
                break;
            default:
                Toast.makeText(getActivity(), "error device!", Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
        }
        device_name.setText(getString(R.string.String_Connect_Device, name));

        // Pairing continues here only when location permission is already held. Otherwise it
        // resumes in onRequestPermissionsResult once the location request is granted.
        if (MelridorUtils.checkPermission(DeviceContract.PermissionType.location, this)) {
            checkLocationAndConnect();
        }
    }

    private void checkLocationAndConnect() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);//判sGps是否正常啟動
        // On API 23 and above with the GPS provider off, the user is sent to location settings
        // instead of pairing. Nothing is retried afterwards, so pairing waits for another confirm
        // tap.
        if (Build.VERSION.SDK_INT >= 23 && !gps_enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.String_Description_Enable_Gps));
            builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Avoids attaching a dialog to an activity that is already closing.
            if (!activity.isFinishing()) {
                builder.show();
            }
        } else {
            // Care 2 HR pairing also needs a network. Without one, a toast is shown and neither
            // the progress dialog nor pairing starts.
            if (deviceModel == DeviceContract.DeviceModel.MelriDorCare2HR) {
                if (!MelridorUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.ERR_601_DEVICE_NETWORK_NOT_ENABLE), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Not cancelable, so it stays open until one of the pairing callbacks dismisses it.
            final Dialog dialog = AppUtils.showDialog(view, false);
            if (bleConnector == null) {
                bleConnector = new DevicePairing(activity, deviceModel);
            }
            bleConnector.startPairing(new BleCallbacks.DeviceCallback() {
                @Override
                public void onPrint(String message) {
                    // On onPrint, receivers are unregistered first. FeaturesActivity is started
                    // only while the fragment still has an activity, and the dialog is dismissed
                    // either way.
                    bleConnector.unregisterReceivers();
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                        startActivityForResult(new Intent(activity, FeaturesActivity.class).putExtra("deviceId", deviceId), 0);
                    dialog.dismiss();
                }

                @Override
                public void onError(int ecode, String emessage) {
                    // The error is shown and the dialog closed only while the fragment is
                    // attached. AppUtils.showErrorToast uses its static context, which must
                    // already be set.
                    if (getActivity() != null) {
                        AppUtils.showErrorToast(ecode, emessage);
                        dialog.dismiss();
                    }
                }

                @Override
                public void onDeviceFound(BluetoothDevice device) {
                }

                @Override
                public void onDone() {
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the request code stored for the location permission type by its ordinal. Pairing
        // resumes only if the first result is a grant; a denial ends the flow with no message.
        if (requestCode == DeviceContract.permissionRequestCodes[DeviceContract.PermissionType.location.ordinal()]) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationAndConnect();
            }
        }
    }
}
