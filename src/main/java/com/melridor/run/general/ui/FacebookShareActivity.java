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
import com.melridor.run.general.model.ActivityItem;
import com.melridor.run.general.social.facebook.FacebookHelper;
import com.melridor.run.general.ui.dialog.ProgressHelper;

/**
 * Shares an activity to Facebook after refreshing the account's auth token.
 */
public class FacebookShareActivity extends Activity {
	ActivityItem activityItem;
	EditText shareText;
	private ProgressHelper progressDialog = new ProgressHelper(this);
	private AccountManagerCallback<Bundle> authCallback = new ShareAuthCallback(this);
	Handler callbackHandler = new ShareCallbackHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_facebookshare);
		
		int actID = getIntent().getIntExtra("ActivityID", 0);
		if (actID != 0) {
			activityItem = ActivityRepository.DeviceStore.getActivity(actID);
		}
		// Falls back to the latest activity when no ID is given or the ID is not found; a null
		// result makes setTitle throw.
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
		
		// Indexing [0] throws if no account of this type exists.
		Account account = AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0];
		String token = AccountManager.get(this).peekAuthToken(account, "");
		// The cached token is invalidated so getAuthToken fetches a fresh one instead of returning
		// the stale token.
		AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms", token);
		
    	AccountManager.get(this).getAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], 
								    			"", null, false, authCallback, null);
	}
	
	final void onShareSuccess() {
		progressDialog.dismiss();
		
		Builder builder = new AlertDialog.Builder(this);
		builder
		.setMessage(R.string.STRING_M1_2_SHARE_SUCCESS)
		.show()
		.setOnCancelListener(new ShareCancelListener(this));
	}
	
	final void onShareFailure() {
		progressDialog.dismiss();
		
		Builder builder = new AlertDialog.Builder(this);
		builder
		.setMessage(R.string.STRING_M1_2_SHARE_FAIL)
		.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// A RESULT_OK from the Facebook flow is passed on until the share finishes; only then
			// is it reported as success and the screen closed.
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
		progressDialog.dismiss();
		
		if (isOK) {
			onBackPressed();
		}
	}
}
