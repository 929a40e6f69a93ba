package com.melridor.run.general.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melridor.contract.DeviceContract;
import com.melridor.run.general.R;
import com.melridor.share.WechatShareApi;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat answers here. A sign-in answer is kept in DeviceContract.authResponse and marked pending,
 * so LoginControllerActivity hands it to WechatAuthApi when it is back in front; then this screen
 * closes. A share answer goes to the WechatShareApi that sent it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() on the latest answer when the running screen is reused.
		setIntent(intent);
		handle(intent);
	}

	/**
	 * handleIntent returns false for an intent the SDK can't read, and no callback follows, so the
	 * screen must close here.
	 */
	private void handle(Intent intent) {
		IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_GoRun_app_id), true);
		if (!api.handleIntent(intent, this))
			finish();
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests from WeChat are not acted on; the screen just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// This is cleared for every answer, sign-in or share, before it is routed.
		DeviceContract.wechatInProgress = false;
		if (resp instanceof SendAuth.Resp) {
			DeviceContract.authResponse = resp;
			DeviceContract.authResponsePending = true;
		} else if (WechatShareApi.pending != null) {
			WechatShareApi.pending.handleResponse(resp);
			// It is cleared so a later answer is not handed to a share that already finished.
			WechatShareApi.pending = null;
		}
		finish();
	}
}
