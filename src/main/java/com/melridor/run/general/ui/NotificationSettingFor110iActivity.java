/*
 * Settings screen for which notifications one watch model receives: incoming calls, SMS and a
 * per-app list. The call and SMS switches live in the watch record's JSON info and are mirrored
 * into the shared preferences, while each app's choice sits in the same preferences under its
 * package name. onCreate settles on one record, then LoadNotificationsTask gathers the launchable
 * apps on a worker thread and refreshList builds the rows before handing them to the UI thread,
 * where RefreshListTask redraws the list and hides the progress.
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
import com.melridor.run.general.ui.customized.NotificationListAdapter;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingFor110iActivity  extends Activity{

	/**
	 * The first matching watch record found; any others are deleted in onCreate.
	 */
	DeviceRecord watchDevice = null;
	/**
	 * Holds Notification_Phone, Notification_SMS and one boolean per package name.
	 */
	SharedPreferences prefs;
	/**
	 * Rows backing the adapter, each with packagename and isEnable; changed only on the UI thread.
	 */
	private ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	private ListView listView = null;
	NotificationListAdapter listAdapter = null;
	List<NotificationItem> notificationItems;

	ProgressHelper progressHelper = new ProgressHelper(this);
	boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notificationsetting);
		
		prefs = getSharedPreferences("Seletc_110i_Setting", Context.MODE_MULTI_PROCESS);
		
		isLoading = false;
		listView = (ListView) findViewById(R.id.lv_notification_item);
		listAdapter = new NotificationListAdapter(this, listData);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new NotificationItemClickListener(this));


		// keep the first 110i record and remove any duplicates
		for (DeviceRecord dr : ActivityRepository.DeviceStore.getDeviceInfos()) {
			// Only the first record of this model is kept; later ones are deleted by MAC address.
			if (dr.getModel().equals("GoWatch110i")) {
				if (watchDevice == null) {
					watchDevice = dr;
				} else {
					ActivityRepository.DeviceStore.deleteDeviceInfoByMac(dr.getMacAddress());
				}
			}
		}

		// Copies the watch's switches into the preferences, an absent key counting as on; if the
		// info is not valid JSON the stored values stay.
		try {
			JSONObject jo = new JSONObject(watchDevice.getInfo());
			prefs.edit().putBoolean("Notification_Phone", jo.optBoolean("switchIncomingEvent",true)).commit();
			prefs.edit().putBoolean("Notification_SMS", jo.optBoolean("switchSMS",true)).commit();
		} catch (JSONException emm) {
		}

		((ImageView) findViewById(R.id.tb_setPhone)).setSelected( prefs.getBoolean("Notification_Phone", true));
		((ImageView) findViewById(R.id.tb_setSMS)).setSelected( prefs.getBoolean("Notification_SMS", true));

		//load notification setting
		progressHelper.show(false);

		new Thread(new LoadNotificationsTask(this
		)).start();
	}

	
	/**
	 * Meant to be run off the UI thread; it builds the rows from preferences, and each app
	 * defaults to disabled, then posts the rows and the adapter refresh to the UI thread.
	 */
	final void refreshList (){
		// Rows go into a separate list so listData is only replaced on the UI thread. An app with
		// no stored choice shows as off.
		final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (NotificationItem item : notificationItems) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("packagename", item.packageName);
			map.put("isEnable",
					prefs.getBoolean(
							item.packageName,
							false));

			rows.add(map);
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listData.clear();
				listData.addAll(rows);
				new RefreshListTask(NotificationSettingFor110iActivity.this).run();
			}
		});
		
	}
	
	/**
	 * Returns the label the package manager gives the package, or (unknown) when no such package
	 * is installed.
	 */
	final String getAppLabel(String string) {
		final PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai = null;


		try {
			ai = pm.getApplicationInfo( string, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		final String applicationName = (ai != null ? pm.getApplicationLabel(ai) : "(unknown)").toString();

		return applicationName;
	}

	/**
	 * Flips switchIncomingEvent, an absent key read as on: the first tap stores false in the
	 * record, the preferences and the icon's selected state. Invalid JSON leaves all three
	 * unchanged.
	 */
	public void onPhoneClicked(View view){
		try {
			JSONObject jo = new JSONObject(watchDevice.getInfo());
			boolean phoneEnable = jo.optBoolean("switchIncomingEvent",true);
			if (!phoneEnable)
				jo.put("switchIncomingEvent",true);
			else
				jo.put("switchIncomingEvent",false);
			
			watchDevice.setDetails(jo.toString());
			ActivityRepository.DeviceStore.saveDeviceInfo(watchDevice, watchDevice.getMacAddress());
			prefs.edit().putBoolean("Notification_Phone", !phoneEnable).commit();
			((ImageView) findViewById(R.id.tb_setPhone)).setSelected( !phoneEnable);
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

	}
	/**
	 * Same flip for switchSMS, kept in step across the record, the preferences and the icon.
	 */
	public void onSMSClicked(View view) {
		try {
			JSONObject jo = new JSONObject(watchDevice.getInfo());
			boolean phoneEnable = jo.optBoolean("switchSMS",true);
			if(!phoneEnable) 
				jo.put("switchSMS",true);
			else
				jo.put("switchSMS",false);
			
			watchDevice.setDetails(jo.toString());
			ActivityRepository.DeviceStore.saveDeviceInfo(watchDevice, watchDevice.getMacAddress());
			prefs.edit().putBoolean("Notification_SMS", !phoneEnable).commit();
			((ImageView) findViewById(R.id.tb_setSMS)).setSelected( !phoneEnable);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void onBackClicked(View view) {
		
		onBackPressed();
		
	}
	

	/** An app whose notifications may go to the watch. */
	static class NotificationItem {
		String packageName;

		NotificationItem(String packageName) {
			this.packageName = packageName;
		}
	}

	/** A tap on an app row flips whether its notifications go to the watch. */
	static class NotificationItemClickListener implements AdapterView.OnItemClickListener {
		private final NotificationSettingFor110iActivity activity;

		NotificationItemClickListener(NotificationSettingFor110iActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> row = activity.listData.get(position);
			// Flips the row's state and commits it under its package name before redrawing.
			boolean enable = !(Boolean) row.get("isEnable");
			activity.prefs.edit().putBoolean((String) row.get("packagename"), enable).commit();
			row.put("isEnable", enable);
			activity.listAdapter.notifyDataSetChanged();
		}
	}

	/** Off the UI thread: the phone's launchable apps (not this one), by label, then the rows. */
	static class LoadNotificationsTask implements Runnable {
		private final NotificationSettingFor110iActivity activity;

		LoadNotificationsTask(NotificationSettingFor110iActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			PackageManager pm = activity.getPackageManager();
			List<NotificationItem> items = new ArrayList<NotificationItem>();
			// Keeps only apps that have a launch intent, leaving out this app.
			for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
				if (!ai.packageName.equals(activity.getPackageName()) && pm.getLaunchIntentForPackage(ai.packageName) != null) {
					items.add(new NotificationItem(ai.packageName));
				}
			}
			// Sorted case-insensitively by label; each comparison looks up both labels again.
			Collections.sort(items, new Comparator<NotificationItem>() {
				@Override
				public int compare(NotificationItem a, NotificationItem b) {
					return activity.getAppLabel(a.packageName).compareToIgnoreCase(activity.getAppLabel(b.packageName));
				}
			});
			activity.notificationItems = items;
			// refreshList runs on this worker thread and posts its rows to the UI thread.
			activity.refreshList();
		}
	}

	/** On the UI thread: shows the rebuilt rows. */
	static class RefreshListTask implements Runnable {
		private final NotificationSettingFor110iActivity activity;

		RefreshListTask(NotificationSettingFor110iActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.listAdapter.notifyDataSetChanged();
			activity.progressHelper.hide();
		}
	}
}
