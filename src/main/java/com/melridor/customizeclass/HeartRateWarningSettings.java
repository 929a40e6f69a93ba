/*
 * Reads one device's heart-rate warning settings from its stored record's JSON details under
 * "HRWarning" and exposes them through getters and setters, defaulting to disabled with limits 100
 * and 60.
 */
package com.melridor.customizeclass;

import android.content.Context;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

import org.json.JSONObject;

public class HeartRateWarningSettings {
    private boolean hrWarningEnabled;
    private int maxHeartRate;
    private int minHeartRate;

    public HeartRateWarningSettings(Context context, String deviceAddress) {
        // Set only after all three values are read, so a failure partway through leaves the
        // defaults below to overwrite every field.
        boolean loadSettingFromDatabaseSuccess = false;

        if (context != null) {
            DeviceRecord deviceRecord = MelridorUtils.getDatabase(context).getDeviceInfo(deviceAddress);

            if (deviceRecord != null) {
                try {
                    JSONObject obj = new JSONObject(deviceRecord.getDetails());
                    obj = obj.optJSONObject("HRWarning");

                    // An absent object becomes empty, so each key falls back to its own default.
                    if (obj == null) {
                        obj = new JSONObject();
                    }

                    this.hrWarningEnabled = obj.optBoolean("enableHRWarning", false);
                    this.maxHeartRate = obj.optInt("maxHRLimit", 100);
                    this.minHeartRate =  obj.optInt("minHRLimit", 60);

                    loadSettingFromDatabaseSuccess = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Reached on a null context, no record for the address, or any exception while parsing;
        // the values match the per-key defaults above.
        if (!loadSettingFromDatabaseSuccess) {
            this.hrWarningEnabled = false;
            this.maxHeartRate = 100;
            this.minHeartRate = 60;
        }
    }

    public boolean isHrWarningEnabled() {
        return hrWarningEnabled;
    }

    public void setHrWarningEnabled(boolean hrWarningEnabled) {
        this.hrWarningEnabled = hrWarningEnabled;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public int getMinHeartRate() {
        return minHeartRate;
    }

    public void setMinHeartRate(int minHeartRate) {
        this.minHeartRate = minHeartRate;
    }
}
