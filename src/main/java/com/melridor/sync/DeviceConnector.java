/*
 * Connects one wearable model, fixed at construction, and reports the outcome through a single
 * result callback. The constructor picks a context and hands it to that model's shared static
 * connection object, which is initialised only if it has no context yet. connect either reports
 * success at once for a live link, or builds a pairing payload from the database record and starts
 * a new attempt. Broadcast receivers registered on the stored context watch the model's data
 * actions for a connect acknowledgement. A 60-second Handler task reports failure if no
 * acknowledgement arrives first. The fields that reassemble split watch packets persist across
 * deliveries to the watch receiver.
 */
package com.melridor.sync;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.melridor.ble.callback.BleCallbacks;
import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.ble.connection.data.CareOneProfiles;
import com.melridor.bluetooth.ble.connection.data.CareWatchPreset;
import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.ble.connection.data.FitDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.FitPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.MelridorCarePreset;
import com.melridor.bluetooth.ble.connection.data.SpovanPilotDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch790DeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iNotifyDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;

import java.math.BigInteger;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * deviceType is fixed by the constructor and every switch below reads it, except resetDevice,
 * which acts on the model passed in.
 */
public class DeviceConnector {

	/**
	 * Set only by setupDevice; connect, registerReceivers, isDeviceConnected and getMeasuredValue
	 * all branch on it, and a model with no case in a switch falls through to that switch's
	 * default.
	 */
	private DeviceModel deviceType;
	/**
	 * Used for the database lookups and for registering and unregistering the receivers; the
	 * constructor sets it to either the caller's activity or DeviceContract.appContext.
	 */
	private Context mContext;
	/**
	 * Assigned only for MelriDorCare2HR, whose band manager is initialised with the Application
	 * instead of a context; it stays null for every other model.
	 */
	private Application application;
	/**
	 * Stored by connect and invoked later from the receivers and the timeout task, so connect must
	 * run before any of them can fire; a second connect replaces the earlier listener.
	 */
	private BleCallbacks.ResultCallback connectionListener;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * the timeout runs on that thread and construction needs a thread with a Looper.
	 */
	private Handler timeoutHandler = new Handler();

