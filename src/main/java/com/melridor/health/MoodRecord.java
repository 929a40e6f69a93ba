/*
 * Holds one mood entry and converts it to local JSON, back from it, and to the server's form. The
 * entry has a free-text comment, the source it was entered from and a unit code. The local form
 * keeps the timestamp as epoch milliseconds plus a separately stored comparison value. The server
 * form instead sends formatted time with a zone offset taken from MelridorUtils for that instant,
 * and leaves out the unit and the bookkeeping flags.
 */
package com.melridor.health;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.contract.MelridorUtils;

public class MoodRecord {
	private long primaryKey;

	private int gid;

	private String mood;

	private String comment;

	/**
	 * Defaults to manual for new entries, but fromJSON sets it to an empty string when the key is
	 * absent.
	 */
	private String inputSource;

	/**
	 * Left at the int default 0 by the constructor and written to the local JSON only.
	 */
	private int unit;

	private Date timestamp;

	private long timestampForCompare;

	private boolean IsCommitted;
	private boolean IsDeleted;
	private boolean IsModified;

	public MoodRecord() {
		this.gid = 0;

		this.mood = "";
		this.comment = "";
		this.inputSource = "manual";
		this.timestamp = new Date();
		this.timestampForCompare = this.timestamp.getTime();

		this.IsCommitted = false;
		this.IsDeleted = false;
		this.IsModified = false;
	}

	public String toJSONString() {

		JSONObject json = new JSONObject();

		try {
			json.put("primaryKey", this.primaryKey);

			json.put("gid", this.gid);

			json.put("mood", this.mood);
			json.put("comment", this.comment);
			json.put("inputSource", this.inputSource);
			json.put("unit", this.unit);
			json.put("timestamp", this.timestamp.getTime());
			json.put("timestampForCompare", this.timestampForCompare);
			json.put("isCommit", this.IsCommitted);
			json.put("isDelete", this.IsDeleted);
			json.put("isModify", this.IsModified);

		} catch (JSONException e) {}

		return json.toString();
	}

	public JSONObject toServerJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("timestamp", MelridorUtils.formatDate(this.timestamp, "yyyy-MM-dd HH:mm:ss"));
			// The offset is taken for this record's own timestamp, the same instant formatted on
			// the line above.
			json.put("timezone", MelridorUtils.getTimeZoneOffset(this.timestamp));
			json.put("memberID", "1");
			json.put("inputSource", this.inputSource);
			
			json.put("mood", this.mood);
			json.put("comment", this.comment);
		} catch (JSONException e) {}
		return json;
	}

	public void fromJSON(JSONObject json) {
		this.primaryKey = json.optLong("primaryKey");

		this.gid = json.optInt("gid");

		this.mood = json.optString("mood");
		this.comment = json.optString("comment");
		this.inputSource = json.optString("inputSource");
		this.unit = json.optInt("unit");
		// A missing key reads as 0, giving the epoch. timestampForCompare is read from its own
		// key, not derived from this date.
		this.timestamp = new Date(json.optLong("timestamp"));
		this.timestampForCompare = json.optLong("timestampForCompare");

		this.IsCommitted = json.optBoolean("isCommit");
		this.IsDeleted = json.optBoolean("isDelete");
		this.IsModified = json.optBoolean("isModify");
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}
	
	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setInputSource(String mood) {
		this.inputSource = mood;
	}
	
	public void setTimestamp(Date timestamp) {
		// Keeps the comparison value in milliseconds, equal to the date's getTime(); a null date
		// throws here.
		this.timestamp = timestamp;
		this.timestampForCompare = this.timestamp.getTime();
	}

	public long getTimestampForCompare() {
		return timestampForCompare;
	}

	public boolean isCommitted() {
		return this.IsCommitted;
	}

	public void setCommitted(boolean IsCommitted) {
		this.IsCommitted = IsCommitted;
	}

	/** The unit system (0 metric) the entry was made in. */
	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}
}
