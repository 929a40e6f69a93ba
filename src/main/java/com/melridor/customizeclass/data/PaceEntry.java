/*
 * Wraps a list of pace strings and round-trips it through JSON under the key paceStatsDataArray.
 * fromJSONObject replaces the list with a fresh one built by parseStringArray.
 */
package com.melridor.customizeclass.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaceEntry {
    private ArrayList<String> paceStatsDataArray = new ArrayList<String>();

    public PaceEntry() {
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("paceStatsDataArray", new JSONArray(paceStatsDataArray));
            } catch (JSONException e) {
        }
        return json.toString();
    }

    public void fromJSONObject(JSONObject json) {
        try {
            // optJSONArray gives null when the key is missing or does not hold an array, and
            // parseStringArray turns that null into an empty list.
            paceStatsDataArray = parseStringArray(json.optJSONArray("paceStatsDataArray"));
        } catch (JSONException e) {
            }
    }

    public ArrayList<String> parseStringArray(JSONArray json) throws JSONException {
        ArrayList<String>  list  = new ArrayList<String>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                // Each element is kept as its text, so the number 5 becomes "5".
                String str = json.get(i).toString();
                list.add(str);
            }
            }
        return list;
    }

    /**
     * Returns the field itself, so edits through this list change this entry and what toJSONString
     * writes.
     */
    public ArrayList<String> getPaceStatsDataArray() {
        return this.paceStatsDataArray ;
    }

    public void setPaceStatsDataArray(ArrayList<String> paceStatsDataArray) {
        this.paceStatsDataArray = paceStatsDataArray;
    }
}
