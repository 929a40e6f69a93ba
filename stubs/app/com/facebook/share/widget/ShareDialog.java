// Stand-in for the Facebook Android SDK (can't be had here): the share dialog. It can show when a Facebook
// user is signed in (setting "stub.facebook.user"), keeps what it posts and reports the outcome to its callback.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    public enum Mode { NATIVE }

    private static final List<ShareContent> posted = new ArrayList<>();

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /**
     * Ignores contentType, unlike the SDK's canShow; only the stub.facebook.user property decides.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return !System.getProperty("stub.facebook.user", "").isEmpty();
    }

    public void show(ShareContent content, Mode mode) {
        if (AccessToken.getCurrentAccessToken() == null) {
            if (callback != null) callback.onError(new FacebookException("not signed in"));
            return;
        }
        synchronized (posted) {
            posted.add(content);
        }
        if (callback != null) callback.onSuccess(new Sharer.Result());
    }
}
