/*
 * Signs the user in with the app's own account and password, or through Facebook, QQ or Weibo, but
 * only after the declaration box is checked. Each route passes its credentials to startLogin.
 * startLogin asks AccountManager to add an account of the app's type and waits for the result on a
 * worker thread. It then either opens the returned sign-in screen for request 6969 or continues as
 * if that screen succeeded. The 6969 result fetches a fresh token, and AccountCallback stores the
 * token, user id and cloud profile before opening My Activities.
 */
package com.melridor.run.general.ui;

import com.google.gson.Gson;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.cloud.account.ProfileProvider;
import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.CloudClient;
import com.melridor.run.general.social.facebook.FacebookHelper;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * Set only by DeclareCheckedListener. Every login button checks it and otherwise shows the
	 * declaration prompt.
	 */
	boolean isDeclareChecked = false;
	private IntentFilter filter = new IntentFilter();
	private BroadcastReceiver loginReceiver;
	private com.tencent.tauth.b_2 qqLoginListener;
	private com.sina.weibo.sdk.a.c weiboLoginListener;
	ProgressHelper progressDialog;
	private AccountManagerCallback<Bundle> accountCallback;
	
	{
		// Runs at construction, before onCreate, so the receiver and listeners exist when onCreate
		// registers them. Of the four actions, only LOGIN_SUCCESS leads to a sign-in.
		filter.addAction("com.melridor.run.general.Facebook_LOGIN_SUCCESS");
		filter.addAction("com.melridor.run.general.Facebook_GET_USER_FAILED");
		filter.addAction("com.melridor.run.general.Facebook_UNKNOW_ERROR");
		filter.addAction("com.melridor.run.general.Facebook_GET_SESSION_FAILED");
		loginReceiver = new LoginReceiver(this);
		qqLoginListener = new QQLoginListener(this);
		weiboLoginListener = new WeiboLoginListener(this);
		progressDialog = new ProgressHelper(this);
		accountCallback = new AccountCallback(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityRepository.init(this);
		// Registered for the whole life of the screen and unregistered in onDestroy.
		registerReceiver(loginReceiver, filter);
		setContentView(R.layout.activity_login);
		CheckBox cbDeclare = (CheckBox) findViewById(R.id.cb_login_declare);
		cbDeclare.setOnCheckedChangeListener(new DeclareCheckedListener(this));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		com.umeng.a.b_2.a(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back ends the whole process, not just this screen, and consumes the key.
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		try {
			// The exception is thrown when the receiver is not registered; it is ignored.
			unregisterReceiver(loginReceiver);
		}
		catch(IllegalArgumentException ex) {
			
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Result of the account sign-in screen. AccountFutureWaiter also enters this path directly
		// when no screen is needed.
		case 6969:
			// Success needs both the success code and an existing account of the type.
			if ((resultCode == ProfileProvider.RESULT_SUCCESS) &&
				(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms").length > 0)) {
				getSharedPreferences("Cloud_API", MODE_PRIVATE + MODE_MULTI_PROCESS).edit().putString("lastUpdateTime", "").commit();
				progressDialog.show(false);
				
				Account account = AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0];
				String token = AccountManager.get(this).peekAuthToken(account, "");
				// The cached token is invalidated first so that getAuthToken returns a new one;
				// accountCallback receives it.
				AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms", token);
				
				AccountManager.get(this).getAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], 
						"", null, false, accountCallback, null);
			}
			else {
				showLoginFailure();
			}
			break;
		default:
			// Any other request is handed to FacebookHelper, and only when it returned OK.
			if (resultCode == Activity.RESULT_OK) {
				FacebookHelper.handleLoginResult(requestCode, resultCode, data);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onForgetPasswordClicked(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.fitness.example/forget")));
	}
	
	public void onMelriDorLoginClicked(View view) {
		if (isDeclareChecked) {
			EditText account = (EditText) findViewById(R.id.login_account);
			EditText password = (EditText) findViewById(R.id.login_password);
			account.setBackgroundColor(Color.TRANSPARENT);
			password.setBackgroundColor(Color.TRANSPARENT);
			// Both fields are trimmed and their newlines dropped. The checks run in order, and the
			// failing field is marked in magenta with a message: a 7-character account is refused
			// even when a password is given.
			String userAccount = account.getText().toString().trim().replace("\n", "");
			String userPassword = password.getText().toString().trim().replace("\n", "");
			if (userAccount.length() < 8) {
				account.setBackgroundColor(Color.MAGENTA);
				Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.STRING_M0_3_1_MSG02).show();
			}
			else if (userPassword.length() < 1) {
				password.setBackgroundColor(Color.MAGENTA);
				Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.STRING_M0_3_1_MSG03).show();
			}
			else {
				try {
					JSONObject object = new JSONObject();
					object.put(getString(R.string.key_melridor_account), userAccount);
					object.put(getString(R.string.key_melridor_passowrd), userPassword);
					
					startLogin(LoginType.MelriDor, object);
				} catch (JSONException e) {
					showLoginFailure();
				}
			}
		}
		else {				
			Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.STRING_M0_2_DECLARE_P5).show();
		}
	}
	
	public void onFacebookLoginClicked(View view) {
		if (isDeclareChecked) {
			FacebookHelper.login(this);
		}
		else {
			Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.STRING_M0_2_DECLARE_P5).show();
		}
	}
	
	public void onQQLoginClicked(View view) {
		if (isDeclareChecked) {
			com.tencent.tauth.c qqAuth = com.tencent.tauth.c.a(getString(R.string.qq_app_id_production), this);
			qqAuth.a(this, "all", qqLoginListener);
		}
		else {
			Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.STRING_M0_2_DECLARE_P5).show();
		}
	}
	
	public void onWeiboLoginClicked(View view) {
		if (isDeclareChecked) {
			com.sina.weibo.sdk.a.a_2 authInfo = new com.sina.weibo.sdk.a.a_2(this, getString(R.string.weibo_app_key), getString(R.string.weibo_redirect_url), getString(R.string.weibo_scope));
			new com.sina.weibo.sdk.a.a.a_2(this, authInfo).b(weiboLoginListener);
		}
		else {
			Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.STRING_M0_2_DECLARE_P5).show();
		}
	}

	/**
	 * Builds the add-account options for the route: account and password with an empty full name,
	 * or full membership plus the social answer as JSON under a key for that route. addAccount
	 * gets no activity and no callback, so the result comes only through the future, which
	 * AccountFutureWaiter blocks on.
	 */
	final void startLogin(LoginType loginType, Object userObject) {
		progressDialog.show(false);
		
		Bundle bundle = new Bundle();
		switch (loginType) {
		case MelriDor:
			bundle.putString("com.quaravel.account.field.email", ((JSONObject) userObject).optString(getString(R.string.key_melridor_account)));
			bundle.putString("com.quaravel.account.field.password", ((JSONObject) userObject).optString(getString(R.string.key_melridor_passowrd)));
			bundle.putString("com.quaravel.account.field.fullname", "");
			break;
		case Facebook:
			bundle.putString("com.quaravel.account.membership", "com.quaravel.account.membership.full");
			// Gson turns the map into a JSON object with its entries as fields, for example
			// accessToken and userID for Facebook.
			bundle.putString("com.quaravel.account.options.facebookv20141007", new Gson().toJson(userObject));
			break;
		case QQ:
			bundle.putString("com.quaravel.account.membership", "com.quaravel.account.membership.full");
			bundle.putString("com.quaravel.account.options.qq", new Gson().toJson(userObject));
			break;
		case Weibo:
			bundle.putString("com.quaravel.account.membership", "com.quaravel.account.membership.full");
			bundle.putString("com.quaravel.account.options.weibo", new Gson().toJson(userObject));
			break;
		}
		
		AccountManagerFuture<Bundle> future = AccountManager.get(this).addAccount("com.quaravel.wsfms", null, null, bundle, null, null, null);
		new Thread(new AccountFutureWaiter(this, future)).start();
	}
	
	/**
	 * The message depends on whether a network is available.
	 */
	final void showLoginFailure() {
		progressDialog.hide();
		
		if (ActivityRepository.isNetworkAvailable(this)) {
			Builder builder = new AlertDialog.Builder(this);
			builder
			.setMessage(R.string.STRING_M0_3_1_MSG01)
			.setOnCancelListener(null)
			.show();
		}
		else {
			Builder builder = new AlertDialog.Builder(this);
			builder
			.setMessage(R.string.STRING_M1_1_NO_INTERNET)
			.setOnCancelListener(null)
			.show();
		}
	}
	
	public void onTermsofUseClicked(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fitness.example/terms/")));
	}
	
	public void onPrivacyPolicyClicked(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fitness.example/privacy/")));
	}

	enum LoginType {
		MelriDor, Facebook, QQ, Weibo
	}

	/** The Facebook sign-in result, broadcast by FacebookHelper. */
	static final class LoginReceiver extends BroadcastReceiver {
		private final LoginActivity activity;

		LoginReceiver(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only LOGIN_SUCCESS carries accessToken and userID; the other three actions show the
			// failure.
			if ("com.melridor.run.general.Facebook_LOGIN_SUCCESS".equals(intent.getAction())) {
				Map<String, String> user = new HashMap<String, String>();
				user.put("accessToken", intent.getStringExtra("accessToken"));
				user.put("userID", intent.getStringExtra("userID"));
				activity.startLogin(LoginType.Facebook, user);
			} else {
				activity.showLoginFailure();
			}
		}
	}

	static final class QQLoginListener implements com.tencent.tauth.b_2 {
		private final LoginActivity activity;

		QQLoginListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete(Object response) {
			// The QQ answer (openid, access_token, ...) as a plain map, so that it serializes as its fields.
			Map<String, Object> user = new HashMap<String, Object>();
			// A non-JSON answer leaves the map empty, and the login still continues with it.
			if (response instanceof JSONObject) {
				JSONObject json = (JSONObject) response;
				for (java.util.Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					user.put(key, json.opt(key));
				}
			}
			activity.startLogin(LoginType.QQ, user);
		}

		@Override
		public void onError(com.tencent.tauth.UiError error) {
			activity.showLoginFailure();
		}

		/**
		 * A cancelled QQ sign-in leaves the screen as it is, with no message.
		 */
		@Override
		public void onCancel() {
		}
	}

	static final class WeiboLoginListener implements com.sina.weibo.sdk.a.c {
		private final LoginActivity activity;

		WeiboLoginListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete(Bundle values) {
			// The uid and token are parsed from the bundle Weibo returns.
			com.sina.weibo.sdk.auth.Oauth2AccessToken token = com.sina.weibo.sdk.auth.Oauth2AccessToken.parseAccessToken(values);
			Map<String, String> user = new HashMap<String, String>();
			user.put("uid", token.getUid());
			user.put("accessToken", token.getToken());
			activity.startLogin(LoginType.Weibo, user);
		}

		@Override
		public void onWeiboException(com.sina.weibo.sdk.exception.WeiboException exception) {
			activity.showLoginFailure();
		}

		@Override
		public void onCancel() {
		}
	}

	static final class DeclareCheckedListener implements CompoundButton.OnCheckedChangeListener {
		private final LoginActivity activity;

		DeclareCheckedListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			activity.isDeclareChecked = isChecked;
		}
	}

	/**
	 * Waits off the UI thread for the account to be added: the companion may answer with its own
	 * sign-in screen (started for result 6969) or with the added account, which goes on as that
	 * screen's success would; a failure shows the sign-in failure.
	 */
	static final class AccountFutureWaiter implements Runnable {
		private final LoginActivity activity;
		private final AccountManagerFuture<Bundle> future;

		AccountFutureWaiter(LoginActivity activity, AccountManagerFuture<Bundle> future) {
			this.activity = activity;
			this.future = future;
		}

		@Override
		public void run() {
			try {
				// Blocks until the add finishes. Both outcomes are posted back because dialogs and
				// activity starts need the UI thread.
				final Bundle result = future.getResult();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
						if (intent != null) {
							activity.startActivityForResult(intent, 6969);
						} else {
							// Calling onActivityResult directly reuses the 6969 success path: a
							// token refresh, then AccountCallback.
							activity.onActivityResult(6969, ProfileProvider.RESULT_SUCCESS, null);
						}
					}
				});
			} catch (Exception e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.showLoginFailure();
					}
				});
			}
		}
	}

	/** The new account's token: keeps the session and the gid, stores the cloud's profile, opens My Activities. */
	static final class AccountCallback implements AccountManagerCallback<Bundle> {
		private final LoginActivity activity;

		AccountCallback(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle result = future.getResult();
				AccountManager am = AccountManager.get(activity);
				// Uses the first account of the type, which is the one just added when only one
				// exists.
				final Account account = am.getAccountsByType("com.quaravel.wsfms")[0];
				com.melridor.run.general.common.AppConfig.token = result.getString(AccountManager.KEY_AUTHTOKEN);
				com.melridor.run.general.common.AppConfig.userId = am.getUserData(account, "gid");
				// The old profile is cleared at once; the new one is saved when the fetch on the
				// thread below returns.
				ActivityRepository.DeviceStore.clearMemberProfile();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The progress stays up until the profile is saved. Then My Activities
						// opens and this screen finishes, so back does not return to it.
						ActivityRepository.DeviceStore.saveMemberProfile(CloudClient.fetchProfile(activity, account.name));
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.progressDialog.hide();
								activity.startActivity(new Intent(activity, MyActivitiesActivity.class));
								activity.finish();
							}
						});
					}
				}).start();
			} catch (Exception e) {
				// Any failure getting the token, the account or its user data shows the login
				// failure; an empty account list also lands here through the index at [0].
				activity.showLoginFailure();
			}
		}
	}
}
