/*
 * Holds the decoded header of a device memory dump for up to three users (indexes 0 to 2), with
 * each user's record position and full flag, plus the memory type, base year and selected user
 * index. getPersonCount and getRecordLimit look up RecordParserFactory's tables by memory type,
 * and RecordParserFactory.parseMemoryRecords reads these values to find which stored records to
 * decode.
 */
package com.norvefen.bloodpressure;

public class RecordHeader  {
	
	private byte[] rawData = new byte[16];
	private boolean flagSet = false;
	/**
	 * One slot per user index 0, 1 and 2; parseMemoryRecords reads the selected user's slot as the
	 * record count, or as the rotation point when that user's full flag is set.
	 */
	private int personIndex0;
	private int personIndex1;
	private int personIndex2;
	private boolean fullBits0;
	private boolean fullBits1;
	private boolean fullBits2;
	
	private int baseYear;




	public void setRawData(byte[] rawData){
		this.rawData = rawData;
	}

	public void setFlagSet(boolean flagSet){
		this.flagSet = flagSet;
	}

	/**
	 * An index outside 0 to 2 returns -1 rather than throwing.
	 */
	public int getPersonIndex(int user_index) {
		int person_index = -1;
		if(user_index == 0)
			person_index = personIndex0;
		else if(user_index == 1)
			person_index = personIndex1;
		else if(user_index == 2)
			person_index = personIndex2;
		
		return person_index;
	}

	/**
	 * An index outside 0 to 2 is ignored and nothing changes.
	 */
	public void setPersonIndex(int user_index,int person_index) {
		if(user_index == 0)
			this.personIndex0 = person_index;
		else if(user_index == 1)
			this.personIndex1 = person_index;
		else if(user_index == 2)
			this.personIndex2 = person_index;
	}

	/**
	 * An index outside 0 to 2 reads as false.
	 */
	public boolean isFullBits(int user_index) {
		boolean full_bits = false;
		if(user_index == 0)
			full_bits = this.fullBits0;
		else if(user_index == 1)
			full_bits = this.fullBits1;
		else if(user_index == 2)
			full_bits = this.fullBits2;
		
		return full_bits;
	}
	
	
	 /**
	  * While memoryType is still -1 this yields -1, the factory's value for an unknown type.
	  */
	 public int getPersonCount() {
		 return RecordParserFactory.getPersonCountForType(this.getMemoryType());
	 }
	 
	 public int getRecordLimit() {
		 return RecordParserFactory.getRecordLimitForType(this.getMemoryType());
	 }
	 

	/**
	 * As with setPersonIndex, an index outside 0 to 2 changes nothing.
	 */
	public void setFullBits(int user_index,boolean full_bits) {
		if(user_index == 0)
			this.fullBits0 = full_bits;
		else if(user_index == 1)
			this.fullBits1 = full_bits;
		else if(user_index == 2)
			this.fullBits2 = full_bits;
	}





	public int getMemoryType() {
		return memoryType;
	}

	public void setMemoryType(int memory_type) {
		this.memoryType = memory_type;
	}
	
	

 	public int getBaseYear() {
		return baseYear;
	}

	// 0xFF marks an unset base year
	public void setBaseYear(int baseYear) {
		// Storing 0 makes the record parsers, which test baseYear > 0, take the year from the
		// current date instead.
		if(baseYear != 0xFF)
			this.baseYear = baseYear;
		else
			this.baseYear = 0;
	}

	/**
	 * Starts at -1 so an unset type falls into the factory's default branches, giving a limit of 0
	 * records.
	 */
	private int memoryType = -1;

	private int userIndex;
	
 	public int getUserIndex() {
		return this.userIndex;
	}
 	
 	public void setUserIndex(int index){
 		this.userIndex = index;
 	}

	

	
}
