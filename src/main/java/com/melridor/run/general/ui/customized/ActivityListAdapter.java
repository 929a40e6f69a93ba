/*
 * Feeds a list view: position 0 is a totals row built from the caller's page views, and each later
 * position maps one back into the activities list. The adapter keeps the caller's lists
 * themselves, so changes to them show after the next notify. setStepInfo must be called before the
 * totals row is built for the step line to appear.
 */
package com.melridor.run.general.ui.customized;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.health.Activity2;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.ui.model.ActivityQuery;

import java.util.ArrayList;
import java.util.Locale;

/**
 * My Activities' list: first row the month's totals, one page per kind of activity, with today's
 * steps against the goal when a watch that counts steps is paired; then one row per activity.
 */
public class ActivityListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<ActivityQuery> activities;
	private final ArrayList<View> pageViews;
	/**
	 * Set only through setStepInfo; until then no step line is shown.
	 */
	private boolean hasDevice;
	private int steps;
	private int stepGoal;

	public ActivityListAdapter(Context context, ArrayList<ActivityQuery> activities, ArrayList<View> pageViews) {
		this.context = context;
		this.activities = activities;
		this.pageViews = pageViews;
	}

	public void setStepInfo(boolean hasDevice, int steps, int stepGoal) {
		this.hasDevice = hasDevice;
		this.steps = steps;
		this.stepGoal = stepGoal;
	}

	@Override
	public int getCount() {
		// One extra row for the totals, so an empty activity list still shows one row.
		return 1 + activities.size();
	}

	/** The row's activity; the totals row has none. */
	@Override
	public Object getItem(int position) {
		return position == 0 ? null : activities.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused: each call builds a new row, and its index is shifted by one
		// past the totals row.
		return position == 0 ? totalsRow() : activityRow(activities.get(position - 1).getActivity());
	}

	private View totalsRow() {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		// A view can have only one parent, so each page is detached from any pager an earlier call
		// built before the new pager adds it.
		for (View page : pageViews) {
			if (page.getParent() != null) ((ViewGroup) page.getParent()).removeView(page);
		}
		ViewPager pager = new ViewPager(context);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The pager shows the shared page views themselves, and destroyItem takes them out
				// again as they leave.
				container.addView(pageViews.get(position));
				return pageViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// 180 dp tall: the density turns it into pixels, e.g. 360 px at density 2.0.
		row.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (180 * context.getResources().getDisplayMetrics().density)));
		if (hasDevice) {
			TextView stepInfo = new TextView(context);
			// E.g. 6500 steps against a goal of 10000 reads "6500 / 10000".
			stepInfo.setText(String.format(Locale.US, "%d / %d", steps, stepGoal));
			row.addView(stepInfo);
		}
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return row;
	}

	private View activityRow(Activity2 activity) {
		TextView row = new TextView(context);
		// 12 dp on every side, e.g. 24 px at density 2.0.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setText(activity.getTitle() + "\n" + activity.getStartTime() + "  "
				+ ActivityRepository.formatDistance(activity.getStats().getDistance()));
		return row;
	}
}
