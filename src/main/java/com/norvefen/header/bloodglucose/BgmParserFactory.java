package com.norvefen.header.bloodglucose;

import com.norvefen.header.HeaderParserFactory;
import com.norvefen.header.ParseException2;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * @Package com.norvefen.header.bloodglucose
 * @Description: The class of BgmParseFactory
 */

public class BgmParserFactory {
	
	/**
	 * Each record is six bytes. Several fields share a byte, so some indexes repeat.
	 */
	private static final int DATA_LEN_SINGLE_BGM_RECORD = 6;
	private static final int INDEX_YEAR = 0;
	private static final int INDEX_TIME_MM = 1;
	private static final int INDEX_TIME_HH = 1;
	private static final int INDEX_DAY = 2;
	private static final int INDEX_CONDITION = 3;
	private static final int INDEX_TIME_MINUTE = 3;
	private static final int INDEX_R_DATA_HIGH = 4;
	private static final int INDEX_R_DATA_LOW = 5;
	
	private BgmParserFactory() {

	}
	
	/**
	 * Creates a new BgmParseFactory object.
	 *
	 * @return the bgm parse factory
	 */
	public static BgmParserFactory newInstance() {
		return new BgmParserFactory();
	}
	
	
	/**
	 * Parses the records.
	 *
	 * @param hd the hd
	 * @param data the data
	 * @return the bgm record list
	 */
	public BgmRecordList parseRecords(Object hd, byte[] data) {
		BgmRecordList result = new BgmRecordList();
		BgmRecord tmp = null;
		if(hd instanceof BgmHeader){
			int cnt = ((BgmHeader) hd).getCount();
			int offset = ((BgmHeader) hd).getOffset();
			int lastend = 0;
			byte[] select = null;			
			// A nonzero offset rotates the records: records from offset onward move to the front
			// and the first offset records follow them. With 10 records and offset 3, the order
			// becomes 3..9, then 0..2.
			if(offset > 0){
				lastend = data.length - offset * DATA_LEN_SINGLE_BGM_RECORD;
				select = new byte[data.length];
				for(int i=0; i<lastend; i++){				
					select[i] = data[offset * DATA_LEN_SINGLE_BGM_RECORD + i];
				}
			}else{
				// With no offset the input is read in place, not copied.
				select = data;
			}
			try{
				for(int i=0; i < offset; i++){
					select[lastend + i*6 + 0] = data[i*6 + 0];
					select[lastend + i*6 + 1] = data[i*6 + 1];
					select[lastend + i*6 + 2] = data[i*6 + 2];
					select[lastend + i*6 + 3] = data[i*6 + 3];
					select[lastend + i*6 + 4] = data[i*6 + 4];
					select[lastend + i*6 + 5] = data[i*6 + 5];
				}
				// Only the first cnt records are parsed, in the rotated order.
				for (int i = 0; i < cnt; i++) {
					tmp = parseRecord(copyRange(select, i
							* DATA_LEN_SINGLE_BGM_RECORD, i
							* DATA_LEN_SINGLE_BGM_RECORD
							+ DATA_LEN_SINGLE_BGM_RECORD));
					if (tmp != null) {
						tmp.setUnit(((BgmHeader) hd).getUnit());
						result.add(tmp);
					} else {
						return null;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}
		return result;
	}
	
	/**
	 * Parses the record.
	 *
	 * @param input the input
	 * @return the bgm record
	 */
	public BgmRecord parseRecord(byte[] input) {
		// Returns null for input that is not six bytes long or for any field out of range.
		BgmRecord result = null;
		if (input.length != DATA_LEN_SINGLE_BGM_RECORD)
			return result;
		result = new BgmRecord();
		try {
			// the top bit of the year byte marks the afternoon
			int iAMPM = (input[INDEX_YEAR] >> 7) & 0x01;
			int iYear = (input[INDEX_YEAR]) & 0x7F;
			// Month is the high nibble of byte 1, and the 12-hour hour is its low nibble.
			int iMonth = (input[INDEX_TIME_MM] >> 4) & 0x0F;
			String sMonth = "" + iMonth;
			if (iMonth < 10) {
				sMonth = "0" + iMonth;
			}
			int iHour = (input[INDEX_TIME_HH]) & 0x0F;
			int iDay = input[INDEX_DAY];
			String sDay = "" + iDay;
			if (iDay < 10) {
				sDay = "0" + iDay;
			}
			// Condition is the top two bits of byte 3; minutes are its low six bits.
			int iCondition = (input[INDEX_CONDITION] >> 6) & 0x03;
			int iBG = (input[INDEX_R_DATA_HIGH] & 0x0F) * 256
					+ (input[INDEX_R_DATA_LOW] & 0xFF);
			int iMinutes = (input[INDEX_TIME_MINUTE]) & 0x3F;
			String sMinutes = "" + iMinutes;
			if (iMinutes < 10) {
				sMinutes = "0" + iMinutes;
			}

			// Converts 12-hour time to 24-hour: 12 AM becomes 0, 1 PM becomes 13, and 12 PM stays
			// 12.
			if (iAMPM == 0) {
				if (iHour == 12) {
					iHour = 0;
				}
			} else if (iAMPM == 1) {
				if (iHour != 12) {
					iHour += 12;
				}
			}

			String sHour = "" + iHour;
			if (iHour < 10) {
				sHour = "0" + iHour;
			}
			int iDefYear = iYear + 2000;
			// Date is built as yyyyMMdd, e.g. 2015, "03" and "07" give "20150307".
			result.setDate(iDefYear + sMonth + sDay);
			result.setTime(sHour + ":" + sMinutes);
			result.setRawValue(iBG);
			// The US locale keeps '.' as the decimal mark, so parseFloat can read the formatted
			// text.
			DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US); 
			df.applyPattern("#.#");

			if (iHour >= 0 && iHour <= 24) {
				if (iMinutes >= 0 && iMinutes <= 60) {
					if (iDefYear >= 2010 && iDefYear <= 2050) {
						if (iMonth >= 0 && iMonth <= 12) {
							if (iDay >= 0 && iDay <= 31) {
								
								// Divides the raw value by 18 and rounds to one decimal: 180 gives
								// 10, and 100 gives 5.6.
								result.setConcentration(Float.parseFloat(df.format(iBG / 18.0f)));
								result.setType(iCondition);
							} else {
								result = null;
							}
						} else {
							result = null;
						}
					} else {
						result = null;
					}
				} else {
					result = null;
				}
			} else {
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Parses the background record.
	 *
	 * @param input the input
	 * @return the bgm record
	 * @throws ParseException2 the parses the exception2
	 */
	public BgmRecord parseBackgroundRecord(byte[] input) throws ParseException2{
		// The header sits at bytes 8..23 of the input and the single record at bytes 34..39.
		Object hd = HeaderParserFactory.getInstance().parseHeader(copyRange(input, 8, 8+16));
		if(!(hd instanceof BgmHeader)){
			throw new ParseException2("wrong bg header");
		}
		
		BgmRecord record = newInstance().parseRecord(copyRange(input, 34, 34+6));
		if(record == null){
			throw new ParseException2("wrong bg record");
		}
		record.setUnit(((BgmHeader) hd).getUnit());
		return record;
	}
	
	
	/**
	 * Copy range.
	 *
	 * @param origin the origin
	 * @param start the start
	 * @param end the end
	 * @return the byte[]
	 */
	public static byte[] copyRange(byte[] origin, int start, int end) {
		// end is exclusive. Both start and end must lie within origin, or arraycopy throws.
		byte[] result = new byte[end - start];

		copyRange(origin, start, end, result, 0);

		return result;
	}
	
	/**
	 * Copy range.
	 *
	 * @param origin the origin
	 * @param start the start
	 * @param end the end
	 * @param target the target
	 * @param pos the pos
	 */
	public static void copyRange(byte[] origin, int start, int end,
			byte[] target, int pos) {
		System.arraycopy(origin, start, target, pos, end - start);
	}

}
