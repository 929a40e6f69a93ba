package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melridor.run.general.common.ActivityRepository;

import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the watch-flow tests share: waiting for the app's threads, and starting signed in. */
final class WatchFlow {
    private WatchFlow() {}

    /**
     * Runs the main looper until the condition holds: work arrives from the splash timer and the
     * account threads in real time (Robolectric's clock doesn't move them), so the deadline is real.
     */
    static void until(BooleanSupplier condition) {
        Instant deadline = Instant.now().plusSeconds(20);
        boolean met;
        while (!(met = condition.getAsBoolean()) && Instant.now().isBefore(deadline)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("timed out", met);
    }

    /**
     * Starts from the splash with a stored account, as the phone does, up to My Activities (which
     * takes the stored profile as the unit settings).
     */
    static void startSignedIn(Application app, String email, String password) {
        AccountManager.get(app).addAccountExplicitly(new Account(email, "com.quaravel.wsfms"), password, null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.melridor.run.general.ui.MyActivitiesActivity", next[0].getComponent().getClassName());
        ActivityRepository.UnitSettings = ActivityRepository.DeviceStore.getMemberProfile();
    }
}
