/*
 * Decodes blood pressure readings from device byte packets into TrackPoint objects, storing
 * systolic as speed, diastolic as heading, pulse as status and reading kind as direction. A memory
 * record is 8 bytes: month and year offset in byte 0, day in byte 1, hour and flag bits in byte 2,
 * minute in byte 3, pressure digits in bytes 4 to 6 and pulse in byte 7. parseRecords parses a
 * header through HeaderParserFactory and then decodes one or four records, while
 * parseMemoryRecords takes a RecordHeader and decodes a user's stored records, reordering them
 * with rotateRecords when that user's memory is full. parseMeasurementPacket decodes a separate
 * single-packet layout, and a failed range check in any parser raises ParseException2.
 */
package com.norvefen.bloodpressure;

import com.norvefen.header.HeaderParserFactory;
import com.norvefen.header.ParseException2;
import java.util.Calendar;

public class RecordParserFactory {
		
	/**
	 * Created on the first getInstance call; the class keeps no other state.
	 */
	private  static RecordParserFactory instance = null;
	
	private RecordParserFactory() {
		
	} 

	public static RecordParserFactory getInstance() {
		if (instance == null) {
			instance = new RecordParserFactory();
		}
		return instance;
	}
 
	

	/**
	 * Valid types are 0 to 8; for example type 5 gives 3 persons, and any other value, including
	 * the -1 of an unset header, gives -1.
	 */
	public static int getPersonCountForType(int memoryTypeIdx) {
		int person_count = 1;
		if(memoryTypeIdx == 0) {
			person_count = 1;
		} else if(memoryTypeIdx == 1) {
			person_count = 2;
		} else if(memoryTypeIdx == 2) {
			person_count = 1;
		} else if(memoryTypeIdx == 3) {
			person_count = 2;
		} else if(memoryTypeIdx == 4) {
			person_count = 2;
		} else if(memoryTypeIdx == 5) {
			person_count = 3;
		} else if(memoryTypeIdx == 6) {
			person_count = 3;
		} else if(memoryTypeIdx == 7) {
			person_count = 3;
		} else if(memoryTypeIdx == 8) {
			person_count = 2;
		} else {
			person_count = -1;
		}
		
		return person_count;
	}
	
	/**
	 * The capacities match those that parseMemoryRecords passes to rotateRecords for a full
	 * memory; for example type 3 gives 48 records.
	 */
	public static int getRecordLimitForType(int memoryTypeIdx) {
		int recordLimit = 60;
		if(memoryTypeIdx == 0) {
			//Memory Type0
			recordLimit = 99;
		} else if(memoryTypeIdx == 1) {
			//Memory Type1
			recordLimit = 90;
		} else if(memoryTypeIdx == 2) {
			//Memory Type2
			recordLimit = 60;
		} else if(memoryTypeIdx == 3) {
			//Memory Type3
			recordLimit = 48;
		} else if(memoryTypeIdx == 4) {
			//Memory Type4
			recordLimit = 60;
		} else if(memoryTypeIdx == 5) {
			//Memory Type5
			recordLimit = 30;
		} else if(memoryTypeIdx == 6) {
			//Memory Type6
			recordLimit = 40;
		} else if(memoryTypeIdx == 7) {
			//Memory Type7
			recordLimit = 80;
		} else if(memoryTypeIdx == 8) {
			//Memory Type8
			recordLimit = 120;
		} else {
			// Unknown types, including -1, report no capacity.
			recordLimit = 0;
		}
		
		return recordLimit;
	}
	
	
	
