/*
 * Holds one track point (position, time, speed, elevation, running totals, heart rate, heading,
 * cadence and sensor readings) and converts it to and from JSON. toJSONString writes a shorter
 * form as text, toJSONObject writes a fuller form as an object, and fromJSONObject reads back the
 * short form's keys. Each form leaves out some fields, so a round trip keeps only what both the
 * writer and fromJSONObject handle. Fields that are not read keep whatever values the point
 * already had.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsPoint {
    private int timestamp = 0;
    private float speed = 0;
    private float elevation = 0;
    private float accumulatedDistance = 0;
    private int accumulatedDuration = 0;
    private int heartRate = 0;
    private float ecomposs = 0;
    private float heading = 0;
    /**
     * Coordinates are the only double fields; they go into JSON and come back without a float
     * cast, so they keep full double precision.
     */
    private double x = 0;
    private double y = 0;
    private int type = 0;
    private float gsensorX = 0;
    private float gsensorY = 0;
    private float gsensorZ = 0;
    private int flag = 0;
    private int lap = 0;
    private int valid = 0;
    private float stepCadence = 0;
    private float bikeCadence = 0;

    /**
     * Short form. It writes twelve keys and leaves out valid, type, gsensorX/Y/Z and lap. These
     * twelve and bikeCadence are exactly the keys fromJSONObject reads.
     */
    public String toJSONString() {
        // Float fields widen to double on put, so the text shows the float's exact binary value:
        // 0.1f is written as 0.10000000149011612, and the (float) casts in fromJSONObject turn it
        // back into 0.1f.
        JSONObject json = new JSONObject();
        try {
            // If a float or double holds NaN or an infinity, its put throws JSONException and the
            // empty catch ends the sequence, so the string keeps only the keys put before it.
            json.put("timestamp", timestamp);
            json.put("x", x);
            json.put("y", y);
            json.put("speed", speed);
            json.put("elevation", elevation);
            json.put("accumulatedDistance", accumulatedDistance);
            json.put("accumulatedDuration", accumulatedDuration);
            json.put("heartRate", heartRate);
            json.put("ecomposs", ecomposs);
            json.put("heading", heading);
            json.put("stepCadence", stepCadence);
            json.put("flag", flag);
            // bikeCadence is written only by this form; toJSONObject omits it.
            json.put("bikeCadence", bikeCadence);
        } catch (JSONException e) {
        }

        return json.toString();
    }

    /**
     * Returns the object itself rather than text, so a caller can place it inside a larger JSON
     * structure. It adds valid, type, the three gsensor values and lap, and fromJSONObject reads
     * none of these back.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("valid", valid);
            json.put("x", x);
            json.put("y", y);
            json.put("type", type);
            json.put("timestamp", timestamp);
            json.put("speed", speed);
            json.put("elevation", elevation);
            json.put("accumulatedDistance", accumulatedDistance);
            json.put("accumulatedDuration", accumulatedDuration);
            json.put("heartRate", heartRate);
            json.put("gsensorX", gsensorX);
            json.put("gsensorY", gsensorY);
            json.put("gsensorZ", gsensorZ);
            json.put("flag", flag);
            json.put("lap", lap);
            json.put("ecomposs", ecomposs);
            json.put("heading", heading);
            json.put("stepCadence", stepCadence);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Reads exactly the short form's keys. A missing int key becomes 0 and a missing float or
     * double key becomes NaN, except bikeCadence. valid, type, the gsensor values, lap and the
     * nine later fields are never touched here.
     */
    public void fromJSONObject(JSONObject json) {
        this.x = json.optDouble("x");
        this.y = json.optDouble("y");
        this.timestamp = json.optInt("timestamp");
        this.speed = (float) json.optDouble("speed");
        this.elevation = (float) json.optDouble("elevation");
        this.accumulatedDistance = (float) json.optDouble("accumulatedDistance");
        this.accumulatedDuration = json.optInt("accumulatedDuration");
        this.heartRate = json.optInt("heartRate");
        this.ecomposs = (float) json.optDouble("ecomposs");
        this.heading = (float) json.optDouble("heading");
        this.stepCadence = (float) json.optDouble("stepCadence");
        this.flag = json.optInt("flag");
        // The explicit 0 fallback lets output from toJSONObject, which has no bikeCadence key,
        // load as 0 instead of NaN.
        this.bikeCadence = (float) json.optDouble("bikeCadence", 0);
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public float getAccumulatedDistance() {
        return accumulatedDistance;
    }

    public void setAccumulatedDistance(float accumulatedDistance) {
        this.accumulatedDistance = accumulatedDistance;
    }

    public int getAccumulatedDuration() {
        return accumulatedDuration;
    }

    public void setAccumulatedDuration(int accumulatedDuration) {
        this.accumulatedDuration = accumulatedDuration;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public float getEcomposs() {
        return ecomposs;
    }

    public void setEcomposs(float ecomposs) {
        this.ecomposs = ecomposs;
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    /** 2 marks the last point of a track segment. */
    public int getPointType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setGsensorX(float gsensorX) {
        this.gsensorX = gsensorX;
    }

    public void setGsensorY(float gsensorY) {
        this.gsensorY = gsensorY;
    }

    public void setGsensorZ(float gsensorZ) {
        this.gsensorZ = gsensorZ;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setLap(int lap) {
        this.lap = lap;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public float getStepCadence() {
        return stepCadence;
    }

    public void setStepCadence(float stepCadence) {
        this.stepCadence = stepCadence;
    }

    public float getBikeCadence() {
        return bikeCadence;
    }

    public void setBikeCadence(float bikeCadence) {
        this.bikeCadence = bikeCadence;
    }

    // Watch NMEA values that have no field of their own above.
    private int typeId;
    private float altitude;
    private int upLongitude;
    private int upLatitude;
    private float vAccuracy;
    private float hSpeed;
    private int packetId;
    private int accuracy;
    private int satelliteNumber;

    /**
     * None of the nine fields declared just above appears in either JSON form, so their values do
     * not travel with a point that goes through JSON.
     */
    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setUpLongitude(int upLongitude) {
        this.upLongitude = upLongitude;
    }

    public void setUpLatitude(int upLatitude) {
        this.upLatitude = upLatitude;
    }

    public void setVAccuracy(float vAccuracy) {
        this.vAccuracy = vAccuracy;
    }

    public void setHSpeed(float hSpeed) {
        this.hSpeed = hSpeed;
    }

    public void setPacketId(int packetId) {
        this.packetId = packetId;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public void setSatelliteNumber(int satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
    }
}
