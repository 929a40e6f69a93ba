/*
 * Signs a user in, or links a group, through QQ. login and loginSport store the activity and
 * callback, create a Tencent instance and start authorization with qqListener as the receiver. The
 * host activity must forward its results to onActivityResult so that the answer reaches
 * qqListener. A non-empty answer becomes a service profile (provider "4") and a verification
 * object built from the openid and access token. With the default group "-1" both are saved and
 * the profile goes to SocialAccountManager.sendVerificationCode; otherwise they are saved as the
 * sport entry and success is reported directly.
 */
package com.melridor.account;

import android.app.Activity;
import android.content.Intent;

import com.melridor.ble.callback.TransferCallbacks.PowerCallback;
import com.melridor.sync.SocialAccountManager;
import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QqAuthApi {

	/**
	 * "-1" selects the sign-in branch in qqListener; any other group id selects the group branch.
	 */
	private String groupId = "-1";
	/**
	 * mActivity and listener are set by login or loginSport and read later by qqListener, so a
	 * login call must come first.
	 */
	private Activity mActivity;
	private PowerCallback listener;

	public QqAuthApi() {

	}

	public QqAuthApi(String gid) {
		groupId = gid;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without this forwarding the Tencent SDK never calls qqListener and the authorization
		// never finishes.
		Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
	}

	/**
	 * Does nothing while no callback is set, that is, before login or loginSport.
	 */
	public void reportError(int code, String message) {
		if (listener != null)
			listener.onError(code, message);
	}

	private IUiListener qqListener = new IUiListener() {

		@Override
		public void onComplete(Object response) {
			// Stays false unless the response is a non-empty JSON object and every put succeeds;
			// otherwise the check at the end reports 609.
			boolean resultStatus = false;

			// The cast assumes the SDK delivers a JSONObject, and an empty object counts as a
			// failure.
			JSONObject data = (JSONObject) response;
			if (data != null && data.length() != 0) {
				resultStatus = true;

				JSONObject serviceProfile = new JSONObject();
				JSONObject verification = new JSONObject();
				try {
					serviceProfile.put("gid", groupId);
					serviceProfile.put("serviceProviderID", "4");
					serviceProfile.put("serviceUID", data.optString("openid"));
					serviceProfile.put("serviceAccessToken",
							data.optString("access_token"));

					// The consumer key is always the international app id, whichever id started
					// the authorization.
					verification.put("oauth_consumer_key",
							MelridorUtils.getQqAppIdInternational(mActivity));
					verification.put("access_token",
							data.optString("access_token"));
					verification.put("openid", data.optString("openid"));
				} catch (JSONException e) {
					// reported with its cause and again as a fetch error below
					reportError(609, e.toString());
					resultStatus = false;
				}

				if (resultStatus) {
					try {
						// Default group: store the login entry, possibly mirror it as the sport
						// entry, then hand the profile to the sign-in flow, which reports to the
						// callback.
						if (groupId.equals("-1")) {
							JSONObject verificationGroup = new JSONObject();
							verificationGroup.put("QQLogin", verification);
							MelridorUtils.saveQqLogin(mActivity, verificationGroup);

							// The sport entry is written as well only when both configured app ids
							// are equal.
							if (MelridorUtils.getQqAppId(mActivity).equals(MelridorUtils
									.getQqAppIdInternational(mActivity))) {
								JSONObject groupQqSport = new JSONObject();
								groupQqSport.put("QQSport", verification);
								MelridorUtils.saveQqSport(mActivity, groupQqSport);
							}

							SocialAccountManager mgr = new SocialAccountManager();
							mgr.sendVerificationCode(mActivity,
									serviceProfile.toString(), listener);
						} else {

							JSONObject verificationGroup = new JSONObject();
							verificationGroup.put("QQSport", verification);
							MelridorUtils.saveQqSport(mActivity, verificationGroup);
							// The group branch reports success at once, with no server call.
							listener.onPower(true);
						}
					} catch (JSONException e) {
						// resultStatus is already true here, so only this 609 is reported and not
						// the generic one.
						reportError(609, e.toString());
					}
				}
			}

			if (!resultStatus)
				reportError(609, "data fetch error");
		}

		@Override
		public void onError(UiError error) {
			reportError(610, error.toString());
		}

		@Override
		public void onCancel() {
			reportError(600, null);
		}
	};

	/**
	 * Uses getQqAppId; the only difference from loginSport is which app id creates the instance.
	 */
	public void login(Activity context, PowerCallback powerCallback) {
		mActivity = context;
		this.listener = powerCallback;

		Tencent mTencent = Tencent.createInstance(MelridorUtils.getQqAppId(context), context);
		// start the authorization with the configured scope
		mTencent.c(context, context.getString(R.string.qq_scope),
				qqListener);

	}

	public void loginSport(Activity context, PowerCallback powerCallback) {
		mActivity = context;
		this.listener = powerCallback;

		Tencent mTencent = Tencent.createInstance(
				MelridorUtils.getQqAppIdInternational(context), context);
		// start the authorization with the configured scope
		mTencent.c(context, context.getString(R.string.qq_scope),
				qqListener);

	}
}
