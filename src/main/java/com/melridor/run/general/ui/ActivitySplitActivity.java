package com.melridor.run.general.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.data.ActivityRepository;
import com.melridor.run.general.model.Activity2;
import com.melridor.run.general.ui.common.ActivityData;

import java.util.ArrayList;

public class ActivitySplitActivity extends Activity {
    ArrayList<ActivityData> splits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitysplit);

        int id = getIntent().getIntExtra("ActivityID",0);
        Activity2 activity = ActivityRepository.DeviceStore.getActivity(id);

        ArrayList<ActivityData> tempSplits = activity.getSplits();
        splits = new ArrayList<ActivityData>();

        for(ActivityData s:tempSplits){
            if(s.getSplitValue().length()!=0){
                splits.add(s);
            }
        }

        ((TextView)this.findViewById(R.id.tv_activitysplit_title)).setText(activity.getTitle());

        ((ListView)this.findViewById(R.id.lv_activitysplit)).setAdapter(new SplitListAdapter(this,this));

        if(splits.size() ==0){
            ((TextView)this.findViewById(R.id.tv_activitysplit_description)).setText(R.string.STRING_M1_6_NO_SPLIT);
        }


    }

    public void onBackClicked(View view) {
        onBackPressed();
    }
}
