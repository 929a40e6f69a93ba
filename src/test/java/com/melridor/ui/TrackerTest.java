/*
 * Drives the activity tracker end to end under Robolectric against a local CloudServer. A GPS
 * session is recorded from simulated fixes, saved as a file in the tracker's folder and uploaded,
 * and the server's copy is then read back through the detail, pace, map and analysis screens. Most
 * screens are built from the intent that awaitStarted returns, so each step first waits for the
 * previous screen to launch the next one. setUp starts the server and stopCloud stops it, so a
 * test that stops the server itself must start a new one before it ends. The other two tests cover
 * a declined stop and an upload that the stopped server refuses.
 */
package com.melridor.ui;

import static com.melridor.ui.MainFlowTest.EMAIL;
import static com.melridor.ui.MainFlowTest.PASSWORD;
import static com.melridor.ui.MainFlowTest.await;
import static com.melridor.ui.MainFlowTest.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.host.AndroidSaxParserFactory;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.service.ActivityTrackerService;
import com.melridor.ui.activity.ActivityFullMapActivity;
import com.melridor.ui.activity.ActivityTrackerActivity;
import com.melridor.ui.activity.ActivityTrackerSelectTypeActivity;
import com.melridor.ui.activity.ActivityTrackerUploadGPXActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.PaceActivity;
import com.melridor.ui.activity.SportDetailActivity;
import com.melridor.ui.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import tw.com.velrenia.io.GetFolder;

