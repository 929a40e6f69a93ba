/*
 * Gathers one band's settings from the local database: the step goal, the distance unit from the
 * member profile, and switches and sub-settings from the device record's details JSON. The
 * device-model constructor reads all of these in one try block and passes the device name to each
 * sub-setting object it builds. A null context, a missing record or any exception resets every
 * field to an unread marker: -1, an empty string, ToggleState.None or null. The gender, age,
 * height and other fields further down start unset and change only through setters.
 */
package com.melridor.customizeclass;

import android.content.Context;

import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.health.StepRecord2;
import com.melridor.health.UserProfile;

import org.json.JSONObject;

public class CareSettings {
	
	/**
	 * -1 means not read; a successful read with no step record falls back to 10000.
	 */
	private int stepGoal;
	private String distanceUnit; //metric(km, kg), imperial(mile, lb)
	private String timeFormat;
	private String handedness;
	private ToggleState autoLightUp;
	private ToggleState bleAlert;
	private ToggleState antPlus;
	private DeviceContract.Language heartRateSensor;
	private MeasureHRSetting heartRateSettings;
	private HeartRateWarningSettings advancedSettings;
	private DndSettings featureSettings;
	private IdleAlertSetting idleAlertSettings;
	private AlarmSettings notificationSettings;
	
	/**
	 * Three states so that None, a value never read, can be told apart from an explicit False.
	 */
	public static enum ToggleState {
		None, True, False
	}
	
	/**
	 * Every field starts in the unread state, the same values the failure branch of the other
	 * constructor writes.
	 */
	public CareSettings() {  //空建構子
		stepGoal = -1;
		distanceUnit = "";
		timeFormat = "";
		handedness = "";
		autoLightUp = ToggleState.None;
		bleAlert = ToggleState.None;
		antPlus = ToggleState.None;
		heartRateSensor = null;
		heartRateSettings = null;
		advancedSettings = null;
		featureSettings = null;
		idleAlertSettings = null;
		notificationSettings = null;
	}
	
