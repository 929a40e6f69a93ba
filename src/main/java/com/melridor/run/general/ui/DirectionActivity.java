/*
 * Shows six swipeable troubleshooting pages with a row of dots marking the current one, plus
 * buttons that open the system Bluetooth settings and the customer service screen. onCreate
 * inflates every page once and keeps them in pages; DirectionPagerAdapter serves them in that
 * order, and DirectionPageChangeListener's picture table must follow it. Three pages carry a
 * picture that a PictureLayoutListener resizes to the page width after each layout pass, and
 * selecting such a page requests a new layout so the fit runs again.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melridor.run.general.R;

import java.util.ArrayList;

public class DirectionActivity extends Activity {
    LinearLayout pageIndicator;
    Button selectedIndicator;
    /**
     * Page views in display order; the adapter holds this same list, not a copy.
     */
    ArrayList<View> pages = new ArrayList<View>();
    int currentPage, lastPage, scrollState;
    boolean initialized;
    private LayoutInflater inflater;
    private DirectionPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direction);


        initialized = false;

        inflater = this.getLayoutInflater();
        // A throwaway ViewPager is passed as parent only to build layout params; attachToRoot
        // false leaves each page unattached until the adapter adds it.
        View _1_sync_use_usb = inflater.inflate(R.layout.pager_direction_sync_use_usb, new ViewPager(this), false);
        View _2_check_dongle = inflater.inflate(R.layout.pager_direction_check_battery, new ViewPager(this), false);
        View _3_check_phone = inflater.inflate(R.layout.pager_direction_check_phone, new ViewPager(this), false);
        View _4_check_bluetooth = inflater.inflate(R.layout.pager_direction_check_bluetooth, new ViewPager(this), false);
        View _5_reset_device = inflater.inflate(R.layout.pager_direction_reset_device, new ViewPager(this), false);
        View _6_reset_phone = inflater.inflate(R.layout.pager_direction_reset_phone, new ViewPager(this), false);

        ImageView img_direction_usb_for_update = (ImageView) _1_sync_use_usb.findViewById(R.id.img_direction_usb_for_update);
        ImageView img_direction_dongle = (ImageView) _2_check_dongle.findViewById(R.id.img_direction_dongle);
        ImageView img_direction_phone = (ImageView) _3_check_phone.findViewById(R.id.img_direction_phone);

        _1_sync_use_usb.getViewTreeObserver().addOnGlobalLayoutListener(new UsbImageLayoutListener(this, img_direction_usb_for_update));
        _2_check_dongle.getViewTreeObserver().addOnGlobalLayoutListener(new DongleImageLayoutListener(this, img_direction_dongle));
        _3_check_phone.getViewTreeObserver().addOnGlobalLayoutListener(new PhoneImageLayoutListener(this, img_direction_phone));

        // The Bluetooth page comes before the phone page here, unlike the inflation order; the
        // picture table in DirectionPageChangeListener follows this list order.
        pages.add(_1_sync_use_usb);
        pages.add(_2_check_dongle);
        pages.add(_4_check_bluetooth);
        pages.add(_3_check_phone);
        pages.add(_5_reset_device);
        pages.add(_6_reset_phone);

        ViewPager pager = (ViewPager) findViewById(R.id.pager_direction);
        pagerAdapter = new DirectionPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pageIndicator = (LinearLayout) findViewById(R.id.ll_direction_pager_num);

        // Each dot gets the size of the unselected dot bitmap, and there is one dot per page, so
        // dot index equals page index.
        Bitmap bmpNotify = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more_n);
        for (int i = 0; i < pages.size(); i++) {
            Button page = new Button(this);
            page.setLayoutParams(new ViewGroup.LayoutParams(bmpNotify.getWidth(), bmpNotify.getHeight()));
            page.setBackgroundResource(R.drawable.ic_more_n);
            pageIndicator.addView(page);
        }
        // The first dot starts selected because the pager opens at page 0.
        selectedIndicator = (Button) pageIndicator.getChildAt(0);
        selectedIndicator.setBackgroundResource(R.drawable.ic_more_y);

        pager.setOnPageChangeListener(new DirectionPageChangeListener(this, img_direction_usb_for_update, img_direction_dongle, img_direction_phone));

    }

    public void onGoToSystemBluetoothCicked(View v) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    public void onMailUsCicked(View v) {
        // navigate from this page to the Custom Service page
        Intent attachFacebook = new Intent(this, CustomServiceActivity.class);
        startActivity(attachFacebook);
    }

    public void onBackClicked(View v) {
        this.onBackPressed();
    }

	/** The pages, in the order of the list; the system-pairing directions show theirs through it too. */
	static class DirectionPagerAdapter extends android.support.v4.view.PagerAdapter {
		private final java.util.List<View> pages;

		DirectionPagerAdapter(DirectionActivity activity) {
			this(activity.pages);
		}

		DirectionPagerAdapter(java.util.List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pages.get(position);
			// A view can have only one parent, so destroyItem removing it lets the same view be
			// added again when the pager returns to it.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** Moves the page dot and keeps the page state; a picture page re-fits its picture when shown. */
	static final class DirectionPageChangeListener implements ViewPager.OnPageChangeListener {
		private final DirectionActivity activity;
		private final ImageView[] pictures;

		DirectionPageChangeListener(DirectionActivity activity, ImageView usb, ImageView dongle, ImageView phone) {
			this.activity = activity;
			// in the pages' order: USB, battery (dongle), Bluetooth (none), phone
			this.pictures = new ImageView[] { usb, dongle, null, phone };
		}

		@Override
		public void onPageSelected(int position) {
			activity.selectedIndicator.setBackgroundResource(R.drawable.ic_more_n);
			// Moves the highlight from the old dot to the dot at the new position.
			activity.selectedIndicator = (Button) activity.pageIndicator.getChildAt(position);
			activity.selectedIndicator.setBackgroundResource(R.drawable.ic_more_y);
			activity.lastPage = activity.currentPage;
			activity.currentPage = position;
			// Positions past the table's end and the Bluetooth page have no picture; for the
			// others requestLayout leads to another global layout, where that picture's listener
			// checks its size again.
			if (position < pictures.length && pictures[position] != null) pictures[position].requestLayout();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			activity.scrollState = state;
		}
	}

	/** Once its page is laid out, a picture is scaled to the page's width, keeping its shape. */
	static class PictureLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final DirectionActivity activity;
		private final ImageView picture;

		PictureLayoutListener(DirectionActivity activity, ImageView picture) {
			this.activity = activity;
			this.picture = picture;
		}

		@Override
		public void onGlobalLayout() {
			android.graphics.drawable.Drawable d = picture.getDrawable();
			int width = picture.getWidth();
			// Before the first measure the width is 0, and a drawable with no intrinsic width
			// would divide by zero; both cases wait for a later layout pass.
			if (d == null || width == 0 || d.getIntrinsicWidth() <= 0) return;
			// Keeps the drawable's shape: a 720-pixel-wide view over a 400 by 300 drawable gets
			// height 720 * 300 / 400 = 540; multiplying before dividing keeps integer precision.
			int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			// Only a changed height triggers a new layout, so the listener, which stays
			// registered, does not loop on its own layout pass.
			if (picture.getLayoutParams().height != height) {
				picture.getLayoutParams().height = height;
				picture.setScaleType(ImageView.ScaleType.FIT_XY);
				picture.requestLayout();
			}
			activity.initialized = true;
		}
	}

	/**
	 * Adds nothing to PictureLayoutListener; the three subclasses only name which picture they
	 * fit.
	 */
	static final class UsbImageLayoutListener extends PictureLayoutListener {
		UsbImageLayoutListener(DirectionActivity activity, ImageView picture) {
			super(activity, picture);
		}
	}

	static final class DongleImageLayoutListener extends PictureLayoutListener {
		DongleImageLayoutListener(DirectionActivity activity, ImageView picture) {
			super(activity, picture);
		}
	}

	static final class PhoneImageLayoutListener extends PictureLayoutListener {
		PhoneImageLayoutListener(DirectionActivity activity, ImageView picture) {
			super(activity, picture);
		}
	}
}
