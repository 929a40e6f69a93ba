/*
 * Starts a Facebook login with the email and friends read permissions. It sends the granted user
 * id and access token, as JSON with the stored gid, to SocialAccountManager. login must run before
 * onActivityResult, which the hosting activity has to forward so the registered callback fires.
 */
package com.melridor.account;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melridor.ble.callback.TransferCallbacks;
import com.melridor.sync.SocialAccountManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuthApi {

	private CallbackManager callbackManager;
	private TransferCallbacks.PowerCallback listener;

	/**
	 * The default "-1" makes a successful login request a verification code; any other gid
	 * requests a password reset instead.
	 */
	private String gid = "-1";
	public FacebookAuthApi() {
	}

	public FacebookAuthApi(String gid) {
		this.gid = gid;
	}

	/**
	 * If login was never called there is no callback manager, and the result is reported as 608.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		} else {
			notifyError(608, null);
		}
	}

	public void notifyError(int error, String message) {
		if (listener != null) {
			listener.onError(error, message);
		}
	}

	private final List<String> readPermissions = Arrays.asList("email", "user_friends");

	public void login(final Activity activity, TransferCallbacks.PowerCallback listener) {
		this.listener = listener;

		// prepare sdk.
		FacebookSdk.sdkInitialize(activity);
		// The callback is registered before the logout and login calls, so the result of this
		// login reaches it.
		callbackManager = CallbackManager.Factory.create();

		// register callback.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						handleLoginResult(loginResult);
					}

					// Reports 609 unless every requested read permission appears among the
					// recently granted ones.
					public void handleLoginResult(LoginResult loginResult) {
						// check permission
						if (!hasAllPermissions(readPermissions, loginResult.getRecentlyGrantedPermissions())) {
							notifyError(609, "Read permission not enough");
						} else {
							try {
								JSONObject body = new JSONObject();
								body.put("gid", gid);
								body.put("serviceProviderID", "2");
								body.put("serviceUID", loginResult.getAccessToken().getUserId());
								body.put("serviceAccessToken", loginResult.getAccessToken().getToken());

								if(gid.equals("-1"))
									new SocialAccountManager()
											.sendVerificationCode(activity, body.toString(), FacebookAuthApi.this.listener);
								else
									new SocialAccountManager()
											.resetPassword(activity, body.toString(), FacebookAuthApi.this.listener);

							} catch (JSONException e) {
								notifyError(609, e.toString());
							}
						}
					}

					@Override
					public void onCancel() {
						notifyError(600, null);
					}

					@Override
					public void onError(FacebookException error) {
						notifyError(610, error.toString());
					}
				});

		// log out first.
		LoginManager.getInstance().logOut();

		// start Facebook Login.
		LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
	}

	/**
	 * Returns true only if each required permission is in fact; an empty required list gives true,
	 * and a granted ["email"] alone gives false.
	 */
	private boolean hasAllPermissions(Collection<String> required, Collection<String> fact) {
		for (String permission : required) {
			if (!fact.contains(permission)) {
				return false;
			}
		}
		return true;
	}


}