	// Reorders the 8-byte records so that those after currentIndex come first, followed by the rest
	private byte[] rotateRecords(int totalCount,int currentIndex,byte[] rawdata){
		// The output has the input's length, so rawdata must hold at least totalCount * 8 bytes,
		// and slots past totalCount stay zero.
		byte[] newRawData = new byte[rawdata.length];
		
		// Starts at -1 because each loop increments before writing, so the first record lands in
		// slot 0.
		int newResultCount = -1;
 			
			// Indexes here are 1-based; with totalCount 5 and currentIndex 2 the first loop copies
			// records 3, 4, 5 into slots 0 to 2.
			for(int j = currentIndex+1;j <= totalCount;j++) {
				newResultCount++;
				newRawData[newResultCount*8] = rawdata[(j-1)*8];
 				newRawData[newResultCount*8+1] = rawdata[(j-1)*8+1];
				newRawData[newResultCount*8+2] = rawdata[(j-1)*8+2];
 				newRawData[newResultCount*8+3] = rawdata[(j-1)*8+3];
				newRawData[newResultCount*8+4] = rawdata[(j-1)*8+4];
 				newRawData[newResultCount*8+5] = rawdata[(j-1)*8+5];
				newRawData[newResultCount*8+6] = rawdata[(j-1)*8+6];
 				newRawData[newResultCount*8+7] = rawdata[(j-1)*8+7];
		 		 	}
			
			
			
			// The second loop then appends records 1 and 2, giving the order 3, 4, 5, 1, 2.
			for(int j = 1;j <= currentIndex;j++) {
				newResultCount++;
				newRawData[newResultCount*8] = rawdata[(j-1)*8];
				newRawData[newResultCount*8+1] = rawdata[(j-1)*8+1];
				newRawData[newResultCount*8+2] = rawdata[(j-1)*8+2];
				newRawData[newResultCount*8+3] = rawdata[(j-1)*8+3];
				newRawData[newResultCount*8+4] = rawdata[(j-1)*8+4];
				newRawData[newResultCount*8+5] = rawdata[(j-1)*8+5];
				newRawData[newResultCount*8+6] = rawdata[(j-1)*8+6];
				newRawData[newResultCount*8+7] = rawdata[(j-1)*8+7];
		 		 	}
		
			return newRawData;
	}
	
	
	/**
	 * Parses one 8-byte memory record.
	 */
	public TrackPoint parseRecord(int baseYear,int userIndex,byte[] rawData) throws ParseException2{
		// Layout and checks match the per-record loop in parseMemoryRecords.
		TrackPoint point = new TrackPoint();
		try {
			
			// Bytes 4 to 6 are read as decimal digits per hex nibble: byte 4 = 0x10, byte 5 =
			// 0x25, byte 6 = 0x80 give systolic 100 + 20 + 5 = 125 and diastolic 0 + 80 + 0 = 80;
			// a nibble from A to F makes parseInt throw, which the catch rewraps.
			int sys_hundreds = Integer.parseInt(byteToHex(rawData[4]).substring(0, 1)) * 100;
			int dia_hundreds = Integer.parseInt(byteToHex(rawData[4]).substring(1, 2)) * 100;
			int sys_tens = Integer.parseInt(byteToHex(rawData[5]).substring(0, 1)) * 10;
			int sys_units = Integer.parseInt(byteToHex(rawData[5]).substring(1, 2)) * 1;
			int dia_tens = Integer.parseInt(byteToHex(rawData[6]).substring(0, 1)) * 10;
			int dia_units = Integer.parseInt(byteToHex(rawData[6]).substring(1, 2)) * 1;
			
			// The low nibble of byte 0 is the month; the high nibble is the year offset used
			// below.
			int realMonth = rawData[0] & 0x0F;
			String monthStr = realMonth < 10 ? "0" + realMonth : realMonth + "";
			
			// The whole byte is taken as the day, so values up to 255 reach the range check.
			int realDay = (rawData[1]) & 0xFF ;
			String dayStr = realDay < 10 ? "0" + realDay : realDay + "";

			int realYear = 1970;
			// With a header base year, byte 0 = 0x35 and baseYear 14 give offset 3, so year 2017
			// and month 05.
			if(baseYear > 0) {
				int dec_displacement = (rawData[0] >> 4) & 0x0F;
				realYear = baseYear + 2000 + dec_displacement;
			}
			else {
				   // Without a base year the month and day are placed in the current year; if that
				   // moment lies in the future the record is taken as last year's, so a 31
				   // December record read in March gets the previous year.
				   Calendar c = Calendar.getInstance();
			       c.set(Calendar.MONTH, realMonth-1);
			       c.set(Calendar.DAY_OF_MONTH, realDay);
			       
			       if(c.getTimeInMillis() > Calendar.getInstance().getTimeInMillis())
			    	   realYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
			       else
			    	   realYear = Calendar.getInstance().get(Calendar.YEAR);

			}


			// Bit 5 and bit 6 of byte 2 select the reading kind: both set gives 2, bit 5 alone
			// gives 1, and bit 6 alone stays 0 like neither.
			int IHB_BIT = (rawData[2] >> 5) & 0x01;
			int BPM_BIT = (rawData[2] >> 6) & 0x01;
			int bpType = 0;
			if ((IHB_BIT == 1) && (BPM_BIT == 1)) {
				bpType = 2;
			} else if ((IHB_BIT == 1) && (BPM_BIT == 0)) {
				bpType = 1;
			} else if ((IHB_BIT == 0) && (BPM_BIT == 0)) {
				bpType = 0;
			}

			// bit 7 of byte 2 is the PM flag, bit 4 the acc state
			int real_hour = 0;
			// After the shift, bit 3 holds byte 2's bit 7, so 0x08 means PM; 0x83 gives hour 3 +
			// 12 = 15, 0x8C stays 12, and 0x0C becomes hour 0.
			int AMPM_BIT = (rawData[2] >> 4) & 0x08;
			int AccState = (rawData[2] >> 4) & 0x01;
			real_hour = rawData[2] & 0x0F;
			point.setDate(realYear + monthStr +dayStr);
			
			if (AMPM_BIT == 0x08) {
				real_hour = (real_hour == 0x0C) ? real_hour + 0 : real_hour + 12;
			}else if(AMPM_BIT ==0 && real_hour == 12) {
				real_hour = 0;
			}
      
			String hourStr = real_hour < 10 ? "0" + real_hour : real_hour + "";

	
		    // The low 6 bits hold the minute; bit 7 becomes the odometer value, 0 or 128.
		    int real_minu = rawData[3] & 0x3F;
			String minuStr = real_minu < 10 ? "0" + real_minu : real_minu + "";
			
			// bit Odometer
			int mile = rawData[3] & 0x80;
			
 
			// Readings of kind 2 skip the date and time checks, but the pressure and pulse checks
			// below still apply.
			if (bpType != 2) {


				if (real_hour < 0 || real_hour > 24) {
					throw new ParseException2("hour is not reasonable");
				}

				if (real_minu < 0 || real_minu > 60) {
					throw new ParseException2("minutes is not reasonable");
				}

				if (realYear < 2000 || realYear > 2050) {
					throw new ParseException2("year is not reasonable");
				}

				if (realMonth < 0 || realMonth > 12) {
					throw new ParseException2("month is not reasonable");
				}

				if (realDay < 0 || realDay > 31) {
					throw new ParseException2("day is not reasonable");
				}
			}
			
			// Systolic Pressure (SYS)
			// 70 ~ 280
			if (((sys_hundreds + sys_tens + sys_units) < 70)
					|| (sys_hundreds + sys_tens + sys_units) > 280) {
				throw new ParseException2("SYS is not reasonable small than 70 or large than 280 ");
			}

			// Dia Pressure (DIA)
			// 40 ~ 180
			if (((dia_hundreds + dia_tens + dia_units) < 40)
					|| (dia_hundreds + dia_tens + dia_units) > 180) {
				throw new ParseException2("DIA is not reasonable small than 40 or large than 180");
			}
			
			point.setDirection(bpType);
			point.setTime(hourStr + ":" + minuStr);
			// SYS = hundreds + tens + units
			point.setSpeed((sys_hundreds + sys_tens + sys_units));
			// DIA = hundreds + tens + units
			point.setHeading((dia_hundreds + dia_tens + dia_units));

			// Pulse
			// 40 ~ 250
			if (((rawData[7] & 0xFF) < 40) || (rawData[7] & 0xFF) > 250) {
				throw new ParseException2("PULSE is not reasonable small than 40 or large than 250");
			}
			point.setStatus(rawData[7] & 0xFF);

			point.setAccState(AccState);
			point.setOdometer(mile);
			
			// A user index of -1 leaves the user ID unset.
			if(userIndex != -1) 
				point.setUserID(userIndex + "");

			return point;
		} catch (Exception e) {
			if(e instanceof ParseException2) {
				throw (ParseException2)e;
			} else {
				throw new ParseException2(e.getMessage());
			}
		}
	}
	
	
	/**
	 * Parses a single measurement packet; the date takes the current year.
	 */
	public TrackPoint parseMeasurementPacket(byte[] rawData) throws ParseException2{
		TrackPoint point = new TrackPoint();
		// Declared outside the try so the range checks after it can read them.
		int sys_hundreds;
		int dia_hundreds;
		int sys_tens;
		int sys_units;
		int dia_tens;
		int dia_units;
		int realYear;
		int realMonth;
		int realDay;
		int real_hour;
		int userId;
		String hourStr;
		int real_minu;
		String minuStr;
		int mile;
		try {
			// This packet uses its own layout: minute in byte 1, pressure digits in bytes 2 to 4,
			// pulse in byte 5, user and acc state in byte 6, and month, day and hour in bytes 7 to
			// 9.
			sys_hundreds = Integer.parseInt(byteToHex(rawData[2]).substring(0, 1)) * 100;
			dia_hundreds = Integer.parseInt(byteToHex(rawData[2]).substring(1, 2)) * 100;
			sys_tens = Integer.parseInt(byteToHex(rawData[3]).substring(0, 1)) * 10;
			sys_units = Integer.parseInt(byteToHex(rawData[3]).substring(1, 2));
			dia_tens = Integer.parseInt(byteToHex(rawData[4]).substring(0, 1)) * 10;
			dia_units = Integer.parseInt(byteToHex(rawData[4]).substring(1, 2));
			
			// The year always comes from the current date, since this layout carries no year.
			realYear = Calendar.getInstance().get(Calendar.YEAR);
			
			realMonth = rawData[7] & 0x0F;
			String monthStr = realMonth < 10 ? "0" + realMonth : realMonth + "";
			
			// Only the low 5 bits hold the day, so it can never exceed 31.
			realDay = rawData[8] & 0x1F;
			String dayStr = realDay < 10 ? "0" + realDay : realDay + "";
			
			// bit 7 of byte 9 is the PM flag
			real_hour = rawData[9] & 0x0F;
			// Same 12-hour rule as parseRecord, but the PM flag is tested directly on byte 9: 0x85
			// gives 17 and 0x0C gives 0.
			if ((rawData[9] & 0x80) == 0) {
				if (real_hour == 12) {
					real_hour = 0;
				}
			} else if ((rawData[9] & 0x80) == 0x80) {
				real_hour = (real_hour == 12) ? 12 : real_hour + 12;
			}
			
			// The high nibble of byte 6 gives user 1 to 3; anything else becomes -1, which is
			// still stored as the user ID.
			int user = (rawData[6] >> 4) & 0x0F;
			userId = user == 1 ? 1 : user == 2 ? 2 : user == 3 ? 3 : -1;
			point.setDate(realYear + monthStr + dayStr);
			
			hourStr = real_hour < 10 ? "0" + real_hour : real_hour + "";
			
			real_minu = rawData[1] & 0x3F;
			minuStr = real_minu < 10 ? "0" + real_minu : real_minu + "";
			
			// bit Odometer
			mile = rawData[1] & 0x80;
			
			point.setAccState(rawData[6] & 0x01);
		} catch (NumberFormatException e) {
			throw new ParseException2("data can convert to integer,ex=");
		}
		
		point.setUserID("" + userId);
		
		if (real_hour < 0 || real_hour > 24) {
			throw new ParseException2("Hour is not reasonable!Hour = " + real_hour);
		}
		
		if (real_minu < 0 || real_minu > 60) {
			throw new ParseException2("Minutes is not reasonable!Min = " + real_minu);
		}
		
		// The lower bound here is 2010, unlike 2000 in the memory record parsers.
		if (realYear < 2010 || realYear > 2050) {
			throw new ParseException2("App Device Year is not reasonable!Year = " + realYear);
		}
		
		if (realMonth < 0 || realMonth > 12) {
			throw new ParseException2("Month is not reasonable!Month = " + realMonth);
		}
		
		if (realDay < 0 || realDay > 31) {
			throw new ParseException2("Day is not reasonable!Day = " + realDay);
		}
		
		// Systolic Pressure (SYS)
		// 70 ~ 280
		if (((sys_hundreds + sys_tens + sys_units) < 70)
				|| (sys_hundreds + sys_tens + sys_units) > 280) {
			throw new ParseException2("Systolic is not reasonable! <70 or >280");
		}
		
		// Dia Pressure (DIA)
		// 40 ~ 150
		if (((dia_hundreds + dia_tens + dia_units) < 40)
				|| (dia_hundreds + dia_tens + dia_units) > 150) {
			// The diastolic limit here is 150, lower than the 180 used for memory records.
			throw new ParseException2("Diastolic is not reasonable! <40 or >150");
		}
		
		// No direction is set, so this point keeps whatever default TrackPoint gives it.
		point.setTime(hourStr + ":" + minuStr);
		
		// Pulse
		// 40 ~ 250
		if (((rawData[5] & 0xFF) < 40) || (rawData[5] & 0xFF) > 250) {
			throw new ParseException2("Hear Pulse is not reasonable! <40 or >250");
		}
		point.setStatus(rawData[5] & 0xFF);
		point.setSpeed((sys_hundreds + sys_tens + sys_units));
		point.setHeading((dia_hundreds + dia_tens + dia_units));
		point.setOdometer(mile);
		
		return point;
	}
	
	
	/**
	 * Parses the records of a data packet whose header lies at bytes 8 to 24.
	 */
	public RecordList parseRecords(byte[] rawData) throws ParseException2{
		
		int startPos = 0;
		int endPos = 0;
		
		// A 42-byte packet holds its first record at bytes 34 to 41; any other length takes it one
		// byte earlier, at 33 to 40.
		if(rawData.length == 42) {
			startPos = 34;
			endPos = 42;
		} else {
			startPos = 33;
			endPos = 41;
		}
		
		RecordList list = new RecordList();
		// Bytes 8 to 23 (16 bytes) go to the header parser, whose result must be a RecordHeader
		// for its base year and user index.
		RecordHeader header = (RecordHeader)HeaderParserFactory.getInstance().parseHeader(copyRange(rawData,8,24));

		TrackPoint point = RecordParserFactory.getInstance().parseRecord(
				header.getBaseYear(),
				header.getUserIndex(),
				copyRange(rawData, startPos, endPos));
		// A reading of kind 0 is returned alone.
		if (point != null && point.getDirection() == 0) {
			list.addPoint(point);
		} else {
			// Other kinds keep the first record and add three more, from bytes 41, 49 and 57, only
			// when the packet has at least 65 bytes; shorter packets return an empty list.
			if(rawData.length >= 65) {
				list.addPoint(point);
			
				TrackPoint point1 = RecordParserFactory.getInstance()
					.parseRecord(header.getBaseYear(), header.getUserIndex(),
							copyRange(rawData, 33 + 8, 33 + 8*2));
				list.addPoint(point1);
			
				TrackPoint point2 = RecordParserFactory.getInstance()
					.parseRecord(header.getBaseYear(), header.getUserIndex(),
							copyRange(rawData, 33 + 8 * 2, 33 + 8 * 3));
				list.addPoint(point2);
			
				TrackPoint point3 = RecordParserFactory.getInstance()
					.parseRecord(header.getBaseYear(), header.getUserIndex(),
							copyRange(rawData, 33 + 8 * 3, 33 + 8 * 4));
				list.addPoint(point3);
			}
		}
		
		return list;			
	}
	
