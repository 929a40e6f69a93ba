/*
 * Lists the watch models a user can add and sends each choice to its pairing path. Each resume
 * rebuilds deviceItems, which DeviceListAdapter reads straight from the activity, and a tap stores
 * the row's DeviceType and runs openSelectedDevice. For a model already bonded in system
 * Bluetooth, a dialog offers to reuse that bond through pairDevice, which saves a device record
 * and refreshes an auth token before finishing; otherwise the model's search activity starts.
 * onPause then keeps one record of the paired model and stores its MAC address for the connection
 * code.
 */
package com.melridor.run.general.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.ble.BleConnection;
import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.run.general.notification.NotificationListenerForRUN;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增裝置的裝置選擇頁面
 */
public class SelectNewDeviceActivity extends Activity {

    private ProgressHelper progressHelper = new ProgressHelper(this);

    /**
     * Rows for the list, each a map whose only key, Type, holds a DeviceType; rebuilt by
     * refreshDeviceList and read by the adapter and the click listener.
     */
    ArrayList<HashMap<String, Object>> deviceItems;// 清單資料
    private DeviceListAdapter deviceAdapter;

    /**
     * Set only by pairDevice and cleared by each openSelectedDevice and tap; non-null tells
     * onPause which model was just saved.
     */
    DeviceRecord selectedDevice = null;
    /**
     * Model chosen by the last tap, none before any tap; openSelectedDevice reads it again after a
     * successful result for request 8193.
     */
    DeviceType deviceType = DeviceType.none;

