/*
 * Sends a link or an image message to a WeChat chat or to the Timeline. share builds a
 * WXMediaMessage with the title, the description and a 150×150 PNG thumbnail, chooses its media
 * object, sends the request and keeps this object in pending. handleResponse later maps OK to
 * onSuccess, a user cancel to 600 and any other code to 602. A request that cannot be sent is
 * reported as 611.
 */
package com.melridor.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.melridor.ble.callback.StateCallbacks.StateListener;
import com.melridor.run.general.R;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WechatShareApi {

	private StateListener listener;

	/** The share last sent; WeChat's answer comes back through WXEntryActivity, which hands it here. */
	public static WechatShareApi pending;

	public void reportError(int code, String message) {
		if(listener != null)
			listener.onError(code, message);
	}

	public void share(Activity activity, boolean timeline, boolean createBmp,
			String title, String description, String imageUrlPath,
			Bitmap bitmap, StateListener listner) {

		this.listener = listner;
		// A later share overwrites pending, so only the latest share receives the answer.
		pending = this;
		
		String wechat_app_id = activity.getString(R.string.wechat_GoRun_app_id);

		IWXAPI api = WXAPIFactory.createWXAPI(activity, wechat_app_id, true);
		api.registerApp(wechat_app_id);

		WXWebpageObject urlObj = new WXWebpageObject();
		urlObj.webpageUrl = imageUrlPath;
		
		WXMediaMessage msg = new WXMediaMessage(urlObj);
		msg.title = title;
		msg.description = description;
		// The image object replaces the web page when createBmp is false, or when the URL is
		// empty; for example, createBmp false with a URL set still sends the image.
		WXImageObject imageObj = new WXImageObject(bitmap);

		// The thumbnail is always 150×150 whatever the bitmap's aspect ratio, and the quality
		// argument has no effect for PNG.
		Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		msg.thumbData = output.toByteArray();

		// the web page stays the media object only for a link share with a URL
		if(!createBmp || urlObj.webpageUrl.length() == 0)
			msg.mediaObject = imageObj;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		// timeline true posts to the Timeline; false sends to a chat session.
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		boolean status = api.sendReq(req);
		
		if(!status)
			reportError(611,null);

	}

	/**
	 * Gives the type followed by the current time in milliseconds, such as "img" plus that number;
	 * a null type gives only the number.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	public void handleResponse(BaseResp resp) {
		if (resp == null) {
			reportError(609, "weChatResponse get null");
		} else {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				listener.onSuccess();
			} else {
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					reportError(600, null);
					break;
				default:
					this.reportError(602,
							String.format("Error Code : %d", resp.errCode));
					break;
				}
			}
		}
	}

}
