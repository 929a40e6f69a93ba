package com.norvefen.header.bloodglucose;

public class BgmRecord implements Comparable {

	/** The concentration. */
	private float concentration;
	
	/** The type. */
	private int type;
	
	/** The time. */
	private String time;
	
	/** The date. */
	private String date;
	
	private int rawValue;
	
	private int unit;

	/**
	 * Compare time.
	 *
	 * @param r the r
	 * @return the int
	 */
	public int compareTime(BgmRecord r) {
		// Compares yyMMddHHmm numbers, so the result gives order, not elapsed
		// minutes.
		return Long.compare(getTimestamp(), r.getTimestamp());
	}
	
	@Override
	public int compareTo(Object o) {	
		return compareTime((BgmRecord)o);
	}

	public long getTimestamp(){
		if(date != null && time != null){
			// Builds yyMMddHHmm from a yyyyMMdd date and an HH:mm time, e.g. "20150307" and
			// "12:30" give 1503071230.
			String res = date.substring(2) + time.substring(0, 2) + time.substring(3, 5);
			return Long.parseLong(res);
		}
		// Returns -1 when the date or time is unset, so such records compare lower than dated
		// ones.
		return -1;
	}
	
	
	/**
	 * Sets the rawValue.
	 *
	 * @param rawValue the rawValue to set
	 */
	public void setRawValue(int rawValue) {
		this.rawValue = rawValue;
	}

	/**
	 * Sets the date.
	 *
	 * @param date the date to set
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Sets the time.
	 *
	 * @param time the time to set
	 */
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Sets the concentration.
	 *
	 * @param concentration the concentration to set
	 */
	public void setConcentration(float concentration) {
		this.concentration = concentration;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

}
