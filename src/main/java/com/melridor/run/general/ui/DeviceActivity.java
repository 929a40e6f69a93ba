package com.melridor.run.general.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.core.ActivityRepository;
import com.melridor.run.general.model.DeviceRecord;
import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.ble.BleConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Device list screen: one row per supported watch record, or a single placeholder row when none
 * are stored. It also tracks the connection state of the two Bluetooth stacks.
 */
public class DeviceActivity extends MenuActivity {
    ArrayList<HashMap<String, Object>> deviceItems;
    private DeviceListAdapter deviceAdapter;
    Handler pollHandler;
    Handler timeoutHandler;
    final private int pollInterval = 2000;
    ImageView firstIcon;
    TextView firstLabel;
    ImageView secondIcon;
    TextView secondLabel;
    boolean leEnabled = false;
    boolean classicEnabled = false;

    Runnable pollTask = new PollTask(this);

    Runnable timeoutTask = new TimeoutTask(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags are read once at creation and are not refreshed here.
        leEnabled = BleController.instance.isConnected();
        classicEnabled = BleConnection.instance.isConnected();

        pollHandler = new Handler();
        timeoutHandler = new Handler();
        attachMenu(R.layout.activity_device, new LinearLayout(this), ScreenTag.Device);
        deviceItems = new ArrayList<HashMap<String, Object>>();
        ListView listView = (ListView) findViewById(R.id.lv_device);
        deviceAdapter = new DeviceListAdapter(this, this);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new DeviceItemClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on each resume, so devices added or removed on other screens show up
        // on return.
        resetMenuItems();
    }

    @Override
    protected void onPause() {
        // Pending poll and timeout callbacks are removed so none of them run while the screen is
        // paused.
        pollHandler.removeCallbacks(pollTask);
        timeoutHandler.removeCallbacks(timeoutTask);
        super.onPause();
    }

    final void resetMenuItems() {
        deviceItems.clear();
        boolean none = true;
        Iterator<DeviceRecord> devices = ActivityRepository.DeviceStore.getDevices().iterator();
        while (devices.hasNext()) {
            DeviceRecord device = devices.next();
            // Model names are matched exactly, so records with any other model name get no row.
            if (device.getModelName().equals("GoWatch820i")) {
                HashMap<String, Object> deviceItem = new HashMap<String, Object>();
                deviceItem.put("Type", DeviceType.GoWatch820i);
                deviceItem.put("Item", device);
                deviceItems.add(deviceItem);
                none = false;
            }

            if (device.getModelName().equals("GoWatchXPRO")) {
                HashMap<String, Object> deviceItem = new HashMap<String, Object>();
                deviceItem.put("Type", DeviceType.GoWatchXPRO);
                deviceItem.put("Item", device);
                deviceItems.add(deviceItem);
                none = false;
            }

            if (device.getModelName().equals("GoWatch110i")) {
                HashMap<String, Object> deviceItem = new HashMap<String, Object>();
                deviceItem.put("Type", DeviceType.GoWatch110i);
                deviceItem.put("Item", device);
                deviceItems.add(deviceItem);
                none = false;
            }
        }
        // The adapter is expected to render this placeholder row, which carries only a type and no
        // "Item", when no supported device is stored.
        if (none) {
            HashMap<String, Object> deviceItem = new HashMap<String, Object>();
            deviceItem.put("Type", DeviceType.none);
            deviceItems.add(deviceItem);
        }
        deviceAdapter.notifyDataSetChanged();
    }

    public void onAddDeviceClicked(View view) {
        startActivity(new Intent(this, SelectNewDeviceActivity.class));
    }

    final void setFirstStatus(boolean enabled) {
        // The views may not be bound yet, so a status update that arrives early is dropped
        // silently.
        if (firstIcon == null || firstLabel == null) {
            return;
        }
        firstIcon.setImageResource(enabled ? R.drawable.ic_yes : R.drawable.ic_no);
        firstLabel.setText(enabled ? R.string.STRING_M3_1_CONN : R.string.STRING_M3_1_DISCONN);
    }

    final void setSecondStatus(boolean enabled) {
        if (secondIcon == null || secondLabel == null) {
            return;
        }
        secondIcon.setImageResource(enabled ? R.drawable.ic_yes : R.drawable.ic_no);
        secondLabel.setText(enabled ? R.string.STRING_M3_1_CONN : R.string.STRING_M3_1_DISCONN);
    }
}
