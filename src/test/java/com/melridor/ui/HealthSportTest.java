/*
 * Robolectric tests that drive the Health tab's pager pages and the activity screens they open,
 * against a local CloudServer and the app's own database. Each test first stores data: step,
 * sleep, pulse and weight records go straight into the database, and activities are uploaded
 * through the app's cloud client after a real sign-in. The test then opens the main screen, moves
 * the pager to a page and polls with await until the views show that data. The static helpers
 * build the JSON activities, sign in and upload. MainFlowRulesTest reuses signedIn, upload,
 * activity and run.
 */
package com.melridor.ui;

import static com.melridor.ui.MainFlowTest.EMAIL;
import static com.melridor.ui.MainFlowTest.PASSWORD;
import static com.melridor.ui.MainFlowTest.await;
import static com.melridor.ui.MainFlowTest.awaitStarted;
import static com.melridor.ui.MainFlowTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.a.a;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.StepRecord3;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.ShareActivity;
import com.melridor.ui.activity.SportDetailActivity;
import com.melridor.ui.activity.SportListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The Health tab's pages (sport, steps, sleep, HR/SpO2/BP, weight) and the activity list they open. */
@RunWith(RobolectricTestRunner.class)
public class HealthSportTest {

    /**
     * Fresh local cloud for each test, created in startCloud and stopped in stopCloud, so no
     * uploaded activity survives into the next test.
     */
    CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start();
        // Repoints the app's cloud calls at this server before any screen is opened; the account
        // added next is what signIn later uses.
        Start.pointAt(cloud);
        cloud.addAccount(EMAIL, PASSWORD);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /**
     * Builds one day's step record from a source name, a total and the per-slot counts the bar
     * chart plots in order.
     */
    private static StepRecord3 steps(String source, int steps, Integer... hourly) {
        StepRecord3 r = new StepRecord3();
        r.setSteps(steps);
        // Distance and calories are integer-derived from the total: 8000 steps give 8000*7/10 =
        // 5600 and 8000/25 = 320.
        r.setDistance(steps * 7 / 10);
        r.setCalories(steps / 25);
        r.setTimestamp(new Date());
        r.setSourceName(source);
        // The varargs array is copied into a mutable ArrayList, so the record does not hold a
        // fixed-size list backed by the caller's array.
        r.setManageSteps(new ArrayList<>(Arrays.asList(hourly)));
        return r;
    }

