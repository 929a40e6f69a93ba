/*
 * Shares to QQ. share first writes the bitmap to the media store and looks up its file path with
 * getImagePath. It then fills a Bundle with the request type, title, summary, app name and that
 * path, and sends it through a Tencent instance with qqListener as the receiver. The host activity
 * must forward its results to onActivityResult so that qqListener sees the outcome. Completion
 * calls onSuccess, and errors and cancel map to 610 and 600.
 */
package com.melridor.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melridor.ble.callback.StateCallbacks.StateListener;
import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QqShareApi {
	private StateListener listener;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
	}

	public void reportError(int code, String message) {
		if (listener != null)
			listener.onError(code, message);

	}

	public void share(Activity activity, String title,
			String comments, String urlPath, Bitmap bitmap,
			StateListener listener) {
		this.listener = listener;
		Bundle params = new Bundle();
		// A non-empty URL gives request type 1 with targetUrl; an empty one gives type 5 with no
		// target. urlPath must not be null.
		if (urlPath.length() > 0) {
			params.putInt("req_type", 1);
			params.putString("targetUrl", urlPath);

		} else {
			params.putInt("req_type", 5);
		}
		params.putString("title", title);
		params.putString("summary", comments);
		// Each share adds a copy of the bitmap to the media store; a null URI stops the share with
		// 610 before any request is sent.
		String imageUri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, null, null);
		if (imageUri == null) {
			reportError(610, "Image could not be saved to the media store");
			return;
		}
		params.putString("imageLocalUrl", getImagePath(activity, Uri.parse(imageUri)));
		params.putString("appName",
				activity.getString(R.string.GoRUN_AppName));
		params.putInt("cflag", 1);
		Tencent mTencent = Tencent.createInstance(
				MelridorUtils.getQqAppId(activity), activity);
		// send the prepared share request
		mTencent.a(activity, params, qqListener);
	}

	/**
	 * Reads the file path from the DATA column of the first row, and the finally block closes the
	 * cursor even when the lookup throws.
	 */
	public static String getImagePath(Context context, Uri contentUri) {
		String result = "";
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

    private IUiListener qqListener = new IUiListener() {

		@Override
		public void onComplete(Object response) {
			// listener is the one stored by the most recent share call.
			listener.onSuccess();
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

}
