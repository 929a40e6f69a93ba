/*
 * Pulls recent per-minute step and sleep data from the band and turns it into saved records and a
 * JSON result. doWork sends the 0x0f distribution request, then walks the reply's bit string one
 * character per day from today backwards. For each flagged day not older than the last sync, it
 * sends a detail request and spins while handleResponse, fed with each band packet, gathers that
 * day's packets. buildSyncJson then decodes the packets per day, saves the records and serializes
 * them, and doWork stores the new sync date and reports success. packets, dayEnded and
 * lastResponse are the state handleResponse and doWork share.
 */
package com.dramerel.aceband.ble.sync;

import android.util.Log;

import com.google.gson.Gson;
import com.dramerel.aceband.ble.bean.GetSportDataResponse;
import com.dramerel.aceband.ble.bean.UnDefineResponse;
import com.dramerel.aceband.ble.database.entity.SleepRecord;
import com.dramerel.aceband.ble.database.entity.StepRecord;
import com.dramerel.aceband.ble.database.op.SleepRecordOp;
import com.dramerel.aceband.ble.database.op.StaticHeartReateOp;
import com.dramerel.aceband.ble.database.op.StepRecordOp;
import com.dramerel.aceband.ble.net.PrefUtil;
import com.dramerel.aceband.ble.net.pub.UploadDataTask;
import com.dramerel.aceband.ble.util.AppContextUtil;
import com.dramerel.aceband.ble.util.ByteUtil;
import com.dramerel.aceband.ble.util.DateTimeUtil;
import com.dramerel.aceband.ble.util.Debug;
import com.dramerel.aceband.ble.util.DebugUtil;
import com.dramerel.aceband.ble.util.Helper;
import com.dramerel.aceband.ble.util.Keeper;
import com.dramerel.aceband.ble.util.NumberToByteArray;
import com.dramerel.aceband.sdk.BleTaskListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 向手环请求数据分布，并逐天获取手环发来的运动包
 * 在此基础上建立步数记录和睡眠记录，保存后以JSON返回
 */
public class SportDataSyncTask extends BaseSyncTask {
	
	private List<byte[]> packets = new ArrayList<byte[]>(); //当天收到的数据包
	private int staticHeartRate; //用户的静息心率
	/**
	 * Maps each requested day's local-midnight Unix seconds to its list of 0x10/0x11 packets; as a
	 * HashMap it gives buildSyncJson the days in no fixed order.
	 */
	private HashMap dayPackets = new HashMap(); 

	public SportDataSyncTask(BleTaskListener listener){
		super(listener);
	}
	
	private String devId = Keeper.getDevId(AppContextUtil.getInstance());
	private String userId;//用户的ID
	
	private byte[] lastResponse;
	
	@Override
	public int handleResponse(byte[] strResponse) {
		int errorCode = 0;
		
		// Kept for every packet, so doWork can read the distribution reply and tell a band that
		// sent nothing (null) from one that answered.
		lastResponse = strResponse;
		//返回最近7天数据结果
		if(strResponse[0] == (byte) 0x0f){
			DebugUtil.logBle("最近7天结果:"+ByteUtil.byteToBitString(strResponse[1]));
		} else {
			// Step (0x10) and sleep (0x11) packets each cover 15 minutes from the device timestamp
			// in bytes 1–4, so 96 of them (96 × 15 = 1440 minutes) make a full day.
			if(strResponse[0] == (byte) 0x10 || strResponse[0] == (byte) 0x11){//返回某天内容数据
				packets.add(strResponse);
				//获取当前包的时间戳
				String str_ts = DateTimeUtil.getTimeStringByDeviceTimeStamp(NumberToByteArray.smallBytesToInt(new byte[]{ strResponse[1], strResponse[2], strResponse[3], strResponse[4]}));
				DebugUtil.logBle("当前数据时间戳:"+str_ts);//日志查看当前时间戳
				// 23:45 starts the day's last quarter hour, so its packet ends doWork's wait for
				// the day.
				if(str_ts.endsWith("23:45:00")) dayEnded = true; //判断是否是当天最后一个包
			}
			errorCode = -1000;
		}
		return errorCode;
	}
	
	private volatile boolean dayEnded; //当天的最后一个包已收到
	
	List stepRecords = new ArrayList();
	List sleepRecords = new ArrayList();
	
