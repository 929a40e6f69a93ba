/*
 * Holds one blood oxygen reading and converts it to local JSON, back from it, and to a two-field
 * server object. The local form matches HeartRateRecord2: epoch milliseconds, a separately stored
 * comparison value, the device time zone and the three status flags.
 */
package com.melridor.health;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;

public class OxygenRecord {
	/**
	 * Stays 0 until setPrimaryKey or fromJSON assigns it.
	 */
	private long primaryKey;

	private int gid;
	
	private Date timestamp;

	private long timestampForCompare;

	private String sourceName;

	private int spO2;
	
	private boolean IsCommitted;
	private boolean IsDeleted;
	private boolean IsModified;

	public OxygenRecord() {

		this.gid = 0;

		this.timestamp = new Date();
		this.timestampForCompare = this.timestamp.getTime();

		this.sourceName = "";
		
		this.spO2 = 0;

		this.IsCommitted = false;
		this.IsDeleted = false;
		this.IsModified = false;

	}

	public String toJSONString() {

		JSONObject json = new JSONObject();

		try {

			json.put("primaryKey",
					this.primaryKey);

			json.put("gid", this.gid);

			json.put("timestamp",
					this.timestamp.getTime());
			json.put("timestampForCompare",
					this.timestampForCompare);

			// Only written; fromJSON never reads the timezone key.
			json.put("timezone", DeviceContract.timezone);
			json.put("sourceName", this.sourceName);
			json.put("spO2", this.spO2);
			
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
		
		// A missing timestamp gives the epoch, not the current time.
		this.timestamp = new Date(json.optLong("timestamp"));

		this.timestampForCompare = json
				.optLong("timestampForCompare");

		this.sourceName = json.optString("sourceName");

		this.spO2 = json.optInt("spO2");

		this.IsCommitted = json.optBoolean("isCommit");
		this.IsDeleted = json.optBoolean("isDelete");
		this.IsModified = json.optBoolean("isModify");

	}
	
	public JSONObject toServerJSON() {

		JSONObject json = new JSONObject();

		try {

			// The server key is spo2 in lower case, while the local JSON uses spO2. The value is
			// sent as a string, so 97 goes out as "97".
			json.put("spo2", String.valueOf(this.spO2));
			// Uses the device's default zone, so the text depends on the phone's setting at the
			// time of sending.
			json.put("timestamp", MelridorUtils.formatDate(this.timestamp, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()));

		} catch (JSONException e) {
		}

		return json;

	}
	
	
	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		// Both fields change together here; a null date throws at getTime().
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

	public int getSpO2() {
		return spO2;
	}

	public void setSpO2(int spO2) {
		this.spO2 = spO2;
	}
	
	public void setCommitted(boolean value) {
		this.IsCommitted = value;
	}

}
