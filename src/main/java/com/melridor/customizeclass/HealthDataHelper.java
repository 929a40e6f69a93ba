/*
 * Reassembles one day of sport or sleep history that arrives as numbered packets, then turns it
 * into step and sleep records. Callers feed each packet to receiveSportPacket or
 * receiveSleepPacket, poll isSportComplete or isSleepComplete, then call the matching build
 * method. Packet 1 carries the header and resets the shared state, packet 2 carries day totals,
 * and later packets are stored for decoding. All state is static, so only one sport and one sleep
 * transfer can be assembled at a time, and a build call needs a packet 1 first because the reset
 * creates the packet list.
 */
package com.melridor.customizeclass;

import android.util.Log;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord3;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HealthDataHelper {
	private static String TAG = "Care One";
	
	/**
	 * Serial 1 is the header packet of a transfer.
	 */
	public static boolean isFirstPacket(byte[] data) {
		return (getSerialNumber(data) == 1);
	}
	
	/**
	 * Bytes 0 to 3 are the packet header (serial number at 2, length at 3), so only bytes from
	 * index 4 are checked; null or a packet of four bytes or fewer counts as empty.
	 */
	public static boolean isPayloadEmpty(byte[] data) {
		if (data != null) {
			int length = data.length;
			for (int i = 4; i < length; ++i) {
				if (data[i] != 0x00) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sport transfer state, shared by receiveSportPacket and buildSportRecords and cleared when
	 * packet 1 arrives.
	 */
	private static Date sportRecordDate = null;
	private static int sportTotalPackets = 0;
	private static int sportPacketsReceived = 0;
	private static int sportItemCount = 0;
	private static int sportSlotIndex = 0;
	private static int sportTotalSteps = 0;
	private static int sportTotalCalories = 0;
	private static int sportTotalDistances = 0;
	private static int sportTotalActiveTime = 0;
	private static int sportOffset = 0;
	private static int sportMinutesPerItem = 0;
	private static ArrayList<byte[]> sportPackets = null;
	
	/**
	 * Sleep transfer state, the counterpart of the sport fields, cleared when a sleep packet 1
	 * arrives.
	 */
	private static Date sleepRecordEndTime = null;
	private static int sleepTotalPackets = 0;
	private static int sleepPacketsReceived = 0;
	private static int sleepItemCount = 0;
	private static int sleepItemIndex = 0;
	private static int sleepTotalMinutes = 0;
	private static int lightSleepCount = 0;
	private static int deepSleepCount = 0;
	private static int awakeCount = 0;
	private static int lightSleepMinutes = 0;
	private static int deepSleepMinutes = 0;
	private static ArrayList<byte[]> sleepPackets = null;
	
	/**
	 * Cursor into the segment list for findSleepScore; reset before each scoring pass so lookups
	 * only move forward.
	 */
	private static int scoreSearchIndex = 0;
	
	private static void resetSportState() {
		sportRecordDate = null;
		sportTotalPackets = 0;
		sportPacketsReceived = 0;
		sportItemCount = 0;
		sportSlotIndex = 0;
		sportTotalSteps = 0;
		sportTotalCalories = 0;
		sportTotalDistances = 0;
		sportTotalActiveTime = 0;
		sportOffset = 0;
		sportMinutesPerItem = 0;
		// A fresh list each time, so packets from an earlier transfer are dropped.
		sportPackets = new ArrayList<byte[]>(); 
	}
	
	private static void resetSleepState() {
		sleepRecordEndTime = null;
		sleepTotalPackets = 0;
		sleepPacketsReceived = 0;
		sleepItemCount = 0;
		sleepItemIndex = 0;
		sleepTotalMinutes = 0;
		lightSleepCount = 0;
		deepSleepCount = 0;
		awakeCount = 0;
		lightSleepMinutes = 0;
		deepSleepMinutes = 0;
		sleepPackets = new ArrayList<byte[]>(); 
	}
	
	public static void receiveSportPacket(byte[] data) {
		int packetSerialNumber = getSerialNumber(data);
		int packetLength  = getPacketLength(data);
		
		// The serial is read unsigned, so this only rejects serial 0, which is ignored and not
		// counted.
		if (packetSerialNumber <= 0) {
			logDebug("packetSerialNumber <= 0!");
			return;
		}
		// The reset inside the packet-1 branch sets this back to 0, so the header itself is not
		// counted: with sportTotalPackets 5, completion comes after packet 1 plus five more
		// packets.
		sportPacketsReceived++;
		logDebug("receiveSportOneDayData(), === packetSerialNumber NO." + packetSerialNumber + ", length = " + packetLength); 
		
		if (packetSerialNumber == 1) {
			resetSportState();
			// Header fields sit at fixed offsets from index 4: date at 4-7, offset at 8-9, minutes
			// per item at 10, item count at 11, packet count at 12.
			sportRecordDate = parseSportRecordDate(data);
			sportOffset = parseSportOffset(data);
			sportMinutesPerItem = parseSportMinutesPerItem(data);
			sportItemCount = parseSportItemCount(data);
			sportTotalPackets = parseSportTotalPackets(data);
			
			logDebug("mSportRecordDatetime = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(sportRecordDate)
				+ ", mSportOffset = " + sportOffset + ", mSportPerMinutes = " + sportMinutesPerItem + ", mSportItemCount = " + sportItemCount + ", mSportTotalPacket = " + sportTotalPackets);
			
		} else if (packetSerialNumber == 2) {
			// Day totals are 4-byte little-endian values: steps at 4-7, calories 8-11, distance
			// 12-15, active time 16-19.
			sportTotalSteps = parseSportTotalSteps(data);
			sportTotalActiveTime = parseSportTotalActiveTime(data);
			sportTotalCalories = parseSportTotalCalories(data);
			sportTotalDistances = parseSportTotalDistances(data);
			
			logDebug("mSportTotalSteps = " + sportTotalSteps + ", mSportTotalActiveTime = " + sportTotalActiveTime
					+ ", mSportTotalCalories = " + sportTotalCalories + ", mSportTotalDistances = " + sportTotalDistances);
			
		} else {
			// Stored in arrival order, and buildSportRecords treats that order as time order when
			// it numbers the slots.
			sportPackets.add(data);
		}
	}
	
	/**
	 * Before any header both counts are 0, so this reports true.
	 */
	public static boolean isSportComplete() {
		return (sportPacketsReceived == sportTotalPackets);
	}
	
	/**
	 * Walks the stored packets as 5-byte slots, three per packet, and emits a StepRecord3 for each
	 * slot with steps. Slot n, counting from 0, is stamped at the record date plus (n+1) times
	 * minutesPerItem minutes, the end of its interval; the final slot is pulled back one second,
	 * so with 15-minute items and 96 slots, slot 95 lands at 23:59:59 rather than the next
	 * midnight.
	 */
	public static ArrayList<StepRecord3> buildSportRecords() {
		ArrayList<StepRecord3> arrRecords = new ArrayList<StepRecord3>();
		
		if (sportPackets.size() > 0) {
			
			sportSlotIndex = 0;
			int sportTotal = 0;
			boolean finish = false;
			for (byte[] packet : sportPackets) {
				if (finish) {
					break;
				}
				//每個封包含3筆，每筆5 bytes
				int sportCount = 3;
				for (int i = 0; i < sportCount; ++i) {
					byte[] fiveByte = new byte[5];
					fiveByte[0] = 0x00;
					fiveByte[1] = 0x00;
					fiveByte[2] = 0x00;
					fiveByte[3] = 0x00;
					fiveByte[4] = 0x00;
					for (int j = 0; j < 5; ++j) {
						// Slot i occupies bytes 4+5i to 8+5i, so each data packet must be at least
						// 19 bytes long.
						fiveByte[j] = packet[i * 5 + j + 4];
					}
					// The five bytes hold 40 packed bits, low bit first: mode 2 bits, steps 12,
					// active time 4, calories 10, distance 12.
					int mode = parseMode(fiveByte);
					int stepCount = parseStepCount(fiveByte);
					int activityTime = parseActiveTime(fiveByte);
					int calory = parseCalories(fiveByte);
					int distance = parseDistance(fiveByte);
					
					logDebug("mode = " + mode + ", stepCount = " + stepCount + ", activeTime = " + activityTime 
							+ ", calory = " + calory + ", distance = " + distance);
					
					// Slots without steps produce no record but still advance the slot index, so
					// later timestamps stay aligned.
					if (stepCount > 0) {
						StepRecord3 record = new StepRecord3();
						if (sportSlotIndex + 1 < sportItemCount) {
							record.setTimestamp(new Date(sportRecordDate.getTime() + (sportSlotIndex + 1) * sportMinutesPerItem * 60 * 1000));
						} else {  //最後一筆
							record.setTimestamp(new Date(sportRecordDate.getTime() + (sportSlotIndex + 1) * sportMinutesPerItem * 60 * 1000 - 1000));
						}
						record.setSteps(stepCount);
						record.setDistance(distance);
						record.setCalories(calory);
						record.setSourceName("MelriDor_CAREONE");
						arrRecords.add(record);
					}
					
					sportTotal += stepCount;
					++sportSlotIndex;
					// Stops once the summed slot steps reach the day total from packet 2 or after
					// sportItemCount slots, whichever comes first; a day total of 0 ends the walk
					// after the first slot.
					if (sportTotal >= sportTotalSteps) {
						finish = true;
						break;
					}
					
					if (sportSlotIndex >= sportItemCount) {
						finish = true;
						break;
					}
				}
			}
		}
		
		return arrRecords;
	}
	
	
	/**
	 * Same numbering as the sport path: packet 1 resets the sleep state and reads the header,
	 * packet 2 the stage counts and minutes, and later packets are stored as 2-byte items.
	 */
	public static void receiveSleepPacket(byte[] data) {
		int packetSerialNumber = getSerialNumber(data);
		int packetLength  = getPacketLength(data);
		
		if (packetSerialNumber <= 0) {
			logDebug("packetSerialNumber <= 0!");
			return;
		}
		sleepPacketsReceived++;
		logDebug("receiveSleepOneDayData(), === packetSerialNumber NO." + packetSerialNumber + ", length = " + packetLength); 
		
		if (packetSerialNumber == 1) {
			resetSleepState();
			// Header: end date and time at 4-9, total minutes at 10-11, item count at 12, packet
			// count at 13.
			sleepRecordEndTime = parseSleepRecordEndTime(data);
			sleepTotalMinutes = parseSleepTotalMinutes(data);
			sleepItemCount = parseSleepItemCount(data);
			sleepTotalPackets = parseSleepTotalPackets(data);
			
			logDebug("mSleepRecordEndTime = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(sleepRecordEndTime)
				+ ", mSleepTotalMinutes = " + sleepTotalMinutes + ", mSleepItemCount = " + sleepItemCount + ", mSleepTotalPacket = " + sleepTotalPackets);
			
		} else if (packetSerialNumber == 2) {
			lightSleepCount = parseLightSleepCount(data);
			deepSleepCount = parseDeepSleepCount(data);
			awakeCount = parseAwakeCount(data);
			lightSleepMinutes = parseLightSleepMinutes(data);
			deepSleepMinutes = parseDeepSleepMinutes(data);
			
			logDebug("mLightSleepCount = " + lightSleepCount + ", mDeepSleepCount = " + deepSleepCount
					+ ", mAwakeCount = " + awakeCount + ", mLightSleepMinutes = " + lightSleepMinutes + ", mDeepSleepMinutes = " + deepSleepMinutes);
			
		} else {
			sleepPackets.add(data);
		}
	}
	
	public static boolean isSleepComplete() {
		return (sleepPacketsReceived == sleepTotalPackets);
	}
	
	// 此方法內部有用到findSleepScore()
	public static ArrayList<SleepRecord2> buildSleepRecords() {
		// Rebuilds the night as consecutive segments from the start time, then samples them at the
		// start, at every following whole 10 minutes before the end, and at the end. Each item is
		// a status byte and a duration byte in minutes; statuses 1, 2 and 3 score 5, 3 and 1, and
		// any other status leaves the score at 0.
		ArrayList<SleepRecord2> arrRecords = new ArrayList<SleepRecord2>();
		ArrayList<SleepSegment> arrSegments = new ArrayList<SleepSegment>();
		
		if (sleepPackets.size() > 0) {
			
			// An end of 07:00 with 480 total minutes gives a start of 23:00 the previous day.
			Date sleepRecordStartTime = MelridorUtils.addCalendarField(sleepRecordEndTime, Calendar.MINUTE, -sleepTotalMinutes);
			
			SleepRecord2 firstRecord = new SleepRecord2();
			firstRecord.setTimestamp(sleepRecordStartTime);
			firstRecord.setSourceName("MelriDor_CAREONE");
			// The start record gets no score, since the scoring loop below begins at index 1.
			arrRecords.add(firstRecord);
			
			Date lastTime = sleepRecordStartTime;
			
			sleepItemIndex = 0;
			boolean finish = false;
			for (byte[] packet : sleepPackets) {
				if (finish) {
					break;
				}
				//每個封包含8筆，每筆2 bytes
				int sleepCount = 8;
				for (int i = 0; i < sleepCount; ++i) {
					byte[] twoByte = new byte[2];
					twoByte[0] = 0x00;
					twoByte[1] = 0x00;
					for (int j = 0; j < 2; ++j) {
						// Item i occupies bytes 4+2i and 5+2i, so each data packet must be at
						// least 20 bytes long.
						twoByte[j] = packet[i * 2 + j + 4];
					}
					int sleepStatus = parseSleepStatus(twoByte);
					int duration = parseSleepDuration(twoByte);
					logDebug("sleepStatus = " + sleepStatus);
					logDebug("duration = " + duration);
					
					SleepSegment segment = new SleepSegment();
					// Segments are chained: each ends duration minutes after the previous one
					// ends, so items must arrive in time order.
					segment.endTime = MelridorUtils.addCalendarField(lastTime, Calendar.MINUTE, duration);
					switch (sleepStatus) {
						case 1:
							segment.score = 5;
							break;
						case 2:
							segment.score = 3;
							break;
						case 3:
							segment.score = 1;
							break;
						default:
							break;
					}
					arrSegments.add(segment);
					lastTime = segment.endTime;
					
					++sleepItemIndex;
					if (sleepItemIndex >= sleepItemCount) {
						finish = true;
						break;
					}
				}
			}
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(sleepRecordStartTime);
			int minute  = calendar.get(Calendar.MINUTE);
			
			//從下一個整10分鐘開始，每10分鐘建立一筆記錄
			Date myRecordTime = MelridorUtils.addCalendarField(sleepRecordStartTime, Calendar.MINUTE, 10 - (minute % 10));
			// Only times strictly before the end are added, so a sample falling on the end time is
			// not duplicated by the final record.
			while (myRecordTime.before(sleepRecordEndTime)) {
				SleepRecord2 record2 = new SleepRecord2();
				record2.setTimestamp(myRecordTime);
				record2.setSourceName("MelriDor_CAREONE");
				arrRecords.add(record2);
				
				myRecordTime = MelridorUtils.addCalendarField(myRecordTime, Calendar.MINUTE, 10);
			}
			
			SleepRecord2 lastRecord = new SleepRecord2();
			lastRecord.setTimestamp(sleepRecordEndTime);
			lastRecord.setSourceName("MelriDor_CAREONE");
			arrRecords.add(lastRecord);
			
			scoreSearchIndex = 0;
			for (int k = 1; k < arrRecords.size(); ++k) {
				arrRecords.get(k).setScore(findSleepScore(arrRecords.get(k).getTimestamp(), arrSegments));
			}
		}
		
		return arrRecords;
	}
	
	/**
	 * Returns the score of the first segment, from the cursor on, whose end plus 10 minutes is
	 * after the timestamp. With segments ending 23:05 (score 5) and 23:30 (score 3), 23:10 gets 5
	 * and 23:20 gets 3. If none qualifies, the cursor stays put and that segment's score is
	 * returned again; because timestamps rise, each call resumes where the last stopped.
	 */
	private static int findSleepScore(Date timestamp, ArrayList<SleepSegment> arrSegments) {
		Calendar calendar = Calendar.getInstance();
		for (int k = scoreSearchIndex; k < arrSegments.size(); ++k) {
			if (timestamp.before(MelridorUtils.addCalendarField(arrSegments.get(k).endTime, Calendar.MINUTE, 10))) {
				scoreSearchIndex = k;
				break;
			}
		}
		
		return arrSegments.get(scoreSearchIndex).score;
	}
	
	
	/**
	 * Byte 2 is the serial number and byte 3 the packet length, both read unsigned.
	 */
	private static int getSerialNumber(byte[] data) {
		return (data[2] & 0xFF);
	}
	private static int getPacketLength(byte[] data) {
		return (data[3] & 0xFF);
	}
	
	private static Date parseSportRecordDate(byte[] data) {
		// The year is little-endian: low byte at 4, high byte at 5.
		int year = (data[5]<<8)|(data[4]&0xFF);
		int month = (data[6]&0xFF);
		int day = (data[7]&0xFF);
		
		Calendar calendar = Calendar.getInstance();
		// The wire month runs 1-12 while Calendar counts from 0; set() keeps the current
		// milliseconds, which the division then drops.
		calendar.set(year, month - 1, day, 0, 0, 0);
		return new Date(calendar.getTimeInMillis() / 1000 * 1000);
	}
	
	private static int parseSportOffset(byte[] data) {
		return (data[8]<<4)|(data[9]&0xFF);
	}
	
	private static int parseSportMinutesPerItem(byte[] data) {
		return (data[10]&0xFF);
	}
	
	private static int parseSportItemCount(byte[] data) {
		return (data[11]&0xFF);
	}
	
	private static int parseSportTotalPackets(byte[] data) {
		return (data[12]&0xFF);
	}
	
	private static int parseSportTotalSteps(byte[] data) {
		return ((data[7]&0xFF)<<24)|((data[6]&0xFF)<<16)|((data[5]&0xFF)<<8)|(data[4]&0xFF);
	}
	
	private static int parseSportTotalCalories(byte[] data) {
		return (data[11]<<24)|(data[10]<<16)|(data[9]<<8)|(data[8]&0xFF);
	}
	
	private static int parseSportTotalDistances(byte[] data) {
		return (data[15]<<24)|(data[14]<<16)|(data[13]<<8)|(data[12]&0xFF);
	}
	
	private static int parseSportTotalActiveTime(byte[] data) {
		return (data[19]<<24)|(data[18]<<16)|(data[17]<<8)|(data[16]&0xFF);
	}
	
	private static int parseMode(byte[] data2Byte) {
		return (data2Byte[0]&0x03);
	}
	
	private static int parseStepCount(byte[] data2Byte) {
		// The low six step bits are bits 2-7 of byte 0 and the high six are bits 0-5 of byte 1:
		// bytes 0x05, 0x01 give (1<<6)|1 = 65 steps, with mode 1.
		return (((data2Byte[1]&0x3F)<<6)|((data2Byte[0]&0xFC)>>2));
	}
	
	private static int parseActiveTime(byte[] data2Byte) {
		return (((data2Byte[2]&0x03)<<2)|((data2Byte[1]&0xC0)>>6));
	}
	
	private static int parseCalories(byte[] data2Byte) {
		return (((data2Byte[3]&0x0F)<<6)|((data2Byte[2]&0xFC)>>2));
	}
	
	private static int parseDistance(byte[] data2Byte) {
		return (((data2Byte[4]&0xFF)<<4)|((data2Byte[3]&0xF0)>>4));
	}
	
	
	/**
	 * Same date layout as the sport header plus hour at 8 and minute at 9; seconds and
	 * milliseconds end up zero.
	 */
	private static Date parseSleepRecordEndTime(byte[] data) {
		int year = (data[5]<<8)|(data[4]&0xFF);
		int month = (data[6]&0xFF);
		int day = (data[7]&0xFF);
		int hour = (data[8]&0xFF);
		int minute = (data[9]&0xFF);
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day, hour, minute, 0);
		return new Date(calendar.getTimeInMillis() / 1000 * 1000);
	}
	
	private static int parseSleepTotalMinutes(byte[] data) {
		return (data[11]<<8)|(data[10]&0xFF);
	}
	
	private static int parseSleepItemCount(byte[] data) {
		return (data[12]&0xFF);
	}
	
	private static int parseSleepTotalPackets(byte[] data) {
		return (data[13]&0xFF);
	}
	
	private static int parseLightSleepCount(byte[] data) {
		return (data[4]&0xFF);
	}
	
	private static int parseDeepSleepCount(byte[] data) {
		return (data[5]&0xFF);
	}
	
	private static int parseAwakeCount(byte[] data) {
		return (data[6]&0xFF);
	}
	
	private static int parseLightSleepMinutes(byte[] data) {
		return (data[8]<<8)|(data[7]&0xFF);
	}
	
	private static int parseDeepSleepMinutes(byte[] data) {
		return (data[10]<<8)|(data[9]&0xFF);
	}
	
	private static int parseSleepStatus(byte[] data2Byte) {
		// An item's first byte is its stage code and its second its length in minutes, so one item
		// covers at most 255 minutes.
		return data2Byte[0]&0xFF;
	}
	
	private static int parseSleepDuration(byte[] data2Byte) {
		return data2Byte[1]&0xFF;
	}
	
	private static void logDebug(String msg) {
		Log.d(TAG, msg);
	}
	
	/**
	 * One decoded sleep item: when it ends and its score, which stays 0 when the status was not 1,
	 * 2 or 3.
	 */
	private static class SleepSegment {
		public Date endTime;
		public int score;
	}
	
	
}
