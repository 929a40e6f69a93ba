package com.melridor.run.general.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.data.ActivityRepository;
import com.melridor.run.general.model.Activity2;
import com.melridor.run.general.ui.common.PaceItem;

import java.util.ArrayList;

public class ActivityPaceActivity extends Activity {
    ArrayList<PaceItem> paceItems;
    private String lapName;
    private String subType;
    int unitLabelRes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitypace);

        this.lapName = getIntent().getStringExtra("Lap");
        this.subType = getIntent().getStringExtra("SubType");

        int id = getIntent().getIntExtra("ActivityID",0);
        Activity2 activity = ActivityRepository.DeviceStore.getActivity(id);

        if(activity.getType() == 4 && !subType.equalsIgnoreCase(String.valueOf(4))){
            if(lapName.equalsIgnoreCase("Lap0")){
                if (ActivityRepository.UnitSettings.getUnit() == 0){
                    paceItems = activity.getSplits().get(0).getPaceData().getMetricItems();
                }else{
                    paceItems = activity.getSplits().get(0).getPaceData().getImperialItems();
                }
            }else if(lapName.equalsIgnoreCase("Lap1")){
                if (ActivityRepository.UnitSettings.getUnit() == 0){
                    paceItems = activity.getSplits().get(1).getPaceData().getMetricItems();
                }else{
                    paceItems = activity.getSplits().get(1).getPaceData().getImperialItems();
                }
            }else if(lapName.equalsIgnoreCase("Lap2")){
                if (ActivityRepository.UnitSettings.getUnit() == 0){
                    paceItems = activity.getSplits().get(2).getPaceData().getMetricItems();
                }else{
                    paceItems = activity.getSplits().get(2).getPaceData().getImperialItems();
                }
            }else if(lapName.equalsIgnoreCase("Lap3")){
                if (ActivityRepository.UnitSettings.getUnit() == 0){
                    paceItems = activity.getSplits().get(3).getPaceData().getMetricItems();
                }else{
                    paceItems = activity.getSplits().get(3).getPaceData().getImperialItems();
                }
            }else if(lapName.equalsIgnoreCase("Lap4")){
                if (ActivityRepository.UnitSettings.getUnit() == 0){
                    paceItems = activity.getSplits().get(4).getPaceData().getMetricItems();
                }else{
                    paceItems = activity.getSplits().get(4).getPaceData().getImperialItems();
                }
            }
        }else{
            if (ActivityRepository.UnitSettings.getUnit() == 0){
                paceItems = activity.getPaceData().getMetricItems();
            }else{
                paceItems = activity.getPaceData().getImperialItems();
            }

        }

        unitLabelRes = (ActivityRepository.UnitSettings.getUnit() == 0) ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi;
        if (paceItems == null) paceItems = new ArrayList<PaceItem>();

        ((TextView)this.findViewById(R.id.tv_activitypace_title)).setText(activity.getTitle());
        ((ListView)this.findViewById(R.id.lv_activitypace)).setAdapter(new PaceListAdapter(this, this));
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }
}
