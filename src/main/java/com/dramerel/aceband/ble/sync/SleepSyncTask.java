/*
 * Requests sleep records between two times and stores them. The constructor turns both bounds into
 * band time bytes; doWork sends them in one 0x11 command and waits. handleResponse, on the GATT
 * callback thread, takes the record count from the 0x11 0x0f header and queues other 0x11 packets
 * of at least 18 bytes, stamping lastReceiveTime. doWork spins until the queue reaches the count
 * or 5 s pass with no packet, then saves and reports done only on an exact match, else fails with
 * 5000.
 */
package com.dramerel.aceband.ble.sync;

import com.dramerel.aceband.ble.database.entity.SleepRecord;
import com.dramerel.aceband.ble.database.op.SleepRecordOp;
import com.dramerel.aceband.ble.net.PrefUtil;
import com.dramerel.aceband.ble.util.AppContextUtil;
import com.dramerel.aceband.ble.util.ByteUtil;
import com.dramerel.aceband.ble.util.DebugUtil;
import com.dramerel.aceband.ble.util.Keeper;
import com.dramerel.aceband.ble.util.NumberToByteArray;
import com.dramerel.aceband.sdk.BleSyncProgressListener;

import java.util.ArrayList;
import java.util.List;

public class SleepSyncTask extends BaseSyncTask {

	private byte[] startTimeBytes;
	private byte[] endTimeBytes;
	private volatile int recordCount;
	private List<byte[]> packets = new ArrayList<byte[]>();
	volatile long lastReceiveTime;

	public SleepSyncTask(BleSyncProgressListener listener, long start, long end) {
		super(listener);
		this.startTimeBytes = getCurrentTimeBytes(start);
		this.endTimeBytes = getCurrentTimeBytes(end);
	}

	private void saveSleepRecords() {
		String uid = (String) PrefUtil.readPreference("u_id", "");
		String did = Keeper
				.getDevId(AppContextUtil.getInstance());
		List<SleepRecord> records = new ArrayList<SleepRecord>();
		// Each packet carries two 8-byte items: a 4-byte start, a 3-byte duration in minutes and a
		// type byte, so a start of 1000 with duration 30 ends at 2800. The id is user id plus
		// start, so equal starts share an id.
		for (byte[] pkt : packets) {
			int item1Timestamp = NumberToByteArray.smallBytesToInt(new byte[] {
					pkt[2], pkt[3], pkt[4], pkt[5] });
			int item1Duration = NumberToByteArray.smallBytesToInt(new byte[] {
					pkt[6], pkt[7], pkt[8], 0 });
			byte item1Type = pkt[9];
			int item1EndTimestamp = item1Timestamp + item1Duration * 60;
			String id1 = uid + String.valueOf(item1Timestamp);
			SleepRecord sleepRecord1 = new SleepRecord(id1, did,
					item1Timestamp, item1Timestamp, item1EndTimestamp,
					item1Type, 0, uid);
			records.add(sleepRecord1);
			int item2Timestamp = NumberToByteArray.smallBytesToInt(new byte[] {
					pkt[10], pkt[11], pkt[12], pkt[13] });
			int item2Duration = NumberToByteArray.smallBytesToInt(new byte[] {
					pkt[14], pkt[15], pkt[16], 0 });
			byte item2Type = pkt[17];
			int item2EndTimestamp = item2Timestamp + item2Duration * 60;
			String id2 = uid + String.valueOf(item2Timestamp);
			SleepRecord sleepRecord2 = new SleepRecord(id2, did,
					item2Timestamp, item2Timestamp, item2EndTimestamp,
					item2Type, 0, uid);
			records.add(sleepRecord2);
		}
		SleepRecordOp.saveSleepRecordList(records);
	}

	@Override
	public int handleResponse(byte[] pkt) {
		int status = 0;
		if (pkt == null || pkt.length < 2) {
			return -1000;
		}
		// Only the header returns 0, so only it sets deviceResponded; data packets are queued but
		// return -1000.
		if (pkt[0] == (byte) 0x11 && pkt[1] == (byte) 0x0f) {
			if (pkt.length < 5) {
				return -1000;
			}
			recordCount = NumberToByteArray.smallBytesToInt(new byte[] { pkt[2],
					pkt[3], pkt[4], 0 });
			DebugUtil.logBle("睡眠数据总条数:" + ByteUtil.byteToBitString(pkt[1]));
		} else {
			if (pkt[0] == 0x11 && pkt.length >= 18) {
				packets.add(pkt);
				lastReceiveTime = System.currentTimeMillis();
			}
			status = -1000;
		}
		return status;
	}

	@Override
	public void doWork() {
		// Layout: command byte 0x11, start at bytes 1-4, end at bytes 5-8, the rest zero.
		byte[] order = new byte[20];
		order[0] = 0x11;
		for (int i = 0; i < startTimeBytes.length; i++) {
			order[i + 1] = startTimeBytes[i];
		}
		for (int i = 0; i < endTimeBytes.length; i++) {
			order[i + 5] = endTimeBytes[i];
		}
		// Discards anything left over from an earlier request.
		packets.clear();
		sendData(order);
		waitForResponse((int) 2000L);
		if (deviceResponded) {
			// The 5 s gap is measured from the last packet, so a steady stream can run longer
			// overall.
			lastReceiveTime = System.currentTimeMillis();
			while (packets.size() < recordCount
					&& (System.currentTimeMillis() - lastReceiveTime) <= 5000) {
			}
		}
		// recordCount stays 0 when no header arrived; with nothing queued this still counts as
		// success and saves nothing.
		if (packets.size() == recordCount) {
			DebugUtil.logBle("同步睡眠数据成功");
			saveSleepRecords();
			notifyDone();
		} else {
			notifyFailure(5000);
		}
	}

}