	public RecordList parseMemoryRecords(Object header,byte[] rawData) throws ParseException2{
 		// The user index comes from the header, and the same index selects that user's position
 		// and full flag below.
 		int userIndex = ((RecordHeader)header).getUserIndex();
		RecordList list = new RecordList();
		if(!(header instanceof RecordHeader))
			throw new ParseException2("parameter is not bp header");
		
		int memory_type_index = ((RecordHeader)header).getMemoryType();
		int baseYear = ((RecordHeader)header).getBaseYear();
		int userRecordsIndex = ((RecordHeader)header).getPersonIndex(userIndex);
		boolean full_bits = ((RecordHeader)header).isFullBits(((RecordHeader)header).getUserIndex());
  		
		// Without rotation the records are read from a copy, in stored order.
		byte[] newRawData = (byte[])rawData.clone();
 		int recordCount = 0;

 		try {
		// Each branch uses the same capacity that getRecordLimitForType gives for its type; a full
		// memory decodes all of it after rotation, otherwise the user's position is used as the
		// count of records from the start.
		if(memory_type_index == 0) {
			//Memory Type0
			if(full_bits) {
 				newRawData = rotateRecords(99,userRecordsIndex,rawData);
 				recordCount = 99;
			} else {
				recordCount = userRecordsIndex;
			}
		} else if(memory_type_index == 1) {
			//Memory Type1
			if(full_bits) {
				newRawData = rotateRecords(90,userRecordsIndex,rawData);
  				recordCount = 90;
			} else {
				recordCount = userRecordsIndex;
			}
		} else if(memory_type_index == 2) {
			//Memory Type2
			if(full_bits) {
				newRawData = rotateRecords(60,userRecordsIndex,rawData);
  				recordCount = 60;
			} else {
				recordCount = userRecordsIndex;
			}
		} else if(memory_type_index == 3) {
			//Memory Type3
			if(full_bits) {
				newRawData = rotateRecords(48,userRecordsIndex,rawData);
  				recordCount = 48;
			} else {
				recordCount = userRecordsIndex;
			}}  
		 else if(memory_type_index == 4) {
			//Memory Type4
			if(full_bits) {
				newRawData = rotateRecords(60,userRecordsIndex,rawData);
  				recordCount = 60;
			} else {
				recordCount = userRecordsIndex;
			}
		} else if(memory_type_index == 5) {
			//Memory Type5
			if(full_bits) {
				newRawData = rotateRecords(30,userRecordsIndex,rawData);
  				recordCount = 30;
			} else {
				recordCount = userRecordsIndex;
			}
		} else if(memory_type_index == 6) {
			//Memory Type6
			if(full_bits) {
				newRawData = rotateRecords(40,userRecordsIndex,rawData);
  				recordCount = 40;
			} else {
				recordCount = userRecordsIndex;
			}
		} else if(memory_type_index == 7) {
			//Memory Type7
			if(full_bits) {
				newRawData = rotateRecords(80,userRecordsIndex,rawData);
  				recordCount = 80;
			} else {
				recordCount = userRecordsIndex;
			}
		} else if(memory_type_index == 8) {
			//Memory Type8
			if(full_bits) {
				newRawData = rotateRecords(120,userRecordsIndex,rawData);
  				recordCount = 120;
			} else {
				recordCount = userRecordsIndex;
			}
		}
 		
		// An unknown memory type leaves recordCount at 0 and returns an empty list.
		for(int i = 0; i < recordCount; i++) {
		TrackPoint point = new TrackPoint();
 		
			// Record i starts at byte i * 8, with the same layout and digit decoding as
			// parseRecord.
			int sys_hundreds = Integer.parseInt(byteToHex(newRawData[i * 8 + 4]).substring(0, 1)) * 100;
			int dia_hundreds = Integer.parseInt(byteToHex(newRawData[i * 8 + 4]).substring(1, 2)) * 100;
			int sys_tens = Integer.parseInt(byteToHex(newRawData[i * 8 + 5]).substring(0, 1)) * 10;
			int sys_units = Integer.parseInt(byteToHex(newRawData[i * 8 + 5]).substring(1, 2)) * 1;
			int dia_tens = Integer.parseInt(byteToHex(newRawData[i * 8 + 6]).substring(0, 1)) * 10;
			int dia_units = Integer.parseInt(byteToHex(newRawData[i * 8 + 6]).substring(1, 2)) * 1;
			
			int realMonth = newRawData[i * 8] & 0x0F;
			String monthStr = realMonth < 10 ? "0" + realMonth : realMonth + "";
			
			int realDay = (newRawData[i * 8 + 1]) & 0xFF ;
			String dayStr = realDay < 10 ? "0" + realDay : realDay + "";

			// Year comes from the base year and the record's high nibble, or from the current date
			// when there is no base year, as in parseRecord.
			int realYear = 1970;
			if(baseYear > 0) {
				int dec_displacement = (newRawData[i * 8] >> 4) & 0x0F;
				realYear = baseYear + 2000 + dec_displacement;
			}
			else {
				   Calendar c = Calendar.getInstance();
			       c.set(Calendar.MONTH, realMonth-1);
			       c.set(Calendar.DAY_OF_MONTH, realDay);
			       
			       if(c.getTimeInMillis() > Calendar.getInstance().getTimeInMillis())
			    	   realYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
			       else
			    	   realYear = Calendar.getInstance().get(Calendar.YEAR);

			}


			int IHB_BIT = (newRawData[i * 8 + 2] >> 5) & 0x01;
			int BPM_BIT = (newRawData[i * 8 + 2] >> 6) & 0x01;
			int bpType = 0;
			if ((IHB_BIT == 1) && (BPM_BIT == 1)) {
				bpType = 2;
			} else if ((IHB_BIT == 1) && (BPM_BIT == 0)) {
				bpType = 1;
			} else if ((IHB_BIT == 0) && (BPM_BIT == 0)) {
				bpType = 0;
			}

			// bit 7 of byte 2 is the PM flag, bit 4 the acc state
			int real_hour = 0;
			int ampm = (newRawData[i * 8 + 2] >> 4) & 0x08;
			int AccState = (newRawData[i * 8 + 2] >> 4) & 0x01;
			real_hour = newRawData[i * 8 + 2] & 0x0F;
			point.setDate(realYear + monthStr +dayStr);
			
			// Byte 2's bit 7, moved to bit 3 by the shift, marks PM and turns hour 3 into 15,
			// while hour 12 without it becomes 0.
			if (ampm == 0x08) {
				real_hour = (real_hour == 0x0C) ? real_hour + 0 : real_hour + 12;
			}else if(ampm ==0 && real_hour == 12) {
				real_hour = 0;
			}


			String hourStr = real_hour < 10 ? "0" + real_hour : real_hour + "";

	
		    int real_minu = newRawData[i * 8 + 3] & 0x3F;
			String minuStr = real_minu < 10 ? "0" + real_minu : real_minu + "";
			
			// bit Odometer
			int mile = newRawData[i * 8 + 3] & 0x80;
			
 
			// Failure messages give the 1-based record number and user, plus the header values, to
			// locate the bad record.
			if (bpType != 2) {


				if (real_hour < 0 || real_hour > 24) {
					throw new ParseException2("hour is not reasonable,Records = "+(i+1)+",user = "+(userIndex+1)+" ,memory type = "+memory_type_index+",base year = "+baseYear+",Person_index="+userRecordsIndex+",full bits="+full_bits);
				}

				if (real_minu < 0 || real_minu > 60) {
					throw new ParseException2("minutes is not reasonable,Records = "+(i+1)+",user = "+(userIndex+1)+" ,memory type = "+memory_type_index+",base year = "+baseYear+",Person_index="+userRecordsIndex+",full bits="+full_bits);
				}

				if (realYear < 2000 || realYear > 2050) {
					throw new ParseException2("year is not reasonable,Records = "+(i+1)+",user = "+(userIndex+1)+" ,memory type = "+memory_type_index+",base year = "+baseYear+",Person_index="+userRecordsIndex+",full bits="+full_bits);
				}

				if (realMonth < 0 || realMonth > 12) {
					throw new ParseException2("month is not reasonable,Records = "+(i+1)+",user = "+(userIndex+1)+" ,memory type = "+memory_type_index+",base year = "+baseYear+",Person_index="+userRecordsIndex+",full bits="+full_bits);
				}

				if (realDay < 0 || realDay > 31) {
					throw new ParseException2("day is not reasonable,Records = "+(i+1)+",user = "+(userIndex+1)+" ,memory type = "+memory_type_index+",base year = "+baseYear+",Person_index="+userRecordsIndex+",full bits="+full_bits);
				}
			}
			
			// Systolic Pressure (SYS)
			// 70 ~ 280
			if (((sys_hundreds + sys_tens + sys_units) < 70)
					|| (sys_hundreds + sys_tens + sys_units) > 280) {
				throw new ParseException2("SYS is not reasonable small than 70 or large than 280 ,Records = "+(i+1)+",user = "+(userIndex+1)+" ,memory type = "+memory_type_index+",base year = "+baseYear+",Person_index="+userRecordsIndex+",full bits="+full_bits);
			}

			// Dia Pressure (DIA)
			// 40 ~ 180
			if (((dia_hundreds + dia_tens + dia_units) < 40)
					|| (dia_hundreds + dia_tens + dia_units) > 180) {
				throw new ParseException2("DIA is not reasonable small than 40 or large than 180 ,Records = "+(i+1)+",user = "+(userIndex+1)+" ,memory type = "+memory_type_index+",base year = "+baseYear+",Person_index="+userRecordsIndex+",full bits="+full_bits);
			}
			
			point.setDirection(bpType);
			point.setTime(hourStr + ":" + minuStr);
			// SYS = hundreds + tens + units
			point.setSpeed((sys_hundreds + sys_tens + sys_units));
			// DIA = hundreds + tens + units
			point.setHeading((dia_hundreds + dia_tens + dia_units));

			// Pulse
			// 40 ~ 250
			if (((newRawData[i * 8 + 7] & 0xFF) < 40) || (newRawData[i * 8 + 7] & 0xFF) > 250) {
				throw new ParseException2("PULSE is not reasonable small than 40 or large than 250 ,Records = "+(i+1)+",user = "+(userIndex+1)+" ,memory type = "+memory_type_index+",base year = "+baseYear+",Person_index="+userRecordsIndex+",full bits="+full_bits);
			}
			point.setStatus(newRawData[i * 8 + 7] & 0xFF);

			point.setAccState(AccState);
			// Unlike parseRecord, the user ID is always set, using the 0-based index.
			point.setUserID("" + userIndex);
			point.setOdometer(mile);
 			list.addPoint(point);
   
		}			
		return list;
 		} catch (Exception e) {
			if(e instanceof ParseException2) {
				throw (ParseException2)e;
			} else {
				throw new ParseException2(e.getMessage());
			}
		}
	}
	

