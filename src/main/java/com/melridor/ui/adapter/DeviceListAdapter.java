/*
 * Binds each paired device to one row of a swipe list. A row shows the device's name and picture,
 * a connection badge, its serial number, firmware version and battery level, an optional firmware
 * update button, and a grid of action cells. As rows are bound, devices with a known firmware
 * version are queued, and their latest versions are looked up through HealthDataRepository one
 * lookup at a time. Each result is stored on its DeviceInfo and, if the row still shows that
 * device, sets its update button. Tapping a grid cell records the device model in selectedType,
 * then routes the cell index through a per-model menu that starts a sync, opens a screen or sends
 * a find command. While the sync service reports a sync in progress, syncing and the clock,
 * settings and firmware screens are refused with a toast.
 */
package com.melridor.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.command.CareCommand;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.sync.HealthDataRepository;
import com.melridor.run.general.R;
import com.melridor.ui.activity.BandHelpActivity;
import com.melridor.ui.activity.ClockActivity;
import com.melridor.ui.activity.DeviceSetActivity;
import com.melridor.ui.activity.FirmwareUpdateActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.NotificationSetActivity;
import com.melridor.ui.activity.WeChatImgActivity;
import com.melridor.ui.model.DeviceInfo;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;
import com.melridor.ui.util.SyncManager;
import com.melridor.ui.view.NoScrollGridView;
import com.melridor.ui.view.PowerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Rows map one to one to entries of devices; a row whose name is not recognised is still counted,
 * but it is rendered GONE.
 */
public class DeviceListAdapter extends BaseAdapter {

    /**
     * The caller's list, held by reference; its indexes are the row positions used by getView and
     * by ItemClickHandler.
     */
    private final List<DeviceInfo> devices;
    private final Activity mActivity;
    private final SwipeMenuListView listView;
    /**
     * Used here only for firmware version lookups, with at most one started from this adapter at a
     * time.
     */
    private final HealthDataRepository syncManager = new HealthDataRepository();
    /**
     * FIFO of pending firmware lookups; while isChecking is true, the head entry is the lookup in
     * flight, and it is removed when its result or error arrives.
     */
    private ArrayList<FirmwareCheckCallback> updateQueue = new ArrayList<FirmwareCheckCallback>();
    /**
     * True from issuing a lookup until its callback runs; it keeps getView from starting a second
     * lookup beside the running one.
     */
    private boolean isChecking = false;
    /**
     * Model of the most recently tapped row. onItemClick writes it before dispatching, and
     * startSync and the find commands read it afterwards; all rows share it, so it reflects the
     * last tap.
     */
    private DeviceContract.DeviceModel selectedType = null;

    public DeviceListAdapter(List<DeviceInfo> devices, Activity mActivity, SwipeMenuListView listView) {
        this.devices = devices;
        this.mActivity = mActivity;
        this.listView = listView;
        // The firmware queue starts idle, so the first bound row with a version starts the first
        // lookup.
        isChecking = false;
    }

