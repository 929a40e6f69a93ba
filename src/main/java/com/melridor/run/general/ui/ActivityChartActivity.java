/*
 * Shows up to five stacked line charts of one stored activity's samples and keeps a tapped point
 * in sync across them. onCreate reads an activity id, a lap and a subtype from the intent, wires
 * each chart to a listener and sizes each chart row, then loadSamples picks a sample list and a
 * layout by activity type, source and subtype. Each layout builds one data set per metric with
 * buildLineData, which also records that metric's y bounds in yMins and yRanges, and
 * applyChartStyle then styles the chart with those bounds. A tap on any chart goes through a
 * listener into onValueSelected, which relays the point to the other charts one at a time and,
 * once every chart is flagged, writes the values at that sample into the readout text views. The
 * heart rate bounds in slot 4 also decide whether heart rate rows and readouts are shown.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.health.Activity2;
import com.melridor.run.general.ui.helper.ProgressHelper;
import com.melridor.customizeclass.data.GpsPoint;

import java.util.ArrayList;

/**
 * Takes only an id and two strings through the intent; the activity and its samples come from
 * ActivityRepository.
 */
public class ActivityChartActivity extends Activity
{
	/**
	 * Built at construction with this activity; loadSamples hides it once the charts are drawn.
	 */
	private ProgressHelper loader = new ProgressHelper(this);
	/**
	 * Set in onCreate and replaced by a fresh lookup in loadSamples; nearly every method reads its
	 * type id, so it must be non-null before any layout or selection code runs.
	 */
	private Activity2 activity = null;
	private LineChart chart1;
	private LineChart chart2;
	private LineChart chart3;
	private LineChart chart4;
	private LineChart chart5;
	/**
	 * Either the whole activity's samples or one lap's, chosen in loadSamples; every chart's x
	 * position is an index into this list, which is how a selected point maps back to a sample.
	 */
	private ArrayList<GpsPoint> samples;
	/**
	 * Decides whether the no-data label beside the elevation chart is shown or hidden; it starts
	 * true.
	 */
	private boolean hasData = true;
	/**
	 * Upper y bound per metric, written by buildLineData and read by applyChartStyle; slots follow
	 * Metric order, pace 0 to bikeCadence 5. It holds the largest value, not a width, except for
	 * pace, which is fixed at 20.
	 */
	private float[] yRanges = new float[6];
	/**
	 * Lower y bound per metric, same slots as yRanges. When yMins[4] and yRanges[4] are both zero,
	 * no heart rate sample was nonzero or there were no samples, and the heart rate chart and
	 * readout are left out.
	 */
	private float[] yMins = new float[6];
	private String subType;
	private String lap;
	/**
	 * One flag per chart for the current selection round: true means that chart has already been
	 * handed the selected point or is not used by this layout. onValueSelected sets them and
	 * clears all five once every one is true.
	 */
	private boolean loaded1 = false;
	private boolean loaded2 = false;
	private boolean loaded3 = false;
	private boolean loaded4 = false;
	private boolean loaded5 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activitychart);

		/******** Set activity/lap/ subtype *******/
		Intent intent = getIntent();
		// A missing ActivityID falls back to 0; the result is used without a null check, so the id
		// must resolve to a stored activity.
		activity = ActivityRepository.DeviceStore.getActivityById(intent.getIntExtra("ActivityID", 0));
		// Lap and SubType are read with equalsIgnoreCase for the type 4 sources matched by
		// isGoWatchSport, so for those activities both extras must be present or the call throws.
		lap = intent.getStringExtra("Lap");
		subType = intent.getStringExtra("SubType");

		/******** Title *******/
		TextView tvTitle = (TextView) findViewById(R.id.tv_activitychart_title);
		tvTitle.setText(activity.getTitle());

		/******** Charts *******/
		chart1 = (LineChart) findViewById(R.id.barchar_activitychart_1);
		chart2 = (LineChart) findViewById(R.id.barchar_activitychart_2);
		chart3 = (LineChart) findViewById(R.id.barchar_activitychart_3);
		chart4 = (LineChart) findViewById(R.id.barchar_activitychart_4);
		chart5 = (LineChart) findViewById(R.id.barchar_activitychart_5);

		/******** Select listener *******/
		chart1.setOnChartValueSelectedListener(selectListener1);
		chart2.setOnChartValueSelectedListener(selectListener2);
		chart3.setOnChartValueSelectedListener(selectListener3);
		chart4.setOnChartValueSelectedListener(selectListener4);
		chart5.setOnChartValueSelectedListener(selectListener5);

		/******** Height of chart layout *******/
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Each of the five chart rows gets a fifth of the display height; a display 1920 pixels
		// tall gives rows of 384 pixels.
		int height = size.y/5;

		LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll_activity_chart1);
		// Only the height changes; the width from the row's existing layout params is kept.
		ll1.setLayoutParams(new LinearLayout.LayoutParams(ll1.getLayoutParams().width, height));

		LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll_activity_chart2);
		ll2.setLayoutParams(new LinearLayout.LayoutParams(ll2.getLayoutParams().width, height));

		LinearLayout ll3 = (LinearLayout) findViewById(R.id.ll_activity_chart3);
		ll3.setLayoutParams(new LinearLayout.LayoutParams(ll3.getLayoutParams().width, height));

		LinearLayout ll4 = (LinearLayout) findViewById(R.id.ll_activity_chart4);
		ll4.setLayoutParams(new LinearLayout.LayoutParams(ll4.getLayoutParams().width, height));

		LinearLayout ll5 = (LinearLayout) findViewById(R.id.ll_activity_chart5);
		ll5.setLayoutParams(new LinearLayout.LayoutParams(ll5.getLayoutParams().width, height));

		/******** Chart data loading *******/
		loadSamples(false, true);
	}

	/**
	 * Builds one chart's data for a metric from samples: each x label shows distance and elapsed
	 * time for a sample, each y value is the metric at that sample, and the metric's y bounds are
	 * stored in yMins and yRanges as a side effect. For heart rate a second, two-point data set is
	 * added for the threshold.
	 */
	private com.github.mikephil.charting.a.n buildLineData(Metric type)
	{
		int xValsCount = samples.size();
		ArrayList<String> xVals = new ArrayList<String>();
		float min = 0, max = 0;
		for (int i = 0; i < xValsCount; i++) {
			// The label is distance divided by 1000 with two decimals, a slash, then the formatted
			// duration; a distance of 1523 gives "1.52/" followed by the time text.
			xVals.add(String.format("%.2f/", samples.get(i).getAccumulatedDistance() / 1000f) + ActivityRepository.formatTime(samples.get(i).getAccumulatedDuration()));
		}

		ArrayList<com.github.mikephil.charting.a.m> values = new ArrayList<com.github.mikephil.charting.a.m>();
		// Each entry takes its sample index as its x position, so x position i always refers to
		// samples.get(i).
		for (int i = 0; i < xValsCount; i++) {
			float value = 0;
			switch (type) {
				case pace:
					// Speeds of 2 or less plot as 0. Otherwise the value is 3600 divided by speed,
					// then by 60: a speed of 10 gives 360, then 6.0.
					if (samples.get(i).getSpeed() > 2f) {
						value = samples.get(i).getSpeed() == 0?0:3600f / samples.get(i).getSpeed();
						value = value / 60f;
					}

					break;
				case stepCadence:
					value = samples.get(i).getStepCadence();
					break;
				case speed:
					value = samples.get(i).getSpeed();
					break;
				case elevation:
					value = samples.get(i).getElevation();
					break;
				case heartRate:
					value = samples.get(i).getHeartRate();
					break;
				case bikeCadence:
					value = samples.get(i).getBikeCadence();
					break;
			}
            values.add(new com.github.mikephil.charting.a.m(value, i));
			// min and max start from the first value rather than from zero, so all-negative or
			// all-high series keep their true bounds; with no samples both stay 0.
			if (i == 0) {
				min = max = value;
			} else {
				if (value > max) {
					max = value;
				}

				if (value < min) {
					min = value;
				}
			}
		}

		// Only the heart rate case turns this on, so only that chart can get the threshold line.
		boolean needRt = false;
		com.github.mikephil.charting.a.o set = new com.github.mikephil.charting.a.o(values, "");
		switch (type) {
			case pace:
				// Pace ignores the data and always uses 0 to 20, so the pace axis is the same for
				// every activity.
				yRanges[0] = 20f;
				yMins[0] = 0f;
				set.e(Color.rgb(191,231,235));
				set.h(Color.rgb(0,161,177));
				break;
			case stepCadence:
				// Step cadence, speed and bike cadence run from 0 to their largest value, while
				// elevation and heart rate run from their smallest to their largest value.
				yRanges[1] = max;
				yMins[1] = 0f;
				set.e(Color.rgb(191,231,235));
				set.h(Color.rgb(0,161,177));
				break;
			case speed:
				yRanges[2] = max;
				yMins[2] = 0;
				set.e(Color.rgb(191,221,239));
				set.h(Color.rgb(0,119,192));
				break;
			case elevation:
				yRanges[3] = max;
				yMins[3] = min;
				set.e(Color.rgb(254,235,207));
				set.h(Color.rgb(252,176,64));
				break;
			case heartRate:
				yRanges[4] = max;
				yMins[4] = min;
				set.e(Color.rgb(241,193,221));
				set.h(Color.rgb(198,7,81));
				set.i(0);
				needRt = true;
				break;
			case bikeCadence:
				yRanges[5] = max;
				yMins[5] = 0f;
				set.e(Color.rgb(191,231,235));
				set.h(Color.rgb(0,161,177));
		}
		set.b(2f);
		set.a(true);
		set.a(0f);
		set.b(Color.RED);
		// The metric's own set is first in the list; the threshold set, when added, is second.
		ArrayList<com.github.mikephil.charting.a.o> sets = new ArrayList<com.github.mikephil.charting.a.o>();
		sets.add(set);

		// Horizontal reference line on the heart rate chart
		if (needRt) {
			// The heart rate threshold line is drawn only when a threshold is set and there are
			// samples. It runs from x 0 to the last sample index, so it spans the whole chart.
			float rt = activity.getHeartRateSettings().getThreshold();
			if (rt != 0 && values.size() != 0) {
				ArrayList<com.github.mikephil.charting.a.m> rtValues = new ArrayList<com.github.mikephil.charting.a.m>();
				rtValues.add(new com.github.mikephil.charting.a.m(rt, 0));
				rtValues.add(new com.github.mikephil.charting.a.m(rt, values.size() - 1));
				com.github.mikephil.charting.a.o rtSet = new com.github.mikephil.charting.a.o(rtValues, "");
				rtSet.e(Color.BLACK);
				sets.add(rtSet);
			}
		}

		// xVals holds one label per sample, so the threshold set's end point at values.size() - 1
		// lines up with the last label.
		return new com.github.mikephil.charting.a.n(xVals, sets);
	}

	/**
	 * Applies the shared look and the metric's stored y bounds to one chart. It does nothing when
	 * data.c() or data.l() is 0, so such a chart keeps whatever it showed before.
	 */
	void applyChartStyle(LineChart chart, com.github.mikephil.charting.a.n data, Metric type)
	{
		if (data.c() != 0 && data.l() != 0) {
			chart.setData(data);
			chart.setDrawVerticalGrid(false);
			chart.setDrawHorizontalGrid(false);
			chart.setDrawGridBackground(false);
			chart.setDescription("");
			chart.setTouchEnabled(true);
			// Touch stays on so values can be selected, while drag, scale and double-tap zoom are
			// off, so a tap only picks a point.
			chart.setDragScaleEnabled(false);
			chart.setDoubleTapToZoomEnabled(false);
			chart.setBackgroundColor(Color.WHITE);
			chart.setDrawLegend(false);
			chart.setDrawXLabels(true);
			chart.getXLabels().a(com.github.mikephil.charting.utils.l.BOTTOM);
			chart.setDrawYLabels(true);
			chart.setDrawYValues(false);
			chart.setDrawBorder(true);

			switch (type) {
				case pace:
					// A nonzero upper bound uses the stored bounds; an upper bound of 0, for
					// example speed in an activity with no movement, falls back to starting the
					// axis at zero. Pace always takes the first branch because its bound is fixed
					// at 20.
					if (yRanges[0] != 0) {
						chart.setYRange(yMins[0], yRanges[0], false);
					} else {
						chart.setStartAtZero(true);
					}

					break;
				case stepCadence:
					if (yRanges[1] != 0) {
						chart.setYRange(yMins[1], yRanges[1], false);
					} else {
						chart.setStartAtZero(true);
					}
					break;
				case speed:
					if (yRanges[2] != 0) {
						chart.setYRange(yMins[2], yRanges[2], false);
					} else {
						chart.setStartAtZero(true);
					}
					break;
				case elevation:
					// For elevation, a largest value of 0, as when every sample is 0, also falls
					// back to starting at zero and ignores yMins[3].
					if (yRanges[3] != 0) {
						chart.setYRange(yMins[3], yRanges[3], false);
					} else {
						chart.setStartAtZero(true);
					}
					break;
				case heartRate:
					if (yRanges[4] != 0) {
						chart.setYRange(yMins[4], yRanges[4], false);
					} else {
						chart.setStartAtZero(true);
					}
					break;
				case bikeCadence:
					if (yRanges[5] !=0) {
						chart.setYRange(yMins[5], yRanges[5], false);
					} else {
						chart.setStartAtZero(true);
					}
			}
			chart.invalidate();
		}
	}

	/**
	 * One listener per chart, each bound to this activity and to a fixed chart number from 1 to 5.
	 * Field initialisers run when the object is built, before onCreate, so these are ready when
	 * onCreate sets them on the charts.
	 */
	private com.github.mikephil.charting.c.a_2 selectListener1 = new FirstChartSelectListener(this);
	private com.github.mikephil.charting.c.a_2 selectListener2 = new SecondChartSelectListener(this);
	private com.github.mikephil.charting.c.a_2 selectListener3 = new ThirdChartSelectListener(this);
	private com.github.mikephil.charting.c.a_2 selectListener4 = new FourthChartSelectListener(this);
	private com.github.mikephil.charting.c.a_2 selectListener5 = new FifthChartSelectListener(this);

	// index: from 1
	private void onValueSelected(int index, int valueIndex)
	{
		// Relays one selected sample index through all charts. Each call flags the chart that
		// reported it, flags the charts the current layout leaves out, then hands h to the first
		// chart still unflagged. When all five flags are true they are cleared and the readouts
		// are written for valueIndex. Example: in the default layout a tap on chart 2 flags charts
		// 2 and 5, then passes h to chart 1.
		switch (index) {
			case 1:
				loaded1 = true;
				break;
			case 2:
				loaded2 = true;
				break;
			case 3:
				loaded3 = true;
				break;
			case 4:
				loaded4 = true;
				break;
			case 5:
				loaded5 = true;
				break;
		}

		// Will not touch 1st and 2nd
		if (activity.getTypeId() == 3) {
			// These flags mark charts the chosen layout does not draw, so the relay does not wait
			// on them; they have to stay in step with the layout choice in loadSamples.
			loaded3 = true;
			loaded4 = true;
			loaded5 = true;
		} else if (activity.getTypeId() == 2) {
			loaded5 = true;
		} else if (isGoWatchSport()) {
			// String.valueOf(4) is the text "4"; subtypes are compared as text, ignoring case.
			if (subType.equalsIgnoreCase(String.valueOf(4))) {
				loaded5 = true;
			} else if (subType.equalsIgnoreCase("240")) {
				loaded3 = true;
				loaded4 = true;
				loaded5 = true;
			} else if (subType.equalsIgnoreCase("241")) {
				loaded5 = true;
			} else if (subType.equalsIgnoreCase("242")) {
				loaded5 = true;
			}
		} else if (isIndoorSport()) {
			loaded3 = true;
			loaded4 = true;
			loaded5 = true;
		} else if (isCyclingSport()) {
			loaded3 = true;
			loaded4 = true;
			loaded5 = true;
		} else {
			loaded5 = true;
		}

        com.github.mikephil.charting.utils.b_2 h = new com.github.mikephil.charting.utils.b_2(valueIndex, 0);
        // Only one chart is handed h per call; the readout branch runs only once every chart is
        // flagged.
        if (!loaded1) {
            chart1.a(h);
        } else if (!loaded2) {
            chart2.a(h);
        } else if (!loaded3) {
            chart3.a(h);
        } else if (!loaded4) {
            chart4.a(h);
        } else if (!loaded5) {
            chart5.a(h);
        } else {
            // Reset for sync
            loaded1 = false;
            loaded2 = false;
            loaded3 = false;
            loaded4 = false;
            loaded5 = false;

            // Common values. Extract in first place.
            float elevation;
            if (ActivityRepository.UnitSettings.getUnit() == 0) { // M
                elevation = samples.get(valueIndex).getElevation();
            } else { // Ft
                // Elevation is multiplied by 3.28084 to go from metres to feet: 100 becomes
                // 328.08.
                elevation = samples.get(valueIndex).getElevation() * 3.28084F;
            }
            float heartRate = samples.get(valueIndex).getHeartRate();
            // Speed goes through convertSpeed with the unit setting for the readout, while the
            // charts plot the raw sample speed.
            float speed = ActivityRepository.convertSpeed(samples.get(valueIndex).getSpeed(), ActivityRepository.UnitSettings.getUnit());
            float stepCadence = samples.get(valueIndex).getStepCadence();
            float bikeCadence = samples.get(valueIndex).getBikeCadence();

            // Specific layouts
            if (activity.getTypeId() == 3) {
                // The readout choice uses the same tests in the same order as the layout choice in
                // loadSamples, so each show method fills the text views under the charts that
                // layout drew.
                showSpeedHeartRate(speed, heartRate);
            } else if (activity.getTypeId() == 2) {
                showSpeedCadenceElevationHeart(speed, bikeCadence, elevation, heartRate);
            } else if (isGoWatchSport()) {
                if (subType.equalsIgnoreCase(String.valueOf(4))) {
                    showSplitSpeedElevationHeart(valueIndex, speed, elevation, heartRate);
                } else if (subType.equalsIgnoreCase("240")) {
                    showSpeedHeartRate(speed, heartRate);
                } else if (subType.equalsIgnoreCase("241")) {
                    showSpeedCadenceElevationHeart(speed, bikeCadence, elevation, heartRate);
                } else if (subType.equalsIgnoreCase("242")) {
                    showSplitValues(valueIndex, stepCadence, speed, elevation, heartRate);
                }
            } else if (isStepSport()) {
                showSplitValues(valueIndex, stepCadence, speed, elevation, heartRate);
            } else if (isIndoorSport()) {
                showStepCadenceHeart(stepCadence, heartRate);
            } else if (isCyclingSport()) {
                showPaceHeart(bikeCadence, heartRate);
            } else {
                showSplitSpeedElevationHeart(valueIndex, speed, elevation, heartRate);
            }
        }
	}

	/**
	 * Fills four readouts in the order of the pace layout: pace from the sample's raw speed
	 * through formatPace, converted speed, elevation, and heart rate.
	 */
	private void showSplitSpeedElevationHeart(int valueIndex, float speed, float elevation, float heartRate)
	{
		TextView tvPaceValue = (TextView) findViewById(R.id.tv_activtychart_1_select);
		tvPaceValue.setText(ActivityRepository.formatPace(samples.get(valueIndex).getSpeed(), ActivityRepository.UnitSettings.getUnit()) + " /" +
				this.getString(ActivityRepository.UnitSettings.getUnit() == 0? R.string.ui_layout_unit_km: R.string.ui_layout_unit_mi));

		TextView tvSpeedValue = (TextView) findViewById(R.id.tv_activtychart_2_select);
		tvSpeedValue.setText(String.format("%.2f", speed)
				+ " " + this.getString(ActivityRepository.UnitSettings.getUnit() == 0? R.string.ui_layout_unit_km_hr: R.string.ui_layout_unit_mi_hr));

		TextView tvElevationValue = (TextView) findViewById(R.id.tv_activtychart_3_select);
		tvElevationValue.setText(String.format("%.2f", elevation)
				+ " " + this.getString(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_m : R.string.ui_layout_unit_ft_en));

		// The heart rate readout is skipped when both heart rate bounds are zero, matching the
		// removed heart rate chart.
		if (yMins[4] != 0f || yRanges[4] != 0f) {
			TextView tvHeartRateValue = (TextView) findViewById(R.id.tv_activtychart_4_select);
			tvHeartRateValue.setText(ActivityRepository.formatHeartRate(heartRate) + " " + this.getString(R.string.ui_layout_unit_bpm));
		}
	}

	/**
	 * Writes the value passed as pace with two decimals and " /min"; the cycling branch passes
	 * bike cadence here.
	 */
	private void showPaceHeart(float pace, float heartRate)
	{
		TextView tvPaceValue = (TextView) findViewById(R.id.tv_activtychart_1_select);
		tvPaceValue.setText(String.format("%.2f", pace) + " /min");

		if (yMins[4] != 0f || yRanges[4] != 0f) {
			TextView tvHeartRateValue = (TextView) findViewById(R.id.tv_activtychart_2_select);
			tvHeartRateValue.setText(ActivityRepository.formatHeartRate(heartRate) + " " + this.getString(R.string.ui_layout_unit_bpm));
		}
	}

	/**
	 * Readouts for the step layout: step cadence in readout 1, heart rate in readout 2.
	 */
	private void showStepCadenceHeart(float stepCadence, float heartRate)
	{
		TextView tvStepCadence = (TextView) findViewById(R.id.tv_activtychart_1_select);
		tvStepCadence.setText(String.format("%.2f", stepCadence) + " " + this.getString(R.string.ui_layout_unit_stepCadence));

		if (yMins[4] != 0f || yRanges[4] != 0f) {
			TextView tvHeartRateValue = (TextView) findViewById(R.id.tv_activtychart_2_select);
			tvHeartRateValue.setText(ActivityRepository.formatHeartRate(heartRate) + " " + this.getString(R.string.ui_layout_unit_bpm));
		}
	}

	/**
	 * Five readouts in the order of the run layout: pace, step cadence, speed, elevation and heart
	 * rate.
	 */
	private void showSplitValues(int valueIndex, float stepCadence, float speed, float elevation, float heartRate)
	{
		TextView tvPaceValue = (TextView) findViewById(R.id.tv_activtychart_1_select);
		tvPaceValue.setText(ActivityRepository.formatPace(samples.get(valueIndex).getSpeed(), ActivityRepository.UnitSettings.getUnit()) + " /" +
				this.getString(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi));

		TextView tvStepCadence = (TextView) findViewById(R.id.tv_activtychart_2_select);
		tvStepCadence.setText(String.format("%.2f", stepCadence) + " " + this.getString(R.string.ui_layout_unit_stepCadence));

		TextView tvSpeed = (TextView) findViewById(R.id.tv_activtychart_3_select);
		tvSpeed.setText(String.format("%.2f", speed) + " " +
				this.getString(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km_hr : R.string.ui_layout_unit_mi_hr)
		);

		TextView tvElevation = (TextView) findViewById(R.id.tv_activtychart_4_select);
		tvElevation.setText(String.format("%.2f", elevation) + " " +
				this.getString(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_m : R.string.ui_layout_unit_ft_en)
		);

		if (yMins[4] != 0f || yRanges[4] != 0f) {
			TextView tvHeartRate = (TextView) findViewById(R.id.tv_activtychart_5_select);
			tvHeartRate.setText(ActivityRepository.formatHeartRate(heartRate) + " " + this.getString(R.string.ui_layout_unit_bpm));
		}
	}

	/**
	 * Readouts in the order of the bike layout: speed, bike cadence, elevation and heart rate.
	 */
	private void showSpeedCadenceElevationHeart(float speed, float bikeCadence, float elevation, float heartRate)
	{
		TextView tvSpeed = (TextView) findViewById(R.id.tv_activtychart_1_select);
		tvSpeed.setText(String.format("%.2f", speed) + " " +
				this.getString(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km_hr : R.string.ui_layout_unit_mi_hr));

		TextView tvBikeCadence = (TextView) findViewById(R.id.tv_activtychart_2_select);
		tvBikeCadence.setText(String.format("%.2f", bikeCadence) + " /min");

		TextView tvElevation = (TextView) findViewById(R.id.tv_activtychart_3_select);
		tvElevation.setText(String.format("%.2f", elevation) + " " +
				this.getString(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_m : R.string.ui_layout_unit_ft_en));

		if (yMins[4] != 0f || yRanges[4] != 0f) {
			TextView tvHeartRate = (TextView) findViewById(R.id.tv_activtychart_4_select);
			tvHeartRate.setText(ActivityRepository.formatHeartRate(heartRate) + " " + this.getString(R.string.ui_layout_unit_bpm));
		}
	}

	/**
	 * Readouts for the speed and heart rate layout: speed in readout 1, heart rate in readout 2.
	 */
	private void showSpeedHeartRate(float speed, float heartRate)
	{
		TextView tvSpeed = (TextView) findViewById(R.id.tv_activtychart_1_select);
		tvSpeed.setText(String.format("%.2f", speed) + " " +
				this.getString(ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km_hr : R.string.ui_layout_unit_mi_hr));

		if (yMins[4] != 0f || yRanges[4] != 0f) {
			TextView tvHeartRate = (TextView) findViewById(R.id.tv_activtychart_2_select);
			tvHeartRate.setText(ActivityRepository.formatHeartRate(heartRate) + " " + this.getString(R.string.ui_layout_unit_bpm));
		}
	}

	/**
	 * Reloads the activity from the repository so the latest stored copy is drawn, picks the whole
	 * sample list or one lap, then lets one layout method build and style the charts.
	 */
	private void loadSamples(boolean refresh, boolean isFirstTime)
	{
		activity = ActivityRepository.DeviceStore.getActivityById(activity.getActivityId());

		boolean isGoWatchSport = isGoWatchSport();
		// Lap selection applies only to the type 4 sources matched by isGoWatchSport: "0" means
		// the whole activity and Lap0 to Lap4 pick one lap's list. Every other activity charts its
		// full sample list.
		if (isGoWatchSport) {
			if (lap.equalsIgnoreCase("0")) {
				samples = activity.getGpsData().getSamples();
			} else if (lap.equalsIgnoreCase("Lap0")) {
				samples = activity.getGpsData().getLap0Samples();
			} else if (lap.equalsIgnoreCase("Lap1")) {
				samples = activity.getGpsData().getLap1Samples();
			} else if (lap.equalsIgnoreCase("Lap2")) {
				samples = activity.getGpsData().getLap2Samples();
			} else if (lap.equalsIgnoreCase("Lap3")) {
				samples = activity.getGpsData().getLap3Samples();
			} else if (lap.equalsIgnoreCase("Lap4")) {
				samples = activity.getGpsData().getLap4Samples();
			}
		} else {
			samples = activity.getGpsData().getSamples();
		}

		// The first match wins, so type ids 3 and 2 take their layouts before any source or
		// subtype test; type 9 satisfies isStepSport, which is tested before isIndoorSport.
		if (activity.getTypeId() == 3) {
			showSpeedAndHeartLayout();
		} else if (activity.getTypeId() == 2) {
			showBikeLayout();
		} else if (isGoWatchSport) {
			if (subType.equalsIgnoreCase(String.valueOf(4))) {
				showPaceLayout();
			} else if (subType.equalsIgnoreCase("240")) {
				showSpeedAndHeartLayout();
			} else if (subType.equalsIgnoreCase("241")) {
				showBikeLayout();
			} else if (subType.equalsIgnoreCase("242")) {
				showRunLayout();
			}
		} else if (isStepSport()) {
			showRunLayout();
		} else if (isIndoorSport()) {
			showStepLayout();
		} else if (isCyclingSport()) {
			showCyclingLayout();
		} else {
			showPaceLayout();
		}

		loader.hide();
	}

	/**
	 * Two-chart layout with speed and heart rate; charts 3 to 5 are removed. Heart rate data is
	 * built before the bounds check below, so yMins[4] and yRanges[4] reflect this activity.
	 */
	private void showSpeedAndHeartLayout()
	{
		applyChartStyle(chart1, buildLineData(Metric.speed), Metric.speed);
		applyChartStyle(chart2, buildLineData(Metric.heartRate), Metric.heartRate);
		chart3.setVisibility(View.GONE);
		chart4.setVisibility(View.GONE);
		chart5.setVisibility(View.GONE);

		TextView tv1Title = (TextView) findViewById(R.id.tv_activtychart_1_title);
		tv1Title.setText(R.string.STRING_M1_6_SPEED);
		TextView tv2Title = (TextView) findViewById(R.id.tv_activtychart_2_title);
		// Both bounds zero means no nonzero heart rate sample, so the chart is removed and its
		// title is left as it was.
		if (yMins[4] == 0f && yRanges[4] == 0f) {
			chart2.setVisibility(View.GONE);
		} else {
			chart2.setVisibility(View.VISIBLE);
			tv2Title.setText(R.string.STRING_M1_6_HR);
		}
	}

	/**
	 * Four-chart layout with speed, bike cadence, elevation and heart rate; the no-data label sits
	 * with chart 3 and chart 5 is removed.
	 */
	private void showBikeLayout()
	{
		applyChartStyle(chart1, buildLineData(Metric.speed), Metric.speed);
		applyChartStyle(chart2, buildLineData(Metric.bikeCadence), Metric.bikeCadence);
		applyChartStyle(chart3, buildLineData(Metric.elevation), Metric.elevation);
		if (!hasData) {
			TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_3);
			noData.setVisibility(View.VISIBLE);
		} else {
			TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_3);
			noData.setVisibility(View.INVISIBLE);
		}
		applyChartStyle(chart4, buildLineData(Metric.heartRate), Metric.heartRate);
		chart5.setVisibility(View.GONE);

		TextView tv1Title = (TextView) findViewById(R.id.tv_activtychart_1_title);
		tv1Title.setText(R.string.STRING_M1_6_SPEED);
		TextView tv2Title = (TextView) findViewById(R.id.tv_activtychart_2_title);
		tv2Title.setText(R.string.STRING_M1_6_CADNS);
		TextView tv3Title = (TextView) findViewById(R.id.tv_activtychart_3_title);
		tv3Title.setText(R.string.STRING_M1_6_ELEV);

		TextView tv4Title = (TextView) findViewById(R.id.tv_activtychart_4_title);
		if (yMins[4] == 0f && yRanges[4] == 0f) {
			chart4.setVisibility(View.GONE);
		} else {
			chart4.setVisibility(View.VISIBLE);
			tv4Title.setText(R.string.STRING_M1_6_HR);
		}
	}

	/**
	 * Five-chart layout with pace, step cadence, speed, elevation and heart rate. Chart 5 is set
	 * GONE first and made visible again below only when heart rate has nonzero bounds.
	 */
	private void showRunLayout()
	{
		applyChartStyle(chart1, buildLineData(Metric.pace), Metric.pace);
		applyChartStyle(chart2, buildLineData(Metric.stepCadence), Metric.stepCadence);
		applyChartStyle(chart3, buildLineData(Metric.speed), Metric.speed);
		applyChartStyle(chart4, buildLineData(Metric.elevation), Metric.elevation);
		if (!hasData) {
			TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_4);
			noData.setVisibility(View.VISIBLE);
		} else {
			TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_4);
			noData.setVisibility(View.INVISIBLE);
		}
		applyChartStyle(chart5, buildLineData(Metric.heartRate), Metric.heartRate);
		chart5.setVisibility(View.GONE);

		TextView tv1Title = (TextView) findViewById(R.id.tv_activtychart_1_title);
		tv1Title.setText(R.string.STRING_M1_2_M1_6_M1_7_PACE);
		TextView tv2Title = (TextView) findViewById(R.id.tv_activtychart_2_title);
		tv2Title.setText(R.string.STRING_M1_6_SPM);
		TextView tv3Title = (TextView) findViewById(R.id.tv_activtychart_3_title);
		tv3Title.setText(R.string.STRING_M1_6_SPEED);
		TextView tv4Title = (TextView) findViewById(R.id.tv_activtychart_4_title);
		tv4Title.setText(R.string.STRING_M1_6_ELEV);
		TextView tv5Title = (TextView) findViewById(R.id.tv_activtychart_5_title);
		if (yMins[4] == 0f && yRanges[4] == 0f) {
			chart5.setVisibility(View.GONE);
		} else {
			chart5.setVisibility(View.VISIBLE);
			tv5Title.setText(R.string.STRING_M1_6_HR);
		}
	}

	/**
	 * Step cadence in chart 1, with heart rate in chart 2 only when its bounds are nonzero; the
	 * GONE call on chart 2 is undone below in that case.
	 */
	private void showStepLayout()
	{
		applyChartStyle(chart1, buildLineData(Metric.stepCadence), Metric.stepCadence);
		applyChartStyle(chart2, buildLineData(Metric.heartRate), Metric.heartRate);
		chart2.setVisibility(View.GONE);
		chart3.setVisibility(View.GONE);
		chart4.setVisibility(View.GONE);
		chart5.setVisibility(View.GONE);

		TextView tv1Title = (TextView) findViewById(R.id.tv_activtychart_1_title);
		tv1Title.setText(R.string.STRING_M1_6_SPM);
		TextView tv2Title = (TextView) findViewById(R.id.tv_activtychart_2_title);
		if (yMins[4] == 0f && yRanges[4] == 0f) {
			chart2.setVisibility(View.GONE);
		} else {
			chart2.setVisibility(View.VISIBLE);
			tv2Title.setText(R.string.STRING_M1_6_HR);
		}
	}

	/**
	 * Same as the step layout but with bike cadence in chart 1.
	 */
	private void showCyclingLayout()
	{
		applyChartStyle(chart1, buildLineData(Metric.bikeCadence), Metric.bikeCadence);
		applyChartStyle(chart2, buildLineData(Metric.heartRate), Metric.heartRate);
		chart2.setVisibility(View.GONE);
		chart3.setVisibility(View.GONE);
		chart4.setVisibility(View.GONE);
		chart5.setVisibility(View.GONE);

		TextView tv1Title = (TextView) findViewById(R.id.tv_activtychart_1_title);
		tv1Title.setText(R.string.STRING_M1_6_CADNS);
		TextView tv2Title = (TextView) findViewById(R.id.tv_activtychart_2_title);
		if (yMins[4] == 0f && yRanges[4] == 0f) {
			chart2.setVisibility(View.GONE);
		} else {
			chart2.setVisibility(View.VISIBLE);
			tv2Title.setText(R.string.STRING_M1_6_HR);
		}
	}

	/**
	 * Default layout with pace, speed, elevation and heart rate; the no-data label sits with chart
	 * 3 and chart 5 is removed.
	 */
	private void showPaceLayout()
	{
		applyChartStyle(chart1, buildLineData(Metric.pace), Metric.pace);
		applyChartStyle(chart2, buildLineData(Metric.speed), Metric.speed);
		applyChartStyle(chart3, buildLineData(Metric.elevation), Metric.elevation);
		if (!hasData) {
			TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_3);
			noData.setVisibility(View.VISIBLE);
		} else {
			TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_3);
			noData.setVisibility(View.INVISIBLE);
		}
		applyChartStyle(chart4, buildLineData(Metric.heartRate), Metric.heartRate);
		chart5.setVisibility(View.GONE);

		TextView tv1Title = (TextView) findViewById(R.id.tv_activtychart_1_title);
		tv1Title.setText(R.string.STRING_M1_2_M1_6_M1_7_PACE);
		TextView tv2Title = (TextView) findViewById(R.id.tv_activtychart_2_title);
		tv2Title.setText(R.string.STRING_M1_6_SPEED);
		TextView tv3Title = (TextView) findViewById(R.id.tv_activtychart_3_title);
		tv3Title.setText(R.string.STRING_M1_6_ELEV);
		TextView tv4Title = (TextView) findViewById(R.id.tv_activtychart_4_title);
		if (yMins[4] == 0f && yRanges[4] == 0f) {
			chart4.setVisibility(View.GONE);
		} else {
			chart4.setVisibility(View.VISIBLE);
			tv4Title.setText(R.string.STRING_M1_6_HR);
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; it behaves like the back key.
	 */
	public void onBackClicked(View v)
	{
		onBackPressed();
	}

	/**
	 * True only for type id 4 from one of two named sources, compared ignoring case; only these
	 * activities read Lap and SubType.
	 */
	private boolean isGoWatchSport()
	{
		return (activity.getTypeId() == 4 && (activity.getSourceName().equalsIgnoreCase("GoWatch820i") || activity.getSourceName().equalsIgnoreCase("GoWatchXPRO")));
	}

	private boolean isStepSport()
	{
		// Matches type ids 1, 5, 6, 7, 8 and 9.
		return activity.getTypeId() == 1 || activity.getTypeId() == 5 || activity.getTypeId() == 6 || activity.getTypeId() == 9 ||
				activity.getTypeId() == 7 || activity.getTypeId() == 8;
	}

	private boolean isIndoorSport()
	{
		return activity.getTypeId() == 9;
	}

	private boolean isCyclingSport()
	{
		return activity.getTypeId() == 11;
	}

	/** What a chart shows. */
	enum Metric {
		/**
		 * Constant order matches the slots of yRanges and yMins, which buildLineData and
		 * applyChartStyle index by literal number, so reordering or adding a constant means
		 * changing those indexes too.
		 */
		pace, stepCadence, speed, elevation, heartRate, bikeCadence
	}

	/** A value picked on a chart is passed on to the other charts and the readouts. */
	static class ChartSelectListener implements com.github.mikephil.charting.c.a_2 {
		/**
		 * Held so the listener can call onValueSelected, which is private but reachable from this
		 * nested class.
		 */
		private final ActivityChartActivity activity;
		/**
		 * Chart number from 1 to 5, passed to onValueSelected as its index.
		 */
		private final int chart;

		ChartSelectListener(ActivityChartActivity activity, int chart) {
			this.activity = activity;
			this.chart = chart;
		}

		@Override
		public void a(com.github.mikephil.charting.a.m entry, int dataSetIndex) {
			// entry.f() is passed on as valueIndex, which onValueSelected uses to index samples;
			// dataSetIndex is not passed on.
			activity.onValueSelected(chart, entry.f());
		}
	}

	/**
	 * The five subclasses differ only in the fixed chart number, 1 to 5, matching chart1 to chart5
	 * as wired in onCreate.
	 */
	static final class FirstChartSelectListener extends ChartSelectListener {
		FirstChartSelectListener(ActivityChartActivity activity) {
			super(activity, 1);
		}
	}

	static final class SecondChartSelectListener extends ChartSelectListener {
		SecondChartSelectListener(ActivityChartActivity activity) {
			super(activity, 2);
		}
	}

	static final class ThirdChartSelectListener extends ChartSelectListener {
		ThirdChartSelectListener(ActivityChartActivity activity) {
			super(activity, 3);
		}
	}

	static final class FourthChartSelectListener extends ChartSelectListener {
		FourthChartSelectListener(ActivityChartActivity activity) {
			super(activity, 4);
		}
	}

	static final class FifthChartSelectListener extends ChartSelectListener {
		FifthChartSelectListener(ActivityChartActivity activity) {
			super(activity, 5);
		}
	}
}
