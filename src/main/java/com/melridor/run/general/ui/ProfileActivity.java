/*
 * Shows the signed-in user's full name and username from ActivityRepository.UnitSettings. It reads
 * them again on every resume, so a profile stored while the page was hidden appears on return.
 */
package com.melridor.run.general.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;

/**
 * The menu's Profile page: the signed-in user's name and account.
 */
public class ProfileActivity extends MenuActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		attachMenu(R.layout.activity_profile, new LinearLayout(this), ScreenTag.Profile);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before a profile is stored, both fields keep their layout text.
		if (ActivityRepository.UnitSettings != null) {
			((TextView) findViewById(R.id.tv_profile_name)).setText(ActivityRepository.UnitSettings.getFullname());
			((TextView) findViewById(R.id.tv_profile_email)).setText(ActivityRepository.UnitSettings.getUsername());
		}
	}
}
