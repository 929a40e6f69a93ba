/*
 * Shows an activity's title, summary and photos in a grid. onCreate loads the activity by the
 * "ActivityID" extra into a field that both the grid adapter and the click listener read, and it
 * creates the shared CommentCounter image loader before wiring them. Tapping a cell opens
 * ActivityFullSizePhotoActivity with the same activity id and the cell's position, so the pager
 * opens on that photo.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.health.Activity2;
import com.melridor.run.general.ui.common.CommentCounter;

public class ActivityPhotoActivity extends Activity {
    /**
     * Must be set before the adapter is attached, since getCount and getView read its images.
     */
    Activity2 activity;
    CommentCounter imageLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activityphoto);

        int id = getIntent().getIntExtra("ActivityID",0);
        activity = ActivityRepository.DeviceStore.getActivityById(id);

        ((TextView)this.findViewById(R.id.tv_activityphoto_title)).setText(activity.getTitle());
        ((TextView) this.findViewById(R.id.tv_activityphoto_desc)).setText(ActivityRepository.formatSummary(activity.getStats()));
        // Created before the adapter so that getView can use it for every cell.
        imageLoader = new CommentCounter(this);

        PhotoGridAdapter ada = new PhotoGridAdapter(this,this);
        GridView gridview = (GridView) findViewById(R.id.gv_activityphoto);
        gridview.setAdapter(ada);
        gridview.setOnItemClickListener(new PhotoClickListener(this));
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }

	/** The activity's photos as a grid of squares. */
	static final class PhotoGridAdapter extends android.widget.BaseAdapter {
		private final android.content.Context context;
		private final ActivityPhotoActivity activity;

		PhotoGridAdapter(android.content.Context context, ActivityPhotoActivity activity) {
			this.context = context;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Reads the image list from the activity on each call rather than caching it, so the
			// count and the cells come from the same list.
			return activity.activity.getImages().size();
		}

		@Override
		public Object getItem(int position) {
			return activity.activity.getImages().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cell, android.view.ViewGroup parent) {
			if (cell == null) cell = android.view.LayoutInflater.from(context).inflate(R.layout.item_activityphoto, parent, false);
			// Recycled cells get a fresh URL on each call; this passes true where the full-size
			// pager passes false.
			activity.imageLoader.displayImage(activity.activity.getImages().get(position).getMediaUrl(), (android.widget.ImageView) cell.findViewById(R.id.img_activityphoto), true);
			return cell;
		}
	}

	/** A tapped photo opens full size, at its place among the others. */
	static final class PhotoClickListener implements android.widget.AdapterView.OnItemClickListener {
		private final ActivityPhotoActivity activity;

		PhotoClickListener(ActivityPhotoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			// The grid position equals the index in getImages, and the full-size screen builds its
			// pages from that list in the same order.
			activity.startActivity(new android.content.Intent(activity, ActivityFullSizePhotoActivity.class)
					.putExtra("ActivityID", activity.activity.getActivityId()).putExtra("position", position));
		}
	}
}
