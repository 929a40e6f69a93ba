/*
 * Shows and edits the settings of one wearable, named by the "DeviceName" intent extra. onCreate
 * resolves the device model; initView titles the screen and, by series, loads a CareSettings or a
 * WatchSettings object and copies its values into the checkboxes, radio groups and step target
 * text. Checkbox, radio, picker, text-input and child-activity-result handlers write changes into
 * that in-memory object, and the Finish button passes it to BandSyncController, closing the screen
 * once the sync succeeds. The find-my-phone toggle is stored in shared preferences at once, and
 * the find-my-care vibration time is written into the stored device record's JSON details.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.bluetooth.command.CareCommand;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.CareSettings;
import com.melridor.customizeclass.QuickMenu;
import com.melridor.customizeclass.WatchSettings;
import com.melridor.health.DeviceRecord;
import com.melridor.ble.callback.BleCallbacks;
import com.melridor.sync.BandSyncController;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;
import com.melridor.ui.view.LoopView;
import com.melridor.ui.view.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceSetActivity extends Activity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Resolved once in onCreate; the series checks, visibility rules, key handling and sync choice
     * all branch on it.
     */
    private DeviceContract.DeviceModel deviceModel;
    /**
     * Raw name from the launching intent, used for the database lookup in onCreate and forwarded
     * to the idle-alert screen; initView declares a local of the same name for the display title.
     */
    private String deviceName;
    /**
     * Created in initView only when the model is in the Care series; the checkbox, radio,
     * step-target and activity-result handlers all write into this object, and Finish hands it to
     * the Care sync.
     */
    private CareSettings careSettings;
    /**
     * Created in initView only for watch-series models and passed to startWatchSync on Finish.
     */
    private WatchSettings watchSettings;

    private TextView stepTargetText;
    /**
     * Picker labels, rebuilt each time the picker opens; onSelected reads the chosen label back
     * from this list.
     */
    private List<String> stepTargetOptions;
    /**
     * Value currently shown on the step row, seeded from the loaded settings and updated by both
     * the picker and the free-text input so either one reopens on it.
     */
    private int stepTarget;

    /**
     * Request codes for the child settings screens: 0 idle alert, 1 do-not-disturb, 2 heart-rate
     * interval, 3 heart-rate warning, 4 find-my-care; onActivityResult switches on the same
     * constants.
     */
    private final int valueZero = 0;
    private final int valueOne = 1;
    private final int valueTwo = 2;
    private final int valueThree = 3;
    private final int valueFour = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_set);
        deviceName = getIntent().getStringExtra("DeviceName");
        // The model comes from the device name together with a flag computed from the stored
        // device info for that name, so a name alone does not fix the model.
        deviceModel = MelridorUtils.parseDeviceType(deviceName, MelridorUtils.supportsNotification(MelridorUtils.getDatabase(this).getDeviceInfo(deviceName)));

        // initView switches on deviceModel, so the model must be resolved before it runs.
        initView();
    }

    private void initView() {
        // Container whose children are all hidden for watch-series models before the step goal row
        // alone is shown again.
        LinearLayout watchLayout = (LinearLayout) findViewById(R.id.layout);

        LinearLayout ll_ant_plus = (LinearLayout) findViewById(R.id.ll_ant_plus);
        LinearLayout ll_auto_light_up = (LinearLayout) findViewById(R.id.ll_auto_light_up);
        LinearLayout ll_measure_hr = (LinearLayout) findViewById(R.id.ll_measure_hr);
        LinearLayout ll_dnd = (LinearLayout) findViewById(R.id.ll_do_not_disturb);
        LinearLayout ll_left_right = (LinearLayout) findViewById(R.id.ll_left_right);

        CheckBox cb_auto_light = (CheckBox) findViewById(R.id.checkbox_uplight);
        CheckBox cb_disconnect_alert = (CheckBox) findViewById(R.id.checkbox_disconnect_alert);
        CheckBox cb_idle_alert = (CheckBox) findViewById(R.id.checkbox_idle_alert);
        CheckBox cb_ant_plus = (CheckBox) findViewById(R.id.checkbox_ant_plus);
        CheckBox cb_measure_hr = (CheckBox) findViewById(R.id.checkbox_measure_hr);
        CheckBox cb_hr_warning = (CheckBox) findViewById(R.id.checkbox_hr_warning);
        CheckBox cb_do_not_disturb = (CheckBox) findViewById(R.id.checkbox_do_not_disturb);
        CheckBox cb_find_my_phone = (CheckBox) findViewById(R.id.checkbox_find_my_phone);

        RadioGroup radio_left_right = (RadioGroup) findViewById(R.id.radio_left_right);
        RadioGroup radio_12_24 = (RadioGroup) findViewById(R.id.radio_12_24);
        TextView tv_mearsure_hr_title = (TextView) findViewById(R.id.tv_mearsure_hr_title);
        stepTargetText = (TextView) findViewById(R.id.txt_step);

        // Listeners are attached before the settings are loaded below, so each setChecked or check
        // call that changes a view's state also runs the matching handler and writes that value
        // back into careSettings; turning the idle alert, heart-rate or do-not-disturb box on this
        // way also resets their repeat days to all seven.
        cb_auto_light.setOnCheckedChangeListener(this);
        cb_disconnect_alert.setOnCheckedChangeListener(this);
        cb_idle_alert.setOnCheckedChangeListener(this);
        cb_ant_plus.setOnCheckedChangeListener(this);
        cb_measure_hr.setOnCheckedChangeListener(this);
        cb_hr_warning.setOnCheckedChangeListener(this);
        cb_do_not_disturb.setOnCheckedChangeListener(this);
        cb_find_my_phone.setOnCheckedChangeListener(this);
        radio_12_24.setOnCheckedChangeListener(this);
        radio_left_right.setOnCheckedChangeListener(this);

        stepTargetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A preference flag in the "QAENG" file picks free numeric entry over the fixed
                // picker; when the flag was never saved it defaults to false and the picker is
                // used.
                SharedPreferences sp_qaeng = getSharedPreferences("QAENG", Activity.MODE_PRIVATE);
                boolean isEnableInput = sp_qaeng.getBoolean("enableInputStepTarget", false);

                if(isEnableInput) {
                    showStepTargetInput();
                }else {
                    showStepTargetPicker();
                }
            }
        });

        // The Finish button is built in code and added to the header container found by
        // R.id.right.
        TextView rightButton = new TextView(this);
        rightButton.setText(getString(R.string.String_Finish));
        rightButton.setTextSize(18f);
        rightButton.setTextColor(Color.WHITE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog goes up before the sync starts; each terminal callback hides
                // it, while onQuery only updates its status text.
                Loading.show(DeviceSetActivity.this, true);
                BandSyncController bandSync = new BandSyncController(DeviceSetActivity.this, deviceModel);
                BleCallbacks.StatusCallback callback = new BleCallbacks.StatusCallback() {
                    @Override
                    public void onSuccess() {
                        Loading.hide();
                        // The screen closes only after a successful sync, so edited settings are
                        // not left unsent behind a closed screen.
                        finish();
                    }

                    @Override
                    public void onQuery(String message) {
                        Loading.setStatus(message);
                    }

                    @Override
                    public void onError(int code, String message) {
                        Loading.hide();
                        // On error the screen stays open with its edited values, so the user can
                        // press Finish again.
                        AppUtils.showErrorToast(code, message);
                    }
                };

                // Models in neither series start no sync, so the loading dialog opened above is
                // hidden again for them.
                if(isCareSeries(deviceModel)) {
                    // Care models sync the whole CareSettings object built up by the handlers on
                    // this screen.
                    bandSync.startSync(careSettings, callback);
                }else if(isWatchSeries(deviceModel)) {
                    bandSync.startWatchSync(watchSettings, callback);
                }else {
                    // Hides the loading dialog again, since no sync started for this model.
                    Loading.hide();
                }

            }
        });
        ((LinearLayout) findViewById(R.id.right)).addView(rightButton);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Display name for the title, separate from the deviceName field; models not listed below
        // keep the empty string, and the title then starts with the separator.
        String deviceName = "";
        switch (deviceModel) {
            case MelriDorCare:
                deviceName = getString(R.string.String_MelriDor_Care);
                break;
            case MelriDorCareX:
                deviceName = getString(R.string.String_MelriDor_Care_X);
                break;
            case MelriDorCareXHR:
                deviceName = getString(R.string.String_MelriDor_Care_X_HR);
                break;
            case MelriDorCareOne:
                deviceName = getString(R.string.String_MelriDor_Care_One);
                break;
            case MelriDorCare2HR:
                deviceName = getString(R.string.String_MelriDor_Care_2_HR);
                break;
            case GoWatch820i:
                deviceName = getString(R.string.String_GW002);
                break;
            case GoWatch820iSupportNotification:
                deviceName = getString(R.string.String_GW002);
                break;
            case GoWatchXPRO:
                deviceName = getString(R.string.String_GW003);
                break;
            case GoWatch110i:
                deviceName = getString(R.string.String_GW005);
                break;
            case GoWatch110iPlus:
                deviceName = getString(R.string.String_GW001);
                break;
            case CareWatch:
                deviceName = getString(R.string.String_GW004);
                break;
            case GoWatch790:
                deviceName = getString(R.string.String_GoWatch_790);
                break;
            case SpovanPilot:
                deviceName = getString(R.string.String_SpovanPilot);
                break;
            case MelriDorPulse:
                deviceName = getString(R.string.String_MelriDor_FitPlus);
                break;
        }

        // For the en_US language setting the settings label goes on a second line under the device
        // name; every other language keeps it on the same line after a space.
        if (MelridorUtils.getLanguage(DeviceSetActivity.this).equals("en_US")) {
            ((TextView) findViewById(R.id.title)).setText(deviceName + "\n" + getString(R.string.String_Device_Action_Setting));
        } else {
            ((TextView) findViewById(R.id.title)).setText(deviceName + " " + getString(R.string.String_Device_Action_Setting));
        }

        // A model with no type name leaves every view at its layout default and both settings
        // objects null.
        if (MelridorUtils.getDeviceTypeName(deviceModel).isEmpty()) {
            return;
        }

        if (isCareSeries(deviceModel)) {
            careSettings = new CareSettings(this, deviceModel);

            // Only ToggleState.True checks a box; any other state leaves it unchecked.
            cb_auto_light.setChecked(careSettings.getAutoLightUp() == CareSettings.ToggleState.True ? true : false);
            cb_disconnect_alert.setChecked(careSettings.getBleAlert() == CareSettings.ToggleState.True ? true : false);
            cb_idle_alert.setChecked(careSettings.getIdleAlertSettings().isIdleAlertEnabled());
            cb_ant_plus.setChecked(careSettings.getAntPlus() == CareSettings.ToggleState.True ? true : false);

            // Any stored handedness other than "left", including null, shows the right-hand
            // option.
            if ("left".equals(careSettings.getHandedness())) {
                radio_left_right.check(R.id.left);
            } else {
                radio_left_right.check(R.id.right);
            }

            // Any time format other than "12" selects the 24-hour option.
            if ("12".equals(careSettings.getTimeFormat())) {
                radio_12_24.check(R.id.rd_12);
            } else {
                radio_12_24.check(R.id.rd_24);
            }

            stepTargetText.setText(getString(R.string.String_Step_Target_Unit_Count, careSettings.getStepGoal()));
            stepTarget = careSettings.getStepGoal();

            // clear the quick menu setting
            careSettings.setQuickMenu((QuickMenu) null);

            // The auto light-up row is hidden for MelriDorCareOne only; the ANT+ row below is
            // shown for MelriDorCare only.
            if (deviceModel == DeviceContract.DeviceModel.MelriDorCareOne) {
                ll_auto_light_up.setVisibility(View.GONE);
            } else {
                ll_auto_light_up.setVisibility(View.VISIBLE);
            }

            if (deviceModel == DeviceContract.DeviceModel.MelriDorCare) {
                ll_ant_plus.setVisibility(View.VISIBLE);
            } else {
                ll_ant_plus.setVisibility(View.GONE);
            }

            // The measure-HR row appears only when the settings carry heart-rate settings; its
            // title is replaced for the XHR and 2HR models and keeps the layout text for the rest.
            if (careSettings.getHeartRateSettings() != null) {
                ll_measure_hr.setVisibility(View.VISIBLE);
                cb_measure_hr.setChecked(careSettings.getHeartRateSettings().isHeartRateEnabled());
                if (deviceModel == DeviceContract.DeviceModel.MelriDorCareXHR) {
                    tv_mearsure_hr_title.setText(getString(R.string.String_Measure_HR_Spo2));
                } else if (deviceModel == DeviceContract.DeviceModel.MelriDorCare2HR) {
                    tv_mearsure_hr_title.setText(getString(R.string.String_Measure_HR));
                }
            } else {
                ll_measure_hr.setVisibility(View.GONE);
            }

            // This sets the checkbox itself; the row around it, ll_hr_warning, is shown or hidden
            // afterwards by the firmware check in supportsHrWarning.
            if (careSettings.getAdvancedSettings() != null) {
                cb_hr_warning.setVisibility(View.VISIBLE);
                cb_hr_warning.setChecked(careSettings.getAdvancedSettings().isHrWarningEnabled());
            } else {
                cb_hr_warning.setVisibility(View.GONE);
            }

            if (careSettings.getFeatureSettings() != null) {
                ll_dnd.setVisibility(View.VISIBLE);
                cb_do_not_disturb.setChecked(careSettings.getFeatureSettings().isDndEnabled());
            } else {
                ll_dnd.setVisibility(View.GONE);
            }

            // Only the 2HR model hides the handedness row; the other Care models keep its layout
            // visibility.
            if (deviceModel == DeviceContract.DeviceModel.MelriDorCare2HR) {
                ll_left_right.setVisibility(View.GONE);
            }

            // The find-my-care and find-my-phone rows share one firmware check, so they are always
            // shown or hidden together.
            boolean supportsFindMyCare = supportsFindMyCare(deviceModel);
            findViewById(R.id.ll_find_my_care).setVisibility(supportsFindMyCare ? View.VISIBLE : View.GONE);
            findViewById(R.id.ll_find_my_phone).setVisibility(supportsFindMyCare ? View.VISIBLE : View.GONE);

            // The find-my-phone switch lives in its own preference file under a single key, not in
            // CareSettings, and reads as on when it was never saved.
            cb_find_my_phone.setChecked(getSharedPreferences("findMyPhone", MODE_PRIVATE).getBoolean("findMyPhoneOnOff", true));

            boolean supportsHrWarning = supportsHrWarning(deviceModel);
            findViewById(R.id.ll_hr_warning).setVisibility(supportsHrWarning ? View.VISIBLE : View.GONE);
        } else if(isWatchSeries(deviceModel)) {
            // Watch models expose only the step row; all other rows in the container are hidden.
            watchSettings = new WatchSettings(this, deviceModel);

            for(int i = 0 ; i < watchLayout.getChildCount() ; i ++) {
                watchLayout.getChildAt(i).setVisibility(View.GONE);
            }

            LinearLayout layout = (LinearLayout) findViewById(R.id.step_goal);
            layout.setVisibility(View.VISIBLE);

            // For watch models the step row is read from getMaxHeartRate here, and the picker and
            // text input write back through setMaxHeartRate.
            stepTargetText.setText(getString(R.string.String_Step_Target_Unit_Count, watchSettings.getMaxHeartRate()));
            stepTarget = watchSettings.getMaxHeartRate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the "enableMessageBattery" flag set in "QAENG", a volume-down press is consumed
        // here: CareX and CareXHR get CareCommand.sendReboot and other models get a toast. Without
        // the flag, or for any other key, the default handling runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                SharedPreferences sp_qaeng = getSharedPreferences("QAENG", Activity.MODE_PRIVATE);
                boolean isDebugMessageEnable = sp_qaeng.getBoolean("enableMessageBattery", false);
                if (isDebugMessageEnable) {

                    switch (deviceModel) {
                        case MelriDorCareX:
                        case MelriDorCareXHR:
                            CareCommand.sendReboot(deviceModel);
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), "Device " + MelridorUtils.getDeviceTypeName(deviceModel) + " doesn't support message battery", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The Care and watch series are disjoint, and every model the title switch names falls into
     * one of them except MelriDorPulse.
     */
    private boolean isCareSeries(DeviceContract.DeviceModel deviceModel) {
        switch (deviceModel) {
            case MelriDorCare:
            case MelriDorCareX:
            case MelriDorCareXHR:
            case MelriDorCareOne:
            case MelriDorCare2HR:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads firmwareVersion from the JSON details of the record stored under the model's type
     * name. If the record is missing, the details are not JSON or the key is absent, the exception
     * is swallowed and the variable keeps the literal text "firmwareVersion". Versions are
     * compared as strings, which matches numeric order only while every part has the same
     * zero-padded width: "2.03.01" and "2.10.00" pass, "2.02.09" fails. The literal fallback
     * starts with 'f', which sorts after '2', so it also passes.
     */
    private boolean supportsFindMyCare(DeviceContract.DeviceModel deviceModel) {
        DeviceRecord deviceRecord = MelridorUtils.getDatabase(DeviceSetActivity.this).getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceModel));
        String firmwareVersion = "firmwareVersion";
        try {
            JSONObject specObject = new JSONObject(deviceRecord.getDetails());
            firmwareVersion = specObject.getString("firmwareVersion");
        } catch (Exception e) {

        }

        switch (deviceModel) {
            case MelriDorCareX:
                return firmwareVersion.compareTo("2.03.01") >= 0;
            case MelriDorCareXHR:
                return firmwareVersion.compareTo("2.03.01") >= 0;
            default:
                return false;
        }
    }

    /**
     * Same lookup and string comparison as supportsFindMyCare, with threshold "2.04.01" and only
     * CareXHR eligible; other models always get false.
     */
    private boolean supportsHrWarning(DeviceContract.DeviceModel deviceModel) {
        DeviceRecord deviceRecord = MelridorUtils.getDatabase(DeviceSetActivity.this).getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceModel));
        String firmwareVersion = "firmwareVersion";
        try {
            JSONObject specObject = new JSONObject(deviceRecord.getDetails());
            firmwareVersion = specObject.getString("firmwareVersion");
        } catch (Exception e) {

        }

        switch (deviceModel) {
            case MelriDorCareXHR:
                return firmwareVersion.compareTo("2.04.01") >= 0;
            default:
                return false;
        }
    }

    private boolean isWatchSeries(DeviceContract.DeviceModel deviceModel) {
        switch (deviceModel) {
            case GoWatch820i:
            case GoWatch820iSupportNotification:
            case GoWatchXPRO:
            case GoWatch110i:
            case GoWatch110iPlus:
            case CareWatch:
            case GoWatch790:
            case SpovanPilot:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkbox_uplight:
                careSettings.setAutoLightUp(isChecked ? CareSettings.ToggleState.True : CareSettings.ToggleState.False);
                break;
            case R.id.checkbox_disconnect_alert:
                careSettings.setBleAlert(isChecked ? CareSettings.ToggleState.True : CareSettings.ToggleState.False);
                break;
            case R.id.checkbox_idle_alert:
                // Turning the alert on or off replaces the whole seven-day repeat mask, so any
                // per-day selection stored before is overwritten in both directions.
                careSettings.getIdleAlertSettings().setIdleAlertEnabled(isChecked);
                if (isChecked) {
                    // repeat on all seven days
                    careSettings.getIdleAlertSettings().setRepeatDays(new byte[]{1, 1, 1, 1, 1, 1, 1});
                } else {
                    careSettings.getIdleAlertSettings().setRepeatDays(new byte[]{0, 0, 0, 0, 0, 0, 0});
                }
                break;
            case R.id.checkbox_ant_plus:
                careSettings.setAntPlus(isChecked ? CareSettings.ToggleState.True : CareSettings.ToggleState.False);
                break;
            case R.id.checkbox_measure_hr:
                // Same all-days-or-none repeat rule as the idle alert.
                careSettings.getHeartRateSettings().setHeartRateEnabled(isChecked);
                if (isChecked) {
                    // repeat on all seven days
                    careSettings.getHeartRateSettings().setRepeatDays(new byte[]{1, 1, 1, 1, 1, 1, 1});
                } else {
                    careSettings.getHeartRateSettings().setRepeatDays(new byte[]{0, 0, 0, 0, 0, 0, 0});
                }
                break;
            case R.id.checkbox_hr_warning:
                careSettings.getAdvancedSettings().setHrWarningEnabled(isChecked);
                break;
            case R.id.checkbox_do_not_disturb:
                // Same all-days-or-none repeat rule for do-not-disturb.
                careSettings.getFeatureSettings().setDndEnabled(isChecked);
                if (isChecked) {
                    // repeat on all seven days
                    careSettings.getFeatureSettings().setRepeatDays(new byte[]{1, 1, 1, 1, 1, 1, 1});
                } else {
                    careSettings.getFeatureSettings().setRepeatDays(new byte[]{0, 0, 0, 0, 0, 0, 0});
                }
                break;
            case R.id.checkbox_find_my_phone:
                // Saved at once in preferences, not through the Finish sync, so this toggle takes
                // effect even if the user leaves with Back.
                getSharedPreferences("findMyPhone", MODE_PRIVATE).edit().putBoolean("findMyPhoneOnOff", isChecked ? true : false).apply();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both radio groups share this handler, and the checked button IDs are distinct, so the ID
        // alone tells handedness from time format; a cleared group (-1) falls to the default case
        // and changes nothing.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.left:
                careSettings.setHandedness("left");
                break;
            case R.id.right:
                careSettings.setHandedness("right");
                break;
            case R.id.rd_12:
                careSettings.setTimeFormat("12");
                break;
            case R.id.rd_24:
                careSettings.setTimeFormat("24");
                break;
            default:
                break;
        }
    }

    private void showStepTargetPicker() {

        stepTargetOptions = new ArrayList<>();

        // 8000 to 50000 in steps of 1000 gives 43 labels, each the number followed by the unit
        // string.
        for (int i = 8000; i <= 50000; i += 1000) {
            stepTargetOptions.add(i + getString(R.string.String_Step_Target_Unit));
        }
        final LoopView stepTargetPicker = new LoopView(this);
        //set background - shape drawable
        if (Build.VERSION.SDK_INT >= 21) {
            stepTargetPicker.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_shape));
        } else {
            stepTargetPicker.setBackground(getResources().getDrawable(R.drawable.circle_shape));
        }

        stepTargetPicker.setList(stepTargetOptions);
        stepTargetPicker.setTextSize(30);
        // The picker lists 8000 to 50000 in steps of 1000, so index = (stepTarget - 8000) / 1000;
        // for example 12000 maps to index 4. A target outside the list or off the 1000 grid, which
        // the free-text input can store, is rounded to the nearest step and kept within the list.
        int stepIndex = Math.round((stepTarget - 8000) / 1000f);
        stepIndex = Math.max(0, Math.min(stepTargetOptions.size() - 1, stepIndex));
        stepTargetPicker.setCurrentItem(stepIndex);
        stepTargetPicker.setColor(0, Color.parseColor("#fe6005"), 0);
        stepTargetPicker.setLinWidth(200f); // LinWidth
        // Non-cyclic, so scrolling stops at 8000 and 50000 instead of wrapping.
        stepTargetPicker.setCyclic(false);
        stepTargetPicker.setListener(new OnItemSelectedListener() {
            @Override
            public void onSelected(int i) {
                stepTargetText.setText(stepTargetOptions.get(i));
                // The number is recovered by stripping the unit text from the label, for example
                // the label for 12000 yields 12000, so the label format here and in the loop above
                // must stay in step.
                stepTarget = Integer.parseInt(stepTargetOptions.get(i).replace(getString(R.string.String_Step_Target_Unit), ""));

                if(isCareSeries(deviceModel)) {
                    careSettings.setStepGoal(stepTarget);
                }else if(isWatchSeries(deviceModel)) {
                    watchSettings.setMaxHeartRate(stepTarget);
                }
            }
        });
        // Selection is applied on each onSelected callback; no confirm button is involved.
        AppUtils.showDialog(stepTargetPicker, true);
    }

    public void onIdleAlertClicked(View v) {

        // Sends the current idle-alert interval and time window; the edited values return with
        // request code valueZero and are applied in onActivityResult.
        startActivityForResult(
                new Intent(this, SetIdleAlertActivity.class)
                        .putExtra("DeviceName", deviceName)
                        .putExtra("IdleInterval", careSettings.getIdleAlertSettings().getIntervalTime())
                        .putExtra("StartTime", careSettings.getIdleAlertSettings().getStartTime())
                        .putExtra("EndTime", careSettings.getIdleAlertSettings().getEndTime())
                , valueZero);

    }

    public void onDoNotDisturbClicked(View v) {
        // The edited window returns under valueOne and is written to the feature settings.
        startActivityForResult(
                new Intent(this, SetDoNotDisturbActivity.class)
                        .putExtra("StartTime", careSettings.getFeatureSettings().getStartTime())
                        .putExtra("EndTime", careSettings.getFeatureSettings().getEndTime())
                , valueOne);
    }

    public void onMeasureHrClicked(View v) {
        // For the 2HR model the tap does nothing and the interval screen never opens.
        if (deviceModel != DeviceContract.DeviceModel.MelriDorCare2HR) {
            startActivityForResult(
                    new Intent(this, SetMeasureHrActivity.class)
                            .putExtra("MeasureHrInterval", careSettings.getHeartRateSettings().getIntervalTime())
                    , valueTwo);
        }
    }

    public void onHRWarningClicked(View v) {
        // Same 2HR exclusion as the measure-HR row; the limits come back under valueThree.
        if (deviceModel != DeviceContract.DeviceModel.MelriDorCare2HR) {
            startActivityForResult(
                    new Intent(this, SetHRWarningActivity.class)
                            .putExtra("MaxHRLimit", careSettings.getAdvancedSettings().getMaxHeartRate())
                            .putExtra("MinHRLimit", careSettings.getAdvancedSettings().getMinHeartRate())
                    , valueThree);
        }
    }

    public void onFindMyCareClicked(View v) {
        // Defaults to 3 seconds. getJSONObject throws when "findMyCare" is absent and the
        // exception is swallowed, so a record without that object, a missing record or unparsable
        // details all keep 3; optInt covers a missing "vibrationSecond" key.
        int vibrationSecond = 3;
        DeviceRecord deviceRecord = MelridorUtils.getDatabase(DeviceSetActivity.this).getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceModel));
        try {
            JSONObject specObject = new JSONObject(deviceRecord.getDetails());
            if (specObject.getJSONObject("findMyCare") != null) {
                vibrationSecond = specObject.getJSONObject("findMyCare").optInt("vibrationSecond", 3);
            }
        } catch (Exception e) {

        }
        startActivityForResult(
                new Intent(this, SettingFindMyCare.class)
                        .putExtra("vibrationSecond", vibrationSecond)
                , valueFour);
    }

    public void onFindMyPhoneClicked(View v) {
        // Started without a request code, so onActivityResult never sees its result; that screen
        // manages its own state.
        startActivity(
                new Intent(this, SettingFindMyPhone.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_FIRST_USER applies values; RESULT_OK and cancellation both leave the
        // settings unchanged. The data intent is read without a null check, so a child returning
        // this code also sets an intent.
        if (resultCode != RESULT_FIRST_USER) {
            return;
        }


        switch (requestCode) {
            case valueZero:
                // Missing extras fall back to 0.
                short interval = data.getShortExtra("IdleInterval", (short) 0);
                short startTime = data.getShortExtra("StartTime", (short) 0);
                short endTime = data.getShortExtra("EndTime", (short) 0);
                careSettings.getIdleAlertSettings().setIntervalTime(interval);
                careSettings.getIdleAlertSettings().setStartTime(startTime);
                careSettings.getIdleAlertSettings().setEndTime(endTime);
                break;

            case valueOne:
                short doNotDisturbStartTime = data.getShortExtra("StartTime", (short) 0);
                short doNotDisturbEndTime = data.getShortExtra("EndTime", (short) 0);
                careSettings.getFeatureSettings().setStartTime(doNotDisturbStartTime);
                careSettings.getFeatureSettings().setEndTime(doNotDisturbEndTime);
                break;

            case valueTwo:
                short measureHrInterval = data.getShortExtra("MeasureHrInterval", (short) 0);
                careSettings.getHeartRateSettings().setIntervalTime(measureHrInterval);
                break;
            case valueThree:
                // Missing limits fall back to 100 for the maximum and 60 for the minimum.
                int maxHRLimit = data.getIntExtra("MaxHRLimit", 100);
                int minHRLimit = data.getIntExtra("MinHRLimit", 60);
                careSettings.getAdvancedSettings().setMaxHeartRate(maxHRLimit);
                careSettings.getAdvancedSettings().setMinHeartRate(minHRLimit);
                break;
            case valueFour:
                // Unlike the other results, this one goes straight into the stored device record
                // rather than through the Finish sync. The chosen seconds arrive in the
                // "IdleInterval" extra with a default of 3. A record without "findMyCare" gets a
                // new object with vibration on and repeat off; an existing object has only
                // vibrationSecond replaced, keeping its other keys. The record is saved under its
                // own MAC address, and any failure along the way skips the save without notice.
                DeviceRecord deviceRecord = MelridorUtils.getDatabase(DeviceSetActivity.this).getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceModel));
                try {
                    JSONObject specObject = new JSONObject(deviceRecord.getDetails());
                    if (specObject.optJSONObject("findMyCare") == null) {
                        JSONObject findMyCare = new JSONObject();
                        findMyCare.put("vibrationOnOff", true);
                        findMyCare.put("vibrationSecond", data.getIntExtra("IdleInterval", 3));
                        findMyCare.put("vibrationRepeat", false);
                        specObject.put("findMyCare", findMyCare);
                    } else {
                        specObject.getJSONObject("findMyCare").put("vibrationSecond", data.getIntExtra("IdleInterval", 3));
                    }
                    deviceRecord.setDetails(specObject.toString());
                    MelridorUtils.getDatabase(DeviceSetActivity.this).saveDeviceInfo(deviceRecord, deviceRecord.getMacAddress());
                } catch (Exception e) {

                }
                break;
        }
    }

    private void showStepTargetInput() {
        final EditText stepTargetInput = new EditText(this);
        // Pre-filled with the current target and fully selected, so typing replaces it.
        stepTargetInput.setText(String.valueOf(stepTarget));
        // Five characters and a digits-only input type limit entries to 0 through 99999.
        stepTargetInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
        stepTargetInput.setSelectAllOnFocus(true);
        stepTargetInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        stepTargetInput.setBackgroundColor(Color.WHITE);
        stepTargetInput.setTextColor(Color.BLACK);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(stepTargetInput);

        builder.setPositiveButton(getString(R.string.String_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Empty input leaves the target unchanged; text that still fails to parse is
                    // caught and also leaves it unchanged, and the dialog closes either way.
                    if(stepTargetInput.getText().toString().length() != 0) {
                        stepTarget = Integer.parseInt(stepTargetInput.getText().toString());

                        stepTargetText.setText(String.valueOf(stepTarget) + getString(R.string.String_Step_Target_Unit));

                        if(isCareSeries(deviceModel)) {
                            careSettings.setStepGoal(stepTarget);
                        }else if(isWatchSeries(deviceModel)) {
                            watchSettings.setMaxHeartRate(stepTarget);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.String_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        // Opens the soft keyboard with the dialog so the number can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Showing a dialog on an activity that is already finishing can fail with an invalid
        // window token, so it is skipped then.
        if(!isFinishing()) {
            dialog.show();
        }
    }
}
