/*
 * Holds three stability figures and round-trips them through a flat JSON object with the same key
 * names.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class StabilityStats {
    private int stabilityIndex = 0;
	private int avgStability = 0;
    /**
     * Boxed Double starting at -1.0. A null stored through the setter makes put remove the key, so
     * the output then has only the two ints.
     */
    private Double stabilityScore = -1.0;

	public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("stabilityIndex", stabilityIndex);
            json.put("avgStability", avgStability);
            json.put("stabilityScore", stabilityScore);
        } catch (JSONException e) {
        }
        return json.toString();
	}
	

    public void fromJSONObject(JSONObject json) {
        this.stabilityIndex = json.optInt("stabilityIndex");
        this.avgStability = json.optInt("avgStability");
        // A missing stabilityScore loads as NaN, not -1.0. JSON has no NaN, so a later
        // toJSONString put throws, the catch drops it, and only the two int keys are written.
        this.stabilityScore = json.optDouble("stabilityScore");
    }

	public void setStabilityIndex(int stabilityIndex) {
		this.stabilityIndex = stabilityIndex;
	}

	public void setAvgStability(int avgStability) {
		this.avgStability = avgStability;
	}

	public Double getStabilityScore() {
		return stabilityScore;
	}

	public void setStabilityScore(Double stabilityScore) {
		this.stabilityScore = stabilityScore;
	}

}
