/*
 * Exercises the GPS activity tracker screens under Robolectric: choosing a type, recording
 * locations, pausing, saving a GPX file and uploading saved files to a locally started cloud
 * server. setUp signs in against a fresh server, grants fine location permission, gives the
 * external files directory free space through ShadowStatFs and enables the GPS provider. The
 * recording tests bind the real tracker service with serviceOnBind before building the screen,
 * feed locations with simulateLocation and advance the main looper so the screen's per-second
 * figures update. The upload tests write GPX files directly into the tracker folder with
 * saveTrack, open the upload screen and check its dialog, the folder and the repository's
 * activities afterwards. savedTracks lists that folder for both kinds of test.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.tracker.ActivityTrackerService;
import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tw.com.velrenia.io.GetFolder;

/** Recording a session on the tracker screen from GPS fixes, as the menu and My Activities open it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionAccountManager.class)
public class WatchTrackerTest {
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        server.addAccount("runner@example.com", "secret-pass");
        Start.pointAt(server);
        app = RuntimeEnvironment.getApplication();
        ServicePack.install(app, server.httpUrl());
        ActivityRepository.DeviceStore = null;
        ActivityRepository.UnitSettings = null;
        WatchFlow.startSignedIn(app, "runner@example.com", "secret-pass");
        // The tracker listens to GPS, which Android gates behind fine location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The phone's storage has room (Robolectric's file systems report none unless told).
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        // The GPS provider is enabled in the shadow so locations simulated for it are delivered.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Binding the tracker service gets the real service's binder, as Android would create it. */
    private void serviceOnBind() {
        // Robolectric creates the service and its binder is registered for this exact intent, so
        // the screen's bind gets the real binder; callers run this before building the activity so
        // the binder is in place when the screen binds.
        ActivityTrackerService service = Robolectric.buildService(ActivityTrackerService.class).create().get();
        Intent bind = new Intent(app, ActivityTrackerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ActivityTrackerService.class), service.onBind(bind));
    }

    /**
     * A GPS-provider location with fixed altitude 12, accuracy 5 and speed 3; only position and
     * time vary between calls.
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

    static File[] savedTracks(Application app) {
        // listFiles returns null when the folder is missing, which becomes an empty array so
        // callers can read length.
        File[] files = new File(GetFolder.getFullPath("ActivityTrackerActivity", null, app)).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void recordsASessionOfTheChosenTypeIntoAGpxFile() throws Exception {
        serviceOnBind();
        ActivityTracker tracker = Robolectric.buildActivity(ActivityTracker.class, new Intent(app, ActivityTracker.class)).setup().get();
        // The screen is usable only once its tracker field is set.
        WatchFlow.until(() -> tracker.tracker != null);

        // Pick cycling.
        tracker.onActivityTypeClicked(null);
        // Started intents queue up, so any earlier ones are skipped until the
        // ActivityTrackerSelectType intent appears; null means it never started.
        Intent toTypes = shadowOf(app).getNextStartedActivity();
        while (toTypes != null && !toTypes.getComponent().getClassName().endsWith("ActivityTrackerSelectType")) {
            toTypes = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(toTypes);
        ActivityTrackerSelectType types = Robolectric.buildActivity(ActivityTrackerSelectType.class, toTypes).setup().get();
        types.onCyclingClicked(null);
        // The chooser's result is delivered to the tracker by hand, since the two activities were
        // built separately.
        shadowOf(tracker).receiveResult(toTypes, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertEquals(tracker.getString(R.string.STRING_M10_MSG_TYPE_CYCLING),
                ((TextView) tracker.findViewById(R.id.tv_activitytracker_activitytype)).getText().toString());

        tracker.onStatrandResumeClicked(null);
        LocationManager gps = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        long t = System.currentTimeMillis();
        // Each location is 0.00903 degrees of latitude north of the last at the same longitude,
        // about 1 km, five minutes apart, so the two steps give the 2.00 asserted below.
        shadowOf(gps).simulateLocation(fix(25.0300, 121.5000, t));
        shadowOf(gps).simulateLocation(fix(25.03903, 121.5000, t + 300000));
        shadowOf(gps).simulateLocation(fix(25.04806, 121.5000, t + 600000));
        // The tracker publishes its figures every second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("2.00", ((TextView) tracker.findViewById(R.id.tv_activitytracker_distance)).getText().toString());

        tracker.onStopClicked(null);
        // Stopping finishes the screen; the folder is read only once isFinishing is true.
        WatchFlow.until(tracker::isFinishing);
        File[] tracks = savedTracks(app);
        assertEquals(1, tracks.length);
        assertTrue(tracks[0].getName().startsWith("ActivityTracker_"));
        String gpx = new String(Files.readAllBytes(tracks[0].toPath()), StandardCharsets.UTF_8);
        // Splitting on the point tag yields one piece more than there are tags, hence the minus
        // one; three locations make three points.
        assertEquals(3, gpx.split("<trkpt ").length - 1);
        // Cycling is written as type id 2; the whole file is passed as the failure message.
        assertTrue(gpx, gpx.contains("<typeID>2</typeID>"));
        assertTrue(gpx.endsWith("</gpx>"));
        // Stopping must also set isFinish in the tracker status preferences.
        assertTrue(app.getSharedPreferences("ActivityTracker_Status", Activity.MODE_PRIVATE).getBoolean("isFinish", false));
    }

    /** A pause brings back the start button and drops the fixes that come meanwhile; the distance goes on from the resume. */
    @Test
    public void pausedFixesAddNoDistance() throws Exception {
        serviceOnBind();
        ActivityTracker tracker = Robolectric.buildActivity(ActivityTracker.class, new Intent(app, ActivityTracker.class)).setup().get();
        WatchFlow.until(() -> tracker.tracker != null);
        LocationManager gps = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.os.Looper main = android.os.Looper.getMainLooper();
        long t = System.currentTimeMillis();

        tracker.onStatrandResumeClicked(null);
        // Starting shows the pause button.
        assertEquals(android.view.View.VISIBLE, tracker.findViewById(R.id.img_activitytracker_btn_pause).getVisibility());
        shadowOf(gps).simulateLocation(fix(25.0300, 121.5000, t));
        shadowOf(gps).simulateLocation(fix(25.03903, 121.5000, t + 300000));
        // The fixes reach the tracker through the main looper.
        shadowOf(main).idle();
        // The pause handler gets the pause view itself, as a click would pass it.
        tracker.onPasueClicked(tracker.findViewById(R.id.img_activitytracker_btn_pause));
        shadowOf(main).idle();
        assertEquals(android.view.View.VISIBLE, tracker.findViewById(R.id.img_activitytracker_btn_start).getVisibility());
        assertEquals(android.view.View.GONE, tracker.findViewById(R.id.img_activitytracker_btn_pause).getVisibility());
        // About 18 km north of the last point and sent while paused; counted, it would push the
        // distance far past 2.00.
        shadowOf(gps).simulateLocation(fix(25.2000, 121.5000, t + 400000));
        shadowOf(main).idle();

        tracker.onStatrandResumeClicked(null);
        // The first location after resume sits where the paused one did and the next is about 1 km
        // north; with the 1 km before the pause the total is 2.00, so neither the paused point nor
        // the jump to it was counted.
        shadowOf(gps).simulateLocation(fix(25.2000, 121.5000, t + 500000));
        shadowOf(gps).simulateLocation(fix(25.20903, 121.5000, t + 800000));
        shadowOf(main).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("2.00", ((TextView) tracker.findViewById(R.id.tv_activitytracker_distance)).getText().toString());
    }

    /** A saved track as the tracker writes it: two fixes, its type and its stats. */
    private static void saveTrack(File dir, String name, int typeId, String day, double lat, int metres) throws Exception {
        // A two-point GPX whose second point lies metres / 111195.0 degrees north, using 111195
        // metres per degree, ten minutes after the first on the given day, with stats of metres,
        // 120 calories and 600 seconds. Example: lat 25.03 with 1000 metres puts the second point
        // near 25.038993.
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<trk><name/><desc/><trkseg>"
                + "<trkpt lon=\"121.500000\" lat=\"" + lat + "\"><ele>12</ele><time>" + day + "T06:00:00Z</time></trkpt>"
                + "<trkpt lon=\"121.500000\" lat=\"" + (lat + metres / 111195.0) + "\"><ele>12</ele><time>" + day + "T06:10:00Z</time></trkpt>"
                + "</trkseg><extensions><commit>1</commit><title/><description/><typeID>" + typeId + "</typeID>"
                + "<stats><distance>" + metres + ".000000</distance><calories>120.000000</calories><duration>600</duration></stats>"
                + "</extensions></trk></gpx>";
        // Files.write replaces any file of that name.
        Files.write(new File(dir, name).toPath(), gpx.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void savedTracksAreUploadedListedByTheServerAndRemoved() throws Exception {
        // The tracker folder under the app's external files directory, created if missing.
        File dir = new File(app.getExternalFilesDir(null), "ActivityTrackerActivity");
        dir.mkdirs();
        // Both tracks share today's date and differ in type and distance.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        saveTrack(dir, "ActivityTracker_a.gpx", 1, today, 25.03, 1000);
        saveTrack(dir, "ActivityTracker_b.gpx", 2, today, 25.10, 3000);

        ActivityTrackerUploadGPX upload = Robolectric.buildActivity(ActivityTrackerUploadGPX.class).setup().get();
        android.widget.ListView list = upload.findViewById(R.id.lv_activitytrackeuploadgpx);
        WatchFlow.until(() -> list.getAdapter().getCount() == 2);
        android.view.View row = list.getAdapter().getView(0, null, list);
        // Both tracks last 600 seconds, so row 0 shows 0:10:00 whichever file it holds.
        assertEquals("0:10:00", ((TextView) row.findViewById(R.id.tv_activitytrackerupload_totaltime)).getText().toString());

        upload.onUploadClicked(null);
        WatchFlow.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        // The message is formatted with 2, the number of tracks sent, and the folder must then be
        // empty, so uploaded files are deleted.
        assertEquals(upload.getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID, 2),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, savedTracks(app).length);
        // The sync after the uploads brought them back from the server's list.
        java.util.List<Integer> types = new java.util.ArrayList<>();
        // Types 1 and 2 must both come back, matching the two typeIDs written above.
        for (com.melridor.health.Activity2 a : ActivityRepository.DeviceStore.getActivities()) types.add(a.getTypeId());
        assertTrue(types.toString(), types.contains(1) && types.contains(2));
    }

    @Test
    public void aFailedUploadKeepsTheTracks() throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "ActivityTrackerActivity");
        dir.mkdirs();
        saveTrack(dir, "ActivityTracker_a.gpx", 1, "2026-12-01", 25.03, 1000);
        ActivityTrackerUploadGPX upload = Robolectric.buildActivity(ActivityTrackerUploadGPX.class).setup().get();
        android.widget.ListView list = upload.findViewById(R.id.lv_activitytrackeuploadgpx);
        WatchFlow.until(() -> list.getAdapter().getCount() == 1);

        // With the server stopped, the upload's requests fail; the failure dialog shows and the
        // single track stays in the folder.
        server.stop();
        upload.onUploadClicked(null);
        WatchFlow.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(upload.getString(R.string.STRING_M10_MSG_UPLOAD_FAILED),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, savedTracks(app).length);
    }
}
