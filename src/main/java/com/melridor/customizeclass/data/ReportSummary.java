/*
 * Groups one ReportStats per activity category, eight in all, and serializes them as a single JSON
 * object keyed by category name. Each value is the string from that category's toJSONString, so
 * the outer object holds JSON text inside strings rather than nested objects. fromJSONObject
 * parses each string back and hands it to the matching ReportStats.loadFromJson. The key names in
 * both methods must match for a round trip to restore every category.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportSummary {
	private ReportStats climbing = new ReportStats();
	private ReportStats others = new ReportStats();
	private ReportStats running = new ReportStats();
	private ReportStats hiking = new ReportStats();
	private ReportStats swimming = new ReportStats();
	private ReportStats cycling = new ReportStats();
	private ReportStats triathlon = new ReportStats();
	private ReportStats traffic = new ReportStats();

	/**
	 * Categories are written in a fixed order. A setter that stored null makes the matching
	 * toJSONString call throw NullPointerException, which the JSONException catch does not stop.
	 */
	public String toJSONString() {
		JSONObject json = new JSONObject();
		try {
			json.put("climbing", climbing.toJSONString());
			json.put("others", others.toJSONString());
			json.put("running", running.toJSONString());
			json.put("hiking", hiking.toJSONString());
			json.put("swimming", swimming.toJSONString());
			json.put("cycling", cycling.toJSONString());
			json.put("triathlon", triathlon.toJSONString());
			json.put("traffic", traffic.toJSONString());
		} catch (JSONException e) {
		}
		return json.toString();
	}

    public void fromJSONObject(JSONObject json) {
        // All eight loads share one try. If parsing a category's text fails, its JSONException
        // skips every category after it: a bad swimming value leaves swimming, cycling, triathlon
        // and traffic untouched, while climbing through hiking are already loaded.
        try {
            climbing.loadFromJson(new JSONObject(json.optString("climbing")));
            others.loadFromJson(new JSONObject(json.optString("others")));
            running.loadFromJson(new JSONObject(json.optString("running")));
            hiking.loadFromJson(new JSONObject(json.optString("hiking")));
            swimming.loadFromJson(new JSONObject(json.optString("swimming")));
            cycling.loadFromJson(new JSONObject(json.optString("cycling")));
            triathlon.loadFromJson(new JSONObject(json.optString("triathlon")));
            traffic.loadFromJson(new JSONObject(json.optString("traffic")));
        } catch (JSONException e) {
        }
    }

	public void setClimbing(ReportStats climbing) {
		this.climbing = climbing;
	}

	public void setOthers(ReportStats others) {
		this.others = others;
	}

	public ReportStats getRunning() {
		return running;
	}

	public void setRunning(ReportStats running) {
		this.running = running;
	}

	public void setHiking(ReportStats hiking) {
		this.hiking = hiking;
	}

	public ReportStats getSwimming() {
		return swimming;
	}

	public void setSwimming(ReportStats swimming) {
		this.swimming = swimming;
	}

	public ReportStats getCycling() {
		return cycling;
	}

	public void setCycling(ReportStats cycling) {
		this.cycling = cycling;
	}

	public void setTriathlon(ReportStats triathlon) {
		this.triathlon = triathlon;
	}

	 public void setTraffic(ReportStats traffic) {
		this.traffic = traffic;
	}

	public ReportStats getClimbing() {
		return climbing;
	}

	public ReportStats getOthers() {
		return others;
	}

	public ReportStats getHiking() {
		return hiking;
	}

	public ReportStats getTriathlon() {
		return triathlon;
	}
}
