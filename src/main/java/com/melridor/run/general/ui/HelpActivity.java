/*
 * Help screen: shows its layout through MenuActivity.attachMenu under ScreenTag.Help, passing an
 * empty LinearLayout, and the direction handler opens DirectionActivity.
 */
package com.melridor.run.general.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.melridor.run.general.R;

public class HelpActivity extends MenuActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		attachMenu(R.layout.activity_help, new LinearLayout(this), ScreenTag.Help);
	}
	
	public void onDirectionClicked(View v) {
		startActivity(new Intent(this, DirectionActivity.class));
	}
}