	@Override
	public void doWork() {
		super.doWork();
		
		userId = (String)PrefUtil.readPreference("u_id", "");
		
		//获得静息心率
		staticHeartRate = StaticHeartReateOp.getUserStaticHeartRate(userId);
		
		Log.v("BlesyncSportDataTask", "静息心率为:"+staticHeartRate);
		
		long t1 = System.currentTimeMillis();
		
		byte[] requestCmd = BleCommands.buildSportSyncRequest();
		Gson gson = new Gson();
		sendData(requestCmd);
		
		//发送完毕后阻塞当前线程，等待手环回包
		waitForResponse(2000);
		
		if(deviceResponded){
			String sportDataStatus = ByteUtil.byteArrayToBitString(lastResponse);
			UnDefineResponse result = new UnDefineResponse();
			result.code = 0;
			result.hexString = ByteUtil.byteArrayToBitString(lastResponse);
			gson.toJson(result);
			DebugUtil.logBle("查询数据分布结果:"+result.hexString);
			DebugUtil.logBle("查询数据分布长度:"+result.hexString.length());
			
			//获取上次同步日期时间戳
			int lasyncTimeUnitStamp = (Integer) PrefUtil.readPreference(devId+"last_sync_time", 0);
			
			DebugUtil.logBle("上次同步时间为lasyncTimeUnitStamp = "+lasyncTimeUnitStamp);
			DebugUtil.logBle("上次同步时间为:"+DateTimeUtil.getDateTimeByTimeStamp(lasyncTimeUnitStamp));
			
			// finalDate becomes today's local midnight and is saved as the last sync time. A later
			// sync on the same day still fetches today, since equal stamps are not skipped, but
			// skips every earlier day.
			int finalDate = 0;
			Calendar calendar = Calendar.getInstance(); 
			//从当天零点开始
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			// The calendar steps back one day per character, flagged or not, so i is also the day
			// offset sent in buildDetailRequest.
			for(int i=0;i<sportDataStatus.length();i++){
				//获得当天零点的Unix时间戳
				int targetUnixCurrent = (int)(calendar.getTimeInMillis()/1000);
				
				//对于第一天使用当前的天
				if(i==0){
					finalDate = targetUnixCurrent;
				}
				//在时间基础上往前推一天，并转成时间戳
				else {
					calendar.add(Calendar.DATE, -1);  
					targetUnixCurrent = (int)(calendar.getTimeInMillis()/1000);
				}
				//上次同步时间之前的日期跳过
				if(lasyncTimeUnitStamp > targetUnixCurrent){
					DebugUtil.logBle(DateTimeUtil.getDateTimeByTimeStamp(targetUnixCurrent)+"的数据已经同步过了");
					continue;
				}
				else if(sportDataStatus.codePointAt(i) == 49){
					DebugUtil.logBle("flag=1");
					
					//收集某天数据
					deviceResponded = false;
					// Each day gets a new list because the previous one is already held in
					// dayPackets; clearing it instead would empty that stored day.
					packets = new ArrayList<byte[]>();
					//根据天偏移
					byte[] detailCmd = BleCommands.buildDetailRequest(i);
					sendData(detailCmd);
					DebugUtil.logBle("发送获取某天详情数据指令:"+Helper.bytesToHexString(detailCmd));
					
					//接收一天数据
					long t2 = System.currentTimeMillis();
					// Busy-waits until the 23:45 packet, 96 packets or one minute. Whatever
					// arrived is stored, even after a timeout. dayEnded is volatile so this loop
					// sees handleResponse's write.
					dayEnded = false;
					while(!dayEnded && packets.size() < 96  && System.currentTimeMillis() - t2 < 1 * 60 *1000);
					
					DebugUtil.logBle("某天数据长度:"+packets.size());
					
					dayPackets.put(new Integer(targetUnixCurrent), packets);
				}
			}
			
			//收集完毕后开始解析步数睡眠数据
			String strDataForSync = buildSyncJson();
			
			long t = System.currentTimeMillis();
			DebugUtil.logBle("任务总耗时:"+((t-t1)/1000) +"秒");
			
			DebugUtil.logBle("jsonresult:"+strDataForSync);
			
			PrefUtil.writePreference(devId+"last_sync_time", finalDate); //写入新的同步时间
			PrefUtil.writePreference(devId+"last_sync_time_in_systemmills", t); //写入本次同步的毫秒时间

			notifySuccess(strDataForSync);
			
			//上传设备数据
			UploadDataTask.doUpoadDevTask(userId);
		} 
		else {
			// -1000 if handleResponse received any packet, -1003 if it received none.
			notifyFailure(lastResponse != null ? -1000 : -1003);
		}
		
	}
	
