/*
 * Holds one day's step entry and converts it to local JSON, back from it, to a server object and
 * to a readable string. The entry is keyed by a step goal value and a timestamp. setTimestamp
 * snaps the date to the start of its day, so records set through it for the same day share one
 * comparison value. The server form sends the gid, a member id, the day as yyyy-MM-dd and the step
 * value, all as strings.
 */
package com.melridor.health;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.contract.MelridorUtils;

public class StepRecord2 {
	private long primaryKey;

	private int gid;

	private int stepGoal;

	private Date timestamp;

	private long timestampForCompare;

	private boolean IsCommitted;
	private boolean IsDeleted;
	private boolean IsModified;

	public StepRecord2() {
		this.gid = 0;
		this.stepGoal = 0;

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
			
			json.put("stepGoal", this.stepGoal);						
			json.put("timestamp", this.timestamp.getTime());			
			json.put("timestampForCompare", this.timestampForCompare);
						
			
			json.put("isCommit", this.IsCommitted);
			json.put("isDelete", this.IsDeleted);
			json.put("isModify", this.IsModified);
			
		} catch (JSONException e) {
		}
		
		return json.toString();
	}
	
	/**
	 * Uses the same keys as toJSONString, but puts the Date object itself rather than epoch
	 * milliseconds. The timestamp in this text is therefore not the number fromJSON expects.
	 */
	@Override
	public String toString() {
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("primaryKey", this.primaryKey);
			json.put("gid", this.gid);
			
			json.put("stepGoal", this.stepGoal);						
			json.put("timestamp", this.timestamp);			
			json.put("timestampForCompare", this.timestampForCompare);
						
			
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
		
		this.stepGoal = json.optInt("stepGoal");
		// timestampForCompare is read from its own key and not recomputed from this date, so it
		// keeps whatever unit it was saved in.
		this.timestamp = new Date(json.optLong("timestamp"));	
		this.timestampForCompare = json.optLong("timestampForCompare");
		
		
		this.IsCommitted = json.optBoolean("isCommit");
		this.IsDeleted = json.optBoolean("isDelete");
		this.IsModified = json.optBoolean("isModify");
	}
	
	
	public JSONObject toServerJSON(){
		JSONObject json = new JSONObject();
		
		try {
			json.put("gid", String.valueOf(this.gid));
			json.put("memberID", "1");
			json.put("date", MelridorUtils.formatDate(this.timestamp, "yyyy-MM-dd"));
			// The steps field is filled from stepGoal.
			json.put("steps", String.valueOf(this.stepGoal));
		} catch (JSONException e) {
		}
		
		return json;
	}
	
	
	
	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}
	
	public void setGid(int gid){
		this.gid = gid;
	}
	
	
	public int getStepGoal() {
		return stepGoal;
	}

	public void setStepGoal(int stepGoal) {
		this.stepGoal = stepGoal;
	}

	public void setTimestamp(Date timestamp) {

		// Normalized to the start of the day; the compare value is kept in seconds here
		this.timestamp = MelridorUtils.getStartOfDay(timestamp);
		// For a start of day at 86400000 ms this stores 86400.
		this.timestampForCompare = this.timestamp.getTime() / 1000;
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


	/**
	 * Returns the same value as getStepGoal.
	 */
	public int getGoal() {
		return getStepGoal();
	}
}
