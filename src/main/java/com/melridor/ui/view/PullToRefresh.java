/*
 * ScrollView for pull-to-refresh: its only child is a LinearLayout whose first child is a header
 * and second the content. The header starts scrolled out of view; a release with the header fully
 * shown calls the listener once, until finishRefresh hides the header again, and a release
 * anywhere else scrolls back to hide it.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class PullToRefresh extends ScrollView
{

	private boolean pendingInitialScroll = true;
	private float lastTouchY = 0;
	private boolean refreshing = false;
	private View mView;
	private OnRefreshListener refreshListener;

	public PullToRefresh(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PullToRefresh(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (changed)
		{
			setScrollbarFadingEnabled(false);
			LinearLayout linearLayout = (LinearLayout) getChildAt(0);
			((View) linearLayout.getChildAt(1)).setLayoutParams(new LinearLayout.LayoutParams(this.getWidth(), this.getHeight()));
			mView = linearLayout.getChildAt(0);
		}
		// The initial hide happens on a later layout pass where nothing changed, so mView must
		// already have been set by a changed pass.
		if (changed || !pendingInitialScroll) return;
		scrollTo(0, mView.getHeight());
		pendingInitialScroll = false;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = false;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_UP:
				lastTouchY = 0;
				if (getScrollY() > 0)
					smoothScrollTo(0, mView.getHeight());
				else
				{
					if (refreshing) return false;
					refreshing = true;
					refreshListener.onRefresh();
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (lastTouchY == 0) lastTouchY = event.getY();
				// Moves are swallowed without scrolling unless the finger's travel since its first
				// move is at least the current scrollY and no refresh is running.
				if (event.getY() - lastTouchY >= getScrollY() && !refreshing) break;
				return true;
		}
		result = super.onTouchEvent(event);
		return result;
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		refreshListener = listener;
	}

	public void finishRefresh()
	{
		smoothScrollTo(0, mView.getHeight());
		refreshing = false;
	}

	public interface OnRefreshListener
	{

		public void onRefresh();
	}
}
