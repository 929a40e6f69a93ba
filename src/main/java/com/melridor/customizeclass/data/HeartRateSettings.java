package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

/** The owner's heart rate settings for an activity: the threshold drawn across its heart rate chart (0 = none). */
public class HeartRateSettings {
    private float threshold = 0;

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("threshold", threshold);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public void loadFromJson(JSONObject data) {
        // A missing or non-numeric threshold reads as 0, which means no line is drawn. The double
        // is narrowed to float.
        threshold = (float) data.optDouble("threshold", 0);
    }

    public float getThreshold() {
        return threshold;
    }
}
