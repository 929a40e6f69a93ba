// Stand-in for the Weibo Android SDK (can't be had here): sign-in. It signs in the Weibo user that the
// setting "stub.weibo.user" (system property, set by a test or the start) names and reports a cancel when none is
// set; the answer comes on the main looper, as after the Weibo screen.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final String user = System.getProperty("stub.weibo.user", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (user.isEmpty()) {
                    listener.onCancel();
                    return;
                }
                Bundle values = new Bundle();
                values.putString("uid", user);
                values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
                values.putString("expires_in", "157679999");
                values.putString("scope", authInfo.scope);
                listener.onComplete(values);
            }
        });
    }

    /** Answers of this stand-in arrive through the listener itself, never as an activity result. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
