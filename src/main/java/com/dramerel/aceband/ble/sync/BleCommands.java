/*
 * Builds the fixed 20-byte frames sent to the band, each a one-byte command code followed by
 * parameters, with unused bytes left zero by the new array. Most builders return a fresh array and
 * keep no state. buildTextPackets instead splits one message into a numbered series of frames and
 * draws a message number from a counter shared by all calls. buildTimeSync also stores the
 * time-zone offset in DateTimeUtil.timeOffSet, which SportDataSyncTask subtracts from device
 * timestamps, so setting the band's clock and decoding its records use the same offset.
 */
package com.dramerel.aceband.ble.sync;

import com.dramerel.aceband.ble.util.DateTimeUtil;
import com.dramerel.aceband.ble.util.DebugUtil;
import com.dramerel.aceband.ble.util.Helper;
import com.dramerel.aceband.ble.util.NumberToByteArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A helper class to build ble commands.<br>
 * 每条指令为20字节，首字节为命令字。
 */
public class BleCommands {

	/**
	 * Message number for text packets, shared by all callers for the life of the process and
	 * incremented once per buildTextPackets call, so each successive message gets a new number.
	 */
	private static int packetCounter = 0;
	
	/**
	 * 构建文本消息的包：首包、标题包和若干内容包，每个标题/内容包最多16字节数据
	 * @return 要发送的包列表
	 */
	public static List buildTextPackets(int type,String ptitle,String pcontent){
		// getBytes uses the platform default charset, so the 16-byte limits below count encoded
		// bytes rather than characters, and a multi-byte character can be split at a packet
		// boundary.
		byte[] titleArray = ptitle.getBytes();
		byte[] contentArray = pcontent.getBytes();
		// Content goes 16 bytes per packet. Up to 80 bytes the count rounds up, e.g. 33 bytes
		// gives 3 packets holding 16, 16 and 1 bytes. Anything longer is fixed at 7 packets, so
		// only the first 112 bytes are sent; for 81 bytes the sixth packet holds 1 byte and the
		// seventh is all zeros.
		int partNum = 1;
		if(contentArray.length <= 80){
			if(contentArray.length % 16 == 0){
				partNum = contentArray.length / 16;
			} else {
				partNum = contentArray.length / 16 + 1;
			}
		} else {
			partNum = 7;
		}
		
		// Empty content would give zero parts; forcing one sends a single zero-filled content
		// packet and keeps the count in byte 1 consistent with the frames built.
		if(partNum == 0){
			partNum = 1;
		}
		
		// Total frames are header plus title plus content packets, e.g. 3 content packets give 5,
		// and this total is repeated in byte 1 of every frame.
		int packetsCount = partNum + 2;
		List packetsList = new ArrayList();
		byte[] bytes = new byte[20];
		bytes[0] = 0x12;
		//首条包发送的是包数量
		bytes[1] = (byte) packetsCount;
		// Byte 2 is the 1-based frame sequence: 1 for this header, 2 for the title and 3 onward
		// for content.
		bytes[2] = 1;
		bytes[3] = 0;
		//消息类型
		bytes[4] = (byte) type;
		
		packetCounter ++;
		//包的编号，每条消息都是不一样的
		byte[] currentPacketsBytes = NumberToByteArray.intToBytes(packetCounter);
		for(int i=0;i<currentPacketsBytes.length;i++){
			bytes[5+i] = currentPacketsBytes[i];
		}
		packetsList.add(bytes);

		//标题
		byte[] secondCmdArray = new byte[20];
		secondCmdArray[0] = 0x12;
		secondCmdArray[1] = (byte) packetsCount;
		secondCmdArray[2] = 2;
		//每个包最多16个字节
		int titleLen = titleArray.length > 16 ? 16 : titleArray.length;
		
		int j=0;
		DebugUtil.logBle("title array "+Helper.bytesToHexString(titleArray));
		// Copies at most 16 title bytes into offsets 3–18. j stops at titleLen, so a shorter title
		// leaves the rest zero and a longer one is cut.
		for(int i=0;i<16;i++){
			if(j>titleLen-1){
				break;
			}
			secondCmdArray[3+i] = titleArray[j++];
		}
		DebugUtil.logBle("title secondCmdArray "+Helper.bytesToHexString(secondCmdArray));

		DebugUtil.logBle("content array "+Helper.bytesToHexString(contentArray));
		
		packetsList.add(secondCmdArray);
		int contentLen = contentArray.length;
		
		// contentIndex runs on across packets and past contentLen, so the final packet is
		// zero-padded after the last real byte.
		int contentIndex=0; //数据内容从哪里开始
		
		//内容
		for(int i=0; i<partNum; i++){
			byte[] thirdCmdArray = new byte[20];
			thirdCmdArray[0] = 0x12;
			thirdCmdArray[1] = (byte) packetsCount;

			thirdCmdArray[2] = (byte) (2 + 1 + i);
			for(int k=0;k<16;k++){
				if(contentIndex<contentLen){
					thirdCmdArray[3+k] = contentArray[contentIndex];
				}
				contentIndex++;
			}
			packetsList.add(thirdCmdArray);
		}
		return packetsList;
	}
	
