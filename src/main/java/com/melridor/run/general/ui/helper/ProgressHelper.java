package com.melridor.run.general.ui.helper;

import android.app.Activity;

import com.melridor.ui.util.Loading;

/** The watch screens' progress dialog, on the shared Loading dialog. */
public class ProgressHelper {
	private final Activity activity;

	public ProgressHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A non-cancelable dialog cannot be dismissed by the user until hide() runs.
	 */
	public void show(boolean cancelable) {
		Loading.show(activity, cancelable);
	}

	/**
	 * hide() names no activity: it closes the shared Loading dialog, whoever showed it.
	 */
	public void hide() {
		Loading.hide();
	}
}
