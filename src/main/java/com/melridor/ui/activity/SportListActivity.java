/*
 * Lists activities in a ListView backed by the activities field, which the adapter and the click
 * handler share. The adapter is wired before the fetch starts, so the list is empty until the
 * repository calls back. The callback then replaces the whole list on the UI thread and tells the
 * adapter to redraw. A tap reads the Activity2 at the tapped position and starts
 * SportDetailActivity with its id under "activityId".
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melridor.ble.callback.DataCallbacks;
import com.melridor.health.Activity2;
import com.melridor.run.general.R;
import com.melridor.sync.HealthDataRepository;
import com.melridor.ui.adapter.SportListAdapter;
import com.melridor.ui.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored activities, newest first as the store gives them; a tap opens the activity's details.
 */
public class SportListActivity extends BaseTitleActivity {

    /**
     * This same list object is handed to the adapter and is only cleared and refilled, never
     * replaced, so the adapter always reads the current contents.
     */
    private final List<Activity2> activities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_list);
        setTitle(getString(R.string.String_Activity_List));
        ListView listView = (ListView) findViewById(R.id.listview);
        final SportListAdapter adapter = new SportListAdapter(activities, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(SportListActivity.this, SportDetailActivity.class)
                        .putExtra("activityId", activities.get(position).getActivityId()));
            }
        });
        new HealthDataRepository().fetchNewActivities(this, new DataCallbacks.ModelListCallback() {
            @Override
            public void onModels(final List<Activity2> list) {
                // The list changes on the UI thread because the adapter reads it while drawing.
                // Clearing first means a second delivery replaces the rows rather than appending
                // to them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activities.clear();
                        activities.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                AppUtils.showErrorToast(code, msg);
            }
        });
    }
}
