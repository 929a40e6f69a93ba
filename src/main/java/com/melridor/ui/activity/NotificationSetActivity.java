/*
 * Shows a checklist of notification sources for a connected device and saves each toggle to a
 * per-device SharedPreferences file. loadPackages builds the rows on a worker thread. Row 0 is the
 * notification-access entry, and Phone, SMS and launchable installed apps sorted by label follow
 * only when the notification listener is enabled. Rows and their check states live in packages and
 * checkedStates, both indexed by list position and replaced together on the UI thread. Coming back
 * from the access settings screen rebuilds the whole list.
 */
package com.melridor.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.sync.NotificationListenerHelper;
import com.melridor.run.general.R;
import com.melridor.ui.util.Loading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class NotificationSetActivity extends BaseTitleActivity {
	private NotificationAdapter adapter;
	private List<PackageInfo> packages;
	/**
	 * Request code for the notification access settings screen; onActivityResult matches on it to
	 * rebuild the list.
	 */
	private final int notificationRequestCode = 9487;
	/**
	 * Check state per list position; positions with no entry read as false in getView.
	 */
	private final SparseBooleanArray checkedStates = new SparseBooleanArray();
	/**
	 * Set from the "DeviceName" intent extra; it picks the preferences file and decides whether
	 * the SMS and app rows are added.
	 */
	private String deviceName = "";
	/**
	 * Assigned only in restoreCheckStates; row clicks write one boolean per key into it.
	 */
	private SharedPreferences preferences;
	/**
	 * Size applied to every row icon except row 0; onCreate replaces it with the launcher icon's
	 * intrinsic size, or 96 when that drawable is null.
	 */
	private int iconHeight = 32;
	private int iconWidth = 32;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_set);
		deviceName = getIntent().getStringExtra("DeviceName");
		// The launcher icon is read here only to size the list icons; API 21 and later use
		// Context.getDrawable, older releases the Resources call.
		final Drawable drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getApplicationContext().getDrawable(R.mipmap.ic_launcher)
				: getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher);
		iconHeight = drawable != null ? drawable.getIntrinsicHeight() : 96;
		iconWidth = drawable != null ? drawable.getIntrinsicWidth() : 96;
		initView();
	}

	private void initView() {
		setTitle(getString(R.string.String_Notification));
		final ListView listView = findViewById(R.id.listview);
		packages = new ArrayList<>();
		adapter = new NotificationAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 opens the system notification access settings
				if (position == 0) {
					NotificationListenerHelper.openNotificationSettingsForResult(NotificationSetActivity.this, notificationRequestCode);
				} else {
					// Toggling the row's own checkbox, then recording the result both by position
					// and in preferences, keeps the view, checkedStates and the stored key in
					// step.
					final CheckBox checkBox = view.findViewById(R.id.checkbox);
					checkBox.toggle();
					final boolean isChecked = checkBox.isChecked();
					checkedStates.put(position, isChecked);
					String str_position;
					// Rows 1 and 2 are the Phone and SMS entries with fixed key names; later rows
					// use the app's package name, so position 5 stores under
					// packages.get(5).packageName.
					if (position == 1) {
						str_position = "Notification_Phone";
					} else if (position == 2) {
						str_position = "Notification_SMS";
					} else {
						str_position = packages.get(position).packageName;
					}
					preferences.edit().putBoolean(str_position, checkBox.isChecked()).apply();
				}
			}
		});
		loadPackages();
	}

	/**
	 * Clears on the calling thread, builds the new list on a background thread, then swaps it in
	 * and refreshes the adapter on the UI thread.
	 */
	private void loadPackages() {
		// Emptying the list and notifying first stops the old rows from showing while the worker
		// builds the replacement.
		packages.clear();
		checkedStates.clear();
		adapter.notifyDataSetChanged();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Loading.show(NotificationSetActivity.this, true);
				// GET_META_DATA asks for each app's metadata, though only packageName and
				// applicationInfo are read below.
				final PackageManager packageManager = getPackageManager();
				final List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
				// Drop this app and apps that have no launcher entry
				ArrayList<PackageInfo> del = new ArrayList<>();
				for (final PackageInfo pkg : installedPackages) {
					if (pkg.packageName.equalsIgnoreCase(getPackageName()) || packageManager.getLaunchIntentForPackage(pkg.packageName) == null) {
						del.add(pkg);
					}
				}
				// Removal runs after the scan rather than inside the for-each, because removing
				// from the list being iterated would typically throw
				// ConcurrentModificationException.
				for (PackageInfo delItem : del) {
					installedPackages.remove(delItem);
				}
				// Labels are compared with String.compareTo, which is case-sensitive, so "Zoom"
				// sorts before "alarm".
				Collections.sort(installedPackages, new Comparator() {
					@Override
					public int compare(Object pack1, Object pack2) {
						return compareByLabel((PackageInfo) pack1, (PackageInfo) pack2);
					}

					public int compareByLabel(final PackageInfo pack1, final PackageInfo pack2) {
						final String name1 = pack1.applicationInfo.loadLabel(getPackageManager()).toString();
						final String name2 = pack2.applicationInfo.loadLabel(getPackageManager()).toString();
						return name1.compareTo(name2);
					}
				});
				// Row 0 is a placeholder PackageInfo whose label comes from applicationInfo.name;
				// its packageName is never used as a key because a click on row 0 opens settings
				// instead.
				PackageInfo packageInfo = new PackageInfo();
				packageInfo.packageName = "NotificationAccess";
				packageInfo.applicationInfo = new ApplicationInfo();
				packageInfo.applicationInfo.name = getString(R.string.String_Notification);
				final List<PackageInfo> items = new ArrayList<>();
				items.add(packageInfo);
				// Without notification access only row 0 is posted; Phone, SMS and app rows appear
				// only once access is on.
				if (NotificationListenerHelper.isNotificationListenerEnabled(getApplicationContext())) {
					final PackageInfo phoneInfo = new PackageInfo();
					final PackageInfo smsInfo = new PackageInfo();
					phoneInfo.packageName = "Notification_Phone";
					phoneInfo.applicationInfo = new ApplicationInfo();
					phoneInfo.applicationInfo.name = getString(R.string.String_Phone);
					smsInfo.packageName = "Notification_SMS";
					smsInfo.applicationInfo = new ApplicationInfo();
					smsInfo.applicationInfo.name = getString(R.string.String_SMS);
					items.add(phoneInfo);
					// MelriDor_CAREONE gets only the access and Phone rows, with no SMS row and no
					// app rows.
					if (!deviceName.equals("MelriDor_CAREONE")) {
						items.add(smsInfo);
						items.addAll(installedPackages);
					}
					// The list is swapped on the UI thread because the adapter reads it there, and
					// restoreCheckStates needs the new rows in packages to map stored keys to
					// positions.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							packages.clear();
							packages.addAll(items);
							checkedStates.clear();
							restoreCheckStates();
							adapter.notifyDataSetChanged();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							packages.clear();
							packages.addAll(items);
							checkedStates.clear();
							// Access is off here, so row 0 shows unchecked.
							checkedStates.put(0, false);
							adapter.notifyDataSetChanged();
						}
					});
				}
				Loading.hide();
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the access-settings request are handled; the list is rebuilt because
		// the access state decides which rows exist.
		if (requestCode == notificationRequestCode) {
			checkedStates.put(0, NotificationListenerHelper.isNotificationListenerEnabled(getApplicationContext()));
			loadPackages();
		}
	}

	private void restoreCheckStates() {
		// Each known device name maps to its own preferences file, so toggles made for one device
		// do not change another's.
		switch (deviceName) {
			case "MelriDor_CARE":
				preferences = getSharedPreferences("NotificationForMelriDorCare", Context.MODE_PRIVATE);
				break;
			case "MelriDor_CAREX":
				preferences = getSharedPreferences("NotificationForMelriDorCareX", Context.MODE_PRIVATE);
				break;
			case "MelriDor_CAREXPlusHR":
				preferences = getSharedPreferences("NotificationForMelriDorCareXHR", Context.MODE_PRIVATE);
				break;
			case "MelriDor_CAREONE":
				preferences = getSharedPreferences("NotificationForMelriDorCareOne", Context.MODE_PRIVATE);
				break;
			case "MelriDor_CARE2":
				preferences = getSharedPreferences("NotificationForGOLiFECare2", Context.MODE_PRIVATE);
				break;
			case "GW002":
				preferences = getSharedPreferences("NotificationForGoWatch820iSupportNotification", Context.MODE_PRIVATE);
				break;
			case "GW003":
				preferences = getSharedPreferences("NotificationForGoWatchXPRO", Context.MODE_PRIVATE);
				break;
			case "GW005":
				preferences = getSharedPreferences("NotificationForGoWatch110i", Context.MODE_PRIVATE);
				break;
			case "GW001":
				preferences = getSharedPreferences("NotificationForGoWatch110iPlus", Context.MODE_PRIVATE);
				break;
			case "GW004":
				preferences = getSharedPreferences("NotificationForCareWatch", Context.MODE_PRIVATE);
				break;
			case "SpovanPilot":
				preferences = getSharedPreferences("NotificationForSpovanPilot", Context.MODE_PRIVATE);
				break;
		}

		// Phone and SMS notifications default to enabled
		preferences.edit().putBoolean("Notification_Phone", preferences.getBoolean("Notification_Phone", true)).apply();
		// Reading with a default of true and writing the value back stores both keys on first use.
		// They then appear in getAll below, so Phone and SMS start out checked.
		preferences.edit().putBoolean("Notification_SMS", preferences.getBoolean("Notification_SMS", true)).apply();

		// Each stored key is matched against every row's packageName; keys of apps not in the list
		// match nothing. Row 0 takes the live listener state instead of a stored value and is
		// rewritten once per key, so 5 keys set it 5 times.
		final Map<String, ?> sharedPreferencesMap = preferences.getAll();
		for (final String key : sharedPreferencesMap.keySet()) {
			for (int i = 0; i < packages.size(); i++) {
				if (i == 0) {
					checkedStates.put(0, NotificationListenerHelper.isNotificationListenerEnabled(getApplicationContext()));
				} else if (packages.get(i).packageName.equals(key)) {
					// The value is cast to Boolean; this class only ever writes booleans to these
					// files.
					checkedStates.put(i, (Boolean) sharedPreferencesMap.get(key));
				}
			}
		}
	}

	/**
	 * Reads packages and checkedStates directly, so both must change only on the UI thread,
	 * followed by notifyDataSetChanged.
	 */
	class NotificationAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return packages.size();
		}

		@Override
		public Object getItem(int position) {
			return packages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(NotificationSetActivity.this, R.layout.listview_style_notification, null);
				holder = new ViewHolder();
				holder.icon = convertView.findViewById(R.id.app_icon);
				holder.name = convertView.findViewById(R.id.app_name);
				holder.checkBox = convertView.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows with no real package have no label resource, so loadLabel falls back to
			// applicationInfo.name; for those rows that is the Notification, Phone or SMS string.
			final String appName = packages.get(position).applicationInfo.loadLabel(getPackageManager()).toString();
			if (position == 0) {
				Drawable drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getApplicationContext().getDrawable(R.mipmap.ic_launcher)
						: getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher);
				holder.icon.setImageDrawable(drawable);
				holder.name.setText(R.string.GoRUN_AppName);
			} else {
				// The Phone and SMS rows are recognised by comparing the label with the same
				// strings used to create them; any other row loads its app's icon from
				// PackageManager.
				if (appName.equals(getString(R.string.String_Phone))) {
					holder.icon.setImageResource(R.drawable.notification_icon_phone);
				} else if (appName.equals(getString(R.string.String_SMS))) {
					holder.icon.setImageResource(R.drawable.notification_icon_sms);
				} else {
					final Drawable appIcon = getApplicationContext().getPackageManager().getApplicationIcon(packages.get(position).applicationInfo);
					if (appIcon != null) {
						holder.icon.setImageDrawable(appIcon);
					}
				}
				holder.icon.getLayoutParams().height = iconHeight;
				holder.icon.getLayoutParams().width = iconWidth;
			}
			holder.name.setText(appName);
			// A position missing from checkedStates shows unchecked.
			holder.checkBox.setChecked(checkedStates.get(position));
			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			TextView name;
			CheckBox checkBox;
		}
	}
}
