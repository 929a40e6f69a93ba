/*
 * Lists the stored watches and keeps the connection status of two of them current while the screen
 * is visible. onResume rebuilds deviceItems from the device store and starts a poll loop. In that
 * loop, PollTask reads the two controllers' connection state into leEnabled and classicEnabled,
 * paints the X-PRO and 110i rows, and schedules TimeoutTask, which posts PollTask again, so the
 * state is read once per pollInterval. onPause removes both tasks, which ends the loop.
 * DeviceListAdapter renders deviceItems and hands the status views of the linked rows back to the
 * activity, and DeviceItemClickListener opens the screen for the tapped row's type.
 */
package com.melridor.run.general.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.ble.BleConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceActivity extends MenuActivity {
    /**
     * Each entry maps "Type" to a DeviceType and, for stored watches, "Item" to the record; the
     * none entry has no "Item".
     */
    ArrayList<HashMap<String, Object>> deviceItems;
    private DeviceListAdapter deviceAdapter;
    Handler pollHandler;
    Handler timeoutHandler;
    /**
     * Delay in milliseconds between polls, used when PollTask schedules TimeoutTask.
     */
    final private int pollInterval = 2000;
    /**
     * Views of the most recently built X-PRO and 110i rows, set by the adapter; they stay null
     * until such a row is drawn.
     */
    ImageView firstIcon;
    TextView firstLabel;
    ImageView secondIcon;
    TextView secondLabel;
    /**
     * leEnabled paints the X-PRO row and classicEnabled the 110i row; both are rewritten on every
     * poll.
     */
    boolean leEnabled = false;
    boolean classicEnabled = false;

    Runnable pollTask = new PollTask(this);

    Runnable timeoutTask = new TimeoutTask(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags are read once at creation; the poll refreshes them while the screen is shown.
        leEnabled = BleController.instance.isConnected();
        classicEnabled = BleConnection.instance.isConnected();

        // Both handlers are created on the UI thread, so the poll tasks and the view updates they
        // make run there.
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
        // The list is rebuilt on every resume, so records added or removed on other screens, such
        // as a removal on the 820i detail screen, show on return.
        resetMenuItems();
        // Starts the poll loop; the first status read happens right away and later ones every
        // pollInterval.
        pollHandler.post(pollTask);
    }

    @Override
    protected void onPause() {
        // Both tasks must be removed: a pending TimeoutTask would otherwise post PollTask again
        // and restart the loop while the screen is paused.
        pollHandler.removeCallbacks(pollTask);
        timeoutHandler.removeCallbacks(timeoutTask);
        super.onPause();
    }

    final void resetMenuItems() {
        deviceItems.clear();
        // Stays true only if no record matches one of the three models, and then a single none row
        // is added. Example: a store with an 820i and a 110i gives two rows; a store with only
        // other models gives one none row.
        boolean none = true;
        Iterator<DeviceRecord> devices = ActivityRepository.DeviceStore.getDeviceInfos().iterator();
        while (devices.hasNext()) {
            DeviceRecord device = devices.next();
            // Separate checks on exact model strings; each record matches at most one, and
            // unmatched models get no row.
            if (device.getModel().equals("GoWatch820i")) {
                HashMap<String, Object> deviceItem = new HashMap<String, Object>();
                deviceItem.put("Type", DeviceType.GoWatch820i);
                deviceItem.put("Item", device);
                deviceItems.add(deviceItem);
                none = false;
            }

            if (device.getModel().equals("GoWatchXPRO")) {
                HashMap<String, Object> deviceItem = new HashMap<String, Object>();
                deviceItem.put("Type", DeviceType.GoWatchXPRO);
                deviceItem.put("Item", device);
                deviceItems.add(deviceItem);
                none = false;
            }

            if (device.getModel().equals("GoWatch110i")) {
                HashMap<String, Object> deviceItem = new HashMap<String, Object>();
                deviceItem.put("Type", DeviceType.GoWatch110i);
                deviceItem.put("Item", device);
                deviceItems.add(deviceItem);
                none = false;
            }
        }
        if (none) {
            HashMap<String, Object> deviceItem = new HashMap<String, Object>();
            deviceItem.put("Type", DeviceType.none);
            deviceItems.add(deviceItem);
        }
        // The list view redraws, which calls getView again and re-links the status views.
        deviceAdapter.notifyDataSetChanged();
    }

    public void onAddDeviceClicked(View view) {
        startActivity(new Intent(this, SelectNewDeviceActivity.class));
    }

    /**
     * The null check covers the time before an X-PRO row has been drawn, or when there is none; a
     * poll then changes only the flag.
     */
    final void setFirstStatus(boolean enabled) {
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

    /**
     * The stored watches, one row each with its name; the X-PRO row (the first link) and the 110i
     * row (the second link) also show their link status. The none row asks for a first watch.
     */
    static final class DeviceListAdapter extends BaseAdapter {
        private final Context context;
        private final DeviceActivity activity;

        DeviceListAdapter(Context context, DeviceActivity activity) {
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
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // The recycled row is ignored and a new one inflated on every call. For X-PRO and 110i
            // rows the fresh views replace the ones the poll writes to, so with two rows of one
            // model only the last one drawn gets updates.
            row = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
            TextView name = (TextView) row.findViewById(R.id.tv_device_item_name);
            ImageView icon = (ImageView) row.findViewById(R.id.img_device_item_status);
            TextView label = (TextView) row.findViewById(R.id.tv_device_item_status);
            DeviceType type = (DeviceType) activity.deviceItems.get(position).get("Type");
            switch (type) {
                case GoWatch820i:
                    name.setText(R.string.STRING_M3_1_820i);
                    // The 820i row and the none row hide the status icon and label.
                    icon.setVisibility(View.GONE);
                    label.setVisibility(View.GONE);
                    break;
                case GoWatchXPRO:
                    name.setText(R.string.STRING_M3_1_XPRO);
                    activity.firstIcon = icon;
                    activity.firstLabel = label;
                    // The row shows the last polled value at once instead of waiting for the next
                    // poll.
                    activity.setFirstStatus(activity.leEnabled);
                    break;
                case GoWatch110i:
                    name.setText(R.string.STRING_M3_1_110i);
                    activity.secondIcon = icon;
                    activity.secondLabel = label;
                    activity.setSecondStatus(activity.classicEnabled);
                    break;
                default:
                    name.setText(R.string.STRING_M3_1_NONE);
                    icon.setVisibility(View.GONE);
                    label.setVisibility(View.GONE);
                    break;
            }
            return row;
        }
    }

    /** A watch's row opens its detail screen; the none row recommends a watch to add. */
    static final class DeviceItemClickListener implements AdapterView.OnItemClickListener {
        private final DeviceActivity activity;

        DeviceItemClickListener(DeviceActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch ((DeviceType) activity.deviceItems.get(position).get("Type")) {
                case GoWatch820i:
                    activity.startActivity(new Intent(activity, Device820iDetailActivity.class));
                    break;
                case GoWatchXPRO:
                    activity.startActivity(new Intent(activity, DeviceX_ProDetailActivity.class));
                    break;
                case GoWatch110i:
                    activity.startActivity(new Intent(activity, Device110iDetailActivity.class));
                    break;
                default:
                    activity.startActivity(new Intent(activity, NewDeviceRecommendActivity.class));
                    break;
            }
        }
    }

    /** Reads both links' state into the rows, and comes again after the poll interval. */
    static final class PollTask implements Runnable {
        private final DeviceActivity activity;

        PollTask(DeviceActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.leEnabled = BleController.instance.isConnected();
            activity.classicEnabled = BleConnection.instance.isConnected();
            activity.setFirstStatus(activity.leEnabled);
            activity.setSecondStatus(activity.classicEnabled);
            // The next poll is scheduled through TimeoutTask on the second handler rather than by
            // posting itself, which is why onPause must cancel both tasks.
            activity.timeoutHandler.postDelayed(activity.timeoutTask, activity.pollInterval);
        }
    }

    /** The poll interval is over: the next poll. */
    static final class TimeoutTask implements Runnable {
        private final DeviceActivity activity;

        TimeoutTask(DeviceActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.pollHandler.post(activity.pollTask);
        }
    }
}
