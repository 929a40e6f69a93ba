/*
 * Holds six swim stroke figures, each -1 until set, and converts them to and from a flat JSON
 * object with matching keys. toJSONObject returns the JSONObject itself rather than a string, so a
 * caller can nest it as an object. fromJSONObject reads back exactly the six keys that
 * toJSONObject writes.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SwimStats {
    /**
     * Every field starts at -1, but fromJSONObject sets a missing key to 0 through optInt rather
     * than keeping -1.
     */
    private int swimStroke = -1;
	private int strokeCount = -1;
	private int avgStrokeRate = -1;
	private int maxStrokeRate = -1;
	private int avgStrokeCount = -1;
	private int avgSwolf = -1;

	public int getSwimStroke() {
		return swimStroke;
	}

	public void setSwimStroke(int swimStroke) {
		this.swimStroke = swimStroke;
	}

	public int getStrokeCount() {
		return strokeCount;
	}

	public void setStrokeCount(int strokeCount) {
		this.strokeCount = strokeCount;
	}

	public int getAvgStrokeRate() {
		return avgStrokeRate;
	}

	public void setAvgStrokeRate(int avgStrokeRate) {
		this.avgStrokeRate = avgStrokeRate;
	}

	public int getMaxStrokeRate() {
		return maxStrokeRate;
	}

	public void setMaxStrokeRate(int maxStrokeRate) {
		this.maxStrokeRate = maxStrokeRate;
	}

	public int getAvgStrokeCount() {
		return avgStrokeCount;
	}

	public void setAvgStrokeCount(int avgStrokeCount) {
		this.avgStrokeCount = avgStrokeCount;
	}

	public int getAvgSwolf() {
		return avgSwolf;
	}

	public void setAvgSwolf(int avgSwolf) {
		this.avgSwolf = avgSwolf;
	}

	/**
	 * All six values are ints, which always pass JSON's number check, so the catch never cuts the
	 * object short and the result always holds all six keys.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("swimStroke", swimStroke);
			json.put("strokeCount", strokeCount);
			json.put("avgStrokeRate", avgStrokeRate);
			json.put("maxStrokeRate", maxStrokeRate);
			json.put("avgStrokeCount", avgStrokeCount);
			json.put("avgSwolf", avgSwolf);
		} catch (JSONException e) {
		}
		return json;
	}

    public void fromJSONObject(JSONObject json) {
        // optInt also converts numeric strings and truncates decimals, so "12" becomes 12 and 3.7
        // becomes 3.
        swimStroke = json.optInt("swimStroke");
        strokeCount = json.optInt("strokeCount");
        avgStrokeRate = json.optInt("avgStrokeRate");
        maxStrokeRate = json.optInt("maxStrokeRate");
        avgStrokeCount = json.optInt("avgStrokeCount");
        avgSwolf = json.optInt("avgSwolf");
    }
}
