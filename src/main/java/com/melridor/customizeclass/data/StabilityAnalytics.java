/*
 * Holds a metric and an imperial StabilityStats, written as two embedded JSON strings and filled
 * in place on load.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class StabilityAnalytics {
    private StabilityStats metric;
    private StabilityStats imperial;

    public StabilityAnalytics() {
        metric = new StabilityStats();
        imperial = new StabilityStats();
    }

    public String toJSONString() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("metric", metric.toJSONString());
            stats.put("imperial", imperial.toJSONString());
        } catch (JSONException e) {
        }
        return stats.toString();
    }

    public void loadFromJson(JSONObject data) {
        try {
            // One try covers both parses. If metric fails to parse, imperial is not read and keeps
            // its values.
            metric.fromJSONObject(new JSONObject(data.optString("metric")));
            imperial.fromJSONObject(new JSONObject(data.optString("imperial")));
        } catch (JSONException e) { }
    }

    /**
     * No setters exist, so loadFromJson fills these two instances through fromJSONObject rather
     * than replacing them.
     */
    public StabilityStats getMetric() {
        return metric;
    }

    public StabilityStats getImperial() {
        return imperial;
    }
}
