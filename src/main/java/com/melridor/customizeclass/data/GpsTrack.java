/*
 * Holds a GPS track and converts it to and from JSON text. It has one main list of GpsPoint
 * samples, five fixed lap lists, an elevation flag, and an X/Y double pair for the main list and
 * for each lap. toJSONString writes each list as an array of point strings and writes the doubles
 * only when finite. loadFromJson replaces each list through parseSamples and reads a missing
 * double back as NaN. Each of the five laps has its own separate fields, so a lap change touches
 * the fields, the constructor, both JSON methods and the accessors.
 */
package com.melridor.customizeclass.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsTrack {
    private int id;
    private ArrayList<GpsPoint> samples;
    /**
     * Exactly five lap lists exist, lap0 to lap4. Samples for any lap beyond these have no field
     * to go into.
     */
    private ArrayList<GpsPoint> lap0Samples, lap1Samples, lap2Samples, lap3Samples, lap4Samples;
    private boolean elevationCompleted;
    /**
     * Each X/Y pair belongs to the list of the same name. After loading, NaN marks a value that
     * was absent from the JSON.
     */
    private double sampleX;
    private double sampleY;
    private double sampleLap0X;
    private double sampleLap0Y;
    private double sampleLap1X;
    private double sampleLap1Y;
    private double sampleLap2X;
    private double sampleLap2Y;
    private double sampleLap3X;
    private double sampleLap3Y;
    private double sampleLap4X;
    private double sampleLap4Y;

    public GpsTrack() {
        id = 0;
        samples = new ArrayList<>();
        lap0Samples = new ArrayList<>();
        lap1Samples = new ArrayList<>();
        lap2Samples = new ArrayList<>();
        lap3Samples = new ArrayList<>();
        lap4Samples = new ArrayList<>();
        elevationCompleted = false;
        sampleX = 0;
        sampleY = 0;
        sampleLap0X = 0;
        sampleLap0Y = 0;
        sampleLap1X = 0;
        sampleLap1Y = 0;
        sampleLap2X = 0;
        sampleLap2Y = 0;
        sampleLap3X = 0;
        sampleLap3Y = 0;
        sampleLap4X = 0;
        sampleLap4Y = 0;
    }

    public String toJSONString() {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);

            // Points go into the array as JSON text, not objects, so each array element is a
            // string that parseSamples must parse again.
            JSONArray mainSamplesArr = new JSONArray();
            for (GpsPoint point : samples) {
                mainSamplesArr.put(point.toJSONString());
            }
            data.put("sample", mainSamplesArr);

            JSONArray lap0SamplesArr = new JSONArray();
            for (GpsPoint point : lap0Samples) {
                lap0SamplesArr.put(point.toJSONString());
            }
            data.put("sampleLap0", lap0SamplesArr);

            JSONArray lap1SamplesArr = new JSONArray();
            for (GpsPoint point : lap1Samples) {
                lap1SamplesArr.put(point.toJSONString());
            }
            data.put("sampleLap1", lap1SamplesArr);

            JSONArray lap2SamplesArr = new JSONArray();
            for (GpsPoint point : lap2Samples) {
                lap2SamplesArr.put(point.toJSONString());
            }
            data.put("sampleLap2", lap2SamplesArr);

            JSONArray lap3SamplesArr = new JSONArray();
            for (GpsPoint point : lap3Samples) {
                lap3SamplesArr.put(point.toJSONString());
            }
            data.put("sampleLap3", lap3SamplesArr);

            JSONArray lap4SamplesArr = new JSONArray();
            for (GpsPoint point : lap4Samples) {
                lap4SamplesArr.put(point.toJSONString());
            }
            data.put("sampleLap4", lap4SamplesArr);

            // The doubles go through putFinite because org.json throws a JSONException for NaN or
            // infinite doubles, and the catch would then drop every key after that one.
            data.put("elevationCompleted", elevationCompleted);
            putFinite(data, "sampleX", sampleX);
            putFinite(data, "sampleY", sampleY);
            putFinite(data, "sampleLap0X", sampleLap0X);
            putFinite(data, "sampleLap0Y", sampleLap0Y);
            putFinite(data, "sampleLap1X", sampleLap1X);
            putFinite(data, "sampleLap1Y", sampleLap1Y);
            putFinite(data, "sampleLap2X", sampleLap2X);
            putFinite(data, "sampleLap2Y", sampleLap2Y);
            putFinite(data, "sampleLap3X", sampleLap3X);
            putFinite(data, "sampleLap3Y", sampleLap3Y);
            putFinite(data, "sampleLap4X", sampleLap4X);
            putFinite(data, "sampleLap4Y", sampleLap4Y);
        } catch (JSONException e) {
        }
        return data.toString();
    }

    // A non-finite value is left out, so loading the result gives NaN again.
    private static void putFinite(JSONObject data, String key, double v) throws JSONException {
        // Both checks are needed: isInfinite is false for NaN, and isNaN is false for infinities.
        if (!Double.isNaN(v) && !Double.isInfinite(v)) {
            data.put(key, v);
        }
    }

    /**
     * Unlike toJSONString, each element here is a JSONObject. Only the main samples are included;
     * the lap lists and the X/Y values are left out.
     */
    public JSONArray getSampleJsonArray() {
        JSONArray mainSamplesArr = new JSONArray();
        for (GpsPoint point : samples) {
            mainSamplesArr.put(point.toJSONObject());
        }
        return mainSamplesArr;
    }

    public void loadFromJson(JSONObject data) {
        // A missing or non-numeric id loads as 0.
        id = data.optInt("id");

        try {
            // Each list is replaced only after its array parses fully. A bad element throws, so
            // that list and every later lap list stay as they were, while the lists before it are
            // already replaced.
            samples = parseSamples(data.optJSONArray("sample"));
            lap0Samples = parseSamples(data.optJSONArray("sampleLap0"));
            lap1Samples = parseSamples(data.optJSONArray("sampleLap1"));
            lap2Samples = parseSamples(data.optJSONArray("sampleLap2"));
            lap3Samples = parseSamples(data.optJSONArray("sampleLap3"));
            lap4Samples = parseSamples(data.optJSONArray("sampleLap4"));
        } catch (JSONException e) { }

        // These reads sit outside the try, so they run even when a sample array fails. A missing
        // flag loads as false and each missing double as NaN.
        elevationCompleted = data.optBoolean("elevationCompleted");
        sampleX = data.optDouble("sampleX");
        sampleY = data.optDouble("sampleY");
        sampleLap0X = data.optDouble("sampleLap0X");
        sampleLap0Y = data.optDouble("sampleLap0Y");
        sampleLap1X = data.optDouble("sampleLap1X");
        sampleLap1Y = data.optDouble("sampleLap1Y");
        sampleLap2X = data.optDouble("sampleLap2X");
        sampleLap2Y = data.optDouble("sampleLap2Y");
        sampleLap3X = data.optDouble("sampleLap3X");
        sampleLap3Y = data.optDouble("sampleLap3Y");
        sampleLap4X = data.optDouble("sampleLap4X");
        sampleLap4Y = data.optDouble("sampleLap4Y");
    }

    /**
     * Builds a new list and new points, so the result shares nothing with the input array. A null
     * array, which optJSONArray gives for a missing key or a non-array value, returns an empty
     * list.
     */
    public ArrayList<GpsPoint> parseSamples(JSONArray arr) throws JSONException {
        ArrayList<GpsPoint> array = new ArrayList<>();
        if (arr != null)
            for (int i = 0; i < arr.length(); ++i) {
                GpsPoint point = new GpsPoint();
                // optString returns an element's text whether it was stored as a string or as an
                // object, so arrays from toJSONString and from getSampleJsonArray both parse here.
                point.fromJSONObject(new JSONObject(arr.optString(i)));
                array.add(point);
            }
        return array;
    }

    public void setId(int i) {
        id = i;
    }

    /**
     * Returns the live list, so changes the caller makes show up in the next toJSONString.
     */
    public ArrayList<GpsPoint> getSamples() {
        return samples;
    }

    /**
     * Stores the given list without copying. toJSONString iterates it, so a null list throws
     * NullPointerException there, outside the JSONException catch.
     */
    public void setSamples(ArrayList<GpsPoint> samples) {
        this.samples = samples;
    }

    public ArrayList<GpsPoint> getLap0Samples() {
        return lap0Samples;
    }

    public void setLap0Samples(ArrayList<GpsPoint> samples) {
        this.lap0Samples = samples;
    }

    public ArrayList<GpsPoint> getLap1Samples() {
        return lap1Samples;
    }

    public void setLap1Samples(ArrayList<GpsPoint> samples) {
        this.lap1Samples = samples;
    }

    public ArrayList<GpsPoint> getLap2Samples() {
        return lap2Samples;
    }

    public void setLap3Samples(ArrayList<GpsPoint> samples) {
        this.lap3Samples = samples;
    }

    public void setLap2Samples(ArrayList<GpsPoint> samples) {
        this.lap2Samples = samples;
    }

    public void setLap4Samples(ArrayList<GpsPoint> samples) {
        this.lap4Samples = samples;
    }

    public ArrayList<GpsPoint> getLap3Samples() {
        return lap3Samples;
    }

    public ArrayList<GpsPoint> getLap4Samples() {
        return lap4Samples;
    }

    public void setElevationCompleted(boolean b) {
        elevationCompleted = b;
    }

    public double getSampleX() {
        return sampleX;
    }

    public void setSampleX(double v) {
        sampleX = v;
    }

    public double getSampleY() {
        return sampleY;
    }

    public void setSampleY(double v) {
        sampleY = v;
    }

    public double getSampleLap0X() {
        return sampleLap0X;
    }

    public void setSampleLap0X(double v) {
        sampleLap0X = v;
    }

    public double getSampleLap0Y() {
        return sampleLap0Y;
    }

    public void setSampleLap0Y(double v) {
        sampleLap0Y = v;
    }

    public double getSampleLap1X() {
        return sampleLap1X;
    }

    public void setSampleLap1X(double v) {
        sampleLap1X = v;
    }

    public double getSampleLap1Y() {
        return sampleLap1Y;
    }

    public void setSampleLap1Y(double v) {
        sampleLap1Y = v;
    }

    public double getSampleLap2X() {
        return sampleLap2X;
    }

    public void setSampleLap2X(double v) {
        sampleLap2X = v;
    }

    public double getSampleLap2Y() {
        return sampleLap2Y;
    }

    public void setSampleLap2Y(double v) {
        sampleLap2Y = v;
    }

    public double getSampleLap3X() {
        return sampleLap3X;
    }

    public void setSampleLap3X(double v) {
        sampleLap3X = v;
    }

    public double getSampleLap3Y() {
        return sampleLap3Y;
    }

    public void setSampleLap3Y(double v) {
        sampleLap3Y = v;
    }

    public double getSampleLap4X() {
        return sampleLap4X;
    }

    public void setSampleLap4X(double v) {
        sampleLap4X = v;
    }

    public double getSampleLap4Y() {
        return sampleLap4Y;
    }

    public void setSampleLap4Y(double v) {
        sampleLap4Y = v;
    }

}
