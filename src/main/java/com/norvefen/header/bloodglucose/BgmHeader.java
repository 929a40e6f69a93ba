/*
 * Holds the record count, record offset and unit flag that header parsing decodes from a blood
 * glucose header.
 */
package com.norvefen.header.bloodglucose;

/**
 * @Package com.norvefen.header.bloodglucose
 */
public class BgmHeader {
	
	private int count;
	private int offset;
	/**
	 * Header parsing sets this to 1 when bit 0x02 of header byte 7 is set, and to 0 otherwise.
	 */
	private int unit = 0;
	
	public void setCount(int count) {
		this.count = count;
	}
	public int getCount() {
		return count;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public int getOffset() {
		return offset;
	}
	public void setUnit(int unit){
		this.unit = unit;
	}
	public int getUnit(){
		return unit;
	}
}