		/**
		 * Always two uppercase hex characters; masking keeps negative bytes in range, so (byte)
		 * 0xA5 gives "A5".
		 */
		public static String byteToHex(byte b) {
			StringBuilder sb = new StringBuilder(2);
			final String HEX = "0123456789ABCDEF";
			sb.append(HEX.charAt((b & 0xF0) >> 4)).append(HEX.charAt((b & 0x0F)));
			return sb.toString();
		} 
			

	/**
	 * Null input returns null; len must not exceed the array length, and 3 bytes give 6
	 * characters.
	 */
	public static String bytesToHex(byte[] bytes, int len) {
		final String HEX = "0123456789ABCDEF";
		String result = null;
		if (bytes != null) {
			StringBuilder sb = new StringBuilder(len * 2);
			for (int i = 0; i < len; i++) {
				sb.append(HEX.charAt((bytes[i] & 0xF0) >> 4)).append(
						HEX.charAt((bytes[i] & 0x0F)));
			}
			result = sb.toString();
		}
		return result;
	}
	
	
	
	
	

	

 	/**
 	 * Returns a new array of to - from bytes, so copyRange(data, 8, 24) yields 16 bytes.
 	 */
 	public static byte[] copyRange(byte[] original, int from, int to) {
		byte[] result = new byte[to-from];
		copyRangeTo(original, from, to, result, 0);
		return result;
	}

	
	/**
	 * Copies srcTo - srcFrom bytes; dst must have room from dstFrom onward.
	 */
	public static void copyRangeTo( byte[] src, int srcFrom , int srcTo, byte[] dst, int dstFrom) {
		System.arraycopy(src, srcFrom, dst, dstFrom, srcTo-srcFrom);
	}
	
	
	 

 
}
