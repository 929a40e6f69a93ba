// Stand-in for the Facebook Android SDK (can't be had here): the share dialog. It can show when a Facebook
// user is signed in (setting "stub.facebook.user") and keeps what it posts.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    public enum Mode { NATIVE }

    private static final List<ShareContent> posted = new ArrayList<>();

    public ShareDialog(Activity activity) {
    }

    /**
     * The content type is ignored; the SDK checks each type.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return !System.getProperty("stub.facebook.user", "").isEmpty();
    }

    public void show(ShareContent content, Mode mode) {
        if (AccessToken.getCurrentAccessToken() == null) return;
        synchronized (posted) {
            posted.add(content);
        }
    }
}
