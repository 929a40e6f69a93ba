/*
 * Robolectric tests that drive ActivityTrackerService through the binder its onBind returns, feed
 * GPS fixes through the shadow LocationManager, advance the main looper, and then read back the
 * GPX file the session wrote into the ActivityTrackerActivity folder under the path GetFreeSpace
 * chooses. Every test first grants fine-location permission and registers disk statistics, so the
 * service can receive fixes and the free-space lookup finds room. The binder calls follow the
 * order a screen would use: start, then optional pause/resume or unbind/rebind/restore/resume,
 * then stop. Checks cover the file name, the XML header and footer, trackpoint coordinates, status
 * markers, owner and type IDs, the distance total, the published stats, decimal separators under a
 * comma locale, and the ticker stopping on unbind.
 */
package com.melridor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.velrenia.io.GetFreeSpace;

/** A workout recorded by ActivityTrackerService, bound as ActivityTrackerActivity binds it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    /**
     * Builds a GPS fix at the given position and time. The altitude is fixed at 12, which appears
     * in the file as <ele>12.000000</ele>.
     */
    private static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(12);
        location.setTime(time);
        return location;
    }

    @Test
    public void sessionIsRecordedToGpxFromLocations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the service could not register for GPS updates, so no fix would
        // reach it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Gives the external files directory non-zero block counts, so the free-space lookup used
        // later to locate the folder sees space on that volume.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000); // free space
        ActivityTrackerService service = Robolectric.setupService(ActivityTrackerService.class);
        ActivityTrackerService.TrackerBinder binder =
                (ActivityTrackerService.TrackerBinder) service.onBind(new Intent(app, ActivityTrackerService.class));
        List<JSONObject> published = new ArrayList<>();

        // The callback collects every stats object the service publishes. The values 4321 and 1
        // come back in the GPX as <ownerID> and <typeID>.
        binder.start(published::add, 0, 4321, 1);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long t = System.currentTimeMillis();
        // three fixes 0.001 degrees of latitude (about 111 m) apart, 30 s each
        shadowOf(locations).simulateLocation(fix(25.000, 121.5, t));
        shadowOf(locations).simulateLocation(fix(25.001, 121.5, t + 30000));
        shadowOf(locations).simulateLocation(fix(25.002, 121.5, t + 60000));
        // Advancing the main looper two seconds lets the queued location callbacks run. It also
        // lets the periodic stats publication fire at least once, which the later check that
        // published is not empty relies on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(binder.isRunning());
        // Stopping writes the closing tags checked below, so the file is read only after this
        // call.
        binder.stop(published::add);

        // Resolves the folder through the same free-space lookup the service uses, so the test
        // finds the file wherever it was written.
        File folder = new File(GetFreeSpace.getPath_with_EnoughSpace(0, app), "ActivityTrackerActivity");
        File[] files = folder.listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        // The name must follow ActivityTracker_yyyy-MM-dd_HH-mm-ss.gpx, with dashes in the time
        // part.
        assertTrue(files[0].getName().matches("ActivityTracker_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.gpx"));
        String gpx = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(gpx.startsWith("<?xml"));
        assertTrue(gpx.endsWith("</trk></gpx>"));
        // Each trackpoint writes lon before lat, both with six decimals. The regex depends on that
        // attribute order.
        Matcher points = Pattern.compile("<trkpt lon=\"([0-9.]+)\" lat=\"([0-9.]+)\">").matcher(gpx);
        String[] lats = {"25.000000", "25.001000", "25.002000"};
        // The fixes must appear in the order they arrived. A single matcher is advanced, so each
        // find() continues after the previous point.
        for (String lat : lats) {
            assertTrue(points.find());
            assertEquals("121.500000", points.group(1));
            assertEquals(lat, points.group(2));
        }
        assertTrue(gpx.contains("<typeID>1</typeID><ownerID>4321</ownerID>"));
        Matcher distance = Pattern.compile("<distance>([0-9.]+)</distance><calories>").matcher(gpx);
        assertTrue(distance.find());
        // Each 0.001-degree latitude step is about 111.2 m (6371 km × π/180 × 0.001). Two steps
        // give about 222.4 m, which is accepted within ±2 m.
        assertEquals(222, Double.parseDouble(distance.group(1)), 2);
        assertTrue(!published.isEmpty());
        // The last published stats give the distance in kilometres with two decimals: 222.4 m
        // becomes "0.22".
        assertEquals("0.22", published.get(published.size() - 1).getString("TotalDistance"));
    }

    @Test
    public void pauseDropsFixesAndTheFirstPointAfterResumeIsMarked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
        ActivityTrackerService.TrackerBinder binder = (ActivityTrackerService.TrackerBinder)
                Robolectric.setupService(ActivityTrackerService.class).onBind(new Intent());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityTrackerService.TrackerCallback ignore = stats -> { };
        long t = System.currentTimeMillis();

        binder.start(ignore, 0, 1, 1);
        shadowOf(locations).simulateLocation(fix(25.000, 121.5, t));
        // Idling after each fix makes every fix be handled before the next one arrives, and before
        // the pause in particular.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locations).simulateLocation(fix(25.001, 121.5, t + 30000));
        shadowOf(Looper.getMainLooper()).idle();
        // After pause, the binder reports that it is not running.
        binder.pause(ignore, false);
        assertTrue(!binder.isRunning());
        // walked while paused: neither written nor counted
        shadowOf(locations).simulateLocation(fix(25.010, 121.5, t + 60000));
        shadowOf(Looper.getMainLooper()).idle();
        binder.resume(ignore, 0);
        // the gap from the last point before the pause is not counted either
        shadowOf(locations).simulateLocation(fix(25.020, 121.5, t + 90000));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locations).simulateLocation(fix(25.021, 121.5, t + 120000));
        shadowOf(Looper.getMainLooper()).idle();
        binder.stop(ignore);

        File[] files = new File(GetFreeSpace.getPath_with_EnoughSpace(0, app), "ActivityTrackerActivity").listFiles();
        String gpx = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(!gpx.contains("lat=\"25.010000\""));
        // The lazy .*? pairs each lat attribute with the first status tag after it, so every
        // trackpoint must carry its own status element for the pairs to line up.
        Matcher status = Pattern.compile("lat=\"([0-9.]+)\".*?<gpxtpx:status>(\\w+)</gpxtpx:status>").matcher(gpx);
        StringBuilder points = new StringBuilder();
        while (status.find()) {
            points.append(status.group(1)).append(' ').append(status.group(2)).append(';');
        }
        // The point recorded during the pause (25.010) is absent. Only the first point after
        // resume is marked; the next one returns to "normal".
        assertEquals("25.000000 normal;25.001000 normal;25.020000 resume;25.021000 normal;", points.toString());
        Matcher distance = Pattern.compile("<distance>([0-9.]+)</distance><calories>").matcher(gpx);
        assertTrue(distance.find());
        // two legs of 0.001 degrees, about 111 m each
        assertEquals(222, Double.parseDouble(distance.group(1)), 2);
    }

    @Test
    public void aCommaLocaleStillWritesDotsAndUnbindingStopsTheTicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
        // The default locale is JVM-wide. It is saved so the finally block can restore it for
        // later tests.
        java.util.Locale before = java.util.Locale.getDefault();
        // German formatting uses a decimal comma. A number formatted with the default locale would
        // therefore read "25,001000" and fail the checks below.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            ActivityTrackerService service = Robolectric.setupService(ActivityTrackerService.class);
            ActivityTrackerService.TrackerBinder binder = (ActivityTrackerService.TrackerBinder) service.onBind(new Intent());
            List<JSONObject> published = new ArrayList<>();
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            long t = System.currentTimeMillis();
            binder.start(published::add, 0, 1, 1);
            shadowOf(locations).simulateLocation(fix(25.000, 121.5, t));
            shadowOf(locations).simulateLocation(fix(25.001, 121.5, t + 30000));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            binder.stop(published::add);

            File[] files = new File(GetFreeSpace.getPath_with_EnoughSpace(0, app), "ActivityTrackerActivity").listFiles();
            String gpx = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
            // Both the coordinates and the elevation must use dots and six decimals.
            assertTrue(gpx.contains("<trkpt lon=\"121.500000\" lat=\"25.001000\"><ele>12.000000</ele>"));
            // This pattern also requires the calorie value to contain only digits and dots, so a
            // comma there would make find() fail.
            Matcher distance = Pattern.compile("<distance>([0-9.]+)</distance><calories>[0-9.]+</calories>").matcher(gpx);
            assertTrue(distance.find());
            // The two fixes are one 0.001-degree step apart, about 111 m.
            assertEquals(111, Double.parseDouble(distance.group(1)), 2);

            // a new session, then the screen unbinds: nothing is published any more
            binder.start(published::add, 0, 1, 1);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            service.onUnbind(new Intent());
            // Snapshot of the publication count taken just after unbinding. Five more seconds of
            // looper time must not add to it, which shows the periodic publication was cancelled.
            int count = published.size();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            assertEquals(count, published.size());
        } finally {
            // Restored even when an assertion fails, so the German locale does not leak into other
            // tests.
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void aSessionRestoredAfterTheScreenUnboundEndsWithOneFooter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
        ActivityTrackerService service = Robolectric.setupService(ActivityTrackerService.class);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityTrackerService.TrackerCallback ignore = stats -> { };
        long t = System.currentTimeMillis();

        ActivityTrackerService.TrackerBinder binder = (ActivityTrackerService.TrackerBinder) service.onBind(new Intent());
        // Type 2 is used here so the final check can show the restored session kept its own type
        // and owner.
        binder.start(ignore, 0, 4321, 2);
        shadowOf(locations).simulateLocation(fix(25.000, 121.5, t));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen unbinds while the session is still open and one point has been recorded.
        service.onUnbind(new Intent());
        // the screen comes back, as ActivityTrackerActivity restores an unfinished session
        binder = (ActivityTrackerService.TrackerBinder) service.onBind(new Intent());
        binder.restore(ignore, 0);
        binder.resume(ignore, 0);
        shadowOf(locations).simulateLocation(fix(25.001, 121.5, t + 30000));
        shadowOf(Looper.getMainLooper()).idle();
        binder.stop(ignore);

        File[] files = new File(GetFreeSpace.getPath_with_EnoughSpace(0, app), "ActivityTrackerActivity").listFiles();
        String gpx = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        // indexOf equals lastIndexOf only when </trkseg> occurs at most once, so the segment was
        // not closed both at unbind and at stop.
        assertEquals(gpx.indexOf("</trkseg>"), gpx.lastIndexOf("</trkseg>"));
        assertTrue(gpx.endsWith("</trk></gpx>"));
        // The fix received after the restore was written into the same file.
        assertTrue(gpx.contains("lat=\"25.001000\""));
        assertTrue(gpx.contains("<typeID>2</typeID><ownerID>4321</ownerID>"));
    }
}
