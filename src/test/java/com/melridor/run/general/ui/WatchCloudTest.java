/*
 * Drives the watch app's mood screen and its update-check service against a local CloudServer that
 * both the app and its account services are pointed at. Each test signs in through WatchFlow and
 * acts on an activity or service built by Robolectric. It then waits with WatchFlow.until for the
 * background work to finish before checking the local store, the server's own data or the
 * broadcasts received. setUp's order matters: the server must be running before its URL is handed
 * to Start and ServicePack, and the account must exist on it before any sign-in.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.melridor.health.MoodRecord;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.run.general.cloud.Check_Update_Service;
import com.melridor.run.general.common.ActivityRepository;
import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The watch screens' cloud calls against the replacement server: the mood upload and the update check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionAccountManager.class)
public class WatchCloudTest {
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        // Redirects the app's cloud calls to this server before any screen or service runs.
        Start.pointAt(server);
        server.addAccount("runner@example.com", "secret-pass");
        app = RuntimeEnvironment.getApplication();
        // The account services are installed with the same server base URL as the app.
        ServicePack.install(app, server.httpUrl());
        // Static fields outlive a single test. Clearing them makes the sign-in in this test build
        // a fresh store and unit settings, instead of reusing those left by an earlier test
        // against a stopped server.
        ActivityRepository.DeviceStore = null;
        ActivityRepository.UnitSettings = null;
    }

    @After
    public void tearDown() {
        // Stops this test's server, so the next test's CloudServer.start begins with its own
        // accounts and data.
        server.stop();
    }

    private void startSignedIn() {
        WatchFlow.startSignedIn(app, "runner@example.com", "secret-pass");
    }

    private String serverMoods(String gid) throws Exception {
        // The range is two timestamps, each URL-encoded because they contain spaces and colons,
        // joined by a slash; it spans any mood saved while the test runs.
        String range = URLEncoder.encode("2000-01-01 00:00:00", "UTF-8") + "/" + URLEncoder.encode("2100-01-01 00:00:00", "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(server.httpUrl() + "/v20160311/fit/" + gid + "/moodData/" + range).openConnection();
        // The cookie is the session token that sign-in left in AppConfig, so this call works only
        // after startSignedIn.
        c.setRequestProperty("Cookie", com.melridor.run.general.common.AppConfig.token);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void moodWithNoteIsSavedAndUploaded() throws Exception {
        startSignedIn();
        long day = System.currentTimeMillis();
        SetMoodActivity mood = Robolectric.buildActivity(SetMoodActivity.class,
                new Intent(app, SetMoodActivity.class).putExtra("SelectDate", day)).setup().get();
        // A new entry starts at the last mood; one step back picks the one before it.
        mood.onMoodNextClicked(null);
        // After one step back, the label shows MOOD_4, which is stored as "bad" below.
        assertEquals(mood.getString(R.string.STRING_M1_14_MOOD_4), ((TextView) mood.findViewById(R.id.tv_setmood)).getText().toString());
        ((EditText) mood.findViewById(R.id.ed_setmood)).setText("easy 5k");
        mood.onConfirmClicked(null);
        // Confirming saves and uploads in the background, and the screen finishes only after that,
        // so the checks below wait for it.
        WatchFlow.until(mood::isFinishing);

        MoodRecord saved = ActivityRepository.DeviceStore.getMoodRecord(new java.util.Date(day));
        assertEquals("bad", saved.getMood());
        assertEquals("easy 5k", saved.getComment());
        // The committed flag is true only once the server has accepted the upload, and the
        // server's own mood list for the user then contains the note.
        assertTrue(saved.isCommitted());
        String onServer = serverMoods(com.melridor.run.general.common.AppConfig.userId);
        assertTrue(onServer, onServer.contains("easy 5k"));

        // Opening the day again shows the saved mood and note.
        SetMoodActivity again = Robolectric.buildActivity(SetMoodActivity.class,
                new Intent(app, SetMoodActivity.class).putExtra("SelectDate", day)).setup().get();
        assertEquals("easy 5k", ((EditText) again.findViewById(R.id.ed_setmood)).getText().toString());
        assertEquals(again.getString(R.string.STRING_M1_14_MOOD_4), ((TextView) again.findViewById(R.id.tv_setmood)).getText().toString());
    }

    @Test
    public void moodTheServerRefusesIsKeptUncommittedAndSaysSo() throws Exception {
        startSignedIn();
        long day = System.currentTimeMillis();
        SetMoodActivity mood = Robolectric.buildActivity(SetMoodActivity.class,
                new Intent(app, SetMoodActivity.class).putExtra("SelectDate", day)).setup().get();
        // Changes the password kept on the device for the signed-in account while the server still
        // expects "secret-pass", so the upload's sign-in is refused.
        AccountManager.get(app).setPassword(AccountManager.get(app).getAccountsByType("com.quaravel.wsfms")[0], "changed");
        mood.onConfirmClicked(null);
        // The failure is reported in a dialog after the background call, so the test waits for a
        // dialog to appear before reading it.
        WatchFlow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mood.getString(R.string.STRING_M0_4_MSG13), shadowOf(dialog).getMessage().toString());
        MoodRecord saved = ActivityRepository.DeviceStore.getMoodRecord(new java.util.Date(day));
        // The mood is still saved on the device, but its committed flag stays false, so it remains
        // pending upload.
        assertEquals(false, saved.isCommitted());
    }

    /** Runs the check and collects its broadcasts as My Activities receives them (on the main thread). */
    private List<Intent> runUpdateCheck() {
        List<Intent> received = new ArrayList<>();
        // One receiver takes both actions and is registered before the service starts, so no
        // broadcast sent during the check is missed.
        IntentFilter filter = new IntentFilter("_ACTION_UPDATE_NEED_UPDATE");
        filter.addAction("_ACTION_UPDATE_COMPLETED");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        app.registerReceiver(receiver, filter);
        // Creates the service and delivers one start command with no flags and start id 1, as the
        // system would when the service is started.
        Robolectric.buildService(Check_Update_Service.class).create().startCommand(0, 1);
        WatchFlow.until(() -> received.stream().anyMatch(i -> "_ACTION_UPDATE_COMPLETED".equals(i.getAction())));
        // Unregistering keeps a later check's broadcasts out of this list.
        app.unregisterReceiver(receiver);
        return received;
    }

    @Test
    public void updateCheckAnswersFromTheServer() {
        server.publishApp("com.melridor.run.general", 7, server.httpUrl() + "/downloads/run-7.apk");
        List<Intent> sent = runUpdateCheck();
        Intent need = sent.stream().filter(i -> "_ACTION_UPDATE_NEED_UPDATE".equals(i.getAction())).findFirst().get();
        // The need-update broadcast carries the published download URL in its "url" extra.
        assertEquals(server.httpUrl() + "/downloads/run-7.apk", need.getStringExtra("url"));
    }

    @Test
    public void updateCheckWithNoReleaseOrTheInstalledVersionNeedsNothing() {
        // With nothing published, the check completes without a need-update broadcast.
        assertTrue(runUpdateCheck().stream().noneMatch(i -> "_ACTION_UPDATE_NEED_UPDATE".equals(i.getAction())));
        // A release at version 1 also yields no need-update broadcast, whereas version 7 in the
        // test above does.
        server.publishApp("com.melridor.run.general", 1, server.httpUrl() + "/downloads/run-1.apk");
        assertTrue(runUpdateCheck().stream().noneMatch(i -> "_ACTION_UPDATE_NEED_UPDATE".equals(i.getAction())));
    }
}
