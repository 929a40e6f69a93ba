/*
 * Holds one medication entry and serializes it to local JSON and back. The entry has a dose, dates
 * kept as free text, a dosing alarm and seven repeat-day flags. toJSONString nests the alarm as
 * its own JSON text and packs the repeat days with MelridorUtils.fromRepeatBits. fromJSON reverses
 * both, with a fresh JSONObject parse for the alarm and toRepeatBits for the days. Three notify
 * flags and the commit, delete and modify flags are carried as plain booleans. fromJSON fills the
 * existing AlarmSettings object in place rather than replacing it.
 */
package com.melridor.health;

import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.AlarmSettings;

public class MedicationRecord {
	/**
	 * Stays 0 until setPrimaryKey or fromJSON sets it.
	 */
	private long primaryKey;

	private int gid;

	private String drug_name;
	
	private String prescription_date;
	
	private int prescription_quantity;
	private String prescription_quantity_unit;
	
	private int dosage;
	private String dosing_unit;
	private String frequency;
	private String followup_date;
	private String usage;
	private AlarmSettings dosing_time_info;
	/**
	 * Holds seven entries by default, each 1. getRepeatDays returns this same array and
	 * setRepeatDays keeps the caller's array, so editing it outside changes this record.
	 */
	private byte[] repeat_days;
	
	private boolean IsBandAlarmNotify;
	private boolean IsFollowUpNotify;
	private boolean IsDosingTimeNotify;

	
	
	public boolean isBandAlarmNotify() {
		return IsBandAlarmNotify;
	}

	public void setBandAlarmNotify(boolean isBandAlarmNotify) {
		this.IsBandAlarmNotify = isBandAlarmNotify;
	}
	
	public boolean isFollowupNotify() {
		return IsFollowUpNotify;
	}

	public void setFollowupNotify(boolean IsFollowUpNotify) {
		this.IsFollowUpNotify = IsFollowUpNotify;
	}
	
	public boolean isDosingNotify() {
		return IsDosingTimeNotify;
	}

	public void setDosingNotify(boolean IsDosingTimeNotify) {
		this.IsDosingTimeNotify = IsDosingTimeNotify;
	}

	/**
	 * Declared after the notify accessors but part of the same record state. They default to false
	 * and are only read and written through the JSON methods.
	 */
	private boolean IsCommitted;
	private boolean IsDeleted;
	private boolean IsModified;

	public MedicationRecord() {
		this.gid = 0;

		this.drug_name = "";
		this.prescription_date = "";
		this.prescription_quantity = 0;
		this.prescription_quantity_unit = "";
		this.dosage = 0;
		this.dosing_unit = "";
		this.frequency = "";
		this.followup_date = "";
		this.usage = "";
		// The dosing alarm starts enabled; fromJSON later fills this same instance rather than
		// creating a new one.
		this.dosing_time_info = new AlarmSettings(null, null);
		this.dosing_time_info.setEnabled(true);
		this.repeat_days = new byte[] {1, 1, 1, 1, 1, 1, 1};
		
		this.IsBandAlarmNotify = false;
		this.IsFollowUpNotify = false;
		this.IsDosingTimeNotify = false;

		this.IsCommitted = false;
		this.IsDeleted = false;
		this.IsModified = false;
	}

	public String toJSONString() {
		JSONObject json = new JSONObject();

		try {

			json.put("primaryKey", this.primaryKey);

			json.put("gid", this.gid);

			json.put("drugName", this.drug_name);
			// The keys prescriptionData and followupData hold the date strings. fromJSON reads the
			// same spellings, so both sides must change together.
			json.put("prescriptionData", this.prescription_date);
			json.put("prescriptionQuantity", this.prescription_quantity);
			json.put("prescriptionQuantityUnit", this.prescription_quantity_unit);
			json.put("dosage", this.dosage);
			json.put("dosingUnit", this.dosing_unit);
			json.put("frequency", this.frequency);
			json.put("followupData", this.followup_date);
			json.put("usage", this.usage);
			// Stored as a nested JSON string rather than an object, which is why fromJSON parses
			// it again with new JSONObject.
			json.put("dosingTimeInfo", this.dosing_time_info.toJSONString());
			json.put("repeatDays", MelridorUtils.fromRepeatBits( this.repeat_days ) );
			
			json.put("bandAlarmNotify", this.IsBandAlarmNotify);
			json.put("followupNotify", this.IsFollowUpNotify);
			json.put("dosingNotify", this.IsDosingTimeNotify);
			
			json.put("isCommit", this.IsCommitted);
			json.put("isDelete", this.IsDeleted);
			json.put("isModify", this.IsModified);

		} catch (JSONException e) {
		}

		return json.toString();
	}

