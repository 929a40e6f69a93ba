/*
 * Lists an activity's laps with distance, time and calories. onCreate loads the activity by the
 * "ActivityID" extra and keeps in splits only the laps whose distance string is non-empty. The
 * adapter reads splits, and a no-split message appears when none remain.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.health.Activity2;
import com.melridor.customizeclass.data.ActivityLap;

import java.util.ArrayList;

public class ActivitySplitActivity extends Activity {
    ArrayList<ActivityLap> splits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitysplit);

        int id = getIntent().getIntExtra("ActivityID",0);
        Activity2 activity = ActivityRepository.DeviceStore.getActivityById(id);

        ArrayList<ActivityLap> tempSplits = activity.getLapStats();
        splits = new ArrayList<ActivityLap>();

        // Dropping laps with an empty distance keeps Float.parseFloat in getView from receiving an
        // empty string.
        for(ActivityLap s:tempSplits){
            if(s.getDistance().length()!=0){
                splits.add(s);
            }
        }

        ((TextView)this.findViewById(R.id.tv_activitysplit_title)).setText(activity.getTitle());

        ((ListView)this.findViewById(R.id.lv_activitysplit)).setAdapter(new SplitListAdapter(this,this));

        // The list still gets its adapter; with zero rows, the description text reports that there
        // are no splits.
        if(splits.size() ==0){
            ((TextView)this.findViewById(R.id.tv_activitysplit_description)).setText(R.string.STRING_M1_6_NO_SPLIT);
        }


    }

    public void onBackClicked(View view) {
        onBackPressed();
    }

	/** One row per lap: its distance, time and calories. */
	static final class SplitListAdapter extends android.widget.BaseAdapter {
		private final android.content.Context context;
		private final ActivitySplitActivity activity;

		SplitListAdapter(android.content.Context context, ActivitySplitActivity activity) {
			this.context = context;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.splits.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.splits.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, android.view.ViewGroup parent) {
			// Recycled rows are reused as they are; all three fields are overwritten below.
			if (row == null) row = android.view.LayoutInflater.from(context).inflate(R.layout.item_activitysplit, parent, false);
			ActivityLap lap = activity.splits.get(position);
			((TextView) row.findViewById(R.id.tv_activitysplit_distance)).setText(ActivityRepository.formatDistance(Float.parseFloat(lap.getDistance())));
			((TextView) row.findViewById(R.id.tv_activitysplit_duration)).setText(lap.getDuration().length() == 0 ? "--" : ActivityRepository.formatDuration((int) Float.parseFloat(lap.getDuration())));
			((TextView) row.findViewById(R.id.tv_activitysplit_calories)).setText(lap.getCalories());
			return row;
		}
	}
}
