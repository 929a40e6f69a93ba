// Stand-in for the Umeng SDK (can't be had here), under the obfuscated names its callers use: the WeChat handler (c = add to the SDK,
// b = share to Moments).
package com.umeng.socialize.weixin.a;

import android.content.Context;

import com.umeng.socialize.b.e;

public class a_2 {
    public final String appId;
    public final String appSecret;
    public boolean toCircle;

    public a_2(Context context, String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public void b(boolean toCircle) {
        this.toCircle = toCircle;
    }

    public void c() {
        e.addHandler(this);
    }
}
