/*
 * Gesture callbacks for LoopView: a touch-down cancels any scroll timer still running, and a fling
 * hands its vertical velocity to LoopView.fling.
 */
package com.melridor.ui.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener
{

	FlingGestureListener(LoopView loopview)
	{
		loopView = loopview;
	}

	public boolean onDown(MotionEvent motionevent)
	{
		if (loopView.mTimer != null)
			loopView.mTimer.cancel();
		return true;
	}

	public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1)
	{
		// f1 is velocityY, in pixels per second.
		loopView.fling(f1);
		return true;
	}

	private final LoopView loopView;
}
