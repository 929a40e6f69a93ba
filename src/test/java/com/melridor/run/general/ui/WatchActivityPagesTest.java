/*
 * Robolectric tests that run an activity's screens (detail, photos, comments, paces, laps, charts,
 * analysis page, Facebook share) against a local CloudServer started for each test. setUp starts
 * the server with one account, points the app's client and service pack at it, clears the
 * repository's static stores and signs in. Each test then builds an activity JSON with run() and
 * uploads and syncs it with uploadAndSync. It opens screens either through the detail's click
 * handlers, reading the started intent from the shadow application, or directly with an ActivityID
 * extra. Asynchronous work is awaited through WatchFlow.until with a condition.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.melridor.api.client.FitApiClient;
import com.melridor.api.client.FitnessApi;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.customizeclass.data.ActivityAnalytics;
import com.melridor.customizeclass.data.StabilityAnalytics;
import com.melridor.health.Activity2;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.run.general.common.CloudClient;
import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** An activity's pages, each opened the way My Activities opens the detail (extra ActivityID). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionAccountManager.class)
public class WatchActivityPagesTest {
    /**
     * Started fresh for every test and stopped in tearDown; its HTTP URL is what the service pack
     * and the expected analysis URL are built from.
     */
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        server.addAccount("runner@example.com", "secret-pass");
        Start.pointAt(server);
        app = RuntimeEnvironment.getApplication();
        ServicePack.install(app, server.httpUrl());
        // The static stores are cleared so nothing from an earlier test's store carries over
        // before this test signs in.
        ActivityRepository.DeviceStore = null;
        ActivityRepository.UnitSettings = null;
        // Must come after the server, account and service pack are in place, since the sign-in
        // uses the account just added to this server.
        WatchFlow.startSignedIn(app, "runner@example.com", "secret-pass");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JSONArray row(String... values) {
        // Values keep their order: row("1", "5'00\"") gives ["1","5'00\""], one row of a pace
        // table.
        JSONArray a = new JSONArray();
        for (String v : values) a.put(v);
        return a;
    }

    private static JSONObject point(double lon, double lat, int seconds, float metres, float speed, int heartRate) throws Exception {
        // x holds the longitude and y the latitude. Elevation is 10 plus whole minutes by integer
        // division, so 300 s gives 15 and 900 s gives 25, the run's maxElevation.
        return new JSONObject().put("x", lon).put("y", lat).put("timestamp", seconds).put("accumulatedDuration", seconds)
                .put("accumulatedDistance", metres).put("speed", speed).put("elevation", 10 + seconds / 60)
                .put("heartRate", heartRate).put("stepCadence", 170).put("heading", 0).put("ecomposs", 0);
    }

    private static JSONObject thumbs() throws Exception {
        // One size object is shared by all three keys, each 90 by 90 with an empty source.
        JSONObject size = new JSONObject().put("width", 90).put("height", 90).put("source", "");
        return new JSONObject().put("90", size).put("130", size).put("240", size);
    }

    /** A 3 km run (every figure the cloud gives; the store keeps no missing number) with two laps, paces, analytics, a track of four points and two photos. */
    static JSONObject run() throws Exception {
        // Three metric pace rows but only one imperial row; the pace screen test counts the metric
        // three.
        JSONObject paces = new JSONObject().put("metric", new JSONArray().put(row("1", "5'00\"")).put(row("2", "4'50\"")).put(row("3", "5'10\"")))
                .put("imperial", new JSONArray().put(row("1", "8'03\"")));
        JSONObject lapPaces = new JSONObject().put("metric", new JSONArray().put(row("1", "5'00\""))).put("imperial", new JSONArray());
        // The stats give distance 3000 and duration 900, and the two laps of 1500 and 450 each add
        // up to them. The four gpsData points run at 0, 300, 600 and 900 s over 0 to 3000 m, with
        // speeds 11 to 14 and heart rates 120 to 165. Lap figures are strings while stats are
        // numbers.
        return new JSONObject()
                .put("title", "Riverside run").put("typeID", 1).put("sourceName", "GoWatchXPRO").put("sourceID", 1700000000L)
                .put("description", "Easy loop").put("humidity", 60).put("temperature", 21)
                .put("stats", new JSONObject().put("distance", 3000).put("duration", 900).put("calories", 210).put("maxElevation", 25)
                        .put("avgHeartbeats", 150).put("steps", 2700).put("avgStepCadence", 170).put("highStepCadence", 182)
                        .put("avgPressure", 1013).put("avgTemperature", 21.5)
                        .put("totalClimb", 20).put("avgSpeed", 12).put("avgPace", 300).put("avgElevation", 15).put("avgBikeCadence", 0).put("avgBikeSpeed", 0))
                .put("lapStatsData", new JSONArray()
                        .put(new JSONObject().put("distance", "1500").put("duration", "450").put("calories", "105").put("paceStatsData", lapPaces))
                        .put(new JSONObject().put("distance", "1500").put("duration", "450").put("calories", "105").put("paceStatsData", lapPaces)))
                .put("paceStatsData", paces)
                .put("analytics", new JSONObject().put("slope", "2.5%").put("slopeWork", 1234.4)
                        .put("stability", new JSONObject().put("METRIC", new JSONObject().put("stabilityScore", 0.87))
                                .put("IMPERIAL", new JSONObject().put("stabilityScore", 0.5))))
                .put("gpsData", new JSONArray().put(point(121.50, 25.03, 0, 0, 11, 120)).put(point(121.51, 25.03, 300, 1000, 12, 140))
                        .put(point(121.51, 25.04, 600, 2000, 13, 150)).put(point(121.50, 25.04, 900, 3000, 14, 165)))
                .put("images", new JSONArray().put(new JSONObject().put("mediaUrl", "").put("mediaThumbnails", thumbs()))
                        .put(new JSONObject().put("mediaUrl", "").put("mediaThumbnails", thumbs())));
    }

    /** Puts the activity on the server and syncs the account's activities into the store as My Activities does; gives its id. */
    static int uploadAndSync(Application app, JSONObject activity) throws Exception {
        // One-element arrays let the anonymous callbacks write results that the method reads
        // afterwards.
        final int[] id = { 0 };
        FitnessApi api = new FitnessApi(app);
        api.setCookie(AppConfig.token);
        api.createActivity(activity.toString(), new SyncCallbacks.SyncProgressCallback() {
            @Override public void onStart() {}
            @Override public void onFinish() {}
            @Override public void onCount(int current, int total) {}
            // onData's value is taken as the new activity's id; errors are ignored here and
            // surface as the assertion below failing.
            @Override public void onData(int value, JSONArray data) { id[0] = value; }
            @Override public void onError(int code, String msg) {}
        });
        // Checked right after createActivity returns, so the callback must have run by then.
        assertTrue(id[0] > 0);
        final boolean[] synced = { false };
        Handler replies = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message overwrites the flag, which is true only for a FETCH reply with OK.
                synced[0] = msg.what == CloudClient.FETCH && msg.arg1 == CloudClient.OK;
            }
        };
        // Fetches the signed-in user's activities from the epoch up to now, so the one just
        // uploaded is in range.
        new CloudClient(app, replies, AppConfig.token).fetchActivities(AppConfig.userId, new Date(0), new Date(), false);
        WatchFlow.until(() -> synced[0]);
        return id[0];
    }

    /** Opens the detail as My Activities does and waits for the cloud's details (laps come with them). */
    private ActivityDetailActivity openDetail(int id) {
        ActivityDetailActivity detail = Robolectric.buildActivity(ActivityDetailActivity.class,
                new Intent().setClassName(app, "com.melridor.run.general.ui.ActivityDetailActivity").putExtra("ActivityID", id)).setup().get();
        // Waits for two stored laps and a photo label ending in "(2)", matching run()'s two laps
        // and two images; this wait is only met by activities with two lap entries and two photos.
        WatchFlow.until(() -> ActivityRepository.DeviceStore.getActivityById(id).getLapStats().size() == 2
                && text(detail, R.id.tv_activitydetail_photo).endsWith("(2)"));
        return detail;
    }

    private static String text(android.app.Activity screen, int id) {
        // Casts to TextView, so the id must name one on that screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View page, int id) {
        // Same lookup inside a page or list row rather than a whole screen.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsSummaryRouteAndCounts() throws Exception {
        // Registers a package named com.google.android.gms with the shadow package manager, so a
        // lookup for it finds one.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        int id = uploadAndSync(app, run());

        ActivityDetailActivity detail = openDetail(id);
        assertEquals("Riverside run", text(detail, R.id.tv_activitydetail_title));
        assertEquals("Easy loop", text(detail, R.id.tv_activitydatail_desc));
        // Pages: analytics, summary, details, steps, pressure and temperature (an X-PRO activity).
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager_activity_detail);
        // Five pages for this run; in pageViews, index 0 is analytics, 1 summary and 2 details.
        assertEquals(5, pager.getAdapter().getCount());
        View summary = detail.pageViews.get(1);
        // The summary shows stats distance 3000 as 3.00, duration 900 s as 0:15:00, avgPace 300 as
        // 5'00" and avgSpeed 12 as 12.00.
        assertEquals("3.00", text(summary, R.id.tv_activitydetail_distance));
        assertEquals("0:15:00", text(summary, R.id.tv_activitydetail_duration));
        assertEquals("5'00\"", text(summary, R.id.tv_activitydetail_avg_pace));
        assertEquals("12.00", text(summary, R.id.tv_activitydetail_avg_speed));
        assertEquals("2", text(detail.pageViews.get(2), R.id.tv_activitydetail_8th));
        // The score is the METRIC stability 0.87, not the IMPERIAL 0.5.
        assertEquals("0.87", text(detail.pageViews.get(0), R.id.tv_activityanalytics_score));
        // No comment has been posted yet, so the label ends in (0).
        assertEquals(detail.getString(R.string.STRING_M1_2_COMMENT) + " (0)", text(detail, R.id.tv_activitydetail_comment));

        // The route: the track's four points, from the start marker to the end marker.
        MapFragment map = (MapFragment) detail.getFragmentManager().findFragmentById(R.id.frag_activitydatail_map);
        GoogleMap[] googleMap = new GoogleMap[1];
        // getMapAsync hands the map over through a callback; the one-element array holds it for
        // the wait below.
        map.getMapAsync(m -> googleMap[0] = m);
        WatchFlow.until(() -> googleMap[0] != null && !googleMap[0].getPolylines().isEmpty());
        // The polyline has all four track points, and marker 1 sits at the last point, longitude
        // 121.50 and latitude 25.04.
        assertEquals(4, googleMap[0].getPolylines().get(0).getPoints().size());
        assertEquals(25.04, googleMap[0].getMarkers().get(1).getPosition().latitude, 1e-9);
        assertEquals(121.50, googleMap[0].getMarkers().get(1).getPosition().longitude, 1e-9);
    }

    @Test
    public void photosOpenFullSizeAtTheTappedOne() throws Exception {
        int id = uploadAndSync(app, run());
        ActivityDetailActivity detail = openDetail(id);
        // The click handler is called directly with a null view; the intent it starts is then
        // taken from the shadow application.
        detail.onPhotoClicked(null);
        Intent toPhotos = shadowOf(app).getNextStartedActivity();
        ActivityPhotoActivity photos = Robolectric.buildActivity(ActivityPhotoActivity.class, toPhotos).setup().get();
        GridView grid = (GridView) photos.findViewById(R.id.gv_activityphoto);
        assertEquals(2, grid.getAdapter().getCount());

        // Tapping position 1, the second photo, must pass position 1 on; getIntExtra's default of
        // 0 would make a missing extra fail the check.
        grid.performItemClick(null, 1, 1);
        Intent toFull = shadowOf(app).getNextStartedActivity();
        assertEquals(1, toFull.getIntExtra("position", 0));
        ActivityFullSizePhotoActivity full = Robolectric.buildActivity(ActivityFullSizePhotoActivity.class, toFull).setup().get();
        ViewPager pages = (ViewPager) full.findViewById(R.id.pager_images);
        assertEquals(2, pages.getAdapter().getCount());
        // The full-size pager holds both photos and opens on the tapped one.
        assertEquals(1, pages.getCurrentItem());
    }

    @Test
    public void postedCommentIsListed() throws Exception {
        int id = uploadAndSync(app, run());
        ActivityDetailActivity detail = openDetail(id);
        detail.onCommentClicked(null);
        ActivityCommentActivity comments = Robolectric.buildActivity(ActivityCommentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = (ListView) comments.findViewById(R.id.lv_activitycomment);
        assertEquals(0, list.getAdapter().getCount());

        ((EditText) comments.findViewById(R.id.et_activitycomment)).setText("Nice pace!");
        comments.onMessageClicked(null);
        // Waits both for the list to show the posted comment and for the edit box to be emptied
        // after posting.
        WatchFlow.until(() -> list.getAdapter().getCount() == 1 && text(comments, R.id.et_activitycomment).isEmpty());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nice pace!", text(row, R.id.tv_activitycomment_content));

        // The server has it too, and the detail counts it when shown again.
        final Activity2[] fromCloud = { null };
        // A second client asks the server directly, with a probe carrying only the activity id.
        FitApiClient api = new FitApiClient(app);
        api.setCookie(AppConfig.token);
        Activity2 probe = new Activity2();
        probe.setActivityId(id);
        api.getActivityComments(app, probe, new DataCallbacks.ModelCallback() {
            @Override public void onModel(Activity2 a) { fromCloud[0] = a; }
            @Override public void onError(int code, String msg) {}
        });
        // Read right after the call, so this relies on the callback having run before
        // getActivityComments returns.
        assertEquals("Nice pace!", fromCloud[0].getComments().get(0).getContent());
    }

    /** A comment that can't be posted (the cloud out of reach, then a refused sign-in) stays in the box, and the screen says so. */
    @Test
    public void unpostedCommentIsReported() throws Exception {
        int id = uploadAndSync(app, run());
        // Opened directly with the ActivityID extra rather than through the detail.
        ActivityCommentActivity comments = Robolectric.buildActivity(ActivityCommentActivity.class,
                new Intent().putExtra("ActivityID", id)).setup().get();
        ((EditText) comments.findViewById(R.id.et_activitycomment)).setText("Nice pace!");
        // Port 1 on the loopback address, where the post cannot reach the server, so the first
        // attempt fails with a toast.
        System.setProperty("melridor.cloud.https", "https://127.0.0.1:1");
        comments.onMessageClicked(null);
        WatchFlow.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(comments.getString(R.string.STRING_M1_2_COMMENT_FAIL), ShadowToast.getTextOfLatestToast());

        // Called again before the second attempt so that attempt reaches the server. The password
        // is then changed on the first account of type com.quaravel.wsfms, so it no longer matches
        // the server's and the sign-in is refused.
        Start.pointAt(server);
        AccountManager accounts = AccountManager.get(app);
        accounts.setPassword(accounts.getAccountsByType("com.quaravel.wsfms")[0], "changed-pass");
        comments.onMessageClicked(null);
        WatchFlow.until(() -> ShadowToast.shownToastCount() == 2);
        // After two failed attempts the text is still in the box.
        assertEquals("Nice pace!", text(comments, R.id.et_activitycomment));
    }

    @Test
    public void pacesAndLapsAreListed() throws Exception {
        int id = uploadAndSync(app, run());
        ActivityDetailActivity detail = openDetail(id);

        detail.onPaceClicked(null);
        ActivityPaceActivity paces = Robolectric.buildActivity(ActivityPaceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView paceList = (ListView) paces.findViewById(R.id.lv_activitypace);
        // One row per metric pace row of run(), three in all.
        assertEquals(3, paceList.getAdapter().getCount());
        View second = paceList.getAdapter().getView(1, null, paceList);
        assertEquals("2 km", text(second, R.id.tv_activitypace_distance));
        // Row index 1 comes from row("2", "4'50\""), shown with km and /km added.
        assertEquals("4'50\" /km", text(second, R.id.tv_activitypace_pace));

        detail.onSplitClicked(null);
        ActivitySplitActivity laps = Robolectric.buildActivity(ActivitySplitActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView lapList = (ListView) laps.findViewById(R.id.lv_activitysplit);
        // Two laps; the first shows 1500 m as 1.50 and 450 s as 0:07:30.
        assertEquals(2, lapList.getAdapter().getCount());
        View lap = lapList.getAdapter().getView(0, null, lapList);
        assertEquals("1.50", text(lap, R.id.tv_activitysplit_distance));
        assertEquals("0:07:30", text(lap, R.id.tv_activitysplit_duration));
    }

    @Test
    public void selectingAPointOnOneChartMovesTheOthers() throws Exception {
        int id = uploadAndSync(app, run());
        ActivityDetailActivity detail = openDetail(id);
        detail.onChartClicked(null);
        ActivityChartActivity charts = Robolectric.buildActivity(ActivityChartActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // A run: pace, step cadence, speed, elevation and heart rate, one point per track sample.
        LineChart speed = (LineChart) charts.findViewById(R.id.barchar_activitychart_3);
        // One x value per track point, four in all.
        assertEquals(4, speed.getData().getXValCount());
        assertEquals(View.VISIBLE, charts.findViewById(R.id.barchar_activitychart_5).getVisibility());

        // Selects index 2 by calling a on the speed chart with a b_2 built from 2 and 0. The
        // labels then show the third track point: 13 km/h, 150 bpm, cadence 170, and a pace of
        // 4'37" /km. That pace matches 3600 / 13 ≈ 276.9 s per km, rounded to the second.
        speed.a(new com.github.mikephil.charting.utils.b_2(2, 0));
        assertEquals("13.00 km/h", text(charts, R.id.tv_activtychart_3_select));
        assertEquals("150 bpm", text(charts, R.id.tv_activtychart_5_select));
        assertEquals("170.00 spm", text(charts, R.id.tv_activtychart_2_select));
        assertEquals("4'37\" /km", text(charts, R.id.tv_activtychart_1_select));
    }

    @Test
    public void professionalAnalysisLoadsTheActivitysPageWithTheSession() throws Exception {
        int id = uploadAndSync(app, run());
        ActivityDetailActivity detail = openDetail(id);
        detail.onProfessionalAnalysisClicked(null);
        ActivityProfessionalAnalysisActivity analysis = Robolectric.buildActivity(ActivityProfessionalAnalysisActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) analysis.findViewById(R.id.wb_activityfullmap)).getLastLoadedUrl();
        // The web page loaded is the server's analytics page for this activity id.
        assertEquals(server.httpUrl() + "/activity/view/analytics/" + id, url);
        // The session token must be set as the cookie for that URL.
        assertEquals(AppConfig.token, android.webkit.CookieManager.getInstance().getCookie(url));
    }

    @Test
    public void activityIsSharedThroughFacebook() throws Exception {
        // Sets the stub's Facebook user; it is cleared in finally so later tests, such as
        // shareWithoutFacebookFails, run without one.
        System.setProperty("stub.facebook.user", "fb-runner");
        try {
            int id = uploadAndSync(app, run());
            ActivityDetailActivity detail = openDetail(id);
            detail.onShareBTNFacebookClicked(null);
            FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            assertEquals("Riverside run", text(share, R.id.tv_facebookshare_title));
            ((EditText) share.findViewById(R.id.et_facebookshare)).setText("Done before breakfast");
            share.onShareClicked(null);
            WatchFlow.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(share.getString(R.string.STRING_M1_2_SHARE_SUCCESS),
                    shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Read by reflection from the stub's static list of posted contents; the last entry is
            // this share, carrying the activity title and the typed text.
            java.util.List<?> posted = org.robolectric.util.ReflectionHelpers.getStaticField(com.facebook.share.widget.ShareDialog.class, "posted");
            com.facebook.share.model.ShareLinkContent content = (com.facebook.share.model.ShareLinkContent) posted.get(posted.size() - 1);
            assertEquals("Riverside run", content.contentTitle);
            assertEquals("Done before breakfast", content.contentDescription);
        } finally {
            System.clearProperty("stub.facebook.user");
        }
    }

    /** What the detail leaves out: no analytics page without a slope, no weather page off the X-PRO, no score row for a negative score, the static map indoors. */
    @Test
    public void detailPagesFollowTheActivitysData() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // typeID 9 with source GoWatch110i gives an indoor activity from another watch, and the
        // empty slope removes the analytics page.
        JSONObject indoor = run().put("typeID", 9).put("sourceName", "GoWatch110i").put("sourceID", 1700001000L);
        indoor.getJSONObject("analytics").put("slope", "");
        // The scoreless copy keeps everything from run() except that its METRIC score is negative;
        // each copy gets its own sourceID.
        JSONObject scoreless = run().put("sourceID", 1700002000L);
        scoreless.getJSONObject("analytics").getJSONObject("stability").getJSONObject("METRIC").put("stabilityScore", -1);
        int indoorId = uploadAndSync(app, indoor);
        int scorelessId = uploadAndSync(app, scoreless);

        ActivityDetailActivity detail = openDetail(indoorId);
        // Summary, details and steps only.
        assertEquals(3, detail.pageViews.size());
        // The static map image is shown for the indoor activity.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.img_activitydatail_map).getVisibility());

        detail = openDetail(scorelessId);
        // All five pages remain; only the score row inside the analytics page is gone.
        assertEquals(5, detail.pageViews.size());
        assertEquals(View.GONE, detail.pageViews.get(0).findViewById(R.id.ll_activityanalytics_score).getVisibility());
    }

    /** Laps without a distance are not listed; with none left the screen says there are no laps. */
    @Test
    public void lapsWithoutADistanceAreLeftOut() throws Exception {
        JSONObject activity = run();
        // Only the first lap loses its distance; the store still holds both laps, since openDetail
        // waits for two.
        activity.getJSONArray("lapStatsData").getJSONObject(0).put("distance", "");
        int id = uploadAndSync(app, activity);
        openDetail(id).onSplitClicked(null);
        ActivitySplitActivity laps = Robolectric.buildActivity(ActivitySplitActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ListView) laps.findViewById(R.id.lv_activitysplit)).getAdapter().getCount());
        // With one lap left, the description line stays empty.
        assertEquals("", text(laps, R.id.tv_activitysplit_description));

        JSONObject none = run().put("sourceID", 1700003000L).put("lapStatsData", new JSONArray());
        int noneId = uploadAndSync(app, none);
        // openDetail waits for two laps, so this lap-less activity's split screen is opened
        // directly instead.
        ActivitySplitActivity noLaps = Robolectric.buildActivity(ActivitySplitActivity.class,
                new Intent().putExtra("ActivityID", noneId)).setup().get();
        assertEquals(noLaps.getString(R.string.STRING_M1_6_NO_SPLIT), text(noLaps, R.id.tv_activitysplit_description));
    }

    /** Analytics read without a slope work keep their stability when written again. */
    @Test
    public void analyticsWithoutSlopeWorkKeepTheirStability() throws Exception {
        StabilityAnalytics stability = new StabilityAnalytics();
        stability.getMetric().setStabilityScore(0.87);
        ActivityAnalytics read = new ActivityAnalytics();
        // The stability goes in as a JSON string from toJSONString, and no slopeWork key is given.
        read.loadFromJson(new JSONObject().put("slope", "2.5%").put("stability", stability.toJSONString()));
        ActivityAnalytics again = new ActivityAnalytics();
        // A second object reads what the first one writes; the METRIC score 0.87 must survive the
        // round trip.
        again.loadFromJson(new JSONObject(read.toJSONString()));
        assertEquals(0.87, again.getStability().getMetric().getStabilityScore(), 1e-9);
    }

    /** Without a Facebook user the share fails and says so; the screen stays. */
    @Test
    public void shareWithoutFacebookFails() throws Exception {
        int id = uploadAndSync(app, run());
        FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class,
                new Intent().putExtra("ActivityID", id)).setup().get();
        // No stub.facebook.user is set here, so the share has no Facebook user.
        share.onShareClicked(null);
        WatchFlow.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(share.getString(R.string.STRING_M1_2_SHARE_FAIL),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The failure leaves the share screen open.
        assertTrue(!share.isFinishing());
    }
}
