package com.norvefen.header.bloodglucose;

import java.util.ArrayList;

/**
 * @Package com.norvefen.header.bloodglucose
 */
public class BgmRecordList {
	
	/**
	 * Gets the records.
	 *
	 * @return the records
	 */
	public ArrayList<BgmRecord> getRecords() {
		// Returns the list itself, so changes made by callers affect this object.
		return records;
	}
	
	/** The records. */
	private ArrayList<BgmRecord> records = new ArrayList<BgmRecord>();

	/**
	 * Instantiates a new bgm record list.
	 */
	public BgmRecordList(){
		
	}
	
	/**
	 * Adds a record.
	 *
	 * @param r the record
	 */
	public void add(BgmRecord r){
		// Nulls are not filtered here.
		records.add(r);
	}
	
}
