/*
 * Timer task that plays out a LoopView fling: each run shifts the offset by a velocity-based step,
 * slows the velocity by 20 and posts a redraw; at a speed of 20 or less it cancels the timer and
 * posts a snap request.
 */
package com.melridor.ui.view;

import java.util.Timer;
import java.util.TimerTask;

final class FlingTask extends TimerTask
{

	FlingTask(LoopView loopview, float f, Timer timer1)
	{
		loopView = loopview;
		initialVelocity = f;
		timer = timer1;
		velocity = 2.147484E09F;
	}

	public void run()
	{
		// The constructor's value marks the first run, where the speed is capped at 2000 either
		// way, e.g. -3500 becomes -2000 while 1500 stays.
		if (velocity == 2.147484E09F)
		{
			if (Math.abs(initialVelocity) > 2000F)
			{
				if (initialVelocity > 0.0F)
				{
					velocity = 2000F;
				}
				else
				{
					velocity = -2000F;
				}
			}
			else
			{
				velocity = initialVelocity;
			}
		}
		if (Math.abs(velocity) >= 0.0F && Math.abs(velocity) <= 20F)
		{
			timer.cancel();
			loopView.handler.sendEmptyMessage(2000);
			return;
		}
		// Velocity 2000 gives a step of 20; a positive velocity lowers the offset.
		int i = (int) ((velocity * 10F) / 1000F);
		loopView.offset -= i;
		if (!loopView.isLoop)
		{
			// Without looping, the offset is pinned at the first or last item and velocity set to
			// ±40, which the decay below turns into ±20, so the next run ends the fling.
			if (loopView.offset <= (int) (((float) -loopView.initPosition * (loopView.itemHeight * loopView.lineSpacing))))
			{
				velocity = 40F;
				loopView.offset = (int) (((float) -loopView.initPosition * (loopView.itemHeight * loopView.lineSpacing)));
			}
			else if (loopView.offset >= (int) ((float) (loopView.items.size() - 1 - loopView.initPosition) * (loopView.itemHeight * loopView.lineSpacing)))
			{
				loopView.offset = (int) ((float) (loopView.items.size() - 1 - loopView.initPosition) * (loopView.itemHeight * loopView.lineSpacing));
				velocity = -40F;
			}
		}
		if (velocity < 0.0F)
		{
			velocity += 20F;
		}
		else
		{
			velocity -= 20F;
		}
		loopView.handler.sendEmptyMessage(1000);
	}

	private final LoopView loopView;
	private final float initialVelocity;
	private final Timer timer;
	private float velocity;
}
