/*
 * Shares a recorded activity on Facebook with text the user types. onCreate picks the activity
 * from the ActivityID extra and falls back to the latest one. Share first gets a fresh token for
 * the first account of the app's account type through AccountManager. ShareAuthCallback then posts
 * the share through FacebookHelper, whose answer comes back as a message to ShareCallbackHandler.
 * Success and failure each end in a note, and closing the success note leaves the screen.
 */
package com.melridor.run.general.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.health.Activity2;
import com.melridor.run.general.social.facebook.FacebookHelper;
import com.melridor.run.general.ui.helper.ProgressHelper;

public class FacebookShareActivity extends Activity {
	Activity2 activityItem;
	EditText shareText;
	private ProgressHelper progressDialog = new ProgressHelper(this);
	private AccountManagerCallback<Bundle> authCallback = new ShareAuthCallback(this);
	/**
	 * Bound to the main looper, so answers sent from any thread still open their dialogs on the UI
	 * thread.
	 */
	Handler callbackHandler = new ShareCallbackHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_facebookshare);
		
		int actID = getIntent().getIntExtra("ActivityID", 0);
		if (actID != 0) {
			activityItem = ActivityRepository.DeviceStore.getActivityById(actID);
		}
		// An ID of 0 means none was passed; an unknown ID that gives null also falls back to the
		// latest activity.
		if (actID == 0 || activityItem == null) {
			activityItem = ActivityRepository.DeviceStore.getLatestActivity();
		}
		((TextView)findViewById(R.id.tv_facebookshare_title)).setText(activityItem.getTitle());
		shareText = (EditText) findViewById(R.id.et_facebookshare);
	}
	
	public void onBackClicked(View view) {
		onBackPressed();
	}
	
	public void onShareClicked(View view) {
		progressDialog.show(false);
		
		// With no account of this type, the share is reported as failed.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.quaravel.wsfms");
		if (accounts.length == 0) {
			onShareFailure();
			return;
		}
		Account account = accounts[0];
		// The cached token is invalidated first so that getAuthToken must produce a new one
		// instead of returning the stale cache.
		String token = AccountManager.get(this).peekAuthToken(account, "");
		AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms", token);
		
    	// The account is looked up again here; authCallback runs with the result.
    	AccountManager.get(this).getAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], 
								    			"", null, false, authCallback, null);
	}
	
	/**
	 * Cancelling the success note goes back through ShareCancelListener, while the failure note
	 * only closes.
	 */
	final void onShareSuccess() {
		progressDialog.hide();
		
		Builder builder = new AlertDialog.Builder(this);
		builder
		.setMessage(R.string.STRING_M1_2_SHARE_SUCCESS)
		.show()
		.setOnCancelListener(new ShareCancelListener(this));
	}
	
	final void onShareFailure() {
		progressDialog.hide();
		
		Builder builder = new AlertDialog.Builder(this);
		builder
		.setMessage(R.string.STRING_M1_2_SHARE_FAIL)
		.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result goes to FacebookHelper while its share is still open; once it reports the
		// share finished, an OK result goes back. Any other result only hides the progress.
		if (resultCode == RESULT_OK) {
			if (!FacebookHelper.isShareFinished()) {
				FacebookHelper.handleShareResult(requestCode, resultCode, data);
			}
			else {
				onShareResult(true);
			}
		}
		else {
			onShareResult(false);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void onShareResult(boolean isOK) {
		progressDialog.hide();
		
		if (isOK) {
			onBackPressed();
		}
	}

	/** With a fresh token, shares the activity's link and the typed text on Facebook. */
	static final class ShareAuthCallback implements AccountManagerCallback<Bundle> {
		private final FacebookShareActivity activity;

		ShareAuthCallback(FacebookShareActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run(android.accounts.AccountManagerFuture<Bundle> future) {
			try {
				// The fresh token is also stored app-wide in AppConfig.token, where other screens
				// read it, for example for the EPO download.
				com.melridor.run.general.common.AppConfig.token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
			} catch (Exception e) {
				// Message 0 means anything other than 1, so the handler shows the failure.
				activity.callbackHandler.sendEmptyMessage(0);
				return;
			}
			FacebookHelper.share(activity, activity.activityItem.getTitle(), activity.shareText.getText().toString(),
					activity.activityItem.getActionUrl(), activity.callbackHandler);
		}
	}

	/** The share's answer: 1 = shared. */
	static final class ShareCallbackHandler extends Handler {
		private final FacebookShareActivity activity;

		ShareCallbackHandler(FacebookShareActivity activity) {
			super(android.os.Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) activity.onShareSuccess();
			else activity.onShareFailure();
		}
	}

	/** Leaves the screen once the success note is closed. */
	static final class ShareCancelListener implements android.content.DialogInterface.OnCancelListener {
		private final FacebookShareActivity activity;

		ShareCancelListener(FacebookShareActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(android.content.DialogInterface dialog) {
			activity.onBackPressed();
		}
	}
}
