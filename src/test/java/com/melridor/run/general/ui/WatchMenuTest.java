/*
 * Robolectric tests for the slide-out menu shared by the Help and Profile screens, for signing
 * out, and for My Activities filled from the server. setUp starts a fresh local server and signs
 * in through the splash flow, so AppConfig's token is ready for the direct server posts. started()
 * pops the application's started intents in order, so each check sees the screen its own click
 * opened.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu frame and My Activities. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionAccountManager.class)
public class WatchMenuTest {
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        Start.pointAt(server);
        server.addAccount("runner@example.com", "secret-pass");
        app = RuntimeEnvironment.getApplication();
        ServicePack.install(app, server.httpUrl());
        ActivityRepository.DeviceStore = null;
        ActivityRepository.UnitSettings = null;
        WatchFlow.startSignedIn(app, "runner@example.com", "secret-pass");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the class name of the next started activity, or null if none was started since the
     * last call.
     */
    private String started() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Sends one single-pointer event at height 300 with the given x; downTime and eventTime are
     * both now, and metaState is 0.
     */
    private static void touch(HelpActivity page, int action, float x) {
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 300, 0));
    }

    @Test
    public void menuOpensBySwipeAndButtonAndItsItemsOpenTheirScreens() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Closed, an item does nothing.
        help.onMenuItemActivitiesClicked(null);
        assertNull(started());

        // A swipe from the left edge opens the menu.
        touch(help, MotionEvent.ACTION_DOWN, 1);
        // A drag from x 1 through 150 to 300 is enough to open the menu; no release point is
        // checked apart from this one.
        touch(help, MotionEvent.ACTION_MOVE, 150);
        touch(help, MotionEvent.ACTION_UP, 300);
        assertTrue(help.menuOpen);
        help.onMenuItemActivitiesClicked(null);
        // Once open, the same item that did nothing before starts My Activities.
        assertEquals(MyActivitiesActivity.class.getName(), started());

        // The button toggles it.
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.onMenuClicked(null);
        assertTrue(help.menuOpen);
        help.onMenuClicked(null);
        assertFalse(help.menuOpen);

        help.onMenuClicked(null);
        help.onMenuItemProfileClicked(null);
        assertEquals(ProfileActivity.class.getName(), started());
        // Leaving for Profile finishes the Help screen; the tracker and device items below are
        // only checked for the screen they start.
        assertTrue(help.isFinishing());

        for (String item : new String[] {"tracker", "device"}) {
            help = Robolectric.buildActivity(HelpActivity.class).setup().get();
            help.onMenuClicked(null);
            if (item.equals("tracker")) help.onMenuItemActivityTrackerClicked(null);
            else help.onMenuItemDeviceClicked(null);
            assertEquals(item.equals("tracker") ? ActivityTracker.class.getName() : DeviceActivity.class.getName(), started());
        }

        // Help's own item closes the menu.
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.onMenuClicked(null);
        help.onMenuItemHelpClicked(null);
        assertFalse(help.menuOpen);
        assertNull(started());

        // The Profile screen shows the signed-in email, and its menu's Help item starts the Help
        // screen.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("runner@example.com", ((TextView) profile.findViewById(R.id.tv_profile_email)).getText().toString());
        profile.onMenuClicked(null);
        profile.onMenuItemHelpClicked(null);
        assertEquals(HelpActivity.class.getName(), started());
    }

    @Test
    public void signOutReturnsToTheSplash() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.onMenuClicked(null);
        help.onSignOutClicked(null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(help.getString(R.string.STRING_M9_MSG02), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it popped, since started() consumes
        // it.
        String[] next = new String[1];
        WatchFlow.until(() -> (next[0] = started()) != null);
        assertEquals(SplashActivity.class.getName(), next[0]);
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.quaravel.wsfms").length);
        assertNull(AppConfig.token);
        assertNull(ActivityRepository.DeviceStore.getMemberProfile());
    }

    /**
     * Seconds since the epoch, taken once per test instance; subtracting each typeId gives each
     * posted activity its own source id, e.g. typeId 1 gives sourceBase - 1 and typeId 2 gives
     * sourceBase - 2.
     */
    private final long sourceBase = System.currentTimeMillis() / 1000L;

    /**
     * Posts one activity straight to the server with the signed-in token as the Cookie header, so
     * it exists before the screen loads; the distance is given in metres.
     */
    private void postActivity(String title, int typeId, int metres) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.httpUrl() + "/v20161123/runApp/activity").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Cookie", AppConfig.token);
        String body = "{\"title\":\"" + title + "\",\"typeID\":" + typeId + ",\"sourceName\":\"GoWatch110i\",\"sourceID\":"
                + (sourceBase - typeId) + ",\"stats\":{\"distance\":" + metres + "}}";
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void myActivitiesListsTheServersActivitiesWithTheMonthsTotals() throws Exception {
        postActivity("Morning run", 1, 5200);
        postActivity("Evening ride", 2, 20000);
        MyActivitiesActivity activities = Robolectric.buildActivity(MyActivitiesActivity.class).setup().get();
        ListView list = activities.findViewById(R.id.lv_my_activities);
        // The list fills from the server on another thread, so the test waits in real time until
        // the adapter holds all three rows.
        WatchFlow.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        String first = ((TextView) list.getAdapter().getView(1, null, list)).getText().toString();
        String second = ((TextView) list.getAdapter().getView(2, null, list)).getText().toString();
        assertTrue(first + second, (first + second).contains("Morning run"));
        assertTrue((first + second).contains("Evening ride"));

        // This month's totals, one page per kind: running first.
        android.view.View running = activities.findViewById(R.id.tv_my_activities_distance);
        // Only the 5200-metre run counts on the running page: 5200 metres shows as "5.20" with a
        // count of one, and the 20000-metre ride is left out.
        assertEquals("5.20", ((TextView) running).getText().toString());
        assertEquals("1 activities",
                ((TextView) activities.findViewById(R.id.tv_my_activities_type_counts)).getText().toString());

        // A row opens that activity's details.
        int row = first.contains("Evening ride") ? 1 : 2;
        // The row clicked is the one holding "Evening ride", wherever the list put it.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent detail = shadowOf(app).getNextStartedActivity();
        // Other intents may have been started before the detail screen, so the queue is popped
        // until the ActivityDetailActivity intent comes up.
        while (detail != null && !detail.getComponent().getClassName().equals(ActivityDetailActivity.class.getName())) {
            detail = shadowOf(app).getNextStartedActivity();
        }
        // The adapter item at that row is an ActivityQuery, and its activity id must equal the
        // ActivityID extra; -1 is returned when the extra is missing.
        com.melridor.run.general.ui.model.ActivityQuery opened = (com.melridor.run.general.ui.model.ActivityQuery) list.getAdapter().getItem(row);
        assertEquals("Evening ride", opened.getActivity().getTitle());
        assertEquals(opened.getActivity().getActivityId(), detail.getIntExtra("ActivityID", -1));
    }
}
