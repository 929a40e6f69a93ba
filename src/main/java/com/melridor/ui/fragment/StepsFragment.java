/*
 * Shows a day's steps, distance and calories from two kinds of source, a fixed set of watch names
 * and every other source, as goal-progress rings, text with comparison tips and an hourly bar
 * chart. loadSteps first reads the step goal from the database, then loadLocalSteps reads step
 * records and posts showSteps to the UI thread. showSteps picks each source's best record, fills
 * the views and, on that first pass only, starts syncCloudSteps. The cloud sync fetches records
 * and goals, then re-reads the database with the update flag off, but only for an empty local day
 * or for today. onClick swaps the text panel with the chart.
 */
package com.melridor.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.sync.HealthDataRepository;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.UserProfile;
import com.melridor.run.general.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.view.PullToRefresh;
import com.melridor.ui.view.RoundView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StepsFragment extends Fragment implements View.OnClickListener{
    private final HealthDataRepository dataManager = new HealthDataRepository();
    private RelativeLayout stepLayout;
    private RoundView roundView;
    private ImageView toggleButton;
    private TextView stepsText;
    private TextView goalText;
    private TextView distanceText;
    private TextView caloriesText;
    private TextView distanceTipText;
    private TextView caloriesTipText;
    private TextView device1Text;
    private TextView device2Text;
    private UserProfile profile;
    private BarChart mChart;
    /**
     * Starts true and is updated after each local read that returns a list; the cloud sync
     * re-reads the database only when it is true or the date is today.
     */
    private boolean localEmpty = true;
    /**
     * Denominator of every progress percentage; stays 10000 until a goal record is read, then
     * keeps the last value read, even if a later read finds none.
     */
    private int stepGoal = 10000;
    private boolean loadPending = false;
    private boolean dataReady = false;
    /**
     * Set from the user profile in onActivityCreated; any unit other than "metric", ignoring case,
     * means imperial.
     */
    private boolean useMetric = true;
    public boolean isDataReady()
    {
        return dataReady;
    }
    public void clearDataReady()
    {
        dataReady = false;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_steps, container, false);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            getView().setTag("ViewPager");
            getView().setOnClickListener(((MainActivity)getActivity()).healthFragment);
            getView().findViewById(R.id.replace).setOnClickListener(this);
            roundView = (RoundView) getView().findViewById(R.id.round_view);
            // Both rings start at zero until the first showSteps call.
            roundView.setTargets(0,0);
            mChart = (BarChart) getView().findViewById(R.id.bar_chart);
            stepLayout = (RelativeLayout) getView().findViewById(R.id.step_layout);
            toggleButton = (ImageView) getView().findViewById(R.id.replace);
            stepsText = (TextView)getView().findViewById(R.id.steps);
            goalText = (TextView)getView().findViewById(R.id.goals);
            distanceText = (TextView)getView().findViewById(R.id.distance);
            caloriesText = (TextView)getView().findViewById(R.id.calories);
            distanceTipText = (TextView)getView().findViewById(R.id.distance_tip);
            caloriesTipText = (TextView)getView().findViewById(R.id.calories_tip);
            device1Text = (TextView)getView().findViewById(R.id.dev1);
            device2Text = (TextView)getView().findViewById(R.id.dev2);
            profile = dataManager.getUserProfile(getActivity());
            useMetric = profile.getSystemUnit().equalsIgnoreCase("metric");
            ((TextView) getView().findViewById(R.id.distance_unit)).setText(useMetric ? getString(R.string.String_Step_Distance_Unit_Metric): getString(R.string.String_Step_Distance_Unit_Imperial));
            if (loadPending)
            {
                loadSteps(new Date(), null);
            }
        }
    }
    public void loadSteps(final Date date, final PullToRefresh swipeRefreshLayout)
    {
        // The goal is read before the steps so that showSteps computes percentages with it; a
        // failed goal read still loads the steps with the previous stepGoal.
        dataManager.fetchStepGoals(getContext(), HealthDataRepository.DataSource.Database, 0, date, new DataCallbacks.GoalListCallback() {
            @Override
            public void onGoals(List<StepRecord2> goalRecords) {
                // With several goal records the last one in the list wins; an empty list leaves
                // stepGoal as it was.
                for(StepRecord2 sr : goalRecords) {
                    stepGoal = sr.getStepGoal();
                }
                loadLocalSteps(date, true, swipeRefreshLayout);
            }

            @Override
            public void onError(int error_code, String message) {
                loadLocalSteps(date, true, swipeRefreshLayout);
            }
        });
    }
    private void loadLocalSteps(final Date date, final boolean needUpdate, final PullToRefresh swipeRefreshLayout)
    {
        dataManager.fetchStepRecords(getContext(), HealthDataRepository.DataSource.Database, 0, date, new DataCallbacks.AlertListCallback() {
            @Override
            public void onAlerts(final List<StepRecord3> stepRecords) {
                // A null list leaves localEmpty unchanged; only this database read, never the
                // cloud fetch, updates it.
                if (stepRecords != null) {
                    localEmpty = stepRecords.size() == 0;
                }
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSteps(stepRecords, date, needUpdate, swipeRefreshLayout);
                        }
                    });
                }
            }
            @Override
            public void onError(int error_code, String message) {
                // A failed read shows a toast and stops: no cloud sync runs and a passed
                // PullToRefresh is not finished.
                AppUtils.showErrorToast(error_code, message);
            }
        });
    }
    private void showSteps(final List<StepRecord3> stepRecords, final Date date, boolean needUpdate, final PullToRefresh swipeRefreshLayout)
    {
        // Fresh records are used when a source has no entries, so the lines below always have an
        // object to read counts from.
        StepRecord3 maxOfficial = new StepRecord3();
        StepRecord3 maxPhone = new StepRecord3();
        int maxSteps = -1;
        int maxPhoneSteps = -1;
        // Keep the record with the most steps from the listed watches and from any other source separately
        for (StepRecord3 s : stepRecords) {
            int steps = s.getSteps();
            String sourceName = s.getSourceName();
            // Names are matched exactly, so any name outside this list, even one differing only in
            // case, counts as the other source.
            if (sourceName.equals("GoWatch820i") || sourceName.equals("GW003") || sourceName.equals("GW005") || sourceName.equals("GW001") || sourceName.equals("GW004") || sourceName.equals("SpovanPilot")) {
                // Strictly greater, so with equal counts the first record in the list is kept.
                if (steps > maxSteps) {
                    maxSteps = steps;
                    maxOfficial = s;
                }
            }
            else {
                if (steps > maxPhoneSteps) {
                    maxPhoneSteps = steps;
                    maxPhone = s;
                }
            }
        }
        // Percent of goal truncated to an int, or 0 when that source had no records; e.g. 7,500
        // steps of a 10,000 goal gives 75, and 12,000 gives 120, so values can exceed 100.
        int officialPlan = maxSteps == -1 ? 0 : (int) (((double) maxSteps) / stepGoal * 100);
        int phonePlan = maxPhoneSteps == -1 ? 0 : (int) (((double) maxPhoneSteps) / stepGoal * 100);
        // The headline uses the source with more steps, with ties going to the non-watch source:
        // 6,000 from a watch and 6,000 from a phone show the phone record's distance and calories.
        StepRecord3 steps = maxOfficial.getSteps() > maxPhone.getSteps() ? maxOfficial : maxPhone;
        double plan = ((double) steps.getSteps()) / stepGoal * 100;
        roundView.setTargets(phonePlan, officialPlan);
        stepsText.setText(String.valueOf(steps.getSteps()));
        goalText.setText(getString(R.string.String_Toady_Done_Progress, (int)plan));
        distanceText.setText(MelridorUtils.formatStepDistance(getActivity(), steps.getDistance(), useMetric, false));
        caloriesText.setText(String.valueOf(steps.getCalories()));
        // A label shows only when that source's best count is above zero, so a record with 0 steps
        // still hides it.
        if (maxSteps > 0) {
            device1Text.setText(MelridorUtils.getDeviceDisplayName(getActivity(), maxOfficial.getSourceName()));
            device1Text.setVisibility(View.VISIBLE);
        }
        else
        {
            device1Text.setVisibility(View.GONE);
        }
        if (maxPhoneSteps > 0) {
            device2Text.setText(MelridorUtils.getDeviceDisplayName(getActivity(), maxPhone.getSourceName()));
            device2Text.setVisibility(View.VISIBLE);
        }
        else
        {
            device2Text.setVisibility(View.GONE);
        }
        caloriesTipText.setText(calorieTip(steps.getCalories()));
        distanceTipText.setText(distanceTip(steps.getDistance()));
        // Redraws the chart from getManageSteps of both chosen records, with the watch record's
        // list first.
        drawChart(maxOfficial.getManageSteps(), maxPhone.getManageSteps());

        dataReady = true;
        // Only the pass from loadSteps has needUpdate true, so the reload after the cloud sync
        // does not sync again.
        if (needUpdate)
        {
            syncCloudSteps(date, swipeRefreshLayout);
        }
    }

    private void syncCloudSteps(final Date date, final PullToRefresh swipeRefreshLayout) {
        dataManager.fetchStepRecords(getContext(), HealthDataRepository.DataSource.Cloud, 1, date, new DataCallbacks.AlertListCallback() {
            @Override
            public void onAlerts(final List<StepRecord3> stepRecords) {
                // Goals are fetched only after cloud records arrive; the goal list itself is not
                // read, because either callback only decides whether to re-read the database.
                dataManager.fetchStepGoals(getContext(), HealthDataRepository.DataSource.Cloud, 1, date, new DataCallbacks.GoalListCallback() {
                    @Override
                    public void onGoals(List<StepRecord2> goalRecords) {
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reloads only when the local read found no records or the
                                    // date is today (daysBetween of 0); a past day that already
                                    // had local records stays as shown.
                                    if (localEmpty || AppUtils.daysBetween(date, new Date()) == 0) {
                                        loadLocalSteps(date, false, swipeRefreshLayout);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int error_code, String message) {
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (localEmpty || AppUtils.daysBetween(date, new Date()) == 0) {
                                        loadLocalSteps(date, false, swipeRefreshLayout);
                                    }
                                }
                            });
                        }
                    }
                });
                // Ends the refresh right after starting the goal fetch, without waiting for it or
                // for the reload.
                if (swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.finishRefresh();
                }
            }
            @Override
            public void onError(int error_code, String message) {
                // A failed cloud record fetch skips the goal fetch and the reload; only the
                // refresh is ended.
                if (swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.finishRefresh();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.replace:
                // The icon is picked from the state before the toggle; panel and chart are each
                // flipped on their own, so they stay opposite only if they start opposite.
                toggleButton.setImageResource(stepLayout.getVisibility() == View.VISIBLE ? R.drawable.sports_ic_histogram_back : R.drawable.sports_ic_histogram_default);
                stepLayout.setVisibility(stepLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                mChart.setVisibility(mChart.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
        }
    }

    private void drawChart(ArrayList<Integer> official, ArrayList<Integer> phone) {
        // All chart settings are applied again on every call, since drawChart runs after each
        // showSteps.
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);
        mChart.setDescription("");
        mChart.setMaxVisibleValueCount(60);
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);

        mChart.getAxisRight().setEnabled(false);
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);
        xAxis.setTextColor(Color.WHITE);
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setLabelCount(3, true);
        leftAxis.setZeroLineWidth(0);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setAxisLineWidth(0);
        Legend l = mChart.getLegend();
        l.setEnabled(false);
        ArrayList<String> xVals = new ArrayList<String>();
        // The label count follows the watch list, or the other list when the watch list is empty.
        int dataSize = official.size() == 0 ? phone.size() : official.size();
        // The loop runs to dataSize inclusive, giving one more label than bars: 24 values give
        // labels 0:00 through 24:00.
        for (int i = 0; i <= dataSize; i++) {
            xVals.add(i + ":00");
        }
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        for (int i = 0; i < official.size(); i++) {
            // Each value's list index is its x position, so both sets line up by index.
            yVals1.add(new BarEntry(official.get(i), i));
        }
        ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();
        for (int i = 0; i < phone.size(); i++) {
            yVals2.add(new BarEntry(phone.get(i), i));
        }
        // The two data sets form grouped bars, watch values first, each with a fixed colour and no
        // value text.
        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(50f);
        set1.setDrawValues(false);
        set1.setColors(new int[]{0xFFFFFF00});
        BarDataSet set2 = new BarDataSet(yVals2, "DataSet");
        set2.setBarSpacePercent(50f);
        set2.setDrawValues(false);
        set2.setColors(new int[]{Color.parseColor("#a1ff00")});
        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1);
        dataSets.add(set2);
        BarData data = new BarData(xVals, dataSets);
        mChart.setData(data);
    }
    private String calorieTip(int calories)
    {
        // Picks one of three strings by calorie range and uses integer division by that range's
        // divisor: 620 gives 620/155 = 4 with the first string, 1,400 gives 1400/280 = 5 with the
        // second, and 3,000 gives 3000/375 = 8 with the third.
        return calories < 1000 ? getString(R.string.String_Step_Cal_Tips, (calories / 155)) : calories < 2500 ? getString(R.string.String_Step_Cal_Tips_1, (calories / 280)) : getString(R.string.String_Step_Cal_Tips_2, (calories / 375));
    }
    private String distanceTip(int distance)
    {
        // Same pattern for distance, in the units of getDistance: 860 gives 860/86 = 10, 1,850
        // gives 1850/185 = 10, and 4,000 gives 4000/400 = 10.
        return distance < 1000 ? getString(R.string.String_Step_Distance_Tips, (distance / 86)) : distance < 2000 ? getString(R.string.String_Step_Distance_Tips_1, (distance / 185)) : getString(R.string.String_Step_Distance_Tips_2, (distance / 400));
    }
}