	/**
	 * 设置设备时间<br>
	 * 0x01，时间戳加上时区偏移
	 */
	public static byte[] buildTimeSync(){
		byte[] timeBytes = new byte[20];
		timeBytes[0] = 0x01;
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		//时区偏移(秒)
		DateTimeUtil.timeOffSet = TimeZone.getTimeZone(DateTimeUtil.getCurrentTimeZone()).getOffset(cal.getTimeInMillis())/1000;
		DebugUtil.logBle("timeOffset is "+DateTimeUtil.timeOffSet);
		// The band receives local wall-clock seconds, that is UTC epoch seconds plus the offset,
		// encoded by intToBytesSmall into bytes 1 onward.
		byte[] timestamp = NumberToByteArray.intToBytesSmall( (int)(cal.getTimeInMillis()/1000) + DateTimeUtil.timeOffSet);
		for(int i=0;i<timestamp.length;i++){
			timeBytes[i+1] = timestamp[i];
		}
		DebugUtil.logBle(Helper.bytesToHexString(timeBytes));
		return timeBytes;
	}
	
	/**
	 * 只有命令字节的指令
	 * @param command
	 * @return
	 */
	public static byte[] buildSimpleCommand(byte command){
		byte[] cmd = new byte[20];
		cmd[0] = command;
		return cmd;
	}
	
	/**
	 * 0x04 指令
	 * @param dateCursor
	 * @return
	 */
	public static byte[] buildDayRequest(int dateCursor){
		byte[] cmdBytes = new byte[20];
		cmdBytes[0] = 0x04;
		cmdBytes[1] = (byte)dateCursor;
		DebugUtil.logBle(Helper.bytesToHexString(cmdBytes));
		return cmdBytes;
	}
	
