package com.melridor.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import com.melridor.ble.callback.StateCallbacks;
import com.melridor.host.MediaStoreProvider;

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
        int code;

        @Override public void onSuccess() { successes++; }
        @Override public void onError(int code, String msg) { this.code = code; }
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.qq.user");
    }

    private Shared share(SocialShareManager.SharePlatform platform) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap map = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        map.eraseColor(Color.GREEN);
        Shared shared = new Shared();
        new SocialShareManager().shareContent(platform, activity, "Morning run", "5.2 km in 31 min",
                "https://example.org/activity/42", map, shared);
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

    @Test
    public void aCancelledShareReportsCode600() {
        Shared shared = share(SocialShareManager.SharePlatform.QQ);
        assertEquals(600, shared.code);
        assertEquals(0, shared.successes);
    }
}
