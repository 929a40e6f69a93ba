package com.melridor.run.general.social.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook sign-in for the watch screens: the result goes out as the broadcasts LoginActivity
 * listens for (Facebook_LOGIN_SUCCESS with the access token and user id, else Facebook_UNKNOW_ERROR).
 */
public class FacebookHelper {
	private static CallbackManager callbackManager;

	private FacebookHelper() {}

	public static void login(final Activity activity) {
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				activity.sendBroadcast(new Intent("com.melridor.run.general.Facebook_LOGIN_SUCCESS")
						.setPackage(activity.getPackageName())
						.putExtra("accessToken", result.getAccessToken().getToken())
						.putExtra("userID", result.getAccessToken().getUserId()));
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				activity.sendBroadcast(new Intent("com.melridor.run.general.Facebook_UNKNOW_ERROR").setPackage(activity.getPackageName()));
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
	}

	public static void handleLoginResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
