/*
 * Timer task that settles LoopView onto an item boundary: the first run sets the distance left
 * from the leftover offset, then each run moves a tenth of it, at least one pixel, and posts a
 * redraw; at zero it cancels the timer and posts the finished message.
 */
package com.melridor.ui.view;

import java.util.Timer;
import java.util.TimerTask;

final class SnapTask extends TimerTask
{

	SnapTask(LoopView loopview, int i, Timer timer1)
	{
		loopView = loopview;
		initialOffset = i;
		timer = timer1;
		remaining = Integer.MAX_VALUE;
		step = 0;
	}

	public void run()
	{
		if (remaining == Integer.MAX_VALUE)
		{
			// With an item pitch of 60, offset 40 is past half, so remaining is 20 toward the next
			// item, while offset 10 gives -10 back and -40 gives -20.
			if (initialOffset < 0)
			{
				if ((float) (-initialOffset) > (loopView.itemHeight * loopView.lineSpacing) / 2.0F)
				{
					remaining = (int) (((float) (-loopView.itemHeight) * loopView.lineSpacing) - (float) initialOffset);
				}
				else
				{
					remaining = -initialOffset;
				}
			}
			else if ((float) initialOffset > (loopView.itemHeight * loopView.lineSpacing) / 2.0F)
			{
				remaining = (int) ((loopView.itemHeight * loopView.lineSpacing) - (float) initialOffset);
			}
			else
			{
				remaining = -initialOffset;
			}
		}
		step = (int) (0.1F * (float) remaining);
		if (step == 0)
			if (remaining < 0)
				step = -1;
			else
				step = 1;
		if (Math.abs(remaining) <= 0)
		{
			timer.cancel();
			loopView.handler.sendEmptyMessage(3000);
		}
		else
		{
			loopView.offset += step;
			loopView.handler.sendEmptyMessage(1000);
			remaining -= step;
		}
	}

	private final LoopView loopView;
	private final int initialOffset;
	private final Timer timer;
	private int step;
	private int remaining;
}
