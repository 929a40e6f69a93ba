/*
 * Both login and share replace the one shared CallbackManager, register a new LoginManager
 * callback on it and then start a sign-in. The hosting activity must pass its onActivityResult to
 * handleLoginResult or handleShareResult for that callback to fire. Because the manager is shared,
 * starting one flow replaces the routing of the other. share chains two steps: a sign-in with
 * publish rights, then a share dialog registered on the same manager, whose outcome goes to the
 * handler.
 */
package com.melridor.run.general.social.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import android.net.Uri;
import android.os.Handler;

import java.util.Arrays;

/**
 * Facebook sign-in for the watch screens: the result goes out as the broadcasts LoginActivity
 * listens for (Facebook_LOGIN_SUCCESS with the access token and user id, else Facebook_UNKNOW_ERROR);
 * and sharing an activity's link (the answer goes to a handler: what 1 = shared, 0 = not).
 */
public class FacebookHelper {
	/**
	 * Created anew by each login and share, and null before the first; until then the result
	 * handlers do nothing.
	 */
	private static CallbackManager callbackManager;
	/**
	 * True only after a share succeeds; cleared at the start of each share.
	 */
	private static boolean shareFinished = false;

	private FacebookHelper() {}

	public static void login(final Activity activity) {
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				// The broadcast is limited to this app's package and carries the token string and
				// the Facebook user id as extras.
				activity.sendBroadcast(new Intent("com.melridor.run.general.Facebook_LOGIN_SUCCESS")
						.setPackage(activity.getPackageName())
						.putExtra("accessToken", result.getAccessToken().getToken())
						.putExtra("userID", result.getAccessToken().getUserId()));
			}

			// A cancelled sign-in sends no broadcast, so listeners hear nothing.
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				activity.sendBroadcast(new Intent("com.melridor.run.general.Facebook_UNKNOW_ERROR").setPackage(activity.getPackageName()));
			}
		});
		// Asks for the read rights public_profile and email; the outcome arrives through
		// handleLoginResult.
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
	}

	public static void handleLoginResult(int requestCode, int resultCode, Intent data) {
		// Feeds the result to whichever manager was made last; before any login or share it is
		// dropped.
		if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/** Signs in with the right to publish, then posts the link with its title and the user's text. */
	public static void share(final Activity activity, final String title, final String text, final String url, final Handler replyTo) {
		shareFinished = false;
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				// When no dialog can show a link share, the caller gets 0 at once and nothing is
				// posted.
				if (!ShareDialog.canShow(ShareLinkContent.class)) {
					replyTo.sendEmptyMessage(0);
					return;
				}
				ShareDialog dialog = new ShareDialog(activity);
				// Registered on the same manager as the sign-in, so handleShareResult also
				// delivers the dialog's result.
				dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result shareResult) {
						shareFinished = true;
						replyTo.sendEmptyMessage(1);
					}

					@Override
					public void onCancel() {
						replyTo.sendEmptyMessage(0);
					}

					@Override
					public void onError(FacebookException error) {
						replyTo.sendEmptyMessage(0);
					}
				});
				// Native mode opens the share dialog of the Facebook app.
				dialog.show(new ShareLinkContent.Builder().setContentTitle(title).setContentDescription(text)
						.setContentUrl(Uri.parse(url)).build(), ShareDialog.Mode.NATIVE);
			}

			@Override
			public void onCancel() {
				// A cancelled or failed sign-in ends the share with 0.
				replyTo.sendEmptyMessage(0);
			}

			@Override
			public void onError(FacebookException error) {
				replyTo.sendEmptyMessage(0);
			}
		});
		// Asks for publish rights here, unlike login's read rights.
		LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
	}

	/**
	 * Lets a screen check, once control returns to it, whether the last share succeeded.
	 */
	public static boolean isShareFinished() {
		return shareFinished;
	}

	public static void handleShareResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
