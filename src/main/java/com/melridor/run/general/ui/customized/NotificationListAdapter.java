/*
 * Draws each row map in order and looks up the app's icon and label from the installed package
 * named in it. The switch state is read straight from the map on every bind, so changing isEnable
 * and notifying the adapter redraws it.
 */
package com.melridor.run.general.ui.customized;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.run.general.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The watch notification settings' app rows: the app's icon and label, and its switch (selected
 * when its notifications go to the watch). Each row is a map of "packagename" and "isEnable".
 */
public class NotificationListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<HashMap<String, Object>> rows;

	public NotificationListAdapter(Context context, ArrayList<HashMap<String, Object>> rows) {
		this.context = context;
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row; every field is set again below, so nothing from the earlier row
		// shows.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_notificationsetting, parent, false);
		}
		HashMap<String, Object> row = rows.get(position);
		String packageName = (String) row.get("packagename");
		ImageView icon = (ImageView) convertView.findViewById(R.id.img_notificationsetting_icon);
		TextView label = (TextView) convertView.findViewById(R.id.tv_notificationsetting_name);
		PackageManager pm = context.getPackageManager();
		try {
			icon.setImageDrawable(pm.getApplicationIcon(packageName));
			label.setText(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
		} catch (PackageManager.NameNotFoundException e) {
			icon.setImageDrawable(null);
			label.setText(packageName);
		}
		// isEnable must be present as a Boolean, since it is cast and unboxed here.
		convertView.findViewById(R.id.img_notificationsetting_switch).setSelected((Boolean) row.get("isEnable"));
		return convertView;
	}
}
