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

/** The Health tab's Steps and Sport pages and the activity list they open. */
@RunWith(RobolectricTestRunner.class)
public class HealthSportTest {

    CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start();
        Start.pointAt(cloud);
        cloud.addAccount(EMAIL, PASSWORD);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private static StepRecord3 steps(String source, int steps, Integer... hourly) {
        StepRecord3 r = new StepRecord3();
        r.setSteps(steps);
        r.setDistance(steps * 7 / 10);
        r.setCalories(steps / 25);
        r.setTimestamp(new Date());
        r.setSourceName(source);
        r.setManageSteps(new ArrayList<>(Arrays.asList(hourly)));
        return r;
    }

    @Test
    public void stepsPageShowsTheRingAndTheHourlyBarsOfWatchAndPhone() throws Exception {
        ArrayList<StepRecord3> day = new ArrayList<>();
        day.add(steps("GW003", 8000, 0, 500, 7500));
        day.add(steps("phone", 3000, 1000, 2000, 0));
        MelridorUtils.getDatabase(RuntimeEnvironment.getApplication()).saveStepRecords(day);

        MainActivity main = openMain();
        ViewPager pager = (ViewPager) main.healthFragment.getView().findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        TextView shown = (TextView) pager.findViewById(R.id.steps);
        await(() -> "8000".equals(shown.getText().toString()));

        // Ring: inner = phone, outer = watch, in percent of the 10000-step goal.
        View ring = pager.findViewById(R.id.round_view);
        assertEquals(30f, (float) ReflectionHelpers.getField(ring, "innerTarget"), 0f);
        assertEquals(80f, (float) ReflectionHelpers.getField(ring, "outerTarget"), 0f);
        assertEquals(View.VISIBLE, pager.findViewById(R.id.dev1).getVisibility());

        a bars = ((BarChart) pager.findViewById(R.id.bar_chart)).getData();
        assertEquals(4, bars.getXValCount());   // 0:00 .. 3:00
        assertEquals(7500f, bars.getDataSetByIndex(0).getEntryForXIndex(2).a(), 0f);
        assertEquals(2000f, bars.getDataSetByIndex(1).getEntryForXIndex(1).a(), 0f);
    }

    /** Signs in as the program does (the session cookie lands in the app's preferences). */
    static void signedIn() throws Exception {
        MainFlowTest.signIn(EMAIL, PASSWORD);
        awaitStarted(com.melridor.ui.activity.SetUserDataActivity.class);
    }

    /** Puts an activity on the server through the app's own cloud client; gives its id. */
    static int upload(JSONObject activity) throws Exception {
        final int[] id = {0};
        com.melridor.api.client.FitnessApi api = new com.melridor.api.client.FitnessApi(RuntimeEnvironment.getApplication());
        api.setCookie(RuntimeEnvironment.getApplication().getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
        api.createActivity(activity.toString(), new com.melridor.ble.callback.SyncCallbacks.SyncProgressCallback() {
            @Override public void onStart() {}
            @Override public void onFinish() {}
            @Override public void onCount(int current, int total) {}
            @Override public void onData(int value, org.json.JSONArray data) { id[0] = value; }
            @Override public void onError(int code, String msg) {}
        });
        assertTrue(id[0] > 0);
        return id[0];
    }

    static JSONObject activity(String title, int type, long start, int metres, int seconds) throws Exception {
        return new JSONObject().put("title", title).put("typeID", type).put("sourceName", "GW001").put("sourceID", start)
                .put("timezone", "").put("stats", new JSONObject().put("distance", metres).put("duration", seconds).put("calories", metres / 15));
    }

    @Test
    public void sportPageTotalsTheMonthAndListsTheActivities() throws Exception {
        signedIn();
        long now = System.currentTimeMillis() / 1000L;
        upload(activity("Morning run", 1, now - 7200, 5000, 1500));
        upload(activity("Evening run", 1, now - 3600, 3000, 1000));
        int ride = upload(activity("Ride", 2, now - 600, 20000, 3600));

        MainActivity main = openMain();
        View sport = main.healthFragment.getView().findViewById(R.id.viewPager);
        TextView runs = (TextView) sport.findViewById(R.id.run_conut);
        await(() -> runs.getText().toString().equals(main.getString(R.string.String_Activity_Total_Count, 2)));
        assertEquals(MelridorUtils.formatDistance(main, 8000, true, 1, true), ((TextView) sport.findViewById(R.id.run_dis)).getText().toString());
        assertEquals(main.getString(R.string.String_Activity_Total_Count, 1), ((TextView) sport.findViewById(R.id.cyc_count)).getText().toString());
        assertEquals(View.INVISIBLE, sport.findViewById(R.id.r2).getVisibility());   // no swim this month
        assertEquals(View.INVISIBLE, sport.findViewById(R.id.sport_tip).getVisibility());

        sport.findViewById(R.id.all_sport).performClick();
        Intent toList = awaitStarted(SportListActivity.class);
        SportListActivity list = Robolectric.buildActivity(SportListActivity.class, toList).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listview);
        await(() -> rows.getAdapter().getCount() == 3);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Ride", ((TextView) first.findViewById(R.id.type_name)).getText().toString());

        shadowOf(rows).performItemClick(0);
        Intent toDetail = awaitStarted(SportDetailActivity.class);
        assertEquals(ride, toDetail.getIntExtra("activityId", 0));
    }
}
