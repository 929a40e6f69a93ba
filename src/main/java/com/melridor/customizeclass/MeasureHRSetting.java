/*
 * Loads a band's heart-rate measurement schedule from the measureHR object of the device record's
 * details JSON, with per-key defaults: on, every day, 00:00 to 23:59, every 120 minutes. The same
 * values are written when the context is null, the record is missing or parsing throws, so both
 * paths yield an enabled all-day schedule.
 */
package com.melridor.customizeclass;

import android.content.Context;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

import org.json.JSONObject;

//HR setting
public class MeasureHRSetting {
	
	private boolean heartRateEnabled;
	private byte[] repeatDays;
	private short startTime;   //單位分鐘變數
	private short endTime;   //單位分鐘變數
	private short intervalTime;
	
	public MeasureHRSetting(Context context, String deviceName) {
		boolean isGotSuccess = false;
		if (context != null) {
			DeviceRecord deviceRecord = MelridorUtils.getDatabase(context).getDeviceInfo(deviceName);
			if (deviceRecord != null) {
				try {// 1.抓取homesettings
					JSONObject jsoHomeSettings = new JSONObject(deviceRecord.getDetails());
					// 2.抓取 Measure HR Settings
					JSONObject jsoMeasureHRSettings = jsoHomeSettings.optJSONObject("measureHR");
					// An absent measureHR object is replaced with an empty one, so every key falls
					// back to its default.
					if (jsoMeasureHRSettings == null) //有些事沒有的
						jsoMeasureHRSettings = new JSONObject();
					// 3.抓取各項內容
					heartRateEnabled = jsoMeasureHRSettings.optBoolean("measureHROnOff", true);
					// 0x7f sets seven bits, the JSON-side counterpart of the all-ones array used
					// on failure.
					repeatDays = MelridorUtils.toRepeatBits(jsoMeasureHRSettings.optInt("measureRepeatDays", 0x7f));
					startTime = MelridorUtils.parseDurationMinutes(jsoMeasureHRSettings.optString("measureStartTimeStamp", "00:00"));
					endTime = MelridorUtils.parseDurationMinutes(jsoMeasureHRSettings.optString("measureEndTimeStamp", "23:59"));
					// The interval is in minutes, matching the 120-minute failure default; values
					// above 32767 wrap in the short cast.
					intervalTime = (short) jsoMeasureHRSettings.optInt("measureIntervalTimeStamp", 120);
					isGotSuccess = true;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		if (!isGotSuccess) { // 沒抓到就寫DEFAULT值
			heartRateEnabled = true;
			repeatDays = new byte[]{1, 1, 1, 1, 1, 1, 1};
			startTime = 0;   //預設00:00，即0分鐘
			endTime = 23*60+59;   //預設23:59，即1439分鐘
			intervalTime = 120;  //預設120分鐘
		}
	}
	
	public boolean isHeartRateEnabled() {
		return heartRateEnabled;
	}
	public void setHeartRateEnabled(boolean heartRateEnabled) {
		this.heartRateEnabled = heartRateEnabled;
	}
	public byte[] getRepeatDays() {
		return repeatDays;
	}
	public void setRepeatDays(byte[] repeatDays) {
		this.repeatDays = repeatDays;
	}
	public short getStartTime() {
		return startTime;
	}
	public void setStartTime(short startTime) {
		this.startTime = startTime;
	}
	public short getEndTime() {
		return endTime;
	}
	public void setEndTime(short endTime) {
		this.endTime = endTime;
	}
	public short getIntervalTime() {
		return intervalTime;
	}
	public void setIntervalTime(short intervalTime) {
		this.intervalTime = intervalTime;
	}
	
}
