/*
 * Pulls heart-rate data from the band for today and, when the last sync was not today, for
 * yesterday, then stores it and derives a resting rate. doWork sends an index command and waits,
 * while handleResponse, on the GATT callback thread, reads the 0xf0 header with frame count and
 * date, 0xaa frame headers with each frame's packet count, and 0xa0 data packets, which it queues.
 * The volatile counters it updates let waitForAllPackets see when the transfer is complete. doWork
 * then expands the packets into records, saves them, computes the resting rate and reports all
 * records as JSON.
 */
package com.dramerel.aceband.ble.sync;

import android.util.Log;

import com.google.gson.Gson;
import com.dramerel.aceband.ble.database.entity.HeartRateRecord;
import com.dramerel.aceband.ble.database.entity.StaticHeartRateRecord;
import com.dramerel.aceband.ble.database.op.HeartRateRecordOp;
import com.dramerel.aceband.ble.database.op.SleepRecordOp;
import com.dramerel.aceband.ble.database.op.StaticHeartReateOp;
import com.dramerel.aceband.ble.net.PrefUtil;
import com.dramerel.aceband.ble.net.pub.UploadDataTask;
import com.dramerel.aceband.ble.util.AppContextUtil;
import com.dramerel.aceband.ble.util.DateTimeUtil;
import com.dramerel.aceband.ble.util.Debug;
import com.dramerel.aceband.ble.util.Keeper;
import com.dramerel.aceband.ble.util.NumberToByteArray;
import com.dramerel.aceband.sdk.BleTaskListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class HeartRateSyncTask extends BaseSyncTask {

	private String userId;
	/**
	 * Starting at 1 keeps the wait loop from ending before the header sets the real counts;
	 * resetState restores this before each request.
	 */
	private volatile int groupCount = 1;
	private volatile int itemCount = 1;
	private volatile int receivedGroups;
	private volatile int receivedItems;
	private int morningWakeUpTime;
	/**
	 * UTC seconds taken from the header packet; part of each record and its id.
	 */
	private int date;
	private List<byte[]> packets = new ArrayList<byte[]>();
	private List<HeartRateRecord> records = new ArrayList<HeartRateRecord>();// 心率原始数据。

	public HeartRateSyncTask(BleTaskListener listener) {
		super(listener);
	}

	/**
	 * Finds the target day's morning wake-up time from sleep records (offsetDay 0 today, -1
	 * yesterday), using midnight, 12:00 and 17:00 of that day and 17:00 of the day before as
	 * bounds, then averages the heart readings in the 15 minutes after it.
	 */
	private void saveStaticHeartRate(int offsetDay) {
		Calendar cal = Calendar.getInstance();
		Calendar clon = cal;
		if (offsetDay != 0) {
			clon.add(Calendar.DAY_OF_YEAR, offsetDay);
		}
		clon.set(Calendar.HOUR_OF_DAY, 0);
		clon.set(Calendar.MINUTE, 0);
		clon.set(Calendar.SECOND, 0);
		int startTodayTs = (int) (clon.getTimeInMillis() / 1000);
		clon.set(Calendar.HOUR_OF_DAY, 17);
		clon.set(Calendar.MINUTE, 0);
		clon.set(Calendar.SECOND, 0);
		int endYesterDayTs = (int) (clon.getTimeInMillis() / 1000);
		clon.set(Calendar.HOUR_OF_DAY, 12);
		int startYesterDayTs = (int) (clon.getTimeInMillis() / 1000);
		clon.add(Calendar.DAY_OF_YEAR, -1);
		clon.set(Calendar.HOUR_OF_DAY, 17);
		clon.set(Calendar.MINUTE, 0);
		clon.set(Calendar.SECOND, 0);
		int startMinusYesterDayTs = (int) (clon.getTimeInMillis() / 1000);
		cal.set(Calendar.HOUR_OF_DAY, 17);
		morningWakeUpTime = SleepRecordOp.getDaySleepInfo(userId,
				startMinusYesterDayTs, endYesterDayTs, startYesterDayTs,
				startTodayTs).getMorningWakeUpTime();
		cal.setTimeInMillis(morningWakeUpTime * 1000L);
		// Wake-up as seconds since local midnight, the scale record times use; 07:30:00 gives a
		// window of 27000 to 27900.
		int startTimestamp = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60
				+ cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
		int endTimeStamp = startTimestamp + 15 * 60;
		startTimestamp = endTimeStamp - 15 * 60;
		Log.v("wakeupTime",
				DateTimeUtil.getTimeStringByUnitStamp(morningWakeUpTime));
		Log.v("statichearetequery", "dateTime:" + date + "  startts:"
				+ startTimestamp + "  endts:" + endTimeStamp);
		List<HeartRateRecord> list = HeartRateRecordOp
				.loadHeartRateRecordsByUidAndTime(userId, date, startTimestamp,
						endTimeStamp);
		Collections.sort(list, new HeartRateRecordComparator(this));
		// With four or more readings the first and last of the sorted list are dropped before
		// averaging.
		if (list.size() > 3) {
			list.remove(list.size() - 1);
			list.remove(0);
		}
		if (list.size() > 0) {
			int sum_heart = 0;
			for (HeartRateRecord heartRate : list) {
				sum_heart += heartRate.getHeart();
			}
			// Integer division truncates: readings 62 and 65 give 63.
			int staticHeart = sum_heart / list.size();
			// Keyed by the wake-up time, so repeated syncs for one wake-up reuse the same id.
			String staticId = String.valueOf(morningWakeUpTime);
			StaticHeartRateRecord staticHeartRateRecord = new StaticHeartRateRecord(
					staticId);
			staticHeartRateRecord.setDate(date);
			staticHeartRateRecord.setSheart(staticHeart);
			staticHeartRateRecord.setUid(userId);
			staticHeartRateRecord.setIsSync(0);
			StaticHeartReateOp.insertStaticHeartRate(staticHeartRateRecord);
		}
	}

	private void resetState() {
		groupCount = 1;
		receivedGroups = 0;
		itemCount = 1;
		receivedItems = 0;
	}

	/**
	 * Waits until every frame and packet has arrived, the link drops, or no packet arrives for
	 * 2000 ms.
	 */
	private void waitForAllPackets() {
		// Spins without sleeping; any change in the counters restarts the 2000 ms window.
		int lastGroups = receivedGroups;
		int lastItems = receivedItems;
		long deadline = System.currentTimeMillis() + 2000L;
		while ((receivedGroups < groupCount || receivedItems < itemCount)
				&& connected) {
			if (receivedGroups != lastGroups || receivedItems != lastItems) {
				lastGroups = receivedGroups;
				lastItems = receivedItems;
				deadline = System.currentTimeMillis() + 2000L;
			} else if (System.currentTimeMillis() > deadline) {
				break;
			}
		}
	}

	private void saveHeartRateRecords() {
		String did = Keeper
				.getDevId(AppContextUtil.getInstance());
		// Bytes 2-5 hold the packet's start in band local time, and subtracting the offset gives
		// UTC. Bytes 8-13 are six readings 10 s apart in the first minute and bytes 14-19 six more
		// in the second, so a start of 1000 gives times 1000 to 1050 and 1060 to 1110.
		for (int i = 0; i < packets.size(); i++) {
			byte[] pkt = packets.get(i);// 0x16 0xa0
			int startTs = NumberToByteArray.smallBytesToInt(new byte[] {
					pkt[2], pkt[3], pkt[4], pkt[5] });
			startTs -= DateTimeUtil.timeOffSet;
			int endTs = startTs + 60;
			Calendar calendar = Calendar.getInstance();
			for (int cursor = 0; cursor < 6; cursor++) {
				int timestamp = startTs + 10 * cursor;
				calendar.setTimeInMillis(timestamp * 1000L);
				// Seconds since local midnight, e.g. 08:30:10 gives 30610; with user id and date
				// it forms the record id, so a reading for the same second gets the same id.
				int datatime = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
						+ calendar.get(Calendar.MINUTE) * 60
						+ calendar.get(Calendar.SECOND);
				byte data = pkt[8 + cursor];
				String id = userId + String.valueOf(date) + datatime;
				HeartRateRecord heartRateRecord = new HeartRateRecord(id, did,
						date, datatime, data, 0, userId, timestamp);
				// records is not cleared between the two days, so the JSON sent by doWork holds
				// both days' readings.
				records.add(heartRateRecord);
			}
			// 第二分钟的 6 个数据
			for (int cursor = 0; cursor < 6; cursor++) {
				int timestamp = endTs + 10 * cursor;
				calendar.setTimeInMillis(timestamp * 1000L);
				int datatime = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
						+ calendar.get(Calendar.MINUTE) * 60
						+ calendar.get(Calendar.SECOND);
				byte data = pkt[14 + cursor];
				String id = userId + String.valueOf(date) + datatime;
				HeartRateRecord heartRateRecord = new HeartRateRecord(id, did,
						date, datatime, data, 0, userId, timestamp);
				records.add(heartRateRecord);
			}
		}
		HeartRateRecordOp.saveHeartRateRecordList(records);
	}

	@Override
	public int handleResponse(byte[] pkt) {
		// Returns 0 for any 0x16 packet, so even an unrecognised subtype marks the device as
		// responded; other and short packets get -1000. The length checks keep every index read in
		// bounds: a data packet needs 20 bytes because its last reading is at index 19.
		int status = 0;
		if (pkt == null || pkt.length < 2) {
			return -1000;
		}
		if (pkt[0] == 0x16) {
			if (pkt[1] == (byte) 0xff) {
				// 没有数据
				receivedGroups = groupCount = 0;
				itemCount = 0;
			} else if (pkt[1] == (byte) 0xf0) {
				// 头包，数据大致信息
				if (pkt.length < 8) {
					return -1000;
				}
				groupCount = NumberToByteArray
						.bytesToInt(new byte[] { 0, 0, pkt[7], pkt[6] });
				int ts = NumberToByteArray.smallBytesToInt(new byte[] { pkt[2],
						pkt[3], pkt[4], pkt[5] });
				date = ts - DateTimeUtil.timeOffSet;
			} else if (pkt[1] == (byte) 0xaa) {
				// 每一帧的时候
				if (pkt.length < 9) {
					return -1000;
				}
				itemCount = NumberToByteArray.bytesToInt(new byte[] { 0, 0,
						pkt[8], pkt[7] });
				// Item counting restarts for each frame, so the wait only checks the current
				// frame's packets.
				receivedItems = 0;
				receivedGroups++;
			} else if (pkt[1] == (byte) 0xa0) {
				// 每包数据，
				if (pkt.length < 20) {
					return -1000;
				}
				packets.add(pkt);
				receivedItems++;
				int timestamp = NumberToByteArray.smallBytesToInt(new byte[] {
						pkt[2], pkt[3], pkt[4], pkt[5] });
				timestamp = timestamp - DateTimeUtil.timeOffSet;
				Debug.logBle("当前心率数据时间:"
						+ DateTimeUtil.getTimeStringByUnitStamp(timestamp));
				int[] data = { pkt[8], pkt[9], pkt[10], pkt[11], pkt[12],
						pkt[13] };
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 12; i++) {
					sb.append(pkt[(i + 8)]).append("  ");
				}
				Debug.logBle("两分钟心率数据:" + sb.toString());
			}
		} else {
			status = -1000;
		}
		return status;
	}

	@Override
	public void doWork() {
		Debug.logBle("BleSyncHeartRateDataTask:dowork");
		userId = (String) PrefUtil.readPreference("u_id", "");
		resetState();
		// Index 0 goes with today's resting rate, index 1 below with yesterday's; each pass starts
		// from reset counters.
		sendData(BleCommands.buildIndexCommand(0));
		waitForResponse((int) 2000L);
		if (deviceResponded) {
			Debug.logBle("mDeviceRespondOk:true");
			waitForAllPackets();
		} else {
			Debug.logBle("mDeviceRespondOk:false");
			notifyFailure(-1003);
			return;
		}
		// Runs only once the device has responded.
		saveHeartRateRecords();
		saveStaticHeartRate(0);
		// Clearing packets keeps the second pass from expanding today's packets again.
		packets.clear();
		resetState();
		if (!DateTimeUtil.lastSyncTimeIsToday()) {
			sendData(BleCommands.buildIndexCommand(1));
			waitForResponse((int) 2000L);
			if (deviceResponded) {
				Debug.logBle("mDeviceRespondOk:true");
				waitForAllPackets();
			} else {
				Debug.logBle("mDeviceRespondOk:false");
				notifyFailure(-1003);
				return;
			}
			saveHeartRateRecords();
			saveStaticHeartRate(-1);
		}
		// After reporting, the sync time is stored and an upload is started for the user.
		notifySuccess(new Gson().toJson(records));
		PrefUtil.writePreference("last_sync_hearate_in_systemmills",
				(long) System.currentTimeMillis());
		UploadDataTask.doUpoadDevTask(userId);
	}

}