	public void fromJSON(JSONObject json) {

		try {
			this.primaryKey = json.optLong("primaryKey");

			this.gid = json.optInt("gid");

			this.drug_name = json.optString("drugName");
			this.prescription_date = json.optString("prescriptionData");
			// prescriptionQuantity and dosage fall back to 0 when absent or not numeric.
			this.prescription_quantity = json.optInt("prescriptionQuantity", 0);
			this.prescription_quantity_unit = json.optString("prescriptionQuantityUnit");
			this.dosage = json.optInt("dosage", 0);
			this.dosing_unit = json.optString("dosingUnit");
			this.frequency = json.optString("frequency");
			this.followup_date = json.optString("followupData");
			this.usage = json.optString("usage");
			
			// When dosingTimeInfo is missing, optString gives an empty string and this constructor
			// throws JSONException. The catch then leaves repeat_days and every flag below with
			// their earlier values.
			JSONObject jsonDosingTime = new JSONObject( json.optString("dosingTimeInfo") );
			this.dosing_time_info.fromJSON(jsonDosingTime);
			// A missing repeatDays key reads as 0 and goes through toRepeatBits like any other
			// value.
			this.repeat_days = MelridorUtils.toRepeatBits( json.optInt("repeatDays") );
			
			this.IsBandAlarmNotify = json.optBoolean("bandAlarmNotify");
			this.IsFollowUpNotify = json.optBoolean("followupNotify");
			this.IsDosingTimeNotify = json.optBoolean("dosingNotify");

			this.IsCommitted = json.optBoolean("isCommit");
			this.IsDeleted = json.optBoolean("isDelete");
			this.IsModified = json.optBoolean("isModify");

		} catch (JSONException e) {
		}
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getDrugName() {
		return drug_name;
	}

	public void setDrugName(String drug_name) {
		this.drug_name = drug_name;
	}

	public String getPrescriptionData() {
		return prescription_date;
	}

	public void setPrescriptionData(String prescription_date) {
		this.prescription_date = prescription_date;
	}

	public int getPrescriptionQuantity() {
		return prescription_quantity;
	}

	public void setPrescriptionQuantity(int prescription_quantity) {
		this.prescription_quantity = prescription_quantity;
	}

	public String getPrescriptionQuantityUnit() {
		return prescription_quantity_unit;
	}

	public void setPrescriptionQuantityUnit(String PrescriptionQuantityUnit) {
		this.prescription_quantity_unit = PrescriptionQuantityUnit;
	}
	
	public int getDosage() {
		return dosage;
	}

	public void setDosage(int dosage) {
		this.dosage = dosage;
	}

	public String getDosingUnit() {
		return dosing_unit;
	}

	public void setDosingUnit(String dosing_unit) {
		this.dosing_unit = dosing_unit;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	
	public String getFollowupData() {
		return followup_date;
	}

	public void setFollowupData(String followup_date) {
		this.followup_date = followup_date;
	}
	
	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}
	
	public AlarmSettings getDosingTimeInfo() {
		return dosing_time_info;
	}

	public void setDosingTimeInfo(AlarmSettings dosing_time_info) {
		this.dosing_time_info = dosing_time_info;
	}
	
	public byte[] getRepeatDays() {
		return repeat_days;
	}

	public void setRepeatDays(byte[] repeat_days) {
		this.repeat_days = repeat_days;
	}
}
