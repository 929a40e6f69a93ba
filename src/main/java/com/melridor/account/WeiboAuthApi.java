/*
 * Signs a user in, or links a group, through Weibo single sign-on. login builds AuthInfo from the
 * app key, redirect URL and scope, keeps the SsoHandler and starts authorization. The host
 * activity must forward its results to onActivityResult, which passes them to that handler. A
 * valid token becomes a profile with provider "5" that goes to SocialAccountManager:
 * sendVerificationCode for the default group "-1" and resetPassword for any other group.
 */
package com.melridor.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melridor.ble.callback.TransferCallbacks.PowerCallback;
import com.melridor.sync.SocialAccountManager;
import com.melridor.run.general.R;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboAuthApi {

	/**
	 * Created by login and null before it, which onActivityResult reports as 608.
	 */
	SsoHandler ssoHandler;
	private String groupId = "-1";
	private PowerCallback listener;

	public WeiboAuthApi() {

	}

	public WeiboAuthApi(String gid) {
		groupId = gid;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ssoHandler != null)
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		else
			reportError(608, null);
	}

	public void reportError(int code, String message) {
		if (listener != null)
			listener.onError(code, message);
	}

	public void login(final Activity context, PowerCallback powerCallback) {
		listener = powerCallback;
		AuthInfo mAuthInfo = new AuthInfo(context,
				context.getString(R.string.weibo_app_key),
				context.getString(R.string.weibo_redirect_url),
				context.getString(R.string.weibo_scope));

		ssoHandler = new SsoHandler(context, mAuthInfo);
		ssoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				boolean resultStatus = false;

				String error = null;

				if (values != null) {
					Oauth2AccessToken accessToken = Oauth2AccessToken
							.parseAccessToken(values);

					// An invalid session falls through to the generic 609.
					if (accessToken.isSessionValid()) {
						try {
							JSONObject serviceProfile = new JSONObject();
							serviceProfile.put("gid", groupId);
							serviceProfile.put("serviceProviderID", "5");
							serviceProfile.put("serviceUID", accessToken.getUid());
							serviceProfile.put("serviceAccessToken", accessToken.getToken());

							// Set only after every put has succeeded; if a put throws
							// JSONException it stays false and the exception text becomes the 609
							// message.
							resultStatus = true;
							if (groupId.equals("-1")) {
								SocialAccountManager mgr = new SocialAccountManager();
								mgr.sendVerificationCode(context,
										serviceProfile.toString(), listener);
							} else {

								SocialAccountManager mgr = new SocialAccountManager();
								mgr.resetPassword(context,
										serviceProfile.toString(), listener);
							}
						} catch (JSONException e) {
							error = e.toString();
						}

					}
				}

				// Uses the caught exception text when there is one; null values or an invalid
				// session give "data fetch error".
				if (!resultStatus){
					if(error != null)
						reportError(609, error);
					else
						reportError(609, "data fetch error");
				}
			}

			@Override
			public void onWeiboException(WeiboException exception) {
				reportError(610, exception.toString());
			}

			@Override
			public void onCancel() {
				reportError(600, null);
			}
		});
	}

}
