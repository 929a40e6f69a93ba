/*
 * Builds one page of a device's feature walkthrough. The device id and page index from the
 * fragment arguments pick a layout by name, and after the activity exists the same pair decides
 * which controls on that page get wired up. Wired controls write into the host FeaturesActivity's
 * shared careDeviceConfig (step goal, auto light-up), save a picked temperature as a record
 * through CloudSyncer, or bind QQ through the activity's loginManager. onCreateView must run
 * before onActivityCreated, because it sets the subtitle that the later step shows. The host must
 * be a FeaturesActivity, since every handler casts to it.
 */
package com.melridor.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.ble.callback.TransferCallbacks;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.HealthDataRepository;
import com.melridor.sync.SocialAccountManager;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.CareSettings;
import com.melridor.health.DeviceRecord;
import com.melridor.health.PressureRecord;
import com.melridor.run.general.R;
import com.melridor.ui.activity.FeaturesActivity;
import com.melridor.ui.activity.WeChatImgActivity;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;
import com.melridor.ui.view.LoopView;
import com.melridor.ui.view.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesFragment extends Fragment {

    /**
     * Kept as a field so the asynchronous bind and upload callbacks can reset it to match what is
     * stored.
     */
    private CheckBox qqCheckBox;
    /**
     * index and deviceId are read from the arguments in onCreateView, and onActivityCreated uses
     * them again to choose which page wiring to run.
     */
    private int index;
    private String deviceId;
    /**
     * Stays empty unless a watch model sets it in onCreateView; page 1 of those models displays
     * it.
     */
    private String subtitle = "";
    /**
     * Both lists are kept as fields so the picker listeners can map a selected position back to
     * its text.
     */
    private List<String> stepTargets = null;
    private List<String> temperatures = null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FeaturesActivity activity = (FeaturesActivity) getActivity();

        Bundle bundle = this.getArguments();
        // Arguments must hold a non-null "deviceId", because switching on a null String throws
        // NullPointerException; a missing "index" reads as 0.
        deviceId = bundle.getString("deviceId");
        index = bundle.getInt("index");

        // Layouts are resolved by name at run time, so deviceId "w820i" with index 1 looks up
        // "fragment_features_820i_1". getIdentifier returns 0 when no such layout exists, and
        // "pulse" and unknown ids leave the value at 0.
        int layoutId = 0;
        switch (deviceId){
            case "care":
                layoutId = getResources().getIdentifier("fragment_features_care_" + index , "layout", activity.getPackageName());
                break;
            case "carex":
                layoutId = getResources().getIdentifier("fragment_features_carex_" + index , "layout", activity.getPackageName());
                break;
            case "carexhr":
                layoutId = getResources().getIdentifier("fragment_features_carexhr_" + index , "layout", activity.getPackageName());
                break;
            case "careone":
                layoutId = getResources().getIdentifier("fragment_features_careone_" + index , "layout", activity.getPackageName());
                break;
            case "care2hr":
                layoutId = getResources().getIdentifier("fragment_features_care2hr_" + index , "layout", activity.getPackageName());
                break;
            case "w820i":
                // The watch models also choose their subtitle here, since onActivityCreated has no
                // other source for it.
                subtitle = getString(R.string.String_GW002_Personal_Interface_Setting_Subtitle);
                layoutId = getResources().getIdentifier("fragment_features_820i_" + index , "layout", activity.getPackageName());
                break;
            case "wxpro":
                subtitle = getString(R.string.String_GW003_Personal_Interface_Setting_Subtitle);
                layoutId = getResources().getIdentifier("fragment_features_xpro_" + index , "layout", activity.getPackageName());
                break;
            case "w110i":
                subtitle = getString(R.string.String_GW005_Personal_Interface_Setting_Subtitle);
                layoutId = getResources().getIdentifier("fragment_features_110i_" + index , "layout", activity.getPackageName());
                break;
            case "w110iplus":
                subtitle = getString(R.string.String_GW001_Personal_Interface_Setting_Subtitle);
                layoutId = getResources().getIdentifier("fragment_features_110iplus_" + index , "layout", activity.getPackageName());
                break;
            case "carewatch":
                subtitle = getString(R.string.String_GW004_Personal_Interface_Setting_Subtitle);
                layoutId = getResources().getIdentifier("fragment_features_carewatch_" + index , "layout", activity.getPackageName());
                break;
            case "w790":
                layoutId = getResources().getIdentifier("fragment_features_790_" + index , "layout", activity.getPackageName());
                break;
            case "spovanpilot":
                subtitle = getString(R.string.String_SpovanPilot_Personal_Interface_Setting_Subtitle);
                layoutId = getResources().getIdentifier("fragment_features_spovanpilot_" + index , "layout", activity.getPackageName());
                break;
            case "fit":
                layoutId = getResources().getIdentifier("fragment_features_fit_" + index , "layout", activity.getPackageName());
                break;
            case "fitplus":
                layoutId = getResources().getIdentifier("fragment_features_fitplus_" + index , "layout", activity.getPackageName());
                break;
            case "pulse":
                break;
            default:
                break;
        }
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Page numbers differ by model: the step-goal picker is page 3 on care, carex and careone,
        // page 4 on carexhr and page 1 on care2hr. Adding or reordering layout pages means
        // changing this mapping too.
        switch (deviceId) {
            case "carex":
            case "care":
            case "careone":
                switch (index) {
                    case 3:
                        showStepTargetPicker();
                        break;
                    case 4:
                        initView();
                        break;
                    case 5:
                        // The box starts from the activity's current auto light-up value, and each
                        // toggle writes True or False back into that same shared config object.
                        CheckBox checkBox = (CheckBox) getView().findViewById(R.id.checkbox);
                        checkBox.setChecked(((FeaturesActivity) getActivity()).careDeviceConfig.getAutoLightUp() == CareSettings.ToggleState.True);
                        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                ((FeaturesActivity) getActivity()).careDeviceConfig.setAutoLightUp(b ? CareSettings.ToggleState.True : CareSettings.ToggleState.False);
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;
            case "carexhr":
                switch (index) {
                    case 4:
                        showStepTargetPicker();
                        break;
                    case 5:
                        initView();
                        break;
                    case 6:
                        CheckBox checkBox = (CheckBox) getView().findViewById(R.id.checkbox);
                        checkBox.setChecked(((FeaturesActivity) getActivity()).careDeviceConfig.getAutoLightUp() == CareSettings.ToggleState.True);
                        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                ((FeaturesActivity) getActivity()).careDeviceConfig.setAutoLightUp(b ? CareSettings.ToggleState.True : CareSettings.ToggleState.False);
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;
            case "care2hr":
                switch (index) {
                    case 1:
                        showStepTargetPicker();
                        break;
                    case 2:
                        CheckBox checkBox = (CheckBox) getView().findViewById(R.id.checkbox);
                        checkBox.setChecked(((FeaturesActivity) getActivity()).careDeviceConfig.getAutoLightUp() == CareSettings.ToggleState.True);
                        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                ((FeaturesActivity) getActivity()).careDeviceConfig.setAutoLightUp(b ? CareSettings.ToggleState.True : CareSettings.ToggleState.False);
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;
            case "w820i":
            case "wxpro":
            case "w110i":
            case "w110iplus":
            case "carewatch":
            case "spovanpilot":
                switch (index) {
                    case 1:
                        // Page 1 of these watches shows the subtitle chosen in onCreateView.
                        TextView textView = (TextView) getView().findViewById(R.id.tv_set_personal);
                        textView.setText(subtitle);
                        break;
                    case 5:
                        ((TextView) getView().findViewById(R.id.tv_fw_update_desc)).setText(R.string.String_Firmware_Update_Tips_GoRun);
                        break;
                    default:
                        break;
                }
                break;
            case "fit":
            case "fitplus":
                switch (index) {
                    case 2:
                        // Only page 2 of the fit models has wiring, the temperature picker.
                        showTemperaturePicker();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    private void showStepTargetPicker() {
        // Builds 43 entries from 8000 to 50000 in steps of 1000, each followed by the localized
        // unit text.
        stepTargets = new ArrayList<>();
        for (int i = 8000; i <= 50000; i += 1000) {
            stepTargets.add(i + getString(R.string.String_Step_Target_Unit));
        }

        LoopView loopView = (LoopView) getView().findViewById(R.id.loopview);
        loopView.setList(stepTargets);
        loopView.setTextSize(30);
        // Position 2 is 8000 + 2 × 1000 = 10000, so the wheel opens on 10000 steps. This only
        // moves the wheel; careDeviceConfig changes only when the listener fires.
        loopView.setCurrentItem(2);
        loopView.setColor(Color.TRANSPARENT, Color.parseColor("#fe6005"), Color.TRANSPARENT);
        loopView.setLinWidth(200);
        loopView.setCyclic(false);
        // The listener strips the unit text and parses the remaining digits. Position 5, for
        // example, gives 13000 followed by the unit, and 13000 is stored as the step goal.
        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onSelected(int index) {
                ((FeaturesActivity) getActivity()).careDeviceConfig.setStepGoal(Integer.parseInt(stepTargets.get(index).replace(getString(R.string.String_Step_Target_Unit), "")));
            }
        });
    }

    private void showTemperaturePicker() {
        // Builds 501 entries by dividing 300 through 800 by 10, giving the strings "30.0" through
        // "80.0".
        temperatures = new ArrayList<>();
        for (int i = 300; i <= 800; i++) {
            temperatures.add(i / (float)10 + "");
        }

        LoopView loopView = (LoopView) getView().findViewById(R.id.loopview);
        loopView.setList(temperatures);
        loopView.setTextSize(30);
        loopView.setColor(Color.TRANSPARENT, Color.parseColor("#fe6005"), Color.TRANSPARENT);
        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onSelected(int index) {
                // inputOk stays false if parsing throws, and a record is saved only when the
                // rounded value is above zero. Every listed value rounds to 30 or more.
                boolean inputOk = false;
                float temperature = 0;
                try {
                    temperature = Float.parseFloat(temperatures.get(index).toString());
                    inputOk = Math.round(temperature) > 0 ? true : false;
                } catch (Exception ex) {
                }

                if (inputOk) {
                    Date nowTime = MelridorUtils.addCalendarField(new Date(), Calendar.SECOND, -1); //嗯,减一秒..
                    // Subtracts the zone's raw offset, plus the DST saving while daylight time
                    // applies. In a UTC+8 zone without DST the stored instant is therefore 8 hours
                    // earlier than the current time minus one second.
                    if (TimeZone.getDefault().inDaylightTime(nowTime)) {
                        nowTime = new Date(nowTime.getTime() - TimeZone.getDefault().getRawOffset() - TimeZone.getDefault().getDSTSavings()); //转UTC时间
                    } else {
                        nowTime = new Date(nowTime.getTime() - TimeZone.getDefault().getRawOffset()); //转UTC时间
                    }

                    // The picked value goes into one record whose start and end are the same
                    // instant, set through setTargetWeight, and is handed to
                    // CloudSyncer.saveDataRecords with this fragment's context.
                    PressureRecord r = new PressureRecord();
                    r.setStartDate(nowTime);
                    r.setEndDate(nowTime);
                    r.setTargetWeight(temperature);
                    ArrayList<PressureRecord> rs = new ArrayList<>();
                    rs.add(r);
                    CloudSyncer syncer = new CloudSyncer();
                    syncer.saveDataRecords(getContext(), rs);
                }
            }
        });
    }

    private void initView() {
        qqCheckBox = (CheckBox) getView().findViewById(R.id.qq_checkbox);
        // Checked means QQ sport data is currently stored; the box is re-derived from storage
        // after every action below.
        qqCheckBox.setChecked(MelridorUtils.loadQqSport(getActivity()) != null);
        qqCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking starts a QQ bind under a loading overlay. Unchecking clears the stored
                // data at once.
                if (b) {
                    Loading.show(getContext(), true);
                    (((FeaturesActivity) getActivity())).loginManager.bindPlatform(SocialAccountManager.LoginPlatform.QQ, getActivity(), new TransferCallbacks.PowerCallback() {
                        @Override
                        public void onPower(boolean batteryIsLow) {
                            CloudSyncer syncer = new CloudSyncer();
                            // Once the bind reports back through onPower, trace logs are uploaded
                            // using the QQ data that is now stored.
                            syncer.uploadTraceLogs(getActivity(), MelridorUtils.loadQqSport(getActivity()), false, new SyncCallbacks.SyncDoneCallback() {
                                @Override
                                public void onSuccess() {
                                    Loading.hide();
                                    // Both upload outcomes re-read storage rather than trusting
                                    // the click, so the box ends up checked only if binding left
                                    // QQ data stored.
                                    qqCheckBox.setChecked(MelridorUtils.loadQqSport(getActivity()) != null);
                                }

                                @Override
                                public void onError(int i, String s) {
                                    Loading.hide();
                                    qqCheckBox.setChecked(MelridorUtils.loadQqSport(getActivity()) != null);
                                }
                            });
                        }

                        @Override
                        public void onError(int code, String description) {
                            // On a bind error the overlay is hidden and an error toast is shown.
                            // If re-reading storage turns the box off, this listener runs again
                            // with false and takes the unchecked branch.
                            Loading.hide();
                            qqCheckBox.setChecked(MelridorUtils.loadQqSport(getActivity()) != null);
                            AppUtils.showErrorToast(code, description);
                        }
                    });
                } else {
                    // Clearing comes first, so the re-read that follows leaves the box unchecked.
                    MelridorUtils.saveQqSport(getActivity(), null);
                    qqCheckBox.setChecked(MelridorUtils.loadQqSport(getActivity()) != null);
                }
            }
        });

        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.wechat_run);
        // Only carex and carexhr get a product line. care and careone keep "", so the row below is
        // always hidden for them.
        String productLine = "";
        if (deviceId.equals("carex")) {
            productLine = "MelriDor_CAREX";
        } else if (deviceId.equals("carexhr")) {
            productLine = "MelriDor_CAREXPlusHR";
        }

        String firmwareVersion = "";
        HealthDataRepository repository = new HealthDataRepository();
        List<DeviceRecord> deviceRecords = repository.getDevices(getActivity());
        // Takes firmwareVersion from the details JSON of the first stored device with this product
        // line. With no match, or when the JSON fails to parse, it stays "".
        for(DeviceRecord item : deviceRecords){
            if(item.getProductLine().equals(productLine)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(item.getDetails());
                    firmwareVersion = jsonObject.getString("firmwareVersion");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        // Versions compare as strings, one character at a time, so "2.02.01" and "2.10.00" pass
        // while "" and "2.01.09" fail. carexhr shows the row whatever its firmware.
        if( (productLine.equals("MelriDor_CAREX") &&
             (firmwareVersion.compareTo("2.02.01") >= 0)) ||
              (productLine.equals("MelriDor_CAREXPlusHR")) ){
            linearLayout.setVisibility(View.VISIBLE);
            // The product line is copied into a final local so the click listener can read it; it
            // is sent as the "DeviceName" extra.
            final String deviceName = productLine;
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), WeChatImgActivity.class).putExtra("DeviceName", deviceName));
                }
            });
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }
}
