/*
 * Holds one lap of an activity, mostly as display strings, plus pace stats, elevation, speed and
 * swim stats, and converts it to and from JSON. toJSONObject builds the object and toJSONString
 * only stringifies it. Pace stats go out as an embedded JSON string under paceStatsData, while
 * swim stats go out as a nested object. loadFromJson reads both through optString and the
 * JSONObject constructor, which accepts either form.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLap {
    private String startTime;
    private String speed;
    private String duration;
    private String distance;
    private String calories;
    private String avgHeartbeats;
    private String subType;
    private String mapViewUrl;
    private String staticMapUrl;

    private String steps;
    private String highStepCadence;
    private String avgStepCadence;

    private PaceStats paceStats;
    private float maxElevation;
    private float avgSpeed;

    private SwimStats swimStats;

    public ActivityLap() {
        startTime = "";
        speed = "";
        duration = "";
        distance = "";
        calories = "";
        // avgHeartbeats and subType start as "0" rather than empty, so a fresh lap serializes them
        // as zero.
        avgHeartbeats = "0";
        subType = "0";
        mapViewUrl = "";
        staticMapUrl = "";
        steps = "";
        highStepCadence = "";
        avgStepCadence = "";
        // paceStats and swimStats are created up front because loadFromJson fills these instances
        // in place instead of replacing them.
        paceStats = new PaceStats();
        maxElevation = 0;
        avgSpeed = 0;
        swimStats = new SwimStats();
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }

    public JSONObject toJSONObject() {
        JSONObject lapJson = new JSONObject();
        try {
            lapJson.put("startTime", startTime);
            lapJson.put("speed", speed);
            lapJson.put("duration", duration);
            lapJson.put("distance", distance);
            lapJson.put("calories", calories);
            lapJson.put("avgHeartbeats", avgHeartbeats);
            lapJson.put("subType", subType);
            lapJson.put("mapViewUrl", mapViewUrl);
            lapJson.put("staticMapUrl", staticMapUrl);
            lapJson.put("steps", steps);
            lapJson.put("highStepCadence", highStepCadence);
            lapJson.put("avgStepCadence", avgStepCadence);
            // The key paceStatsData differs from the field name. loadFromJson reads the same key.
            lapJson.put("paceStatsData", paceStats.toJSONString());
            // maxElevation and avgSpeed are floats widened to double for put. org.json rejects NaN
            // or infinite doubles with a JSONException, and the catch then returns an object
            // holding only the keys put before the failure.
            lapJson.put("maxElevation", maxElevation);
            lapJson.put("avgSpeed", avgSpeed);
            // swimStats goes in as a JSONObject, not as text, unlike paceStatsData above.
            lapJson.put("swimStats", swimStats.toJSONObject());
        } catch (JSONException e) {
        }

        return lapJson;
    }

    public void loadFromJson(JSONObject data) {
        try {
            startTime = data.optString("startTime");
            speed = data.optString("speed");
            duration = data.optString("duration");
            distance = data.optString("distance");
            calories = data.optString("calories");
            avgHeartbeats = data.optString("avgHeartbeats");
            subType = data.optString("subType");
            mapViewUrl = data.optString("mapViewUrl");
            staticMapUrl = data.optString("staticMapUrl");
            steps = data.optString("steps");
            highStepCadence = data.optString("highStepCadence");
            avgStepCadence = data.optString("avgStepCadence");
            // If the paceStatsData text does not parse as JSON, the constructor throws. The catch
            // then skips maxElevation, avgSpeed and swimStats, which keep their current values,
            // while the twelve strings above are already updated.
            paceStats.loadFromJson(new JSONObject(data.optString("paceStatsData")));
            // The explicit 0 default keeps a missing number from loading as NaN, which
            // toJSONObject could not write back.
            maxElevation = (float)data.optDouble("maxElevation", 0);
            avgSpeed = (float)data.optDouble("avgSpeed", 0);
            // optString returns the nested object's JSON text when swimStats was stored as an
            // object, so the constructor parses it back in either form.
            swimStats.fromJSONObject(new JSONObject(data.optString("swimStats")));
        } catch (JSONException e) { }
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setSpeed(String speed) { this.speed = speed; }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) { this.duration = duration; }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCalories() { return calories; }

    public void setCalories(String calories) {
        this.calories = calories;
    }

    public String getAvgHeartbeats() { return avgHeartbeats; }

    public void setAvgHeartbeats(String avgHeartbeats) {
        this.avgHeartbeats = avgHeartbeats;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) { this.subType = subType; }

    public void setMapViewUrl(String url) { mapViewUrl = url; }

    public String getStaticMapUrl() { return staticMapUrl; }

    public void setStaticMapUrl(String url) { staticMapUrl = url; }

    public String getSteps() { return steps; }

    public void setSteps(String steps) { this.steps = steps; }

    public void setHighStepCadence(String cadence) { highStepCadence = cadence; }

    public void setAvgStepCadence(String cadence) { avgStepCadence = cadence; }

    public PaceStats getPaceStats() { return paceStats; }

    public void setPaceStats(PaceStats stats) { paceStats = stats; }

    public float getMaxElevation() { return maxElevation; }

    public void setMaxElevation(float elevation) { maxElevation = elevation; }

    public void setAvgSpeed(float speed) { avgSpeed = speed; }

    public SwimStats getSwimStats() { return swimStats; }

    public void setSwimStats(SwimStats stats) { swimStats = stats; }


    // Watch lap values that have no field of their own above.
    private String tag;
    private String altitude;
    private String valid;
    private String speaker;
    /**
     * detail is final and created with the lap, so getDetail always returns the same instance for
     * callers to fill.
     */
    private final ActivityDetail detail = new ActivityDetail();

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    public ActivityDetail getDetail() {
        return detail;
    }
}
