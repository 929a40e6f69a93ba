/*
 * Lists the pace splits of one stored activity, chosen by the ActivityID extra, in the member's
 * unit system. For activity type 4 whose SubType extra is not "4", the Lap extra selects one of
 * the first five laps' pace stats. Any other Lap value, and every other activity, uses the whole
 * activity's stats. The adapter shows the first value of each entry as distance and the second as
 * time per unit.
 */
package com.melridor.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.sync.HealthDataRepository;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.data.PaceEntry;
import com.melridor.health.Activity2;
import com.melridor.run.general.R;

import java.util.ArrayList;

public class PaceActivity extends BaseTitleActivity {
	private ArrayList<PaceEntry> paces;
	/**
	 * Either the km or the mi string; the adapter appends it to both columns.
	 */
	private int unitStringId = 0;
	private String lapName;
	private String subType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_pace);
		lapName = getIntent().getStringExtra("Lap");
		subType = getIntent().getStringExtra("SubType");
		HealthDataRepository healthDataRepository = new HealthDataRepository();
		Activity2 activity = healthDataRepository.getActivity(this, getIntent().getIntExtra("ActivityID", 0));
		// Any unit setting other than "metric", compared case-insensitively, is treated as
		// imperial.
		boolean metric = MelridorUtils.getDatabase(this).getMemberProfile().getSystemUnit().equalsIgnoreCase("metric");
		// For example, type 4 with SubType "2" and Lap "Lap3" uses getLapStats().get(3), while
		// type 4 with SubType "4" uses the whole activity.
		if (activity.getTypeId() == 4 && !subType.equalsIgnoreCase(String.valueOf(4))) {
			switch (lapName) {
				case "Lap0":
					paces = metric ? activity.getLapStats().get(0).getPaceStats().getMetric() : activity.getLapStats().get(0).getPaceStats().getImperial();
					break;

				case "Lap1":
					paces = metric ? activity.getLapStats().get(1).getPaceStats().getMetric() : activity.getLapStats().get(1).getPaceStats().getImperial();
					break;

				case "Lap2":
					paces = metric ? activity.getLapStats().get(2).getPaceStats().getMetric() : activity.getLapStats().get(2).getPaceStats().getImperial();
					break;

				case "Lap3":
					paces = metric ? activity.getLapStats().get(3).getPaceStats().getMetric() : activity.getLapStats().get(3).getPaceStats().getImperial();
					break;

				case "Lap4":
					paces = metric ? activity.getLapStats().get(4).getPaceStats().getMetric() : activity.getLapStats().get(4).getPaceStats().getImperial();
					break;

				// Lap names other than Lap0 to Lap4 fall back to the whole-activity stats.
				default:
					paces = metric ? activity.getPaceStats().getMetric() : activity.getPaceStats().getImperial();
					break;
			}
		} else {
			paces = metric ? activity.getPaceStats().getMetric() : activity.getPaceStats().getImperial();
		}
		unitStringId = metric ? R.string.unit_km : R.string.unit_mi;
		// An empty list leaves the ListView with no rows, so the pace TextView shows the no-data
		// text instead.
		if (paces.isEmpty()) {
			TextView pace = findViewById(R.id.pace);
			pace.setText(R.string.String_No_Data);
		}
		setTitle(activity.getTitle());
		ListView paceListView = findViewById(R.id.lv_activitypace);
		paceListView.setAdapter(new PaceAdapter(this));
	}

	public void onBackClicked(View view) {
		onBackPressed();
	}

	private class PaceAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater inflater;

		public PaceAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return paces.size();
		}

		@Override
		public Object getItem(int position) {
			return paces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// Inflating against a throwaway ListView with attachToRoot false lets the row's
				// layout params resolve without adding it to any parent.
				convertView = inflater.inflate(R.layout.listview_activity_pace, new ListView(mContext), false);
				holder = new ViewHolder();
				holder.distanceView = convertView.findViewById(R.id.tv_activitypace_distance);
				holder.durationView = convertView.findViewById(R.id.tv_activitypace_duration);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Index 0 of the entry's data is shown as distance followed by the unit, and index 1
			// as time followed by "/" and the unit.
			holder.distanceView.setText(paces.get(position).getPaceStatsDataArray().get(0) + " " + getString(unitStringId));
			holder.durationView.setText(paces.get(position).getPaceStatsDataArray().get(1) + " /" + getString(unitStringId));

			return convertView;
		}

		private class ViewHolder {// 暫存元件
			TextView distanceView;
			TextView durationView;
		}
	}
}