/** A tracking session started from the Sport page, recorded from GPS fixes, saved as GPX and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * Reassigned at the end of failedUploadKeepsTheTrack, so stopCloud stops the instance that is
     * actually running.
     */
    CloudServer cloud;
    Application app;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        // The app is pointed at this server before any screen is built, and the account added next
        // is the one MainFlowTest.signIn uses.
        Start.pointAt(cloud);
        cloud.addAccount(EMAIL, PASSWORD);
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front so the tracker can ask for GPS without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The phone's storage has room (Robolectric's file systems report none unless told).
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Installed for each test and removed again in stopCloud.
        AndroidSaxParserFactory.install();
    }

    @After
    public void stopCloud() {
        // Undoes the install in setUp, then stops whichever server the test left in the cloud
        // field.
        AndroidSaxParserFactory.uninstall();
        cloud.stop();
    }

    /** Binding the tracker service gets the real service's binder, as Android would create it. */
    private void serviceOnBind() {
        // Robolectric creates the real service, and its onBind result is registered for this
        // intent, so a bindService call from the tracker screen receives that binder. Each test
        // calls this before it builds ActivityTrackerActivity.
        ActivityTrackerService service = Robolectric.buildService(ActivityTrackerService.class).create().get();
        Intent bind = new Intent(app, ActivityTrackerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ActivityTrackerService.class), service.onBind(bind));
    }

    /**
     * Altitude 12, accuracy 5 and speed 3 are the same in every fix, so the tests vary only
     * position and time.
     */
    private static Location fix(double lat, double lon, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(12);
        l.setAccuracy(5);
        l.setSpeed(3);
        l.setTime(time);
        return l;
    }

    private File[] savedTracks() {
        // A null folder and a null listing both yield an empty array, so callers can compare
        // lengths without null checks.
        String folder = GetFolder.getFullPath("ActivityTrackerActivity", null, app);
        File[] files = folder == null ? null : new File(folder).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void sessionFromGpsFixesIsSavedAsGpxAndUploaded() throws Exception {
        // Signing in ends on SetUserDataActivity, and waiting for it ensures the sign-in has
        // finished before the main screen opens.
        MainFlowTest.signIn(EMAIL, PASSWORD);
        awaitStarted(com.melridor.ui.activity.SetUserDataActivity.class);
        serviceOnBind();
        MainActivity main = MainFlowTest.openMain();
        // The Start button sits inside the health page's view pager. Its click launches the
        // tracker, and the intent that awaitStarted returns is used to build it.
        main.healthFragment.getView().findViewById(R.id.viewPager).findViewById(R.id.start_sport).performClick();
        ActivityTrackerActivity tracker = Robolectric.buildActivity(ActivityTrackerActivity.class,
                awaitStarted(ActivityTrackerActivity.class)).setup().get();
        // Runs the main-looper work queued during setup before the first click.
        shadowOf(Looper.getMainLooper()).idle();

        // Pick cycling.
        tracker.findViewById(R.id.tv_activitytracker_activitytype).performClick();
        Intent toTypes = awaitStarted(ActivityTrackerSelectTypeActivity.class);
        ActivityTrackerSelectTypeActivity types = Robolectric.buildActivity(ActivityTrackerSelectTypeActivity.class, toTypes).setup().get();
        types.onCyclingClicked(null);
        // The picker's result code and intent are handed to the tracker by hand, paired with the
        // intent that started the picker.
        shadowOf(tracker).receiveResult(toTypes, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertEquals(tracker.getString(R.string.String_Activity_Type_Cycling),
                ((TextView) tracker.findViewById(R.id.tv_activitytracker_activitytype)).getText().toString());

        tracker.findViewById(R.id.img_activitytracker_btn_start).performClick();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long t = System.currentTimeMillis();
        // First leg: 0.00903 degrees of latitude northward at a fixed longitude, about 1.00 km,
        // covered in 300000 ms (5 minutes).
        shadowOf(gps).simulateLocation(fix(25.0300, 121.5000, t));
        shadowOf(gps).simulateLocation(fix(25.03903, 121.5000, t + 300000));
        shadowOf(Looper.getMainLooper()).idle();
        // A pause (a declined stop), then a second leg from elsewhere.
        tracker.findViewById(R.id.img_activitytracker_btn_stop).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The second leg starts about 0.161 degrees (roughly 18 km) north of where the first one
        // ended. Only its own 0.00903 degrees over 5 minutes count, so the total reads 2.00 and
        // the jump is not included.
        shadowOf(gps).simulateLocation(fix(25.2000, 121.5000, t + 500000));
        shadowOf(gps).simulateLocation(fix(25.20903, 121.5000, t + 800000));
        // Runs main-looper work posted up to two seconds ahead before the distance label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("2.00", ((TextView) tracker.findViewById(R.id.tv_activitytracker_distance)).getText().toString());

        tracker.findViewById(R.id.img_activitytracker_btn_stop).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the stop saves the session, so exactly one file must now be in the tracker
        // folder, and the upload screen opens next.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File[] tracks = savedTracks();
        assertEquals(1, tracks.length);

        ActivityTrackerUploadGPXActivity upload = Robolectric.buildActivity(ActivityTrackerUploadGPXActivity.class,
                awaitStarted(ActivityTrackerUploadGPXActivity.class)).setup().get();
        ListView rows = (ListView) upload.findViewById(R.id.lv_activitytrackeuploadgpx);
        // The upload list fills asynchronously, so the test waits for its single row before
        // reading it.
        await(() -> rows.getAdapter().getCount() == 1);
        TextView distance = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_activitytrackerupload_disatnce);
        // The saved file's distance matches the live reading of 2.00.
        assertEquals("2.00", distance.getText().toString());

        upload.onUploadClicked(null);
        // A successful upload removes the local file, so an empty folder marks the end of the
        // upload.
        await(() -> savedTracks().length == 0);
        // The server holds the ride: the list of the account's activities gives it back.
        com.melridor.health.Activity2[] got = new com.melridor.health.Activity2[1];
        // The callback keeps a result only when the account has exactly one activity, and onError
        // ignores failures, so any error shows up as the await below timing out.
        new com.melridor.sync.HealthDataRepository().fetchNewActivities(app, new com.melridor.ble.callback.DataCallbacks.ModelListCallback() {
            @Override public void onModels(java.util.List<com.melridor.health.Activity2> list) { if (list.size() == 1) got[0] = list.get(0); }
            @Override public void onError(int code, String msg) {}
        });
        await(() -> got[0] != null);
        // Cycling, picked earlier, comes back from the server as type id 2, and the distance must
        // lie within 20 m of 2000 m.
        assertEquals(2, got[0].getTypeId());
        assertEquals(2000f, got[0].getStats().getDistance(), 20f);

        // Its detail: the two legs' distance and moving time (the pause left out), a pace for each km.
        SportDetailActivity detail = Robolectric.buildActivity(SportDetailActivity.class,
                new Intent(app, SportDetailActivity.class).putExtra("activityId", got[0].getActivityId())).setup().get();
        ViewPager tiles = (ViewPager) detail.findViewById(R.id.viewpager);
        // The stored record shows first, then the cloud's, which carries the paces and the map address.
        await(() -> {
            // The detail screen's current record is read by reflection. The wait ends only when
            // the record has a map URL and the repository's stored copy has two pace entries,
            // which shows that the cloud version has replaced the local one.
            com.melridor.health.Activity2 shown = ReflectionHelpers.getField(detail, "currentRecord");
            return shown != null && !shown.getMapViewUrl().isEmpty()
                    && new com.melridor.sync.HealthDataRepository().getActivity(app, got[0].getActivityId()).getPaceStats().getMetric().size() == 2;
        });
        // Moving time is two 300-second legs, 600 s, shown as 10:00. The 200 s between t+300000
        // and t+500000 are not counted.
        assertEquals("10:00", tile(tiles, 1));
        assertEquals("2.01 " + detail.getString(R.string.unit_km), tile(tiles, 0));
        detail.onPaceClicked(null);
        PaceActivity paces = Robolectric.buildActivity(PaceActivity.class, awaitStarted(PaceActivity.class)).setup().get();
        ListView paceRows = (ListView) paces.findViewById(R.id.lv_activitypace);
        assertEquals(2, paceRows.getAdapter().getCount());
        // Row 1 is the second km. About 1.004 km in 300 s is roughly 299 s per km, which reads
        // 4'59".
        assertEquals("4'59\" /" + detail.getString(R.string.unit_km),
                ((TextView) paceRows.getAdapter().getView(1, null, paceRows).findViewById(R.id.tv_activitypace_duration)).getText().toString());

        // The full map and the analysis page come from the server, with the session.
        detail.onActivityMapClicked(null);
        Activity map = Robolectric.buildActivity(ActivityFullMapActivity.class, awaitStarted(ActivityFullMapActivity.class)).setup().get();
        // The map page must contain the last fix's coordinates.
        assertTrue(page(map, R.id.wb_activityfullmap).contains("25.20903, 121.5"));
        detail.onAnalysisClicked(null);
        Activity analysis = Robolectric.buildActivity(WebViewActivity.class, awaitStarted(WebViewActivity.class)).setup().get();
        // The analysis page reports the 600 s moving time.
        assertTrue(page(analysis, R.id.web_view).contains("duration: 600"));
    }

    /**
     * Reads the value text of the index-th tile on the pager's first page; tile 0 holds the
     * distance and tile 1 the moving time.
     */
    private static String tile(ViewPager tiles, int index) {
        return ((TextView) ((ViewGroup) ((ViewGroup) tiles.getChildAt(0)).getChildAt(index)).findViewById(R.id.value)).getText().toString();
    }

    /** The page the screen's web view loads, fetched as it would be (with the cookie the screen set). */
    private static String page(Activity screen, int webView) throws Exception {
        // The URL comes from whatever the screen's WebView last loaded. The cookie the
        // CookieManager holds for it is sent along, a status other than 200 fails with the URL as
        // the message, and the body is decoded as UTF-8.
        String url = shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        assertEquals(url, 200, page.getResponseCode());
        return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Builds the tracker straight from an explicit intent, skipping the Sport page, after
     * registering the service binder.
     */
    private ActivityTrackerActivity openTracker() throws Exception {
        serviceOnBind();
        ActivityTrackerActivity tracker = Robolectric.buildActivity(ActivityTrackerActivity.class,
                new Intent(app, ActivityTrackerActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tracker;
    }

    /** Stop asks first: "No" resumes; fixes that come while the question is open (paused) add no distance. */
    @Test
    public void declinedStopResumesAndPausedFixesAddNoDistance() throws Exception {
        // Only the main screen is opened here; openTracker then builds the tracker directly.
        MainFlowTest.openMain();
        ActivityTrackerActivity tracker = openTracker();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long t = System.currentTimeMillis();
        tracker.findViewById(R.id.img_activitytracker_btn_start).performClick();
        shadowOf(gps).simulateLocation(fix(25.0300, 121.5000, t));
        shadowOf(gps).simulateLocation(fix(25.03903, 121.5000, t + 300000));
        shadowOf(Looper.getMainLooper()).idle();

        tracker.findViewById(R.id.img_activitytracker_btn_stop).performClick();
        // Stop pauses at once: the start button shows while the confirm dialog is still open.
        assertEquals(android.view.View.VISIBLE, tracker.findViewById(R.id.img_activitytracker_btn_start).getVisibility());
        // This fix is 0.06097 degrees (about 6.8 km) past the first leg's end. Counting it would
        // push the total well above 2.00.
        shadowOf(gps).simulateLocation(fix(25.1000, 121.5000, t + 400000));   // while paused
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining swaps the start button for the pause button, meaning recording has resumed.
        assertEquals(android.view.View.VISIBLE, tracker.findViewById(R.id.img_activitytracker_btn_pause).getVisibility());
        // After the resume the distance goes on from the next fix.
        shadowOf(gps).simulateLocation(fix(25.2000, 121.5000, t + 500000));
        shadowOf(gps).simulateLocation(fix(25.20903, 121.5000, t + 800000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the step from 25.2000 to 25.20903 counts after the resume, so 1 km plus 1 km gives
        // 2.00. The jumps through 25.1000 and on to 25.2000 add nothing.
        assertEquals("2.00", ((TextView) tracker.findViewById(R.id.tv_activitytracker_distance)).getText().toString());
        // Declining the stop leaves the tracker screen open.
        assertFalse(tracker.isFinishing());
    }

    /** An upload the cloud can't take keeps the track for a later try. */
    @Test
    public void failedUploadKeepsTheTrack() throws Exception {
        MainFlowTest.openMain();
        ActivityTrackerActivity tracker = openTracker();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        tracker.findViewById(R.id.img_activitytracker_btn_start).performClick();
        // A single fix is enough to produce a saved track for the upload screen to list.
        shadowOf(gps).simulateLocation(fix(25.0300, 121.5000, System.currentTimeMillis()));
        tracker.findViewById(R.id.img_activitytracker_btn_stop).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server is stopped before the upload screen loads, so the upload has nowhere to go.
        cloud.stop();
        ActivityTrackerUploadGPXActivity upload = Robolectric.buildActivity(ActivityTrackerUploadGPXActivity.class,
                awaitStarted(ActivityTrackerUploadGPXActivity.class)).setup().get();
        ListView rows = (ListView) upload.findViewById(R.id.lv_activitytrackeuploadgpx);
        await(() -> rows.getAdapter().getCount() == 1);
        // Clears the stop confirmation dialog, so the await below can only be satisfied by a
        // dialog raised by the upload.
        ShadowAlertDialog.reset();
        upload.onUploadClicked(null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(upload.getString(R.string.String_Upload_Failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The track file stays in the folder for a later try.
        assertEquals(1, savedTracks().length);
        // A fresh server, so that stopCloud has a running instance to stop.
        cloud = CloudServer.start();
    }
}
