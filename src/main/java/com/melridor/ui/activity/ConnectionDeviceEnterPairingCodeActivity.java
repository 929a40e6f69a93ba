/*
 * Runs the second step of pairing a watch: the chosen Bluetooth device's name picks the model,
 * layout, device config and tag, and DevicePairing then connects with pairingCallback. That
 * callback drives the screen. A found device raises a prompt that starts the system PIN pairing
 * request. onDone switches the code field to six digits. An error toasts and closes, and a
 * completed pairing opens FeaturesActivity. Meanwhile mTextWatcher sends the typed code once it is
 * long enough, through setPin or confirmPairingCode. When FeaturesActivity returns RESULT_OK, this
 * screen passes RESULT_OK to its own caller and closes.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.ble.callback.BleCallbacks;
import com.melridor.sync.DevicePairing;
import com.melridor.bluetooth.ble.connection.data.CareWatchPreset;
import com.melridor.bluetooth.ble.connection.data.SpovanPilotDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iNotifyDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.contract.DeviceContract;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;

public class ConnectionDeviceEnterPairingCodeActivity extends Activity {
  /**
   * Tags the FeaturesActivity launch so onActivityResult can tell its result apart from others.
   */
  private final int requestCode = 9487;
  /**
   * Set once in onCreate from the device name; both callbacks and the text watcher branch on it.
   */
  private DeviceContract.DeviceModel deviceModel;
  private DevicePairing pairingHelper;
  /**
   * The latest system-bond prompt from onDeviceFound; onPrint, onError and onPause dismiss it if
   * present.
   */
  private AlertDialog bondDialog;
  /**
   * Sent to FeaturesActivity as the "deviceId" extra.
   */
  private String deviceTag;



  private final BleCallbacks.DeviceCallback pairingCallback = new BleCallbacks.DeviceCallback() {

    @Override
    public void onPrint(String msg) {

      // For the two 820i models, only the message "SYSTEM_PAIRING" counts as finished, so "OTHER"
      // on GoWatch820iSupportNotification hides the prompt and spinner but stays here. For XPRO,
      // 110i, 110iPlus, CareWatch and SpovanPilot, any message counts.
      boolean b = false;
      if (bondDialog != null) {
        bondDialog.dismiss();
      }
      Loading.hide();

      switch (deviceModel) {
        case GoWatch820i:
        case GoWatch820iSupportNotification:
          if (msg.equals("SYSTEM_PAIRING")) {
            b = true;
          }
          break;
        case GoWatchXPRO:
        case GoWatch110i:
        case GoWatch110iPlus:
        case CareWatch:
        case SpovanPilot:
          b = true;
          break;
      }

      if (b) {
        // Uses requestCode so onActivityResult can pass a success back through this screen.
        startActivityForResult(new Intent(ConnectionDeviceEnterPairingCodeActivity.this, FeaturesActivity.class).putExtra("deviceId", deviceTag),
                requestCode);
        // Receivers are dropped only once pairing has moved on; on every other path they stay
        // registered until this screen is destroyed.
        pairingHelper.unregisterReceivers();
      }
    }

    @Override
    public void onDeviceFound(final BluetoothDevice device) {

      Loading.hide();
      // Not cancelable, so the prompt stays until its button is pressed or another callback or
      // onPause dismisses it.
      bondDialog = new AlertDialog.Builder(ConnectionDeviceEnterPairingCodeActivity.this).setCancelable(false).setMessage(R.string.String_System_Bond_Dialog_Message)
              .setPositiveButton(R.string.String_System_Bond_Dialog_Button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                  // Asks the system to show its pairing UI for this device in PIN mode, so the
                  // watch's code is entered there.
                  Intent batteryIntent = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
                  batteryIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                  batteryIntent.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
                  // Skips the launch if the screen is already closing, for example after onError
                  // called finish().
                  if (!isFinishing()) {
                    startActivity(batteryIntent);
                  }
                }
              }).show();
    }

    @Override
    public void onDone() {

      ((ImageView) findViewById(R.id.img_connect_820i)).setImageResource(R.drawable.connectxpro_pic_match);
      ((TextView) findViewById(R.id.tv_connect_820i)).setText(R.string.String_Watch_PinCode_6_digit_Tips);
      ((EditText) findViewById(R.id.edit_code)).setMaxEms(6);
      // The length filter replaces any earlier filters and stops input past six characters, so the
      // six-digit path in mTextWatcher is reached at exactly six.
      InputFilter[] filterArray = {new InputFilter.LengthFilter(6)};
      ((EditText) findViewById(R.id.edit_code)).setFilters((filterArray));
      ((EditText) findViewById(R.id.edit_code)).setHint("168818");
    }

    @Override
    public void onError(int errorCode, String errorMesage) {

      // Clears the prompt and spinner before closing, since neither goes away by itself. No
      // RESULT_OK is set, so the caller gets the default RESULT_CANCELED.
      if (bondDialog != null) {
        bondDialog.dismiss();
      }
      Loading.hide();
      AppUtils.showErrorToast(errorCode, errorMesage);
      finish();
    }
  };

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Reads the device chosen on the previous screen from a static field, which must be set before
    // this screen starts.
    final BluetoothDevice device = AddDeviceForGoRUNActivity.selectedDevice.getDevice();
    // Each known name sets four things together: model, layout, config init2() and tag. A name
    // outside the list leaves through the default branch.
    switch (device.getName()) {

      case "GW001":
        deviceModel = DeviceContract.DeviceModel.GoWatch110iPlus;
        setContentView(R.layout.fragment_connect_110iplus_2);
        Watch110iPlusDeviceConfig.info.init2();
        deviceTag = "w110iplus";
        break;
      case "GW002":
        deviceModel = DeviceContract.DeviceModel.GoWatch820iSupportNotification;
        setContentView(R.layout.fragment_connect_820i_2);
        Watch820iNotifyDeviceConfig.info.init2();
        deviceTag = "w820i";
        break;
      case "GW003":
        deviceModel = DeviceContract.DeviceModel.GoWatchXPRO;
        setContentView(R.layout.fragment_connect_xpro_2);
        WatchXProDeviceConfig.info.init2();
        deviceTag = "wxpro";
        break;
      case "GW005":
        deviceModel = DeviceContract.DeviceModel.GoWatch110i;
        setContentView(R.layout.fragment_connect_110i_2);
        Watch110iDeviceConfig.info.init2();
        deviceTag = "w110i";
        break;
      case "GW004":
        deviceModel = DeviceContract.DeviceModel.CareWatch;
        setContentView(R.layout.fragment_connect_carewatch_2);
        CareWatchPreset.careWatchConfig.init2();
        deviceTag = "carewatch";
        break;
      case "SPOVAN_PILOT":
        deviceModel = DeviceContract.DeviceModel.SpovanPilot;
        // SPOVAN_PILOT shares the XPRO layout but has its own config and tag.
        setContentView(R.layout.fragment_connect_xpro_2);
        SpovanPilotDeviceConfig.info.init2();
        deviceTag = "spovanpilot";
        break;
      default:
        Toast.makeText(this, "error device!", Toast.LENGTH_SHORT).show();
        // finish() does not leave onCreate, so return stops the code below from running with
        // deviceModel null.
        finish();
        return;
    }
    ((EditText) findViewById(R.id.edit_code)).addTextChangedListener(mTextWatcher);
    // Not cancelable. It stays up until a callback calls Loading.hide().
    Loading.show(this, false);
    pairingHelper = new DevicePairing(this, deviceModel);
    // The isConnectable flag goes to DevicePairing with the device. The same flag later decides
    // the code length for the 820i models.
    pairingHelper.connectDevice(AddDeviceForGoRUNActivity.selectedDevice.getDevice(), AddDeviceForGoRUNActivity.selectedDevice.isConnectable(), pairingCallback);


  }

  /**
   * Runs on every edit of the code field and submits the code once the required length is reached.
   */
  private final TextWatcher mTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


      // The two 820i models need six digits only when the device is connectable. XPRO, 110i,
      // 110iPlus and CareWatch always need six. Any other model, here SpovanPilot, takes the
      // four-digit path, so typing "1234" calls confirmPairingCode.
      boolean need6Digits = false;
      switch (deviceModel) {
        case GoWatch820i:
        case GoWatch820iSupportNotification:
          need6Digits = AddDeviceForGoRUNActivity.selectedDevice.isConnectable();
          break;
        case GoWatchXPRO:
        case GoWatch110i:
        case GoWatch110iPlus:
        case CareWatch:
          need6Digits = true;
          break;
        default:
          need6Digits = false;
          break;
      }

      if (need6Digits) {
        // Uses >= rather than ==, so each change that leaves six or more characters sends setPin
        // again. "12345" sends nothing; "123456" sends.
        if (s.length() >= 6) {

          Loading.show(ConnectionDeviceEnterPairingCodeActivity.this, false);
          pairingHelper.setPin(s.toString());
        }
      } else {
        if (s.length() >= 4) {

          Loading.show(ConnectionDeviceEnterPairingCodeActivity.this, false);
          // Without a helper, the code cannot be confirmed, so the screen is left instead.
          if (pairingHelper == null) {
            onBackPressed();
            return;
          }
          // Has its own callback that acts only on onPrint and onError. Unlike pairingCallback,
          // onPrint here opens FeaturesActivity for any message.
          pairingHelper.confirmPairingCode(s.toString(), new BleCallbacks.DeviceCallback() {
            @Override
            public void onPrint(String msg) {

              Loading.hide();
              startActivityForResult(new Intent(ConnectionDeviceEnterPairingCodeActivity.this, FeaturesActivity.class).putExtra("deviceId", deviceTag),
                      requestCode);
              pairingHelper.unregisterReceivers();
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {

            }

            @Override
            public void onDone() {

            }

            @Override
            public void onError(int errorCode, String errorMesage) {

              finish();
              Loading.hide();
              AppUtils.showErrorToast(errorCode, errorMesage);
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
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful FeaturesActivity closes this screen. Any other result leaves it open.
    if (requestCode == this.requestCode && resultCode == RESULT_OK) {
      setResult(RESULT_OK);
      finish();
    }


  }

  @Override
  public void onPause() {

    super.onPause();
    // Pausing happens when the system pairing screen started by the prompt's button comes up, so
    // the prompt is gone when the user returns.
    if (bondDialog != null) {
      bondDialog.dismiss();
    }
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();
    // unregisterReceivers skips receivers that are no longer registered
    if (pairingHelper != null) {
      pairingHelper.unregisterReceivers();
    }
  }
}
