/*
 * Bundles step totals for this year, all time, this week and this month with an owner id, and
 * stores them as one local JSON text. Each total is a ReportSummary nested as its own JSON string.
 * fromJSON parses each string again into the existing ReportSummary objects; only setThisMonth
 * replaces one of them.
 */
package com.melridor.health;

import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.customizeclass.data.ReportSummary;

public class StepSummary {

    /**
     * Stays 0 until setPrimaryKey or fromJSON sets it.
     */
    private long primaryKey;

	private String ownerGID;	
	
    private ReportSummary thisYear;
    private ReportSummary total;
    private ReportSummary thisWeek;
    private ReportSummary thisMonth;
	
    
	public StepSummary(){
		this.ownerGID = "";
		this.thisYear = new ReportSummary();
		this.total = new ReportSummary();
		this.thisWeek = new ReportSummary();
		this.thisMonth = new ReportSummary();
	}
	
	public String toJSONString(){
		JSONObject json = new JSONObject();
		try {		
	
			json.put("primaryKey", this.primaryKey);
			
			json.put("ownerGID", this.ownerGID);
			json.put("thisYear", this.thisYear.toJSONString());
			json.put("total", this.total.toJSONString());
			json.put("thisWeek", this.thisWeek.toJSONString());
			json.put("thisMonth", this.thisMonth.toJSONString());
		} catch (JSONException e) {
		}
		return json.toString();
	}
	
	public void fromJSON(JSONObject json){
		
		try {
			this.primaryKey =  json.optLong("primaryKey");
			
			this.ownerGID = json.optString("ownerGID");
			// These run in order. A missing key yields an empty string and the parse throws, so
			// that summary and all after it keep their previous contents.
			this.thisYear.fromJSONObject( new JSONObject( json.optString("thisYear") ) );
			this.total.fromJSONObject( new JSONObject( json.optString("total") ) );
			this.thisWeek.fromJSONObject( new JSONObject( json.optString("thisWeek") ) );
			this.thisMonth.fromJSONObject( new JSONObject( json.optString("thisMonth") ) );
			
		} catch (JSONException e) {
		}

	}
	

	public long getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}
	
	public void setOwnerGid(String ownerGid) {
		this.ownerGID = ownerGid;
	}
	
	public ReportSummary getThisMonth(){
		return this.thisMonth;
	}
	
	public void setThisMonth(ReportSummary thisMonth){
		this.thisMonth = thisMonth;
	}

}
