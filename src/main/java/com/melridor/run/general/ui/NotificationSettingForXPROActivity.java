package com.melridor.run.general.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melridor.run.general.R;
import com.melridor.run.general.a.ActivityRepository;
import com.melridor.run.general.b.DeviceRecord;
import com.melridor.run.general.ui.a.ProgressHelper;
import com.melridor.run.general.ui.customized.NotificationListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that shows the XPRO notification switches and the per-app notification list. The phone
 * and SMS switches are kept both in the device record's settings JSON and in shared preferences;
 * the JSON is the source the toggles read.
 */
public class NotificationSettingForXPROActivity extends Activity {

	SharedPreferences prefs;
	DeviceRecord xproDevice = null;
	private ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	private ListView listView = null;
	List<PackageItem> appList;
	NotificationListAdapter listAdapter = null;
	ProgressHelper stateHelper = new ProgressHelper(this);
	boolean isDirty = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notificationsetting);
		// Multi-process mode lets another process that opens the same preferences file see these
		// switch values.
		prefs = getSharedPreferences("Seletc_XPRO_Setting", Context.MODE_MULTI_PROCESS);
		isDirty = false;

		listView = (ListView) findViewById(R.id.lv_notification_item);
		listAdapter = new NotificationListAdapter(this, listData);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new NotificationItemClickListener2(this));

		// keep the first XPRO record, delete any duplicates
		List<DeviceRecord> records = ActivityRepository.DeviceStore.getDevices();
		// Records are scanned in store order, so "first" is whichever XPRO the store returns
		// first; later ones are deleted while iterating the list returned earlier.
		for (DeviceRecord record : records) {
			if (record.getType().equals("GoWatchXPRO")) {
				if (xproDevice == null) {
					xproDevice = record;
				} else {
					ActivityRepository.DeviceStore.deleteDevice(record.getDeviceKey());
				}
			}
		}

		JSONObject json;
			try {
				// Copies the stored JSON switches into preferences so the views below show the
				// device's values; a missing key counts as on (true).
				json = new JSONObject(xproDevice.getSettings());
				prefs.edit().putBoolean("Notification_Phone", json.optBoolean("switchIncomingEvent", true)) .commit();
				prefs.edit().putBoolean("Notification_SMS", json.optBoolean("switchSMS", true)) .commit();
			} catch (JSONException e) {
			}
		ImageView switchPhone = (ImageView) findViewById(R.id.tb_setPhone);
		switchPhone.setSelected(prefs.getBoolean("Notification_Phone", true));
		ImageView switchSMS = (ImageView) findViewById(R.id.tb_setSMS);
		switchSMS.setSelected(prefs.getBoolean("Notification_SMS", true));
		// The progress indicator stays up until the background load started on the next line
		// finishes.
		stateHelper.show(false);
		new Thread(new SettingsLoadTask(this)).start();
	}

	/**
	 * Rebuilds the rows from appList; each app is enabled only if a preference keyed by its
	 * package name is true, so unknown apps start off. The adapter is refreshed on the UI thread,
	 * so this may be called from a worker thread.
	 */
	final void refreshList() {
		listData.clear();
		for (PackageItem pi : appList) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("packagename", pi.packageName);
			data.put("isEnable", prefs.getBoolean(pi.packageName, false));
			listData.add(data);
		}
		this.runOnUiThread(new AdapterRefreshTask(this));
	}

	/**
	 * Returns "(unknown)" when the package is not installed.
	 */
	final String getAppLabel(String packageName) {
		String appLabel = "(unknown)";
		PackageManager packageManager = getApplicationContext().getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (ai != null) {
			appLabel = (String) packageManager.getApplicationLabel(ai);
		}
		return appLabel;
	}

	/**
	 * Flips the stored incoming-event flag and writes it to the device store, preferences and the
	 * view, in that order; all three get the negation of the value read from JSON, not of the view
	 * state.
	 */
	public void onPhoneClicked(View v) {
		try {
			JSONObject json = new JSONObject(xproDevice.getSettings());
			boolean isSwitchIncomingEvent = json.optBoolean("switchIncomingEvent", true);
			
			if (isSwitchIncomingEvent == false) {
				json.put("switchIncomingEvent", true);
			} else {
				json.put("switchIncomingEvent", false);
			}

			xproDevice.setSettings(json.toString());
			ActivityRepository.DeviceStore.saveDevice(xproDevice, xproDevice.getDeviceKey());
			prefs.edit().putBoolean("Notification_Phone", !isSwitchIncomingEvent).commit();
			ImageView switchPhone = (ImageView) findViewById(R.id.tb_setPhone);
			switchPhone.setSelected(!isSwitchIncomingEvent);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as the phone switch, for the SMS flag.
	 */
	public void onSMSClicked(View v) {
		try {
			JSONObject json = new JSONObject(xproDevice.getSettings());
			boolean isSwitchSMS = json.optBoolean("switchSMS", true);
			if (isSwitchSMS == false) {
				json.put("switchSMS", true);
			} else {
				json.put("switchSMS", false);
			}

			xproDevice.setSettings(json.toString());
			ActivityRepository.DeviceStore.saveDevice(xproDevice, xproDevice.getDeviceKey());
			prefs.edit().putBoolean("Notification_SMS", !isSwitchSMS).commit();
			ImageView switchSMS = (ImageView) findViewById(R.id.tb_setSMS);
			switchSMS.setSelected(!isSwitchSMS);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onBackClicked(View v) {
		onBackPressed();
	}
}
