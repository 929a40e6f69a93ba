/*
 * Builds exactly 30 alarm slots from the JSON details of a stored device record, together with a
 * pill-reminder flag taken from the firmware version. The constructor reads the record through the
 * database and turns each "alarmClock+N" entry into a CareAlarm. It converts "HH:mm" text to
 * seconds since midnight and switches off one-shot alarms whose time has already passed. A null
 * context, a missing record or a JSON error all end in 30 default slots. toJSONString and fromJSON
 * carry the flag plus one object per slot, and the inner CareAlarm can set the outer flag while it
 * is being restored.
 */
package com.melridor.customizeclass;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

public class AlarmSettings
{
    /**
     * Stays false when there is no device record or when its details fail to parse.
     */
    private boolean supportPillReminder = false;
    private ArrayList<CareAlarm> alarms = null;

    public AlarmSettings(Context context, String melridorDeviceType)
    {
        if(context != null)
        {
            alarms = new ArrayList<>();

            // This is null when nothing is stored for this device type, and that case falls
            // through to the default slots below.
            DeviceRecord dr = MelridorUtils.getDatabase(context).getDeviceInfo(melridorDeviceType);

            if(dr != null)
            {
                try
                {
                    JSONObject json_obj = new JSONObject(dr.getDetails());

                    // Versions are compared as strings, not numbers: "2.01.01" sorts before
                    // "2.01.02" and turns pill reminders off, while every other device type gets
                    // them.
                    if(melridorDeviceType.equalsIgnoreCase("MelriDor_CARE")
                            && json_obj.optString("firmwareVersion").compareTo("2.01.02") < 0)
                    {
                        // Old firmware doesn't support pill reminder
                        supportPillReminder = false;
                    }
                    else
                    {
                        supportPillReminder = true;
                    }

                    // A missing alarms object becomes an empty one, so every slot below takes its
                    // defaults instead of failing.
                    JSONObject alarm_dict = json_obj.optJSONObject("alarms");

                    if(alarm_dict == null)
                    {
                        alarm_dict = new JSONObject();
                    }

                    // Slots are keyed "alarmClock+0" to "alarmClock+29", and an absent entry still
                    // yields a slot, so the list always has 30.
                    for(int i = 0; i < 30; i++)
                    {
                        JSONObject item = alarm_dict.optJSONObject(String.format("alarmClock+%d", i));

                        if(item == null)
                        {
                            item = new JSONObject();
                        }

                        CareAlarm alarm = new CareAlarm();
                        alarm.setEnableAlarm(item.optBoolean("alarmClockOnOff", false));
                        alarm.setCategory(item.optInt("alarmClockCategory", 0));
                        // The stored repeat value is expanded into per-day bytes by
                        // MelridorUtils.toRepeatBits.
                        alarm.setRepeatDays(toRepeatBytes(item.optInt("alarmRepeatDays", 0)));

                        if(alarm.isAlarmOn())
                        {
                            alarm.setReminderTime(parseTimeToSeconds(item.optString("alarmClockTimeStamp", "00:00")));
                        }
                        else
                        {
                            // An absent time defaults to the slot index in minutes: slot 5 gets
                            // "00:05", which parseTimeToSeconds turns into 300.
                            alarm.setReminderTime(parseTimeToSeconds(item.optString("alarmClockTimeStamp", String.format("00:%02d", i))));
                        }

                        alarm.setActive(item.optBoolean("isActive", false));
                        // This must run after setReminderTime, which overwrites enableDate with
                        // the next date the time occurs; this call puts back the stored date, or
                        // 1970-01-01 when none is stored.
                        alarm.setEnableDate(item.optString("alarmEnableDate", "1970-01-01"));

                        // One-shot alarms whose date and time are already past are switched off
                        // before they are added to the list.
                        if(alarm.isAlarmOn() && isAlarmExpired(alarm))
                        {
                            alarm.setEnableAlarm(false); // Alarm is expired
                        }

                        alarms.add(alarm);
                    }
                }
                catch(JSONException e)
                {
                    // Drops any slots built so far, so the block below rebuilds all 30 as
                    // defaults.
                    alarms = null;
                }
            }
            else
            {
                alarms = null;
            }
        }

        // Reached for a null context, a missing record or a JSON error. Each default slot is off,
        // repeats on no day, rings at second 0 and is dated 1970-01-01.
        if(alarms == null)
        {
            alarms = new ArrayList<>();

            for(int i = 0; i < 30; i++)
            {
                CareAlarm alarm = new CareAlarm();
                alarms.add(alarm);
            }
        }
    }

