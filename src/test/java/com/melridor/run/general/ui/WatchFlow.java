package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melridor.host.CloudServer;
import com.melridor.run.general.common.ActivityRepository;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        // Caps the wait at 20 s of real time. On expiry the assert fails with "timed out" instead
        // of the test hanging.
        Instant deadline = Instant.now().plusSeconds(20);
        boolean met;
        // The condition is checked before each idle, so one that already holds returns at once
        // without idling. met keeps the last result for the assert.
        while (!(met = condition.getAsBoolean()) && Instant.now().isBefore(deadline)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the background threads a turn between idles.
            Thread.yield();
        }
        assertTrue("timed out", met);
    }

    /** Test setup: the account's profile on the cloud, put there over the cloud's login and profile calls. */
    static void cloudProfile(CloudServer server, int gid, String email, String password, String name, String height,
            String weight) throws Exception {
        // The login's status is not checked; only the profile PUT's 200 is asserted.
        HttpURLConnection login = (HttpURLConnection) new URL(server.httpUrl() + "/v20160311/aaa/login").openConnection();
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            // Values are pasted into the JSON as they are, so they must not contain quotes or
            // backslashes.
            out.write(("{\"username\":\"" + email + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        HttpURLConnection put = (HttpURLConnection) new URL(server.httpUrl() + "/v20141216/runApp/profile/" + gid).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // The session cookie from the login response authorises the PUT.
        put.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie"));
        try (OutputStream out = put.getOutputStream()) {
            out.write(("{\"goose\":{\"fullname\":\"" + name + "\"},\"runMemberProfile\":{\"name\":\"" + name
                    + "\",\"birthday\":\"1990-04-02\",\"height\":\"" + height + "\",\"weight\":\"" + weight + "\"}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());
    }

    /**
     * Starts from the splash with a stored account, as the phone does, up to My Activities (which
     * takes the stored profile as the unit settings).
     */
    static void startSignedIn(Application app, String email, String password) {
        // The account type must be the one the app looks up. WatchMenuTest counts accounts of this
        // same type after sign-out.
        AccountManager.get(app).addAccountExplicitly(new Account(email, "com.quaravel.wsfms"), password, null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the first started intent for the assert below.
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.melridor.run.general.ui.MyActivitiesActivity", next[0].getComponent().getClassName());
        // Set only after the splash has reached My Activities, when the stored profile exists.
        ActivityRepository.UnitSettings = ActivityRepository.DeviceStore.getMemberProfile();
    }
}