    @Override
    public int getCount() {
        // Counts hidden rows too, since entries with unrecognised names stay in the list.
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so an id changes whenever entries before it are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        ItemClickHandler itemClickHandler = null;
        // Child views are inflated and looked up only for a new row; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.listview_style_device_list, null);
            viewHolder = new ViewHolder();

            viewHolder.deviceImage = (ImageView) convertView.findViewById(R.id.device_img);
            viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.batteryText = (TextView) convertView.findViewById(R.id.power_number);
            viewHolder.connectStatus = (TextView) convertView.findViewById(R.id.isConnect);
            viewHolder.serialNumber = (TextView) convertView.findViewById(R.id.s_number);
            viewHolder.firmwareVersion = (TextView) convertView.findViewById(R.id.firmware_version);
            viewHolder.powerView = (PowerView) convertView.findViewById(R.id.power_img);
            viewHolder.gridView = (NoScrollGridView) convertView.findViewById(R.id.grid_view);
            viewHolder.updateButton = (TextView) convertView.findViewById(R.id.update);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final DeviceInfo device = devices.get(position);
        // An unrecognised name hides the row and returns early, so no firmware lookup or action
        // grid is set up for it. Recognised names must set VISIBLE again, because the recycled
        // view may be one that was hidden earlier.
        if (!bindNameAndIcon(device.getDeviceName(), viewHolder.deviceName, viewHolder.deviceImage)) {
            convertView.setVisibility(View.GONE);
            return convertView;
        } else {
            convertView.setVisibility(View.VISIBLE);
        }

        // The badge is shown only for models that isFirmwareSupported accepts. Its text and
        // background are still set every time, so a recycled view never keeps another device's
        // state.
        viewHolder.connectStatus.setVisibility(isFirmwareSupported(device) ? View.VISIBLE : View.GONE);
        viewHolder.connectStatus.setText(device.isConnected() ? mActivity.getString(R.string.String_Connected) : mActivity.getString(R.string.String_Disconnected));
        viewHolder.connectStatus.setBackgroundResource(device.isConnected() ? R.drawable.connect_bg : R.drawable.disconnect_bg);


        // The serial and version lines are filled in even when hidden; their visibility depends
        // only on the model name, not on whether the strings are empty.
        viewHolder.serialNumber.setVisibility(hasSerialNumber(device) ? View.VISIBLE : View.GONE);
        viewHolder.serialNumber.setText(mActivity.getString(R.string.String_Device_Serial_2, device.getSerialNumber()));

        viewHolder.firmwareVersion.setVisibility(hasFirmwareVersion(device) ? View.VISIBLE : View.GONE);
        viewHolder.firmwareVersion.setText(mActivity.getString(R.string.String_Device_FW_Version_2, device.getFirmwareVersion()));

        // Battery values: 0 hides both the text and the gauge. -1 hides the text, since it is not
        // above 0, but shows the gauge in charging mode. 1 to 100 show as a percentage, such as
        // "57%". Above 100, for example 101, the charging string is shown instead of a number.
        String strPowerNum = device.getPowerNumber() + "%";
        viewHolder.batteryText.setVisibility(device.getPowerNumber() > 0 ? View.VISIBLE : View.GONE);
        viewHolder.batteryText.setText(device.getPowerNumber() <= 100 ? strPowerNum : mActivity.getString(R.string.String_Device_Battery_Charging));
        viewHolder.powerView.setVisibility(device.getPowerNumber() == 0 ? View.GONE : View.VISIBLE);
        viewHolder.powerView.setPowerNumber(device.getPowerNumber());
        viewHolder.powerView.setIsCharege(device.getPowerNumber() == -1);
        // The button is shown at bind time only when the enableForceUpdate flag in the QAENG
        // preferences is set; otherwise it stays hidden until FirmwareCheckCallback finds a newer
        // version.
        viewHolder.updateButton.setVisibility(mActivity.getSharedPreferences("QAENG", mActivity.MODE_PRIVATE).getBoolean("enableForceUpdate", false) ? View.VISIBLE : View.GONE);
        // The tag records which device the button belongs to, so FirmwareCheckCallback can tell
        // whether a recycled button still shows the same device.
        viewHolder.updateButton.setTag(device);
        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The firmware screen is refused with a toast while a sync is running.
                if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                    showErrorToast();
                } else {
                    // NewNumber and ChangeLog carry whatever FirmwareCheckCallback last stored on
                    // the device, so they are current only after that device's lookup has
                    // returned.
                    mActivity.startActivity(new
                            Intent(mActivity, FirmwareUpdateActivity.class)
                            .putExtra("Number", device.getFirmwareVersion())
                            .putExtra("NewNumber", device.getNewFirmwareVersion())
                            .putExtra("ChangeLog", device.getChangeLog())
                            .putExtra("DeviceName", device.getDeviceName()));
                }
            }
        });

        // firmware checks run one at a time, starting with the first queued device
        if (!device.getFirmwareVersion().isEmpty()) {
            // Each bind of a row with a known version queues a lookup for it. The lookup starts
            // here only when nothing is in flight; otherwise the running lookup's callback starts
            // the next head.
            updateQueue.add(new FirmwareCheckCallback(viewHolder.updateButton, device));
            if (!isChecking && updateQueue.size() != 0) {
                isChecking = true;
                syncManager.fetchFirmwareVersion(mActivity, updateQueue.get(0).getDevice().getDeviceName(), updateQueue.get(0));
            }
        }

        // The handler keeps the list row position; the position later passed to onItemClick is the
        // tapped cell's index within this row's grid.
        itemClickHandler = new ItemClickHandler(position);
        // A new grid adapter is built on every bind, so the cells always belong to the device now
        // shown in the row.
        DeviceActionAdapter gridAdapter = new DeviceActionAdapter(device, mActivity);
        viewHolder.gridView.setAdapter(gridAdapter);
        viewHolder.gridView.setOnItemClickListener(itemClickHandler);
        viewHolder.gridView.setListView(listView);

        // Alternates row shading: even positions are dark grey, odd positions black.
        if (position % 2 == 0)
            convertView.setBackgroundColor(Color.parseColor("#1a1a1a"));
        else
            convertView.setBackgroundColor(Color.parseColor("#000000"));

        return convertView;
    }

    /**
     * Decides whether the connection badge is shown. Fit, FitPlus and the blood pressure monitor
     * never show it, and all other names do. GoWatch820i shows it only from version 1.03.01 on,
     * compared as plain strings character by character: "1.02.10" is below, because its fourth
     * character 2 is less than 3, while "1.03.01" and "1.10.00" are not.
     */
    private boolean isFirmwareSupported(DeviceInfo device) {

        boolean status = true;

        switch (device.getDeviceName()) {
            case "MelriDor_Fit":
            case "MelriDor_FitPlus":
            case "MelriDor_BloodPressureMonitor":
                status = false;
                break;

            case "GoWatch820i":
                if (device.getFirmwareVersion().compareTo("1.03.01") < 0) {
                    status = false;
                }
                break;
        }
        return status;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView deviceImage;
        TextView deviceName;
        TextView batteryText;
        TextView connectStatus;
        TextView serialNumber;
        TextView firmwareVersion;
        TextView updateButton;
        PowerView powerView;
        NoScrollGridView gridView;
    }

    /**
     * Returns false only for Fit, FitPlus and the blood pressure monitor; every other name,
     * unknown ones included, returns true.
     */
    private boolean hasSerialNumber(DeviceInfo device) {

        boolean status = false;

        switch (device.getDeviceName()) {
            // it doesn't have serial number
            case "MelriDor_Fit":
            case "MelriDor_FitPlus":
            case "MelriDor_BloodPressureMonitor":
                status = false;
                break;

            default:
                status = true;
                break;
        }

        return status;
    }

    private boolean hasFirmwareVersion(DeviceInfo device) {

        // currently return same information as hasSerialNumber()
        return hasSerialNumber(device);
    }

    /**
     * Maps a stored device name to a localised display name and picture, writes both to the row
     * and returns true. For a name with no case, other than GW002, it writes nothing and returns
     * false, which makes getView hide the row.
     */
    private boolean bindNameAndIcon(String name, TextView nameView, ImageView iconView) {
        String deviceName = null;
        // Default picture; neither GoWatch820i nor GW002 overrides it, so the two share it.
        int deviceIcon = R.drawable.connectgw002_pic_gw002;

        switch (name) {
            case "MelriDor_CARE":
                deviceName = mActivity.getString(R.string.String_MelriDor_Care);
                deviceIcon = R.drawable.connectcare_pic_care;
                break;
            case "MelriDor_CAREX":
                deviceName = mActivity.getString(R.string.String_MelriDor_Care_X);
                deviceIcon = R.drawable.connectcarex_pic_carex;
                break;
            case "MelriDor_CAREXPlusHR":
                deviceName = mActivity.getString(R.string.String_MelriDor_Care_X_HR);
                deviceIcon = R.drawable.connectcarexhr_pic_carexhr;
                break;

            case "MelriDor_CAREONE":
                deviceName = mActivity.getString(R.string.String_MelriDor_Care_One);
                deviceIcon = R.drawable.connectcareone_pic_careone;
                break;

            case "MelriDor_CARE2":
                deviceName = mActivity.getString(R.string.String_MelriDor_Care_2_HR);
                deviceIcon = R.drawable.connectcare2hr_pic_care2hr;
                break;

            case "GoWatch820i":
                deviceName = mActivity.getString(R.string.String_GW002);
                break;
            case "GW003":
                deviceName = mActivity.getString(R.string.String_GW003);
                deviceIcon = R.drawable.connectgw003_pic_gw003;
                break;
            case "GW005":
                deviceName = mActivity.getString(R.string.String_GW005);
                deviceIcon = R.drawable.connectgw005_pic_gw005;
                break;
            case "GW001":
                deviceName = mActivity.getString(R.string.String_GW001);
                deviceIcon = R.drawable.connectgw001_pic_gw001;
                break;
            case "GW004":
                deviceName = mActivity.getString(R.string.String_GW004);
                deviceIcon = R.drawable.connectgw004_pic_gw004;
                break;
            case "GoWatch790":
                deviceName = mActivity.getString(R.string.String_GoWatch_790);
                deviceIcon = R.drawable.connect790_pic_790;
                break;
            case "SpovanPilot":
                deviceName = mActivity.getString(R.string.String_SpovanPilot);
                deviceIcon = R.drawable.connectspovanpilot_pic_spovanpilot;
                break;

            case "MelriDor_Fit":
                deviceName = mActivity.getString(R.string.String_MelriDor_Fit);
                deviceIcon = R.drawable.connectfit_pic_fit;
                break;
            case "MelriDor_FitPlus":
                deviceName = mActivity.getString(R.string.String_MelriDor_FitPlus);
                deviceIcon = R.drawable.connectfitplus_pic_fitplus;
                break;
            case "MelriDor_BloodPressureMonitor":
                deviceName = mActivity.getString(R.string.String_MelriDor_Pulse);
                deviceIcon = R.drawable.connectxueyaji_pic_xueyaji;
                break;
            default:
                // GW002 is matched here rather than as a case, and gets the same text and default
                // picture as GoWatch820i.
                if (name.equals("GW002")) {
                    deviceName = mActivity.getString(R.string.String_GW002);
                } else {
                    return false;
                }
                break;
        }
        nameView.setText(deviceName);
        iconView.setImageResource(deviceIcon);

        return true;
    }

    /**
     * Dispatches taps on one row's action grid. The row position is fixed when the handler is
     * built, but the device is read from devices at tap time, so the handler acts on whatever
     * entry sits at that position when the cell is tapped.
     */
    private class ItemClickHandler implements AdapterView.OnItemClickListener {
        private final int pos;

        public ItemClickHandler(int pos) {
            this.pos = pos;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String deviceName = devices.get(pos).getDeviceName();
            String version = devices.get(pos).getFirmwareVersion();

            // Each branch sets selectedType before calling its menu, because startSync and the
            // find commands read it instead of taking a parameter.
            switch (deviceName) {
                case "MelriDor_CARE":
                    selectedType = DeviceContract.DeviceModel.MelriDorCare;
                    handleCareMenu(position, deviceName);
                    break;
                case "MelriDor_CAREX":
                    selectedType = DeviceContract.DeviceModel.MelriDorCareX;
                    // Versions compare as strings: "2.03.05" selects the full menu, "2.02.09" the
                    // WeChat menu and "2.01.00" the base menu.
                    if (version.compareTo("2.03.01") >= 0) {
                        // care-x with weChat and find-my-care
                        handleCareXMenu(position, deviceName);
                    } else if (version.compareTo("2.02.01") >= 0) {
                        // care-x with weChat
                        handleCareXWeChatMenu(position, deviceName);
                    } else {
                        handleBaseMenu(position, deviceName);
                    }
                    break;
                case "MelriDor_CAREXPlusHR":
                    selectedType = DeviceContract.DeviceModel.MelriDorCareXHR;
                    if (version.compareTo("2.03.01") >= 0) {
                        handleCareXPlusHRMenu(position, deviceName);
                    } else {
                        handleCareXPlusMenu(position, deviceName);
                    }
                    break;
                case "MelriDor_CAREONE":
                    selectedType = DeviceContract.DeviceModel.MelriDorCareOne;
                    handleCareOneMenu(position, deviceName);
                    break;
                case "MelriDor_CARE2":
                    selectedType = DeviceContract.DeviceModel.MelriDorCare2HR;
                    handleCare2Menu(position, deviceName);
                    break;

                case "GoWatch820i":
                    selectedType = DeviceContract.DeviceModel.GoWatch820iSupportNotification;
                    // GoWatch820i is dispatched under the name GW002, so the notification screen
                    // it opens receives "GW002" as DeviceName.
                    handleGoWatch820Menu(position, "GW002");
                    break;
                case "GW003":
                    selectedType = DeviceContract.DeviceModel.GoWatchXPRO;
                    handleWatchMenu(position, deviceName);
                    break;
                case "GW005":
                    selectedType = DeviceContract.DeviceModel.GoWatch110i;
                    handleWatchMenu(position, deviceName);
                    break;
                case "GW001":
                    selectedType = DeviceContract.DeviceModel.GoWatch110iPlus;
                    handleWatchMenu(position, deviceName);
                    break;
                case "GW004":
                    selectedType = DeviceContract.DeviceModel.CareWatch;
                    handleWatchMenu(position, deviceName);
                    break;
                case "GoWatch790":
                    selectedType = DeviceContract.DeviceModel.GoWatch790;
                    // These models have no menu: a tap on any cell starts a sync, whatever its
                    // index.
                    startSync();
                    break;
                case "SpovanPilot":
                    selectedType = DeviceContract.DeviceModel.SpovanPilot;
                    handleWatchMenu(position, deviceName);
                    break;


                case "MelriDor_Fit":
                    selectedType = DeviceContract.DeviceModel.MelriDorFit;
                    startSync();
                    break;
                case "MelriDor_FitPlus":
                    selectedType = DeviceContract.DeviceModel.MelriDorFitPlus;
                    startSync();
                    break;

                case "MelriDor_BloodPressureMonitor":
                    selectedType = DeviceContract.DeviceModel.MelriDorPulse;
                    startSync();
                    break;

                default:
                    if (deviceName.equals("GW002")) {
                        selectedType = DeviceContract.DeviceModel.GoWatch820iSupportNotification;
                        handleGoWatch820Menu(position, deviceName);
                    } else {
                        // Names with no menu show a fixed message and take no other action.
                        Toast.makeText(mActivity, "device_img_error", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        /**
         * Cells for the original Care are 0 sync, 1 clock screen, 2 notification settings, 3
         * device settings and 4 help. The clock and settings screens are refused while a sync
         * runs; notifications and help are always allowed.
         */
        private void handleCareMenu(int position, String deviceName) {
            switch (position) {
                case 0:
                    startSync();
                    break;

                case 1:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent mIntent = new Intent(mActivity, ClockActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(mIntent);
                    }
                    break;

                case 2:
                    Intent mIntent = new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(mIntent);
                    break;

                case 3:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent mIntent2 = new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(mIntent2);
                    }
                    break;
                case 4:
                    Intent BandHelpIntent = new Intent(mActivity, BandHelpActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(BandHelpIntent);
                    break;

                default:
                    break;
            }
        }

        /**
         * Same five cells and rules as handleCareMenu. It serves Care X below 2.02.01 and is also
         * the base of the newer Care X menus.
         */
        private void handleBaseMenu(int position, String deviceName) {
            switch (position) {
                case 0:
                    startSync();
                    break;

                case 1:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent mIntent = new Intent(mActivity, ClockActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(mIntent);
                    }
                    break;

                case 2:
                    Intent mIntent = new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(mIntent);
                    break;

                case 3:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent mIntent2 = new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(mIntent2);
                    }
                    break;
                case 4:
                    Intent BandHelpIntent = new Intent(mActivity, BandHelpActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(BandHelpIntent);
                    break;

                default:
                    break;
            }
        }

        /**
         * Adds cell 5, the WeChat picture screen, on top of the base menu; cells 0 to 4 are passed
         * through unchanged.
         */
        private void handleCareXWeChatMenu(int position, String deviceName) {
            switch (position) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    handleBaseMenu(position, deviceName);
                    break;

                case 5:
                    Intent careXIntent = new Intent(mActivity, WeChatImgActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(careXIntent);
                    break;

                default:
                    break;
            }
        }

        /**
         * Adds cell 6, the find command, on top of the WeChat menu. The command needs a live Care
         * X connection; without one, a toast asks the user to connect.
         */
        private void handleCareXMenu(int position, final String deviceName) {
            switch (position) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    handleCareXWeChatMenu(position, deviceName);
                    break;
                case 6:
                    if (CareXProfiles.profile.isConnected()) {
                        // Reads the stored "MelriDor_CAREX" record, not the row's own DeviceInfo.
                        DeviceRecord device = MelridorUtils.getDatabase(mActivity).getDeviceInfo("MelriDor_CAREX");
                        // Defaults used when the stored details or their findMyCare object are
                        // missing: vibration on, 3 seconds, no repeat.
                        boolean vibrationOnOff = true;
                        int vibrationSecond = 3;
                        boolean vibrationRepeat = false;
                        // getJSONObject throws when findMyCare is absent, and a missing record or
                        // unparsable details also throw. All of these are swallowed, so the
                        // defaults above stand. Keys missing inside findMyCare fall back through
                        // the opt calls, so {"findMyCare":{"vibrationSecond":5}} gives vibration
                        // on, 5 seconds, no repeat.
                        try {
                            JSONObject details = new JSONObject(device.getDetails());
                            if (details.getJSONObject("findMyCare") != null) {
                                vibrationOnOff = details.getJSONObject("findMyCare").optBoolean("vibrationOnOff", true);
                                vibrationSecond = details.getJSONObject("findMyCare").optInt("vibrationSecond", 3);
                                vibrationRepeat = details.getJSONObject("findMyCare").optBoolean("vibrationRepeat", false);
                            }
                        } catch (Exception e) {

                        }
                        // With vibration enabled, the find command is sent with the stored
                        // duration and repeat setting; selectedType here is MelriDorCareX, as
                        // onItemClick set it.
                        if (vibrationOnOff) {
                            CareCommand.sendNotification(selectedType, true, vibrationSecond, vibrationRepeat);
                        } else {
                            // With vibration disabled, the user is told so. Pressing OK re-enters
                            // this menu at cell 4, which passes through handleCareXWeChatMenu to
                            // handleBaseMenu and opens the help screen for this device.
                            AlertDialog.Builder msgDialog = new AlertDialog.Builder(mActivity);
                            msgDialog.setMessage(R.string.String_Function_Current_Disable);
                            msgDialog.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    handleCareXMenu(4, deviceName);
                                }
                            });
                            // The dialog is skipped once the activity is finishing, so nothing is
                            // shown on a window that is going away.
                            if (!mActivity.isFinishing()) {
                                msgDialog.show();
                            }
                        }


                    } else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.String_Function_Need_Care_Connected), Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Menu for Care X Plus HR below 2.03.01: 0 sync, 1 clock, 2 notifications, 3 device
         * settings and 4 WeChat picture. Only the clock and settings screens check for an active
         * sync.
         */
        private void handleCareXPlusMenu(int position, String deviceName) {
            switch (position) {
                case 0:
                    startSync();
                    break;

                case 1:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent mIntent = new Intent(mActivity, ClockActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(mIntent);
                    }
                    break;

                case 2:
                    Intent mIntent = new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(mIntent);
                    break;
                case 3:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent deviceSetIntent = new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(deviceSetIntent);
                    }
                    break;
                case 4:
                    Intent careXIntent = new Intent(mActivity, WeChatImgActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(careXIntent);
                    break;
                default:
                    break;
            }
        }

        /**
         * Adds cell 5, the find command, to the Plus menu. It reads the stored
         * MelriDor_CAREXPlusHR record and needs the HR profile to be connected.
         */
        private void handleCareXPlusHRMenu(int position, final String deviceName) {
            switch (position) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    handleCareXPlusMenu(position, deviceName);
                    break;
                case 5:
                    if (CareXHrProfiles.profile.isConnected()) {
                        // Parsing and defaults match the Care X find command: vibration on, 3
                        // seconds and no repeat unless findMyCare says otherwise.
                        DeviceRecord device = MelridorUtils.getDatabase(mActivity).getDeviceInfo("MelriDor_CAREXPlusHR");
                        boolean vibrationOnOff = true;
                        int vibrationSecond = 3;
                        boolean vibrationRepeat = false;

                        try {
                            JSONObject details = new JSONObject(device.getDetails());
                            if (details.getJSONObject("findMyCare") != null) {
                                vibrationOnOff = details.getJSONObject("findMyCare").optBoolean("vibrationOnOff", true);
                                vibrationSecond = details.getJSONObject("findMyCare").optInt("vibrationSecond", 3);
                                vibrationRepeat = details.getJSONObject("findMyCare").optBoolean("vibrationRepeat", false);
                            }
                        } catch (Exception e) {

                        }

                        if (vibrationOnOff) {
                            CareCommand.sendNotification(selectedType, true, vibrationSecond, vibrationRepeat);
                        } else {
                            AlertDialog.Builder msgDialog = new AlertDialog.Builder(mActivity);
                            msgDialog.setMessage(R.string.String_Function_Current_Disable);
                            msgDialog.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // OK re-enters at cell 4, which handleCareXPlusMenu maps to
                                    // the WeChat picture screen, not to help as in the Care X
                                    // menu.
                                    handleCareXPlusHRMenu(4, deviceName);
                                }
                            });
                            if (!mActivity.isFinishing()) {
                                msgDialog.show();
                            }
                        }
                    } else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.String_Function_Need_Care_Connected), Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Care One uses a different order: 2 is device settings and 3 is notifications, and there
         * is no help cell.
         */
        private void handleCareOneMenu(int position, String deviceName) {
            switch (position) {

                case 0:
                    startSync();
                    break;

                case 1:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent mIntent = new Intent(mActivity, ClockActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(mIntent);
                    }
                    break;

                case 2:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent deviceSetIntent = new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(deviceSetIntent);
                    }
                    break;
                case 3:
                    Intent notificationIntent = new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(notificationIntent);
                    break;


                default:
                    break;
            }
        }

        /**
         * Care 2 HR: 0 sync, 1 clock, 2 notifications and 3 device settings, with no help cell.
         */
        private void handleCare2Menu(int position, String deviceName) {
            switch (position) {

                case 0:
                    startSync();
                    break;

                case 1:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent mIntent = new Intent(mActivity, ClockActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(mIntent);
                    }
                    break;

                case 2:
                    Intent notificationIntent = new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(notificationIntent);
                    break;
                case 3:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent deviceSetIntent = new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(deviceSetIntent);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Only index 0 acts, by starting a sync; other indexes do nothing.
         */
        private void handleSingleAction(int position) {
            switch (position) {
                case 0:
                    startSync();
                    break;

                default:
                    break;
            }
        }

        /**
         * GoWatch820i and GW002 menu: 0 sync, 1 notification settings. With no clock or settings
         * cell, the only sync check is the one inside startSync.
         */
        private void handleGoWatch820Menu(int position, String deviceName) {

            switch (position) {
                case 0:
                    handleSingleAction(position);
                    break;

                case 1:
                    Intent notificationIntent = new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(notificationIntent);
                    break;

                default:
                    break;
            }
        }

        /**
         * Shared by GW001, GW003, GW004, GW005 and SpovanPilot: 0 sync, 1 notifications, 2 device
         * settings, which is refused while syncing.
         */
        private void handleWatchMenu(int position, String deviceName) {
            switch (position) {

                case 0:
                    startSync();
                    break;

                case 1:
                    Intent notificationIntent = new Intent(mActivity, NotificationSetActivity.class).putExtra("DeviceName", deviceName);
                    mActivity.startActivity(notificationIntent);
                    break;

                case 2:
                    if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
                        showErrorToast();
                    } else {
                        Intent deviceSetIntent = new Intent(mActivity, DeviceSetActivity.class).putExtra("DeviceName", deviceName);
                        mActivity.startActivity(deviceSetIntent);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Receives one firmware lookup result. The lookup in flight is the one for the queue head, so
     * both outcomes drop the head and then start the next queued lookup, which keeps the lookups
     * running one after another.
     */
    private class FirmwareCheckCallback implements DataCallbacks.TripleStringCallback {

        /**
         * The row's update button at queue time; the view may since have been recycled to show
         * another device.
         */
        private final TextView versionView;
        private final DeviceInfo device;

        public FirmwareCheckCallback(TextView versionView, DeviceInfo device) {
            this.versionView = versionView;
            this.device = device;
        }

        public DeviceInfo getDevice() {
            return device;
        }

        @Override
        public void onStrings(final String newVersion, String device_name, final String changeLog) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isChecking = false;
                    if (updateQueue.size() != 0) {
                        updateQueue.remove(0);
                    }

                    // Plain string comparison: an installed "1.02.01" against "1.03.01" gives a
                    // negative result, so an update is offered. Equal or higher installed versions
                    // are not updatable.
                    boolean updatable = device.getFirmwareVersion().compareTo(newVersion) < 0;

                    // Reference check against the button's tag. If the row now shows another
                    // device, its button is left alone, but the result is still stored on this
                    // device.
                    if (versionView.getTag() == device) {
                        // The forced-update flag keeps the button visible; otherwise it is visible
                        // only when a newer version exists.
                        versionView.setVisibility(mActivity.getSharedPreferences("QAENG", mActivity.MODE_PRIVATE).getBoolean("enableForceUpdate", false) ? View.VISIBLE : !updatable ? View.GONE : View.VISIBLE);
                    }
                    // Stored so that the update button's click passes the latest version and
                    // change log to FirmwareUpdateActivity.
                    device.setNewFirmwareVersion(newVersion);
                    device.setChangeLog(changeLog);
                    // Starts the next queued lookup, if any, now that the head is gone.
                    if (!isChecking && updateQueue.size() != 0) {
                        isChecking = true;
                        syncManager.fetchFirmwareVersion(mActivity, updateQueue.get(0).getDevice().getDeviceName(), updateQueue.get(0));
                    }
                }
            });
        }

        @Override
        public void onError(int code, String errorMessage) {
            isChecking = false;
            if (updateQueue.size() != 0) {
                updateQueue.remove(0);
            }
            if (!isChecking && updateQueue.size() != 0) {
                isChecking = true;
                syncManager.fetchFirmwareVersion(mActivity, updateQueue.get(0).getDevice().getDeviceName(), updateQueue.get(0));
            }

        }
    }

    private void showErrorToast() {
        // The toast text is the display name of the device type the sync service is busy with.
        Toast.makeText(mActivity, MelridorUtils.getDeviceName(mActivity, MelridorUtils.getSyncService(mActivity).getDeviceType()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a sync for selectedType behind a loading overlay. If a sync is already running, it
     * only shows the busy toast.
     */
    private void startSync() {
        if (MelridorUtils.getSyncService(mActivity).isSyncing()) {
            showErrorToast();
        } else {
            Loading.show(mActivity, false);
            MelridorUtils.getSyncService(mActivity).startSync(selectedType, new SyncManager.SyncResultListener() {
                @Override
                public void onSuccess() {
                    // onSuccess and onPartial cast the activity to MainActivity to refresh its
                    // device list, so this adapter must be hosted by a MainActivity.
                    Loading.hide();
                    if (mActivity != null) {
                        ((MainActivity) mActivity).deviceFragment.refreshDevices();
                    }
                }

                @Override
                public void onPartial(int completedCount, int failedCount) {
                    Loading.hide();
                    if (mActivity != null) {
                        AlertDialog.Builder msgDialog = new AlertDialog.Builder(mActivity);
                        msgDialog.setCancelable(true);
                        // For example, 3 completed and 1 failed fill the two placeholders of the
                        // result string in that order.
                        String msg = String.format(mActivity.getString(R.string.String_Activity_Sync_Result_With_Failed),
                                completedCount,
                                failedCount);
                        msgDialog.setMessage(msg);
                        msgDialog.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        msgDialog.show();
                        ((MainActivity) mActivity).deviceFragment.refreshDevices();
                    }
                }

                @Override
                public void onWarning(String message, int completedTaskCount, int totalTaskCount) {
                    // Warnings only change the overlay text; the overlay stays up until a success,
                    // partial or failure callback arrives.
                    Loading.setStatus(message);
                }

                @Override
                public void onFailure(int failCode, String message) {
                    // Failure hides the overlay and reports the code and message through AppUtils,
                    // without refreshing the device list.
                    Loading.hide();
                    AppUtils.showErrorToast(failCode, message);
                }

            });
        }
    }
}
