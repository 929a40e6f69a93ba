/*
 * Runnable that reports LoopView's selected position to its item-selected listener when it runs.
 */
package com.melridor.ui.view;

final class SelectedItemNotifier implements Runnable
{

	SelectedItemNotifier(LoopView loopview)
	{
		loopView = loopview;
	}

	public void run()
	{
		loopView.itemSelectedListener.onSelected(LoopView.getSelectedPosition(loopView));
	}

	private final LoopView loopView;
}
