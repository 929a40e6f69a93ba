/*
 * Keeps a QQ link checkbox in step with the stored QQ sport link. Checking it binds the QQ
 * platform through the login manager, and a bind callback then uploads trace logs. Unchecking it
 * clears the stored link. After every outcome the box is reset from the stored value, not from the
 * user's tap.
 */
package com.melridor.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.ble.callback.TransferCallbacks;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.SocialAccountManager;
import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;

/**
 * Links a QQ account. The checkbox is checked only while MelridorUtils.loadQqSport returns non-null.
 */
public class OtherIntoActivity extends LoginControllerActivity {
	private CheckBox qqCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme and FEATURE_CUSTOM_TITLE must be set before setContentView, and setFeatureInt
		// after it, for the custom title layout to take effect.
		setTheme(R.style.TitleTheme);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_other_into);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		final TextView titleText = findViewById(R.id.title);
		titleText.setText(R.string.String_Third_Access);
		final View backView = findViewById(R.id.btn_back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		qqCheckBox = findViewById(R.id.qq_checkbox);
		qqCheckBox.setChecked(MelridorUtils.loadQqSport(this) != null);
		qqCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Loading.show(OtherIntoActivity.this, true);
					// The flag passed to onPower is not read; any onPower call goes on to the
					// upload.
					OtherIntoActivity.this.loginManager.bindPlatform(SocialAccountManager.LoginPlatform.QQ, OtherIntoActivity.this, new TransferCallbacks.PowerCallback() {
						@Override
						public void onPower(boolean on) {
							new CloudSyncer().uploadTraceLogs(OtherIntoActivity.this, MelridorUtils.loadQqSport(OtherIntoActivity.this), false,
									new SyncCallbacks.SyncDoneCallback() {
								@Override
								public void onSuccess() {
									Loading.hide();
									qqCheckBox.setChecked(MelridorUtils.loadQqSport(OtherIntoActivity.this) != null);
								}

								@Override
								public void onError(int errorCode, String errorMessage) {
									Loading.hide();
									qqCheckBox.setChecked(MelridorUtils.loadQqSport(OtherIntoActivity.this) != null);
								}
							});
						}

						@Override
						public void onError(int errorCode, String errorMessage) {
							Loading.hide();
							// If no link was stored, this setChecked(false) fires the listener
							// again, whose else branch clears the link and sets false once more
							// without a further change.
							qqCheckBox.setChecked(MelridorUtils.loadQqSport(OtherIntoActivity.this) != null);
							AppUtils.showErrorToast(errorCode, errorMessage);
						}
					});
				} else {
					// After clearing, the reread gives false; the box is already unchecked, so no
					// listener call follows.
					MelridorUtils.saveQqSport(OtherIntoActivity.this, null);
					qqCheckBox.setChecked(MelridorUtils.loadQqSport(OtherIntoActivity.this) != null);
				}
			}
		});
	}
}
