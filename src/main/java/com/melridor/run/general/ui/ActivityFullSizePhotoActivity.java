/*
 * Shows an activity's photos full size, one per swipeable page. onCreate looks the activity up by
 * the "ActivityID" extra, inflates one page view per image up front and starts each image loading
 * through CommentCounter. Only then does it attach the adapter, which reads the shared photoViews
 * list, and jump to the page given by the "position" extra.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.health.Activity2;
import com.melridor.run.general.ui.common.CommentCounter;
import com.melridor.customizeclass.data.ActivityImage;

import java.util.ArrayList;

public class ActivityFullSizePhotoActivity extends Activity {

    private CommentCounter imageLoader;
    private ViewPager photoPager;
    /**
     * Filled completely in onCreate before the adapter is set; the adapter indexes into it
     * directly, so its order matches photos.
     */
    ArrayList<View> photoViews;

    private ArrayList<ActivityImage> photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setting the photos data
        int id = getIntent().getIntExtra("ActivityID",0);
        Activity2 activity = ActivityRepository.DeviceStore.getActivityById(id);
        photos = activity.getImages();

        // Defaults to the first page; ActivityPhotoActivity passes the index of the tapped grid
        // cell.
        int position = getIntent().getIntExtra("position", 0);


        imageLoader = new CommentCounter(this);
        setContentView(R.layout.activity_fullsizephoto);
        photoPager = (ViewPager) findViewById(R.id.pager_images);

        // 構造PagerAdapter
        FullPhotoPagerAdapter fpAdapter = new FullPhotoPagerAdapter(this);

        // 構造多個View當作資料來源
        LayoutInflater inflater = getLayoutInflater();
        photoViews = new ArrayList<View>();

        for(ActivityImage image:photos){
            // The throwaway ViewPager only supplies layout params; attachToRoot false leaves the
            // view detached so the adapter can add it to the real pager later.
            View v = inflater.inflate(R.layout.pager_fullphoto, new ViewPager(this), false);

            ImageView iv = (ImageView)v.findViewById(R.id.img_fullphoto);
            imageLoader.displayImage(image.getMediaUrl(), iv, false);

            photoViews.add(v);
        }
        // Setting the adapter after the list is filled means getCount sees every photo;
        // setCurrentItem needs the adapter already in place.
        photoPager.setAdapter(fpAdapter);
        photoPager.setCurrentItem(position);
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }



	/** One page per photo. */
	static final class FullPhotoPagerAdapter extends android.support.v4.view.PagerAdapter {
		private final ActivityFullSizePhotoActivity activity;

		FullPhotoPagerAdapter(ActivityFullSizePhotoActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Every page view stays alive in the list, so instantiateItem just reattaches the
			// existing view and destroyItem detaches it without discarding it.
			return activity.photoViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(android.view.ViewGroup container, int position) {
			container.addView(activity.photoViews.get(position));
			return activity.photoViews.get(position);
		}

		@Override
		public void destroyItem(android.view.ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
