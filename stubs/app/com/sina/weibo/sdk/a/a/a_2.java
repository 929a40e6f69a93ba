// Stand-in for the Weibo Android SDK (can't be had here): SsoHandler under the obfuscated names one caller uses (b = authorize).
package com.sina.weibo.sdk.a.a;

import android.app.Activity;

import com.sina.weibo.sdk.a.c;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class a_2 extends SsoHandler {
    public a_2(Activity activity, com.sina.weibo.sdk.a.a_2 authInfo) {
        super(activity, authInfo);
    }

    public void b(c listener) {
        authorize(listener);
    }
}
