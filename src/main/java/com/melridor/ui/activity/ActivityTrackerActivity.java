/*
 * Drives a live workout screen on top of ActivityTrackerService. onCreate binds to the service,
 * and once serviceConnection stores the binder, the start, pause and stop handlers forward to it.
 * The service pushes readings back through trackerListener.publish, which writes them into the
 * text views and redraws the pace bar chart from the binder's pace history. The tracking flag is
 * set on start or restore and cleared on a confirmed stop. It locks the activity type and decides
 * whether stop asks for confirmation. A confirmed stop opens the upload screen and sets
 * finishRequested, so this screen closes the next time it resumes.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.UserProfile;
import com.melridor.run.general.R;
import com.melridor.service.ActivityTrackerService;
import com.melridor.sync.HealthDataRepository;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ActivityTrackerActivity extends Activity {
	private TextView descView;
	private TextView totalTimeView;
	private ImageView gpsImage;
	private TextView avgPaceView;
	private TextView avgPaceUnitView;
	private TextView caloriesView;
	private BarChart paceChart;
	private TextView distanceView;
	private TextView distanceUnitView;
	private TextView currentPaceView;
	private TextView currentPaceUnitView;
	private TextView lowerAvgPaceView;
	private TextView lowerAvgPaceUnitView;
	private TextView avgSpeedView;
	private TextView avgSpeedUnitView;
	private ImageView startButton;
	private ImageView pauseButton;
	private ImageView stopButton;

	private boolean tracking = false;
	private int activityType = 1;
	/**
	 * Loaded from the repository in onCreate; its unit string picks the unit code sent to the
	 * service, 0 for metric and 1 otherwise.
	 */
	private UserProfile settings;

	/**
	 * Request codes matched in onActivityResult; they must stay compile-time constants because
	 * they are used as switch case labels.
	 */
	private final int selectTypeRequest = 9487;
	private final int ttsRequest = 8795;
	/**
	 * Stays null until onServiceConnected runs, because binding is asynchronous; each button
	 * handler checks it before use.
	 */
	private ActivityTrackerService.TrackerBinder trackerBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new HealthDataRepository().getUserProfile(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// onServiceConnected updates the control views, which works because connection callbacks
		// arrive on the main thread after onCreate has returned and the views are found.
		this.bindService(new Intent(this, ActivityTrackerService.class),
				this.serviceConnection, Context.BIND_AUTO_CREATE);

		setContentView(R.layout.activity_activity_tracker);

		descView = (TextView) findViewById(R.id.tv_activitytracker_desc);
		totalTimeView = (TextView) findViewById(R.id.tv_activitytracker_totaltime);
		gpsImage = (ImageView) findViewById(R.id.img_activitytracker_gps);
		avgPaceView = (TextView) findViewById(R.id.tv_activitytracker_upper_avergae_pace);
		avgPaceUnitView = (TextView) findViewById(R.id.tv_activitytracker_upper_avergae_pace_unit);
		caloriesView = (TextView) findViewById(R.id.tv_activitytracker_calories);
		paceChart = (BarChart) findViewById(R.id.barchar_activitytracker_pacehistory);
		distanceView = (TextView) findViewById(R.id.tv_activitytracker_distance);
		distanceUnitView = (TextView) findViewById(R.id.tv_activitytracker_distance_unit);
		currentPaceView = (TextView) findViewById(R.id.tv_activitytracker_currentpace);
		currentPaceUnitView = (TextView) findViewById(R.id.tv_activitytracker_currentpace_unit);
		lowerAvgPaceView = (TextView) findViewById(R.id.tv_activitytracker_downer_avergae_pace);
		lowerAvgPaceUnitView = (TextView) findViewById(R.id.tv_activitytracker_downer_avergae_pace_unit);
		avgSpeedView = (TextView) findViewById(R.id.tv_activitytracker_avergae_speed);
		avgSpeedUnitView = (TextView) findViewById(R.id.tv_activitytracker_avergae_speed_unit);
		startButton = (ImageView) findViewById(R.id.img_activitytracker_btn_start);
		pauseButton = (ImageView) findViewById(R.id.img_activitytracker_btn_pause);
		stopButton = (ImageView) findViewById(R.id.img_activitytracker_btn_stop);

		// Puts every readout into its zero or "--" state and selects running as the type.
		resetUi();

		try {
			// Asks the text-to-speech engine whether voice data is installed; the answer comes
			// back in onActivityResult under ttsRequest, and if the check cannot be launched, only
			// a toast is shown.
			Intent checkIntent = new Intent();
			checkIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
			startActivityForResult(checkIntent, this.ttsRequest);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext() , "unsupported TextToSpeech"  , Toast.LENGTH_SHORT ).show();
		}

	}

	@Override
	protected void onResume() {
		// Set by the stop dialog's OK button; when the upload screen returns here, onBackPressed
		// closes this screen.
		if (finishRequested)
			onBackPressed();
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ttsRequest:
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				Toast.makeText(getApplicationContext(),
						"TextToSpeech missing data (no Google TextToSpeech found",
						Toast.LENGTH_SHORT).show();
			}
			break;
		// The selection screen returns the type under "SelectActivityType"; a missing key falls
		// back to 1, running.
		case selectTypeRequest:
			if (resultCode == Activity.RESULT_OK) {
				Bundle b = data.getExtras();
				setActivityType(b.getInt("SelectActivityType",
						1));
			}
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Any exception from unbinding is ignored, so super.onDestroy still runs.
		try {
			this.unbindService(serviceConnection);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		// The back key goes through onStopClicked, so leaving during a session first pauses and
		// asks for confirmation instead of finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackClicked(null);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// startTracking lets the framework report a long press; the first volume-down press is
			// consumed, and only repeats reach the default volume handling.
			event.startTracking();
			if (event.getRepeatCount() == 0) {
				returnValue = true;
			} else {
				returnValue = super.onKeyDown(keyCode, event);
			}
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Returning false leaves long presses, including the tracked volume-down press, unhandled
		// here.
		return false;
	}

	private void resetUi() {
		// Units for the readouts come from the database member profile, while the service calls
		// use the repository profile in settings.
		UserProfile user = MelridorUtils.getDatabase(this).getMemberProfile();
		descView.setText(MelridorUtils.formatDate(new Date(), "MMM dd,yyyy - a h:mm"));
		totalTimeView.setText(R.string.String_Default_Time);
		gpsImage.setImageResource(R.drawable.gps_0);
		avgPaceView.setText("--");
		avgPaceUnitView.setText(user.getSystemUnit()
				.equalsIgnoreCase("metric") ? R.string.unit_km : R.string.unit_mi);
		caloriesView.setText("0");

		// Sixteen zero values draw an empty chart whose length matches the sixteen colours set in
		// buildChartData.
		final int[] arrayBuffer = new int[16];
		for (int i = 0; i < arrayBuffer.length; i++) {
			arrayBuffer[i] = 0;
		}
		showChart(paceChart, buildChartData(arrayBuffer));

		distanceView.setText("0");
		distanceUnitView.setText(user.getSystemUnit()
				.equalsIgnoreCase("metric") ? R.string.unit_km : R.string.unit_mi);
		currentPaceView.setText("--");
		currentPaceUnitView.setText(user.getSystemUnit()
				.equalsIgnoreCase("metric") ? R.string.unit_km : R.string.unit_mi);
		lowerAvgPaceView.setText("--");
		lowerAvgPaceUnitView.setText(user.getSystemUnit()
				.equalsIgnoreCase("metric") ? R.string.unit_km : R.string.unit_mi);
		avgSpeedView.setText("0");
		avgSpeedUnitView
				.setText(user.getSystemUnit().equalsIgnoreCase("metric") ? R.string.unit_km_hr : R.string.unit_mi_hr);
		startButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
		// btn_stop3 marks the idle state; updateControls switches it to btn_stop.
		stopButton.setImageResource(R.drawable.btn_stop3);
		setActivityType(1);
	}

	private void showChart(BarChart barChart, BarData barData) {
		// For a null chart or empty data it returns early, leaving the chart's earlier content as
		// it was.
		if (barChart == null || barData.getDataSetCount() == 0
				|| barData.getXValCount() == 0)
			return;

		barChart.setData(barData);

		barChart.getXAxis().setDrawGridLines(false);
		barChart.getXAxis().setDrawLabels(false);
		barChart.getXAxis().setDrawAxisLine(false);
		barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

		barChart.getAxisLeft().setDrawGridLines(false);
		barChart.getAxisLeft().setDrawLabels(false);
		barChart.getAxisLeft().setDrawAxisLine(false);

		barChart.getAxisRight().setDrawGridLines(false);
		barChart.getAxisRight().setDrawLabels(false);
		barChart.getAxisRight().setDrawAxisLine(false);

		barChart.setDrawGridBackground(false);

		barChart.setDescription("");

		// The chart is display-only: touch and double-tap zoom are both off.
		barChart.setTouchEnabled(false);

		barChart.setDoubleTapToZoomEnabled(false);

		barChart.setBackgroundColor(Color.parseColor("#1b1b1b"));
		barChart.getLegend().setEnabled(false);
		barChart.invalidate();
	}

	/**
	 * Builds one bar per input value, each with a blank x label.
	 */
	private BarData buildChartData(int[] chartData) {
		ArrayList<String> barChartXVals = new ArrayList<String>();
		ArrayList<BarEntry> barChartYVals = new ArrayList<BarEntry>();

		// values are plotted in reverse order
		int maxVal = 1;
		for (int i = 0; i < chartData.length; i++) {
			barChartXVals.add("");
			// The input is reversed: with sixteen values, chartData[15] becomes bar 0 and
			// chartData[0] becomes the last bar, the one given the distinct colour.
			int stepValue = chartData[chartData.length - i - 1];
			if(stepValue > maxVal)
				maxVal = stepValue;
			barChartYVals.add(new BarEntry(stepValue, i));
		}

		BarDataSet barDataSet = new BarDataSet(barChartYVals, "");

		// the last bar is highlighted
		barDataSet.setColors(new int[] { Color.parseColor("#a1ff00"),
				Color.parseColor("#a1ff00"), Color.parseColor("#a1ff00"),
				Color.parseColor("#a1ff00"), Color.parseColor("#a1ff00"),
				Color.parseColor("#a1ff00"), Color.parseColor("#a1ff00"),
				Color.parseColor("#a1ff00"), Color.parseColor("#a1ff00"),
				Color.parseColor("#a1ff00"), Color.parseColor("#a1ff00"),
				Color.parseColor("#a1ff00"), Color.parseColor("#a1ff00"),
				Color.parseColor("#a1ff00"), Color.parseColor("#a1ff00"),
				Color.parseColor("#ffc803"), });
		// Twenty percent of each bar slot is left as a gap.
		barDataSet.setBarSpacePercent(20f);
		barDataSet.setBarShadowColor(Color.TRANSPARENT);

		BarData barData = new BarData(barChartXVals, barDataSet);

		barData.setDrawValues(false);

		return barData;
	}

	/**
	 * Stores the type that start sends to the service and updates the type icon and label to
	 * match.
	 */
	private void setActivityType(int type) {
		activityType = type;
		((ImageView) findViewById(R.id.img_activitytracker_activitytype))
				.setImageResource(activityIconRes(activityType));
		((TextView) findViewById(R.id.tv_activitytracker_activitytype))
				.setText(activityNameRes(activityType));
	}

	/**
	 * Maps a type code to its icon, for example 6 to btn_21 and 11 to btn_indoor_bike; unknown
	 * codes fall back to the running icon.
	 */
	private int activityIconRes(int type) {
		int resId = R.drawable.btn_run;
		switch (type) {
		case 6:
			resId = R.drawable.btn_21;
			break;
		case 5:
			resId = R.drawable.btn_42;
			break;
		case 1:
			resId = R.drawable.btn_run;
			break;
		case 8:
			resId = R.drawable.btn_walk;
			break;
		case 2:
			resId = R.drawable.btn_bike;
			break;
		case 7:
			resId = R.drawable.btn_mountaineer;
			break;
		case 9:
			resId = R.drawable.btn_indoor_run;
			break;
		case 11:
			resId = R.drawable.btn_indoor_bike;
			break;
		case 32:
			resId = R.drawable.health_ic_32;
			break;
		}
		return resId;
	}

	/**
	 * Uses the same type codes as activityIconRes, mapped to labels; unknown codes get the running
	 * label.
	 */
	private int activityNameRes(int type) {
		int resId = R.string.String_Activity_Type_Running;
		switch (type) {
		case 6:
			resId = R.string.String_Activity_Type_Half_Marathlon;
			break;
		case 5:
			resId = R.string.String_Activity_Type_Marathlon;
			break;
		case 1:
			resId = R.string.String_Activity_Type_Running;
			break;
		case 8:
			resId = R.string.String_Activity_Type_Walking;
			break;
		case 2:
			resId = R.string.String_Activity_Type_Cycling;
			break;
		case 7:
			resId = R.string.String_Activity_Type_Hiking;
			break;
		case 9:
			resId = R.string.String_Activity_Type_Indoor_Running;
			break;
		case 11:
			resId = R.string.String_Activity_Type_Indoor_Cycling;
			break;
		case 32:
			resId = R.string.String_Duration;
			break;
		}
		return resId;
	}

	public void onBackClicked(View v) {
		onStopClicked(null);
	}

	public void onActivityTypeClicked(View v) {
		// The type cannot change once a session has started.
		if (tracking)
			return;
		startActivityForResult(new Intent(this,
				ActivityTrackerSelectTypeActivity.class), selectTypeRequest);
	}

	public void onStartAndResumeClicked(View v) {
		if (trackerBinder == null)
			this.onServiceUnavailable();
		else {
			// With a session already started, this resumes it; otherwise it sets tracking and
			// starts a new session with the unit code, the profile's getGid value and the chosen
			// type.
			if (tracking)
				trackerBinder.resume(this.trackerListener, settings.getSystemUnit()
						.equalsIgnoreCase("metric") ? 0 : 1);
			else {
				tracking = true;
				trackerBinder.start(this.trackerListener,
						settings.getSystemUnit().equalsIgnoreCase("metric") ? 0 : 1, settings.getGid(), activityType);
			}

			// The buttons follow the service's running state, not the local tracking flag.
			updateControls(trackerBinder.isRunning());
		}
	}

	public void onPauseClicked(View v) {
		if (trackerBinder == null)
			this.onServiceUnavailable();
		else {
			// A null view marks a call made from code, such as onStopClicked, and reaches the
			// binder as true.
			trackerBinder.pause(this.trackerListener, v == null);

			// Posted through runOnUiThread, so the buttons always change on the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateControls(trackerBinder.isRunning());
				}
			});
		}
	}

	public void onStopClicked(View v) {
		if (trackerBinder == null)
			this.onServiceUnavailable();
		else {
			// During a session, it pauses before showing the confirmation dialog; OK stops the
			// session and opens the upload screen, and No resumes it through
			// onStartAndResumeClicked.
			if (tracking) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onPauseClicked(null);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								ActivityTrackerActivity.this);
						builder.setCancelable(false);
						builder.setMessage(R.string.String_Stop_Confirm);
						builder.setPositiveButton(R.string.String_Ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Clearing tracking means a later stop or back press
										// closes the screen at once; finishRequested makes
										// onResume close this screen when the upload screen
										// returns.
										tracking = false;
										finishRequested = true;
										trackerBinder
												.stop(ActivityTrackerActivity.this.trackerListener);

										startActivity(new Intent(
												ActivityTrackerActivity.this,
												ActivityTrackerUploadGPXActivity.class));

										dialog.dismiss();
									}
								});
						builder.setNegativeButton(R.string.String_No,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onStartAndResumeClicked(null);
										dialog.dismiss();
									}
								});
						// The dialog is skipped when the activity is already finishing.
						if (!ActivityTrackerActivity.this.isFinishing())
							builder.show();
					}
				});
			} else {
				// With no session there is nothing to confirm, so the screen closes.
				onBackPressed(); 
			}
		}
	}

	/**
	 * The parameter hides the tracking field; it carries the caller's running state.
	 */
	private void updateControls(boolean tracking) {
		startButton.setVisibility(tracking ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(tracking ? View.VISIBLE : View.GONE);
		stopButton.setImageResource(R.drawable.btn_stop);
	}

	/**
	 * Maps GPS accuracy to a signal icon: a negative value or one above 163 gives gps_0, below 15
	 * gives gps_3, below 30 gives gps_2, and anything else gives gps_1; for example, 20 gives
	 * gps_2.
	 */
	private int gpsIconFor(double accuracy) {
		int response = R.drawable.gps_0;
		if (accuracy < 0 || accuracy > 163)
			response = R.drawable.gps_0;
		else if (accuracy < 15)
			response = R.drawable.gps_3;
		else if (accuracy < 30)
			response = R.drawable.gps_2;
		else
			response = R.drawable.gps_1;
		return response;
	}

	private void onServiceUnavailable() {
	}

	/**
	 * Time of the last chart redraw in milliseconds, compared on each publish.
	 */
	private Long lastChartUpdate = 0L;
	private final ActivityTrackerService.TrackerCallback trackerListener = new ActivityTrackerService.TrackerCallback() {

		@Override
		public void publish(JSONObject values) {
			// optString turns a missing key into empty text, and the same AveragePace value fills
			// both average pace readouts.
			totalTimeView.setText(values.optString("TotalTime"));
			avgPaceView.setText(values.optString("AveragePace"));
			caloriesView.setText(values.optString("CaloriesBurned"));
			distanceView.setText(values.optString("TotalDistance"));
			currentPaceView.setText(values.optString("CurrentPace"));
			lowerAvgPaceView.setText(values.optString("AveragePace"));
			avgSpeedView.setText(values.optString("AverageSpeed"));
			gpsImage.setImageResource(gpsIconFor(values.optDouble("GPSAccuracy",
					0)));

			// The chart is rebuilt from the binder's pace history, not from the published JSON.
			if (trackerBinder != null) {
				if ((System.currentTimeMillis() - lastChartUpdate) > 0) {
					lastChartUpdate = System.currentTimeMillis();
					showChart(paceChart,
							buildChartData(trackerBinder.getPaceHistory()));
				}
			}
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			trackerBinder = (ActivityTrackerService.TrackerBinder) service;
			// The binder is attached to this activity before any session is restored.
			trackerBinder.attach(ActivityTrackerActivity.this);

			// resume a tracking session that was not finished
			SharedPreferences status = ActivityTrackerActivity.this
					.getSharedPreferences("ActivityTracker_Status",
							Context.MODE_PRIVATE);
			// isFinish defaults to true, so nothing is restored when no status is stored; when it
			// is false, the previous session is restored into trackerListener and tracking is set,
			// which also locks the activity type.
			if (!status.getBoolean("isFinish", true)) {
				trackerBinder.restore(trackerListener,
						settings.getSystemUnit().equalsIgnoreCase("metric") ? 0 : 1);
				tracking = true;
				// Passing false shows the start button and hides pause.
				updateControls(false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			onServiceUnavailable();
		}
	};

	/**
	 * Read in onResume; stays false until a stop is confirmed.
	 */
	private boolean finishRequested = false;
}
