/*
 * Shows which notifications reach the XPRO watch: two switches for calls and SMS, and one row per
 * launchable app. onCreate keeps a single watch record, copies its call and SMS flags from the
 * record's JSON into shared preferences, and starts SettingsLoadTask on a background thread. That
 * task sorts the apps by label and calls refreshList, which builds rows from per-package
 * preference flags and hands them to the UI thread, where AdapterRefreshTask redraws the list and
 * hides the progress indicator. The phone and SMS handlers write the flipped flag to both the
 * device record and the preferences, while app rows live only in the preferences, keyed by package
 * name.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.ui.helper.ProgressHelper;
import com.melridor.run.general.ui.customized.NotificationListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingForXPROActivity extends Activity {

	/**
	 * Holds Notification_Phone, Notification_SMS and one boolean per package name.
	 */
	SharedPreferences prefs;
	DeviceRecord xproDevice = null;
	/**
	 * The adapter holds this same list, so it is only ever cleared and refilled on the UI thread
	 * and never reassigned.
	 */
	private ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	private ListView listView = null;
	/**
	 * Set by SettingsLoadTask on its background thread before it calls refreshList, which iterates
	 * it; null until then.
	 */
	List<PackageItem> appList;
	NotificationListAdapter listAdapter = null;
	ProgressHelper stateHelper = new ProgressHelper(this);
	boolean isDirty = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notificationsetting);
		// Opened with the multi-process flag, which asks Android to reload the file when another
		// process has changed it.
		prefs = getSharedPreferences("Seletc_XPRO_Setting", Context.MODE_MULTI_PROCESS);
		isDirty = false;

		listView = (ListView) findViewById(R.id.lv_notification_item);
		listAdapter = new NotificationListAdapter(this, listData);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new NotificationItemClickListener2(this));

		// keep the first XPRO record, delete any duplicates
		List<DeviceRecord> records = ActivityRepository.DeviceStore.getDeviceInfos();
		// Only the first matching record in the order getDeviceInfos returns is kept; with three
		// matches, the second and third are deleted by MAC address.
		for (DeviceRecord record : records) {
			if (record.getModel().equals("GoWatchXPRO")) {
				if (xproDevice == null) {
					xproDevice = record;
				} else {
					ActivityRepository.DeviceStore.deleteDeviceInfoByMac(record.getMacAddress());
				}
			}
		}

		JSONObject json;
			try {
				// Missing keys default to true, so a record without switchIncomingEvent or
				// switchSMS turns both switches on; info that is not valid JSON leaves the
				// preferences as they were.
				json = new JSONObject(xproDevice.getInfo());
				prefs.edit().putBoolean("Notification_Phone", json.optBoolean("switchIncomingEvent", true)) .commit();
				prefs.edit().putBoolean("Notification_SMS", json.optBoolean("switchSMS", true)) .commit();
			} catch (JSONException e) {
			}
		ImageView switchPhone = (ImageView) findViewById(R.id.tb_setPhone);
		// The switch images show their on state through the selected flag.
		switchPhone.setSelected(prefs.getBoolean("Notification_Phone", true));
		ImageView switchSMS = (ImageView) findViewById(R.id.tb_setSMS);
		switchSMS.setSelected(prefs.getBoolean("Notification_SMS", true));
		// The progress indicator stays up until AdapterRefreshTask hides it after the app list has
		// loaded.
		stateHelper.show(false);
		new Thread(new SettingsLoadTask(this)).start();
	}

	final void refreshList() {
		// Rows go into a new list on the calling thread and are swapped into listData in one
		// UI-thread run, so the adapter sees no half-built list.
		final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (PackageItem pi : appList) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("packagename", pi.packageName);
			// A package that has never been toggled reads as false, so every app starts switched
			// off.
			data.put("isEnable", prefs.getBoolean(pi.packageName, false));
			rows.add(data);
		}
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listData.clear();
				listData.addAll(rows);
				// Called directly rather than posted, because this code is already on the UI
				// thread.
				new AdapterRefreshTask(NotificationSettingForXPROActivity.this).run();
			}
		});
	}

	final String getAppLabel(String packageName) {
		// A package the PackageManager cannot find gets this label, which is then sorted like any
		// other.
		String appLabel = "(unknown)";
		PackageManager packageManager = getApplicationContext().getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (ai != null) {
			appLabel = packageManager.getApplicationLabel(ai).toString();
		}
		return appLabel;
	}

	/**
	 * The record's JSON, not the preference or the image, supplies the current value: with
	 * switchIncomingEvent absent it counts as true, so a tap stores false in the record, saves it
	 * under its MAC, and then mirrors false into the preference and the switch.
	 */
	public void onPhoneClicked(View v) {
		try {
			JSONObject json = new JSONObject(xproDevice.getInfo());
			boolean isSwitchIncomingEvent = json.optBoolean("switchIncomingEvent", true);
			
			if (isSwitchIncomingEvent == false) {
				json.put("switchIncomingEvent", true);
			} else {
				json.put("switchIncomingEvent", false);
			}

			xproDevice.setDetails(json.toString());
			ActivityRepository.DeviceStore.saveDeviceInfo(xproDevice, xproDevice.getMacAddress());
			prefs.edit().putBoolean("Notification_Phone", !isSwitchIncomingEvent).commit();
			ImageView switchPhone = (ImageView) findViewById(R.id.tb_setPhone);
			switchPhone.setSelected(!isSwitchIncomingEvent);

		} catch (JSONException e) {
			// On a JSON failure the record, the preference and the switch are all left unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as onPhoneClicked, using the switchSMS key and the Notification_SMS preference.
	 */
	public void onSMSClicked(View v) {
		try {
			JSONObject json = new JSONObject(xproDevice.getInfo());
			boolean isSwitchSMS = json.optBoolean("switchSMS", true);
			if (isSwitchSMS == false) {
				json.put("switchSMS", true);
			} else {
				json.put("switchSMS", false);
			}

			xproDevice.setDetails(json.toString());
			ActivityRepository.DeviceStore.saveDeviceInfo(xproDevice, xproDevice.getMacAddress());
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

	/** An app whose notifications may go to the watch. */
	static class PackageItem {
		String packageName;

		PackageItem(String packageName) {
			this.packageName = packageName;
		}
	}

	/** A tap on an app row flips whether its notifications go to the watch. */
	static class NotificationItemClickListener2 implements AdapterView.OnItemClickListener {
		private final NotificationSettingForXPROActivity activity;

		NotificationItemClickListener2(NotificationSettingForXPROActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes listData directly; this matches the adapter's rows because both
			// share the list.
			HashMap<String, Object> row = activity.listData.get(position);
			// The stored flag is flipped in place. For example, a row at false writes true under
			// its package name, and the row and the view update without a reload.
			boolean enable = !(Boolean) row.get("isEnable");
			activity.prefs.edit().putBoolean((String) row.get("packagename"), enable).commit();
			row.put("isEnable", enable);
			activity.listAdapter.notifyDataSetChanged();
		}
	}

	/** Off the UI thread: the phone's launchable apps (not this one), by label, then the rows. */
	static class SettingsLoadTask implements Runnable {
		private final NotificationSettingForXPROActivity activity;

		SettingsLoadTask(NotificationSettingForXPROActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Keeps only packages that have a launch intent, and skips this app itself.
			PackageManager pm = activity.getPackageManager();
			List<PackageItem> items = new ArrayList<PackageItem>();
			for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
				if (!ai.packageName.equals(activity.getPackageName()) && pm.getLaunchIntentForPackage(ai.packageName) != null) {
					items.add(new PackageItem(ai.packageName));
				}
			}
			// Each comparison queries the PackageManager for both labels and ignores case, so
			// "camera" sorts before "Maps".
			Collections.sort(items, new Comparator<PackageItem>() {
				@Override
				public int compare(PackageItem a, PackageItem b) {
					return activity.getAppLabel(a.packageName).compareToIgnoreCase(activity.getAppLabel(b.packageName));
				}
			});
			// Must be assigned before refreshList runs, because refreshList iterates it.
			activity.appList = items;
			activity.refreshList();
		}
	}

	/** On the UI thread: shows the rebuilt rows. */
	static class AdapterRefreshTask implements Runnable {
		private final NotificationSettingForXPROActivity activity;

		AdapterRefreshTask(NotificationSettingForXPROActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.listAdapter.notifyDataSetChanged();
			activity.stateHelper.hide();
		}
	}
}
