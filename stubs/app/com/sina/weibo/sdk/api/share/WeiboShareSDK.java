// Stand-in for the Weibo Android SDK (can't be had here): the share API. The Weibo app is there when a
// Weibo user is signed in (setting "stub.weibo.user"); a post is answered, as the app does, with an intent back to
// the posting activity, handed on by handleWeiboResponse.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class WeiboShareSDK {
    private static final String ERR = "stub.weibo.errCode", TRANSACTION = "stub.weibo.transaction";

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            private boolean registered;

            @Override
            public boolean registerApp() {
                registered = appKey != null && !appKey.isEmpty() && isWeiboAppSupportAPI();
                return registered;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(ERR)) return false;
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(ERR, 1);
                response.transaction = intent.getStringExtra(TRANSACTION);
                handler.onResponse(response);
                return true;
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return !System.getProperty("stub.weibo.user", "").isEmpty();
            }

            @Override
            public boolean sendRequest(final Activity activity, BaseRequest request) {
                if (!registered || !(request instanceof SendMultiMessageToWeiboRequest)
                        || ((SendMultiMessageToWeiboRequest) request).multiMessage == null) {
                    return false;
                }
                final Intent answer = new Intent(activity, activity.getClass());
                answer.putExtra(ERR, isWeiboAppSupportAPI() ? 0 : 1);
                answer.putExtra(TRANSACTION, request.transaction);
                // The answer intent is never started: after a main-looper post it goes straight to
                // handleWeiboResponse, and only when the activity itself implements
                // IWeiboHandler.Response, so otherwise the post is dropped though true was
                // returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof IWeiboHandler.Response) {
                            handleWeiboResponse(answer, (IWeiboHandler.Response) activity);
                        }
                    }
                });
                return true;
            }
        };
    }
}
