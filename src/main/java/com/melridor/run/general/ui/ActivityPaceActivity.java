/*
 * Lists pace entries for one activity, one row per unit of distance. For an activity of type 4
 * whose "SubType" extra is not "4", the "Lap" extra names which of the first five lap stats to
 * use; otherwise the whole activity's pace stats are used. The unit setting (0 for metric) picks
 * the metric or imperial list and the km or mi label, and the adapter reads both from this
 * activity's fields.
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
import com.melridor.customizeclass.data.PaceEntry;

import java.util.ArrayList;

public class ActivityPaceActivity extends Activity {
    ArrayList<PaceEntry> paceItems;
    private String lapName;
    private String subType;
    /**
     * String resource id for the unit label; set in onCreate before the adapter is created and
     * read by every row.
     */
    int unitLabelRes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitypace);

        this.lapName = getIntent().getStringExtra("Lap");
        this.subType = getIntent().getStringExtra("SubType");

        int id = getIntent().getIntExtra("ActivityID",0);
        Activity2 activity = ActivityRepository.DeviceStore.getActivityById(id);

        // Example: type 4 with SubType "1" and Lap "lap2" uses lap index 2, since names compare
        // case-insensitively; type 4 with SubType "4" takes the whole-activity branch. A lap name
        // outside Lap0 to Lap4 leaves paceItems null here.
        if(activity.getTypeId() == 4 && !subType.equalsIgnoreCase(String.valueOf(4))){
            if(lapName.equalsIgnoreCase("Lap0")){
                if (ActivityRepository.UnitSettings.getUnit() == 0){
                    paceItems = activity.getLapStats().get(0).getPaceStats().getMetric();
                }else{
                    paceItems = activity.getLapStats().get(0).getPaceStats().getImperial();
                }
            }else if(lapName.equalsIgnoreCase("Lap1")){
                if (ActivityRepository.UnitSettings.getUnit() == 0){
                    paceItems = activity.getLapStats().get(1).getPaceStats().getMetric();
                }else{
                    paceItems = activity.getLapStats().get(1).getPaceStats().getImperial();
                }
            }else if(lapName.equalsIgnoreCase("Lap2")){
                if (ActivityRepository.UnitSettings.getUnit() == 0){
                    paceItems = activity.getLapStats().get(2).getPaceStats().getMetric();
                }else{
                    paceItems = activity.getLapStats().get(2).getPaceStats().getImperial();
                }
            }else if(lapName.equalsIgnoreCase("Lap3")){
                if (ActivityRepository.UnitSettings.getUnit() == 0){
                    paceItems = activity.getLapStats().get(3).getPaceStats().getMetric();
                }else{
                    paceItems = activity.getLapStats().get(3).getPaceStats().getImperial();
                }
            }else if(lapName.equalsIgnoreCase("Lap4")){
                if (ActivityRepository.UnitSettings.getUnit() == 0){
                    paceItems = activity.getLapStats().get(4).getPaceStats().getMetric();
                }else{
                    paceItems = activity.getLapStats().get(4).getPaceStats().getImperial();
                }
            }
        }else{
            // Any activity not of type 4, or of type 4 with SubType "4", shows the pace over the
            // whole activity.
            if (ActivityRepository.UnitSettings.getUnit() == 0){
                paceItems = activity.getPaceStats().getMetric();
            }else{
                paceItems = activity.getPaceStats().getImperial();
            }

        }

        // Unit 0 gives the km label and any other value gives mi, matching the metric or imperial
        // choice above.
        unitLabelRes = (ActivityRepository.UnitSettings.getUnit() == 0) ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi;
        // Covers a null pace list or an unmatched lap name, so the adapter shows an empty list
        // instead of failing on size().
        if (paceItems == null) paceItems = new ArrayList<PaceEntry>();

        ((TextView)this.findViewById(R.id.tv_activitypace_title)).setText(activity.getTitle());
        ((ListView)this.findViewById(R.id.lv_activitypace)).setAdapter(new PaceListAdapter(this, this));
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }

	/** One row per kilometre or mile: how far, and the pace over it. */
	static final class PaceListAdapter extends android.widget.BaseAdapter {
		private final android.content.Context context;
		private final ActivityPaceActivity activity;

		PaceListAdapter(android.content.Context context, ActivityPaceActivity activity) {
			this.context = context;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.paceItems.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.paceItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, android.view.ViewGroup parent) {
			// Recycled rows are reused as they are; both text fields are overwritten below, so no
			// stale value remains.
			if (row == null) row = android.view.LayoutInflater.from(context).inflate(R.layout.item_activitypace, parent, false);
			// Element 0 is the distance and element 1 the pace; a missing element prints as empty.
			// With km, ["3","5:20"] gives "3 km" and "5:20 /km", and an empty array gives " km"
			// and " /km".
			ArrayList<String> values = activity.paceItems.get(position).getPaceStatsDataArray();
			String unit = context.getString(activity.unitLabelRes);
			((TextView) row.findViewById(R.id.tv_activitypace_distance)).setText((values.size() > 0 ? values.get(0) : "") + " " + unit);
			((TextView) row.findViewById(R.id.tv_activitypace_pace)).setText((values.size() > 1 ? values.get(1) : "") + " /" + unit);
			return row;
		}
	}
}
