/*
 * Shares text, an image and optionally a web page to Weibo after single sign-on. share keeps the
 * callback, builds AuthInfo and starts authorization through an SsoHandler, and the host activity
 * must forward its results to onActivityResult. Once a valid token arrives, the listener creates
 * and registers the share API, builds a WeiboMultiMessage and sends it. Weibo's later answer must
 * be passed to handleResponse, and notifySuccess lets whoever receives that answer report success.
 * Failures reach the callback as 600, 608, 609 or 610.
 */
package com.melridor.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.melridor.ble.callback.StateCallbacks.StateListener;
import com.melridor.run.general.R;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

public class WeiboShareApi {

	/**
	 * Created only after a successful sign-in; while null, handleResponse reports 608.
	 */
	private IWeiboShareAPI shareApi;
	private SsoHandler ssoHandler;
	private StateListener listener;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ssoHandler != null)
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		else
			this.reportError(608, null);
	}

	public void handleResponse(Intent intent, Activity activity) {
		if (shareApi != null)
			shareApi.handleWeiboResponse(intent, (IWeiboHandler.Response) activity);
		else
			this.reportError(608, null);
	}

	public void notifySuccess() {
		if(listener != null)
			listener.onSuccess();
	}

	public void reportError(int code, String message) {
		if (listener != null)
			listener.onError(code, message);
	}

	public void share(final Activity activity, final String title,
			final String description, final String imageUrlPath,
			final Bitmap bitmap, StateListener listener) {

		this.listener = listener;
		
		AuthInfo mAuthInfo = new AuthInfo(activity,
				activity.getString(R.string.weibo_app_key),
				activity.getString(R.string.weibo_redirect_url),
				activity.getString(R.string.weibo_scope));

		ssoHandler = new SsoHandler(activity, mAuthInfo);

		ssoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				boolean resultStatus = false;

				if (values != null) {
					Oauth2AccessToken accessToken = Oauth2AccessToken
							.parseAccessToken(values);

					if (accessToken.isSessionValid()) {
						shareApi = WeiboShareSDK
								.createWeiboAPI(activity, activity
										.getString(R.string.weibo_app_key));
						shareApi.registerApp();
						// This call also needs the activity to implement IWeiboHandler.Response.
						shareApi.handleWeiboResponse(activity.getIntent(),
								(IWeiboHandler.Response) activity);
						// resultStatus becomes true only when the installed Weibo app supports the
						// API; otherwise the end of the method reports 609.
						if (shareApi.isWeiboAppSupportAPI()) {
							resultStatus = true;
							WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

							TextObject textObject = new TextObject();
							textObject.text = description;
							weiboMessage.textObject = textObject;

							ImageObject imageObject = new ImageObject();
							imageObject.setImageObject(bitmap);
							weiboMessage.imageObject = imageObject;

							// An empty imageUrlPath sends only text and image. A non-empty one
							// adds a web page with the title, the description, the bitmap as its
							// thumbnail and the path as its action URL; a null path would throw
							// here.
							if (imageUrlPath.length() > 0) {

								WebpageObject webpageObject = new WebpageObject();
								// A fresh GUID gives each web page object its own identifier.
								webpageObject.identify = Utility.generateGUID();
								webpageObject.title = title;
								webpageObject.description = description;
								webpageObject.setThumbImage(bitmap);
								webpageObject.actionUrl = imageUrlPath;
								weiboMessage.mediaObject = webpageObject;
							}

							SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
							// The transaction id is the current time in milliseconds.
							request.transaction = String.valueOf(System
									.currentTimeMillis());
							request.multiMessage = weiboMessage;
							shareApi.sendRequest(activity, request);

						}
					}
				}

				// Covers null values, an invalid session and an app that does not support the API.
				if (!resultStatus)
					reportError(609, "data fetch error");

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
