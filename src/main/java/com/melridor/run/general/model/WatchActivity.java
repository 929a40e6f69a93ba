package com.melridor.run.general.model;

import com.melridor.run.general.ui.data.ActivityData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One run activity read from a watch during a sync (X-PRO, 110i and 820i): its id (the GMT start
 * time in seconds, the watch's key for it), its type (4 has no laps), the summary, laps and NMEA
 * track points the watch sends, and the two forms the cloud takes it in.
 */
public class WatchActivity {
	/**
	 * This is the GMT start time in seconds, sent to the cloud as sourceID, the key the activity
	 * is known by.
	 */
	private final int id;
	private final int type;
	private final String sourceName;
	private ActivityData summary;
	private final List<ActivityData> laps = new ArrayList<ActivityData>();
	private final JSONArray points = new JSONArray();
	private int nmeaCount;

	public WatchActivity(int id, int type, String sourceName) {
		this.id = id;
		this.type = type;
		this.sourceName = sourceName;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getNmeaCount() {
		return nmeaCount;
	}

	public void setNmeaCount(int nmeaCount) {
		this.nmeaCount = nmeaCount;
	}

	public void setSummary(ActivityData summary) {
		this.summary = summary;
	}

	public void addLap(ActivityData lap) {
		laps.add(lap);
	}

	/** One track point: degrees, GMT seconds, km/h and metres. */
	public void addPoint(double latitude, double longitude, int time, float speed, float altitude) {
		JSONObject point = new JSONObject();
		try {
			// Latitude goes in y and longitude in x; swapping them moves the track.
			point.put("y", latitude);
			point.put("x", longitude);
			point.put("timestamp", time);
			point.put("speed", speed);
			point.put("altitude", altitude);
		} catch (JSONException e) {
		}
		points.put(point);
	}

	public int getPointCount() {
		return points.length();
	}

	/**
	 * Null or unparsable text reads as 0, so a bad field never stops the export.
	 */
	private static double number(String text) {
		try {
			return Double.parseDouble(text);
		} catch (Exception e) {
			return 0;
		}
	}

	private static JSONObject stats(ActivityData data) throws JSONException {
		JSONObject stats = new JSONObject();
		// With no summary the stats are an empty object rather than a failure.
		if (data == null)
			return stats;
		// Duration, calories, steps and heart rate are cut to whole numbers: "95.7" sends 95.
		stats.put("duration", (int) number(data.getDuration()));
		stats.put("distance", number(data.getDistance()));
		stats.put("calories", (int) number(data.getCalories()));
		stats.put("avgSpeed", number(data.getSpeed()));
		stats.put("steps", (int) number(data.getSteps()));
		stats.put("avgHeartbeats", (int) number(data.getAverageHeartRate()));
		return stats;
	}

	/** The summary only: title, type, source and stats. */
	public JSONObject toCompactJson() {
		JSONObject json = new JSONObject();
		try {
			// sourceName also serves as the title.
			json.put("title", sourceName);
			json.put("typeID", type);
			json.put("sourceName", sourceName);
			json.put("sourceID", id);
			json.put("stats", stats(summary));
		} catch (JSONException e) {
		}
		return json;
	}

	/** The summary with the laps and the track. */
	public JSONObject toJson() {
		JSONObject json = toCompactJson();
		try {
			JSONArray lapStats = new JSONArray();
			for (ActivityData lap : laps)
				lapStats.put(stats(lap));
			json.put("lapStatsData", lapStats);
			json.put("nmeaVer", 2);
			json.put("gpsData", points);
		} catch (JSONException e) {
		}
		return json;
	}
}
