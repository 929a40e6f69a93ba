/*
 * View pager whose height is fixed to its tallest child. The children are given an unbounded
 * height on the first measure that finds a nonzero height. The result is kept in a static field,
 * so it stays fixed from then on and is shared by every instance.
 */
package com.melridor.run.general.ui.customized;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentHeightViewPagerForListViewFixHeight extends ViewPager {
	
	/**
	 * Static: one value shared by all pagers in the process, and never recomputed once it is
	 * nonzero.
	 */
	private static int maxChildHeight = 0;
	
	public WrapContentHeightViewPagerForListViewFixHeight(Context context) {
		super(context);
	}

	public WrapContentHeightViewPagerForListViewFixHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// The tallest child height is measured once and then used as the fixed pager height.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (maxChildHeight == 0) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// An unspecified height lets each child report its full natural height.
				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int h = child.getMeasuredHeight();
				if (h > maxChildHeight)
					maxChildHeight = h;
			}
		}
		// If no child was present yet, the pager is measured at exactly 0, and the search repeats
		// on the next measure.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY));
	}
}
