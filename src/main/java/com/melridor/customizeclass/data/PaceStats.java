/*
 * Holds two lists of pace entries, one metric and one imperial. It converts them to and from JSON
 * text in which each entry is an embedded JSON string inside an array.
 */
package com.melridor.customizeclass.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaceStats {
    private ArrayList<PaceEntry> metric;
    private ArrayList<PaceEntry> imperial;

    public PaceStats() {
        metric = new ArrayList<>();
        imperial = new ArrayList<>();
    }

    public String toJSONString() {
        JSONObject stats = new JSONObject();
        try {
            JSONArray metricArray = new JSONArray();
            for (PaceEntry entry : metric)
            {
                metricArray.put(entry.toJSONString());
            }
            stats.put("metric", metricArray);

            JSONArray imperialArray = new JSONArray();
            for (PaceEntry entry : imperial)
            {
                imperialArray.put(entry.toJSONString());
            }
            stats.put("imperial", imperialArray);

        } catch (JSONException e) {
        }
        return stats.toString();
    }

    public void loadFromJson(JSONObject data) {
        try {
            // metric is parsed first. If it fails, neither list changes. If only imperial fails,
            // metric is already replaced and imperial keeps its old entries.
            metric = parseList(data.optJSONArray("metric"));
            imperial = parseList(data.optJSONArray("imperial"));
        } catch (JSONException e) { }
    }

    /**
     * Returns a new list, empty for a null array. Each element is read with optString, so it
     * parses whether it was stored as a string or as an object.
     */
    public ArrayList<PaceEntry> parseList(JSONArray arr) throws JSONException {
        ArrayList<PaceEntry> array = new ArrayList<>();
        if (arr != null)
            for (int i = 0; i < arr.length(); ++i) {
                PaceEntry entry = new PaceEntry();
                entry.fromJSONObject(new JSONObject(arr.optString(i)));
                array.add(entry);
            }
        return array;
    }

    public ArrayList<PaceEntry> getMetric() {
        return metric;
    }

    public void setMetric(ArrayList<PaceEntry> array) {
        metric = array;
    }

    public ArrayList<PaceEntry> getImperial() {
        return imperial;
    }

    public void setImperial(ArrayList<PaceEntry> array) {
        imperial = array;
    }
}