	/**
	 * 设置用户信息<br>
	 * @param gender
	 * @param age
	 * @param height
	 * @param weight
	 * @param targetSteps
	 * @return
	 */
	public static byte[] buildUserInfo(int gender,int age,float height,float weight,int targetSteps,String userName){
		byte[] userInfo = new byte[20];
		userInfo[0] = 0x02;
		userInfo[1] = (byte) age;
		// Gender 1 sets bit 7 of the age byte, so the age must fit in 7 bits; e.g. age 30 (0x1E)
		// becomes 0x9E.
		if(gender == 1){
			//设置最高位为1，相当于加128
			userInfo[1] = (byte) (userInfo[1] | 0x80);
		}
		// Each value is narrowed to one byte: the float casts drop the fraction and only the low 8
		// bits are kept, e.g. height 175.6 becomes 0xAF.
		userInfo[2] = (byte) height;
		userInfo[3] = (byte) weight;
		userInfo[4] = (byte) targetSteps;
		byte[] userNameArray = userName.getBytes();
		// The name starts at offset 5, so only 15 bytes fit. For a longer name the loop throws
		// after filling offsets 5–19, the exception is caught, and the frame is returned with the
		// name cut to 15 bytes.
		try {
			for(int i=0;i<userNameArray.length;i++){
				userInfo[5+i] = userNameArray[i];
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		DebugUtil.logBle(Helper.bytesToHexString(userInfo));
		return userInfo;
	}
	
	/**
	 * 0x08 指令：值的非零字节依次写入，之后是四个参数
	 * @param value
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param param4
	 * @return
	 */
	public static byte[] buildPackedValueCommand(int value, int param1, int param2, int param3, int param4){
		byte[] packedCmd = new byte[20];
		packedCmd[0] = 0x08;
		byte[] valueBytes = NumberToByteArray.intToBytesSmall(value);
		int index = 1;
		//跳过为0的字节
		for(int i=0;i<4;i++){
			if(valueBytes[i] != 0){
				packedCmd[index] = valueBytes[i];
				index++;
			}
		}
		packedCmd[5] = (byte)param1;
		packedCmd[6] = (byte)param2;
		packedCmd[7] = (byte)param3;
		packedCmd[8] = (byte)param4;
		return packedCmd;
	}
	
	/**
	 * 0x03 查询指令<br>
	 * @return
	 */
	public static byte[] buildStatusQuery(){
		byte[] query = new byte[20];
		query[0] = 0x03;
		DebugUtil.logBle(Helper.bytesToHexString(query));
		return query;
	}
	
	/**
	 * 0x05 指令，开启时第二个字节为1
	 * @param enabled
	 * @return
	 */
	public static byte[] buildFlagCommand(boolean enabled){
		byte[] bytes = new byte[20];
		bytes[0] = 0x05;
		if(enabled) {
			bytes[1] = 1;
		}
		DebugUtil.logBle(Helper.bytesToHexString(bytes));
		return bytes;
	}
	
	/**
	 * 获取某天详情数据<br>
	 * @param packetIdx 日期偏移，0代表今天，1代表昨天，以此类推
	 * @return
	 */
	public static byte[] buildDetailRequest(int packetIdx){
		byte[] cmdBytes = new byte[20];
		cmdBytes[0] = 0x10; //请求详情头指令
		// SportDataSyncTask passes the position of the day's character in the distribution reply
		// here, 0 for today.
		cmdBytes[1] = (byte)packetIdx;
		return cmdBytes;
	}
	
	public static byte[] buildStopCommand(){
		byte[] stopCmd = new byte[20];
		stopCmd[0] = 0x0c;
		DebugUtil.logBle(Helper.bytesToHexString(stopCmd));
		return stopCmd;
	}
	
	public static byte[] buildAckCommand(){
		byte[] stopCmd = new byte[20];
		stopCmd[0] = 0x0b;
		return stopCmd;
	}
	
	/**
	 * 0x1d 开关指令<br>
	 * @param enabled
	 * @return
	 */
	public static byte[] buildOptionToggle(boolean enabled){
		byte[] flagCmd = new byte[20];
		flagCmd[0] = 0x1d;
		if(enabled){
			flagCmd[1] = (byte)0x01;
		} else {
			flagCmd[1] = (byte)0x00;
		}
		return flagCmd;
	}
	
	/**
	 * 0x1b 开关指令<br>
	 * @param enabled
	 * @return
	 */
	public static byte[] buildFeatureToggle(boolean enabled){
		byte[] flagCmd = new byte[20];
		flagCmd[0] = 0x1b;
		if(enabled){
			flagCmd[1] = (byte)0x01;
		} else {
			flagCmd[1] = (byte)0x00;
		}
		return flagCmd;
	}
	
	public static byte[] buildQueryCommand(){
		byte[] queryCmd = new byte[20];
		queryCmd[0] = 0x15;
		return queryCmd;
	}
	
	/**
	 * 0x1a 指令，时间戳以四个字节写入
	 * @param timestamp
	 * @return
	 */
	public static byte[] buildEpochCommand(int timestamp){
		byte[] epochCmd = new byte[20];
		epochCmd[0] = 0x1a;
		byte[] epochBytes= NumberToByteArray.intToBytesSmall(timestamp);
		epochCmd[1] = epochBytes[0];
		epochCmd[2] = epochBytes[1];
		epochCmd[3] = epochBytes[2];
		epochCmd[4] = epochBytes[3];
		return epochCmd;
	}
	
	/**
	 * 0x14 指令，参数以四个字节写入
	 * @param theHour
	 * @return
	 */
	public static byte[] buildStartTimeRequest(int theHour){
		byte[] epochCmd = new byte[20];
		epochCmd[0] = 0x14;
		byte[] epochBytes= NumberToByteArray.intToBytesSmall(theHour);
		epochCmd[1] = epochBytes[0];
		epochCmd[2] = epochBytes[1];
		epochCmd[3] = epochBytes[2];
		epochCmd[4] = epochBytes[3];
		return epochCmd;
	}
	
	/**
	 * 0x0e 固定内容的指令
	 * @return
	 */
	public static byte[] buildHandshake(){ 
		byte[] timeBytes = new byte[]{0x0e,0x12,0x34,0x12,0x34,0x12,0x34,0x12,0x34,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
		return timeBytes;
	}
	
	/**
	 * 0x07 指令，开启时第二个字节为1
	 * @param isEnabled
	 * @return
	 */
	public static byte[] buildEnableCommand(boolean isEnabled){
		byte[] enableCmd = new byte[20];
		enableCmd[0] = 0x07;
		if(isEnabled) {
			enableCmd[1] = 0x01;
		}
		return enableCmd;
	}
	
	public static byte[] buildCancelCommand(){
		byte[] enableCmd = new byte[20];
		enableCmd[0] = 0x1f;
		return enableCmd;
	}
	
	/**
	 * 查询最近几天的数据分布
	 * @return
	 */
	public static byte[] buildSportSyncRequest(){
		byte[] sportRequest = new byte[20];
		// SportDataSyncTask sends this first and walks the bit string of the band's 0x0f reply one
		// character per day to choose which days to request.
		sportRequest[0] = 0x0f;
		return sportRequest;
	}
	
	/**
	 * 数据块，最多写入18个字节
	 * @param dataId 编号
	 * @param rawData 原始数据
	 * @return
	 */
	public static byte[] buildDataChunk(int dataId, byte[] rawData){
		byte[] header = new byte[20];
		// Command code 28 is 0x1C; byte 1 carries the chunk id narrowed to one byte.
		header[0] = 28;
		int len = 18;
		header[1] = (byte)dataId;
		// Copies min(18, rawData.length) bytes into offsets 2–19, so longer data is cut at 18
		// bytes and shorter data leaves trailing zeros.
		if(rawData.length < len){
			len = rawData.length;
		}
		for(int i=0;i<len;i++){
			header[i+2] = rawData[i];
		}
		return header;
	}
	
	/**
	 * 0x19 指令<br>
	 * @param enable
	 * @param startHour
	 * @param startMinute
	 * @param endHour
	 * @param endMinute
	 * @return
	 */
	public static byte[] buildRemindSettings(boolean enable, int startHour,
			int startMinute, int endHour, int endMinute){
		byte[] remindCmd = new byte[20];
		remindCmd[0] = 0x19;
		remindCmd[1] = (byte)startHour;
		remindCmd[2] = (byte)startMinute;
		remindCmd[3] = (byte)endHour;
		remindCmd[4] = (byte)endMinute;
		if(enable){
			remindCmd[5] = 0x01;
		} else {
			remindCmd[5] = 0x00;
		}
		return remindCmd;
	}

	/**
	 * 0x0d 指令，未开启时第13个字节为1<br>
	 * @param startHour
	 * @param startMinute
	 * @param endHour
	 * @param endMinute
	 * @param weekDays
	 * @param enable
	 * @return
	 */
	public static byte[] buildWeekSchedule(int startHour, int startMinute, 
			int endHour, int endMinute,int[] weekDays, boolean enable){
		byte[] remindCmd = new byte[20];
		remindCmd[0] = 0x0d;
		remindCmd[1] = (byte)startHour;
		remindCmd[2] = (byte)startMinute;
		remindCmd[3] = (byte)endHour;
		remindCmd[4] = (byte)endMinute;
		// Week-day entries fill offsets 5 upward, one byte each, so seven entries end at offset
		// 11. The disable flag at offset 12 is written after this loop and replaces whatever an
		// eighth entry put there.
		for(int i=0;i<weekDays.length;i++){
			remindCmd[5+i] = (byte)weekDays[i];
		}
		if(!enable){
			remindCmd[12] = 0x01;
		}
		return remindCmd;
	}
	
	/**
	 * 0x16 指令
	 * @param index
	 * @return
	 */
	public static byte[] buildIndexCommand(int index){
		byte[] indexCmd = new byte[20];
		indexCmd[0] = 0x16;
		indexCmd[1] = (byte)index;
		return indexCmd;
	}

	
	/**
	 * 0x09 指令，依次写入四个时间的小时和分钟<br>
	 * @param sleepTime
	 * @param wakeTime
	 * @param workTime
	 * @param offWorkTime
	 * @return
	 */
	public static byte[] buildTimeRanges(long sleepTime,long wakeTime,long workTime,long offWorkTime){
		byte[] timeCmd = new byte[20];
		// Each millisecond time goes through a fresh Calendar in the default time zone and keeps
		// only hour and minute, so its date is ignored; e.g. any instant at 22:30 local time gives
		// 22 and 30.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(sleepTime);
		int sleepHour = cal.get(Calendar.HOUR_OF_DAY);
		int sleepMinutes = cal.get(Calendar.MINUTE);
		
		cal = Calendar.getInstance();
		cal.setTimeInMillis(wakeTime);
		int wakeHour = cal.get(Calendar.HOUR_OF_DAY);
		int wakeMinutes = cal.get(Calendar.MINUTE);
		
		cal = Calendar.getInstance();
		cal.setTimeInMillis(workTime);
		int workHour = cal.get(Calendar.HOUR_OF_DAY);
		int workMinutes = cal.get(Calendar.MINUTE);
		
		cal = Calendar.getInstance();
		cal.setTimeInMillis(offWorkTime);
		int offWorkHour = cal.get(Calendar.HOUR_OF_DAY);
		int offWorkMinutes = cal.get(Calendar.MINUTE);
		
		timeCmd[0] = 0x09;
		timeCmd[1] = (byte)sleepHour;
		timeCmd[2] = (byte)sleepMinutes;
		timeCmd[3] = (byte)wakeHour;
		timeCmd[4] = (byte)wakeMinutes;
		timeCmd[5] = (byte)workHour;
		timeCmd[6] = (byte)workMinutes;
		timeCmd[7] = (byte)offWorkHour;
		timeCmd[8] = (byte)offWorkMinutes;
		
		return timeCmd;
	}
	
	/**
	 * 0x22 指令：开始和结束时间的小时分钟、开关标志，以及两个字节的数值(低位在前)
	 * @param startTime
	 * @param endTime
	 * @param value
	 * @param enabled
	 * @return
	 */
	public static byte[] buildTimeWindowCommand(long startTime, long endTime, int value, boolean enabled){
		byte[] windowCmd = new byte[20];
		windowCmd[0] = 0x22;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		int startHour = cal.get(Calendar.HOUR_OF_DAY);
		int startMinute = cal.get(Calendar.MINUTE);
		// Reusing the Calendar is fine because setTimeInMillis replaces the start time completely
		// before the end fields are read.
		cal.setTimeInMillis(endTime);
		int endHour = cal.get(Calendar.HOUR_OF_DAY);
		int endMinute = cal.get(Calendar.MINUTE);
		int flag = enabled ? 1 : 0;
		windowCmd[1] = (byte)startHour;
		windowCmd[2] = (byte)startMinute;
		windowCmd[3] = (byte)endHour;
		windowCmd[4] = (byte)endMinute;
		windowCmd[5] = (byte)flag;
		// value is sent as 16 bits, low byte first; e.g. 300 gives 0x2C then 0x01, and bits above
		// 16 are dropped.
		windowCmd[6] = (byte)(value & 0xff); //低位
		windowCmd[7] = (byte)((value >> 8) & 0xff); //高位
		return windowCmd;
	}
	
	/**
	 * 0x20 指令，数值以两个字节写入 <br>
	 * @param goalValue
	 * @return
	 */
	public static byte[] buildShortParam(int goalValue){
		byte[] groupCmd = new byte[20];
		groupCmd[0] = 0x20;
		// Same low-byte-first 16-bit layout, e.g. 1000 gives 0xE8 then 0x03.
		groupCmd[1] = (byte)(goalValue & 0xff); //低位
		groupCmd[2] = (byte)((goalValue >> 8) & 0xff); //高位
		return groupCmd;
	}
	
	/**
	 * 0x1e 指令，名称按US-ASCII编码，最多15个字节<br>
	 * @param name
	 * @return
	 */
	public static byte[] buildNameCommand(String name){
		byte[] groupCmd = new byte[20];
		groupCmd[0] = 0x1e;
		byte[] nameArray;
		try {
			// US-ASCII encoding turns each non-ASCII character into '?', so every character takes
			// exactly one byte.
			nameArray = name.getBytes("US-ASCII");
			// At most 15 name bytes go into offsets 1–15. If encoding throws, the frame is
			// returned with only the command byte set.
			int len = 15;
			if(nameArray.length < len){
				len = nameArray.length;
			}
			for(int i=0;i<len;i++){
				groupCmd[1+i] = nameArray[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groupCmd;
	}

}
