/*
 * Runs the second step of connecting a wearable. It picks a layout and device model from the host
 * activity's device id, checks location permission and GPS, then starts Bluetooth pairing through
 * a DevicePairing connector. Pairing events come back through connectListener: a found device
 * raises a system bond dialog, onDone switches the screen to six-digit PIN entry, onPrint opens
 * FeaturesActivity for bound models, and onError pops the fragment. Text typed in the code field
 * is sent either as a PIN or as a pairing code, depending on the model and on pinRequested.
 */
package com.melridor.ui.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.melridor.ui.util.Loading;

import java.lang.reflect.Field;

public class ConnectDeviceNextFragment extends Fragment {
    /**
     * Copied from the host activity in onCreateView; it selects the layout and model and is
     * forwarded to FeaturesActivity as the "deviceId" extra.
     */
    private String deviceId;
    /**
     * The cast in onCreateView throws ClassCastException if the host is any other activity type.
     */
    private ConnectDeviceActivity activity;
    /**
     * Created lazily on the first pairing start and then reused, so a second checkGpsAndConnect
     * call (for example after the permission grant) restarts pairing on the same connector.
     */
    private DevicePairing connector;
    /**
     * The system bond dialog from onDeviceFound; onPrint, onError and onPause dismiss it.
     */
    private AlertDialog pairDialog;
    /**
     * Reset to false before each pairing start and set by onDone; for the 820i models it decides
     * whether typed text goes to setPin or confirmPairingCode.
     */
    private boolean pinRequested;
    /**
     * This defaults to MelriDorCare. In the onPrint and text watcher switches that model matches no
     * case, so it is never treated as bound and never asks for a PIN.
     */
    private DeviceContract.DeviceModel deviceModel = DeviceContract.DeviceModel.MelriDorCare;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before onActivityCreated, so deviceId and deviceModel are set before any pairing
        // starts.
        activity = (ConnectDeviceActivity) getActivity();
        deviceId = activity.deviceId;
        int layoutId;
        // Example: "w820i" inflates fragment_connect_820i_2 and sets GoWatch820i. An unknown id
        // shows a toast and returns a null view, which is why onActivityCreated checks getView
        // before wiring the PIN field.
        switch (deviceId) {
            case "carexhr":
                layoutId = R.layout.fragment_connect_carexhr_2;
                deviceModel = DeviceContract.DeviceModel.MelriDorCareXHR;
                break;
            case "carex":
                layoutId = R.layout.fragment_connect_carex_2;
                deviceModel = DeviceContract.DeviceModel.MelriDorCareX;
                break;
            case "care":
                layoutId = R.layout.fragment_connect_care_2;
                deviceModel = DeviceContract.DeviceModel.MelriDorCare;
                break;
            case "w820i":
                layoutId = R.layout.fragment_connect_820i_2;
                deviceModel = DeviceContract.DeviceModel.GoWatch820i;
                break;
            case "wxpro":
                layoutId = R.layout.fragment_connect_xpro_2;
                deviceModel = DeviceContract.DeviceModel.GoWatchXPRO;
                break;
            case "w110i":
                layoutId = R.layout.fragment_connect_110i_2;
                deviceModel = DeviceContract.DeviceModel.GoWatch110i;
                break;
            case "w110iplus":
                layoutId = R.layout.fragment_connect_110iplus_2;
                deviceModel = DeviceContract.DeviceModel.GoWatch110iPlus;
                break;
            case "carewatch":
                layoutId = R.layout.fragment_connect_carewatch_2;
                deviceModel = DeviceContract.DeviceModel.CareWatch;
                break;
            default:
                Toast.makeText(activity, "error device!", Toast.LENGTH_SHORT).show();
                return null;
        }
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            // The watcher is attached before pairing starts, so input is never missed, but its
            // handling depends on deviceModel and pinRequested at the time of typing.
            EditText editPin = (EditText) getView().findViewById(R.id.edit_code);
            editPin.addTextChangedListener(mTextWatcher);
        }
        // If permission is not yet held, pairing starts later from onRequestPermissionsResult
        // instead.
        if (MelridorUtils.checkPermission(DeviceContract.PermissionType.location, this)) {
            checkGpsAndConnect();
        }
    }

    private void checkGpsAndConnect() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The GPS check applies only from API 23; on older versions pairing starts even with GPS
        // off.
        if (Build.VERSION.SDK_INT >= 23 && !gpsEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.String_Description_Enable_Gps));
            builder.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                    try {
                        // Both dialog buttons leave this screen. OK also opens location settings,
                        // so the user must return and come through this step again.
                        getActivity().getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The builder is only shown while the activity is alive, since showing a dialog on a
            // finishing activity can fail.
            if (!activity.isFinishing())
                builder.show();
        } else {
            Loading.show(activity, false);
            // Cleared so an earlier onDone does not make the 820i models treat the next input as a
            // PIN.
            pinRequested = false;
            if (connector == null)
                connector = new DevicePairing(this.getActivity(), deviceModel);
            connector.startPairing(connectListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pairDialog != null)
            pairDialog.dismiss();
    }

    private final BleCallbacks.DeviceCallback connectListener = new BleCallbacks.DeviceCallback() {

        @Override
        public void onPrint(String tag) {
            // Called when pairing reports progress; the tag decides binding only for the 820i
            // models.
            if (pairDialog != null)
                pairDialog.dismiss();
            Loading.hide();
            boolean isBound = false;
            // CareWatch, 110i, 110i Plus and XPRO count as bound on any onPrint; the 820i models
            // only on the "SYSTEM_PAIRING" tag; every other model never here.
            switch (deviceModel) {
                case CareWatch:
                case GoWatch110iPlus:
                case GoWatch110i:
                case GoWatchXPRO:
                    isBound = true;
                    break;
                case GoWatch820iSupportNotification:
                case GoWatch820i:
                    isBound = tag.equals("SYSTEM_PAIRING");
                    break;
            }
            if (isBound) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    startActivityForResult(new Intent(activity, FeaturesActivity.class).putExtra("deviceId", deviceId), 0);
                }
                // Receivers are unregistered even when no activity was available to start
                // FeaturesActivity.
                connector.unregisterReceivers();
            }
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {
            Loading.hide();
            // The dialog is built only when there is an activity and it is not finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                pairDialog = new AlertDialog.Builder(getActivity()).setCancelable(false)
                        .setMessage(R.string.String_System_Bond_Dialog_Message)
                        .setPositiveButton(R.string.String_System_Bond_Dialog_Button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the platform pairing-request action with the found device
                                // attached, so the system pairing screen handles the bond.
                                Intent intent = new Intent("android.bluetooth.device.action.PAIRING_REQUEST");
                                intent.putExtra("android.bluetooth.device.extra.DEVICE", device);
                                intent.putExtra("android.bluetooth.device.extra.PAIRING_VARIANT", 0);
                                if (getActivity() == null || !getActivity().isFinishing())
                                    getActivity().startActivity(intent);
                            }
                        })
                        .show();
            }
        }

        @Override
        public void onDone() {
            // Marks that the watch now expects a six-digit PIN, which switches the 820i models'
            // text handling to setPin.
            pinRequested = true;
            if (getView() != null) {
                ((ImageView) getView().findViewById(R.id.img_connect_820i)).setImageResource(R.drawable.connectxpro_pic_match);
                ((TextView) getView().findViewById(R.id.tv_connect_820i)).setText(R.string.String_Watch_PinCode_6_digit_Tips);
                ((EditText) getView().findViewById(R.id.edit_code)).setMaxEms(6);
                // The length filter caps input at six characters, so with the six-character check
                // below the PIN is sent once the field is full; setMaxEms only affects width.
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(6);
                ((EditText) getView().findViewById(R.id.edit_code)).setFilters(filterArray);
                ((EditText) getView().findViewById(R.id.edit_code)).setHint("168818");
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (pairDialog != null)
                pairDialog.dismiss();
            Loading.hide();
            AppUtils.showErrorToast(errorCode, errorMessage);
            // Only the pop is guarded by the activity check; the toast and dialog dismissal happen
            // regardless.
            if (getActivity() != null)
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
        }
    };

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit; the 110i, 110i Plus, XPRO and CareWatch always need a PIN, the
            // 820i models only after onDone, and any other model never.
            boolean isPinNeeded = false;
            switch (deviceModel) {
                case GoWatch110i:
                case GoWatch110iPlus:
                case GoWatchXPRO:
                case CareWatch:
                    isPinNeeded = true;
                    break;
                case GoWatch820iSupportNotification:
                case GoWatch820i:
                    isPinNeeded = pinRequested;
                    break;
            }
            if (isPinNeeded) {
                // A PIN is sent only at six or more characters and only once a connector exists;
                // shorter input is ignored.
                if (s.length() >= 6 && connector != null) {
                    Loading.show(getContext(), false);
                    connector.setPin(s.toString());
                }
            } else {
                // Non-PIN models confirm a pairing code once four or more characters are typed,
                // and each further edit at that length calls confirmPairingCode again.
                if (s.length() >= 4) {
                    Loading.show(getActivity(), false);
                    if (connector == null) {
                        // Without a connector pairing never started, so the screen is left instead
                        // of confirming.
                        getActivity().onBackPressed();
                        return;
                    }
                    connector.confirmPairingCode(s.toString(), new BleCallbacks.DeviceCallback() {
                        @Override
                        public void onPrint(String tag) {
                            Loading.hide();
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                startActivityForResult(new Intent(activity, FeaturesActivity.class).putExtra("deviceId", deviceId), 0);
                            }
                            // Success on code confirmation behaves like the bound case in
                            // connectListener.onPrint.
                            connector.unregisterReceivers();
                        }

                        @Override
                        public void onDeviceFound(BluetoothDevice device) {

                        }

                        @Override
                        public void onDone() {

                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // A failed code confirmation finishes the whole activity, unlike
                            // connectListener.onError, which only pops this fragment.
                            if (getActivity() != null) {
                                getActivity().finish();
                                Loading.hide();
                                AppUtils.showErrorToast(errorCode, errorMessage);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the private child fragment manager through reflection
        try {
            // If the field cannot be found or set, the exception is rethrown unchecked, so
            // detaching fails on a support library without that field.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code is looked up by the location permission's ordinal, matching the request
        // made through MelridorUtils.checkPermission.
        if (requestCode == DeviceContract.permissionRequestCodes[DeviceContract.PermissionType.location.ordinal()]) {
            // Only the first result is checked; a denial or an empty result leaves pairing
            // unstarted with no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkGpsAndConnect();
            }
        }
    }
}
