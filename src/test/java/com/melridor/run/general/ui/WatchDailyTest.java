/*
 * Checks My Daily against steps and weights saved directly into the signed-in user's store.
 * Records are placed relative to the current day with at(), so they line up with the screen's
 * today, yesterday and day-before labels. The test then walks between days with the screen's
 * handlers and reads back the totals, the hourly chart, and the weight view's weight and BMI,
 * which uses the cloud profile's height. A second test checks that the mood screen opens for the
 * day being shown.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.github.mikephil.charting.a.ChartData;
import com.github.mikephil.charting.charts.BarChart;
import com.melridor.health.StepRecord3;
import com.melridor.health.WeightRecord;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** My Daily: a day's steps, calories and weight from the store, moving by day. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionAccountManager.class)
public class WatchDailyTest {
    private CloudServer server;
    private Application app;
    private int gid;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        Start.pointAt(server);
        gid = server.addAccount("runner@example.com", "secret-pass");
        app = RuntimeEnvironment.getApplication();
        ServicePack.install(app, server.httpUrl());
        ActivityRepository.DeviceStore = null;
        ActivityRepository.UnitSettings = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns today's date moved back daysAgo days, at hour:05; the seconds and milliseconds stay
     * those of the current time.
     */
    private static Date at(int daysAgo, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 5);
        return c.getTime();
    }

    private static StepRecord3 steps(Date when, int steps, int calories, int metres) {
        StepRecord3 r = new StepRecord3();
        r.setTimestamp(when);
        r.setSteps(steps);
        r.setCalories(calories);
        r.setDistance(metres);
        r.setSourceName("GoWatch110i");
        return r;
    }

    private static WeightRecord weight(Date when, float kg) {
        WeightRecord w = new WeightRecord();
        w.setTimestamp(when);
        w.setWeight(kg);
        return w;
    }

    private static String text(MyDailyActivity daily, int id) {
        return ((TextView) daily.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDaysStepsCaloriesAndWeightAndMovesByDay() throws Exception {
        // Puts a cloud profile of 175.00 cm and 70.00 kg on the server before sign-in; its height
        // is what the BMI below is computed from.
        WatchFlow.cloudProfile(server, gid, "runner@example.com", "secret-pass", "Runner", "175.00", "70.00");
        WatchFlow.startSignedIn(app, "runner@example.com", "secret-pass");
        ArrayList<StepRecord3> records = new ArrayList<>();
        records.add(steps(at(0, 0), 1200, 50, 900));
        // This second record lands at 00:25 today, in the same hour as the 00:05 record.
        records.add(steps(new Date(at(0, 0).getTime() + 20 * 60000L), 300, 12, 200));
        records.add(steps(at(1, 9), 8000, 310, 6100));
        records.add(steps(at(2, 9), 42, 2, 30));
        // DeviceStore exists only after startSignedIn, which is why the records are saved after
        // it.
        ActivityRepository.DeviceStore.saveStepRecords(records);
        ArrayList<WeightRecord> weights = new ArrayList<>();
        weights.add(weight(at(1, 7), 71.5f));
        weights.add(weight(at(0, 0), 70.2f));
        ActivityRepository.DeviceStore.saveWeightRecords(weights);

        MyDailyActivity daily = Robolectric.buildActivity(MyDailyActivity.class,
                new Intent(app, MyDailyActivity.class)).setup().get();
        assertEquals(daily.getString(R.string.STRING_M1_10_TODAY), text(daily, R.id.tv_mydaily_date));
        // Today sums both of its records: 1200+300 = 1500 steps, 50+12 = 62 calories, and 900+200
        // = 1100 m, shown below as "1.10".
        assertEquals("1500", text(daily, R.id.tv_my_daily_buttom_step));
        assertEquals("62", text(daily, R.id.tv_my_daily_buttom_calories));
        // Today's own weight reading of 70.2 is shown, not the cloud profile's 70.00.
        assertEquals("70.2", text(daily, R.id.tv_my_daily_buttom_weight));
        assertEquals("1.10", text(daily, R.id.tv_mydaily_itemsteps_distance_value));
        // The hourly chart puts both of today's records in the first hour.
        ChartData<?> hours = ((BarChart) daily.findViewById(R.id.barchar_mydaily_steps)).getData();
        assertEquals(24, hours.getXValCount());
        // Reads the first data set's value at hour index 0, where both of today's records are
        // summed.
        assertEquals(1500f, hours.a(0).c(0), 0f);

        // No day after today.
        daily.onTomorrowClicked(null);
        assertEquals(daily.getString(R.string.STRING_M1_10_TODAY), text(daily, R.id.tv_mydaily_date));

        daily.onYesterdayClicked(null);
        assertEquals(daily.getString(R.string.STRING_M1_10_YESTERDAY), text(daily, R.id.tv_mydaily_date));
        // Yesterday has a single record, shown as it was stored: 8000 steps, 310 calories and 71.5
        // kg.
        assertEquals("8000", text(daily, R.id.tv_my_daily_buttom_step));
        assertEquals("310", text(daily, R.id.tv_my_daily_buttom_calories));
        assertEquals("71.5", text(daily, R.id.tv_my_daily_buttom_weight));

        daily.onYesterdayClicked(null);
        assertEquals(daily.getString(R.string.STRING_M1_10_DAY_BEFORE_YESTERDAY), text(daily, R.id.tv_mydaily_date));
        assertEquals("42", text(daily, R.id.tv_my_daily_buttom_step));

        // Stepping forward from two days ago returns to yesterday, so the weight view shows
        // yesterday's 71.5.
        daily.onTomorrowClicked(null);
        daily.onMyDailyWeightClicked(null);
        assertEquals("71.5", text(daily, R.id.tv_mydaily_weight));
        assertEquals(daily.getString(R.string.ui_layout_unit_kg), text(daily, R.id.tv_mydaily_weight_unit));
        // BMI is 71.5 / 1.75² = 71.5 / 3.0625 ≈ 23.347, shown to one decimal as 23.3.
        assertEquals("23.3", text(daily, R.id.tv_mydaily_bmi));   // 71.5 kg at the cloud's 175 cm
    }

    @Test
    public void theMoodOpensForTheShownDay() {
        WatchFlow.startSignedIn(app, "runner@example.com", "secret-pass");
        MyDailyActivity daily = Robolectric.buildActivity(MyDailyActivity.class,
                new Intent(app, MyDailyActivity.class)).setup().get();
        daily.onYesterdayClicked(null);
        // SelectDate is compared with the current time in whole days, so rounding (shown − day) /
        // 86400000 absorbs any part of a day between the two instants and must give 1 for
        // yesterday.
        long shown = System.currentTimeMillis();
        daily.onMoodClicked(null);
        Intent mood = shadowOf(app).getNextStartedActivity();
        assertEquals(SetMoodActivity.class.getName(), mood.getComponent().getClassName());
        long day = mood.getLongExtra("SelectDate", 0);
        assertEquals(1, Math.round((shown - day) / 86400000.0));
    }
}
