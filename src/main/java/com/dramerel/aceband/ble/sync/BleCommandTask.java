/*
 * Sends one raw command, waits up to 2000 ms for a reply whose first byte matches it, and reports
 * that reply as JSON built by parseResponse. An empty command only reports done. parseResponse
 * chooses the reply's layout from its first byte.
 */
package com.dramerel.aceband.ble.sync;

import com.dramerel.aceband.ble.bean.BandSportData;
import com.dramerel.aceband.ble.bean.GetBandInfoResponse;
import com.dramerel.aceband.ble.bean.UnDefineResponse;
import com.dramerel.aceband.ble.util.DateTimeUtil;
import com.dramerel.aceband.ble.util.Helper;
import com.dramerel.aceband.ble.util.NumberToByteArray;
import com.dramerel.aceband.sdk.BleTaskListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;

/**
 * 发送一条命令，等待手环以同一命令字回包，并把回包以JSON返回。<br>
 * 命令为空时只检查与手环的连接，成功返回 {"code":0}
 */
public class BleCommandTask extends BaseSyncTask {

	private final byte[] command;

	public BleCommandTask(BleTaskListener listener, byte[] command) {
		super(listener);
		this.command = command;
	}

	@Override
	public int handleResponse(byte[] response) {
		// An empty command never accepts a reply, because there is no command byte to compare.
		if (command.length > 0 && response != null && response.length > 0 && response[0] == command[0]) {
			return 0;
		}
		return -1000;
	}

	@Override
	public void doWork() {
		super.doWork();
		// Checked before sendData, so an empty command never reaches the band.
		if (command.length == 0) {
			notifyDone();
			return;
		}
		sendData(command);
		waitForResponse(2000);
		if (deviceResponded) {
			// receivedValue holds the reply that handleResponse accepted.
			notifySuccess(parseResponse(receivedValue));
		} else {
			notifyFailure(-1003);
		}
	}

	/**
	 * 回包格式：0x0b [电量, 充电状态]；0x0c [固件主版本, 次版本, 是否佩戴]；0x1f [IMEI的ASCII码]；
	 * 0x03 同手环主动上报的运动数据；其余为数据的十六进制
	 */
	static String parseResponse(byte[] pkt) {
		Gson gson = new Gson();
		// pkt must be non-empty. Each case reads fixed offsets, so a packet shorter than its
		// layout throws ArrayIndexOutOfBoundsException.
		switch (pkt[0]) {
		case 0x0b: {
			JsonObject battery = new JsonObject();
			battery.addProperty("code", 0);
			// & 0xff reads the byte as unsigned: byte -56 becomes 200. chargingState is the raw
			// signed byte.
			battery.addProperty("power", pkt[1] & 0xff);
			battery.addProperty("chargingState", pkt[2]);
			return gson.toJson(battery);
		}
		case 0x0c: {
			GetBandInfoResponse info = new GetBandInfoResponse();
			// Both version bytes are joined as signed numbers: {0x0c, 1, 5, 1} gives "1.5" with
			// wear 1.
			info.version = pkt[1] + "." + pkt[2];
			info.wear = pkt[3];
			return gson.toJson(info);
		}
		case 0x1f: {
			// The IMEI runs from byte 1 up to the first zero byte or the end of the packet: {0x1f,
			// '8', '6', 0, ...} gives "86".
			int len = 1;
			while (len < pkt.length && pkt[len] != 0) {
				len++;
			}
			JsonObject imei = new JsonObject();
			imei.addProperty("code", 0);
			imei.addProperty("imei", new String(pkt, 1, len - 1, Charset.forName("US-ASCII")));
			return gson.toJson(imei);
		}
		case 0x03: {
			BandSportData sport = new BandSportData();
			// Four-byte fields start at offsets 1, 5, 9 and 13. Sleep uses only bytes 17–19 with a
			// zero fourth byte, so this case needs at least 20 bytes.
			sport.time = DateTimeUtil.getTimeStringByDeviceTimeStamp(NumberToByteArray
					.smallBytesToInt(new byte[] { pkt[1], pkt[2], pkt[3], pkt[4] }));
			sport.steps = NumberToByteArray.smallBytesToInt(new byte[] { pkt[5], pkt[6], pkt[7], pkt[8] });
			sport.distance = NumberToByteArray.smallBytesToInt(new byte[] { pkt[9], pkt[10], pkt[11], pkt[12] });
			sport.calorie = NumberToByteArray.smallBytesToInt(new byte[] { pkt[13], pkt[14], pkt[15], pkt[16] });
			sport.sleep = NumberToByteArray.smallBytesToInt(new byte[] { pkt[17], pkt[18], pkt[19], 0 });
			return gson.toJson(sport);
		}
		default: {
			UnDefineResponse result = new UnDefineResponse();
			// Any other command returns the whole packet, including the command byte, as hex.
			result.hexString = Helper.bytesToHexString(pkt);
			return gson.toJson(result);
		}
		}
	}
}
