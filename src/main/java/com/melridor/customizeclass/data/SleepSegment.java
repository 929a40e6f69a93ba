/*
 * Holds one sleep interval with a score and round-trips it through JSON. Both times are stored as
 * epoch milliseconds from Date.getTime.
 */
package com.melridor.customizeclass.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepSegment {
	private Date startTime;
	private Date endTime;
	private int score;

	/**
	 * Both times must be set first. The fields start null, and getTime on null throws
	 * NullPointerException, which this catch does not cover.
	 */
	public String toJSONString() {
		JSONObject json = new JSONObject();
		try {
            json.put("startTime", startTime.getTime());
            json.put("endTime", endTime.getTime());
            json.put("score", score);
		} catch (JSONException e) {
		}

		return json.toString();
	}

    public void fromJSONObject(JSONObject json) {
        // A missing time key loads as new Date(0), not null.
        startTime = new Date(json.optLong("startTime"));
        endTime = new Date(json.optLong("endTime"));
        score = json.optInt("score");
    }

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

}
