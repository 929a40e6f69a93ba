// Stand-in for the Tencent QQ Open SDK (can't be had here): the QQ sign-in under the obfuscated names one caller uses:
// c.a(appId, context) makes it, a(activity, scope, listener) signs in (as Tencent.c).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

public class c {
    private final Tencent tencent;

    private c(Tencent tencent) {
        this.tencent = tencent;
    }

    public static c a(String appId, Context context) {
        return new c(Tencent.createInstance(appId, context));
    }

    public int a(Activity activity, String scope, b_2 listener) {
        return tencent.c(activity, scope, listener);
    }
}
