/*
 * Shows three swipeable pages of directions for pairing a watch in the system Bluetooth settings,
 * titled after the model the caller names, with one dot per page marking the current one. It
 * reuses DirectionActivity's pager adapter over its own pages list and offers the same Bluetooth
 * settings and customer service buttons.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.general.R;

import java.util.ArrayList;

public class DirectionForAndroidSystemPairingActivity extends Activity {
    LinearLayout pageIndicator;
    Button selectedIndicator;
    ArrayList<View> pages = new ArrayList<View>();

    private LayoutInflater inflater;
    private PairingPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directionforandroidsystempairing);


        // The starting intent must carry an intentFrom string, since equals is called on it
        // directly; any value other than the two model strings keeps the layout's own title.
        if(this.getIntent().getStringExtra("intentFrom").equals("GoWatchXPRO")){
            ((TextView)findViewById(R.id.tv_direction_systempair_title)).setText(R.string.STRING_M3_1_XPRO);
        }else if(this.getIntent().getStringExtra("intentFrom").equals("GoWatch110i")){
            ((TextView)findViewById(R.id.tv_direction_systempair_title)).setText(R.string.STRING_M3_1_110i);
        }



        inflater = this.getLayoutInflater();
        // Each page is inflated against a throwaway ViewPager only for layout params; the adapter
        // attaches it when it is shown.
        View _1 = inflater.inflate(R.layout.pager_androidsystempairflow1, new ViewPager(this), false);
        View _2 = inflater.inflate(R.layout.pager_androidsystempairflow2, new ViewPager(this), false);
        View _3 = inflater.inflate(R.layout.pager_androidsystempairflow3, new ViewPager(this), false);

        pages.add(_1);
        pages.add(_2);
        pages.add(_3);

        ViewPager pager = (ViewPager) findViewById(R.id.pager_directionforandroidsystempairing);
        pagerAdapter = new PairingPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pageIndicator = (LinearLayout) findViewById(R.id.ll_directionforandroidsystempairing_pager_num);

        // One dot per page, each sized to the unselected dot bitmap, so dot index equals page
        // index; the first dot starts selected because the pager opens at page 0.
        Bitmap bmpNotify = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more_n);
        for (int i = 0; i < pages.size(); i++) {
            Button page = new Button(this);
            page.setLayoutParams(new ViewGroup.LayoutParams(bmpNotify.getWidth(), bmpNotify.getHeight()));
            page.setBackgroundResource(R.drawable.ic_more_n);
            pageIndicator.addView(page);
        }
        selectedIndicator = (Button) pageIndicator.getChildAt(0);
        selectedIndicator.setBackgroundResource(R.drawable.ic_more_y);

        pager.setOnPageChangeListener(new PairingPageChangeListener(this ));

    }
    /**
     * Opens the system Bluetooth settings, where the pairing these pages describe takes place.
     */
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




	/** The pages, in the order of the list. */
	static final class PairingPagerAdapter extends DirectionActivity.DirectionPagerAdapter {
		/**
		 * Shares the list by reference, so every page added in onCreate before setAdapter is
		 * served.
		 */
		PairingPagerAdapter(DirectionForAndroidSystemPairingActivity activity) {
			super(activity.pages);
		}
	}

	/** Moves the page dot. */
	static final class PairingPageChangeListener implements ViewPager.OnPageChangeListener {
		private final DirectionForAndroidSystemPairingActivity activity;

		PairingPageChangeListener(DirectionForAndroidSystemPairingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// Clears the old dot and highlights the one at the new position; nothing else tracks
			// the current page here.
			activity.selectedIndicator.setBackgroundResource(R.drawable.ic_more_n);
			activity.selectedIndicator = (Button) activity.pageIndicator.getChildAt(position);
			activity.selectedIndicator.setBackgroundResource(R.drawable.ic_more_y);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
