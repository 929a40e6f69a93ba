/*
 * Edits one watch alarm, either a new one or the entry at the ClockIndex extra. The result goes
 * both to the device's alarm settings and to the cached JSON in the local device record. initView
 * loads the alarm into a 24-hour time picker and two labels, the category and repeat screens
 * return their choices through onActivityResult, and the save button copies the picker, category
 * and repeat days back into the alarm. RESULT_OK is set only after a save; when no slot is free
 * for a new alarm, the screen stays open.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.AlarmSettings;
import com.melridor.customizeclass.CareSettings;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.R;
import com.melridor.ui.util.Loading;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AddClockActivity extends AppCompatActivity {

    /**
     * Seven repeat flags, all on by default, replaced by the edited alarm's days in initView and
     * by the repeat screen's result.
     */
    private byte[] selectedWeek = new byte[]{1, 1, 1, 1, 1, 1, 1};
    /**
     * Index into typeNames, kept in step with the category label.
     */
    private int clockType = 0;
    private int hour = 12;
    private int minute = 0;
    /**
     * -1 means a new alarm; any other value indexes the device's alarm list.
     */
    private int clockIndex;
    private String[] typeNames;
    /**
     * Both codes serve as switch case labels in onActivityResult, so they must stay compile-time
     * constants.
     */
    final int requestTypeCode = 1567;
    final int requestRepeatCode = 1568;
    private TextView getUpText;
    private TextView repeatText;
    private DeviceContract.DeviceModel device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_clock);
        device = MelridorUtils.parseDeviceType(getIntent().getStringExtra("DeviceName"), false);
        clockIndex = getIntent().getIntExtra("ClockIndex", -1);

        // Order follows the category numbers, so category 0 is Get Up and 6 is Other; a category
        // outside 0 to 6 would be out of range here and in onActivityResult.
        typeNames = new String[] {
                getString(R.string.String_Type_Get_Up),
                getString(R.string.String_Type_Sleep),
                getString(R.string.String_Type_Meeting),
                getString(R.string.String_Type_Training),
                getString(R.string.String_Type_Dating),
                getString(R.string.String_Type_Party),
                getString(R.string.String_Type_Other)
        };

        initView();
    }

    public void initView() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.String_Watch_Alarm_Tips));

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getUpText = (TextView) findViewById(R.id.txt_getup);
        repeatText = (TextView)findViewById(R.id.txt_re);
        TextView txt_save = (TextView)findViewById(R.id.ok);
        final TimePicker timePicker = (TimePicker)findViewById(R.id.timepicker);
        timePicker.setIs24HourView(true);
        final CareSettings careSettings = new CareSettings(this, device);
        final AlarmSettings.CareAlarm editedAlarm;

        if (clockIndex == -1) {
            Calendar calendar = Calendar.getInstance();
            // A new alarm starts one minute from now; Calendar rolls over, so 23:59 becomes 00:00.
            calendar.add(Calendar.MINUTE,1);
            editedAlarm = careSettings.getNotificationSettings().new CareAlarm();
            // Reminder time is seconds after midnight: 08:30 gives (8*60+30)*60 = 30600.
            editedAlarm.setReminderTime((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))*60);
            editedAlarm.setActive(true);
            editedAlarm.setEnableAlarm(true);
        } else {
            editedAlarm = (AlarmSettings.CareAlarm) careSettings.getNotificationSettings().getAlarms().get(clockIndex);
        }

        if (editedAlarm.getReminderTime() == 0) {
            timePicker.setCurrentHour(0);
            timePicker.setCurrentMinute(0);
        } else {
            // Splits the seconds back, so 30600 gives hour 8 and minute 30; zero is handled above
            // and shows midnight.
            timePicker.setCurrentHour(editedAlarm.getReminderTime() / 3600);
            timePicker.setCurrentMinute((editedAlarm.getReminderTime() % 3600) / 60);
        }
        clockType = editedAlarm.getCategory();
        getUpText.setText(typeNames[clockType]);
        selectedWeek = editedAlarm.getRepeatDays();
        repeatText.setText(MelridorUtils.getRepeatDaysText(this, selectedWeek));
        txt_save.setText(this.getText(R.string.String_Save));
        txt_save.setTextSize(18f);
        txt_save.setTextColor(Color.WHITE);
        txt_save.setVisibility(View.VISIBLE);

        txt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();
                editedAlarm.setCategory(clockType);
                editedAlarm.setRepeatDays(selectedWeek);
                // Same encoding as for a new alarm; seconds from the picker are always zero.
                int reminderTime = (hour*60 + minute)*60;
                editedAlarm.setReminderTime(reminderTime);
                editedAlarm.setEnableDate(MelridorUtils.getEnableDate(reminderTime));
                ArrayList<AlarmSettings.CareAlarm> alarms = careSettings.getNotificationSettings().getAlarms();
                // Only the first legacyLimit slots are searched and cached, so the alarm list must
                // hold at least that many entries.
                int legacyLimit = MelridorUtils.getAlarmCount(device, AddClockActivity.this);

                if (clockIndex == -1) {
                    // A new alarm takes the first inactive slot; active slots are never
                    // overwritten.
                    for (int i = 0; i < legacyLimit; i++) {
                        if (!alarms.get(i).isActive()) {
                            alarms.set(i, editedAlarm);
                            break;
                        }
                    }

                    // No free slot means the alarm never entered the list, so the click returns
                    // without saving, setting a result or finishing.
                    if (alarms.indexOf(editedAlarm) == -1) {
                        Loading.hide();
                        return;
                    }
                } else {
                    alarms.set(clockIndex, editedAlarm);
                }

                // The changed list is put back and the whole notification settings object is
                // passed to setNotificationSettings.
                careSettings.getNotificationSettings().setAlarms(alarms);
                careSettings.setNotificationSettings(careSettings.getNotificationSettings());

                try {
                    //cache data
                    DeviceRecord deviceRecord = MelridorUtils.getDatabase(AddClockActivity.this).getDeviceInfo(MelridorUtils.getDeviceTypeName(device));
                    // With no stored record for this device type the cache step is skipped, but
                    // the save still finishes with RESULT_OK.
                    if (deviceRecord != null) {
                        JSONObject deviceCache = new JSONObject(deviceRecord.getDetails());

                        for (int i = 0; i < legacyLimit; i++) {
                            // save alarm
                            AlarmSettings.CareAlarm alarm = (AlarmSettings.CareAlarm) careSettings.getNotificationSettings().getAlarms().get(i);

                            JSONObject alarmsJson = deviceCache.optJSONObject("alarms");
                            if (alarmsJson == null) {
                                alarmsJson = new JSONObject();
                            }
                            String alarmKey = String.format("alarmClock+%d", i);
                            // An existing entry is reused, so keys this code does not set stay in
                            // the cache.
                            JSONObject alarmObject = alarmsJson.optJSONObject(alarmKey);
                            if (alarmObject == null) {
                                alarmObject = new JSONObject();
                            }

                            alarmObject.put("alarmClockOnOff", alarm.isAlarmOn());
                            alarmObject.put("alarmEnableDate", alarm.getEnableDate());
                            // The category is cached only when pill reminders are supported;
                            // otherwise 0 is written.
                            alarmObject.put("alarmClockCategory", careSettings.getNotificationSettings().isSupportPillReminder() ? alarm.getCategory() : 0);
                            alarmObject.put("alarmRepeatDays", MelridorUtils.fromRepeatBits(alarm.getRepeatDays()));
                            alarmObject.put("alarmClockTimeStamp", MelridorUtils.formatSecondsAsHourMinute(alarm.getReminderTime()));
                            alarmObject.put("isActive", alarm.isActive());

                            alarmsJson.put(alarmKey, alarmObject);
                            deviceCache.put("alarms", alarmsJson);
                        }

                        deviceRecord.setDetails(deviceCache.toString());
                        MelridorUtils.getDatabase(AddClockActivity.this).saveDeviceInfo(deviceRecord, deviceRecord.getMacAddress());
                    }
                } catch (JSONException e) {
                    // Bad cached JSON is only logged; the settings above are already set and the
                    // result is still RESULT_OK.
                    e.printStackTrace();
                }

                setResult(RESULT_OK);

                finish();
            }
        });
    }

    public void onCategory(View v) {
        startActivityForResult(new Intent(this, ClockTypeSetActivity.class), requestTypeCode);
    }

    public void onRepeat(View v) {
        // The current flags are sent, so the repeat screen opens on the alarm's present days.
        startActivityForResult(new Intent(this, ClockRepeatDaySetActivity.class).putExtra("SelectWeek", selectedWeek), requestRepeatCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result leaves both the category and the repeat days unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case requestTypeCode:
                    // Defaults to category 0 when the extra is missing.
                    clockType = data.getIntExtra("type", 0);
                    getUpText.setText(typeNames[clockType]);
                    break;
                case requestRepeatCode:
                    selectedWeek = data.getByteArrayExtra("SelectWeek");
                    repeatText.setText(MelridorUtils.getRepeatDaysText(this, selectedWeek));
                    break;
            }
        }
    }
}
