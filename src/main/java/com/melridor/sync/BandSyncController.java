/*
 * Sends a user's settings from the phone to a paired band or watch over Bluetooth LE, one command
 * at a time, and saves what was sent. The constructor binds a context and a model type and
 * prepares that model's shared connection object. startSync (band settings) or startWatchSync
 * (watch step goal) then loads the stored device record, registers a broadcast receiver for the
 * model, and either connects or, when already connected, sends the first command. Each do* step
 * records itself in currentStep, sends one command and arms timeoutRunnable; the receivers match
 * each device reply against currentStep to call the next step. A sync ends in finishSync, which
 * saves the accumulated details JSON and reports success, or in reportError; both unregister the
 * receivers. currentStep, alarmIndex, settings and the RLC fields are shared by the receivers, the
 * timeout and the steps, so two syncs on one instance would overwrite each other's progress.
 */
package com.melridor.sync;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.ble.connection.data.CareOneProfiles;
import com.melridor.bluetooth.ble.connection.data.CareWatchPreset;
import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.ble.connection.data.MelridorCarePreset;
import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iNotifyDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.SpovanPilotDeviceConfig;
import com.melridor.bluetooth.command.ActivityCommands;
import com.melridor.bluetooth.command.CareCommand;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.AlarmSettings.CareAlarm;
import com.melridor.customizeclass.CareSettings;
import com.melridor.customizeclass.CareSettings.ToggleState;
import com.melridor.customizeclass.WatchSettings;
import com.melridor.health.DeviceRecord;
import com.melridor.health.StepRecord2;
import com.melridor.health.UserProfile;
import com.melridor.run.general.R;
import com.melridor.ble.callback.BleCallbacks.StatusCallback;

