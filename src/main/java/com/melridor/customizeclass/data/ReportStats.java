/*
 * Holds two counters, total activities and total distance, and converts them to and from JSON text
 * under the same key names.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportStats {
    private int totalActivities;
    private int totalDistance;

    public ReportStats() {
        totalActivities = 0;
        totalDistance = 0;
    }

    public String toJSONString() {
        JSONObject data = new JSONObject();
        try {
            data.put("totalActivities", totalActivities);
            data.put("totalDistance", totalDistance);
        } catch (JSONException e) {
        }
        return data.toString();
    }

    public void loadFromJson(JSONObject data) {
        // optInt gives 0 for a missing or non-numeric key and truncates fractions, so a
        // totalDistance of 12.7 loads as 12.
        totalActivities = data.optInt("totalActivities");
        totalDistance = data.optInt("totalDistance");
    }

    public int getTotalActivities() {
        return totalActivities;
    }

    public void setTotalActivities(int i) {
        totalActivities = i;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(int i) {
        totalDistance = i;
    }
}
