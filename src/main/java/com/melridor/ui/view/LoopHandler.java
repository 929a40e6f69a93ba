/*
 * Runs LoopView's timer messages on the handler's thread: 1000 redraws, 2000 starts the snap
 * animation and 3000 reports the snap as finished.
 */
package com.melridor.ui.view;

import android.os.Handler;
import android.os.Message;

final class LoopHandler extends Handler
{

	LoopHandler(LoopView loopview)
	{
		loopView = loopview;
	}

	public final void handleMessage(Message message)
	{
		if (message.what == 1000)
			loopView.invalidate();
		if (message.what == 2000)
		{
			LoopView.startSnapTask(loopView);
		}
		else if (message.what == 3000)
			loopView.onSnapFinished();
		super.handleMessage(message);
	}

	private final LoopView loopView;
}
