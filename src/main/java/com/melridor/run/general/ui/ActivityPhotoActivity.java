package com.melridor.run.general.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.data.ActivityRepository;
import com.melridor.run.general.model.Activity2;
import com.melridor.run.general.ui.common.CommentCounter;

public class ActivityPhotoActivity extends Activity {
    Activity2 activity;
    CommentCounter imageLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activityphoto);

        int id = getIntent().getIntExtra("ActivityID",0);
        activity = ActivityRepository.DeviceStore.getActivity(id);

        ((TextView)this.findViewById(R.id.tv_activityphoto_title)).setText(activity.getTitle());
        ((TextView) this.findViewById(R.id.tv_activityphoto_desc)).setText(ActivityRepository.formatSummary(activity.getSummary()));
        imageLoader = new CommentCounter(this);

        PhotoGridAdapter ada = new PhotoGridAdapter(this,this);
        GridView gridview = (GridView) findViewById(R.id.gv_activityphoto);
        gridview.setAdapter(ada);
        gridview.setOnItemClickListener(new PhotoClickListener(this));
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }
}
