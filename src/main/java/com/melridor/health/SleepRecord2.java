/*
 * Holds one night's sleep and converts it to local JSON, back from it, and to a score-and-time
 * server object. The record has a score, a list of SleepSegment objects, a start time and an
 * optional end time. Segments are stored under manageSleeps as an array of JSON strings, one per
 * segment, which parseSleepSegments turns back into objects. fromJSON replaces the segment list
 * with a new one, while getSleepSegments and setSleepSegments share the list itself with callers.
 */
package com.melridor.health;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.customizeclass.data.SleepSegment;
import com.melridor.contract.MelridorUtils;

public class SleepRecord2 {

	private long primaryKey;

	private int gid;

	private int score;

	/**
	 * Not null after the constructor or a completed fromJSON; an absent manageSleeps array gives
	 * an empty list.
	 */
	private ArrayList<SleepSegment> sleepSegments;

	private Date timestamp;

	private Date endTime;
	
	private long timestampForCompare;

	private String sourceName;

	private boolean IsCommitted;
	private boolean IsDeleted;
	private boolean IsModified;

	public SleepRecord2() {
		this.gid = 0;
		this.score = 0;
		this.sleepSegments = new ArrayList<SleepSegment>();
		// endTime stays null until set or loaded, and toJSONString writes it only when set.
		this.timestamp = new Date();
		this.timestampForCompare = this.timestamp.getTime();
		this.sourceName = "";

		this.IsCommitted = false;
		this.IsDeleted = false;
		this.IsModified = false;

	}

	public String toJSONString() {
		JSONObject json = new JSONObject();
		try {
			json.put("primaryKey", this.primaryKey);
			json.put("gid", this.gid);
			json.put("score", this.score);

			JSONArray jsonSegments = new JSONArray();

			for (SleepSegment segment : this.sleepSegments) {

				// Each segment goes in as its JSON text rather than as a nested object, which is
				// why parseSleepSegments parses each element again.
				jsonSegments.put(segment.toJSONString());
			}

			json.put("manageSleeps", jsonSegments);

			json.put("timestamp", this.timestamp.getTime());

			if (this.endTime != null) {
				json.put("endTime", this.endTime.getTime());
			}

			json.put("timestampForCompare", this.timestampForCompare);

			json.put("sourceName", this.sourceName);

			
			json.put("isCommit", this.IsCommitted);
			json.put("isDelete", this.IsDeleted);
			json.put("isModify", this.IsModified);

		} catch (JSONException e) {
		}

		return json.toString();
	}
	
	
	public JSONObject toServerJSON() {

		JSONObject json = new JSONObject();

		try {
			json.put("score", String.valueOf(this.score));
			// Only the score and start time go to the server; segments and end time stay local.
			json.put("timestamp", MelridorUtils.formatDate(this.timestamp, "yyyy-MM-dd HH:mm:ss",  TimeZone.getDefault()));			

		} catch (JSONException e) {
		}

		return json;
	}

	public void fromJSON(JSONObject json) {

		try {
			this.primaryKey = json.optLong("primaryKey");

			this.gid = json.optInt("gid");
			this.score = json.optInt("score");

			// A malformed segment throws here and ends the try block. The segment list and every
			// field below then keep their previous values, while primaryKey, gid and score are
			// already updated.
			this.sleepSegments = this.parseSleepSegments(json.optJSONArray("manageSleeps"));

			this.timestamp = new Date(json.optLong("timestamp"));
			
			// A record saved without an end time gets the epoch here.
			this.endTime = new Date(json.optLong("endTime"));
			
			this.timestampForCompare = json.optLong("timestampForCompare");

			this.sourceName = json.optString("sourceName");

			this.IsCommitted = json.optBoolean("isCommit");
			this.IsDeleted = json.optBoolean("isDelete");
			this.IsModified = json.optBoolean("isModify");

		} catch (JSONException e) {
		}

	}

	/**
	 * Returns a new list, empty for a null array. For two stored segment strings it returns two
	 * SleepSegment objects in the same order. optString on an element that is a nested object
	 * gives that object's text, which parses the same way.
	 */
	public ArrayList<SleepSegment> parseSleepSegments(JSONArray jsonLab) throws JSONException {

		ArrayList<SleepSegment> mList = new ArrayList<SleepSegment>();

		if (jsonLab != null) {
			for (int i = 0; i < jsonLab.length(); i++) {
				SleepSegment mSleepInfo = new SleepSegment();
				mSleepInfo.fromJSONObject(new JSONObject(jsonLab.optString(i)));

				mList.add(mSleepInfo);
			}
		}
		return mList;
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public ArrayList<SleepSegment> getSleepSegments() {
		return sleepSegments;
	}

	public void setSleepSegments(ArrayList<SleepSegment> sleepSegments) {
		this.sleepSegments = sleepSegments;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
		// Only the start time feeds the comparison value; setEndTime leaves it unchanged.
		this.timestampForCompare = this.timestamp.getTime();
	}
	
	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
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

	public void setCommitted(boolean value) {
		this.IsCommitted = value;
	}

}
