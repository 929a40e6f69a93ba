/*
 * Shows a device's alarm slots as a swipeable list and lets the user add, edit, delete and switch
 * them on or off. Alarm data is read from and written to CareSettings for the parsed device model.
 * Any change also goes into the device's stored JSON record. refreshList rebuilds the visible
 * list, and its row-to-slot map, from CareSettings after every change. Adding and editing open
 * AddClockActivity with a slot index and reload the list when it returns OK. Leaving the screen
 * syncs the settings through BandSyncController and finishes only once that sync reports success
 * or an error.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melridor.ble.callback.BleCallbacks;
import com.melridor.sync.BandSyncController;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.AlarmSettings;
import com.melridor.customizeclass.AlarmSettings.CareAlarm;
import com.melridor.customizeclass.CareSettings;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockActivity extends BaseTitleActivity implements View.OnClickListener {

    /**
     * Active alarms in slot order, holding only the alarms currently shown. refreshList clears and
     * refills it, and the adapter reads it directly.
     */
    private ArrayList<CareAlarm> alarms;
    private SwipeMenuListView listView;
    private SwipeMenuCreator swipeMenuCreator;
    private AlarmAdapter alarmAdapter;
    private TextView tipView;
    private ImageView deleteButton, addButton;
    /**
     * Used by both add and edit launches, so onActivityResult treats both the same way.
     */
    private final int alarmRequestCode = 1567;
    private DeviceContract.DeviceModel deviceInfo;
    /**
     * Number of alarm slots the device supports. It bounds the loops in refreshList and in the
     * JSON write-back of updateAlarm.
     */
    private int alarmCount;
    /**
     * Maps each list row to its slot index in the stored alarm list. For example, if slots 0 and 2
     * are active, it becomes {0, 2, ...} and row 1 edits slot 2.
     */
    private int alarmPositions[];
    private String typeNames[];
    private BandSyncController settingsSaver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock);
        setTitle(getString(R.string.String_Watch_Alarm_Tips));
        // The order must match the alarm category numbers, because the adapter indexes this array
        // with getCategory(). ClockTypeSetActivity returns its list position in this same order.
        typeNames = new String[]{
                getString(R.string.String_Type_Get_Up),
                getString(R.string.String_Type_Sleep),
                getString(R.string.String_Type_Meeting),
                getString(R.string.String_Type_Training),
                getString(R.string.String_Type_Dating),
                getString(R.string.String_Type_Party),
                getString(R.string.String_Type_Other)
        };
        // Everything below depends on this model: the settings store, the sync controller and the
        // slot count all take it.
        deviceInfo = MelridorUtils.parseDeviceType(getIntent().getStringExtra("DeviceName"), false);
        settingsSaver = new BandSyncController(this, deviceInfo);
        alarmCount = MelridorUtils.getAlarmCount(deviceInfo, this);
        alarmPositions = new int[alarmCount];
        initView();
    }

    private void initView() {
        //right title bar
        addButton = new ImageView(this);
        deleteButton = new ImageView(this);
        // onClick tells the two title-bar buttons apart only by these tags.
        addButton.setTag("add");
        deleteButton.setTag("delete");
        addButton.setImageResource(R.drawable.connectcarex_btn_plus);
        deleteButton.setImageResource(R.drawable.connectcarex_btn_reduce);
        addButton.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        deleteButton.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        addViewRight(addButton);
        addViewRight(deleteButton);
        addButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tipView = findViewById(R.id.tip);
        listView = findViewById(R.id.listview);

        alarms = new ArrayList<>();
        alarmAdapter = new AlarmAdapter();
        listView.setAdapter(alarmAdapter);
        // Each row gets a single delete item. Its index is not checked in the click listener
        // below.
        swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(ClockActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(AppUtils.dpToPx(ClockActivity.this, 90.0F));
                deleteItem.setTitle(getString(R.string.String_Medicine_Setting_Delete_Item));
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };

        listView.setMenuCreator(swipeMenuCreator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Deactivates and disables the alarm at this visible row, which removes it from
                // the list on the refresh that follows.
                updateAlarm(false, false, position);
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the row to its storage slot through alarmPositions, so AddClockActivity
                // edits the right alarm even when inactive slots come before it.
                startActivityForResult(new Intent(ClockActivity.this, AddClockActivity.class)
                        .putExtra("DeviceName", MelridorUtils.getDeviceTypeName(deviceInfo))
                        .putExtra("ClockIndex", alarmPositions[position])
                        , alarmRequestCode);
            }
        });
        refreshList();
    }

    /**
     * Finds the pos-th active alarm, counted the same way refreshList builds rows, and sets its
     * active and enabled flags. It saves CareSettings, then mirrors the first alarmCount slots
     * into the device record's "alarms" JSON. Finally it reloads the list. The swipe delete passes
     * (false, false) and the checkbox passes (true, checked).
     */
    private void updateAlarm(boolean isChecked, boolean isOpen, int pos) {
        CareSettings settings = new CareSettings(this, deviceInfo);
        AlarmSettings notificationSettings = settings.getNotificationSettings();
        ArrayList<CareAlarm> alarms = notificationSettings.getAlarms();
        // Starts at -1 so the first active alarm found brings it to row 0.
        int index = -1;

        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i).isActive()) {
                index += 1;
                if (index == pos) {
                    alarms.get(i).setActive(isChecked);
                    alarms.get(i).setEnableAlarm(isOpen);
                    if (isOpen) {
                        // Only switching an alarm on recomputes its enable date from the reminder
                        // time. Switching it off keeps the old date.
                        alarms.get(i).setEnableDate(MelridorUtils.getEnableDate(alarms.get(i).getReminderTime()));
                    }
                }
            }
        }
        notificationSettings.setAlarms(alarms);
        // CareSettings is saved before the JSON mirror, so the list refresh reflects the change
        // even when no record exists or the JSON fails.
        settings.setNotificationSettings(notificationSettings);

        try {
            DeviceRecord record = MelridorUtils.getDatabase(this).getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceInfo));
            if (record != null) {
                JSONObject devObject = new JSONObject(record.getDetails());
                // Rewrites every slot, not only the changed one. Existing sub-objects are reused,
                // so other keys already stored under each alarm are kept.
                for (int i = 0; i < alarmCount; i++) {
                    CareAlarm alarm = notificationSettings.getAlarms().get(i);
                    JSONObject alarmsObject = devObject.optJSONObject("alarms");

                    if (alarmsObject == null) {
                        alarmsObject = new JSONObject();
                    }
                    // Slot keys look like "alarmClock+0" and "alarmClock+1" inside the "alarms"
                    // object.
                    String key = String.format("alarmClock+%d", i);
                    JSONObject alarmObject = alarmsObject.optJSONObject(key);
                    if (alarmObject == null) {
                        alarmObject = new JSONObject();
                    }
                    alarmObject.put("alarmClockOnOff", alarm.isAlarmOn());
                    alarmObject.put("alarmEnableDate", alarm.getEnableDate());
                    // Writes the category only when the settings support pill reminders, and 0
                    // otherwise.
                    alarmObject.put("alarmClockCategory", notificationSettings.isSupportPillReminder() ? alarm.getCategory() : 0);
                    alarmObject.put("alarmRepeatDays", MelridorUtils.fromRepeatBits(alarm.getRepeatDays()));
                    alarmObject.put("alarmClockTimeStamp", MelridorUtils.formatSecondsAsHourMinute(alarm.getReminderTime()));
                    alarmObject.put("isActive", alarm.isActive());
                    alarmsObject.put(key, alarmObject);
                    devObject.put("alarms", alarmsObject);
                }
                record.setDetails(devObject.toString());
                // The record is saved under its own MAC address.
                MelridorUtils.getDatabase(this).saveDeviceInfo(record, record.getMacAddress());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        refreshList();
    }

    /**
     * Rebuilds the row list and alarmPositions from the first alarmCount stored alarms, then
     * updates the empty tip and the title buttons.
     */
    private void refreshList() {
        CareSettings settings = new CareSettings(this, deviceInfo);
        List<CareAlarm> alarms = settings.getNotificationSettings().getAlarms();
        // Replaced on each refresh, so stale row mappings from the previous list do not survive.
        alarmPositions = new int[alarmCount];
        this.alarms.clear();

        for (int j = 0; j < alarmCount; j++) {
            if (alarms.get(j).isActive()) {
                alarmPositions[this.alarms.size()] = j;
                this.alarms.add(alarms.get(j));
            }
        }
        alarmAdapter.notifyDataSetChanged();
        tipView.setVisibility(this.alarms.size() == 0 ? View.VISIBLE : View.GONE);

        // With no alarms, the delete button is hidden and adding stays enabled.
        if (this.alarms.size() == 0) {
            tipView.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            addButton.setImageAlpha(255);
            addButton.setClickable(true);
        } else {
            tipView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);

            // Once every slot is active, the add button is dimmed to alpha 48 and made
            // unclickable, because there is no free slot left.
            if (this.alarms.size() < alarmCount) {
                addButton.setImageAlpha(255);
                addButton.setClickable(true);
            } else {
                addButton.setImageAlpha(48);
                addButton.setClickable(false);
            }
        }
    }

    private int dpToPx(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }


    @Override
    public void onClick(View v) {
        // ClockIndex -1 is passed instead of a slot index when adding. The delete button does not
        // delete anything; it opens the swipe menu on each row, so the user taps the delete item
        // per row.
        if (v.getTag().equals("add")) {

            startActivityForResult(new Intent(this, AddClockActivity.class)
                    .putExtra("DeviceName", MelridorUtils.getDeviceTypeName(deviceInfo))
                    .putExtra("ClockIndex", -1), alarmRequestCode);
        } else if (v.getTag().equals("delete") && listView != null) {
            for (int i = 0; i < listView.getCount(); i++) {
                listView.smoothOpenMenu(i);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. A cancelled child leaves the list as it is.
        if (requestCode == alarmRequestCode && resultCode == -1) {
            refreshList();
        }
    }

    /**
     * Back does not call super. The activity finishes only from the sync callbacks, and the
     * loading overlay stays up until one of them runs.
     */
    @Override
    public void onBackPressed() {
        Loading.show(this, false);

        CareSettings settings = new CareSettings(this, deviceInfo);
        // The fields below are taken from a no-argument CareSettings instead of the stored ones
        // before saving.
        CareSettings firstSettings = new CareSettings();
        settings.setGender(firstSettings.getGender());
        settings.setAge(firstSettings.getAge());
        settings.setUnitType(firstSettings.getUnitType());
        settings.setTimeFormat(firstSettings.getTimeFormat());
        settings.setHeight(firstSettings.getHeight());
        settings.setWeight(firstSettings.getWeight());
        settings.setStepGoal(firstSettings.getStepGoal());
        settings.setNotification(firstSettings.getNotification());
        settings.setHeartRate(firstSettings.getHeartRate());
        settings.setBloodPressure(firstSettings.getBloodPressure());

        // onQuery forwards progress text to the overlay. Both success and error close the screen,
        // and the error case also shows a toast.
        settingsSaver.startSync(settings, new BleCallbacks.StatusCallback() {
            @Override
            public void onSuccess() {
                Loading.hide();
                finish();
            }

            @Override
            public void onQuery(String response) {
                Loading.setStatus(response);
            }

            @Override
            public void onError(int code, String msg) {
                Loading.hide();
                AppUtils.showErrorToast(code, msg);
                finish();
            }
        });
    }

    /**
     * Binds the alarms field directly, so refreshList must call notifyDataSetChanged after each
     * change.
     */
    private class AlarmAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return alarms.size();
        }

        @Override
        public Object getItem(int i) {
            return alarms.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches the child views only for new rows. Recycled rows reuse the
            // holder kept in the view's tag.
            if (view == null) {
                view = View.inflate(ClockActivity.this, R.layout.listview_style_activity_clock, null);
                holder = new ViewHolder();
                holder.timeText = view.findViewById(R.id.time);
                holder.typeText = view.findViewById(R.id.type_re);
                holder.checkBox = view.findViewById(R.id.checkbox);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            CareAlarm alarm = alarms.get(position);
            String timeString = AppUtils.formatDuration(alarm.getReminderTime(), false);
            Integer.parseInt(timeString.split(":")[0]);
            holder.timeText.setText(timeString);
            byte[] week = alarm.getRepeatDays();
            String weekName = MelridorUtils.getRepeatDaysText(ClockActivity.this, week);
            // Assumes the category is between 0 and 6. Any other value throws an index error.
            holder.typeText.setText(typeNames[alarm.getCategory()] + ", " + weekName);
            holder.checkBox.setChecked(alarm.isAlarmOn());

            // The listener is set again on every bind, so a recycled row always acts on its
            // current position and not the one it was first built for.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateAlarm(true, holder.checkBox.isChecked(), position);
                }
            });
            return view;
        }

        private class ViewHolder {
            TextView timeText, typeText;
            CheckBox checkBox;
        }
    }
}
