/*
 * Runs SocialShareManager.shareContent against test hosts for QQ and WeChat and checks what the
 * StateListener receives. share builds a host activity and a bitmap, starts the share and drains
 * the main looper so posted results arrive. A QQ share succeeds only when the stub.qq.user
 * property names a user; without it the listener gets code 600. WeChat's answer comes back as a
 * started activity that the test must run itself through WXEntryActivity.
 */
package com.melridor.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import com.melridor.ble.callback.StateCallbacks;
import com.melridor.host.MediaStoreProvider;
import com.melridor.run.general.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sharing an activity through SocialShareManager and the social platforms' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {

    /** What the share reports. */
    static class Shared implements StateCallbacks.StateListener {
        int successes;
        /**
         * Last error code; it stays 0 when onError never ran, which the success tests rely on.
         */
        int code;

        @Override public void onSuccess() { successes++; }
        @Override public void onError(int code, String msg) { this.code = code; }
    }

    @After
    public void tearDown() {
        // Cleared after each test so a user set for one share can't make a later share, such as
        // the cancelled one, succeed.
        System.clearProperty("stub.qq.user");
        System.clearProperty("stub.wechat.user");
    }

    private Activity activity;

    private Shared share(SocialShareManager.SharePlatform platform) {
        // Registers a provider under the MediaStore authority so MediaStore calls made during the
        // share resolve inside the test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap map = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        map.eraseColor(Color.GREEN);
        Shared shared = new Shared();
        new SocialShareManager().shareContent(platform, activity, "Morning run", "5.2 km in 31 min",
                "https://example.org/activity/42", map, shared);
        // Runs the callbacks the share posted to the main thread before the listener is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shared;
    }

    @Test
    public void sharesAnActivityToQq() {
        System.setProperty("stub.qq.user", "qq-1001");
        Shared shared = share(SocialShareManager.SharePlatform.QQ);
        assertEquals(0, shared.code);
        assertEquals(1, shared.successes);
    }

    /** WeChat answers through the app's WXEntryActivity, which hands the answer to the share that sent it. */
    @Test
    public void sharesAnActivityToTheWeChatTimeline() {
        System.setProperty("stub.wechat.user", "wx-2002");
        Shared shared = share(SocialShareManager.SharePlatform.WeChatTimelineWithURL);
        // The intent the share started toward WeChat is replayed into WXEntryActivity as WeChat's
        // answer.
        Intent answer = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertEquals(0, shared.code);
        assertEquals(1, shared.successes);
    }

    @Test
    public void aCancelledShareReportsCode600() {
        Shared shared = share(SocialShareManager.SharePlatform.QQ);
        assertEquals(600, shared.code);
        assertEquals(0, shared.successes);
    }
}
