/*
 * Keeps one process-wide progress dialog in static fields and runs all showing and hiding on the
 * UI thread of the given context, which must be an Activity. show calls hide before posting its
 * own runnable, and since both run or post in order, hide's runnable clears dialog before show's
 * runnable builds a new one.
 */
package com.melridor.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.melridor.run.general.R;

public class Loading {

	private static Dialog dialog = null;
	private static Context context = null;
	private static TextView statusText = null;

	public static void show(Context activityContext,final boolean cancelable) {
		context = activityContext;
		if(context != null || dialog == null || !dialog.isShowing())
		{
			hide();
			((Activity)context).runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if(dialog==null)
								dialog = new Dialog(context);
							// Android requires the no-title feature to be requested before
							// setContentView.
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
							dialog.setContentView(R.layout.progress_dialog);
							dialog.setCancelable(cancelable);

							statusText = (TextView) dialog.findViewById(R.id.tv_progress_status);

							try{
								// Showing on a finishing Activity is skipped, and any exception
								// from show is only printed.
								if(!((Activity)context).isFinishing())
									dialog.show();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
			);
		}
	}

	public static void hide() {
		if(context!=null )
		{
			((Activity)context).runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							try {
								if(dialog!=null && dialog.isShowing()){
									dialog.dismiss();
								}
							} catch (final IllegalArgumentException e) {
								e.printStackTrace();
							} finally {
								dialog=null;
							}
						}	
					}
			);
		}
	}
	
	/**
	 * Has no effect until show has built a dialog.
	 */
	public static void setStatus(String status){
		if(statusText != null){
			statusText.setText(status);
		}
	}
}