import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class BandSyncController {
	/** SDK **/
	private static BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Used for receivers, string resources, preferences and the database. The constructor sets it
	 * to the activity, to DeviceContract.appContext or to the application context.
	 */
	private Context mContext = null;
	/**
	 * Selects the receiver, the intent filter, the connection object and the command calls in
	 * every switch below.
	 */
	private DeviceContract.DeviceModel deviceType;
	/**
	 * Set by the start methods. The steps call onQuery on it without a null check, so no step may
	 * run before a start method. finishSync and reportError do check for null.
	 */
	private StatusCallback listener = null;
	
	/** 同步設定 **/
	private CareSettings syncSettings = null;
	/**
	 * syncSettings drives the band steps and watchSettings drives the watch step. Both are cleared
	 * at construction and replaced by each start call.
	 */
	private WatchSettings watchSettings = null;

	/** 步驟 **/
	private enum SyncStep {
		/**
		 * The constants follow the Care/CareX chain order, but the receivers, not the enum order,
		 * decide which step comes next.
		 */
		ConnectDevice, 
		SyncTime, StepGoal, SystemUnit, TimeFormat,
		Handedness,
		EnableAutoLightUp,
		EnableDisconnectAlert,
		EnableANTPlus,
		MeasureHR, HRWarning,
		UserLanguage, DoNotDisturb, IdleAlert,
		Alarms, UpdateSetting,
	}
	/**
	 * Both receivers read this to decide what a reply means. The connect branches and the first
	 * step are only triggered while it is ConnectDevice.
	 */
	private SyncStep currentStep = SyncStep.ConnectDevice;
	
	/** 同步interface **/
	public BandSyncController(Activity activity, DeviceContract.DeviceModel deviceType) {
		// Care2HR takes its own path through the application context and its SDK manager. Every
		// other type goes through initDevice.
		if(deviceType == DeviceContract.DeviceModel.MelriDorCare2HR) {
			initCare2Hr(activity.getApplication());
		} else {
			switch(deviceType) {
			case MelriDorCare:
			case MelriDorCareX:
			case MelriDorCareXHR:
			case MelriDorCareOne:
			case GoWatch820iSupportNotification:
			case GoWatchXPRO:
			case GoWatch110i:
			case GoWatch110iPlus:
			case CareWatch:
			case SpovanPilot:
				// For these models the process-wide DeviceContract.appContext is preferred and
				// passed with initial false, which makes initDevice call setServiceContext.
				// Without it the activity is used with initial true, which calls setAppContext.
				if(DeviceContract.appContext!=null) {
					initDevice(false, DeviceContract.appContext, deviceType);
				} else {
					initDevice(true, activity, deviceType);
				}
				break;
			// Other types also reach initDevice, whose default branch calls reportError. The
			// listener is still null at that point, so the only effect is that the receivers are
			// unregistered.
			default:
				initDevice(true, activity, deviceType);
				break;
			}
		}
	}
	
	/**
	 * Checks Bluetooth, registers careReceiver, loads the device record and its details, and
	 * builds the pairing code. It then either connects or, if the model's connection is already
	 * up, starts at doSyncTime. Each failure ends in reportError with code 11, 618 or 28 without
	 * sending a command.
	 */
	public void startSync(CareSettings settings, StatusCallback callback) {
		syncSettings = settings;
		listener = callback;
		// This reset is needed because the receivers only start the step chain from ConnectDevice,
		// on reply byte 14 or on the Care2HR connect broadcast.
		currentStep = SyncStep.ConnectDevice;
		String macAddres;
		
		// Bluetooth is checked before registration, so a disabled adapter reports code 11 before
		// any receiver is registered.
		if(isBluetoothEnabled()) {
			if(registerCareReceiver()) {
				// device may be null when none is stored for this type. The null checks further
				// down then report it.
				device = MelridorUtils.getDatabase(mContext).getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceType));
				
				try {
					// A missing record or unparsable details start from an empty object. This
					// object collects the values each step writes, and finishSync saves it back.
					this.settings = new JSONObject(device != null ? device.getDetails() : "{}");
				} catch (JSONException e) {
					this.settings = new JSONObject();
				}
				
				try {
					// Versions compare as strings. A missing version defaults to "0", which sorts
					// before "v20160527" because '0' precedes 'v'. Old or unversioned details are
					// therefore rebuilt with only pairTime, pairCode, firmwareVersion and
					// serialNumber; absent ones become empty strings through optString, and every
					// other key is dropped.
					String version = this.settings.optString("detailsVersion", "0");
					if(version.compareTo("v20160527")<0) {
						JSONObject newDetails = new JSONObject();
						newDetails.put("detailsVersion", "v20160527");
						newDetails.put("pairTime", this.settings.optString("pairTime"));
						newDetails.put("pairCode", this.settings.optString("pairCode"));
						newDetails.put("firmwareVersion", this.settings.optString("firmwareVersion"));
						newDetails.put("serialNumber", this.settings.optString("serialNumber"));
						this.settings = newDetails;
					}
				} catch(JSONException e) {
					this.settings = new JSONObject();
				}
				
				// pairCode stays null unless both pairCode and pairTime are non-empty in the
				// stored details. The Care, CareX and CareXHR branches need it to connect.
				byte[] pairCode = null;
				try {
					// This parses the raw stored details again, not the migrated copy. If device
					// is null, getDetails throws and the catch below leaves pairCode null.
					JSONObject infoJSON = new JSONObject(device.getDetails());
					String BCDcode = infoJSON.optString("pairCode");
					String timestamp = infoJSON.optString("pairTime");
					if(BCDcode.length()!=0 && timestamp.length()!=0) {
						// Layout of the ten bytes: indexes 0 and 1 hold 0x01, the little-endian
						// pairTime integer is copied in from index 2, and indexes 6 to 9 hold one
						// decimal digit each.
						pairCode = new byte[10];
						pairCode[0] = 0x01;
						pairCode[1] = 0x01;
						// A non-numeric pairTime makes Integer.valueOf throw
						// NumberFormatException, which the catch below turns into a null pairCode.
						byte[] ts = MelridorUtils.intToBytes(Integer.valueOf(timestamp), ByteOrder.LITTLE_ENDIAN);
						System.arraycopy(ts, 0, pairCode, 2, ts.length);
						// A wrong length is only logged. A longer code uses its first four digits;
						// a shorter one makes substring throw, and the catch leaves pairCode null.
						if(BCDcode.length()!=4)
							Log.e("PAIRING", "BCD_CODE length != 4");
						// Each character becomes one byte holding its digit value. For example,
						// pairCode "4096" gives bytes 4, 0, 9 and 6 at indexes 6 to 9. A non-digit
						// throws and is caught.
						pairCode[6] = (byte)Integer.parseInt(BCDcode.substring(0, 1));
						pairCode[7] = (byte)Integer.parseInt(BCDcode.substring(1, 2));
						pairCode[8] = (byte)Integer.parseInt(BCDcode.substring(2, 3));
						pairCode[9] = (byte)Integer.parseInt(BCDcode.substring(3, 4));
					}
				} catch(Exception e) {
					pairCode = null;
				}
				
				// For a model that is not connected, each branch cancels any pending timeout,
				// resets the connect flow, hands over the MAC (plus the pairing code where one is
				// used) and connects. timeoutRunnable then reports code 13 for ConnectDevice if no
				// reply arrives within 20000 ms.
				switch(deviceType) {
				case MelriDorCare:
					// The unbraced else below binds to the isConnected check, not the pairCode
					// check. A connected band therefore goes straight to doSyncTime whatever
					// pairCode holds.
					if(!MelridorCarePreset.melridorCareConfig.isConnected())
						if(pairCode!=null) {
							handler.removeCallbacks(timeoutRunnable);
							MelridorCarePreset.melridorCareConfig.clearConnectFlowProgress();
							MelridorCarePreset.melridorCareConfig.setMacAddress(device.getMacAddress(), pairCode);
							MelridorCarePreset.melridorCareConfig.connectDevice2(true, true);
							handler.postDelayed(timeoutRunnable, 20000);
						} else {
							reportError(28, "BCD_CODE or PAIRING_TIME length = 0");
						}
					else
						doSyncTime();
					break;
				case MelriDorCareX:
					if(!CareXProfiles.profile.isConnected())
						if(pairCode!=null) {
							handler.removeCallbacks(timeoutRunnable);
							CareXProfiles.profile.clearConnectFlowProgress();
							CareXProfiles.profile.setMacAddress(device.getMacAddress(), pairCode);
							CareXProfiles.profile.connectDevice2(true, true);
							handler.postDelayed(timeoutRunnable, 20000);
						} else {
							reportError(28, "BCD_CODE or PAIRING_TIME length = 0");
						}
					else
						doSyncTime();
					break;
				case MelriDorCareXHR:
					if(!CareXHrProfiles.profile.isConnected())
						if(pairCode!=null) {
							handler.removeCallbacks(timeoutRunnable);
							CareXHrProfiles.profile.clearConnectFlowProgress();
							CareXHrProfiles.profile.setMacAddress(device.getMacAddress(), pairCode);
							CareXHrProfiles.profile.connectDevice2(true, true);
							handler.postDelayed(timeoutRunnable, 20000);
						} else {
							reportError(28, "BCD_CODE or PAIRING_TIME length = 0");
						}
					else
						doSyncTime();
					break;
				case MelriDorCareOne:
					// CareOne needs no pairing code: a one-byte array of zero is passed in its
					// place, and only a missing record blocks the connect.
					if(!CareOneProfiles.profile.isConnected()) {
						if(device != null) {
							handler.removeCallbacks(timeoutRunnable);
							CareOneProfiles.profile.clearConnectFlowProgress();
							macAddres = device.getMacAddress();
							CareOneProfiles.profile.setMacAddress(macAddres, new byte[1]);
							CareOneProfiles.profile.connectDevice2(true, true);
							handler.postDelayed(timeoutRunnable, 20000);
						} else
							reportError(28, "No device in database");
					} else {
						doSyncTime();
					}
					break;
				case MelriDorCare2HR:
					// Care2HR connects through Care2HrBandManager.connectBindDevice with no MAC
					// passed here. careReceiver's ACTION_DEVICE_STATE_CONNECT branch then starts
					// doSyncTime.
					if(!Care2HrBandManager.isConnected()) {
						if(device != null) {
							handler.removeCallbacks(timeoutRunnable);
							Care2HrBandManager.connectBindDevice();
							handler.postDelayed(timeoutRunnable, 20000);
						} else
							reportError(28, "No device in database");
					} else { // Connected
						doSyncTime();
					}
					break;
				default:
					reportError(28, "device type" + MelridorUtils.getDeviceTypeName(deviceType) + "not support");
					break;
				}
			} else {
				reportError(618, "CANNOT_REGISTER_RECEIVER");
			}
		} else {
			reportError(11, "SYSTEM_BLUETOOTH_IS_DISABLE");
		}
	}

	/**
	 * Same Bluetooth check, record loading and details migration as startSync. The differences: no
	 * pairing code, watchReceiver instead of careReceiver, and one step, doWatchSetStepGoal, after
	 * connecting.
	 */
	public void startWatchSync(WatchSettings settings, StatusCallback callback) {
		watchSettings = settings;
		listener = callback;
		currentStep = SyncStep.ConnectDevice;
		String macAddres;
		
		if(isBluetoothEnabled()) {
			if(registerWatchReceiver()) {
				device = MelridorUtils.getDatabase(mContext).getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceType));
				
				try {
					this.settings = new JSONObject(device != null ? device.getDetails() : "{}");
				} catch (JSONException e) {
					this.settings = new JSONObject();
				}
				
				try {
					String version = this.settings.optString("detailsVersion", "0");
					if(version.compareTo("v20160527")<0) {
						JSONObject newDetails = new JSONObject();
						newDetails.put("detailsVersion", "v20160527");
						newDetails.put("pairTime", this.settings.optString("pairTime"));
						newDetails.put("pairCode", this.settings.optString("pairCode"));
						newDetails.put("firmwareVersion", this.settings.optString("firmwareVersion"));
						newDetails.put("serialNumber", this.settings.optString("serialNumber"));
						this.settings = newDetails;
					}
				} catch(JSONException e) {
					this.settings = new JSONObject();
				}
				
				// Each watch model passes null as the pairing argument of setMacAddress and gets
				// the same 20000 ms connect timeout. watchReceiver starts the step goal when a
				// reply with first byte 14 arrives while still in ConnectDevice.
				switch(deviceType) {
				case GoWatch820iSupportNotification:
					if(!Watch820iNotifyDeviceConfig.info.isConnected()) {
						if(device != null) {
							handler.removeCallbacks(timeoutRunnable);
							Watch820iNotifyDeviceConfig.info.clearConnectFlowProgress();
							macAddres = device.getMacAddress();
							Watch820iNotifyDeviceConfig.info.setMacAddress(macAddres, null);
							Watch820iNotifyDeviceConfig.info.connectDevice2(true, true);
							handler.postDelayed(timeoutRunnable, 20000);
						} else
							reportError(28, "No device in database");
					} else {
						doWatchSetStepGoal(watchSettings);
					}
					break;
				case GoWatchXPRO:
					if(!WatchXProDeviceConfig.info.isConnected()) {
						if(device != null) {
							handler.removeCallbacks(timeoutRunnable);
							WatchXProDeviceConfig.info.clearConnectFlowProgress();
							macAddres = device.getMacAddress();
							WatchXProDeviceConfig.info.setMacAddress(macAddres, null);
							WatchXProDeviceConfig.info.connectDevice2(true, true);
							handler.postDelayed(timeoutRunnable, 20000);
						} else
							reportError(28, "No device in database");
					} else { // Connected
						doWatchSetStepGoal(watchSettings);
					}
					break;
				case GoWatch110i:
					if(!Watch110iDeviceConfig.info.isConnected()) {
						if(device != null) {
							handler.removeCallbacks(timeoutRunnable);
							Watch110iDeviceConfig.info.clearConnectFlowProgress();
							macAddres = device.getMacAddress();
							Watch110iDeviceConfig.info.setMacAddress(macAddres, null);
							Watch110iDeviceConfig.info.connectDevice2(true, true);
							handler.postDelayed(timeoutRunnable, 20000);
						} else
							reportError(28, "No device in database");
					} else { // Connected
						doWatchSetStepGoal(watchSettings);
					}
					break;
				case GoWatch110iPlus:
					if(!Watch110iPlusDeviceConfig.info.isConnected()) {
						if(device != null) {
							handler.removeCallbacks(timeoutRunnable);
							Watch110iPlusDeviceConfig.info.clearConnectFlowProgress();
							macAddres = device.getMacAddress();
							Watch110iPlusDeviceConfig.info.setMacAddress(macAddres, null);
							Watch110iPlusDeviceConfig.info.connectDevice2(true, true);
							handler.postDelayed(timeoutRunnable, 20000);
						} else
							reportError(28, "No device in database");
					} else { // Connected
						doWatchSetStepGoal(watchSettings);
					}
					break;
				case CareWatch:
					if(!CareWatchPreset.careWatchConfig.isConnected()) {
						if(device != null) {
							handler.removeCallbacks(timeoutRunnable);
							CareWatchPreset.careWatchConfig.clearConnectFlowProgress();
							macAddres = device.getMacAddress();
							CareWatchPreset.careWatchConfig.setMacAddress(macAddres, null);
							CareWatchPreset.careWatchConfig.connectDevice2(true, true);
							handler.postDelayed(timeoutRunnable, 20000);
						} else
							reportError(28, "No device in database");
					} else { // Connected
						doWatchSetStepGoal(watchSettings);
					}
					break;
				case SpovanPilot:
					if(!SpovanPilotDeviceConfig.info.isConnected()) {
						if(device != null) {
							handler.removeCallbacks(timeoutRunnable);
							SpovanPilotDeviceConfig.info.clearConnectFlowProgress();
							macAddres = device.getMacAddress();
							SpovanPilotDeviceConfig.info.setMacAddress(macAddres, null);
							SpovanPilotDeviceConfig.info.connectDevice2(true, true);
							handler.postDelayed(timeoutRunnable, 20000);
						} else
							reportError(28, "No device in database");
					} else { // Connected
						doWatchSetStepGoal(watchSettings);
					}
					break;
				default:
					reportError(28, "device type" + MelridorUtils.getDeviceTypeName(deviceType) + "not support");
					break;
				}
			} else {
				reportError(618, "CANNOT_REGISTER_RECEIVER");
			}
		} else {
			reportError(11, "SYSTEM_BLUETOOTH_IS_DISABLE");
		}
	}

	/** Receivers & Filters **/
	private void finishSync() {
		// The receivers are removed first so no late reply re-enters the step chain. The details
		// JSON built by the steps is then stored in the device record and saved under its MAC
		// address before onSuccess.
		unregisterReceivers();

		device.setDetails(settings.toString());
		MelridorUtils.getDatabase(mContext).saveDeviceInfo(device, device.getMacAddress());
		if(listener!=null)
			listener.onSuccess();
	}
	
	private void reportError(int code, String msg) {
		// Common failure exit: unregisters both receivers and passes the code and message to the
		// listener if one is set.
		unregisterReceivers();
		if(listener!=null)
			listener.onError(code, msg);
	}
	
	/**
	 * Advances the band sync by reading the active model's reply and calling the next do* step,
	 * which re-arms the timeout. It handles three reply formats: a first-byte code for Care, CareX
	 * and CareXHR; a 0x03 reply with a sub-code for CareOne; and payload-free action broadcasts
	 * for Care2HR.
	 */
	private final BroadcastReceiver careReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(final Context context, final Intent intent) {
            // getAction() is dereferenced directly, which relies on every delivered intent
            // carrying an action, as intents matched by the registered filters do.
            if(intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE") ||
            		intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_X") || 
            		intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_X_HR")) {

                final byte[] receiveData = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                // An empty or missing payload is dropped without touching the timeout, which then
                // fires if no usable reply follows.
                if(receiveData == null || receiveData.length == 0)
                	return;
            	// receiveData[0] is a signed byte, so these cases can only match values 0 to 127.
            	// Both 14 (right after connecting) and 19 (after the clock sync) lead to the step
            	// goal.
            	switch(receiveData[0]) {
            	case 14:
            		if(currentStep == SyncStep.ConnectDevice)
            			doSetStepGoal(syncSettings);
            		break;
            	// 18 is the general acknowledgement. The next step is chosen from the step just
            	// sent: StepGoal, SystemUnit, TimeFormat, Handedness, AutoLightUp,
            	// DisconnectAlert, ANTPlus, MeasureHR, HRWarning, UserLanguage, DoNotDisturb,
            	// IdleAlert, Alarms. Skipped steps need no acknowledgement, because a do* method
            	// with nothing to send calls the next one itself.
            	case 18:
            		switch(currentStep) {
            		case StepGoal:
            			doSetSystemUnit(syncSettings);
            			break;
            		case SystemUnit:
            			doSetTimeFormat(syncSettings);
            			break;
            		case TimeFormat:
            			doSetHandedness(syncSettings);
            			break;
            		case Handedness:
            			doSetAutoLightUp(syncSettings);
            			break;
            		case EnableAutoLightUp:
            			doSetDisconnectAlert(syncSettings);
            			break;
            		case EnableDisconnectAlert:
            			doSetAntPlus(syncSettings);
            			break;
            		case EnableANTPlus:
            			doSetMeasureHr(syncSettings);
            			break;
            		case MeasureHR:
            			doSetHrWarning(syncSettings);
            			break;
            		case HRWarning:
            			doSetUserLanguage(syncSettings);
            			break;
            		case UserLanguage:
            			doSetDoNotDisturb(syncSettings);
            			break;
            		case DoNotDisturb:
            			doSetIdleAlert(syncSettings);
            			break;
            		// Leaving IdleAlert resets alarmIndex so the alarm slots are written from 0.
            		// Later acknowledgements in Alarms keep the index that doSetAlarms advanced.
            		case IdleAlert:
            			alarmIndex = 0;
            			doSetAlarms(syncSettings);
            			break;
            		case Alarms:
            			doSetAlarms(syncSettings);
            			break;
            		}
            		break;
            	case 19:
            		if(currentStep == SyncStep.SyncTime)
            			doSetStepGoal(syncSettings);
            		break;
            	// 33 is accepted only after applySetting has sent its command. The timeout is
            	// cancelled before finishing so it cannot report an error after success.
            	case 33:
            		if(currentStep == SyncStep.UpdateSetting) {
            			handler.removeCallbacks(timeoutRunnable);
            			finishSync();
            		}
            		break;
            	default:
            		break;
            	}
            } else if(intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_ONE")) {
                final byte[] receiveData = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                if(receiveData == null || receiveData.length == 0)
                	return;
            	// Masking with 0xFF compares the byte as unsigned, so codes above 0x7F can match
            	// here.
            	switch(receiveData[0] & 0xFF) {
            	case 0x03:
            		// The second byte names the next CareOne step: 0x01 step goal, 0x03 unit, 0x11
            		// handedness, 0x22 disconnect alert, 0x21 idle alert, 0x20 alarms from slot 0,
            		// 0x02 next alarm slot. Unlike the other branches, this one does not check
            		// currentStep.
            		if(receiveData.length > 1) {
                		switch(receiveData[1] & 0xFF) {
                		case 0x01:
                    		doSetStepGoal(syncSettings);
                    		break;
                		case 0x02:
                			doSetAlarms(syncSettings);
                			break;
                		case 0x03:
                    		doSetSystemUnit(syncSettings);
                    		break;
                		case 0x11:
                			doSetHandedness(syncSettings);
                			break;
                		case 0x20:
                			alarmIndex = 0;
                			doSetAlarms(syncSettings);
                			break;
                		case 0x21:
                			doSetIdleAlert(syncSettings);
                			break;
                		case 0x22:
                			doSetDisconnectAlert(syncSettings);
                			break;
                		default:
                			break;
                		}
            		} else {
            			// A 0x03 reply without a second byte aborts the sync with code 609.
            			reportError(609, "byte length not enough");
            		}
            		break;
            	default:
            		break;
            	}
            } else if(intent.getAction().equals("ACTION_DEVICE_STATE_CONNECT")) {
            	// Care 2 使用
            	if(currentStep == SyncStep.ConnectDevice)
            		doSyncTime();
            } else if(intent.getAction().equals("ACTION_BLE_TASK_SUCCESS")) {
            	// Care 2 使用
                switch (currentStep) {
				// Care2HR acknowledgements carry no payload, so currentStep alone selects the next
				// step. This chain never calls Handedness, ANTPlus, HRWarning, UserLanguage or
				// DoNotDisturb directly.
				case SyncTime:
					doSetStepGoal(syncSettings);
					break;
				case StepGoal:
					doSetSystemUnit(syncSettings);
					break;
				case SystemUnit:
					doSetTimeFormat(syncSettings);
					break;
				case TimeFormat:
					doSetAutoLightUp(syncSettings);
					break;
				case EnableAutoLightUp:
					doSetDisconnectAlert(syncSettings);
					break;
				case EnableDisconnectAlert:
					doSetMeasureHr(syncSettings);
					break;
				case MeasureHR:
					doSetIdleAlert(syncSettings);
					break;
				case IdleAlert:
					alarmIndex = 0;
        			doSetAlarms(syncSettings);
					break;
				case Alarms:
        			doSetAlarms(syncSettings);
					break;
				// In ConnectDevice and UpdateSetting the success broadcast is ignored.
				default:
					break;
				}
            }
        }
    };

    /**
     * Reassembles watch replies that may span several notifications, then acts on the first byte
     * of the complete message. The first byte of each notification is a header; the bytes after it
     * are appended to rlcBuffer as hex pairs, each followed by a space.
     */
    private final BroadcastReceiver watchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(intent.getAction().equals("ACTION_DATA_AVAILABLE_820i_SUPPORT_NOTIFICATION") ||
            		intent.getAction().equals("ACTION_DATA_AVAILABLE_X_PRO") ||
            		intent.getAction().equals("ACTION_DATA_AVAILABLE_110i") ||
            		intent.getAction().equals("ACTION_DATA_AVAILABLE_110I_PLUS") ||
            		intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_WATCH") ||
            		intent.getAction().equals("ACTION_DATA_AVAILABLE_SPOVAN_PILOT")) {
            	
            	final byte[] receiveData = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                if(receiveData == null || receiveData.length == 0)
                	return;
                // %02X formats a negative byte as its unsigned value, for example -1 as FF. The
                // substrings below read the result as the header's eight bits: the top two are the
                // frame type, the low five the sequence number, and the bit at index 2 is ignored.
                String binaryFirstByte = MelridorUtils.hexToBinary(String.format("%02X", receiveData[0]));

                boolean receiveCompleted = false;
                
                // RLC Logic
                String flag = binaryFirstByte.substring(0, 2);
                String sn = binaryFirstByte.substring(3, 8);
                // Worked example: headers 0x45, 0xC6 and 0x87 read as 01000101, 11000110 and
                // 10000111. That is a start frame with sequence 5, a middle frame with 6 and an
                // end frame with 7. Their payloads are joined, and only the end frame completes
                // the message.
                switch (flag) {
                    // A single frame replaces any buffered data and completes at once.
                    case "00": // Single frame
                    	receiveCompleted = true;
                    	rlcBuffer = new StringBuilder();
                        for(int i=1;i<receiveData.length;i++)
                            rlcBuffer.append(String.format("%02X ", receiveData[i]));
                        break;
                    // A start frame discards any partial message and records its sequence number
                    // as the base for the next frame.
                    case "01": // Start frame
                    	receiveCompleted = false;
                    	rlcInProgress = true;
                        rlcLastSn = Integer.parseInt(sn, 2);
                        rlcBuffer = new StringBuilder();
                        for(int i=1;i<receiveData.length;i++)
                            rlcBuffer.append(String.format("%02X ", receiveData[i]));
                        break;
                    case "11": // Middle frame
                    	receiveCompleted = false;
                        if(rlcInProgress) {
                            int receiveSncValue = Integer.parseInt(sn, 2);
                            // A continuation frame must carry the previous sequence plus one,
                            // wrapping from 31 to 0 because the number has five bits. A frame out
                            // of order is logged and its payload dropped, while the partial
                            // message stays buffered.
                            if((receiveSncValue - rlcLastSn == 1) || (rlcLastSn == 31 && receiveSncValue == 0)) {
                                rlcLastSn = receiveSncValue;
                                for (int i = 1; i < receiveData.length; i++)
                                    rlcBuffer.append(String.format("%02X ", receiveData[i]));
                            } else {
                                Log.e("RLC", "RLC SN CheckError");
                            }
                        } else {
                            // Without a preceding start frame, the payload is dropped.
                            Log.e("RLC", "End RLC not receive 01 before");
                        }
                        break;
                    case "10": // End frame
                    	receiveCompleted = false;
                        if(rlcInProgress) {
                            int receiveSncValue = Integer.parseInt(sn, 2);
                            if((receiveSncValue - rlcLastSn == 1) || (rlcLastSn == 31 && receiveSncValue == 0)) {
                                rlcLastSn = receiveSncValue;
                                for (int i = 1; i < receiveData.length; i++)
                                    rlcBuffer.append(String.format("%02X ", receiveData[i]));
                                // Clearing the flag makes later continuation frames wait for a new
                                // start frame.
                                rlcInProgress = false;

                                receiveCompleted = true;
                            } else {
                                Log.e("RLC", "RLC SN CheckError");
                            }
                        } else {
                            Log.e("RLC", "End RLC not receive 01 before");
                        }
                        break;
                }

                // Process byte from BLE device
                if(receiveCompleted && rlcBuffer != null && rlcBuffer.length() > 0) {
                    // Convert Hex String to Byte array
                    byte[] data = new BigInteger(rlcBuffer.toString().replace(" ",""), 16).toByteArray();

                    // The buffered pairs are joined and parsed as one BigInteger whose toByteArray
                    // gives the message bytes. For example, a buffer of "0E 01 " becomes 0x0E01
                    // and data[0] is 14.
                    switch (data[0] & 0xFF) {
                        case 14:
                        	// 14 while still connecting starts the only watch step.
                        	if(currentStep == SyncStep.ConnectDevice) {
                        		doWatchSetStepGoal(watchSettings);
                        	}
                            break;
                        case 18:
                        	// 18 ends the watch sync whatever the current step, cancelling the
                        	// timeout first.
                        	handler.removeCallbacks(timeoutRunnable);
                        	finishSync();
                        	break;
                        default:
                        	break;
                    }
                }
            }
        }
    };
    
	/**
	 * Each model has its own filter, and its action strings must match, letter for letter, those
	 * its connection object broadcasts and those compared in the receivers. The receivers act only
	 * on the data actions; disconnect, service-discovery, battery and RSSI broadcasts are
	 * delivered but match no branch.
	 */
	private static IntentFilter createCareFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_DISCONNECT_CARE");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE");
		intentFilter.addAction("ACTION_BATTERY_DATA_CARE");
		intentFilter.addAction("ACTION_GET_RSSI_CARE");
        
		return intentFilter;
	}

	private static IntentFilter createCareXFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_DISCONNECT_CARE_X");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X");
		intentFilter.addAction("ACTION_BATTERY_DATA_CARE_X");
		intentFilter.addAction("ACTION_GET_RSSI_CARE_X");
        
		return intentFilter;
	}

	private static IntentFilter createCareXHrFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_DISCONNECT_CARE_X_HR");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X_HR");
		intentFilter.addAction("ACTION_BATTERY_DATA_CARE_X_HR");
		intentFilter.addAction("ACTION_GET_RSSI_CARE_X_HR");
        
		return intentFilter;
	}
	
	private static IntentFilter createCareOneFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_DISCONNECT_CARE_ONE");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_ONE");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_ONE");
		intentFilter.addAction("ACTION_BATTERY_DATA_CARE_ONE");
		intentFilter.addAction("ACTION_GET_RSSI_CARE_ONE");
        
		return intentFilter;
	}

	/**
	 * Care2HR replies come as connect-state and task-success broadcasts rather than data actions.
	 * The bind and unbind actions also reach careReceiver but match none of its branches.
	 */
	private static IntentFilter createCare2HrFilter() {
		final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("ACTION_BIND_OR_UNBIND_COMPLETE");
        intentFilter.addAction("ACTION_BIND_OR_UNBIND_ERROR");
        
        intentFilter.addAction("ACTION_DEVICE_STATE_CONNECT");
        intentFilter.addAction("ACTION_BLE_TASK_SUCCESS");
		
		return intentFilter;
	}

	/**
	 * The data action here and in watchReceiver is spelled with a lower-case "i", while the other
	 * actions use "I". Each string has to match its sender exactly.
	 */
	private static IntentFilter createWatch820iFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_DISCONNECT_820I_SUPPORT_NOTIFICATION");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I_SUPPORT_NOTIFICATION");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_820i_SUPPORT_NOTIFICATION");
		intentFilter.addAction("ACTION_BATTERY_DATA_820i_SUPPORT_NOTIFICATION");
		intentFilter.addAction("ACTION_GET_RSSI_820I_SUPPORT_NOTIFICATION");
        
		return intentFilter;
	}

	private static IntentFilter createWatchXProFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_DISCONNECT_X_PRO");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_X_PRO");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_X_PRO");
		intentFilter.addAction("ACTION_BATTERY_DATA_X_PRO");
		intentFilter.addAction("ACTION_GET_RSSI_X_PRO");
        
		return intentFilter;
	}

	private static IntentFilter create110iFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_DISCONNECT_110I");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_110i");
		intentFilter.addAction("ACTION_BATTERY_DATA_110i");
		intentFilter.addAction("ACTION_GET_RSSI_110I");
        
		return intentFilter;
	}

	private static IntentFilter create110iPlusFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_DISCONNECT_110I_PLUS");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_110I_PLUS");
		intentFilter.addAction("ACTION_BATTERY_DATA_110I_PLUS");
		intentFilter.addAction("ACTION_GET_RSSI_110I_PLUS");
        
		return intentFilter;
	}

	private static IntentFilter createCareWatchFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_DISCONNECT_CARE_WATCH");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_WATCH");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_WATCH");
		intentFilter.addAction("ACTION_BATTERY_DATA_CARE_WATCH");
		intentFilter.addAction("ACTION_GET_RSSI_CARE_WATCH");
        
		return intentFilter;
	}

	private static IntentFilter createSpovanPilotFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_DISCONNECT_SPOVAN_PILOT");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_SPOVAN_PILOT");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_SPOVAN_PILOT");
		intentFilter.addAction("ACTION_BATTERY_DATA_SPOVAN_PILOT");
		intentFilter.addAction("ACTION_GET_RSSI_SPOVAN_PILOT");
        
		return intentFilter;
	}

	/**
	 * Removes both receivers first, so a repeated start replaces the earlier registration, then
	 * registers careReceiver with the filter for deviceType. Returns false when there is no
	 * context or the type is not a band model; startSync reports that as code 618.
	 */
	private boolean registerCareReceiver() {
		unregisterReceivers();
		
		if(mContext != null) {
	    	switch(deviceType) {
	    	case MelriDorCare:
	    		registerAppReceiver(careReceiver, createCareFilter());
	    		return true;
	    	case MelriDorCareX:
	    		registerAppReceiver(careReceiver, createCareXFilter());
	    		return true;
	    	case MelriDorCareXHR:
	    		registerAppReceiver(careReceiver, createCareXHrFilter());
	    		return true;
	    	case MelriDorCareOne:
	    		registerAppReceiver(careReceiver, createCareOneFilter());
	    		return true;
			case MelriDorCare2HR:
	    		registerAppReceiver(careReceiver, createCare2HrFilter());
	    		return true;
			default:
				break;
			}
		}
		
		return false;
	}
	
	/**
	 * Watch counterpart of registerCareReceiver. It registers watchReceiver only for the six watch
	 * models and returns false otherwise.
	 */
	private boolean registerWatchReceiver() {
		unregisterReceivers();
		
		if(mContext != null) {
	    	switch(deviceType) {
	    	case GoWatch820iSupportNotification:
	    		registerAppReceiver(watchReceiver, createWatch820iFilter());
	    		return true;
	    	case GoWatchXPRO:
	    		registerAppReceiver(watchReceiver, createWatchXProFilter());
	    		return true;
	    	case GoWatch110i:
	    		registerAppReceiver(watchReceiver, create110iFilter());
	    		return true;
	    	case GoWatch110iPlus:
	    		registerAppReceiver(watchReceiver, create110iPlusFilter());
	    		return true;
			case CareWatch:
	    		registerAppReceiver(watchReceiver, createCareWatchFilter());
	    		return true;
			case SpovanPilot:
	    		registerAppReceiver(watchReceiver, createSpovanPilotFilter());
	    		return true;
			default:
				break;
			}
		}
		
		return false;
	}
	
	/**
	 * From API level 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, which
	 * keeps broadcasts from other apps away from it. Older levels use the two-argument overload,
	 * which has no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Public so a caller can stop listening when abandoning a sync. It removes both receivers
	 * through MelridorUtils.unregisterReceiverSafely whatever the model; a posted timeoutRunnable
	 * stays posted.
	 */
	public void unregisterReceivers() {
		MelridorUtils.unregisterReceiverSafely(mContext, careReceiver);
		MelridorUtils.unregisterReceiverSafely(mContext, watchReceiver);
	}
	
	private boolean isBluetoothEnabled() {
		// False when getAdapter returned null, as on hardware without Bluetooth, or when Bluetooth
		// is off. The adapter is the static one set by the most recent constructor.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return false;
		}
		return true;
	}
	
	/**
	 * 裝置資料
	 */
	private DeviceRecord device = null;
	/**
	 * Details JSON of the current device: loaded and migrated by the start methods, extended by
	 * each step and written back by finishSync. Steps write only what they send, so keys for
	 * skipped settings keep their stored values.
	 */
	private JSONObject settings = null;
	
	/**
	 * 帳號資料
	 */
	private int gid = 0;

	/** Care 初始操作 **/
	private void initDevice(boolean initial, Context context, DeviceContract.DeviceModel deviceType) {
		// Binds the context and model, reads the account gid, fetches the adapter, and prepares
		// the model's shared connection object.
		syncSettings = null;
		watchSettings = null;
	
		this.mContext = context;
		this.deviceType = deviceType;

		SharedPreferences accountDatabase = this.mContext.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
		String gidSetting = accountDatabase.getString("gid", "");
		// The stored gid must be a decimal integer string. Otherwise Integer.valueOf throws
		// NumberFormatException, which escapes the constructor.
		gid = Integer.valueOf(gidSetting);
		
		final BluetoothManager bluetoothManager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		// mBluetoothAdapter is static, so each new controller replaces the adapter that every
		// instance sees.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		switch (this.deviceType) {
		case MelriDorCare:
			// The connection objects are shared statics, so they are set up only while they have
			// no context. A later controller reuses the existing object and its first context
			// unchanged. On that first setup, uninit runs before init2.
			if(MelridorCarePreset.melridorCareConfig.getContext() == null) {
				if(initial) {
					MelridorCarePreset.melridorCareConfig.setAppContext(mContext);
				} else {
					MelridorCarePreset.melridorCareConfig.setServiceContext(mContext);
				}
				MelridorCarePreset.melridorCareConfig.uninit();
				MelridorCarePreset.melridorCareConfig.init2();
			}
			break;
		case MelriDorCareX:
			if(CareXProfiles.profile.getContext() == null) {
				if(initial) {
					CareXProfiles.profile.setAppContext(mContext);
				} else {
					CareXProfiles.profile.setServiceContext(mContext);
				}
				CareXProfiles.profile.uninit();
				CareXProfiles.profile.init2();
			}
			break;
		case MelriDorCareXHR:
			if(CareXHrProfiles.profile.getContext() == null) {
				if(initial) {
					CareXHrProfiles.profile.setAppContext(mContext);
				} else {
					CareXHrProfiles.profile.setServiceContext(mContext);
				}
				CareXHrProfiles.profile.uninit();
				CareXHrProfiles.profile.init2();
			}
			break;
		case MelriDorCareOne:
			if(CareOneProfiles.profile.getContext() == null) {
				if(initial) {
					CareOneProfiles.profile.setAppContext(mContext);
				} else {
					CareOneProfiles.profile.setServiceContext(mContext);
				}
				CareOneProfiles.profile.uninit();
				CareOneProfiles.profile.init2();
			}
			break;
		case GoWatch820iSupportNotification:
			if(Watch820iNotifyDeviceConfig.info.getContext() == null) {
				if(initial) {
					Watch820iNotifyDeviceConfig.info.setAppContext(mContext);
				} else {
					Watch820iNotifyDeviceConfig.info.setServiceContext(mContext);
				}
				Watch820iNotifyDeviceConfig.info.uninit();
				Watch820iNotifyDeviceConfig.info.init2();
			}
			break;
		case GoWatchXPRO:
			if(WatchXProDeviceConfig.info.getContext() == null) {
				if(initial) {
					WatchXProDeviceConfig.info.setAppContext(mContext);
				} else {
					WatchXProDeviceConfig.info.setServiceContext(mContext);
				}
				WatchXProDeviceConfig.info.uninit();
				WatchXProDeviceConfig.info.init2();
			}
			break;
		case GoWatch110i:
			if(Watch110iDeviceConfig.info.getContext() == null) {
				if(initial) {
					Watch110iDeviceConfig.info.setAppContext(mContext);
				} else {
					Watch110iDeviceConfig.info.setServiceContext(mContext);
				}
				Watch110iDeviceConfig.info.uninit();
				Watch110iDeviceConfig.info.init2();
			}
			break;
		case GoWatch110iPlus:
			if(Watch110iPlusDeviceConfig.info.getContext() == null) {
				if(initial) {
					Watch110iPlusDeviceConfig.info.setAppContext(mContext);
				} else {
					Watch110iPlusDeviceConfig.info.setServiceContext(mContext);
				}
				Watch110iPlusDeviceConfig.info.uninit();
				Watch110iPlusDeviceConfig.info.init2();
			}
			break;
		case CareWatch:
			if(CareWatchPreset.careWatchConfig.getContext() == null) {
				if(initial) {
					CareWatchPreset.careWatchConfig.setAppContext(mContext);
				} else {
					CareWatchPreset.careWatchConfig.setServiceContext(mContext);
				}
				CareWatchPreset.careWatchConfig.uninit();
				CareWatchPreset.careWatchConfig.init2();
			}
			break;
		case SpovanPilot:
			if(SpovanPilotDeviceConfig.info.getContext() == null) {
				if(initial) {
					SpovanPilotDeviceConfig.info.setAppContext(mContext);
				} else {
					SpovanPilotDeviceConfig.info.setServiceContext(mContext);
				}
				SpovanPilotDeviceConfig.info.uninit();
				SpovanPilotDeviceConfig.info.init2();
			}
			break;
		default:
			reportError(28, "device type" + MelridorUtils.getDeviceTypeName(this.deviceType) + "not support");
			break;
		}
	}
	
	/**
	 * Care2HR version of initDevice. It always binds the application context and starts the SDK
	 * through Care2HrBandManager.init only while sdkManager is still null.
	 */
	private void initCare2Hr(Application application) {
		syncSettings = null;
		watchSettings = null;

		this.mContext = application.getApplicationContext();
		deviceType = DeviceContract.DeviceModel.MelriDorCare2HR;

		SharedPreferences accountDatabase = application.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
		String gidSetting = accountDatabase.getString("gid", "");
		gid = Integer.valueOf(gidSetting);
		
		final BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		if(Care2HrBandManager.sdkManager == null) {
			Care2HrBandManager.init(application);
		}
	}
	
	/** 同步 **/
	private final Handler handler = new Handler();
	/**
	 * Posted by every command step and by the connect branches. The no-argument Handler
	 * constructor ties it to the constructing thread's Looper, which must exist. Each post is
	 * preceded by a removal, so at most one timeout is pending per controller.
	 */
	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(timeoutRunnable);

			String msg = "";
	    	switch(currentStep) {
			// A failed connection reports code 13. A timeout in any command step reports code 29
			// with the step name, for example "WRITE_COMMAND_TO_DEVICE_TIMEOUT:Alarms".
			case ConnectDevice:
				msg = "ConnectDevice";
				reportError(13, "WRITE_COMMAND_TO_DEVICE_TIMEOUT:" + msg);
				return;
			case SyncTime:
				msg = "SyncTime";
				break;
			case StepGoal:
				msg = "StepGoal";
				break;
			case SystemUnit:
				msg = "SystemUnit";
				break;
			case TimeFormat:
				msg = "TimeFormat";
				break;
			case Handedness:
				msg = "Handedness";
				break;
			case EnableAutoLightUp:
				msg = "EnableAutoLightUp";
				break;
			case EnableDisconnectAlert:
				msg = "EnableDisconnectAlert";
				break;
			case EnableANTPlus:
				msg = "EnableANTPlus";
				break;
			case MeasureHR:
				msg = "MeasureHR";
				break;
			case HRWarning:
				msg = "HRWarning";
				break;
			case UserLanguage:
				msg = "UserLanguage";
				break;
			case DoNotDisturb:
				msg = "DoNotDisturb";
				break;
			case IdleAlert:
				msg = "IdleAlert";
				break;
			case Alarms:
				msg = "Alarms";
				break;
			case UpdateSetting:
				msg = "UpdateSetting";
				break;
			default:
				break;
			}
	    	reportError(29, "WRITE_COMMAND_TO_DEVICE_TIMEOUT:" + msg);
	   	 }
	    };

	private void doSyncTime() {
		// Sends the current clock, the first command after connecting, once onQuery has shown the
		// progress text. The timeout is 5 * 1000 = 5000 ms when the type name is
		// "MelriDor_CAREONE" and 1 * 1000 = 1000 ms for every other name; most steps below use the
		// same rule.
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SyncTime));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.SyncTime;
		
    	switch(deviceType) {
    	case MelriDorCare:
    	case MelriDorCareX:
    	case MelriDorCareXHR:
    		CareCommand.syncClock(deviceType);
    		break;
    	case MelriDorCareOne:
    		CareOneCommand.sendCurrentTime(deviceType);
    		break;
		case MelriDorCare2HR:
			Care2HrBandManager.setSystemTimeToDevice();
			break;
    	default:
    		// junit's Assert.fail throws AssertionFailedError, so an unsupported type stops here
    		// with an exception instead of a reportError callback, and no timeout is posted.
    		Assert.fail("doSyncTime didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
    		break;
    	}
		handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
	}
	
	private void doSetStepGoal(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetStepTarget));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.StepGoal;

		// -1 means there is no goal to send. The step is skipped with no command or timeout, and
		// the chain continues at doSetSystemUnit.
		if(settings.getStepGoal()==-1) {
			doSetSystemUnit(settings);
		} else {
			// Before sending, the goal is saved locally as a StepRecord2 stamped with the current
			// time and the account gid.
			StepRecord2 recored = new StepRecord2();
			recored.setStepGoal(settings.getStepGoal());
			recored.setTimestamp(new Date());
			recored.setGid(gid);
			MelridorUtils.getDatabase(mContext).saveStepGoal(recored);
	    	switch(deviceType) {
	    	case MelriDorCare:
	    	case MelriDorCareX:
	    	case MelriDorCareXHR:
	    		CareCommand.setDuration(deviceType, settings.getStepGoal());
	    		break;
	    	case MelriDorCareOne:
	    		// CareOne receives the goal through CareOneCommand.sendAlarmId.
	    		CareOneCommand.sendAlarmId(deviceType, settings.getStepGoal());
	    		break;
			case MelriDorCare2HR:
				Care2HrBandManager.setTargetSteps(settings.getStepGoal());
				break;
	    	default:
	    		Assert.fail("doSetStepGoal didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		}
	}
	
	private void doSetSystemUnit(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetUnit));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.SystemUnit;
		
		// Only "metric" or "imperial" are synced; any other value skips to the time format step,
		// or to the handedness step for Care One.
		// The chosen unit is also saved to the user profile.
		if(settings.getDistanceUnit().equals("metric") || settings.getDistanceUnit().equals("imperial")) {
			UserProfile user = MelridorUtils.getDatabase(mContext).getMemberProfile();
			user.setSystemUnit(settings.getDistanceUnit());
			MelridorUtils.getDatabase(mContext).saveMemberProfile(user);

	    	switch(deviceType) {
	    	case MelriDorCare:
	    	case MelriDorCareX:
	    	case MelriDorCareXHR:
	    		// imperial is sent as 0 and metric as 1.
	    		CareCommand.setSensitivity(deviceType, settings.getDistanceUnit().equals("imperial")?0:1);
	    		break;
	    	case MelriDorCareOne:
	    		// CareOne has no separate time-format step, so the format is stored and sent here
	    		// along with the profile. For example, male, imperial and "12" send gender 0, unit
	    		// 2 and format 2, while female, metric and "24" send 1, 1 and 1. Any format other
	    		// than "24" is stored as "12".
	    		try {
					this.settings.put("timeFormat", settings.getTimeFormat().equals("24")?"24":"12");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		CareOneCommand.sendWeightScale(deviceType, user.getHeight(), user.getGender().equals("male")?0:1, settings.getDistanceUnit().equals("imperial")?2:1, settings.getTimeFormat().equals("12")?2:1);
	    		break;
			case MelriDorCare2HR:
				// Care2HR receives the full profile: gender 1 for "male" in any case and 0
				// otherwise, age from the birthday, height, weight, unit 1 for imperial, and the
				// gid as text. The unit is read from the profile just updated above.
				Care2HrBandManager.syncUserMsgToDevice(user.getGender().equalsIgnoreCase("male")?1:0, MelridorUtils.getAge(user.getBirthday()), user.getHeight(), user.getWeight(), user.getSystemUnit().equals("imperial")?1:0, String.valueOf(user.getGid()));
				break;
	    	default:
	    		Assert.fail("doSetSystemUnit didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		} else if(deviceType == DeviceContract.DeviceModel.MelriDorCareOne) {
			doSetHandedness(settings);
		} else {
			doSetTimeFormat(settings);
		}
	}
	
	private void doSetTimeFormat(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetTimeFormat));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.TimeFormat;
		
		// Only "12" and "24" are sent; any other value skips to handedness. Care, CareX and
		// CareXHR get 0 for "12" and 1 for "24"; Care2HR gets true for 24-hour display.
		if(settings.getTimeFormat().equals("12")||settings.getTimeFormat().equals("24")) {
			try {
				this.settings.put("timeFormat", settings.getTimeFormat().equals("24")?"24":"12");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	switch(deviceType) {
	    	case MelriDorCare:
	    	case MelriDorCareX:
	    	case MelriDorCareXHR:
	    		CareCommand.setBrightness(deviceType, settings.getTimeFormat().equals("12")?0:1);
	    		break;
			case MelriDorCare2HR:
				Care2HrBandManager.setShowTimeFormat(!settings.getTimeFormat().equals("12"));
				break;
	    	default:
	    		Assert.fail("doSetTimeFormat didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			// This step always waits 1000 ms. CareOne never reaches it, because doSetSystemUnit
			// and the CareOne reply codes route past it.
			handler.postDelayed(timeoutRunnable, 1000L);
		} else {
			doSetHandedness(settings);
		}
	}
	
	private void doSetHandedness(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetHandness));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.Handedness;
		
		// left is sent as 0 and right as 1; any other value skips to auto light-up. CareOne
		// receives it through CareOneCommand.sendAlarmRepeat.
		if(settings.getHandedness().equals("left")||settings.getHandedness().equals("right")) {
			try {
				this.settings.put("handedness", settings.getHandedness().equals("left")?"left":"right");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	switch(deviceType) {
	    	case MelriDorCare:
	    	case MelriDorCareX:
	    	case MelriDorCareXHR:
	    		CareCommand.setContrast(deviceType, settings.getHandedness().equals("left")?0:1);
	    		break;
	    	case MelriDorCareOne:
	    		CareOneCommand.sendAlarmRepeat(deviceType, settings.getHandedness().equals("left")?0:1);
	    		break;
	    	default:
	    		Assert.fail("doSetHandedness didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		} else { // None
			doSetAutoLightUp(settings);
		}
	}
	
	private void doSetAutoLightUp(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetAutoLightUp));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.EnableAutoLightUp;
		
		// ToggleState None means the setting was not given; only True or False is stored and sent.
		// The Care models send 1 for True and 0 for False, and Care2HR sends true only for True.
		if(settings.getAutoLightUp()!=ToggleState.None) {
			try {
				this.settings.put("switchAutoLightUp", settings.getAutoLightUp());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		switch(deviceType) {
	    	case MelriDorCare:
	    	case MelriDorCareX:
	    	case MelriDorCareXHR:
	    		CareCommand.setVolume(deviceType, settings.getAutoLightUp()!=ToggleState.False?1:0);
	    		break;
			case MelriDorCare2HR:
				Care2HrBandManager.openOrCloseHandLight((settings.getAutoLightUp() == ToggleState.True) ? true : false);
				break;
	    	default:
	    		Assert.fail("doSetEnableAutoLightUp didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		} else { // None
			doSetDisconnectAlert(settings);
		}
	}
	
	private void doSetDisconnectAlert(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetDisconnectReminder));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.EnableDisconnectAlert;
		
		// Same None rule as auto light-up. CareOne receives the flag through
		// CareOneCommand.sendAlarmTime, as 1 unless the state is False.
		if(settings.getBleAlert()!=ToggleState.None) {
			try {
				this.settings.put("switchBLEAlert", settings.getBleAlert());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		switch(deviceType) {
	    	case MelriDorCare:
	    	case MelriDorCareX:
	    	case MelriDorCareXHR:
	    		CareCommand.setMotorStrength(deviceType, settings.getBleAlert()!=ToggleState.False?1:0);
	    		break;
	    	case MelriDorCareOne:
	    		CareOneCommand.sendAlarmTime(deviceType, settings.getBleAlert()!=ToggleState.False?1:0);
	    		break;
			case MelriDorCare2HR:
				Care2HrBandManager.switchDisConnectRemind((settings.getBleAlert() == ToggleState.True) ? true : false);
				break;
	    	default:
	    		Assert.fail("doSetEnableDisconnectAlert didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		} else { // None
			doSetAntPlus(settings);
		}
	}
	
	private void doSetAntPlus(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetDisplayANTPlus));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.EnableANTPlus;
		
		// Only Care, CareX and CareXHR have this step. False sends 0 and True sends 1, with a
		// fixed 1000 ms timeout.
		if(settings.getAntPlus()!=ToggleState.None) {
			try {
				this.settings.put("switchANTPlus", settings.getAntPlus());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		switch(deviceType) {
	    	case MelriDorCare:
	    	case MelriDorCareX:
	    	case MelriDorCareXHR:
	    		CareCommand.setBacklight(deviceType, settings.getAntPlus()==ToggleState.False?0:1);
	    		break;
	    	default:
	    		Assert.fail("doSetEnableANTPlus didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, 1000L);
		} else { // None
			doSetMeasureHr(settings);
		}
	}
	
	private void doSetMeasureHr(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetHRM));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.MeasureHR;
		
		// Null heart-rate settings skip to the warning step. The stored measureHR object is
		// reused, so keys not written here survive. Repeat days pass through fromRepeatBits, and
		// start and end minutes through minutesToTimeStamp.
		if(settings.getHeartRateSettings()!=null) {
			try {
				JSONObject hrmSettings = this.settings.optJSONObject("measureHR");
				if(hrmSettings == null)
					hrmSettings = new JSONObject();
				hrmSettings.put("measureHROnOff", settings.getHeartRateSettings().isHeartRateEnabled());
				hrmSettings.put("measureRepeatDays", MelridorUtils.fromRepeatBits(settings.getHeartRateSettings().getRepeatDays()));
				hrmSettings.put("measureStartTimeStamp", MelridorUtils.minutesToTimeStamp(settings.getHeartRateSettings().getStartTime()));
				hrmSettings.put("measureEndTimeStamp", MelridorUtils.minutesToTimeStamp(settings.getHeartRateSettings().getEndTime()));
				hrmSettings.put("measureIntervalTimeStamp", settings.getHeartRateSettings().getIntervalTime());
				this.settings.put("measureHR", hrmSettings);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		switch(deviceType) {
	    	case MelriDorCareXHR:
	    		CareCommand.sendFlagsWithSchedule(deviceType, settings.getHeartRateSettings().isHeartRateEnabled()?1:0, settings.getHeartRateSettings().getRepeatDays(), settings.getHeartRateSettings().getStartTime(), settings.getHeartRateSettings().getEndTime(), settings.getHeartRateSettings().getIntervalTime());
	    		break;
			case MelriDorCare2HR:
				// Care2HR receives the on/off flag and fixed arguments rather than the stored
				// schedule: 0, 0, 23 and 59 when enabled, and all zeros when disabled.
				Care2HrBandManager.autoTestHeartRate(settings.getHeartRateSettings().isHeartRateEnabled(), 0, 0, settings.getHeartRateSettings().isHeartRateEnabled()?23:0, settings.getHeartRateSettings().isHeartRateEnabled()?59:0);
				break;
	    	default:
	    		Assert.fail("doSetMeasureHR didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		} else { // None
			doSetHrWarning(settings);
		}
	}
	
	private void doSetHrWarning(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetHRWarning));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.HRWarning;
		
		// Only CareXHR sends this, as flag 1 or 0 with the maximum and minimum limits. It is
		// stored under HRWarning using the same merge as measureHR.
		if(settings.getAdvancedSettings()!=null) {
			try {
				JSONObject hrWarningSetting = this.settings.optJSONObject("HRWarning");
				if(hrWarningSetting == null)
					hrWarningSetting = new JSONObject();
				hrWarningSetting.put("enableHRWarning", settings.getAdvancedSettings().isHrWarningEnabled());
				hrWarningSetting.put("maxHRLimit", settings.getAdvancedSettings().getMaxHeartRate());
				hrWarningSetting.put("minHRLimit", settings.getAdvancedSettings().getMinHeartRate());
				this.settings.put("HRWarning", hrWarningSetting);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		switch(deviceType) {
	    	case MelriDorCareXHR:
	    		CareCommand.setRgbColor(deviceType, settings.getAdvancedSettings().isHrWarningEnabled()?1:0, settings.getAdvancedSettings().getMaxHeartRate(), settings.getAdvancedSettings().getMinHeartRate());
	    		break;
	    	default:
	    		Assert.fail("doSetHRWarning didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		} else { // None
			doSetUserLanguage(settings);
		}
	}
	
	private void doSetUserLanguage(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetLanguage));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.UserLanguage;
		
		// The value from getHeartRateSensor is passed as is to CareCommand.setLanguage. Nothing is
		// written to the details JSON in this step.
		if(settings.getHeartRateSensor()!=null) {
    		switch(deviceType) {
	    	case MelriDorCareXHR:
	    		CareCommand.setLanguage(deviceType, settings.getHeartRateSensor());
	    		break;
	    	default:
	    		Assert.fail("doSetUserLanguage didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		} else { // None
			doSetDoNotDisturb(settings);
		}
	}
	
	private void doSetDoNotDisturb(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetDNDMode));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.DoNotDisturb;
		
		// Null feature settings skip to the idle alert. Only CareXHR sends this, as a flag with
		// repeat days and start and end minutes.
		if(settings.getFeatureSettings()!=null) {
			try {
				JSONObject dndSettings = this.settings.optJSONObject("doNotDisturb");
				if(dndSettings == null)
					dndSettings = new JSONObject();
				dndSettings.put("dndOnOff", settings.getFeatureSettings().isDndEnabled());
				dndSettings.put("dndRepeatDays", MelridorUtils.fromRepeatBits(settings.getFeatureSettings().getRepeatDays()));
				dndSettings.put("dndStartTimeStamp", MelridorUtils.minutesToTimeStamp(settings.getFeatureSettings().getStartTime()));
				dndSettings.put("dndEndTimeStamp", MelridorUtils.minutesToTimeStamp(settings.getFeatureSettings().getEndTime()));
				this.settings.put("doNotDisturb", dndSettings);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		switch(deviceType) {
	    	case MelriDorCareXHR:
	    		CareCommand.sendRangeConfig(deviceType, settings.getFeatureSettings().isDndEnabled()?1:0, settings.getFeatureSettings().getRepeatDays(), settings.getFeatureSettings().getStartTime(), settings.getFeatureSettings().getEndTime());
	    		break;
	    	default:
	    		Assert.fail("doSetDoNotDisturb didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		} else {
			doSetIdleAlert(settings);
		}
	}
	
	private void doSetIdleAlert(CareSettings settings) {
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetSittingForLong));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.IdleAlert;
		
		// Care, CareX, CareXHR and CareOne receive the full schedule with its interval. Care2HR
		// takes hours and minutes instead.
		if(settings.getIdleAlertSettings()!=null) {
			try {
				JSONObject idleAlertSetting = this.settings.optJSONObject("idleAlert");
				if(idleAlertSetting == null)
					idleAlertSetting = new JSONObject();
				idleAlertSetting.put("idleAlertOnOff", settings.getIdleAlertSettings().isIdleAlertEnabled());
				idleAlertSetting.put("idleRepeatDays", MelridorUtils.fromRepeatBits(settings.getIdleAlertSettings().getRepeatDays()));
				idleAlertSetting.put("idleStartTimeStamp", MelridorUtils.minutesToTimeStamp(settings.getIdleAlertSettings().getStartTime()));
				idleAlertSetting.put("idleEndTimeStamp", MelridorUtils.minutesToTimeStamp(settings.getIdleAlertSettings().getEndTime()));
				idleAlertSetting.put("idleIntervalTimeStamp", settings.getIdleAlertSettings().getIntervalTime());
				this.settings.put("idleAlert", idleAlertSetting);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		switch(deviceType) {
	    	case MelriDorCare:
	    	case MelriDorCareX:
	    	case MelriDorCareXHR:
	    		CareCommand.sendScheduleEntry(deviceType, settings.getIdleAlertSettings().isIdleAlertEnabled()?1:0, settings.getIdleAlertSettings().getRepeatDays(), settings.getIdleAlertSettings().getStartTime(), settings.getIdleAlertSettings().getEndTime(), settings.getIdleAlertSettings().getIntervalTime());
	    		break;
	    	case MelriDorCareOne:
	    		CareOneCommand.sendSchedule(deviceType, settings.getIdleAlertSettings().isIdleAlertEnabled()?1:0, settings.getIdleAlertSettings().getRepeatDays(), settings.getIdleAlertSettings().getStartTime(), settings.getIdleAlertSettings().getEndTime(), settings.getIdleAlertSettings().getIntervalTime());
	    		break;
			case MelriDorCare2HR:
				// Care2HR splits start and end minutes into hour and minute, so a start of 510
				// becomes 8 and 30. When the alert is disabled, the interval is still sent, with
				// all four time values as 0.
				if(settings.getIdleAlertSettings().isIdleAlertEnabled())
					Care2HrBandManager.setLongSittingTime(settings.getIdleAlertSettings().getIntervalTime(), settings.getIdleAlertSettings().getStartTime()/60, settings.getIdleAlertSettings().getStartTime()%60, settings.getIdleAlertSettings().getEndTime()/60, settings.getIdleAlertSettings().getEndTime()%60);
				else
					Care2HrBandManager.setLongSittingTime(settings.getIdleAlertSettings().getIntervalTime(), 0, 0, 0, 0);
				break;
	    	default:
	    		Assert.fail("doSetIdleAlert didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		} else { // None
			// Resetting alarmIndex here lets the alarm loop start at slot 0 when this step is
			// skipped.
			alarmIndex = 0;
			doSetAlarms(settings);
		}
	}
	
	/** Alarms **/
	private int alarmIndex = 0;
	
	private void doSetAlarms(CareSettings settings) {
		// Writes one alarm slot per call, and each device acknowledgement calls it again; once
		// alarmIndex reaches ALARM_COUNT it moves on to applySetting or finishSync. The progress
		// value is the integer percentage of slots done, so 2 of 5 slots gives 40.
		final int ALARM_COUNT = MelridorUtils.getAlarmCount(deviceType, mContext);
		listener.onQuery(String.format(mContext.getString(R.string.String_Sync_Band_SetAlarm), (alarmIndex*100)/ALARM_COUNT));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.Alarms;

		// Slots run from 0 to ALARM_COUNT - 1 whatever the size of the alarm list. Slots the list
		// does not cover get a new default CareAlarm, so a command is sent for every slot.
		if(settings.getNotificationSettings()!=null && alarmIndex<ALARM_COUNT) {
			CareAlarm alarm;
			if(settings.getNotificationSettings().getAlarms().size() > alarmIndex) {
				alarm = settings.getNotificationSettings().getAlarms().get(alarmIndex);
			} else {
				alarm = settings.getNotificationSettings().new CareAlarm();
			}

			try {
				JSONObject alarms = this.settings.optJSONObject("alarms");
				if(alarms == null)
					alarms = new JSONObject();
				// Keys look like "alarmClock+0" and "alarmClock+1". The slot's existing entry is
				// updated in place, so its other keys survive.
				String alarmNumber = String.format(Locale.getDefault(), "alarmClock+%d", alarmIndex);
				JSONObject alarmNumberSetting = alarms.optJSONObject(alarmNumber);
				if(alarmNumberSetting == null)
					alarmNumberSetting = new JSONObject();
				alarmNumberSetting.put("alarmClockOnOff", alarm.isAlarmOn());
				// 保留那些原本就沒有type
				int type = (settings.getNotificationSettings().isSupportPillReminder())?alarm.getCategory():0;
				// The category is stored as 0 when the notification settings do not support pill
				// reminders.
				alarmNumberSetting.put("alarmClockCategory", type);
				alarmNumberSetting.put("alarmRepeatDays", MelridorUtils.fromRepeatBits(alarm.getRepeatDays()));
				// reminderTime is in seconds and is converted through secondsToTimeStamp.
				alarmNumberSetting.put("alarmClockTimeStamp", MelridorUtils.secondsToTimeStamp(alarm.getReminderTime()));
				alarmNumberSetting.put("isActive", alarm.isActive());
				alarms.put(alarmNumber, alarmNumberSetting);
				this.settings.put("alarms", alarms);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		switch(deviceType) {
	    	case MelriDorCare:
	    	case MelriDorCareX:
	    	case MelriDorCareXHR:
	    		// 若原本沒有就有類就拿掉其參數
	    		if(!settings.getNotificationSettings().isSupportPillReminder()) {
	    			CareCommand.sendDataBlock(deviceType, alarmIndex, alarm.isAlarmOn()?1:0, alarm.getRepeatDays(), alarm.getReminderTime());
	    		} else {
	    			CareCommand.sendFlagsAndTimer(deviceType, alarmIndex, alarm.isAlarmOn()?1:0, alarm.getRepeatDays(), alarm.getReminderTime(), alarm.getCategory());
	    		}
	    		break;
	    	case MelriDorCareOne:
	    		CareOneCommand.sendReminder(deviceType, alarmIndex, alarm.isAlarmOn()?1:0, alarm.getRepeatDays(), alarm.getReminderTime(), alarm.getCategory());
	    		break;
			case MelriDorCare2HR:
				String alarmContent = "";
				boolean isRepeat = false;
				// The repeat days are copied into a new int array, and isRepeat becomes true when
				// any day holds 1.
				int[] repeatDays = new int[alarm.getRepeatDays().length];
				for(int i=0;i<alarm.getRepeatDays().length;i++) {
					repeatDays[i] = alarm.getRepeatDays()[i];
					if(repeatDays[i] == 1) {
						isRepeat = true;
					}
				}
				// Label text is looked up only for enabled alarms with categories 1 to 7. Other
				// categories and disabled alarms send an empty label.
				if(alarm.isAlarmOn()) {
					switch(alarm.getCategory()) {
					case 1:
						alarmContent = mContext.getString(R.string.String_Type_Sleep);
						break;
					case 2:
						alarmContent = mContext.getString(R.string.String_Type_Meeting);
						break;
					case 3:
						alarmContent = mContext.getString(R.string.String_Type_Training);
						break;
					case 4:
						alarmContent = mContext.getString(R.string.String_Type_Dating);
						break;
					case 5:
						alarmContent = mContext.getString(R.string.String_Type_Party);
						break;
					case 6:
						alarmContent = mContext.getString(R.string.String_Type_Other);
						break;
					case 7:
						alarmContent = mContext.getString(R.string.String_Take_Medicine_Time_Tips);
						break;
					}
				}
				// Seconds are split into hour and minute. For example, 27000 seconds gives 27000 /
				// 3600 = 7 and (27000 % 3600) / 60 = 30.
				Care2HrBandManager.setAlarm(alarmIndex, alarm.isAlarmOn()?1:0, alarm.getReminderTime()/3600, (alarm.getReminderTime()%3600)/60, repeatDays, alarmContent, isRepeat);
				break;
	    	default:
	    		Assert.fail("doSetAlarms didn't support " + MelridorUtils.getDeviceTypeName(deviceType));
	    		break;
	    	}
			// alarmIndex advances after the command is sent, so the next acknowledgement writes
			// the next slot.
			alarmIndex++;
			// When the loop ends, applySetting runs only for type names other than
			// "MelriDor_CAREONE" and "MelriDor_CARE2" (ignoring case). For "MelriDor_CARE" it also
			// needs a firmwareVersion not below "1.01.03" in string order; "1.01.02", for example,
			// finishes directly.
			handler.postDelayed(timeoutRunnable, (MelridorUtils.getDeviceTypeName(deviceType).equals("MelriDor_CAREONE")?5:1)*1000);
		} else {
			// Apply the setting
			if(!MelridorUtils.getDeviceTypeName(deviceType).equalsIgnoreCase("MelriDor_CAREONE") &&
					!MelridorUtils.getDeviceTypeName(deviceType).equalsIgnoreCase("MelriDor_CARE2") &&
					!(MelridorUtils.getDeviceTypeName(deviceType).equalsIgnoreCase("MelriDor_CARE") && this.settings.optString("firmwareVersion").compareTo("1.01.03")<0))
				applySetting();
			else
				finishSync();
		}
	}

	/** Apply **/
	private void applySetting() {
		// Last band step: sends CareCommand.sendLock and waits 1000 ms for the reply with first
		// byte 33, which careReceiver accepts only in UpdateSetting.
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_ApplySetting));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.UpdateSetting;
		
		CareCommand.sendLock(deviceType);
		handler.postDelayed(timeoutRunnable, 1000L);
	}
	
	/** Watch **/
	private void doWatchSetStepGoal(WatchSettings settings) {
		// The only watch step, with its value taken from getMaxHeartRate. -1 finishes at once
		// without a command. Otherwise the value is saved as a StepRecord2 and sent through
		// ActivityCommands.setStepGoal, and watchReceiver finishes the sync on the reply whose
		// first byte is 18.
		listener.onQuery(mContext.getString(R.string.String_Sync_Band_SetStepTarget));
		handler.removeCallbacks(timeoutRunnable);
		currentStep = SyncStep.StepGoal;

		if(settings.getMaxHeartRate()==-1) {
			finishSync();
		} else {
			StepRecord2 recored = new StepRecord2();
			recored.setStepGoal(settings.getMaxHeartRate());
			recored.setTimestamp(new Date());
			recored.setGid(gid);
			MelridorUtils.getDatabase(mContext).saveStepGoal(recored);
			ActivityCommands.setStepGoal(deviceType, settings.getMaxHeartRate());
			handler.postDelayed(timeoutRunnable, 1000L);
		}
	}

	/** RLC **/
	private StringBuilder rlcBuffer = null;
	/**
	 * True between a start frame and its end frame; continuation frames are accepted only while it
	 * is set.
	 */
	private boolean rlcInProgress = false;
	/**
	 * Sequence number of the last accepted frame, from 0 to 31, or -1 until the first start frame.
	 */
	private int rlcLastSn = -1;
}
