/*
 * Decodes a notification pushed by the band, switching on its first byte. Each handled case builds
 * a result and posts a Runnable to the given Handler, so the manager callbacks run on that
 * handler's thread. Sport and heart-rate results are passed on as Gson JSON strings. Unknown types
 * are ignored, and an empty array throws ArrayIndexOutOfBoundsException when byte 0 is read.
 */
package com.dramerel.aceband.sdk.service;

import android.os.Handler;

import com.google.gson.Gson;
import com.dramerel.aceband.ble.bean.BandHearate;
import com.dramerel.aceband.ble.bean.BandSportData;
import com.dramerel.aceband.ble.util.DateTimeUtil;
import com.dramerel.aceband.ble.util.NumberToByteArray;
import com.dramerel.aceband.sdk.AceBandSDKManager;

public class ParseBandPushData {

	/**
	 * Every field is read at a fixed offset, so the array must hold at least as many bytes as its
	 * case reads; the sport case reads up to index 19, which needs 20 bytes.
	 */
	public static void parseData(final Handler handler, final byte[] response,
			final AceBandSDKManager manager) {
		switch (response[0]) {
		case 3: // 运动自动上报
			final BandSportData bandSportData = new BandSportData();
			bandSportData.time = DateTimeUtil
					.getTimeStringByDeviceTimeStamp(NumberToByteArray
							.smallBytesToInt(new byte[] { response[1],
									response[2], response[3], response[4] }));
			bandSportData.steps = NumberToByteArray.smallBytesToInt(
					new byte[] { response[5], response[6], response[7],
							response[8] });
			bandSportData.distance = NumberToByteArray.smallBytesToInt(
					new byte[] { response[9], response[10], response[11],
							response[12] });
			bandSportData.calorie = NumberToByteArray.smallBytesToInt(new byte[] {
					response[13], response[14], response[15], response[16] });
			// Sleep comes from three bytes, with a zero byte added to fill the four-byte input
			// that smallBytesToInt takes.
			bandSportData.sleep = NumberToByteArray.smallBytesToInt(
					new byte[] { response[17], response[18], response[19], 0x00 });

			final String json = new Gson().toJson(bandSportData);
			handler.post(new Runnable() {
				@Override
				public void run() {
					manager.pushSportData(json);
				}
			});
			break;
		case 11: // 电量上报
			// The mask reads the byte as unsigned, so a byte of -1 gives 255 rather than -1.
			final int power = response[1] & 0xff;
			handler.post(new Runnable() {
				@Override
				public void run() {
					manager.pushBatteryPower(power);
				}
			});
			break;
		case 20: // 心率自动上报
			final BandHearate bandHearate = new BandHearate();
			bandHearate.time = DateTimeUtil
					.getTimeStringByDeviceTimeStamp(NumberToByteArray
							.smallBytesToInt(new byte[] { response[1],
									response[2], response[3], response[4] }));
			// The mask already gives 0 to 255; for example, byte -100 becomes 156, and Math.abs
			// leaves it unchanged.
			bandHearate.heartRateCount = Math.abs(response[5] & 0xff);
			final String heartRate = new Gson()
					.toJson(bandHearate);
			handler.post(new Runnable() {
				@Override
				public void run() {
					manager.pushHeartRateData(heartRate);
				}
			});
			break;
		case 6: // 拍照
			// The second byte chooses the action: 0x02 takes a photo, 0x01 finds the phone, and
			// any other value is ignored.
			if (response[1] == (byte) 0x02) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						manager.takePhoto();
					}
				});
			} else if (response[1] == (byte) 0x01) { // 查找手机
				handler.post(new Runnable() {
					@Override
					public void run() {
						manager.deviceFindPhone();
					}
				});
			}
			break;
		default:
			break;
		}
	}
}