	// Timeout: notify failure if connect/setup doesn't complete within 60s
	private final Runnable connectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			timeoutHandler.removeCallbacks(connectTimeoutTask);
			// Fires once per posting, 60000 ms after connectWithPairCode starts an attempt, unless
			// a receiver removed it first; it uses the same code 28 as the unsupported-device
			// error, so only the message tells the two apart.
			connectionListener.onError(28, "connectDevice timeout (60s)");
		}
	};

	/**
	 * Constructor with specific device model.
	 * Checks for an existing connection inside connect(BleCallbacks.ResultCallback).
	 *
	 * @param context Current context
	 * @param deviceType Target device model (DeviceModel enum)
	 */
	public DeviceConnector(final Activity context, final DeviceModel deviceType) {
		// The Care 2 HR band always uses the activity and also records its Application, which
		// setupDevice passes to the band manager in place of a context.
		if (deviceType == DeviceModel.MelriDorCare2HR) {
			this.mContext = context;
			application = context.getApplication();
			setupDevice(deviceType, true);
		} else {
			// For the listed models a non-null DeviceContract.appContext takes priority over the
			// activity and is installed as the service context (isActiveConnection false);
			// otherwise the activity becomes the app context.
			switch (deviceType) {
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
					if (DeviceContract.appContext != null) {
						mContext = DeviceContract.appContext;
						setupDevice(deviceType, false);
					} else {
						mContext = context;
						setupDevice(deviceType, true);
					}
					break;
				// Remaining models, such as GoWatch820i and GoWatch790, always use the activity;
				// models with no setupDevice case, such as MelriDorFit, get no initialisation and
				// are later reported as unsupported by connectWithPairCode.
				default:
					mContext = context;
					setupDevice(deviceType, true);
					break;
			}
		}
	}

	/**
	 *
	 * Configures device-specific configs and manages connection state.
	 *
	 * @param deviceType Device model
	 * @param isActiveConnection True when the caller's activity is the context; false when the shared contract context is used
	 */
	private void setupDevice(final DeviceModel deviceType, final boolean isActiveConnection) {
		// Recorded before the switch so later calls see this model even when the shared object
		// needs no initialisation.
		this.deviceType = deviceType;
		switch (this.deviceType) {
			case MelriDorCare:
				// These connection objects are static and shared by every DeviceConnector, so
				// initialisation runs only while getContext() returns null; a second connector for
				// the same model reuses the context the first one installed and does not run
				// uninit or init2 again.
				if (MelridorCarePreset.melridorCareConfig.getContext() == null) {
					if (isActiveConnection) {
						MelridorCarePreset.melridorCareConfig.setAppContext(mContext);
					} else {
						MelridorCarePreset.melridorCareConfig.setServiceContext(mContext);
					}
					// uninit is called before init2 here and in every branch below, so init2
					// always follows an uninit on the same object.
					MelridorCarePreset.melridorCareConfig.uninit();
					MelridorCarePreset.melridorCareConfig.init2();
				}
				break;
			case MelriDorCareX:
				if (CareXProfiles.profile.getContext() == null) {
					if (isActiveConnection) {
						CareXProfiles.profile.setAppContext(mContext);
					} else {
						CareXProfiles.profile.setServiceContext(mContext);
					}
					CareXProfiles.profile.uninit();
					CareXProfiles.profile.init2();
				}
				break;
			case MelriDorCareXHR:
				if (CareXHrProfiles.profile.getContext() == null) {
					if (isActiveConnection) {
						CareXHrProfiles.profile.setAppContext(mContext);
					} else {
						CareXHrProfiles.profile.setServiceContext(mContext);
					}
					CareXHrProfiles.profile.uninit();
					CareXHrProfiles.profile.init2();
				}
				break;
			case MelriDorCareOne:
				if (CareOneProfiles.profile.getContext() == null) {
					if (isActiveConnection) {
						CareOneProfiles.profile.setAppContext(mContext);
					} else {
						CareOneProfiles.profile.setServiceContext(mContext);
					}
					CareOneProfiles.profile.uninit();
					CareOneProfiles.profile.init2();
				}
				break;
			case GoWatch820iSupportNotification:
				if (Watch820iNotifyDeviceConfig.info.getContext() == null) {
					if (isActiveConnection) {
						Watch820iNotifyDeviceConfig.info.setAppContext(mContext);
					} else {
						Watch820iNotifyDeviceConfig.info.setServiceContext(mContext);
					}
					Watch820iNotifyDeviceConfig.info.uninit();
					Watch820iNotifyDeviceConfig.info.init2();
				}

				break;
			case GoWatchXPRO:
				if (WatchXProDeviceConfig.info.getContext() == null) {
					if (isActiveConnection) {
						WatchXProDeviceConfig.info.setAppContext(mContext);
					} else {
						WatchXProDeviceConfig.info.setServiceContext(mContext);
					}
					WatchXProDeviceConfig.info.uninit();
					WatchXProDeviceConfig.info.init2();
				}
				break;
			case GoWatch110i:
				if (Watch110iDeviceConfig.info.getContext() == null) {
					if (isActiveConnection) {
						Watch110iDeviceConfig.info.setAppContext(mContext);
					} else {
						Watch110iDeviceConfig.info.setServiceContext(mContext);
					}
					Watch110iDeviceConfig.info.uninit();
					Watch110iDeviceConfig.info.init2();
				}
				break;
			case GoWatch110iPlus:
				if (Watch110iPlusDeviceConfig.info.getContext() == null) {
					if (isActiveConnection) {
						Watch110iPlusDeviceConfig.info.setAppContext(mContext);
					} else {
						Watch110iPlusDeviceConfig.info.setServiceContext(mContext);
					}
					Watch110iPlusDeviceConfig.info.uninit();
					Watch110iPlusDeviceConfig.info.init2();
				}
				break;
			case CareWatch:
				if (CareWatchPreset.careWatchConfig.getContext() == null) {
					if (isActiveConnection) {
						CareWatchPreset.careWatchConfig.setAppContext(mContext);
					} else {
						CareWatchPreset.careWatchConfig.setServiceContext(mContext);
					}
					CareWatchPreset.careWatchConfig.uninit();
					CareWatchPreset.careWatchConfig.init2();
				}
				break;
			case SpovanPilot:
				if (SpovanPilotDeviceConfig.info.getContext() == null) {
					if (isActiveConnection) {
						SpovanPilotDeviceConfig.info.setAppContext(mContext);
					} else {
						SpovanPilotDeviceConfig.info.setServiceContext(mContext);
					}
					SpovanPilotDeviceConfig.info.uninit();
					SpovanPilotDeviceConfig.info.init2();
				}
				break;
			case MelriDorCare2HR:
				// The band manager is keyed on its static sdkManager rather than a stored context,
				// and isActiveConnection is not consulted for it.
				if (Care2HrBandManager.sdkManager == null) {
					Care2HrBandManager.init(application);
				}
				break;
			case GoWatch820i:
				if (Watch820iDeviceConfig.info.getContext() == null) {
					if (isActiveConnection) {
						Watch820iDeviceConfig.info.setAppContext(mContext);
					} else {
						Watch820iDeviceConfig.info.setServiceContext(mContext);
					}
					Watch820iDeviceConfig.info.uninit();
					Watch820iDeviceConfig.info.init2();
				}
				break;
			case GoWatch790:
				if (Watch790DeviceConfig.info.getContext() == null) {
					if (isActiveConnection) {
						Watch790DeviceConfig.info.setAppContext(mContext);
					} else {
						Watch790DeviceConfig.info.setServiceContext(mContext);
					}
					Watch790DeviceConfig.info.uninit();
					Watch790DeviceConfig.info.init2();
				}
				break;
			// Models without a case here, including MelriDorFit and MelriDorFitPlus, are left
			// untouched.
			default:
				break;
		}
	}

	/**
	 * Connects to the device.
	 * Checks if already connected first; otherwise initiates pairing involving pairCode.
	 *
	 * @param listener Result callback
	 */
	public void connect(final BleCallbacks.ResultCallback listener) {
		// Stored before the checks because the already-connected branches below call it
		// synchronously.
		connectionListener = listener;

		// When the model's shared object already reports a connection, onSuccess fires immediately
		// and nothing else happens: no database read, no receiver registration and no timeout.
		boolean bAlreadyConnect = false;
		switch (deviceType) {
			case MelriDorCare:
				if (MelridorCarePreset.melridorCareConfig.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case MelriDorCareX:
				if (CareXProfiles.profile.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case MelriDorCareXHR:
				if (CareXHrProfiles.profile.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case MelriDorCareOne:
				if (CareOneProfiles.profile.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case GoWatch820iSupportNotification:
				if (Watch820iNotifyDeviceConfig.info.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case GoWatchXPRO:
				if (WatchXProDeviceConfig.info.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case GoWatch110i:
				if (Watch110iDeviceConfig.info.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case GoWatch110iPlus:
				if (Watch110iPlusDeviceConfig.info.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case CareWatch:
				if (CareWatchPreset.careWatchConfig.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case SpovanPilot:
				if (SpovanPilotDeviceConfig.info.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case MelriDorCare2HR:
				if (Care2HrBandManager.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case GoWatch820i:
				if (Watch820iDeviceConfig.info.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			case GoWatch790:
				if (Watch790DeviceConfig.info.isConnected()) {
					connectionListener.onSuccess();
					bAlreadyConnect = true;
				}
				break;
			default:
				break;
		}

		// Models with no case above, such as MelriDorFit, also reach connectWithPairCode, which
		// reports them as unsupported.
		if (!bAlreadyConnect) {
			connectWithPairCode();
		}
	}

	/**
	 * Internal method to initiate connection using stored pairCode.
	 */
	private void connectWithPairCode() {
		// Set when a model that needs a pairing payload has none, or when the model has no case at
		// all; both paths report the same error after the switch.
		boolean bErrorDevice = false;
		// Cancels any timeout left from an earlier attempt, so at most one is pending; each branch
		// that starts a connection posts a fresh one.
		timeoutHandler.removeCallbacks(connectTimeoutTask);

		// Retrieve device info from DB
		DeviceRecord deviceRecord = MelridorUtils.getDatabase(mContext)
				.getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceType));
		// The record is looked up by the model's type name; without one the method reports the
		// model as unsupported and neither registers receivers nor starts a connection.
		if (deviceRecord != null) {
			JSONObject moreInfoObject = null;
			// Details that fail to parse fall back to an empty object, so both optString calls
			// below return empty strings and no pairing payload is built.
			try {
				moreInfoObject = new JSONObject(deviceRecord.getDetails());
			} catch (JSONException e) {
				moreInfoObject = new JSONObject();
			}

			// optString yields an empty string for a missing key, which the length checks below
			// treat the same as an absent value.
			String pairCode = moreInfoObject.optString("pairCode");
			String pairTime = moreInfoObject.optString("pairTime");

			byte[] command = null;
			byte[] clientSocPacketRawData = null;
			// Both values must be present; the ten-byte command holds the prefix 1, 1, then
			// pairTime from index 2, then one byte per pairCode digit at indices 6 to 9.
			if (pairCode.length() != 0 && pairTime.length() != 0) {
				command = new byte[10];
				command[0] = 1;
				command[1] = 1;

				// pairTime must parse as a decimal int; its little-endian bytes are copied from
				// index 2, so a four-byte result fills indices 2 to 5, e.g. 1000 (0x3E8) becomes
				// E8 03 00 00.
				byte[] timeBytes = MelridorUtils.intToBytes(Integer.valueOf(pairTime), ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < timeBytes.length; i++) {
					command[i + 2] = timeBytes[i];
				}

				// The first four characters of pairCode must each be a decimal digit; each is
				// stored as its numeric value, so "1234" gives bytes 1, 2, 3, 4, and any further
				// characters are ignored.
				command[6] = (byte) Integer.parseInt(pairCode.substring(0, 1));
				command[7] = (byte) Integer.parseInt(pairCode.substring(1, 2));
				command[8] = (byte) Integer.parseInt(pairCode.substring(2, 3));
				command[9] = (byte) Integer.parseInt(pairCode.substring(3, 4));

				// The eleven-byte variant starts with 0, 1 and then copies command[1..9] into
				// indices 2 to 10, dropping command[0]; with the examples above it is 00 01 01 E8
				// 03 00 00 01 02 03 04.
				clientSocPacketRawData = new byte[11];
				clientSocPacketRawData[0] = 0;
				clientSocPacketRawData[1] = 1;

				for (int i = 1; i < command.length; i++) {
					clientSocPacketRawData[i + 1] = command[i];
				}
			}

			// Registered before the attempt starts, so an acknowledgement that arrives quickly is
			// still caught; this also runs when the switch below ends in the unsupported-device
			// error.
			registerReceivers();

			// Only MelriDorCare, MelriDorCareX, MelriDorCareXHR and GoWatch820i require a stored pair
			// code. For those, a missing code reports error 28 with no connection attempt and no
			// timeout. Each attempt disconnects first, so setTarget and startConnect act on an
			// idle link.
			switch (deviceType) {
				case MelriDorCare:
					if (command != null) {
						MelridorCarePreset.melridorCareConfig.disconnectDevice2();
						MelridorCarePreset.melridorCareConfig.setMacAddress(deviceRecord.getMacAddress(), command);
						MelridorCarePreset.melridorCareConfig.connectDevice2(true, true);
						timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					} else {
						bErrorDevice = true;
					}
					break;
				case MelriDorCareX:
					if (command != null) {
						CareXProfiles.profile.disconnectDevice2();
						CareXProfiles.profile.setMacAddress(deviceRecord.getMacAddress(), command);
						CareXProfiles.profile.connectDevice2(true, true);
						timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					} else {
						bErrorDevice = true;
					}
					break;
				case MelriDorCareXHR:
					if (command != null) {
						CareXHrProfiles.profile.disconnectDevice2();
						CareXHrProfiles.profile.setMacAddress(deviceRecord.getMacAddress(), command);
						CareXHrProfiles.profile.connectDevice2(true, true);
						timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					} else {
						bErrorDevice = true;
					}
					break;
				case MelriDorCareOne:
					CareOneProfiles.profile.disconnectDevice2();
					// CareOne is given a one-byte zero array in place of a pairing command, so it
					// connects without stored pair data.
					CareOneProfiles.profile.setMacAddress(deviceRecord.getMacAddress(), new byte[1]);
					CareOneProfiles.profile.connectDevice2(true, true);
					timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					break;
				case GoWatch820iSupportNotification:
					Watch820iNotifyDeviceConfig.info.disconnectDevice2();
					// These watch models pass null and need no pairing payload; their
					// acknowledgement is detected by watchDataReceiver.
					Watch820iNotifyDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
					Watch820iNotifyDeviceConfig.info.connectDevice2(true, true);
					timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					break;
				case GoWatchXPRO:
					WatchXProDeviceConfig.info.disconnectDevice2();
					WatchXProDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
					WatchXProDeviceConfig.info.connectDevice2(true, true);
					timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					break;
				case GoWatch110i:
					Watch110iDeviceConfig.info.disconnectDevice2();
					Watch110iDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
					Watch110iDeviceConfig.info.connectDevice2(true, true);
					timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					break;
				case GoWatch110iPlus:
					Watch110iPlusDeviceConfig.info.disconnectDevice2();
					Watch110iPlusDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
					Watch110iPlusDeviceConfig.info.connectDevice2(true, true);
					timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					break;
				case CareWatch:
					CareWatchPreset.careWatchConfig.disconnectDevice2();
					CareWatchPreset.careWatchConfig.setMacAddress(deviceRecord.getMacAddress(), null);
					CareWatchPreset.careWatchConfig.connectDevice2(true, true);
					timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					break;
				case SpovanPilot:
					SpovanPilotDeviceConfig.info.disconnectDevice2();
					SpovanPilotDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
					SpovanPilotDeviceConfig.info.connectDevice2(true, true);
					timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					break;
				// The Care 2 HR band connects through its manager with no MAC address or payload;
				// success comes from connectStateReceiver on ACTION_DEVICE_STATE_CONNECT.
				case MelriDorCare2HR:
					Care2HrBandManager.connectBindDevice();
					timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					break;
				case GoWatch820i:
					if (clientSocPacketRawData != null) {
						Watch820iDeviceConfig.info.disconnectDevice2();
						// GoWatch820i alone receives the eleven-byte variant instead of the
						// ten-byte command.
						Watch820iDeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), clientSocPacketRawData);
						Watch820iDeviceConfig.info.connectDevice2(true, true);
						timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					} else {
						bErrorDevice = true;
					}
					break;
				case GoWatch790:
					Watch790DeviceConfig.info.disconnectDevice2();
					Watch790DeviceConfig.info.setMacAddress(deviceRecord.getMacAddress(), null);
					Watch790DeviceConfig.info.connectDevice2(true, true);
					timeoutHandler.postDelayed(connectTimeoutTask, 60000);
					break;
				// For a model with no case, registerReceivers has already unregistered everything
				// and registered nothing before this error is flagged.
				default:
					bErrorDevice = true;
					break;
			}
			// Reported synchronously with no timeout pending, since the earlier one was removed,
			// so the listener gets one failure for this attempt.
			if (bErrorDevice) {
				connectionListener.onError(28,
						"Unsupported device " + MelridorUtils.getDeviceTypeName(deviceType));
			}
		} else {
			// A missing database record is reported with the same code and message as an
			// unsupported model.
			connectionListener.onError(28,
					"Unsupported device " + MelridorUtils.getDeviceTypeName(deviceType));
		}
	}

	/**
	 * Serves the four Care profiles; registerReceivers pairs this one instance with whichever Care
	 * filter matches the model, so only one of those filters is active at a time.
	 */
	private BroadcastReceiver careDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Care, CareX and CareXHR share one message layout, and the first payload byte selects
			// the message type.
			if (intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE")
					|| intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_X")
					|| intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_X_HR")) {
				byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
				if (data == null || data.length == 0) {
					return;
				}
				// Only type 14 with a third byte of 1 counts as a connect acknowledgement, e.g. 0E
				// xx 01 cancels the timeout and reports success.
				switch (data[0] & 0xFF) {
					case 14:
						// The length check keeps data[2] in range; a type-14 message shorter than
						// three bytes, or with any other third byte, is ignored and the timeout
						// keeps running.
						if (data.length > 2 && data[2] == 1) {
							timeoutHandler.removeCallbacks(connectTimeoutTask);
							connectionListener.onSuccess();
						}
						break;
				}
			} else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_ONE")) {
				byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
				if (data == null || data.length == 0) {
					return;
				}
				// CareOne uses a different layout: type 3 followed by a second byte of 0x01, e.g.
				// 03 01, is its acknowledgement.
				switch (data[0] & 0xFF) {
					case 3:
						if (data.length > 1) {
							switch (data[1] & 0xFF) {
								case 0x01:
									timeoutHandler.removeCallbacks(connectTimeoutTask);
									connectionListener.onSuccess();
									break;
							}
						}
						break;
				}
			} else if (intent.getAction().equals("ACTION_DEVICE_STATE_CONNECT")) {
				timeoutHandler.removeCallbacks(connectTimeoutTask);
			}
		}
	};

	/**
	 * Used for MelriDorCare2HR only. ACTION_BLE_TASK_SUCCESS is in its filter but has no case here,
	 * so it is received and ignored.
	 */
	private BroadcastReceiver connectStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The connect-state broadcast alone, with no payload to inspect, is taken as success.
			switch (intent.getAction()) {
				case "ACTION_DEVICE_STATE_CONNECT":
					timeoutHandler.removeCallbacks(connectTimeoutTask);
					connectionListener.onSuccess();
					break;
			}
		}
	};

	/**
	 * Hex text of the message being reassembled, each byte written as two hex digits plus a space;
	 * a start or single packet replaces it and later packets append to it.
	 */
	private StringBuilder data = null;
	/**
	 * True between a start packet and its end packet; middle and end packets that arrive while it
	 * is false are dropped.
	 */
	private boolean bStart = false;
	/**
	 * Sequence number of the last accepted packet, read from five binary digits of the header, so
	 * it ranges 0 to 31; it is -1 until the first start packet.
	 */
	private int reference = -1;

	/**
	 * Reassembles watch messages that may span several notifications and then looks for a connect
	 * acknowledgement; the 790 model skips all of this.
	 */
	private BroadcastReceiver watchDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_DATA_AVAILABLE_820i")
					|| intent.getAction().equals("ACTION_DATA_AVAILABLE_820i_SUPPORT_NOTIFICATION")
					|| intent.getAction().equals("ACTION_DATA_AVAILABLE_X_PRO")
					|| intent.getAction().equals("ACTION_DATA_AVAILABLE_110i")
					|| intent.getAction().equals("ACTION_DATA_AVAILABLE_110I_PLUS")
					|| intent.getAction().equals("ACTION_DATA_AVAILABLE_CARE_WATCH")
					|| intent.getAction().equals("ACTION_DATA_AVAILABLE_SPOVAN_PILOT")) {
				final byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
				if (data != null && data.length > 0) {
					boolean bReceiveFinished = false;

					// The header byte is formatted as two hex digits and turned into a binary
					// string; its first two characters give the packet kind, characters 3 to 7
					// give the sequence number, and character 2 is not used.
					final String head = MelridorUtils.hexToBinary(String.format("%02X", data[0]));
					String isFirst = head.substring(0, 2);
					String referenceNumber = head.substring(3, 8);

					// A single packet holds a whole message, so it replaces the buffer and
					// completes at once without touching bStart or reference.
					if (isFirst.equals("00")) { // 單封命令
						StringBuilder value = new StringBuilder();
						for (int i = 1; i < data.length; i++) {
							value.append(String.format("%02X ", data[i]));
						}
						bReceiveFinished = true;
						DeviceConnector.this.data = value;
					} else if (isFirst.equals("01")) { // 分封命令起始封包
						bStart = true;
						// A start packet resets the buffer and records its sequence number, e.g.
						// header 0x41 (01000001) is a start packet with number 1.
						reference = Integer.parseInt(referenceNumber, 2);

						StringBuilder value = new StringBuilder();
						for (int i = 1; i < data.length; i++) {
							value.append(String.format("%02X ", data[i]));
						}
						DeviceConnector.this.data = value;
					} else if (isFirst.equals("11")) { // 分封命令中間封包
						// A middle packet is accepted only if its number is one more than the
						// last, or 0 after 31; e.g. after start 0x41, header 0xC2 (11000010,
						// number 2) appends. Out-of-order packets are skipped without ending the
						// message.
						if (bStart) {
							int refNumTemp = Integer.parseInt(referenceNumber, 2);
							if (refNumTemp - reference == 1
									|| (reference == 31 && refNumTemp == 00)) {
								reference = refNumTemp;

								for (int i = 1; i < data.length; i++) {
									DeviceConnector.this.data.append(String.format("%02X ", data[i]));
								}
							}
						}
					} else if (isFirst.equals("10")) { // 分封命令結束封包
						// An end packet follows the same sequence rule, e.g. 0x83 (10000011,
						// number 3) after number 2, then marks the message complete and clears
						// bStart.
						if (bStart) {
							int refNumTemp = Integer.parseInt(referenceNumber, 2);
							if (refNumTemp - reference == 1
									|| (reference == 31 && refNumTemp == 00)) {
								reference = refNumTemp;

								for (int i = 1; i < data.length; i++) {
									DeviceConnector.this.data.append(String.format("%02X ", data[i]));
								}
								bReceiveFinished = true;
								bStart = false;
							}
						}
					}
					// Runs only when a single packet or an accepted end packet has completed a
					// non-empty buffer.
					if (bReceiveFinished && DeviceConnector.this.data != null
							&& DeviceConnector.this.data.length() > 0) {
						// The spaced hex text is joined, read as one base-16 number and converted
						// back to bytes, so a message beginning 0E yields 14 in value[0].
						byte[] value = new BigInteger(DeviceConnector.this.data.toString().replace(" ", ""), 16).toByteArray();

						switch (value[0] & 0xFF) {
							case 14:
								// Type 14 is the acknowledgement only when more than four bytes
								// are present and the third byte is 1.
								if (value.length > 4) {
									final byte isEnd = value[2];
									if ((isEnd & 0xFF) == 1) {
										timeoutHandler.removeCallbacks(connectTimeoutTask);
										connectionListener.onSuccess();
									}
								}
								break;
						}
					}
				}
			} else if (intent.getAction().equals("ACTION_DATA_AVAILABLE_790")) {
				timeoutHandler.removeCallbacks(connectTimeoutTask);
				connectionListener.onSuccess();
			}
		}
	};

	/**
	 * Each model's filter lists its disconnect, service-discovery failure, data, battery and RSSI
	 * actions; the receivers act only on the data actions and let the rest pass without effect.
	 */
	private static IntentFilter careFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_CARE");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE");
		intentFilter.addAction("ACTION_BATTERY_DATA_CARE");
		intentFilter.addAction("ACTION_GET_RSSI_CARE");
		return intentFilter;
	}

	private static IntentFilter careXFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_CARE_X");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X");
		intentFilter.addAction("ACTION_BATTERY_DATA_CARE_X");
		intentFilter.addAction("ACTION_GET_RSSI_CARE_X");
		return intentFilter;
	}

	private static IntentFilter careXHrFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_CARE_X_HR");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X_HR");
		intentFilter.addAction("ACTION_BATTERY_DATA_CARE_X_HR");
		intentFilter.addAction("ACTION_GET_RSSI_CARE_X_HR");
		return intentFilter;
	}

	private static IntentFilter careOneFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_CARE_ONE");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_ONE");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_ONE");
		intentFilter.addAction("ACTION_BATTERY_DATA_CARE_ONE");
		intentFilter.addAction("ACTION_GET_RSSI_CARE_ONE");
		return intentFilter;
	}

	/**
	 * Used only with connectStateReceiver for the Care 2 HR band.
	 */
	private static IntentFilter connectStateFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DEVICE_STATE_CONNECT");
		intentFilter.addAction("ACTION_BLE_TASK_SUCCESS");
		return intentFilter;
	}

	private static IntentFilter watch820iFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_820I");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_820i");
		intentFilter.addAction("ACTION_BATTERY_DATA_820i");
		intentFilter.addAction("ACTION_GET_RSSI_820I");
		return intentFilter;
	}

	private static IntentFilter watch820iNotifyFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_820I_SUPPORT_NOTIFICATION");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I_SUPPORT_NOTIFICATION");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_820i_SUPPORT_NOTIFICATION");
		intentFilter.addAction("ACTION_BATTERY_DATA_820i_SUPPORT_NOTIFICATION");
		intentFilter.addAction("ACTION_GET_RSSI_820I_SUPPORT_NOTIFICATION");
		return intentFilter;
	}

	private static IntentFilter xProFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_X_PRO");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_X_PRO");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_X_PRO");
		intentFilter.addAction("ACTION_BATTERY_DATA_X_PRO");
		intentFilter.addAction("ACTION_GET_RSSI_X_PRO");
		return intentFilter;
	}

	private static IntentFilter watch110iFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_110I");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_110i");
		intentFilter.addAction("ACTION_BATTERY_DATA_110i");
		intentFilter.addAction("ACTION_GET_RSSI_110I");
		return intentFilter;
	}

	private static IntentFilter watch110iPlusFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_110I_PLUS");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_110I_PLUS");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_110I_PLUS");
		intentFilter.addAction("ACTION_BATTERY_DATA_110I_PLUS");
		intentFilter.addAction("ACTION_GET_RSSI_110I_PLUS");
		return intentFilter;
	}

	private static IntentFilter careWatchFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_CARE_WATCH");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_WATCH");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_WATCH");
		intentFilter.addAction("ACTION_BATTERY_DATA_CARE_WATCH");
		intentFilter.addAction("ACTION_GET_RSSI_CARE_WATCH");
		return intentFilter;
	}

	private static IntentFilter watch790Filter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_790");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_790");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_790");
		intentFilter.addAction("ACTION_BATTERY_DATA_790");
		intentFilter.addAction("ACTION_GET_RSSI_790");
		return intentFilter;
	}

	private static IntentFilter spovanPilotFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_SPOVAN_PILOT");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_SPOVAN_PILOT");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_SPOVAN_PILOT");
		intentFilter.addAction("ACTION_BATTERY_DATA_SPOVAN_PILOT");
		intentFilter.addAction("ACTION_GET_RSSI_SPOVAN_PILOT");
		return intentFilter;
	}

	/**
	 * From API 33 (TIRAMISU) the receiver is registered as not exported, so other apps' broadcasts
	 * are not delivered to it; earlier releases use the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Returns false only when mContext is null, in which case nothing is registered.
	 */
	private boolean registerReceivers() {
		boolean bValue = true;
		// Unregistering all three receivers first keeps a repeated connect from registering the
		// same receiver twice.
		unregisterReceivers();
		if (mContext != null) {
			// One receiver is registered per model: the Care profiles share careDataReceiver, the
			// watches share watchDataReceiver, and the Care 2 HR band uses connectStateReceiver;
			// models without a case get none.
			switch (deviceType) {
				case MelriDorCare:
					registerAppReceiver(careDataReceiver, careFilter());
					break;
				case MelriDorCareX:
					registerAppReceiver(careDataReceiver, careXFilter());
					break;
				case MelriDorCareXHR:
					registerAppReceiver(careDataReceiver, careXHrFilter());
					break;
				case MelriDorCareOne:
					registerAppReceiver(careDataReceiver, careOneFilter());
					break;
				case GoWatch820iSupportNotification:
					registerAppReceiver(watchDataReceiver, watch820iNotifyFilter());
					break;
				case GoWatchXPRO:
					registerAppReceiver(watchDataReceiver, xProFilter());
					break;
				case GoWatch110i:
					registerAppReceiver(watchDataReceiver, watch110iFilter());
					break;
				case GoWatch110iPlus:
					registerAppReceiver(watchDataReceiver, watch110iPlusFilter());
					break;
				case CareWatch:
					registerAppReceiver(watchDataReceiver, careWatchFilter());
					break;
				case SpovanPilot:
					registerAppReceiver(watchDataReceiver, spovanPilotFilter());
					break;
				case MelriDorCare2HR:
					registerAppReceiver(connectStateReceiver, connectStateFilter());
					break;
				case GoWatch820i:
					registerAppReceiver(watchDataReceiver, watch820iFilter());
					break;
				case GoWatch790:
					registerAppReceiver(watchDataReceiver, watch790Filter());
					break;
				default:
					break;
			}
		} else {
			bValue = false;
		}
		return bValue;
	}

	/**
	 * Unregisters all receivers of this connector.
	 */
	public void unregisterReceivers() {
		// Called at the start of every registerReceivers, including the first when nothing has
		// been registered yet; neither success nor timeout calls it, so the owner of this
		// connector calls it when finished.
		MelridorUtils.unregisterReceiverSafely(mContext, careDataReceiver);
		MelridorUtils.unregisterReceiverSafely(mContext, connectStateReceiver);
		MelridorUtils.unregisterReceiverSafely(mContext, watchDataReceiver);
	}

	/**
	 * Checks if the device is currently connected.
	 *
	 * @return True if connected
	 */
	public boolean isDeviceConnected() {
		// Unlike connect, this also answers for MelriDorFit and MelriDorFitPlus; any other model
		// without a case reports false.
		boolean bValue = false;
		switch (deviceType) {
			case MelriDorCare:
				bValue = MelridorCarePreset.melridorCareConfig.isConnected();
				break;
			case MelriDorCareX:
				bValue = CareXProfiles.profile.isConnected();
				break;
			case MelriDorCareXHR:
				bValue = CareXHrProfiles.profile.isConnected();
				break;
			case MelriDorCareOne:
				bValue = CareOneProfiles.profile.isConnected();
				break;
			case GoWatch820iSupportNotification:
				bValue = Watch820iNotifyDeviceConfig.info.isConnected();
				break;
			case GoWatchXPRO:
				bValue = WatchXProDeviceConfig.info.isConnected();
				break;
			case GoWatch110i:
				bValue = Watch110iDeviceConfig.info.isConnected();
				break;
			case GoWatch110iPlus:
				bValue = Watch110iPlusDeviceConfig.info.isConnected();
				break;
			case CareWatch:
				bValue = CareWatchPreset.careWatchConfig.isConnected();
				break;
			case SpovanPilot:
				bValue = SpovanPilotDeviceConfig.info.isConnected();
				break;
			case MelriDorFit:
				bValue = FitDeviceConfig.info.isConnected();
				break;
			case MelriDorFitPlus:
				bValue = FitPlusDeviceConfig.info.isConnected();
				break;
			case MelriDorCare2HR:
				bValue = Care2HrBandManager.isConnected();
				break;
			case GoWatch820i:
				bValue = Watch820iDeviceConfig.info.isConnected();
				break;
			case GoWatch790:
				bValue = Watch790DeviceConfig.info.isConnected();
				break;
			default:
				break;
		}
		return bValue;
	}

	/**
	 * Reads the stored value of the connected Care device from the DB.
	 *
	 * @return Stored value, or 0 if unavailable
	 */
	public int getMeasuredValue() {
		// Only the five Care models are handled, and only while connected; every other case
		// returns 0.
		int intValue = 0;
		switch (deviceType) {
			case MelriDorCare:
			case MelriDorCareX:
			case MelriDorCareXHR:
			case MelriDorCareOne:
			case MelriDorCare2HR:
				if (isDeviceConnected()) {
					// The value is the record's last battery info parsed as an int; a missing
					// record, a non-numeric string or any other exception leaves 0.
					DeviceRecord deviceRecord = MelridorUtils.getDatabase(mContext).getDeviceInfo(MelridorUtils.getDeviceTypeName(deviceType));
					if (deviceRecord != null) {
						try {
							intValue = Integer.valueOf(deviceRecord.getLastBatteryInfo());
						} catch (Exception e) {
						}
					}
				}
				break;
			default:
				break;
		}
		return intValue;
	}

	/**
	 * Releases the specified device and clears its contexts.
	 *
	 * @param deviceModel Target device model
	 * @param resetListener Completion callback
	 */
	public void resetDevice(final DeviceModel deviceModel, final BleCallbacks.CompletionCallback resetListener) {
		// Acts on the model passed in, not on deviceType, so any instance can release any model's
		// shared object; a later setupDevice for that model initialises it again when getContext()
		// then returns null.
		switch (deviceModel) {
			case MelriDorCare:
				// uninit runs before both contexts are cleared, and the same order repeats in the
				// branches below.
				MelridorCarePreset.melridorCareConfig.uninit();
				MelridorCarePreset.melridorCareConfig.setAppContext(null);
				MelridorCarePreset.melridorCareConfig.setServiceContext(null);
				break;
			case MelriDorCareX:
				CareXProfiles.profile.uninit();
				CareXProfiles.profile.setAppContext(null);
				CareXProfiles.profile.setServiceContext(null);
				break;
			case MelriDorCareXHR:
				CareXHrProfiles.profile.uninit();
				CareXHrProfiles.profile.setAppContext(null);
				CareXHrProfiles.profile.setServiceContext(null);
				break;
			case MelriDorCareOne:
				CareOneProfiles.profile.uninit();
				CareOneProfiles.profile.setAppContext(null);
				CareOneProfiles.profile.setServiceContext(null);
				break;
			case GoWatch820iSupportNotification:
				Watch820iNotifyDeviceConfig.info.uninit();
				Watch820iNotifyDeviceConfig.info.setAppContext(null);
				Watch820iNotifyDeviceConfig.info.setServiceContext(null);
				break;
			case GoWatchXPRO:
				WatchXProDeviceConfig.info.uninit();
				WatchXProDeviceConfig.info.setAppContext(null);
				WatchXProDeviceConfig.info.setServiceContext(null);
				break;
			case GoWatch110i:
				Watch110iDeviceConfig.info.uninit();
				Watch110iDeviceConfig.info.setAppContext(null);
				Watch110iDeviceConfig.info.setServiceContext(null);
				break;
			case GoWatch110iPlus:
				Watch110iPlusDeviceConfig.info.uninit();
				Watch110iPlusDeviceConfig.info.setAppContext(null);
				Watch110iPlusDeviceConfig.info.setServiceContext(null);
				break;
			case CareWatch:
				CareWatchPreset.careWatchConfig.uninit();
				CareWatchPreset.careWatchConfig.setAppContext(null);
				CareWatchPreset.careWatchConfig.setServiceContext(null);
				break;
			case SpovanPilot:
				SpovanPilotDeviceConfig.info.uninit();
				SpovanPilotDeviceConfig.info.setAppContext(null);
				SpovanPilotDeviceConfig.info.setServiceContext(null);
				break;
			case MelriDorFit:
				FitDeviceConfig.info.uninit();
				FitDeviceConfig.info.setAppContext(null);
				FitDeviceConfig.info.setServiceContext(null);
				break;
			case MelriDorFitPlus:
				FitPlusDeviceConfig.info.uninit();
				FitPlusDeviceConfig.info.setAppContext(null);
				FitPlusDeviceConfig.info.setServiceContext(null);
				break;
			case MelriDorCare2HR:
				// resetListener is handed to the band manager here, which is why the check after
				// the switch excludes this model.
				Care2HrBandManager.disconnectBindDevice(resetListener);
				break;
			case GoWatch820i:
				Watch820iDeviceConfig.info.uninit();
				Watch820iDeviceConfig.info.setAppContext(null);
				Watch820iDeviceConfig.info.setServiceContext(null);
				break;
			case GoWatch790:
				Watch790DeviceConfig.info.uninit();
				Watch790DeviceConfig.info.setAppContext(null);
				Watch790DeviceConfig.info.setServiceContext(null);
				break;
			default:
				break;
		}
		// The Care 2 HR's manager calls back once the band is unbound; the others are released here.
		if (deviceModel != DeviceModel.MelriDorCare2HR && resetListener != null)
			resetListener.complete();
	}

}
