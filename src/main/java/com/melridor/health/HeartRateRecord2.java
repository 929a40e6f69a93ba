/*
 * Holds one pulse reading and moves it between two JSON forms. toJSONString builds the local form,
 * which fromJSON reads back key for key, and toServerJSON builds a smaller object with only the
 * pulse and a formatted time. The constructor and setTimestamp set the timestamp and its
 * comparison value together, but fromJSON reads each of them from its own key. The commit, delete
 * and modify flags travel only through the local JSON.
 */
package com.melridor.health;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;

public class HeartRateRecord2 {
	/**
	 * Not set by the constructor, so it stays 0 until setPrimaryKey or fromJSON gives it a value.
	 */
	private long primaryKey;

	private int gid;
	
	private Date timestamp;

	private long timestampForCompare;

	private String sourceName;

	private int pulse;
	
	private boolean IsCommitted;
	private boolean IsDeleted;
	private boolean IsModified;

	public HeartRateRecord2() {

		this.gid = 0;

		this.timestamp = new Date();
		this.timestampForCompare = this.timestamp.getTime();

		this.sourceName = "";
		
		this.pulse = 0;
		
		this.IsCommitted = false;
		this.IsDeleted = false;
		this.IsModified = false;

	}

	public String toJSONString() {

		JSONObject json = new JSONObject();

		// A JSONException here is dropped, so the returned text holds only the keys put before it.
		try {

			json.put("primaryKey",this.primaryKey);

			json.put("gid", this.gid);

			json.put("timestamp", this.timestamp.getTime());
			json.put("timestampForCompare", this.timestampForCompare);
			
			// Written for the local form only; fromJSON does not read it back.
			json.put("timezone", DeviceContract.timezone);
			json.put("sourceName", this.sourceName);
			json.put("pulse", this.pulse);
			json.put("isCommit", this.IsCommitted);
			json.put("isDelete", this.IsDeleted);
			json.put("isModify", this.IsModified);

		} catch (JSONException e) {
		}

		return json.toString();
	}

	public void fromJSON(JSONObject json) {

		this.primaryKey = json.optLong("primaryKey");

		this.gid = json.optInt("gid");

		// A missing key reads as 0, which gives the epoch rather than the current time.
		this.timestamp = new Date(json.optLong("timestamp"));
		this.timestampForCompare = json.optLong("timestampForCompare");

		this.sourceName = json.optString("sourceName");

		this.pulse = json.optInt("pulse");
		
		this.IsCommitted = json.optBoolean("isCommit");
		this.IsDeleted = json.optBoolean("isDelete");
		this.IsModified = json.optBoolean("isModify");

	}
	
	public JSONObject toServerJSON() {

		JSONObject json = new JSONObject();

		try {
			json.put("pulse", String.valueOf(this.pulse));
			// Formatted in the device's default time zone, so the same instant gives different
			// text on devices set to different zones.
			json.put("timestamp", MelridorUtils.formatDate(this.timestamp, "yyyy-MM-dd HH:mm:ss",  TimeZone.getDefault()));

		} catch (JSONException e) {
		}

		return json;
	}
	
	
	
	
	
	
	public Date getTimestamp() {
		return timestamp;
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
		this.timestampForCompare = this.timestamp.getTime();
	}

	public long getTimestampForCompare() {
		return timestampForCompare;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	public int getPulse() {
		return pulse;
	}

	public void setPulse(int pulse) {
		this.pulse = pulse;
	}
	
	public void setCommitted(boolean IsCommitted) {
		this.IsCommitted = IsCommitted;
	}
}
