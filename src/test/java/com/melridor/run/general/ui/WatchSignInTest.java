/*
 * Runs the start of the watch flow, the splash screen and the sign-in screen, against a local
 * cloud server that holds one account, under Robolectric. setUp starts the server, points the app
 * at it and clears the static token, user id and stores, so no sign-in carries over between tests.
 * Each test installs the service pack or leaves it out, then follows the started activities and
 * dialogs. It waits against a real deadline, because the splash timer and the account threads run
 * in real time. Results are read from the account manager, AppConfig and the device store's member
 * profile.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The watch flow's start: the splash, the service-pack check and signing in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionAccountManager.class)
public class WatchSignInTest {
    /**
     * The class is named by a string and checked against the started intent's component class
     * name.
     */
    private static final String MY_ACTIVITIES = "com.melridor.run.general.ui.MyActivitiesActivity";

    private CloudServer server;
    private Application app;
    /**
     * This is the id the server gave the added account; cloudProfile needs it to attach a profile
     * to that account.
     */
    private int gid;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        Start.pointAt(server);
        gid = server.addAccount("runner@example.com", "secret-pass");
        app = RuntimeEnvironment.getApplication();
        ActivityRepository.DeviceStore = null;
        ActivityRepository.UnitSettings = null;
        AppConfig.token = null;
        AppConfig.userId = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds: work arrives from the splash timer and the
     * account threads in real time (Robolectric's clock doesn't move them), so the deadline is real.
     */
    private static void until(BooleanSupplier condition) {
        Instant deadline = Instant.now().plusSeconds(20);
        boolean met;
        // met keeps the result of the last check, so the assert reports the state the loop ended
        // on without checking again.
        while (!(met = condition.getAsBoolean()) && Instant.now().isBefore(deadline)) {
            shadowOf(Looper.getMainLooper()).idle();
            // yield gives the other threads a turn instead of sleeping for a fixed time.
            Thread.yield();
        }
        assertTrue("timed out", met);
    }

    /** Waits in real time. */
    private static void pause(long millis) {
        // Busy-waits on the wall clock without running the looper, so queued main-thread work
        // stays queued until the caller idles.
        Instant end = Instant.now().plusMillis(millis);
        while (Instant.now().isBefore(end)) Thread.yield();
    }

    private Intent nextStarted() {
        // A one-element array lets the lambda keep the intent it found; each poll takes the next
        // started intent from the shadow app.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void newUserSignsInWithEmailAndLandsOnMyActivities() throws Exception {
        // Gives the server's account a profile, which sign-in loads into the member profile
        // checked at the end.
        WatchFlow.cloudProfile(server, gid, "runner@example.com", "secret-pass", "Runner", "175.00", "70.00");
        // Makes the service pack present and points it at this server; without it the splash
        // stops, as the last test shows.
        ServicePack.install(app, server.httpUrl());
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent toLogin = nextStarted();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText("runner@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret-pass");
        // With the declaration box unchecked, login shows the declaration prompt and adds no
        // account.
        login.onMelriDorLoginClicked(null);
        assertEquals(login.getString(R.string.STRING_M0_2_DECLARE_P5), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.quaravel.wsfms").length);

        ((CheckBox) login.findViewById(R.id.cb_login_declare)).setChecked(true);
        login.onMelriDorLoginClicked(null);
        Intent toMain = nextStarted();
        assertEquals(MY_ACTIVITIES, toMain.getComponent().getClassName());

        Account[] accounts = AccountManager.get(app).getAccountsByType("com.quaravel.wsfms");
        assertEquals("runner@example.com", accounts[0].name);
        // The token comes from the server and starts with sid=.
        assertTrue(AppConfig.token.startsWith("sid="));
        assertEquals("runner@example.com", ActivityRepository.DeviceStore.getMemberProfile().getUsername());
        assertEquals("Runner", ActivityRepository.DeviceStore.getMemberProfile().getFullname());
    }

    @Test
    public void facebookSignInThroughTheCompanionLandsOnMyActivities() {
        ServicePack.install(app, server.httpUrl());
        // The stubbed companion sign-in takes its user from this property; the finally block
        // clears it so no later test signs in that way.
        System.setProperty("stub.facebook.user", "fb-runner");
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((CheckBox) login.findViewById(R.id.cb_login_declare)).setChecked(true);
            login.onFacebookLoginClicked(null);
            Intent toMain = nextStarted();
            assertEquals(MY_ACTIVITIES, toMain.getComponent().getClassName());
            // The account name joins a provider prefix and that user.
            assertEquals("facebook:fb-runner", AccountManager.get(app).getAccountsByType("com.quaravel.wsfms")[0].name);
            assertTrue(AppConfig.token.startsWith("sid="));
        } finally {
            System.clearProperty("stub.facebook.user");
        }
    }

    @Test
    public void storedAccountGoesStraightToMyActivities() throws Exception {
        ServicePack.install(app, server.httpUrl());
        // A stored account with the server's password lets the splash sign in without the login
        // screen.
        AccountManager.get(app).addAccountExplicitly(new Account("runner@example.com", "com.quaravel.wsfms"), "secret-pass", null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(MY_ACTIVITIES, next.getComponent().getClassName());
        assertTrue(AppConfig.token.startsWith("sid="));
        assertNotNull(AppConfig.userId);
        assertNotNull(ActivityRepository.DeviceStore.getMemberProfile());
    }

    @Test
    public void storedAccountTheServerRefusesShowsTheErrorAndStays() throws Exception {
        ServicePack.install(app, server.httpUrl());
        // The stored password differs from the server's, so the server refuses the sign-in.
        AccountManager.get(app).addAccountExplicitly(new Account("runner@example.com", "com.quaravel.wsfms"), "old-pass", null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(splash.getString(R.string.STRING_M0_2_MSG12), message(ShadowAlertDialog.getLatestAlertDialog()));
        // Nothing was started, so the splash stays on the error.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheSignInFailure() throws Exception {
        ServicePack.install(app, server.httpUrl());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.cb_login_declare)).setChecked(true);
        ((EditText) login.findViewById(R.id.login_account)).setText("runner@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.onMelriDorLoginClicked(null);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.STRING_M0_3_1_MSG01), message(ShadowAlertDialog.getLatestAlertDialog()));
        // A failed sign-in adds no account and starts no activity.
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.quaravel.wsfms").length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingServicePackStopsTheStart() throws Exception {
        // No service pack is installed; the dialog is checked straight after setup, before any
        // idling.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.STRING_M0_1_MSG10), message(dialog));
        // Waiting 2.5 seconds of real time and then idling once gives a splash timer the chance to
        // fire before the check that nothing started.
        pause(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
