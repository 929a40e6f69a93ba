/*
 * Lets the user pick an activity type and returns it to the caller with RESULT_OK as the int extra
 * "SelectActivityType". Each click handler passes one type code, and the codes are the same ones
 * ActivityTrackerActivity maps to icons and names.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melridor.run.general.R;

public class ActivityTrackerSelectTypeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_tracker_select_type);
	}
	
	/**
	 * Finishing right after setResult delivers the chosen type to the caller's onActivityResult.
	 */
	private void finishWithType(int type){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("SelectActivityType", type);
		intent.putExtras(bundle);
		ActivityTrackerSelectTypeActivity.this.setResult(RESULT_OK, intent);
		ActivityTrackerSelectTypeActivity.this.finish();
	}

	public void onRunningClicked(View v) {
		finishWithType(1);
	}
	
	
	public void onWalkClicked(View v) {
		finishWithType(8);
	}
	
	public void onHalfMarathlonClicked(View v) {
		finishWithType(6);
	}
	
	public void onMarathlonClicked(View v) {
		finishWithType(5);
	}
	
	public void onCyclingClicked(View v) {
		finishWithType(2);
	}
	
	public void onHikingClicked(View v) {
		finishWithType(7);
	}
	
	public void onIndoorRunningClicked(View v) {
		finishWithType(9);
	}
	
	public void onIndoorCyclingClicked(View v) {
		finishWithType(11);
	}
}
