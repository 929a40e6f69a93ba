/*
 * Shows one recorded workout as up to five stacked line charts, one measure each (such as pace,
 * elevation or heart rate), and keeps their highlighted points in step. onCreate reads the unit
 * setting, binds the five chart slots, and picks an ordered list of measures from the workout
 * type, hiding unused slots. For one kind of source, the sub type picks the list. Every chart is
 * then built from a single list of GPS samples. Selecting a point on any chart stores its x index
 * in shared state, and a short delayed task highlights that index on every built chart and writes
 * each chart's value under it.
 */
package com.melridor.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.data.GpsPoint;
import com.melridor.sync.HealthDataRepository;
import com.melridor.health.Activity2;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityChartActivity extends BaseTitleActivity {
    /**
     * Loaded in initChartTypes. Its type, source name, samples and summary stats drive every later
     * step.
     */
    private Activity2 workoutData;
    /**
     * Lap extra from the intent. It is only read when isGoWatch() holds, to choose which lap's
     * samples are charted.
     */
    private String lapKey;
    /**
     * Sub type extra from the intent. It is only switched on in the type 4 branch when isGoWatch()
     * holds.
     */
    private String subType;

    /**
     * Measures in display order: entry i is drawn in chart slot i+1. Its length, from 2 to 5, also
     * decides how many charts refreshHighlight touches.
     */
    private ChartType[] chartTypes;
    /**
     * True when the profile's unit setting reads metric in any letter case, otherwise imperial.
     * Every conversion and unit label depends on it, so it must be set before loadChartData runs.
     */
    private boolean metric = true;
    /**
     * X index of the last selected sample, shared by all charts. A value of 0 makes
     * refreshHighlight return without doing anything.
     */
    private int highlightIndex = 0;
    /**
     * Set by ChartTouchListener only when a touch event is ACTION_UP, and cleared by
     * refreshHighlight. When set, a selection syncs the charts at once instead of after the delay.
     */
    private boolean touching = false;
    /**
     * Created along with the activity, so it posts to the main thread's looper, where chart views
     * may be changed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Posted with a delay by ChartValueListener, so a burst of selections ends in a single sync of
     * all charts.
     */
    private final Runnable highlightTask = new Runnable() {
        @Override
        public void run() {
            refreshHighlight();
        }
    };

    /**
     * The five slots, in order. Slot n holds the nth measure of chartTypes, with its container,
     * chart, title and value text view.
     */
    private LinearLayout chartLayout1, chartLayout2, chartLayout3, chartLayout4, chartLayout5;
    private LineChart lineChart1, lineChart2, lineChart3, lineChart4, lineChart5;
    private TextView chartTitle1, chartTitle2, chartTitle3, chartTitle4, chartTitle5;
    private TextView chartDesc1, chartDesc2, chartDesc3, chartDesc4, chartDesc5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_chart);
        metric = MelridorUtils.getDatabase(this).getMemberProfile().getSystemUnit().equalsIgnoreCase("metric");
        // Order matters. initChartTypes hides slot containers, so views must be bound first.
        // loadChartData needs workoutData, lapKey and chartTypes, which initChartTypes sets.
        initView();
        initChartTypes();
        loadChartData();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending highlight task so it cannot run against the charts after the activity
        // is destroyed.
        uiHandler.removeCallbacks(highlightTask);
        super.onDestroy();
    }

    private void initView() {
        chartLayout1 = (LinearLayout) findViewById(R.id.ll_chart1);
        chartLayout2 = (LinearLayout) findViewById(R.id.ll_chart2);
        chartLayout3 = (LinearLayout) findViewById(R.id.ll_chart3);
        chartLayout4 = (LinearLayout) findViewById(R.id.ll_chart4);
        chartLayout5 = (LinearLayout) findViewById(R.id.ll_chart5);
        lineChart1 = (LineChart) findViewById(R.id.linChat1);
        lineChart2 = (LineChart) findViewById(R.id.linChat2);
        lineChart3 = (LineChart) findViewById(R.id.linChat3);
        lineChart4 = (LineChart) findViewById(R.id.linChat4);
        lineChart5 = (LineChart) findViewById(R.id.linChat5);
        chartTitle1 = (TextView) findViewById(R.id.lincahr1_title);
        chartTitle2 = (TextView) findViewById(R.id.lincahr2_title);
        chartTitle3 = (TextView) findViewById(R.id.lincahr3_title);
        chartTitle4 = (TextView) findViewById(R.id.lincahr4_title);
        chartTitle5 = (TextView) findViewById(R.id.lincahr5_title);
        chartDesc1 = (TextView) findViewById(R.id.lincahr1_desc);
        chartDesc2 = (TextView) findViewById(R.id.lincahr2_desc);
        chartDesc3 = (TextView) findViewById(R.id.lincahr3_desc);
        chartDesc4 = (TextView) findViewById(R.id.lincahr4_desc);
        chartDesc5 = (TextView) findViewById(R.id.lincahr5_desc);
    }

    /**
     * Measures a chart can show. loadChartData and showValueText each map every constant to its
     * own sample reading, title, average and unit text.
     */
    private enum ChartType {
        pace, stepCadence, speed, elevation, heartRate, bikeCadence, bikeSpeed
    }

    private void initChartTypes() {
        // Activity id from the intent, falling back to a fixed default id when the extra is
        // missing.
        int activityId = getIntent().getIntExtra("ActivityID", 539558);
        // The workout must be loaded before the switch below, which reads its type id.
        workoutData = new HealthDataRepository().getActivity(this, activityId);
        lapKey = getIntent().getStringExtra("Lap");
        subType = getIntent().getStringExtra("SubType");
        // Several type ids share a measure list. Each branch that fills fewer than five slots sets
        // the unused containers to INVISIBLE, which keeps their space in the layout. Example: type
        // 3 gives speed in slot 1 and heart rate in slot 2, and hides slots 3 to 5.
        switch (workoutData.getTypeId()) {
            case 7:
            case 5:
            case 6:
            case 8:
            case 1:
                chartTypes = new ChartType[5];
                chartTypes[0] = ChartType.pace;
                chartTypes[1] = ChartType.stepCadence;
                chartTypes[2] = ChartType.speed;
                chartTypes[3] = ChartType.elevation;
                chartTypes[4] = ChartType.heartRate;
                break;
            case 2:
                chartTypes = new ChartType[5];
                chartTypes[0] = ChartType.speed;
                chartTypes[1] = ChartType.bikeCadence;
                chartTypes[2] = ChartType.elevation;
                chartTypes[3] = ChartType.bikeSpeed;
                chartTypes[4] = ChartType.heartRate;
                break;
            case 3:
                chartTypes = new ChartType[2];
                chartTypes[0] = ChartType.speed;
                chartTypes[1] = ChartType.heartRate;
                chartLayout3.setVisibility(View.INVISIBLE);
                chartLayout4.setVisibility(View.INVISIBLE);
                chartLayout5.setVisibility(View.INVISIBLE);
                break;
            case 4:
                // The sub type chooses the list only when isGoWatch() holds. Other type 4 workouts
                // get pace, speed and elevation.
                if (isGoWatch()) {
                    switch (subType) {
                        case "240":
                            chartTypes = new ChartType[4];
                            chartTypes[0] = ChartType.speed;
                            chartTypes[1] = ChartType.pace;
                            chartTypes[2] = ChartType.elevation;
                            chartTypes[3] = ChartType.heartRate;
                            chartLayout5.setVisibility(View.INVISIBLE);
                            break;
                        case "241":
                            chartTypes = new ChartType[5];
                            chartTypes[0] = ChartType.speed;
                            chartTypes[1] = ChartType.bikeCadence;
                            chartTypes[2] = ChartType.bikeSpeed;
                            chartTypes[3] = ChartType.elevation;
                            chartTypes[4] = ChartType.heartRate;
                            break;
                        case "242":
                            chartTypes = new ChartType[5];
                            chartTypes[0] = ChartType.pace;
                            chartTypes[1] = ChartType.stepCadence;
                            chartTypes[2] = ChartType.speed;
                            chartTypes[3] = ChartType.elevation;
                            chartTypes[4] = ChartType.heartRate;
                            break;
                        // Any sub type other than the three listed charts only elevation and heart
                        // rate.
                        default:
                            chartTypes = new ChartType[2];
                            chartTypes[0] = ChartType.elevation;
                            chartTypes[1] = ChartType.heartRate;
                            chartLayout3.setVisibility(View.INVISIBLE);
                            chartLayout4.setVisibility(View.INVISIBLE);
                            chartLayout5.setVisibility(View.INVISIBLE);
                            break;
                    }
                } else {
                    chartTypes = new ChartType[3];
                    chartTypes[0] = ChartType.pace;
                    chartTypes[1] = ChartType.speed;
                    chartTypes[2] = ChartType.elevation;
                    chartLayout4.setVisibility(View.INVISIBLE);
                    chartLayout5.setVisibility(View.INVISIBLE);
                }
                break;
            case 9:
                chartTypes = new ChartType[2];
                chartTypes[0] = ChartType.stepCadence;
                chartTypes[1] = ChartType.heartRate;
                chartLayout3.setVisibility(View.INVISIBLE);
                chartLayout4.setVisibility(View.INVISIBLE);
                chartLayout5.setVisibility(View.INVISIBLE);
                break;
            case 11:
                chartTypes = new ChartType[3];
                chartTypes[0] = ChartType.bikeSpeed;
                chartTypes[1] = ChartType.bikeCadence;
                chartTypes[2] = ChartType.heartRate;
                chartLayout4.setVisibility(View.INVISIBLE);
                chartLayout5.setVisibility(View.INVISIBLE);
                break;
            case 32:
                chartTypes = new ChartType[2];
                chartTypes[0] = ChartType.speed;
                chartTypes[1] = ChartType.elevation;
                chartLayout3.setVisibility(View.INVISIBLE);
                chartLayout4.setVisibility(View.INVISIBLE);
                chartLayout5.setVisibility(View.INVISIBLE);

                break;
            // Type ids not listed above fall back to pace, speed and elevation in three slots.
            default:
                chartTypes = new ChartType[3];
                chartTypes[0] = ChartType.pace;
                chartTypes[1] = ChartType.speed;
                chartTypes[2] = ChartType.elevation;
                chartLayout4.setVisibility(View.INVISIBLE);
                chartLayout5.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * is GoWatch activity
     * */
    private boolean isGoWatch() {
        // True only for type 4 workouts whose source name exactly equals one of the two names,
        // compared case sensitively.
        return workoutData.getTypeId() == 4
                && (workoutData.getSourceName().equals("GoWatch820i") || workoutData.getSourceName().equals("GW003"));
    }

    /**
     * For each measure in chartTypes, builds the x labels, the per-sample y values and an optional
     * flat average line. It then sets the slot title and hands the lists to setupChart. All charts
     * use the same sample list.
     */
    private void loadChartData() {
        ArrayList<GpsPoint> gps;
        if (isGoWatch()) {
            // The lap key picks that lap's sample list. "0" and any unknown key use the whole
            // workout's samples, as do workouts where isGoWatch() is false.
            switch (lapKey) {
                case "Lap1":
                    gps = workoutData.getGpsData().getLap1Samples();
                    break;
                case "Lap2":
                    gps = workoutData.getGpsData().getLap2Samples();
                    break;
                case "Lap3":
                    gps = workoutData.getGpsData().getLap3Samples();
                    break;
                case "Lap4":
                    gps = workoutData.getGpsData().getLap4Samples();
                    break;
                case "Lap0":
                    gps = workoutData.getGpsData().getLap0Samples();
                    break;
                case "0":
                default:
                    gps = workoutData.getGpsData().getSamples();
                    break;
            }
        } else {
            gps = workoutData.getGpsData().getSamples();
        }


        // i is both the index into chartTypes and the chart slot number minus one.
        for (int i = 0; i < chartTypes.length; i++) {
            int count = gps.size();

            // Index 0 is labelled "0". Every other label is the cumulative distance, formatted by
            // unit and workout type, then "/" and the cumulative duration, so all charts show the
            // same label for the same sample.
            ArrayList<String> xAxisValues = new ArrayList<>();
            for (int x = 0; x < count; x++) {
                if (x == 0) {
                    xAxisValues.add("0");
                } else {
                    xAxisValues.add(MelridorUtils.formatDistance(ActivityChartActivity.this, gps.get(x).getAccumulatedDistance(),
                            metric,workoutData.getTypeId(), false)
                            + "/" + AppUtils.formatDuration(gps.get(x).getAccumulatedDuration(),true));
                }
            }

            // Each entry uses its sample index as x. This is what lets one index highlight the
            // same sample on every chart.
            ArrayList<Entry> yValues = new ArrayList<>();
            ArrayList<Entry> avgValues = new ArrayList<>();
            float max = 0, min = 0;
            for (int index = 0; index < count; index++) {
                float currentValue = 0;
                switch (chartTypes[i]) {
                    case elevation:
                        currentValue = MelridorUtils.convertToFeet(gps.get(index).getElevation(), metric);
                        break;
                    case heartRate:
                        currentValue = gps.get(index).getHeartRate();
                        break;
                    case speed:
                        currentValue = MelridorUtils.convertToMiles(gps.get(index).getSpeed(), metric);
                        break;
                    case pace:
                        // Pace is computed only when speed is above 2; samples at or below 2 plot
                        // as 0. Example: speed 1.5 gives 0, while speed 3 gives speedToPace(3,
                        // metric).
                        currentValue = gps.get(index).getSpeed() > 2 ? MelridorUtils.speedToPace(gps.get(index).getSpeed(), metric) : 0;
                        break;
                    case stepCadence:
                        currentValue = gps.get(index).getStepCadence();
                        break;
                    case bikeCadence:
                        // Bike cadence takes its value from the sample's getHeading(), and bike
                        // speed from getEcomposs() converted by unit.
                        currentValue = gps.get(index).getHeading();
                        break;
                    case bikeSpeed:
                        currentValue = MelridorUtils.convertToMiles(gps.get(index).getEcomposs(), metric);
                        break;
                }
                yValues.add(new Entry(currentValue, index));

                if (index == 0) {
                    max = currentValue;
                    min = currentValue;
                } else {
                    if (currentValue > max) {
                        max = currentValue;
                    }
                    if (currentValue < min) {
                        min = currentValue;
                    }
                }
            }

            // Maps the slot index to its chart and title. An index above 4 would leave both null,
            // and they are skipped below.
            LineChart chart = null;
            TextView chartTitle = null;
            switch (i) {
                case 0:
                    chart = lineChart1;
                    chartTitle = chartTitle1;
                    break;
                case 1:
                    chart = lineChart2;
                    chartTitle = chartTitle2;
                    break;
                case 2:
                    chart = lineChart3;
                    chartTitle = chartTitle3;
                    break;
                case 3:
                    chart = lineChart4;
                    chartTitle = chartTitle4;
                    break;
                case 4:
                    chart = lineChart5;
                    chartTitle = chartTitle5;
                    break;

            }
            String chartTitleString = "";
            float chartAvg = 0;
            // Titles and averages come from the workout's summary stats. They are converted with
            // the same unit helpers as the samples, so the average line sits on the same scale as
            // the curve.
            switch (chartTypes[i]) {
                case elevation:
                    chartTitleString = getString(R.string.String_Activity_MyActivity_Overview_Elevation);
                    chartAvg = MelridorUtils.convertToFeet(workoutData.getStats().getAvgElevation(), metric);
                    break;
                case heartRate:
                    chartTitleString = getString(R.string.String_Activity_MyActivity_Overview_BMP);
                    chartAvg = workoutData.getStats().getAvgHeartbeats();
                    break;
                case speed:
                    chartTitleString = getString(R.string.String_Activity_MyActivity_Overview_Speed);
                    chartAvg = MelridorUtils.convertToMiles(workoutData.getStats().getAvgSpeed(), metric);
                    break;
                case pace:
                    chartTitleString = getString(R.string.String_Activity_MyActivity_Overview_Pace);
                    chartAvg = MelridorUtils.speedToPace(workoutData.getStats().getAvgSpeed(), metric);
                    break;
                case stepCadence:
                    chartTitleString = getString(R.string.String_Activity_MyActivity_Overview_Step_Cadence);
                    chartAvg = workoutData.getStats().getAvgStepCadence();
                    break;
                case bikeSpeed:
                    chartTitleString = getString(R.string.String_Activity_MyActivity_Overview_BikeSpeed);
                    chartAvg = MelridorUtils.convertToMiles(workoutData.getStats().getAvgBikeSpeed(), metric);
                    break;
                case bikeCadence:
                    chartTitleString = getString(R.string.String_Activity_MyActivity_Overview_Bike_Cadence);
                    chartAvg = workoutData.getStats().getAvgBikeCadence();
                    break;
            }
            // The average line is two entries with the same y, from x 0 to x equal to the sample
            // count, drawing a flat line across the chart. Example: 120 samples averaging 150 give
            // (150, 0) and (150, 120). The line is left out when the average is 0 or there are no
            // samples.
            if (chartAvg != 0 && yValues.size()!=0) {
                avgValues.add(new Entry(chartAvg, 0));
                avgValues.add(new Entry(chartAvg, yValues.size()));
            }

            if (chartTitle != null) {
                chartTitle.setText(chartTitleString);
            }

            if (chart != null) {
                // Passes i as the slot index, which the listeners use to find chartTypes[i] and
                // the slot's value text view.
                setupChart(xAxisValues, yValues, avgValues, chart, i);
            }
        }
    }

    /**
     * create chart<br>
     * 创建折线图
     */
    private void setupChart(ArrayList<String> xAxisValues, ArrayList<Entry> yValues, ArrayList<Entry> avgValues, LineChart chart,
                            int type) {

        // Styles the chart and attaches selection and touch listeners that carry the slot index.
        // It then either builds fresh data sets or refills the chart's existing first data set.
        chart.setDescription("");
        chart.setOnChartValueSelectedListener(new ChartValueListener(type));
        chart.setOnTouchListener(new ChartTouchListener());
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setTextColor(Color.WHITE);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);
        xAxis.setTextColor(Color.WHITE);
        chart.getLegend().setEnabled(false);
        LineData data;
        // A chart that has never had data, as in onCreate, takes this branch. The main series is
        // added first and the average line second, so the main series is always data set 0, which
        // refreshHighlight reads.
        if (chart.getData() == null || ((LineData) chart.getData()).getDataSetCount() <= 0) {
            LineDataSet dataSet = new LineDataSet(yValues, "");
            dataSet.setDrawCircles(false);
            dataSet.setDrawCubic(true);
            dataSet.setCubicIntensity(0.6f);
            dataSet.setDrawValues(false);
            dataSet.setDrawFilled(true);
            dataSet.setHighLightColor(Color.RED);
            // This chart library supports drawable fills only on API 18 and later, so older
            // devices get a solid black fill instead.
            if (Utils.getSDKInt() >= 18) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_red);
                dataSet.setFillDrawable(drawable);
            } else {
                dataSet.setFillColor(Color.BLACK);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();

            dataSets.add(dataSet);

            // The average data set is added only when loadChartData produced its two points.
            if(avgValues.size() != 0) {
                LineDataSet avgDate = new LineDataSet(avgValues, "");
                avgDate.setColor(Color.YELLOW);
                dataSets.add(avgDate);
            }
            data = new LineData(xAxisValues, dataSets);
            chart.setData(data);
        } else {
            // Otherwise data set 0 gets the new values and the x labels are replaced. Both the
            // data and the chart are then told to recompute before the next draw.
            LineDataSet dataSet = (LineDataSet) ((LineData) chart.getData()).getDataSetByIndex(0);
            dataSet.setYVals(yValues);
            dataSet.setHighLightColor(Color.RED);

            LineDataSet agvDataSet = (LineDataSet) ((LineData) chart.getData()).getDataSetByIndex(0);
            agvDataSet.setYVals(avgValues);
            agvDataSet.setColor(Color.BLACK);

            ((LineData) chart.getData()).setXVals(xAxisValues);
            ((LineData) chart.getData()).notifyDataChanged();
            chart.notifyDataSetChanged();
        }
    }

    /**
     * Formats a value for the measure in slot type and writes it under that slot. Example: a
     * metric speed slot with 12.345 shows "12.35 " plus the km/h unit text, using the device
     * locale, so some locales show a comma. Heart rate rounds to whole beats: 142.6 shows "143
     * BPM".
     */
    private void showValueText(float value, int type) {
        String text = "";
        switch (chartTypes[type]) {
            case elevation:
                text = String.format(Locale.getDefault(), "%.02f ", value) + (metric ? getString(R.string.unit_m) : getString(R.string
                        .unit_ft));
                break;
            case heartRate:
                text = String.format(Locale.getDefault(), "%.0f BPM", value);
                break;
            case speed:
                text = String.format(Locale.getDefault(), "%.02f ", value) + (metric ? getString(R.string.unit_km_hr) : getString(R
                        .string.unit_mi_hr));
                break;
            case pace:
                text = String.format(Locale.getDefault(), "%.02f ", value) + (metric ? getString(R.string.unit_km) : getString(R
                        .string.unit_mi));
                break;
            case stepCadence:
                text = String.format(Locale.getDefault(), "%.02f steps/min", value);
                break;
            case bikeSpeed:
                text = String.format(Locale.getDefault(), "%.02f ", value) + (metric ? getString(R.string.unit_km_hr) : getString(R
                        .string.unit_mi_hr));
                break;
            case bikeCadence:
                text = String.format(Locale.getDefault(), "%.02f /min", value);
                break;
        }
        TextView descView = null;
        // Slots above 4 have no text view, so the text is dropped.
        switch (type) {
            case 0:
                descView = chartDesc1;
                break;
            case 1:
                descView = chartDesc2;
                break;
            case 2:
                descView = chartDesc3;
                break;
            case 3:
                descView = chartDesc4;
                break;
            case 4:
                descView = chartDesc5;
                break;
        }
        if (descView != null) {
            descView.setText(text);
        }
    }

    /**
     * Runs from highlightTask, or directly after a touch release. It clears touching, then, for a
     * nonzero index, highlights that x index on each built chart and shows each chart's value
     * there. The switch on chartTypes.length limits it to slots that were given data.
     */
    private void refreshHighlight() {
        touching = false;
        if (highlightIndex == 0) {
            return;
        }
        // Pairs the x index with data set 0, the main series, not the average line.
        Highlight h = new Highlight(highlightIndex, 0);
        switch (chartTypes.length) {
            case 5:
                lineChart1.highlightValue(h);
                lineChart2.highlightValue(h);
                lineChart3.highlightValue(h);
                lineChart4.highlightValue(h);
                lineChart5.highlightValue(h);
                // Reads the entry at position highlightIndex in the main series. Entries were
                // added with x equal to their position, so this is the selected sample.
                showValueText(((ILineDataSet) ((LineData) lineChart1.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 0);
                showValueText(((ILineDataSet) ((LineData) lineChart2.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 1);
                showValueText(((ILineDataSet) ((LineData) lineChart3.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 2);
                showValueText(((ILineDataSet) ((LineData) lineChart4.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 3);
                showValueText(((ILineDataSet) ((LineData) lineChart5.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 4);
                break;
            case 4:
                lineChart1.highlightValue(h);
                lineChart2.highlightValue(h);
                lineChart3.highlightValue(h);
                lineChart4.highlightValue(h);
                showValueText(((ILineDataSet) ((LineData) lineChart1.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 0);
                showValueText(((ILineDataSet) ((LineData) lineChart2.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 1);
                showValueText(((ILineDataSet) ((LineData) lineChart3.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 2);
                showValueText(((ILineDataSet) ((LineData) lineChart4.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 3);
                break;
            case 3:
                lineChart1.highlightValue(h);
                lineChart2.highlightValue(h);
                lineChart3.highlightValue(h);
                showValueText(((ILineDataSet) ((LineData) lineChart1.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 0);
                showValueText(((ILineDataSet) ((LineData) lineChart2.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 1);
                showValueText(((ILineDataSet) ((LineData) lineChart3.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 2);
                break;
            case 2:
                lineChart1.highlightValue(h);
                lineChart2.highlightValue(h);
                showValueText(((ILineDataSet) ((LineData) lineChart1.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 0);
                showValueText(((ILineDataSet) ((LineData) lineChart2.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 1);
                break;
            case 1:
                lineChart1.highlightValue(h);
                showValueText(((ILineDataSet) ((LineData) lineChart1.getData()).getDataSets().get(0)).getEntryForIndex(highlightIndex)
                        .getVal(), 0);
                break;
        }
    }

    /**
     * One listener per chart, holding that chart's slot index.
     */
    class ChartValueListener implements OnChartValueSelectedListener {
        private final int type;

        public ChartValueListener(int type) {
            this.type = type;
        }

        @Override
        public void onValueSelected(Entry e, int index, Highlight highlight) {
            // Stores the selected x index for all charts, and shows the touched chart's own value
            // immediately.
            highlightIndex = highlight.getXIndex();
            showValueText(e.getVal(), type);
            // After a touch release the sync runs at once. Otherwise any pending task is replaced,
            // so only the last selection within 100 ms is synced.
            if (touching) {
                refreshHighlight();
            } else {
                uiHandler.removeCallbacks(highlightTask);
                uiHandler.postDelayed(highlightTask, 100);
            }
        }

        @Override
        public void onNothingSelected() {
        }
    }

    private class ChartTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // touching becomes true only when this event is ACTION_UP; any other action sets it
            // false. Returning false leaves the event to the chart's own touch handling, which
            // performs the selection.
            touching = event.getAction() == MotionEvent.ACTION_UP;
            return false;
        }
    }

}