    /*-------------------------------註冊AccountLogin-----------------------------------------------*/
    private AccountManagerCallback<Bundle> authCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // Runs when getAuthToken completes; the token in future is not read, and the message
            // only triggers finish through uiHandler.
            uiHandler.sendEmptyMessage(0);
        }

    };

    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Finishing the activity leads to onPause, which then stores the watch recorded in
            // selectedDevice.
            finish();
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selectnewdevice);

        deviceItems = new ArrayList<>();

        ListView lv = (ListView) findViewById(R.id.lv_selectnewdevice);
        deviceAdapter = new DeviceListAdapter(this, this);
        lv.setAdapter(deviceAdapter);

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes deviceItems in the same order the adapter shows the rows.
                HashMap<String, Object> item = deviceItems.get(position);
                selectedDevice = null;
                deviceType = (DeviceType) item.get("Type");
                openSelectedDevice();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume, so the list always shows the three models in a fixed order.
        refreshDeviceList();
    }

    @Override
    protected void onPause() {
        // Acts only after pairDevice saved a record; a tap that went to a search screen leaves
        // selectedDevice null.
        if (selectedDevice != null) {
            String target = selectedDevice.getModel();
            // The model string picks the controller and the preferences file; any other model
            // stores nothing.
            if (target.equalsIgnoreCase("GoWatchXPRO")) {
                if (!BleController.instance.isBusy()) {
                    DeviceRecord td = null;
                    // The first record of the model is kept and later ones are deleted by MAC; its
                    // address then goes to the model's preferences file with a synchronous commit,
                    // and a reconnect runs only if the controller already has a current device.
                    for (DeviceRecord t : ActivityRepository.DeviceStore.getDeviceInfos()) {
                        if (t.getModel().equals(target)){
                            if (td == null) {
                                td = t;
                            } else {
                                ActivityRepository.DeviceStore.deleteDeviceInfoByMac(t.getMacAddress());
                            }
                        }
                    }
                    if (td != null) {
                        SharedPreferences sp = getSharedPreferences("Seletc_XPRO_Setting", Context.MODE_MULTI_PROCESS);
                        sp.edit().putString("macAddress", td.getMacAddress()).commit();

                        if (BleController.instance.getCurrentDevice() != null) {
                            NotificationListenerForRUN.connectXpro(false);
                        }
                    }
                }
            } else if (target.equalsIgnoreCase("GoWatch110i")) {
                // Same steps for the other model, using BleConnection, its own preferences file
                // and connect110i.
                if (!BleConnection.instance.isBusy()) {
                    DeviceRecord td = null;
                    for (DeviceRecord t : ActivityRepository.DeviceStore.getDeviceInfos()) {
                        if (t.getModel().equals(target)){
                            if (td == null) {
                                td = t;
                            } else {
                                ActivityRepository.DeviceStore.deleteDeviceInfoByMac(t.getMacAddress());
                            }
                        }
                    }
                    if (td != null) {
                        SharedPreferences sp = getSharedPreferences("Seletc_110i_Setting", Context.MODE_MULTI_PROCESS);
                        sp.edit().putString("macAddress", td.getMacAddress()).commit();

                        if (BleConnection.instance.getCurrentDevice() != null) {
                            NotificationListenerForRUN.connect110i(false);
                        }
                    }
                }
            }
        }

        super.onPause();
    }

    private void refreshDeviceList(){

        // Cleared first so repeated resumes do not append duplicate rows.
        deviceItems.clear();

        HashMap<String, Object> device1 = new HashMap<>();
        device1.put("Type", DeviceType.GoWatch820i);
        deviceItems.add(device1);

        HashMap<String, Object> device2 = new HashMap<>();
        device2.put("Type", DeviceType.GoWatchXPRO);
        deviceItems.add(device2);

        HashMap<String, Object> device3 = new HashMap<>();
        device3.put("Type", DeviceType.GoWatch110i);
        deviceItems.add(device3);

        deviceAdapter.notifyDataSetChanged();
    }

    public void onBackClicked(View v){
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result for request 8193 repeats openSelectedDevice with the stored
        // deviceType; other codes and results are ignored.
        if (requestCode == 8193) {
            if (resultCode == RESULT_OK) {
                openSelectedDevice();
            }
        }
    }

    final void openSelectedDevice() {

        // Decides whether this screen closes after the switch; it stays true when a search screen
        // is started or no model was chosen.
        boolean done = true;
        // Cleared so onPause stores nothing unless pairDevice saves a record during this choice.
        selectedDevice = null;

        switch (deviceType){
            case GoWatch820i: {
                startActivity(new Intent(this, Searh820iDeviceActivity.class).putExtra("deviceName", getString(R.string.STRING_M3_1_820i)));
            }
            break;
            case GoWatchXPRO: {
                // A non-null address means the watch is already bonded in system Bluetooth;
                // findBondedAddress also unbonds further watches with that name.
                final String macAddress = findBondedAddress("MelriDor_X-PRO");
                if (macAddress != null) {
                    // The screen stays open behind the dialog; pairDevice finishes it later
                    // through the auth callback.
                    done = false;
                    new AlertDialog.Builder(this).setMessage(R.string.STRING_M3_SYSTEM_PAIRING_MSG).setPositiveButton(R.string.STRING_M3_SYSTEM_PAIRING_YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The display name is mapped back to the model string inside
                            // pairDevice.
                            pairDevice(getString(R.string.STRING_M3_1_XPRO), macAddress);
                        }
                    }).setNegativeButton(R.string.STRING_M3_SYSTEM_PAIRING_NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(SelectNewDeviceActivity.this, DirectionForAndroidSystemPairingActivity.class).putExtra("intentFrom", "GoWatchXPRO"));
                        }
                    }).show();
                } else {
                    // The search activity requires the deviceName extra and uses it for its title
                    // text.
                    startActivity(new Intent(this, SearhXPRODeviceActivity.class).putExtra("deviceName", getString(R.string.STRING_M3_1_XPRO)));
                }
            }
            break;
            case GoWatch110i: {
                final String macAddress = findBondedAddress("MelriDor_110i");
                if (macAddress != null) {
                    done = false;
                    new AlertDialog.Builder(this).setMessage(R.string.STRING_M3_SYSTEM_PAIRING_MSG).setPositiveButton(R.string.STRING_M3_SYSTEM_PAIRING_YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pairDevice(getString(R.string.STRING_M3_1_110i), macAddress);
                        }
                    }).setNegativeButton(R.string.STRING_M3_SYSTEM_PAIRING_NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(SelectNewDeviceActivity.this, DirectionForAndroidSystemPairingActivity.class).putExtra("intentFrom", "GoWatch110i"));
                        }
                    }).show();
                } else {
                    startActivity(new Intent(this, Searh110iDeviceActivity.class).putExtra("deviceName", getString(R.string.STRING_M3_1_110i)));
                }
            }
            break;
            // DeviceType.none starts nothing and, with done still true, just finishes.
            default:
                break;
        }

        if (done) {
            finish();
        }
    }

    protected void pairDevice(String pairName, String macAddress) {
        progressHelper.show(false);

        final String target;
        // Maps the display name back to a model by comparing it with the same string resources
        // openSelectedDevice passes; the first label gives its model string and any text matching
        // neither gives null.
        if (pairName.equalsIgnoreCase(getString(R.string.STRING_M3_1_XPRO))) {
            target = "GoWatchXPRO";
        } else if (pairName.equalsIgnoreCase(getString(R.string.STRING_M3_1_110i))) {
            target = "GoWatch110i";
        } else {
            target = null;
        }
        if (target != null) {
            // Deletes every stored record of the model, not only duplicates, so the new record
            // becomes the only one.
            for (DeviceRecord t : ActivityRepository.DeviceStore.getDeviceInfos()) {
                if (t.getModel().equals(target)){
                    ActivityRepository.DeviceStore.deleteDeviceInfoByMac(t.getMacAddress());
                }
            }

            selectedDevice = new DeviceRecord();
            // Detail fields start empty, the same layout connectBondedDevice in
            // SearhXPRODeviceActivity writes.
            JSONObject mData = new JSONObject();

            try {
                mData.put("pairCode", "");
                mData.put("pairTime", "");
                mData.put("serialNumber", "");
                mData.put("firmwareVersion", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selectedDevice.setDetails(mData.toString());
            selectedDevice.setGid(Integer.valueOf(AppConfig.userId));
            selectedDevice.setDelete(false);
            selectedDevice.setCommit(false);
            selectedDevice.setActive(true);
            selectedDevice.setLastSyncTime(new Date());
            selectedDevice.setMacAddress(macAddress);
            selectedDevice.setProductLine(target);
            selectedDevice.setDisplayName("");
            ActivityRepository.DeviceStore.saveDeviceInfo(selectedDevice, macAddress);
            AccountManager accountManager = AccountManager.get(SelectNewDeviceActivity.this);
            // Invalidating the cached token before asking again keeps the request from being
            // served from the cache; element 0 of the account list is read, so at least one
            // account of that type must exist.
            accountManager.invalidateAuthToken("com.quaravel.wsfms", accountManager.peekAuthToken(accountManager.getAccountsByType("com.quaravel.wsfms")[0], ""));
            accountManager.getAuthToken(accountManager.getAccountsByType("com.quaravel.wsfms")[0], "", null ,false ,authCallback, null);
        } else {
            // For an unknown name nothing is saved and selectedDevice stays null, so onPause
            // stores nothing.
            progressHelper.hide();
        }
    }

    /**
     * Returns the MAC of the first bonded device whose name equals word ignoring case, or null
     * when none matches or the bonded set is null. Each further match has the hidden removeBond
     * method invoked by reflection, with failures only printed; two bonded devices with that name
     * leave the one first in the set's iteration order.
     */
    private String findBondedAddress(String word) {
        String result = null;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
        BluetoothDevice foundDevice = null;

        if (bonded != null) {
            for (BluetoothDevice d : bonded) {
                if (d.getName() != null && d.getName().equalsIgnoreCase(word)) {
                    if (foundDevice == null) {
                        foundDevice = d;
                    } else {
                        try {
                            d.getClass().getMethod("removeBond").invoke(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (foundDevice != null) {
            result = foundDevice.getAddress();
        }
        return result;
    }

    /** The watches one can add, one row each with its name. */
    static final class DeviceListAdapter extends BaseAdapter {
        private final Context context;
        /**
         * The adapter reads deviceItems straight from the activity, so refreshDeviceList plus
         * notifyDataSetChanged is all a list update needs.
         */
        private final SelectNewDeviceActivity activity;

        DeviceListAdapter(Context context, SelectNewDeviceActivity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.deviceItems.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.deviceItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, since rows carry no other key.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Reuses a recycled row; the platform layout simple_list_item_1 has a TextView as its
            // root, which makes the casts below valid.
            if (row == null) {
                row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            switch ((DeviceType) activity.deviceItems.get(position).get("Type")) {
                case GoWatch820i:
                    ((TextView) row).setText(R.string.STRING_M3_1_820i);
                    break;
                case GoWatchXPRO:
                    ((TextView) row).setText(R.string.STRING_M3_1_XPRO);
                    break;
                // The default branch labels the third model's row and any other type, including
                // none.
                default:
                    ((TextView) row).setText(R.string.STRING_M3_1_110i);
                    break;
            }
            return row;
        }
    }
}
