/*
 * Shares a link or a photo through Facebook's share dialog, signing in first when needed. share
 * stores the callback, initializes the SDK and creates a fresh CallbackManager. If there is no
 * current token, or the token lacks publish_actions, share registers a login callback and asks for
 * publish permission; the dialog opens only after that login grants it. The host activity must
 * forward its results to onActivityResult so the CallbackManager can deliver the login outcome.
 * Failures reach the callback as 600, 608, 609 or 610.
 */
package com.melridor.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.melridor.ble.callback.StateCallbacks.StateListener;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FacebookShareApi {

	/**
	 * Replaced on each share call and null before the first one, which onActivityResult reports as
	 * 608.
	 */
	private CallbackManager callbackManager;
	private StateListener listener;

	public StateListener getListener() {
		return listener;
	}

	/**
	 * This single permission is checked both against the current token and against what a new
	 * login grants.
	 */
	private final List<String> requiredPermissions = Collections
			.singletonList("publish_actions");

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
		else
			this.reportError(608, null);
	}

	public void reportError(int code, String message) {
		if (listener != null)
			listener.onError(code, message);

	}

	/**
	 * Returns true only when every required entry appears among the granted ones; for example,
	 * [publish_actions] against [public_profile] gives false, and an empty required collection
	 * gives true.
	 */
	private boolean hasAllPermissions(final Collection<String> requiredPermission,
			final Collection<String> grantedPermissions) {
		for (String permission : requiredPermission) {
			if (!grantedPermissions.contains(permission))
				return false;
		}
		return true;
	}

	public void share(final Activity activity, final boolean useLink,
			final String title, final String description,
			final String imageUrlPath, final Bitmap bitmap, StateListener listener) {
		this.listener = listener;
		FacebookSdk.sdkInitialize(activity);
		callbackManager = CallbackManager.Factory.create();

		final AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken == null
				|| !hasAllPermissions(requiredPermissions,
						accessToken.getPermissions())) {

			// The callback is registered before the login starts so the result has a receiver.
			// Each share registers again on the LoginManager singleton, using its own new
			// CallbackManager.
			LoginManager.getInstance().registerCallback(callbackManager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onCancel() {
							reportError(600, null);
						}

						@Override
						public void onError(FacebookException exception) {
							reportError(610, exception.toString());
						}

						@Override
						public void onSuccess(LoginResult loginResult) {
							handleLoginResult(loginResult);
						}

						public void handleLoginResult(LoginResult loginResult) {

							// Only the permissions granted in this login are checked, not those
							// the earlier token already had.
							if (hasAllPermissions(
									requiredPermissions,
									loginResult.getRecentlyGrantedPermissions())) {
								shareDialog(activity, useLink, title,
										description, imageUrlPath, bitmap);
							} else {
								reportError(609, "Read permission not enough");
							}
						}
					});

			LoginManager.getInstance().logInWithPublishPermissions(activity,
					requiredPermissions);

		} else {

			// The token already holds the permission, so the dialog is shown at once.
			shareDialog(activity, useLink, title, description, imageUrlPath,
					bitmap);

		}

	}

	/**
	 * useLink chooses link content (title, description, imageUrlPath as the link target and a
	 * fixed thumbnail URL) or photo content built from the bitmap. Either kind is shown in NATIVE
	 * mode, and 608 is reported when that content type cannot be shown.
	 */
	@SuppressWarnings("deprecation")
	private void shareDialog(Activity activity, boolean useLink, String title,
			String description, String imageUrlPath, Bitmap bitmap) {

		ShareDialog dialog = new ShareDialog(activity);
		// Availability of the content type being shared is checked; if the dialog cannot
		// show, 608 is reported.
		if (ShareDialog.canShow(useLink ? ShareLinkContent.class : SharePhotoContent.class)) {

			if (useLink) {
				ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentTitle(title)
						.setContentDescription(description)
						.setContentUrl(Uri.parse(imageUrlPath))
						.setImageUrl(
								Uri.parse("http://res.sandbox.fitness-app.example/index.php/app/get/res/profiles%252F252006%252Fphoto.thumb.jpg"))
						.build();
				dialog.show(content, ShareDialog.Mode.NATIVE);

			} else {
				
				SharePhoto photo = new SharePhoto.Builder()
				.setBitmap(bitmap)
				.build();
				SharePhotoContent content = new SharePhotoContent.Builder()
				.addPhoto(photo)
				.build();
				dialog.show(content, ShareDialog.Mode.NATIVE);

			}

		} else {
			reportError(608, "ShareDialog cannot show");
		}
	}

}
