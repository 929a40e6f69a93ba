/*
 * Reads one device's do-not-disturb settings from its stored record and exposes them through plain
 * getters and setters. The constructor parses the record's details as JSON and takes the
 * "doNotDisturb" object. It fills each field from that object, using a per-key default when a key
 * is missing, and falls back to fixed defaults when loading fails.
 */
package com.melridor.customizeclass;

import android.content.Context;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

import org.json.JSONObject;

public class DndSettings {
    private boolean dndEnabled;
    /**
     * Per-day repeat markers; the getter hands out this array itself, so a caller's edits change
     * this object.
     */
    private byte[] repeatDays;
    private short startTime;
    private short endTime;

    public DndSettings(Context context, String deviceAddress) {
        // Set only after all four fields are read, so a failure partway through still ends with
        // the full set of defaults below.
        boolean loadSettingFromDatabaseSuccess = false;

        if (context != null) {
            DeviceRecord deviceRecord = MelridorUtils.getDatabase(context).getDeviceInfo(deviceAddress);

            if (deviceRecord != null) {
                try {
                    JSONObject obj = new JSONObject(deviceRecord.getDetails());
                    obj = obj.optJSONObject("doNotDisturb");

                    // A missing object becomes an empty one, so every key takes its default.
                    if (obj == null) {
                        obj = new JSONObject();
                    }

                    this.dndEnabled = obj.optBoolean("dndOnOff", true);
                    this.repeatDays = MelridorUtils.toRepeatBits(obj.optInt("dndRepeatDays", 127));
                    this.startTime = MelridorUtils.parseDurationMinutes(obj.optString("dndStartTimeStamp", "22:00"));
                    this.endTime = MelridorUtils.parseDurationMinutes(obj.optString("dndEndTimeStamp", "07:00"));

                    loadSettingFromDatabaseSuccess = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Reached on a null context, no record for the address, or any exception while parsing.
        // 1320 and 420 equal 22×60 and 7×60, matching the "22:00" and "07:00" fallbacks. The seven
        // ones match the 127 default, whose seven low bits are set.
        if (!loadSettingFromDatabaseSuccess) {
            this.dndEnabled = true;
            this.repeatDays = new byte[] {1, 1, 1, 1, 1, 1, 1};
            this.startTime = 1320;
            this.endTime = 420;
        }
    }

    public boolean isDndEnabled() {
        return dndEnabled;
    }

    public void setDndEnabled(boolean dndEnabled) {
        this.dndEnabled = dndEnabled;
    }

    public byte[] getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(byte[] repeatDays) {
        this.repeatDays = repeatDays;
    }

    public short getStartTime() {
        return startTime;
    }

    public void setStartTime(short startTime) {
        this.startTime = startTime;
    }

    public short getEndTime() {
        return endTime;
    }

    public void setEndTime(short endTime) {
        this.endTime = endTime;
    }
}
