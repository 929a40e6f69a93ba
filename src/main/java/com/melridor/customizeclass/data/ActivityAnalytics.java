/*
 * Holds a slope label, a slope work number and a nested stability block, and converts them to and
 * from JSON text. The stability block is written as an embedded JSON string rather than a nested
 * object, so loading has to parse it again with the JSONObject constructor.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAnalytics {
    private String slope;
    private Double slopeWork;
    private StabilityAnalytics stability;

    public ActivityAnalytics() { 
        slope = "";
        slopeWork = 0.0;
        // stability starts as an empty instance so loadFromJson can fill it in place without a
        // null check.
        stability = new StabilityAnalytics();
    }

    public String toJSONString() {
        JSONObject data = new JSONObject();
        try {
            data.put("slope", slope);
            data.put("slopeWork", slopeWork);
            // stability goes in as text, so any reader of this output must parse that string a
            // second time.
            data.put("stability", stability.toJSONString());
        } catch (JSONException e) {
        }
        return data.toString();
    }

    /**
     * slope and slopeWork are set first. A missing or malformed stability string then throws in
     * the JSONObject constructor and keeps the current stability. A missing slopeWork becomes 0.
     */
    public void loadFromJson(JSONObject data) {
        try {
            slope = data.optString("slope");
            slopeWork = data.optDouble("slopeWork", 0);
            stability.loadFromJson(new JSONObject(data.optString("stability")));
        }
        catch (JSONException e) {
        }
    }

    public String getSlope() {
        return slope;
    }

    public void setSlope(String slope) {
        this.slope = slope;
    }

    public Double getSlopeWork() {
        return slopeWork;
    }

    public void setSlopeWork(Double slopeWork) {
        this.slopeWork = slopeWork;
    }

    public StabilityAnalytics getStability() {
        return stability;
    }

    public void setStability(StabilityAnalytics stability) {
        this.stability = stability;
    }
}
