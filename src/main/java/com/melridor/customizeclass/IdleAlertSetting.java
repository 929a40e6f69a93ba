/*
 * Loads a band's idle-alert settings from the idleAlert object inside the device record's details
 * JSON, filling each missing key with its default. Times are held as minutes from midnight and the
 * repeat days as the array from MelridorUtils.toRepeatBits. If the context is null, the record is
 * missing or parsing throws, fixed defaults are used instead, with the alert off and no repeat day
 * set.
 */
package com.melridor.customizeclass;

import android.content.Context;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

import org.json.JSONObject;

//閒置警示 
public class IdleAlertSetting {
	
	private boolean idleAlertEnabled;
	private byte[] repeatDays;
	private short startTime;  //單位minite
	private short endTime;   //單位minite
	private short intervalTime;  //單位minite
	
	public IdleAlertSetting(Context context, String deviceName) {
		boolean isGotSuccess = false;
		if (context != null) {
			DeviceRecord deviceRecord = MelridorUtils.getDatabase(context).getDeviceInfo(deviceName);
			if (deviceRecord != null) {
				try {// 1.抓取homesettings
					JSONObject jsoHomeSettings = new JSONObject(deviceRecord.getDetails());
					// 2.抓取 idle alert Settings
					JSONObject jsoIdleAlertSettings = jsoHomeSettings.optJSONObject("idleAlert");
					// A missing or non-object idleAlert becomes an empty object, so every field
					// below takes its default instead of failing.
					if (jsoIdleAlertSettings == null) //有些事沒有的
						jsoIdleAlertSettings = new JSONObject();
					// 3.抓取各項內容
					idleAlertEnabled = jsoIdleAlertSettings.optBoolean("idleAlertOnOff");
					// 0x7f has its low seven bits set, one per entry of repeatDays, unlike the
					// all-zero failure fallback below.
					repeatDays = MelridorUtils.toRepeatBits(jsoIdleAlertSettings.optInt("idleRepeatDays", 0x7f));
					startTime = MelridorUtils.parseDurationMinutes(jsoIdleAlertSettings.optString("idleStartTimeStamp", "09:00"));
					endTime = MelridorUtils.parseDurationMinutes(jsoIdleAlertSettings.optString("idleEndTimeStamp", "17:00"));
					// MelriDor_CARE2 defaults to 30 minutes, every other name to 15.
					intervalTime = (short) jsoIdleAlertSettings.optInt("idleIntervalTimeStamp", deviceName.equals("MelriDor_CARE2") ? 30 : 15);
					isGotSuccess = true;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		if (!isGotSuccess) { // 沒抓到就寫DEFAULT值
			idleAlertEnabled = false;
			repeatDays = new byte[]{0, 0, 0, 0, 0, 0, 0};
			startTime = 9*60;   //預設09:00，即540分鐘
			endTime = 17*60;   //預設17:00，即1020分鐘
			// deviceName must be non-null here as well, even on the failure path.
			intervalTime = (short) (deviceName.equals("MelriDor_CARE2") ? 30 : 15);  //預設30分鐘或15分鐘
		}
	}
	
	public boolean isIdleAlertEnabled() {
		return idleAlertEnabled;
	}
	public void setIdleAlertEnabled(boolean idleAlertEnabled) {
		this.idleAlertEnabled = idleAlertEnabled;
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
