/*
 * Turns a raw header of at least 16 bytes into a record header, a blood glucose header or a status
 * parse result, chosen by the device code in byte 0. getDeviceType maps that code to a category.
 * parseHeader then validates and decodes the fields for that category and throws ParseException2
 * on short data, out-of-range values or unknown codes. One shared instance is created on the first
 * getInstance call.
 */
package com.norvefen.header;

import com.norvefen.header.bloodglucose.BgmHeader;
import com.norvefen.bloodpressure.RecordHeader;
import com.norvefen.bloodpressure.RecordParserFactory;
import com.norvefen.status.StatusParser;

/**
 * @Package com.norvefen.header
 * @Description: The factory of parse header param
 */

public class HeaderParserFactory {
	
	/** The instance. */
	private static HeaderParserFactory instance = null;

	/**
	 * Instantiates a new header parse factory.
	 */
	private HeaderParserFactory() {
	}
	
	/**
	 * Maps codes 0, 16 and 32 to 1, code 1 to 2, code 2 to 5, and every other code to 99, which
	 * parseHeader rejects.
	 */
	public static int getDeviceType(int devType){
		int resType = 99;
		if ((devType == 0) || (devType == 16) || (devType == 32)) {
			resType = 1;
		}else if(devType == 1){
			resType = 2;
		}else if( devType == 2){
			resType = 5;
		}
		return resType;
	}

	/**
	 * Gets the single instance of HeaderParseFactory.
	 *
	 * @return single instance of HeaderParseFactory
	 */
	public static HeaderParserFactory getInstance() {
		if (instance == null) {
			instance = new HeaderParserFactory();
		}
		return instance;
	}

	/**
	 * Parses the header.
	 *
	 * @param data the data
	 * @return the object
	 * @throws ParseException2 the parses the exception2
	 */
	public Object parseHeader(byte[] data) throws ParseException2 {
		if (data.length < 16)
			throw new ParseException2(
					"header data length less then 16 bytes or unexpected error!");

		int devType = data[0] & 0xFF;
		Object result = null;
		
		if (getDeviceType(devType) == 1) {
			RecordHeader rh = new RecordHeader();

			int year = data[1] & 0xFF;
			// Only raw year bytes 11 through 50 pass this check.
			if (year >= 0x0b && year <= 0x32) {
				rh.setBaseYear(year);
			} else {
				throw new ParseException2("base year is not reasonable!");
			}

			// Codes 0x00, 0x10 and 0x20 give users 0, 1 and 2, matching the three codes that
			// getDeviceType maps to 1.
			if ((data[0] & 0xFF) == 0x00) {
				rh.setUserIndex(0);
			} else if ((data[0] & 0xFF) == 0x10) {
				rh.setUserIndex(1);
			} else if ((data[0] & 0xFF) == 0x20) {
				rh.setUserIndex(2);
			}

			rh.setPersonIndex(0, data[7] & 0xFF);
			rh.setPersonIndex(1, data[4] & 0xFF);
			rh.setPersonIndex(2, data[5] & 0xFF);

			// Bits 0, 1 and 2 of byte 6 become full flags 0, 1 and 2.
			if ((data[6] & 0x01) == 0x01)
				rh.setFullBits(0, true);
			else
				rh.setFullBits(0, false);
			if ((data[6] & 0x02) == 0x02)
				rh.setFullBits(1, true);
			else
				rh.setFullBits(1, false);
			if ((data[6] & 0x04) == 0x04)
				rh.setFullBits(2, true);
			else
				rh.setFullBits(2, false);

			if ((data[14] & 0x80) == 0x80)
				rh.setFlagSet(true);
			else
				rh.setFlagSet(false);

			// The lookup uses the low five bits, and a limit of 0 rejects the header; the stored
			// memory type keeps only the low four bits.
			if (RecordParserFactory.getRecordLimitForType(data[14] & 0x1F) == 0) {
				throw new ParseException2("memory type error!");
			}
			rh.setMemoryType(data[14] & 0x0F);

			rh.setRawData(data);

			result = rh;
		//parse header for blood glucose
		} 
		else if (getDeviceType(devType) == 2) {
			BgmHeader bgmh = new BgmHeader();
			int count = 0;
			int offset = 0;
			
			// Builds a twelve-bit value from the low nibble of byte 2 and all of byte 3, so 0x01
			// and 0x2C give 300.
			count = (data[2] & 0x0F) * 256 + (data[3] & 0xFF);
			offset = (data[11] & 0x0F) * 256 + (data[12] & 0xFF);
			int unit = data[7] & 0x02;
			bgmh.setOffset(offset);
			bgmh.setCount(count);
			if (unit == 0x02) {
				bgmh.setUnit(1);
			} else {
				bgmh.setUnit(0);
			}
			result = bgmh;
			
		}else if (data.length >=32 && getDeviceType(devType) == 5) {
			StatusParser sp = StatusParser.create();
			result = sp.parse(data);
		} else {
			throw new ParseException2("no such device type = " + (data[0] & 0xFF));
		}
		return result;
	}
}
