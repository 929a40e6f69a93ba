package com.melridor.ui.view;

/**
 * Receives the index of the item chosen in LoopView.
 */
public interface OnItemSelectedListener
{

	/**
	 * invoke on item selected
	 * <p/>
	 * index select item's index
	 */
	void onSelected(int index);
}
