/*
 * Holds the summary figures of a whole activity and converts them to and from JSON. These include
 * duration, distance, heart rate, calories, steps, climb, elevation, speed, pressure, temperature,
 * cadence, pace, bike values and swim stats. toJSONString simply stringifies toJSONObject. Swim
 * stats are nested as a JSONObject and read back through optString and the JSONObject constructor.
 * Most numbers are floats, so JSON doubles are narrowed on load.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStats {
    private int id;
    private int duration;
    /**
     * Stored as a float, so a JSON double keeps only about seven significant digits after loading.
     */
    private float distance;
    private float avgHeartbeats;
    private int calories;
    private int steps;
    private float totalClimb;

    private String startTime;
    private float maxElevation;
    private float avgSpeed;
    private float avgPressure;
    private float avgTemperature;

    private float highStepCadence;
    private float avgStepCadence;

    private float avgPace;
    private float avgElevation;

    private float avgBikeCadence;
    private float avgBikeSpeed;

    /**
     * Created in the constructor and filled in place by loadFromJson, so it stays non-null unless
     * setSwimStats is given null.
     */
    private SwimStats swimStats;

    public ActivityStats() {
        id = 0;
        duration = 0;
        distance = 0f;
        avgHeartbeats = 0f;
        calories = 0;
        steps = 0;
        totalClimb = 0f;
        startTime = "";

        maxElevation = 0f;
        avgSpeed = 0f;
        avgPressure = 0f;
        avgTemperature = 0f;

        highStepCadence = 0f;
        avgStepCadence = 0f;

        avgPace = 0f;
        avgElevation = 0f;

        avgBikeCadence = 0f;
        avgBikeSpeed = 0f;
        swimStats = new SwimStats();
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }

    public JSONObject toJSONObject() {
        JSONObject stats = new JSONObject();
        try {
            // The keys written here match the names loadFromJson reads. A rename on one side must
            // be made on the other, or the value silently loads as its default.
            stats.put("startTime", startTime);
            stats.put("duration", duration);
            // distance and the other floats are widened to double for put, and org.json throws a
            // JSONException for NaN or infinite doubles. The catch then returns only the keys put
            // before the failing one, so one NaN drops every later field, swimStats included.
            stats.put("distance", distance);
            stats.put("avgHeartbeats", avgHeartbeats);
            stats.put("calories", calories);
            stats.put("steps", steps);
            stats.put("totalClimb", totalClimb);

            stats.put("maxElevation", maxElevation);
            stats.put("avgSpeed", avgSpeed);
            stats.put("avgPressure", avgPressure);
            stats.put("avgTemperature", avgTemperature);

            stats.put("highStepCadence", highStepCadence);
            stats.put("avgStepCadence", avgStepCadence);

            stats.put("avgPace", avgPace);
            stats.put("avgElevation", avgElevation);

            stats.put("avgBikeCadence", avgBikeCadence);
            stats.put("avgBikeSpeed", avgBikeSpeed);
            stats.put("swimStats", swimStats.toJSONObject());
        } catch (JSONException e) {
        }
        // The object is returned even when a put threw, so callers cannot tell a partial object
        // from a complete one.
        return stats;
    }

    public void loadFromJson(JSONObject data) {
        try {
            // optInt gives 0 for a missing or non-numeric key and truncates a fractional number,
            // so a duration of 61.9 loads as 61.
            id = data.optInt("id");
            duration = data.optInt("duration");
            // The reads from here through avgTemperature pass no default, so a missing key loads
            // as NaN. Such a NaN then makes toJSONObject stop at that key when the stats are
            // written again.
            distance = (float)data.optDouble("distance");
            avgHeartbeats = (float)data.optDouble("avgHeartbeats");
            calories = data.optInt("calories");
            steps = data.optInt("steps");
            totalClimb = (float)data.optDouble("totalClimb");

            maxElevation = (float)data.optDouble("maxElevation");
            avgSpeed = (float)data.optDouble("avgSpeed");
            avgPressure = (float)data.optDouble("avgPressure");
            avgTemperature = (float)data.optDouble("avgTemperature");

            // From here on an explicit 0 default is passed, so missing cadence, pace, elevation
            // and bike values load as 0 rather than NaN.
            highStepCadence = (float)data.optDouble("highStepCadence", 0);
            avgStepCadence = (float)data.optDouble("avgStepCadence", 0);

            avgPace = (float) data.optDouble("avgPace", 0);
            avgElevation = (float)data.optDouble("avgElevation", 0);

            avgBikeCadence = (float)data.optDouble("avgBikeCadence", 0);
            avgBikeSpeed = (float)data.optDouble("avgBikeSpeed", 0);
            // swimStats is parsed last. A swimStats value that fails to parse throws only after
            // every number above is stored, so only the swim stats stay unchanged.
            swimStats.fromJSONObject(new JSONObject(data.optString("swimStats")));
        } catch (JSONException e) { }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getAvgHeartbeats() {
        return avgHeartbeats;
    }

    public void setAvgHeartbeats(float avgHeartbeats) {
        this.avgHeartbeats = avgHeartbeats;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setTotalClimb(float climb) {
        totalClimb = climb;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public float getMaxElevation() {
        return maxElevation;
    }

    public void setMaxElevation(float maxElevation) {
        this.maxElevation = maxElevation;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public float getAvgPressure() {
        return avgPressure;
    }

    public void setAvgPressure(float avgPressure) {
        this.avgPressure = avgPressure;
    }

    public float getAvgTemperature() {
        return avgTemperature;
    }

    public void setAvgTemperature(float avgTemperature) {
        this.avgTemperature = avgTemperature;
    }

    public float getHighStepCadence() {
        return highStepCadence;
    }

    public void setHighStepCadence(float highStepCadence) {
        this.highStepCadence = highStepCadence;
    }

    public float getAvgStepCadence() {
        return avgStepCadence;
    }

    public void setAvgStepCadence(float avgStepCadence) {
        this.avgStepCadence = avgStepCadence;
    }

    public float getAvgPace() {
        return avgPace;
    }

    public void setAvgPace(float avgPace) {
        this.avgPace = avgPace;
    }

    public float getAvgElevation() {
        return avgElevation;
    }

    public void setAvgElevation(float avgElevation) {
        this.avgElevation = avgElevation;
    }

    public float getAvgBikeCadence() {
        return avgBikeCadence;
    }

    public void setAvgBikeCadence(float avgBikeCadence) {
        this.avgBikeCadence = avgBikeCadence;
    }

    public float getAvgBikeSpeed() {
        return avgBikeSpeed;
    }

    public void setAvgBikeSpeed(float avgBikeSpeed) {
        this.avgBikeSpeed = avgBikeSpeed;
    }

    public SwimStats getSwimStats() {
        return swimStats;
    }

    public void setSwimStats(SwimStats stats) {
        this.swimStats = stats;
    }

    // Watch summary values that have no field of their own above.
    private int strokes;
    private int type;
    private int notifyFlag;
    private int notifyType;
    private float maxSpeed;
    private float altitude;
    /**
     * detail is final and built with the object, so getDetail always hands back the same instance.
     */
    private final ActivityDetail detail = new ActivityDetail();

    public void setStrokes(int strokes) {
        this.strokes = strokes;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNotifyFlag(int notifyFlag) {
        this.notifyFlag = notifyFlag;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public ActivityDetail getDetail() {
        return detail;
    }
}
