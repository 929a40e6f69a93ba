/*
 * Shows a table of one recorded activity's laps. It loads the activity by the "ActivityID" intent
 * extra and picks the unit system from the member profile. onCreate builds the splits list, which
 * both inner adapters read together with the metric flag and the activity. Index 0 of that list is
 * a blank placeholder that each adapter draws as the column header. Swim activities with stroke
 * data get SwimSplitAdapter, which shows strokes and swolf, and every other activity gets
 * PaceSplitAdapter, which shows pace.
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

import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.data.ActivityLap;
import com.melridor.health.Activity2;
import com.melridor.run.general.R;
import com.melridor.sync.HealthDataRepository;
import com.melridor.ui.util.AppUtils;

import java.util.ArrayList;

public class ActivitySplitActivity extends BaseTitleActivity {
	/**
	 * True when the member profile's unit string equals "metric", ignoring case; it is passed to
	 * every distance and pace formatting call.
	 */
	private boolean metric = true;
	private Activity2 activity;
	private ArrayList<ActivityLap> splits;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_split);

		metric = MelridorUtils.getDatabase(this).getMemberProfile().getSystemUnit()
				.equalsIgnoreCase("metric");
		// When the extra is absent, the activity with id 0 is requested.
		activity = new HealthDataRepository().getActivity(this,
				getIntent().getIntExtra("ActivityID", 0));
		ArrayList<ActivityLap> laps = activity.getLapStats();

		// first entry is the header row
		splits = new ArrayList<ActivityLap>();
		splits.add(new ActivityLap());
		for (ActivityLap lap : laps) {
			// Laps with an empty distance string are dropped, so row numbers count only the kept
			// laps; for example, laps with distances "1.0", "", "1.0" become rows 1 and 2.
			if (lap.getDistance().length() != 0)
				splits.add(lap);
		}

		setTitle(activity.getTitle());

		final ListView lvSplit = (ListView) findViewById(R.id.lv_activitysplit);
		// swimming activity with swim lap data
		if(activity.getTypeId() == 3 && activity.getStats().getSwimStats().getSwimStroke() != -1){
			lvSplit.setAdapter(new SwimSplitAdapter(this));
		}else{
			lvSplit.setAdapter(new PaceSplitAdapter(this));
		}

		// A size of 1 means only the header placeholder is left, so no lap had a distance.
		if (splits.size() == 1)
			((TextView) findViewById(R.id.tv_activitysplit_description))
					.setText(R.string.String_No_Data);
	}

	public void onBackClicked(View v) {
		onBackPressed();
	}

	/**
	 * Draws each non-header row as lap number, pace, distance and time; getCount includes the
	 * header row at position 0.
	 */
	private class PaceSplitAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Context mContext;

		public PaceSplitAdapter(Context context) {
			this.mContext = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return splits.size();
		}

		@Override
		public Object getItem(int position) {
			return splits.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PaceSplitHolder holder = null;
			if (convertView == null) {
				// The throwaway ListView only supplies layout parameters for the inflated row;
				// attachToRoot is false, so the row comes back unattached for the list to add.
				convertView = this.inflater.inflate(
						R.layout.listview_activity_split, new ListView(
								this.mContext), false);
				holder = new PaceSplitHolder();

				holder.idView = (TextView) convertView
						.findViewById(R.id.tv_activitysplit_id);
				holder.paceView = (TextView) convertView
						.findViewById(R.id.tv_activitysplit_pace);
				holder.distanceView = (TextView) convertView
						.findViewById(R.id.tv_activitysplit_distance);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.tv_activitypace_time);

				// The holder is kept in the row's tag, so recycled rows skip the findViewById
				// lookups.
				convertView.setTag(holder);
			} else {
				holder = (PaceSplitHolder) convertView.getTag();
			}

			// A recycled row can come back at any position, so every text view is set in both
			// branches.
			if (position == 0) {
				holder.idView.setText("");
				holder.paceView.setText(R.string.String_Split_Pace);
				holder.distanceView.setText(R.string.String_Split_Distance);
				holder.timeView.setText(R.string.String_Split_Time);
			} else {
				// Distance must parse as a float and duration as an integer; the same integer
				// duration feeds both the pace and the time formatting.
				float distance = Float.valueOf(splits.get(position).getDistance());
				int time = Integer.valueOf(splits.get(position).getDuration());
				holder.idView.setText(String.valueOf(position));
				holder.paceView.setText(MelridorUtils.formatPace(mContext, distance, time,
						metric));
				holder.distanceView.setText(MelridorUtils.formatDistance(mContext, distance,
						metric, activity.getTypeId(), true));
				holder.timeView.setText(AppUtils.formatDuration(time, true));
			}

			return convertView;
		}

		private class PaceSplitHolder {
			TextView idView;
			TextView paceView;
			TextView distanceView;
			TextView timeView;
		}
	}

	/**
	 * Uses the same row recycling and header handling as PaceSplitAdapter, but with the swimming
	 * layout, showing stroke count and average swolf from each lap's swim stats in place of pace.
	 */
	private class SwimSplitAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Context mContext;

		public SwimSplitAdapter(Context context) {
			this.mContext = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return splits.size();
		}

		@Override
		public Object getItem(int position) {
			return splits.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwimSplitHolder holder = null;
			if (convertView == null) {
				convertView = this.inflater
						.inflate(R.layout.listview_activity_split_for_swimming,
								new ListView(this.mContext), false);
				holder = new SwimSplitHolder();

				holder.idView = (TextView) convertView
						.findViewById(R.id.tv_swimmingsplit_id);
				holder.strokesView = (TextView) convertView
						.findViewById(R.id.tv_swimmingsplit_strokes);
				holder.swolfView = (TextView) convertView
						.findViewById(R.id.tv_swimmingsplit_swolf);
				holder.distanceView = (TextView) convertView
						.findViewById(R.id.tv_swimmingsplit_distance);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.tv_swimmingsplit_time);

				convertView.setTag(holder);
			} else {
				holder = (SwimSplitHolder) convertView.getTag();
			}

			if (position == 0) {
				holder.idView.setText("");
				holder.strokesView.setText(R.string.String_Split_Stroke);
				holder.swolfView.setText(R.string.String_Split_Swolf);
				holder.distanceView.setText(R.string.String_Split_Distance);
				holder.timeView.setText(R.string.String_Split_Time);
			} else {
				float distance = Float.valueOf(splits.get(position).getDistance());
				int time = Integer.valueOf(splits.get(position).getDuration());
				holder.idView.setText(String.valueOf(position));
				
				// Each kept lap must carry swim stats, because these lines read them directly.
				holder.strokesView.setText(String.valueOf(splits.get(position).getSwimStats().getStrokeCount()));
				holder.swolfView.setText(String.valueOf(splits.get(position).getSwimStats().getAvgSwolf()));
				holder.distanceView.setText(MelridorUtils.formatDistance(mContext, distance,
						metric, activity.getTypeId(), true));
				holder.timeView.setText(AppUtils.formatDuration(time, true));
			}

			return convertView;
		}

		private class SwimSplitHolder {
			TextView idView;
			TextView strokesView;
			TextView swolfView;
			TextView distanceView;
			TextView timeView;
		}
	}

}