	public CareSettings(Context context, DeviceContract.DeviceModel deviceModel) {
		// Set only after every read in the try block succeeds; otherwise the block at the end
		// wipes any fields filled before the failure.
		boolean isGotSuccess = false;
		if (context != null) {
			String deviceName = MelridorUtils.getDeviceTypeName(deviceModel);  //先取得裝置名稱(for SQLite)
			DeviceRecord deviceRecord = MelridorUtils.getDatabase(context).getDeviceInfo(deviceName);
			if (deviceRecord != null) {
				try {
					StepRecord2 stepRecord = MelridorUtils.getDatabase(context).getLatestStepGoal();   //先取得健身目標
					stepGoal = stepRecord == null ? 10000 : stepRecord.getStepGoal();
					UserProfile profile = MelridorUtils.getDatabase(context).getMemberProfile(); //再取得距離單位(系統單位metric/imperial)
					distanceUnit = profile == null ? "metric" : profile.getSystemUnit();
					
					// Malformed details throw JSONException, which lands in the catch and leaves
					// the whole instance unread.
					JSONObject jsoHomeSettings = new JSONObject(deviceRecord.getDetails());     //現在抓取的是homeSettings的JSONObject
					
					timeFormat = jsoHomeSettings.optString("timeFormat", "24");  //時間單位
					handedness = jsoHomeSettings.optString("handedness", "left");  //慣用手
					// A missing key takes the given default, so these three switches come out True
					// or False here, never None.
					autoLightUp = jsoHomeSettings.optBoolean("switchAutoLightUp", true) ? ToggleState.True : ToggleState.False;
					bleAlert = jsoHomeSettings.optBoolean("switchBLEAlert", false) ? ToggleState.True : ToggleState.False;
					antPlus = jsoHomeSettings.optBoolean("switchANTPlus", false) ? ToggleState.True : ToggleState.False;
					
					switch (deviceModel) {  // 有些手環沒有心率設定
						case MelriDorCareXHR: {
							// Only MelriDorCareXHR fills this field, with the locale from
							// MelridorUtils.getLocale.
							heartRateSensor = MelridorUtils.getLocale(context);   //先預設是用跟使用者說話的語言
							heartRateSettings = new MeasureHRSetting(context, deviceName);
							
							// 依韌體版本決定是否建立進階設定
							String sFirmwareVersion = jsoHomeSettings.optString("firmwareVersion", "");  //先抓取homeSettings.json內的韌體
							// Compares strings character by character, not numerically: "2.10.00"
							// passes because '1' is greater than '0' at the third character, and
							// the empty default from a missing key sorts below both thresholds, so
							// neither object is built.
							if (sFirmwareVersion.compareTo("2.04.01") >= 0) {
								advancedSettings = new HeartRateWarningSettings(context, deviceName);
							} else {
								advancedSettings = null;
							}
							
							// 依韌體版本決定是否建立功能設定
							if (sFirmwareVersion.compareTo("1.01.02") >= 0) {
								featureSettings = new DndSettings(context, deviceName);
							} else {
								featureSettings = null;
							}
							
							break;
						}
						// Only the heart-rate measurement settings are built; the locale, warning
						// and feature settings stay null.
						case MelriDorCare2HR: {
							heartRateSensor = null;
							heartRateSettings = new MeasureHRSetting(context, deviceName);
							advancedSettings = null;
							featureSettings = null;
							break;
						}
						case MelriDorFit:
						case MelriDorFitPlus:
						case MelriDorCare:
						case MelriDorCareX:
						case MelriDorCareOne:
						case GoWatch820i:
						case GoWatch820iSupportNotification :
						case GoWatchXPRO :
						case GoWatch110i:
						case GoWatch110iPlus:
						case CareWatch:
						case GoWatch790:
						// The listed models and any model not named share this branch, which
						// clears all four heart-rate related fields.
						default:
							heartRateSensor = null; 
							heartRateSettings = null;
							advancedSettings = null;
							featureSettings = null;
							break;
					}
					// Built only on the success path; an exception from either constructor still
					// lands in the catch and resets every field.
					idleAlertSettings = new IdleAlertSetting(context, deviceName);  //先設定閒置警示
					notificationSettings = new AlarmSettings(context, deviceName);  //再設定警報
					
					isGotSuccess = true;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		// Also reached when the context is null or the device has no record, not only after an
		// exception.
		if (!isGotSuccess) {
			stepGoal = -1;             //value = -1  表示沒讀到
			distanceUnit = "";
			timeFormat = "";
			handedness = "";
			autoLightUp = ToggleState.None;
			bleAlert = ToggleState.None;
			antPlus = ToggleState.None;
			heartRateSensor = null;
			heartRateSettings = null;
			advancedSettings = null;
			featureSettings = null;
			idleAlertSettings = null;
			notificationSettings = null;
		}
	}
	
	
	public int getStepGoal() {
		return stepGoal;
	}
	public void setStepGoal(int stepGoal) {
		this.stepGoal = stepGoal;
	}
	public String getDistanceUnit() {
		return distanceUnit;
	}
	public void setDistanceUnit(String distanceUnit) {
		this.distanceUnit = distanceUnit;
	}
	public String getTimeFormat() {
		return timeFormat;
	}
	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}
	public String getHandedness() {
		return handedness;
	}
	public void setHandedness(String handedness) {
		this.handedness = handedness;
	}
	public ToggleState getAutoLightUp() {
		return autoLightUp;
	}
	public void setAutoLightUp(ToggleState switchAutoLightUp) {
		autoLightUp = switchAutoLightUp;
	}
	public ToggleState getBleAlert() {
		return bleAlert;
	}
	public void setBleAlert(ToggleState switchBLEAlert) {
		bleAlert = switchBLEAlert;
	}
	public ToggleState getAntPlus() {
		return antPlus;
	}
	public void setAntPlus(ToggleState switchANTPlus) {
		antPlus = switchANTPlus;
	}
	public DeviceContract.Language getHeartRateSensor() {
		return heartRateSensor;
	}
	public void setHeartRateSensor(DeviceContract.Language deviceLng) {
		heartRateSensor = deviceLng;
	}
	public MeasureHRSetting getHeartRateSettings() {
		return heartRateSettings;
	}
	public void setHeartRateSettings(MeasureHRSetting measureHRSettings) {
		this.heartRateSettings = measureHRSettings;
	}
	/**
	 * Null unless the model is MelriDorCareXHR with firmware at or above 2.04.01.
	 */
	public HeartRateWarningSettings getAdvancedSettings() {
		return advancedSettings;
	}
	/**
	 * Null unless the model is MelriDorCareXHR with firmware at or above 1.01.02.
	 */
	public DndSettings getFeatureSettings() {
		return featureSettings;
	}
	/**
	 * Null after a failed read and from the empty constructor.
	 */
	public IdleAlertSetting getIdleAlertSettings() {
		return idleAlertSettings;
	}
	public void setIdleAlertSettings(IdleAlertSetting idleAlertSetting) {
		idleAlertSettings = idleAlertSetting;
	}
	public AlarmSettings getNotificationSettings() {
		return notificationSettings;
	}
	public void setNotificationSettings(AlarmSettings alarmSettings) {
		this.notificationSettings = alarmSettings;
	}

	// Values the settings screens carry over from an unread instance when they save alarms. The
	// band receives the user's profile from the member profile, not from these.
	private String gender = "";
	/**
	 * -1, empty strings and None mark these as unset, the same convention stepGoal uses.
	 */
	private int age = -1;
	private String unitType = "";
	private float height = -1;
	private float weight = -1;
	private ToggleState notification = ToggleState.None;
	private ToggleState heartRate = ToggleState.None;
	private ToggleState bloodPressure = ToggleState.None;

	/** The band's quick-menu order; the settings screen clears it (null) before a sync. */
	private QuickMenu quickMenu;

	public void setQuickMenu(QuickMenu quickMenu) {
		this.quickMenu = quickMenu;
	}

	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public String getUnitType() {
		return unitType;
	}
	public void setUnitType(String unitType) {
		this.unitType = unitType;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public float getWeight() {
		return weight;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}
	public ToggleState getNotification() {
		return notification;
	}
	public void setNotification(ToggleState notification) {
		this.notification = notification;
	}
	public ToggleState getHeartRate() {
		return heartRate;
	}
	public void setHeartRate(ToggleState heartRate) {
		this.heartRate = heartRate;
	}
	public ToggleState getBloodPressure() {
		return bloodPressure;
	}
	public void setBloodPressure(ToggleState bloodPressure) {
		this.bloodPressure = bloodPressure;
	}
}