	/**
	 * 根据所保存的数据，以及日期，生成步数睡眠数据
	 * @return 步数和睡眠数据的JSON字符串
	 */
	private String buildSyncJson(){
		
		//步数和睡眠数据
		stepRecords.clear();
		sleepRecords.clear();
		
		Calendar calendar = Calendar.getInstance();
		int start_ts_day = 0;   //运动数据的时间戳
		int start_ts_sleep = 0; //睡眠数据的时间戳

		Set dayData = dayPackets.entrySet();
		Iterator it = dayData.iterator();
		while(it.hasNext()){
			Map.Entry stampMe = (Map.Entry) it.next();
			
			int dayUnixStamp = (Integer) stampMe.getKey();
			int duration = 0;   //睡眠时间(分钟)
			//总步数
			int totalStep = 0;
			List dayDataList = (List) stampMe.getValue();
			for(int k=0; k<dayDataList.size(); k++){
				byte[] packet = (byte[])dayDataList.get(k);
				// Device timestamps are local seconds (see BleCommands.buildTimeSync); subtracting
				// DateTimeUtil.timeOffSet turns them back into UTC epoch seconds.
				int start_day = NumberToByteArray.smallBytesToInt(new byte[]{ packet[1], packet[2], packet[3], packet[4]}) - DateTimeUtil.timeOffSet;
				DateTimeUtil.getTimeStringByUnitStamp(start_day);

				if(packet[0] == 0x10 ){
					// Bytes 5–19 are 15 one-minute step counts; minute j spans start_day + 60·j
					// for 60 seconds, and the record id is userId followed by that second.
					for(int j=0;j<15;j++){
							//一分钟
						int b = packet[j+5] & 0xFF;
						start_ts_day = start_day + j*60;
						StepRecord stepRecord = new StepRecord(userId + String.valueOf(start_ts_day), devId, dayUnixStamp,start_ts_day,(start_ts_day+60),b, 0, userId);
						stepRecords.add(stepRecord);
						// b is the unsigned value of the minute's byte, from 0 to 255.
						totalStep += b;
					}
					StepRecordOp.saveStepRecordList(stepRecords);
				} else if(packet[0] == 0x11 ){
					int total_ankangrate = 0; //暗康值总和
					List durations = new ArrayList();
					int sleepMinDurationGate = 0;
					for(int j=0;j<15;j++){
							//一分钟
						String strSPBinary1 = ByteUtil.byteToBitString(packet[j+5]);
						//这一分钟的开始和结束时间戳
						start_ts_sleep = start_day + j*60;
						int end_ts_sleep = start_day + (j+1)*60;
						// The bit string is read most significant bit first: the top two bits give
						// a flag from 0 to 3 and the low six a value scaled by 4, e.g. 11000101
						// gives flag 3 and value 5 × 4 = 20.
						String flagType = strSPBinary1.substring(0,2);
						//前两位为标志位
						int flagByte0 = Integer.parseInt(flagType.substring(0,1)) * 2 + Integer.parseInt(flagType.substring(1,2));
						int ankangrate = 0;
						String ankangrate2 = strSPBinary1.substring(2);
						//后六位的数值乘以4
						ankangrate = Integer.parseInt(ankangrate2.substring(0,1)) * 32 +
								Integer.parseInt(ankangrate2.substring(1,2)) * 16 + 
								Integer.parseInt(ankangrate2.substring(2,3)) * 8 + 
								Integer.parseInt(ankangrate2.substring(3,4)) * 4 +
								Integer.parseInt(ankangrate2.substring(4,5)) * 2 + 
								Integer.parseInt(ankangrate2.substring(5,6));
						ankangrate = ankangrate * 4;
						//标志位不为0时记录睡眠
						if(flagByte0 != 0) {
							total_ankangrate = total_ankangrate + ankangrate;//计算本段睡眠的总暗康值
							if(ankangrate > 0)
								sleepMinDurationGate++;

							SleepRecord sleepRecord = new SleepRecord(userId+String.valueOf(start_ts_sleep),devId,dayUnixStamp,start_ts_sleep,end_ts_sleep,flagByte0,0,userId);
							durations.add(sleepRecord);
						}
					}
					
					//计算本段睡眠的平均暗康值：暗康值总和 / 暗康值大于0的分钟数
					int sleepAvgRate = 0;
					// With no non-zero minute the average equals staticHeartRate, so the flagged
					// minutes are kept. Example: values 60 and 64 average 62 and are kept if
					// staticHeartRate is at least 62.
					if(sleepMinDurationGate > 0)
						sleepAvgRate = total_ankangrate / sleepMinDurationGate;
					else
						sleepAvgRate = staticHeartRate;
					Debug.logV("userStaticHeartRate", staticHeartRate +"");
					//如果计算出来的平均值大于静息心率 就过滤掉本段睡眠
					if(sleepAvgRate <= staticHeartRate)
					{
						duration +=durations.size(); //精度是1分钟
						sleepRecords.addAll(durations);
					}
					else
					{
						// This branch runs only when some flagged minute had a non-zero value, so
						// durations is non-empty and its last record exists.
						Debug.logV("SleepDataTask", "心率过高丢弃该睡眠数据"+DateTimeUtil.getTimeStringByUnitStamp(((SleepRecord)durations.get(durations.size()-1)).getStart_ts()));
					}
					
					SleepRecordOp.saveSleepRecordList(sleepRecords);
				}
			}
	 		
			Debug.logV("同步得到数据的日期", "dateUnixStamp:"+DateTimeUtil.getDateTimeByTimeStamp(dayUnixStamp)+"总步数:"+totalStep+"总睡眠时间:"+duration+"分钟");
		}
		
		Gson gson = new Gson();

		GetSportDataResponse result = new GetSportDataResponse();
		result.code = 0;
		result.sleeps = sleepRecords;
		result.steps = stepRecords;
		
		return gson.toJson(result);
	}
	
		
}
