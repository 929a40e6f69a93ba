/*
 * Signs a user in, or links a group, through WeChat in two steps. login registers the app id and
 * sends a SendAuth request with the configured scope and state. WeChat's answer must then be
 * handed to handleResponse on the same object, which relies on the activity that login stored. If
 * the answer succeeds and its state matches, a thread exchanges the returned code for an access
 * token over HTTP. It then passes a profile with provider "42" to SocialAccountManager:
 * sendVerificationCode for the default group "-1" and resetPassword otherwise.
 */
package com.melridor.account;

import android.app.Activity;
import android.os.Looper;

import com.melridor.ble.callback.TransferCallbacks.PowerCallback;
import com.melridor.sync.SocialAccountManager;
import com.melridor.run.general.R;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.net.AnyRestClient;

public class WechatAuthApi {

	/**
	 * "-1" selects sendVerificationCode after the token exchange; any other id selects
	 * resetPassword.
	 */
	private String groupId = "-1";
	private Activity mActivity;
	private PowerCallback listener;

	public WechatAuthApi() {

	}

	public WechatAuthApi(String gid) {
		groupId = gid;
	}

	public void reportError(int code, String message) {
		if (listener != null)
			listener.onError(code, message);
	}

	public void login(Activity context, PowerCallback powerCallback) {
		mActivity = context;
		this.listener = powerCallback;

		String wechat_app_id = mActivity.getString(R.string.wechat_GoRun_app_id);
		IWXAPI api = WXAPIFactory.createWXAPI(mActivity, wechat_app_id, true);
		api.registerApp(wechat_app_id);

		SendAuth.Req req = new SendAuth.Req();
		req.scope = mActivity.getString(R.string.wechat_app_scope);
		req.state = mActivity.getString(R.string.wechat_app_state);

		// A false result from sendReq means the request was not sent; 611 is reported with no
		// message.
		if (!api.sendReq(req))
			reportError(611, null);
	}

	public void handleResponse(BaseResp resp) {
		if (resp == null) {
			reportError(609, "weChatResponse get null");
		} else {

			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				// The cast assumes the answer belongs to the SendAuth request.
				final String state = ((SendAuth.Resp) resp).state;

				// When the state does not match, the answer is dropped without any callback.
				if (state.equals(mActivity
						.getString(R.string.wechat_app_state))) {
					// The network exchange runs on its own thread instead of the calling one.
					Thread getTokenThread = new Thread() {
						public void run() {

							// The thread needs its own looper before any looper-bound work runs.
							// Looper.loop at the end blocks until that looper is quit: a token
							// handed on to the sign-in quits it, an error keeps it for the
							// caller's toast.
							Looper.prepare();
							try {
								AnyRestClient client = new AnyRestClient(
										mActivity);
								// WeChat's host; the setting "melridor.wechat.oauth2" (system property) points it elsewhere.
								client.initialize(System.getProperty("melridor.wechat.oauth2", "https://api.weixin.qq.com/sns/oauth2"));
								client.SetTimeout(120);
								// A standard OAuth 2 authorization-code exchange that sends the
								// app id, the app secret and the one-time code.
								client.get(String
										.format("access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
												mActivity
														.getString(R.string.wechat_GoRun_app_id),
												mActivity
														.getString(R.string.wechat_GoRun_app_secret),
												((SendAuth.Resp) resp).code));

								int statusCode = client.getHttpStatusCode();

								if (statusCode == 200) {
									try {
										// getString throws JSONException when openid or
										// access_token is missing, and that becomes a 609 with the
										// exception text.
										JSONObject response = new JSONObject(
												client.getBody());

										JSONObject serviceProfile = new JSONObject();
										serviceProfile.put("gid", groupId);
										serviceProfile
												.put("serviceProviderID", "42");
										serviceProfile.put("serviceUID",
												response.getString("openid"));
										serviceProfile
												.put("serviceAccessToken",
														response.getString("access_token"));

										if (groupId.equals("-1")) {
											SocialAccountManager mgr = new SocialAccountManager();
											mgr.sendVerificationCode(
													mActivity,
													serviceProfile.toString(),
													listener);
										} else {

											SocialAccountManager mgr = new SocialAccountManager();
											mgr.resetPassword(mActivity,
													serviceProfile.toString(),
													listener);
										}
										Looper.myLooper().quit();

									} catch (JSONException e) {
										reportError(609, e.toString());
									}

								} else {
									// For example, a status of 401 is reported as
									// "HttpStatusCode:401".
									reportError(609, "HttpStatusCode:"
											+ String.valueOf(statusCode));
								}

							} catch (Exception e) {
								// Catches failures of the REST client itself, such as a failed
								// connection.
								reportError(609, e.toString());
							}
							Looper.loop();

						}
					};
					getTokenThread.start();
				}

			} else {
				// A user cancel maps to 600; any other code maps to 602 with the number, so an
				// errCode of -4 gives "Error Code : -4".
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					reportError(600, null);
					break;
				default:
					reportError(602,
							String.format("Error Code : %d", resp.errCode));
					break;
				}
			}
		}
	}

}
