/*
 * Shows one day's steps, calories, weight and mood, read from the local ActivityRepository store,
 * with a steps, calories or weight detail panel placed into two containers. currentDate picks the
 * day. The yesterday and tomorrow handlers, and horizontal swipes caught in dispatchTouchEvent,
 * move it by one day and call refreshView. refreshView rebuilds the display strings and skips the
 * redraw when nothing visible has changed. onResume redraws and renews an account token, and the
 * token callback posts to a main-looper handler that calls refreshView again. onCreate must run
 * first because it binds every view and fixes todayEpochSeconds and the swipe threshold.
 */
package com.melridor.run.general.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.DialogInterface;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.run.general.util.UnitFactors;
import com.melridor.health.MoodRecord;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.WeightRecord;
import com.melridor.run.general.model.DailySummary;
import com.melridor.run.general.ui.model.ActivitySummary;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MyDailyActivity extends Activity {
	/**
	 * Static, so it is shared by every instance; onCreate sets it to a tenth of the screen width
	 * in pixels, e.g. 1080 px gives 108, and it stays 0 before that.
	 */
	private static int swipeThreshold = 0;;
	private TextView caloriesTotalView;
	private TextView caloriesRunView;
	private TextView caloriesWalkView;
	private TextView caloriesOtherView;
	private TextView caloriesSumView;
	private TextView weightValueView;
	private TextView weightUnitView;
	private TextView bmiView;
	private Date currentDate;
	/**
	 * Start of the local day when onCreate ran, in seconds. It is set only there, so the today,
	 * yesterday and day-before labels and the forward limit keep that day for the life of the
	 * activity.
	 */
	private Long todayEpochSeconds;
	/**
	 * The point last used to trigger a token renewal; refreshView renews again once the selected
	 * moment is a week or more before it.
	 */
	Long lastLoadedEpochSeconds;
	private BarChart stepsChart;
	private LineChart weightChart;
	private ProgressBar stepsProgress;
	private ProgressBar caloriesRunProgress;
	private ProgressBar caloriesWalkProgress;
	private ProgressBar caloriesOtherProgress;

	private LinearLayout contentLayout;
	private String[] moodNames;
	private TextView dateView;
	private ImageView nextDateArrow;
	private ImageView moodImage;
	private TextView moodCommentView;
	private TextView moodDescriptionView;
	private TextView bottomStepsView;
	private TextView bottomCaloriesView;
	private TextView bottomWeightView;
	private TextView bottomWeightUnitView;

	private RelativeLayout upperContainer;
	private RelativeLayout middleContainer;

	private View stepsUpperView;
	private View stepsMiddleView;
	private View caloriesUpperView;
	private View caloriesMiddleView;
	private View weightUpperView;
	private View weightMiddleView;
	private LinearLayout stepsTab;
	private LinearLayout caloriesTab;
	private LinearLayout weightTab;

	private TextView stepsCountView;
	private TextView stepsDistanceView;
	private TextView stepsDistanceUnitView;
	private TextView stepsGoalView;
	private ImageView stepsGoalImage;

	private final long ONE_DAY_SECONDS = 86400L;
	private final long TWO_DAY_SECONDS = 172800L;
	private final long ONE_WEEK_SECONDS = 604800L;
	private final long TWO_WEEK_SECONDS = 1209600L;
	/**
	 * selectedMetric is the tab the user chose and shownMetric the tab last drawn; refreshView
	 * compares them so a tab switch forces a redraw even when all the numbers are equal.
	 */
	private DailyMetric selectedMetric;
	private DailyMetric shownMetric;
	/**
	 * Written by buildWeightChartData and read by setupWeightChart, so the data must be built
	 * before the chart is set up, as the call in refreshView does by passing it as an argument.
	 */
	private float weightChartMax;
	private float weightChartMin;
	/**
	 * Both arrays are indexed by the position at which the day's mood text matched the string_mood
	 * resource array, so their five entries must stay in the same order as that array.
	 */
	private final int moodTextIds[];
	private final int moodImageIds[];
	/**
	 * -1 means no touch is being tracked; dispatchTouchEvent sets it on ACTION_DOWN and resets it
	 * on a plain ACTION_UP.
	 */
	private float touchStartX;
	private boolean isSwiping;
	private AccountManagerCallback<Bundle> authCallback;
	Handler refreshHandler;

	/**
	 * The callback and the handler each keep a reference to this activity so they can reach
	 * refreshView.
	 */
	public MyDailyActivity() {
		selectedMetric = DailyMetric.steps;
		shownMetric = selectedMetric;
		weightChartMax = 0.0F;
		weightChartMin = 0.0F;
		moodTextIds = (new int[] { R.string.STRING_M1_14_MOOD_1, R.string.STRING_M1_14_MOOD_2,
				R.string.STRING_M1_14_MOOD_3, R.string.STRING_M1_14_MOOD_4, R.string.STRING_M1_14_MOOD_5 });
		moodImageIds = (new int[] { R.drawable.ic_mood_s_5, R.drawable.ic_mood_s_4, R.drawable.ic_mood_s_3,
				R.drawable.ic_mood_s_2, R.drawable.ic_mood_s_1 });
		touchStartX = -1F;
		isSwiping = false;
		authCallback = new AuthTokenCallback(this);
		refreshHandler = new RefreshHandler(this);
	}

	/**
	 * A swipe counts only if at least one ACTION_MOVE arrived and the release lies more than
	 * swipeThreshold pixels from the press. With a threshold of 108, a press at x 500 and release
	 * at 650 is 150 px to the right, so the previous day is shown. A release at 450 is 50 px away,
	 * so the event is dispatched as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isSwiping = false;
			touchStartX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			if ((!isSwiping || Math.abs(ev.getX() - touchStartX) <= swipeThreshold)) {
				isSwiping = false;
				touchStartX = -1F;
				break;
			}

			// A horizontal swipe switches the day and is not passed on
			if (ev.getX() > touchStartX) {
				// Dragging right goes back a day and dragging left goes forward; in both cases the
				// UP event is not passed to super, so the views under the finger never see it.
				onYesterdayClicked(null);
				return result;
			} else {
				onTomorrowClicked(null);
				return result;
			}
		case MotionEvent.ACTION_MOVE:
			if (!isSwiping) {
				isSwiping = true;
			}
			break;
		default:
			break;
		}
		// Presses, moves, short taps and other actions all reach the normal view dispatch.
		result |= super.dispatchTouchEvent(ev);

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: on a 720 px wide screen the horizontal distance must exceed 72 px before a
		// release counts as a swipe.
		swipeThreshold = (int) ((float) dm.widthPixels / 10F);
		moodNames = getResources().getStringArray(R.array.string_mood);
		// Stored in seconds at the start of the local day, so it compares exactly with other day
		// starts computed through getDayStart.
		todayEpochSeconds = ActivityRepository.getDayStart(new Date()).getTime() / 1000L;
		currentDate = new Date();
		// Starts the renewal reference at the moment the activity opens, so the first
		// navigation-driven renewal happens a week back from now.
		lastLoadedEpochSeconds = Long.valueOf(currentDate.getTime() / 1000L);
		setContentView(R.layout.activity_mydaily);
		contentLayout = findViewById(R.id.ll_mydaily);
		dateView = findViewById(R.id.tv_mydaily_date);
		nextDateArrow = findViewById(R.id.img_mydaily_date_after);
		moodImage = findViewById(R.id.img_mydaily_mood);
		moodCommentView = findViewById(R.id.tv_mydaily_mood_user_comment);
		moodDescriptionView = findViewById(R.id.tv_mydaily_mood_type_description);
		bottomStepsView = findViewById(R.id.tv_my_daily_buttom_step);
		bottomCaloriesView = findViewById(R.id.tv_my_daily_buttom_calories);
		bottomWeightView = findViewById(R.id.tv_my_daily_buttom_weight);
		bottomWeightUnitView = findViewById(R.id.tv_my_daily_buttom_weight_unit);
		upperContainer = findViewById(R.id.rl_mydaily_upperview);
		middleContainer = findViewById(R.id.rl_mydaily_middleview);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each panel is inflated once with no parent, and its child views are looked up once
		// below. refreshView reattaches these same instances, so every later update writes into
		// these fields.
		stepsUpperView = inflater.inflate(R.layout.item_mydaily_steps_upper, null);
		stepsMiddleView = inflater.inflate(R.layout.item_mydaily_steps_middle, null);
		caloriesUpperView = inflater.inflate(R.layout.item_mydaily_calories_upper, null);
		caloriesMiddleView = inflater.inflate(R.layout.item_mydaily_calories_middle, null);
		weightUpperView = inflater.inflate(R.layout.item_mydaily_weight_upper, null);
		weightMiddleView = inflater.inflate(R.layout.item_mydaily_weight_middle, null);
		stepsTab = findViewById(R.id.ll_mydaily_steps);
		caloriesTab = findViewById(R.id.ll_mydaily_calories);
		weightTab = findViewById(R.id.ll_mydaily_weight);
		stepsProgress = stepsUpperView.findViewById(R.id.progressbar_mydaily_itemsteps);
		stepsCountView = stepsUpperView.findViewById(R.id.tv_mydaily_itemsteps_value);
		stepsDistanceView = stepsUpperView.findViewById(R.id.tv_mydaily_itemsteps_distance_value);
		stepsDistanceUnitView = stepsUpperView.findViewById(R.id.tv_mydaily_itemsteps_distance_unit);
		stepsGoalView = stepsUpperView.findViewById(R.id.tv_mydaily_itemsteps_goal_value);
		stepsGoalImage = stepsUpperView.findViewById(R.id.img_mydaily_itemsteps_goal);
		stepsChart = stepsMiddleView.findViewById(R.id.barchar_mydaily_steps);
		caloriesRunProgress = caloriesUpperView.findViewById(R.id.progressbar_mydaily_itemcalories_run);
		caloriesWalkProgress = caloriesUpperView.findViewById(R.id.progressbar_mydaily_itemcalories_walk);
		caloriesOtherProgress = caloriesUpperView.findViewById(R.id.progressbar_mydaily_itemcalories_other);
		caloriesTotalView = caloriesUpperView.findViewById(R.id.tv_mydaily_itemcalories_total_calories);
		caloriesRunView = caloriesMiddleView.findViewById(R.id.tv_mydaily_calories_run);
		caloriesWalkView = caloriesMiddleView.findViewById(R.id.tv_mydaily_calories_walk);
		caloriesOtherView = caloriesMiddleView.findViewById(R.id.tv_mydaily_calories_other);
		caloriesSumView = caloriesMiddleView.findViewById(R.id.tv_mydaily_calories_total);
		weightChart = weightUpperView.findViewById(R.id.barchar_mydaily_weight);
		weightValueView = weightMiddleView.findViewById(R.id.tv_mydaily_weight);
		weightUnitView = weightMiddleView.findViewById(R.id.tv_mydaily_weight_unit);
		bmiView = weightMiddleView.findViewById(R.id.tv_mydaily_bmi);
		selectedMetric = DailyMetric.steps;
		// The sync hint shows while isNeedShowed is true (default true) and more than 86,400,000
		// ms (one day) have passed since OK was last pressed. The stored time defaults to 0, so
		// the first launch always shows it.
		SharedPreferences mPref = getSharedPreferences("CheckShowStepGuide", Context.MODE_MULTI_PROCESS);
		boolean isNeedShowed = mPref.getBoolean("isNeedShowed", true);
		if (isNeedShowed) {
			SharedPreferences sPref = getSharedPreferences("CheckShowStepGuide",
					Context.MODE_MULTI_PROCESS);
			Long gudieShownTime = sPref.getLong("CheckShowStepGuideTime", 0L);
			Date d = new Date();
			Long currentTime = Long.valueOf(d.getTime());
			// Example: OK pressed at 10:00, activity reopened at 09:00 the next day is 23 hours
			// later, so the dialog stays hidden; reopened at 10:01, it shows.
			if (currentTime - gudieShownTime > 86400000L) {
				(new android.app.AlertDialog.Builder(this))
						.setMessage(R.string.STRING_M1_10_MSG_SYNC)
						.setCancelable(false)
						.setNegativeButton(
								R.string.STRING_M1_10_MSG_SYNC_NOT_AGAIN,
								new NotAgainClickListener(this))
						.setPositiveButton(R.string.STRING_M1_10_MSG_SYNC_OK,
								new SyncOkClickListener(this)).show();
			}
		}
	}

	/**
	 * The redraw runs before the token request; when the token callback fires, its second
	 * refreshView usually returns early because the displayed values already match.
	 */
	@Override
	protected void onResume() {
		refreshView();
		refreshAuthToken();
		super.onResume();
	}

	/**
	 * Adds the selected day's step records into 24 buckets by the local hour of each record's
	 * start time, so a record crossing an hour counts wholly in its start hour. Example: 300 steps
	 * starting 08:10 and 200 starting 08:50 make bucket 8 hold 500.
	 */
	private com.github.mikephil.charting.a.a_2 buildHourlyStepsData() {
		Date startDate = ActivityRepository.getDayStart(new Date(currentDate.getTime()));
		Date endDate = ActivityRepository.getDayEnd(new Date(currentDate.getTime()));
		List<StepRecord3> data = ActivityRepository.DeviceStore.getStepRecords(
				startDate.getTime(), endDate.getTime());
		int hourlySteps[] = new int[24];
		for (Iterator<StepRecord3> iterator = data.iterator(); iterator.hasNext();) {
			StepRecord3 record = iterator.next();
			hourlySteps[record.getStartTime().getHours()] += record.getSteps();
		}
		// Labels "0" to "23", one per hour, whether or not that hour has steps.
		ArrayList<String> xVals = new ArrayList<>();
		for (int i = 0; i < hourlySteps.length; i++) {
			xVals.add(String.format("%d", Integer.valueOf(i)));
		}

		// One entry per hour, zeros included, each built from the bucket value and its hour index.
		ArrayList<com.github.mikephil.charting.a.c> yVals = new ArrayList<>();
		for (int i = 0; i < hourlySteps.length; i++) {
			yVals.add(new com.github.mikephil.charting.a.c(hourlySteps[i], i));
		}

		com.github.mikephil.charting.a.b_2 dataSet = new com.github.mikephil.charting.a.b_2(yVals, "");
		dataSet.a(new int[] { Color.parseColor("#d94227"), Color.parseColor("#f27820") });
		dataSet.a(60F);
		dataSet.a(0);
		return new com.github.mikephil.charting.a.a_2(xVals, dataSet);
	}

	/**
	 * Returns without touching the chart when the chart is null or either of the two calls on data
	 * returns 0. Otherwise it installs the data, turns off highlighting and zoom gestures, hides
	 * the legend and value labels, puts x labels at the bottom and starts the y axis at zero
	 * before invalidating.
	 */
	void setupStepsChart(BarChart barChart, com.github.mikephil.charting.a.a_2 data) {
		if (barChart == null || data.c() == 0 || data.l() == 0) {
			return;
		} else {
			barChart.setData(data);
			barChart.setHighlightEnabled(false);
			barChart.setDrawVerticalGrid(false);
			barChart.setDrawGridBackground(false);
			barChart.setDescription("");
			barChart.setTouchEnabled(true);
			barChart.setDragScaleEnabled(false);
			barChart.setDoubleTapToZoomEnabled(false);
			barChart.setBackgroundColor(0xffffffff);
			barChart.setDrawLegend(false);
			barChart.setDrawXLabels(true);
			barChart.getXLabels().a(com.github.mikephil.charting.utils.l.BOTTOM);
			barChart.setDrawYLabels(true);
			barChart.setDrawYValues(false);
			barChart.setDrawBorder(true);
			barChart.setStartAtZero(true);
			barChart.invalidate();
			barChart.a(700);
			return;
		}
	}

	/**
	 * Builds a line of one weight per day over a window that starts seven days before the selected
	 * day. The window ends today when the selected day is within a week of today, and otherwise
	 * seven days after it. todayIndex is the window's last day. Selected today gives index 7,
	 * selected three days ago gives 10, and selected a month ago gives 14. That is why the array
	 * has 15 slots.
	 */
	private com.github.mikephil.charting.a.n buildWeightChartData() {
		Date startDate = ActivityRepository.getDayStart(new Date(currentDate.getTime()));
		long selectedDateEpochSeconds = startDate.getTime() / 1000L;
		Long startTimestamp = Long.valueOf(0L);
		Long endTimestamp = Long.valueOf(0L);
		// Both values are day starts in seconds, so the difference is a whole number of days under
		// local day boundaries; exactly seven days still ends the window today.
		if (todayEpochSeconds - selectedDateEpochSeconds <= 604800L) {
			endTimestamp = Long.valueOf(todayEpochSeconds * 1000L);
		} else {
			endTimestamp = Long.valueOf((selectedDateEpochSeconds + 604800L) * 1000L);
		}
		startTimestamp = selectedDateEpochSeconds - 604800L != 0L ?
				Long.valueOf((selectedDateEpochSeconds - 604800L) * 1000L) : Long.valueOf(0L);
		Date startOfDay = new Date(startTimestamp.longValue());
		startDate = ActivityRepository.getDayStart(startDate);
		// The window runs to the end of its last day so that day's readings are included.
		Date endOfDay = ActivityRepository.getDayEnd(
				new Date(endTimestamp.longValue()));
		List<WeightRecord> records = ActivityRepository.DeviceStore.getWeightRecords(startOfDay.getTime(),
				endOfDay.getTime());
		// With no readings in the window, one record is added with the current time and the weight
		// from ActivityRepository.UnitSettings, so the chart still has a value to place.
		if (records.size() == 0) {
			WeightRecord defaultRecord = new WeightRecord();
			defaultRecord.setTimestamp(new Date());
			defaultRecord.setWeight(ActivityRepository.UnitSettings.getWeight());
			records.add(defaultRecord);
		}
		// A slot of 0 means no reading for that day.
		float data[] = new float[15];
		int todayIndex = (int) ((endTimestamp - startTimestamp) / 86400000L);
		for (Iterator<WeightRecord> iterator = records.iterator(); iterator.hasNext();) {
			WeightRecord item = (WeightRecord) iterator.next();
			// Day offset from the window start, clamped into 0 to 14. When several records fall on
			// the same day, the one that comes later in the list overwrites the others.
			int index = (int) ((item.getTimestampForCompare() - startTimestamp) / 86400000L);
			if (index > data.length - 1) {
				index = data.length - 1;
			}
			if (index < 0) {
				index = 0;
			}
			data[index] = item.getWeight();
		}

		// Slot 0 is always filled so the line has a starting point and the min and max below are
		// seeded from it.
		if (data[0] == 0.0F) {
			data[0] = ActivityRepository.UnitSettings.getWeight();
		}
		if (data[todayIndex] == 0.0F) {
			// Carry the most recent earlier weight forward, index 0 excluded
			for (int j = todayIndex; j != 0; j--) {
				if (data[j] != 0.0F) {
					data[todayIndex] = data[j];
					break;
				}
			}
			// Used when no day after index 0 up to todayIndex has a reading.
			if (data[todayIndex] == 0.0F) {
				data[todayIndex] = ActivityRepository.UnitSettings.getWeight();
			}
		}
		ArrayList<String> xVals = new ArrayList<>();
		for (int i = 0; i < data.length; i++) {
			xVals.add(String.format("%d", Integer.valueOf(i)));
		}

		// Only filled slots from 0 to todayIndex become points, so days without readings are
		// skipped and the line joins the known days; slots after todayIndex are ignored.
		ArrayList<com.github.mikephil.charting.a.m> yVals = new ArrayList<>();
		weightChartMax = 0.0F;
		weightChartMin = 0.0F;
		for (int i = 0; i <= todayIndex; i++) {
			float weight = data[i];
			if (weight != 0.0F) {
				yVals.add(new com.github.mikephil.charting.a.m(weight, i));
				if (i == 0) {
					weightChartMin = weight;
					weightChartMax = weight;
				} else {
					if (weight > weightChartMax) {
						weightChartMax = weight;
					}
					if (weight < weightChartMin) {
						weightChartMin = weight;
					}
				}
			}
		}
		// The y range is padded 10 above and 13 below the readings; readings from 70 to 72 give a
		// range of 57 to 82.
		weightChartMax = weightChartMax + 10F;
		weightChartMin = weightChartMin - 13F;
		com.github.mikephil.charting.a.o dataSet = new com.github.mikephil.charting.a.o(yVals, "");
		dataSet.e(Color.rgb(191, 231, 235));
		dataSet.b(2.0F);
		dataSet.a(false);
		dataSet.a(3F);
		dataSet.g(Color.parseColor("#20bec6"));
		dataSet.b(0xffff0000);
		ArrayList<com.github.mikephil.charting.a.o> dataSets = new ArrayList<>();
		dataSets.add(dataSet);
		return new com.github.mikephil.charting.a.n(xVals, dataSets);
	}

	/**
	 * Same guard as setupStepsChart. The y range is fixed to the padded min and max, so the result
	 * of buildWeightChartData must be computed before this call.
	 */
	void setupWeightChart(LineChart lineChart, com.github.mikephil.charting.a.n lineData) {
		if (lineChart == null || lineData.c() == 0 || lineData.l() == 0) {
			return;
		} else {
			lineChart.setData(lineData);
			lineChart.setDrawVerticalGrid(false);
			lineChart.setGridColor(Color.parseColor("#33fc9f17"));
			lineChart.setDrawGridBackground(false);
			lineChart.setDescription("");
			lineChart.setTouchEnabled(true);
			lineChart.setDragScaleEnabled(false);
			lineChart.setDoubleTapToZoomEnabled(false);
			lineChart.setBackgroundColor(0xffffffff);
			lineChart.setDrawLegend(false);
			lineChart.setDrawXLabels(false);
			lineChart.getXLabels().a(com.github.mikephil.charting.utils.l.BOTTOM);
			lineChart.setDrawYLabels(true);
			lineChart.setDrawYValues(false);
			lineChart.setDrawBorder(true);
			lineChart.a(new com.github.mikephil.charting.utils.b_2(7, 0));
			lineChart.setYRange(weightChartMin, weightChartMax, false);
			lineChart.invalidate();
			return;
		}
	}

	final void refreshView() {
		long epochSeconds = currentDate.getTime() / 1000L;
		// Every day step moves currentDate by exactly 86,400,000 ms, so seven steps back from the
		// reference meet this test exactly and trigger a renewal; the reference then moves to the
		// new point.
		if (epochSeconds <= lastLoadedEpochSeconds - 604800L) {
			lastLoadedEpochSeconds = epochSeconds;
			refreshAuthToken();
		}
		long selectedDateEpochSeconds = ActivityRepository.getDayStart(
				new Date(1000L * epochSeconds)).getTime() / 1000L;
		String dateText;
		// Labels are relative to todayEpochSeconds: equal is today, one day earlier is yesterday,
		// two days earlier is the day before yesterday, and anything else is the formatted date.
		if (selectedDateEpochSeconds == todayEpochSeconds) {
			dateText = getString(R.string.STRING_M1_10_TODAY);
		} else if (86400L + selectedDateEpochSeconds == todayEpochSeconds) {
			dateText = getString(R.string.STRING_M1_10_YESTERDAY);
		} else if (selectedDateEpochSeconds + 172800L == todayEpochSeconds) {
			dateText = getString(R.string.STRING_M1_10_DAY_BEFORE_YESTERDAY);
		} else {
			dateText = ActivityRepository.formatDate(currentDate);
		}
		// The arrow image changes once the selected moment is past today's start, which is the
		// same point at which onTomorrowClicked stops advancing.
		if (epochSeconds > todayEpochSeconds) {
			nextDateArrow.setImageResource(R.drawable.btn_daily_arrow_rg);
		} else {
			nextDateArrow.setImageResource(R.drawable.btn_daily_arrow_r);
		}
		Date startDate = ActivityRepository.getDayStart(
				new Date(1000L * epochSeconds));
		Date endDate = ActivityRepository.getDayEnd(
				new Date(1000L * epochSeconds));
		// Step count, distance and calories are summed from the day's step records; those calories
		// are later added into the walk total.
		int stepCount = 0;
		int distance = 0;
		int runningCalories = 0;
		List<StepRecord3> data = ActivityRepository.DeviceStore.getStepRecords(
				startDate.getTime(), endDate.getTime());
		for (Iterator<StepRecord3> iterator = data.iterator(); iterator
				.hasNext();) {
			StepRecord3 item = (StepRecord3) iterator.next();
			stepCount += item.getSteps();
			distance += item.getDistance();
			runningCalories += item.getCalories();
		}

		// Only the first summary of the day is used; with none, a new DailySummary supplies the
		// breakdown values.
		List<DailySummary> summaries = ActivityRepository.DeviceStore.getDailySummaries(startDate.getTime(),
				endDate.getTime());
		summaries.size();
		DailySummary dailySummary = new DailySummary();
		if (summaries.size() >= 1) {
			dailySummary = summaries.get(0);
		}
		// Walk is walk plus walk-extra plus the step-record calories, run is the run part alone,
		// and other adds four parts. Example: walk 120, extra 30 and step calories 50 give 200.
		int walkCalories = 0 + dailySummary.getBreakdown().getWalk().getValue() + dailySummary
				.getBreakdown().getWalkExtra().getValue()
				+ runningCalories;
		int runCalories = 0 + dailySummary.getBreakdown().getRun().getValue();
		int otherCalories = 0 + dailySummary.getBreakdown().getOtherThird().getValue() + dailySummary
				.getBreakdown().getOtherSecond().getValue() + dailySummary
				.getBreakdown().getOtherFourth().getValue() + dailySummary
				.getBreakdown().getOther().getValue();
		int totalCalories = runCalories + walkCalories + otherCalories;
		Date timeStamp = new Date(epochSeconds * 1000L);
		// Uses the weight record found for the selected moment, or the UnitSettings weight when
		// there is none; this value is in the stored unit and is also used for BMI.
		WeightRecord latestWeight = ActivityRepository.DeviceStore.getWeightRecord(timeStamp);
		float weightKg;
		if (latestWeight == null) {
			weightKg = ActivityRepository.UnitSettings.getWeight();
		} else {
			weightKg = latestWeight.getWeight();
		}
		// The mood text is matched case-insensitively against the string_mood array; its position
		// picks the text and the image. No record, empty text or no match leaves -1, which shows
		// the hint text and the grey mood image.
		MoodRecord mood = ActivityRepository.DeviceStore.getMoodRecord(timeStamp);
		int moodIndex = -1;
		if (mood != null) {
			String moodDescription = mood.getMood();
			if (moodDescription.length() != 0) {
				int i = 0;
				do {
					if (i >= moodNames.length) {
						break;
					}
					if (moodDescription.equalsIgnoreCase(moodNames[i])) {
						moodIndex = i;
						break;
					}
					i++;
				} while (true);
			}
		}
		String stepsText = String.valueOf(stepCount);
		String caloriesText = String.valueOf(totalCalories);
		String weightText;
		// Unit 0 shows the stored weight as is; any other unit converts it with
		// UnitFactors.weight. Both are shown with one decimal.
		if (ActivityRepository.UnitSettings.getUnit() == 0) {
			weightText = String.format("%.01f", weightKg);
		} else {
			weightText =
					String.format("%.01f", ActivityRepository.convertUnit(weightKg, UnitFactors.weight));
		}

		String moodComment;
		if (moodIndex != -1) {
			moodComment = mood.getComment();
		} else {
			moodComment = "";
		}
		String moodDescriptionText;
		if (moodIndex != -1) {
			moodDescriptionText = getString(moodTextIds[moodIndex]);
		} else {
			moodDescriptionText = getString(R.string.STRING_M1_14_HINT);
		}
		// Redrawing is skipped when the date, steps, calories, weight and both mood texts equal
		// what is on screen and the tab is unchanged. This stops the repeated refresh from
		// restarting the animations. A change only inside a panel, such as distance or the hourly
		// bars, does not force a redraw on its own.
		if (dateText.equalsIgnoreCase(dateView.getText().toString())
				&& stepsText.equalsIgnoreCase(bottomStepsView.getText().toString())
				&& caloriesText.equalsIgnoreCase(bottomCaloriesView.getText().toString())
				&& weightText.equalsIgnoreCase(bottomWeightView.getText().toString())
				&& shownMetric == selectedMetric
				&& moodComment.equalsIgnoreCase(moodCommentView.getText().toString())
				&& moodDescriptionText.equalsIgnoreCase(moodDescriptionView.getText().toString())) {
			return;
		}
		shownMetric = selectedMetric;
		dateView.setText(dateText);
		// The panel views are single instances, so they must be detached before being added again;
		// addView throws for a view that already has a parent. All three tabs are reset so only
		// the selected one is marked.
		upperContainer.removeAllViews();
		middleContainer.removeAllViews();
		stepsTab.setBackgroundResource(R.drawable.drawale_mydaily_button_unclicked);
		caloriesTab.setBackgroundResource(R.drawable.drawale_mydaily_button_unclicked);
		weightTab.setBackgroundResource(R.drawable.drawale_mydaily_button_unclicked);
		int image;
		if (moodIndex != -1) {
			image = moodImageIds[moodIndex];
		} else {
			image = R.drawable.ic_mood_s_3_g;
		}
		moodImage.setImageResource(image);
		moodCommentView.setText(moodComment);
		moodDescriptionView.setText(moodDescriptionText);
		bottomStepsView.setText(stepsText);
		bottomCaloriesView.setText(caloriesText);
		bottomWeightView.setText(weightText);
		int unitTxt;
		if (ActivityRepository.UnitSettings.getUnit() == 0) {
			unitTxt = R.string.ui_layout_unit_kg;
		} else {
			unitTxt = R.string.ui_layout_unit_lb;
		}
		bottomWeightUnitView.setText(unitTxt);
		switch (selectedMetric) {
		default:
			break;

		case steps:
			upperContainer.addView(stepsUpperView);
			middleContainer.addView(stepsMiddleView);
			stepsTab.setBackgroundResource(R.drawable.drawale_mydaily_button_clicked);
			// A goal of 10,000 is used when no goal record exists for the day's end.
			int stepsGoal = 10000;
			StepRecord2 stepsGoalRecord = ActivityRepository.DeviceStore.getStepGoalAt(endDate);
			if (stepsGoalRecord != null) {
				stepsGoal = stepsGoalRecord.getGoal();
			}
			stepsCountView.setText(String.valueOf(stepCount));
			stepsDistanceView.setText(ActivityRepository.formatDistance((float) distance));
			int distanceUnitTxt;
			if (ActivityRepository.UnitSettings.getUnit() == 0) {
				distanceUnitTxt = R.string.ui_layout_unit_km;
			} else {
				distanceUnitTxt = R.string.ui_layout_unit_mi;
			}
			stepsDistanceUnitView.setText(distanceUnitTxt);
			stepsGoalView.setText(String.valueOf(stepsGoal));
			// Integer percent of the goal: 7,500 of 10,000 gives 75, and 12,000 gives 120, which
			// shows the goal image (0 is VISIBLE, 8 is GONE).
			int percent = stepCount * 100 / stepsGoal;
			if (percent >= 100) {
				stepsGoalImage.setVisibility(0);
			} else {
				stepsGoalImage.setVisibility(8);
			}
			// The bar is reset to 0 and animated over 700 ms, so it grows again on each redraw
			// that reaches this point.
			stepsProgress.setProgress(0);
			ObjectAnimator widthAnimation =
					ObjectAnimator.ofInt(stepsProgress, "progress", new int[]{percent});
			widthAnimation.setDuration(700L);
			widthAnimation.setInterpolator(new DecelerateInterpolator());
			widthAnimation.start();
			setupStepsChart(stepsChart, buildHourlyStepsData());
			break;

		case calories:
			upperContainer.addView(caloriesUpperView);
			middleContainer.addView(caloriesMiddleView);
			caloriesTab.setBackgroundResource(R.drawable.drawale_mydaily_button_clicked);
			caloriesRunProgress.setProgress(0);
			caloriesWalkProgress.setProgress(0);
			caloriesOtherProgress.setProgress(0);
			// Each bar's value is capped at 999, while the text views below show the full numbers.
			ObjectAnimator runWidthAnimation = ObjectAnimator.ofInt(caloriesRunProgress,
					"progress", new int[]{runCalories > 999 ? 999 : runCalories});
			runWidthAnimation.setDuration(700L);
			runWidthAnimation.setInterpolator(new DecelerateInterpolator());
			ObjectAnimator walkWidthAnimation = ObjectAnimator.ofInt(caloriesWalkProgress,
					"progress", new int[]{walkCalories > 999 ? 999 : walkCalories});
			walkWidthAnimation.setDuration(700L);
			walkWidthAnimation.setInterpolator(new DecelerateInterpolator());
			ObjectAnimator otherWidthAnimation = ObjectAnimator.ofInt(caloriesOtherProgress,
					"progress", new int[]{otherCalories > 999 ? 999 : otherCalories});
			otherWidthAnimation.setDuration(700L);
			otherWidthAnimation.setInterpolator(new DecelerateInterpolator());
			runWidthAnimation.start();
			walkWidthAnimation.start();
			otherWidthAnimation.start();
			caloriesTotalView.setText(String.valueOf(totalCalories));
			caloriesRunView.setText(String.valueOf(runCalories));
			caloriesWalkView.setText(String.valueOf(walkCalories));
			caloriesOtherView.setText(String.valueOf(otherCalories));
			caloriesSumView.setText(String.valueOf(totalCalories));
			break;

		case weight:
			upperContainer.addView(weightUpperView);
			middleContainer.addView(weightMiddleView);
			weightTab.setBackgroundResource(R.drawable.drawale_mydaily_button_clicked);
			if (ActivityRepository.UnitSettings.getUnit() == 0) {
				weightValueView.setText(String.format("%.01f", weightKg));
				weightUnitView.setText(R.string.ui_layout_unit_kg);
			} else {
				weightValueView.setText(String.format("%.01f",
						ActivityRepository.convertUnit(weightKg, UnitFactors.weight)));
				weightUnitView.setText(R.string.ui_layout_unit_lb);
			}
			// BMI is kilograms over height in metres squared, with height stored in centimetres.
			// Example: 70 kg and 175 cm give 70 / 3.0625, shown as 22.9.
			float bmi = weightKg / ((ActivityRepository.UnitSettings.getHeight() / 100F)
					* (ActivityRepository.UnitSettings.getHeight() / 100F));
			bmiView.setText(String.format("%.1f", bmi));
			setupWeightChart(weightChart, buildWeightChartData());
			break;
		}
	}

	/**
	 * The tab handlers redraw only when the tab actually changes, so tapping the current tab does
	 * nothing.
	 */
	public void onMyDailyStepsClicked(View view) {
		if (selectedMetric != DailyMetric.steps) {
			selectedMetric = DailyMetric.steps;
			refreshView();
		}
	}

	public void onMyDailyCaloriesClicked(View view) {
		if (selectedMetric != DailyMetric.calories) {
			selectedMetric = DailyMetric.calories;
			refreshView();
		}
	}

	public void onMyDailyWeightClicked(View view) {
		if (selectedMetric != DailyMetric.weight) {
			selectedMetric = DailyMetric.weight;
			refreshView();
		}
	}

	/**
	 * Passes the selected moment in milliseconds as "SelectDate"; when that screen closes,
	 * onResume rereads the mood.
	 */
	public void onMoodClicked(View view) {
		Intent i = new Intent(this, SetMoodActivity.class).putExtra("SelectDate",
				currentDate.getTime());
		startActivity(i);
	}

	public void onBackClicked(View view) {
		onBackPressed();
	}

	/**
	 * Moves back 24 hours, not below time 0.
	 */
	public void onYesterdayClicked(View view) {
		long currentDateSeconds = currentDate.getTime();
		currentDate = new Date(currentDateSeconds - 86400000L >= 0L ?
				currentDateSeconds - 86400000L : 0L);
		refreshView();
	}

	/**
	 * Advances only while the selected moment is not past today's start. From yesterday at 15:00
	 * it moves to today at 15:00, which is past that start, so further presses do nothing.
	 */
	public void onTomorrowClicked(View view) {
		long selectedDateEpochSeconds = currentDate.getTime() / 1000L;
		if (selectedDateEpochSeconds <= todayEpochSeconds) {
			currentDate = new Date(currentDate.getTime() + 86400000L);
			refreshView();
		}
	}

	/**
	 * Drops the cached token for the first account of this type, then asks for a new one without
	 * prompting. The result arrives in authCallback. Nothing is done when no such account
	 * exists.
	 */
	private void refreshAuthToken() {
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.quaravel.wsfms");
		if (accounts.length == 0) {
			return;
		}
		// The cached token is invalidated first because getAuthToken would otherwise return that
		// cached value instead of requesting a new one.
		AccountManager.get(this).invalidateAuthToken(
				"com.quaravel.wsfms", AccountManager.get(this).peekAuthToken(
						accounts[0], ""));
		AccountManager.get(this).getAuthToken(
				accounts[0], "", null, false,
				authCallback, null);
	}

	/**
	 * Reads three fields from the nested object under key, so key must name an object in
	 * jsonObject. A missing field gives 0 for the ints and NaN for the distance.
	 */
	private ActivitySummary parseActivitySummary(JSONObject jsonObject, String key) {
		ActivitySummary summary = new ActivitySummary();
		summary.setTotalActivities(jsonObject.optJSONObject(key).optInt("totalActivities"));
		summary.setTotalDistance(jsonObject.optJSONObject(key).optDouble("totalDistance"));
		summary.setTotalCalories(jsonObject.optJSONObject(key).optInt("totalCalories"));
		return summary;
	}


	/**
	 * The three detail panels; refreshView switches on this value to choose which pair of views
	 * and which tab to show.
	 */
	enum DailyMetric {
		steps, calories, weight
	}

	/** The fresh token is kept for the cloud calls and the page is redrawn from the store. */
	static final class AuthTokenCallback implements AccountManagerCallback<Bundle> {
		private final MyDailyActivity activity;

		AuthTokenCallback(MyDailyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			// If the request fails, the exception is ignored and AppConfig.token keeps its
			// previous value.
			try {
				AppConfig.token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
			} catch (Exception e) {
			}
			// A redraw is requested in both outcomes; it goes through refreshHandler, so it runs
			// as a separate message on the main looper.
			activity.refreshHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Bound to the main looper whatever thread creates it, so refreshView always runs on the UI
	 * thread. Every message, whatever its code, triggers a redraw.
	 */
	static final class RefreshHandler extends Handler {
		private final MyDailyActivity activity;

		RefreshHandler(MyDailyActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.refreshView();
		}
	}

	/** "Don't show again" on the sync hint. */
	static final class NotAgainClickListener implements DialogInterface.OnClickListener {
		private final MyDailyActivity activity;

		NotAgainClickListener(MyDailyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clearing the flag makes onCreate skip the hint entirely from then on; commit writes
			// it synchronously.
			activity.getSharedPreferences("CheckShowStepGuide", Context.MODE_MULTI_PROCESS).edit()
					.putBoolean("isNeedShowed", false).commit();
		}
	}

	/** "OK" on the sync hint: it shows again after a day. */
	static final class SyncOkClickListener implements DialogInterface.OnClickListener {
		private final MyDailyActivity activity;

		SyncOkClickListener(MyDailyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Stores the current time in milliseconds; onCreate shows the hint again only when
			// more than 86,400,000 ms have passed since this time.
			activity.getSharedPreferences("CheckShowStepGuide", Context.MODE_MULTI_PROCESS).edit()
					.putLong("CheckShowStepGuideTime", new Date().getTime()).commit();
		}
	}
}
