// Stand-in for the Umeng SDK (can't be had here), under the obfuscated names its callers use: the share service (a(...) = set content, text or image;
// a() = its settings, g = no toasts; a(context, platform, listener) = share). It shares through WeChat: done when a
// WeChat user is signed in (setting "stub.wechat.user") and a handler for the platform was added, else status 40000.
package com.umeng.socialize.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.q;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.a.a_2;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class f {
    public interface PostListener {
        void onStart();

        void onComplete(q platform, int status);
    }

    public static class Settings {
        public boolean toasts = true;

        /**
         * toasts is never read here, so no toast appears either way; Umeng shows share toasts
         * unless they are turned off.
         */
        public void g() {
            toasts = false;
        }
    }

    private final Settings settings = new Settings();
    private WeiXinShareContent chat;
    private CircleShareContent circle;
    private String text;
    private UMImage image;

    f() {
    }

    public Settings a() {
        return settings;
    }

    public void a(BaseShareContent content) {
        if (content instanceof CircleShareContent) circle = (CircleShareContent) content;
        else if (content instanceof WeiXinShareContent) chat = (WeiXinShareContent) content;
    }

    public void a(String text) {
        this.text = text;
    }

    public void a(UMImage image) {
        this.image = image;
    }

    public void a(Context context, final q platform, final PostListener listener) {
        boolean circleWanted = platform == q.WEIXIN_CIRCLE;
        boolean handled = false;
        synchronized (e.class) {
            for (a_2 h : e.handlers) if (h.toCircle == circleWanted) handled = true;
        }
        BaseShareContent content = circleWanted ? circle : chat;
        final boolean done = handled && (content != null || text != null || image != null)
                && !System.getProperty("stub.wechat.user", "").isEmpty();
        listener.onStart();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, done ? 200 : 40000);
            }
        });
    }
}