    @Test
    public void stepsPageShowsTheRingAndTheHourlyBarsOfWatchAndPhone() throws Exception {
        ArrayList<StepRecord3> day = new ArrayList<>();
        // Watch and phone records for the same day; the page must keep them apart, since the ring
        // and the chart show each source separately.
        day.add(steps("GW003", 8000, 0, 500, 7500));
        day.add(steps("phone", 3000, 1000, 2000, 0));
        MelridorUtils.getDatabase(RuntimeEnvironment.getApplication()).saveStepRecords(day);
        com.melridor.health.StepRecord2 goal = new com.melridor.health.StepRecord2();
        // Goal 16000 sets the ring's percentages: watch 8000/16000 = 50 and phone 3000/16000 =
        // 18.75.
        goal.setStepGoal(16000);
        goal.setTimestamp(new Date());
        MelridorUtils.getDatabase(RuntimeEnvironment.getApplication()).saveStepGoal(goal);

        MainActivity main = openMain();
        ViewPager pager = (ViewPager) main.healthFragment.getView().findViewById(R.id.viewPager);
        // Page 1 is the steps page; the other tests use 2 to 4 for sleep, heart rate and weight.
        pager.setCurrentItem(1);
        TextView shown = (TextView) pager.findViewById(R.id.steps);
        // Waits until the page shows the watch's total, 8000, rather than the sum with the phone's
        // 3000, so data loading is finished before the ring is read.
        await(() -> "8000".equals(shown.getText().toString()));

        // Ring: inner = phone, outer = watch, in whole percent of the day's stored goal.
        View ring = pager.findViewById(R.id.round_view);
        // Phone 18.75 % is stored as 18, so the percentage is cut to a whole number rather than
        // rounded up.
        assertEquals(18f, (float) ReflectionHelpers.getField(ring, "innerTarget"), 0f);
        assertEquals(50f, (float) ReflectionHelpers.getField(ring, "outerTarget"), 0f);
        assertEquals(main.getString(R.string.String_Toady_Done_Progress, 50), ((TextView) pager.findViewById(R.id.goals)).getText().toString());
        // dev1 is expected visible here, while both the watch and the phone have records.
        assertEquals(View.VISIBLE, pager.findViewById(R.id.dev1).getVisibility());

        a bars = ((BarChart) pager.findViewById(R.id.bar_chart)).getData();
        assertEquals(4, bars.getXValCount());   // 0:00 .. 3:00
        // Dataset 0 carries the watch's slots (0, 500, 7500), so index 2 gives 7500; dataset 1
        // carries the phone's (1000, 2000, 0), so index 1 gives 2000.
        assertEquals(7500f, bars.getDataSetByIndex(0).getEntryForXIndex(2).a(), 0f);
        assertEquals(2000f, bars.getDataSetByIndex(1).getEntryForXIndex(1).a(), 0f);

        // The replace button swaps the ring for the chart.
        pager.findViewById(R.id.replace).performClick();
        assertEquals(View.GONE, pager.findViewById(R.id.step_layout).getVisibility());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.bar_chart).getVisibility());

        // Sharing the page takes its picture without the page's buttons, then opens the share screen.
        main.healthFragment.getView().findViewById(R.id.share).performClick();
        // Checked straight after the click, before the share screen starts: the buttons' layout
        // must already be hidden while the picture is taken.
        assertEquals(View.INVISIBLE, pager.findViewById(R.id.no_share_layout).getVisibility());
        awaitStarted(ShareActivity.class);
        // Once ShareActivity has been started, the buttons' layout must be visible again.
        assertEquals(View.VISIBLE, pager.findViewById(R.id.no_share_layout).getVisibility());
    }

    @Test
    public void sleepHeartAndWeightPagesShowTheDaysRecords() throws Exception {
        com.melridor.db.HealthDao db = MelridorUtils.getDatabase(RuntimeEnvironment.getApplication());
        // Every record is stamped at the start of today so the pages, which show the current day,
        // pick them up.
        Date night = MelridorUtils.getStartOfDay(new Date());
        com.melridor.customizeclass.data.SleepSegment light = new com.melridor.customizeclass.data.SleepSegment();
        light.setStartTime(night);
        light.setEndTime(new Date(night.getTime() + 27_000_000L));   // 7 h 30 min
        light.setScore(1);
        com.melridor.health.SleepRecord2 sleep = new com.melridor.health.SleepRecord2();
        sleep.setTimestamp(night);
        sleep.setSleepSegments(new ArrayList<>(Arrays.asList(light)));
        // The sleep record carries a single light segment, so the page's total time is that
        // segment's whole length.
        db.saveSleepRecords(new ArrayList<>(Arrays.asList(sleep)));
        com.melridor.health.HeartRateRecord2 pulse = new com.melridor.health.HeartRateRecord2();
        pulse.setPulse(72);
        pulse.setTimestamp(night);
        db.savePulseRecords(new ArrayList<>(Arrays.asList(pulse)));
        com.melridor.health.WeightRecord weight = new com.melridor.health.WeightRecord();
        weight.setWeight(70.5f);
        weight.setTimestamp(night);
        db.saveWeightRecords(new ArrayList<>(Arrays.asList(weight)));

        MainActivity main = openMain();
        ViewPager pager = (ViewPager) main.healthFragment.getView().findViewById(R.id.viewPager);
        pager.setCurrentItem(2);
        // Each later page is checked only after the previous one has loaded, and each check polls
        // because the pages fill in asynchronously.
        await(() -> "7 h 30 min".equals(text(pager, R.id.total_time)));
        pager.setCurrentItem(3);
        await(() -> "72".equals(text(pager, R.id.tv_heart_rate)));
        pager.setCurrentItem(4);
        await(() -> "70.5".equals(text(pager, R.id.txt_weight)));
    }

    /**
     * Has no assertion: it passes as long as neither draw throws after the list shrinks to one
     * segment while the second one is still held down.
     */
    @Test
    public void theSleepBarTakesFewerSegmentsWhileOneIsHeld() {
        ArrayList<com.melridor.customizeclass.data.SleepSegment> night = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            com.melridor.customizeclass.data.SleepSegment segment = new com.melridor.customizeclass.data.SleepSegment();
            segment.setStartTime(new Date(i * 3_600_000L));
            segment.setEndTime(new Date((i + 1) * 3_600_000L));
            segment.setScore(i);
            night.add(segment);
        }
        // A null AttributeSet builds the view from code with its default attributes.
        com.melridor.ui.view.SleepView bar = new com.melridor.ui.view.SleepView(RuntimeEnvironment.getApplication(), null);
        // The view is laid out by hand at 400x300 because it is never attached to a window, and
        // the touch at (350, 250) needs that size to land on the second segment.
        bar.layout(0, 0, 400, 300);
        // A canvas backed by a bitmap of the same 400x300 size, so draw runs its real drawing
        // path.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888));
        bar.setRecords(night);
        bar.draw(canvas);
        bar.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 350, 250, 0));   // the second segment
        // Shrinks the list to one segment while the touch from before is still held.
        bar.setRecords(new ArrayList<>(night.subList(0, 1)));
        bar.draw(canvas);
    }

    /** Signs in as the program does (the session cookie lands in the app's preferences). */
    static void signedIn() throws Exception {
        MainFlowTest.signIn(EMAIL, PASSWORD);
        // A successful first sign-in goes on to the profile set-up screen; waiting for it means
        // the session cookie has been stored before any upload reads it.
        awaitStarted(com.melridor.ui.activity.SetUserDataActivity.class);
    }

    /** Puts an activity on the server through the app's own cloud client; gives its id. */
    static int upload(JSONObject activity) throws Exception {
        // An array is used so the anonymous callback, which can only capture effectively final
        // locals, can hand the id back.
        final int[] id = {0};
        com.melridor.api.client.FitnessApi api = new com.melridor.api.client.FitnessApi(RuntimeEnvironment.getApplication());
        // Reads the stored session cookie under "CurrentAccount"/"AuthToken", so signedIn must
        // have run first; without it the upload goes out with the empty default.
        api.setCookie(RuntimeEnvironment.getApplication().getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
        api.createActivity(activity.toString(), new com.melridor.ble.callback.SyncCallbacks.SyncProgressCallback() {
            @Override public void onStart() {}
            @Override public void onFinish() {}
            @Override public void onCount(int current, int total) {}
            @Override public void onData(int value, org.json.JSONArray data) { id[0] = value; }
            @Override public void onError(int code, String msg) {}
        });
        // Checked straight after createActivity returns, so the callback must already have run by
        // then; an id left at 0 means onData never came or the server gave no positive id.
        assertTrue(id[0] > 0);
        return id[0];
    }

    /**
     * Builds the minimal activity JSON: the start time doubles as sourceID, and calories follow
     * distance, e.g. 5000 m gives 5000/15 = 333.
     */
    static JSONObject activity(String title, int type, long start, int metres, int seconds) throws Exception {
        return new JSONObject().put("title", title).put("typeID", type).put("sourceName", "GW001").put("sourceID", start)
                .put("timezone", "").put("stats", new JSONObject().put("distance", metres).put("duration", seconds).put("calories", metres / 15));
    }

    @Test
    public void sportPageTotalsTheMonthAndListsTheActivities() throws Exception {
        signedIn();
        // Activity start times are in epoch seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000L;
        upload(activity("Morning run", 1, now - 7200, 5000, 1500));
        upload(activity("Evening run", 1, now - 3600, 3000, 1000));
        // The ride starts last, at now - 600, so a newest-first list puts it in row 0; its id is
        // kept to check the detail intent.
        int ride = upload(activity("Ride", 2, now - 600, 20000, 3600));

        MainActivity main = openMain();
        View sport = main.healthFragment.getView().findViewById(R.id.viewPager);
        TextView runs = (TextView) sport.findViewById(R.id.run_conut);
        // Two uploads have typeID 1, so the run count is 2, and their distances add up to the 8000
        // m in the next check.
        await(() -> runs.getText().toString().equals(main.getString(R.string.String_Activity_Total_Count, 2)));
        assertEquals(MelridorUtils.formatDistance(main, 8000, true, 1, true), ((TextView) sport.findViewById(R.id.run_dis)).getText().toString());
        assertEquals(main.getString(R.string.String_Activity_Total_Count, 1), ((TextView) sport.findViewById(R.id.cyc_count)).getText().toString());
        // Nothing uploaded this month is a swim, so that row stays invisible.
        assertEquals(View.INVISIBLE, sport.findViewById(R.id.r2).getVisibility());   // no swim this month
        assertEquals(View.INVISIBLE, sport.findViewById(R.id.sport_tip).getVisibility());

        sport.findViewById(R.id.all_sport).performClick();
        Intent toList = awaitStarted(SportListActivity.class);
        // The captured intent is used to build the list screen, because Robolectric records the
        // start without launching it.
        SportListActivity list = Robolectric.buildActivity(SportListActivity.class, toList).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listview);
        await(() -> rows.getAdapter().getCount() == 3);
        View first = rows.getAdapter().getView(0, null, rows);
        // Row 0 is the ride, the latest start, so the list is ordered newest first.
        assertEquals("Ride", ((TextView) first.findViewById(R.id.type_name)).getText().toString());

        shadowOf(rows).performItemClick(0);
        Intent toDetail = awaitStarted(SportDetailActivity.class);
        // The detail screen receives the server id that upload returned, under the extra
        // "activityId".
        assertEquals(ride, toDetail.getIntExtra("activityId", 0));
    }

    /**
     * Builds a JSON array of strings, one pace row such as ("2", "4'50\"").
     */
    private static org.json.JSONArray row(String... values) {
        org.json.JSONArray a = new org.json.JSONArray();
        for (String v : values) a.put(v);
        return a;
    }

    /**
     * Builds one track point; elevation grows one metre a minute, so the points at 0 and 900 s sit
     * at 10 and 25, matching maxElevation in run.
     */
    private static JSONObject point(double lon, double lat, int seconds, float metres, int heartRate) throws Exception {
        return new JSONObject().put("x", lon).put("y", lat).put("timestamp", seconds).put("accumulatedDuration", seconds)
                .put("accumulatedDistance", metres).put("speed", 12).put("elevation", 10 + seconds / 60)
                .put("heartRate", heartRate).put("stepCadence", 170);
    }

    /** A 3 km run (every figure the cloud gives) with two laps, paces, analytics, a track of four points and two photos. */
    static JSONObject run(long start, String photo) throws Exception {
        // A single size object is reused for all three thumbnail widths.
        JSONObject size = new JSONObject().put("width", 240).put("height", 240).put("source", photo);
        JSONObject thumbs = new JSONObject().put("90", size).put("130", size).put("240", size);
        // Replaces the stats from activity() with the full set, and adds laps, paces, analytics, a
        // four-point track and two photos sharing one URL.
        return activity("Riverside run", 1, start, 3000, 900).put("humidity", 60).put("temperature", 21)
                .put("stats", new JSONObject().put("distance", 3000).put("duration", 900).put("calories", 210).put("maxElevation", 25)
                        .put("avgHeartbeats", 150).put("steps", 2700).put("avgStepCadence", 170).put("highStepCadence", 182)
                        .put("avgPressure", 1013).put("avgTemperature", 21.5).put("totalClimb", 20).put("avgSpeed", 12).put("avgPace", 300)
                        .put("avgElevation", 15).put("avgBikeCadence", 0).put("avgBikeSpeed", 0))
                .put("lapStatsData", new org.json.JSONArray()
                        .put(new JSONObject().put("distance", "1500").put("duration", "420").put("calories", "105"))
                        .put(new JSONObject().put("distance", "1500").put("duration", "480").put("calories", "105")))
                .put("paceStatsData", new JSONObject().put("metric", new org.json.JSONArray().put(row("1", "5'00\"")).put(row("2", "4'50\"")).put(row("3", "5'10\"")))
                        .put("imperial", new org.json.JSONArray().put(row("1", "8'03\""))))
                .put("analytics", new JSONObject().put("slope", "2.5%").put("slopeWork", 1234.4)
                        .put("stability", new JSONObject().put("METRIC", new JSONObject().put("stabilityScore", 0.87))))
                .put("gpsData", new org.json.JSONArray().put(point(121.50, 25.03, 0, 0, 120)).put(point(121.51, 25.03, 300, 1000, 140))
                        .put(point(121.51, 25.04, 600, 2000, 150)).put(point(121.50, 25.04, 900, 3000, 165)))
                .put("images", new org.json.JSONArray().put(new JSONObject().put("mediaUrl", photo).put("mediaThumbnails", thumbs))
                        .put(new JSONObject().put("mediaUrl", photo).put("mediaThumbnails", thumbs)));
    }

    /** Tapping a page opens the dim mood panel, fading it in; tapping again fades it out. */
    @Test
    public void tappingAPageFadesTheMoodPanelInAndOut() throws Exception {
        MainActivity main = openMain();
        // The page is found by its "ViewPager" tag inside the pager rather than by an id.
        View page = main.healthFragment.getView().findViewById(R.id.viewPager).findViewWithTag("ViewPager");
        View panel = main.healthFragment.getView().findViewById(R.id.share_mood);
        page.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first tap makes the panel visible and fades it in to full alpha.
        assertEquals(1f, endAlpha(panel), 0f);
        page.performClick();
        // The second tap fades it out to alpha 0, read from the newly set animation.
        assertEquals(0f, endAlpha(panel), 0f);
    }

    /**
     * Gives the alpha an animation reaches when it ends, by restarting it at time 0 and sampling
     * at its duration; the view must have an animation set, or getAnimation returns null.
     */
    private static float endAlpha(View view) {
        android.view.animation.Transformation end = new android.view.animation.Transformation();
        view.getAnimation().setStartTime(0);
        view.getAnimation().getTransformation(view.getAnimation().getDuration(), end);
        return end.getAlpha();
    }

    /**
     * Reads a TextView's text by id within the given view.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void activityDetailsWithChartsPacesLapsRouteAndPhotos() throws Exception {
        signedIn();
        // Registers a package under the Play services name in the shadow package manager, so code
        // that checks for it finds it installed.
        android.content.pm.PackageInfo playServices = new android.content.pm.PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // The photo URL points at the local cloud, so image loading goes to the test server.
        upload(run(System.currentTimeMillis() / 1000L - 3600, cloud.httpUrl() + "/photos/1.jpg"));
        MainFlowTest.openMain();
        // The list is built with no intent, as the sport list works without extras.
        SportListActivity list = Robolectric.buildActivity(SportListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listview);
        await(() -> rows.getAdapter().getCount() == 1);
        shadowOf(rows).performItemClick(0);

        SportDetailActivity detail = Robolectric.buildActivity(SportDetailActivity.class, awaitStarted(SportDetailActivity.class)).setup().get();
        View content = detail.findViewById(R.id.ll_sport_detail_all_content);
        // The photo count reads 2, one for each entry in images, and reaching it shows the detail
        // data has loaded.
        await(() -> text(content, R.id.photo).equals(detail.getString(R.string.String_Activity_MyActivity_Overview_Photos_Count, 2)));
        // The summary tiles, three to a page: slope, slope work, stability, distance, duration, ...
        ViewPager tiles = (ViewPager) detail.findViewById(R.id.viewpager);
        View page = ((android.view.ViewGroup) tiles.getChildAt(0));
        assertEquals("2.5%", text(((android.view.ViewGroup) page).getChildAt(0), R.id.value));
        // Tile 2 on the first page is stability, showing stabilityScore 0.87 from the METRIC
        // block.
        assertEquals("0.87", text(((android.view.ViewGroup) page).getChildAt(2), R.id.value));

        // The route: four points between a start and an end marker.
        com.google.android.gms.maps.MapFragment map = (com.google.android.gms.maps.MapFragment) detail.getFragmentManager().findFragmentById(R.id.frag_map);
        com.google.android.gms.maps.GoogleMap[] googleMap = new com.google.android.gms.maps.GoogleMap[1];
        // The map arrives through an async callback, so the test polls until it exists and has a
        // route drawn.
        map.getMapAsync(m -> googleMap[0] = m);
        await(() -> googleMap[0] != null && !googleMap[0].getPolylines().isEmpty());
        // The polyline has one point per gpsData entry, four in all.
        assertEquals(4, googleMap[0].getPolylines().get(0).getPoints().size());
        // The first marker in the map's list is at latitude 25.04, which only the last two track
        // points have, not the start at 25.03.
        assertEquals(25.04, googleMap[0].getMarkers().get(0).getPosition().latitude, 1e-9);

        detail.findViewById(R.id.ll_sport_detail_pace).performClick();
        com.melridor.ui.activity.PaceActivity paces = Robolectric.buildActivity(com.melridor.ui.activity.PaceActivity.class,
                awaitStarted(com.melridor.ui.activity.PaceActivity.class)).setup().get();
        ListView paceRows = (ListView) paces.findViewById(R.id.lv_activitypace);
        // Three rows, one per metric pace entry; the single imperial row is not shown.
        assertEquals(3, paceRows.getAdapter().getCount());
        // Row 1 is the second metric entry, 4'50", followed by the km unit.
        assertEquals("4'50\" /" + detail.getString(R.string.unit_km), text(paceRows.getAdapter().getView(1, null, paceRows), R.id.tv_activitypace_duration));

        detail.findViewById(R.id.ll_sport_detail_split).performClick();
        com.melridor.ui.activity.ActivitySplitActivity laps = Robolectric.buildActivity(com.melridor.ui.activity.ActivitySplitActivity.class,
                awaitStarted(com.melridor.ui.activity.ActivitySplitActivity.class)).setup().get();
        ListView lapRows = (ListView) laps.findViewById(R.id.lv_activitysplit);
        assertEquals(3, lapRows.getAdapter().getCount());   // header and two laps
        // Row 2 is the second lap, numbered 2; row 0 is the header.
        assertEquals("2", text(lapRows.getAdapter().getView(2, null, lapRows), R.id.tv_activitysplit_id));

        detail.findViewById(R.id.ll_sport_detail_chart).performClick();
        com.melridor.ui.activity.ActivityChartActivity charts = Robolectric.buildActivity(com.melridor.ui.activity.ActivityChartActivity.class,
                awaitStarted(com.melridor.ui.activity.ActivityChartActivity.class)).setup().get();
        com.github.mikephil.charting.charts.LineChart heartRate = (com.github.mikephil.charting.charts.LineChart) charts.findViewById(R.id.linChat5);
        await(() -> heartRate.getData() != null);
        // The heart-rate chart's highest value is 165, the last track point's heartRate.
        assertEquals(165f, heartRate.getData().getYMax(), 0f);

        detail.findViewById(R.id.photo).performClick();
        com.melridor.ui.activity.PhotoActivity photos = Robolectric.buildActivity(com.melridor.ui.activity.PhotoActivity.class,
                awaitStarted(com.melridor.ui.activity.PhotoActivity.class)).setup().get();
        android.widget.GridView grid = (android.widget.GridView) photos.findViewById(R.id.grid_view);
        // Two photos uploaded give two grid cells.
        assertEquals(2, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(1);
        com.melridor.ui.activity.FullPhotoActivity full = Robolectric.buildActivity(com.melridor.ui.activity.FullPhotoActivity.class,
                awaitStarted(com.melridor.ui.activity.FullPhotoActivity.class)).setup().get();
        ViewPager fullPages = (ViewPager) full.findViewById(R.id.viewpager);
        assertEquals(2, fullPages.getAdapter().getCount());
        // Tapping cell 1 opens the full-size pager at that same photo.
        assertEquals(1, fullPages.getCurrentItem());
    }

    @Test
    public void aTriathlonTabWhoseLapIsMissingShowsTheWholeActivitysMap() throws Exception {
        signedIn();
        // A triathlon (typeID 4) with a single lap, so a tab asking for a higher lap has no lap of
        // its own.
        int id = upload(activity("Triathlon", 4, System.currentTimeMillis() / 1000L - 3600, 3000, 900).put("staticMapUrl", "http://127.0.0.1/whole.png")
                .put("lapStatsData", new org.json.JSONArray().put(new JSONObject().put("subType", "240").put("distance", "1500").put("duration", "420").put("calories", "105"))));
        boolean[] stored = {false};
        // Pulls the uploaded activities into the local database first, since the detail screen
        // here is opened straight from an id.
        new com.melridor.sync.HealthDataRepository().fetchNewActivities(RuntimeEnvironment.getApplication(), new com.melridor.ble.callback.DataCallbacks.ModelListCallback() {
            @Override public void onModels(java.util.List<com.melridor.health.Activity2> list) { stored[0] = !list.isEmpty(); }
            @Override public void onError(int code, String msg) {}
        });
        // Waits until the fetch has handed back a non-empty list.
        await(() -> stored[0]);
        openMain();
        SportDetailActivity detail = Robolectric.buildActivity(SportDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SportDetailActivity.class).putExtra("activityId", id)).setup().get();
        await(() -> detail.findViewById(R.id.ll_triathlon_select).getVisibility() == View.VISIBLE);
        // Fewer than five laps: the run tab (lap 5) has no lap of its own.
        detail.onTriathlonLap5ClickedAllClicked(null);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.map).getVisibility());
    }
}