    /**
     * Returns true only for an alarm that is on, repeats on no day, and is dated before today, or
     * is dated today with its time at or before now. Strings in yyyy-MM-dd form sort in date
     * order, so compareTo works as a date comparison. Example: at 14:30, now_ts is (14 * 60 + 30)
     * * 60 = 52200, so a one-shot alarm dated today at 14:00 (50400) counts as expired.
     */
    private boolean isAlarmExpired(CareAlarm alarm)
    {
        boolean ret = false;

        Date now = new Date();
        String today_ts = MelridorUtils.formatDate(now, "yyyy-MM-dd");
        int now_ts = (now.getHours() * 60 + now.getMinutes()) * 60;
        boolean is_repeat = false;

        if(alarm.isAlarmOn())
        {
            // Any non-zero day byte makes the alarm a repeating one, and a repeating alarm is
            // never reported as expired.
            for(byte i : alarm.getRepeatDays())
            {
                if(i != 0)
                {
                    is_repeat = true;
                    break;
                }
            }

            if(is_repeat == false)
            {
                // 非循环闹铃
                if(alarm.getEnableDate().compareTo(today_ts) < 0)
                {
                    ret = true;
                }
                else if(alarm.getEnableDate().compareTo(today_ts) == 0)
                {
                    if(alarm.getReminderTime() <= now_ts)
                    {
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Produces {"supportPillReminder": flag, "alarms": [...]} with one object per slot. A
     * JSONException is swallowed, and whatever was added so far is returned.
     */
    public String toJSONString()
    {
        JSONObject json_obj = new JSONObject();
        try
        {
            json_obj.put("supportPillReminder", supportPillReminder);

            JSONArray json_arr = new JSONArray();
            for(CareAlarm alarm : alarms)
            {
                json_arr.put(alarm.toJSONObject());
            }
            json_obj.put("alarms", json_arr);
        }
        catch(JSONException e)
        {
        }

        return json_obj.toString();
    }

    /**
     * A missing alarms array leaves an empty list, not 30 slots. If an element fails to parse, the
     * flag has already been updated but alarms keeps its previous list.
     */
    public void fromJSON(JSONObject json_obj)
    {
        try
        {
            supportPillReminder = json_obj.optBoolean("supportPillReminder");
            alarms = parseAlarms(json_obj.optJSONArray("alarms"));
        }
        catch(JSONException e)
        {
        }
    }

    /**
     * Each element is read with optString and parsed again, so it may be a JSON object or a string
     * holding one. An element that is not an object throws JSONException.
     */
    public ArrayList<CareAlarm> parseAlarms(JSONArray json_arr) throws JSONException
    {
        ArrayList<CareAlarm> array = new ArrayList<>();

        if(json_arr != null)
        {
            for(int i = 0; i < json_arr.length(); i++)
            {
                CareAlarm alarm = new CareAlarm();
                alarm.fromJSON(new JSONObject(json_arr.optString(i)));
                array.add(alarm);
            }
        }

        return array;
    }

    private byte[] toRepeatBytes(int repeatDays)
    {
        return MelridorUtils.toRepeatBits(repeatDays);
    }

    /**
     * Converts "HH:mm" to seconds since midnight; for example, "06:30" gives (30 + 6 * 60) * 60 =
     * 23400. Any parse failure, including a missing minute part, returns 0.
     */
    private int parseTimeToSeconds(String timeStr)
    {
        int hourInt = 0;

        try
        {
            int hour = Integer.valueOf(timeStr.split(":")[0]);
            hourInt = (Integer.valueOf(timeStr.split(":")[1]) + hour * 60) * 60;
        }
        catch(Exception ex)
        {
        }

        return hourInt;
    }

    public boolean isSupportPillReminder()
    {
        return supportPillReminder;
    }

    public void setSupportPillReminder(boolean supportPillReminder)
    {
        this.supportPillReminder = supportPillReminder;
    }

    public ArrayList<CareAlarm> getAlarms()
    {
        return alarms;
    }

    public void setAlarms(ArrayList<CareAlarm> alarms)
    {
        this.alarms = alarms;
    }

    /**
     * Switches every slot's alarm on or off; a slot still rings only while it is also active.
     */
    public void setEnabled(boolean enabled)
    {
        for(CareAlarm alarm : alarms)
        {
            alarm.setEnableAlarm(enabled);
        }
    }

    /**
     * This is a non-static inner class, so each slot belongs to an AlarmSettings instance and its
     * fromJSON can set the outer supportPillReminder.
     */
    public class CareAlarm
    {
        // 闹钟时间，用 秒 表示，比如 12小时制 6:30  则 值为 6 * 60 * 60 + 30 * 60
        private boolean enableAlarm = false;
        /**
         * One byte per day, seven in all; when every byte is zero the alarm does not repeat.
         */
        private byte[] repeatDays = { 0, 0, 0, 0, 0, 0, 0 };
        private int reminderTime = 0;
        private String enableDate = "1970-01-01";
        private int category = 0;
        private boolean isActive = false;

        public JSONObject toJSONObject()
        {
            JSONObject json_obj = new JSONObject();
            try
            {
                json_obj.put("enableAlarm", enableAlarm);
                // Day bytes are written as UTF-8 text, and fromJSON turns them back with the same
                // charset; values from 0 to 127 come back unchanged.
                json_obj.put("repeatDays", new String(repeatDays, Charset.forName("UTF-8")));
                json_obj.put("reminderTime", reminderTime);
                json_obj.put("enableDate", enableDate);
                json_obj.put("category", category);
                json_obj.put("isActive", isActive);
            }
            catch(JSONException e)
            {
            }

            return json_obj;
        }

        public void fromJSON(JSONObject json_obj)
        {
            // Alarm entries written by toJSONObject carry no pill reminder flag
            if(json_obj.has("supportPillReminder"))
            {
                supportPillReminder = json_obj.optBoolean("supportPillReminder");
            }
            enableAlarm = json_obj.optBoolean("enableAlarm");
            repeatDays = json_obj.optString("repeatDays").getBytes(Charset.forName("UTF-8"));
            reminderTime = json_obj.optInt("reminderTime");
            enableDate = json_obj.optString("enableDate");
            category = json_obj.optInt("category");
            isActive = json_obj.optBoolean("isActive");
        }

        /**
         * True only when the slot is both active and enabled.
         */
        public boolean isAlarmOn()
        {
            if(isActive)
            {
                return enableAlarm;
            }

            return isActive;
        }

        public void setEnableAlarm(boolean enableAlarm)
        {
            this.enableAlarm = enableAlarm;
        }

        public byte[] getRepeatDays()
        {
            return repeatDays;
        }

        public void setRepeatDays(byte[] repeatDays)
        {
            this.repeatDays = repeatDays;
        }

        public int getReminderTime()
        {
            return reminderTime;
        }

        /**
         * Also sets enableDate to the next day the time occurs: today if the time is still ahead,
         * otherwise tomorrow. Example: 23400 gives 6:30, so a call made at 08:00 dates the alarm
         * tomorrow. Leftover seconds below a whole minute are ignored in this check.
         */
        public void setReminderTime(int reminderTime)
        {
            int hour = reminderTime / 3600;
            int minute = (reminderTime % 3600) / 60;

            Calendar c_now = Calendar.getInstance();
            long now_millis = c_now.getTimeInMillis();
            c_now.set(Calendar.HOUR_OF_DAY, hour);
            c_now.set(Calendar.MINUTE, minute);
            c_now.set(Calendar.SECOND, 0);
            long h_millis = c_now.getTimeInMillis();

            if(now_millis > h_millis)
            {
                // Adds 24 hours to the current instant only to move to the next calendar date.
                now_millis += 86400000;
            }

            Date date = new Date(now_millis);

            enableDate = MelridorUtils.formatDate(date, "yyyy-MM-dd");
            this.reminderTime = reminderTime;
        }

        public void setEnableDate(String enableDate)
        {
            this.enableDate = enableDate;
        }

        public String getEnableDate()
        {
            return enableDate;
        }

        public int getCategory()
        {
            return category;
        }

        public void setCategory(int category)
        {
            this.category = category;
        }

        public boolean isActive()
        {
            return isActive;
        }

        public void setActive(boolean active)
        {
            isActive = active;
        }
    }
}
