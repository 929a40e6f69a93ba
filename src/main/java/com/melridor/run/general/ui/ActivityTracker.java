/*
 * Runs the live tracking screen: it binds to ActivityTrackerService, drives start, resume, pause
 * and stop through the bound TrackerBinder, and redraws the figures and a sixteen-bar pace chart
 * from what the service publishes. The binder arrives asynchronously in TrackerServiceConnection,
 * so each button first checks tracker for null. tracking turns true on the first start, or when an
 * unfinished session is restored, and from then on the activity type is locked.
 * TrackerListenerImpl posts view updates to the UI thread. Stopping runs in StopTrackerTask on a
 * worker thread, which then unbinds and leaves the screen.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.melridor.run.general.R;
import com.melridor.run.general.tracker.ActivityTrackerService;
import com.melridor.service.ActivityTrackerService.TrackerBinder;
import com.melridor.service.ActivityTrackerService.TrackerCallback;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.util.ArrayList;
import java.util.Date;

public class ActivityTracker
  extends Activity
{
  AlertDialog.Builder dialogBuilder;
  private ImageView startButton;
  private ImageView pauseButton;
  private ImageView stopButton;
  private TextView descText;
  private ImageView activityTypeIcon;
  private TextView activityTypeText;
  TextView totalTimeText;
  ImageView gpsIcon;
  TextView avgPaceText;
  private TextView avgPaceUnitText;
  TextView caloriesText;
  BarChart paceChart;
  TextView distanceText;
  private TextView distanceUnitText;
  TextView currentPaceText;
  private TextView currentPaceUnitText;
  TextView lowerAvgPaceText;
  private TextView lowerAvgPaceUnitText;
  TextView avgSpeedText;
  private TextView avgSpeedUnitText;
  TrackerBinder tracker;
  ProgressHelper progress = new ProgressHelper(this);
  
  /**
   * Set on the first start or on restore and never cleared here. While it is true, the type picker
   * is blocked and stopping goes through StopTrackerTask instead of leaving directly.
   */
  boolean tracking = false;
  private int activityType = 1;
  private ServiceConnection serviceConnection = new TrackerServiceConnection(this);
  /**
   * Read in onResume; when it is set, the screen leaves as soon as it returns to the foreground.
   */
  boolean stopRequested = false;
  
  /**
   * Largest bar value from the last buildChartData call, floored at 1. drawChart reads it for the
   * Y range, so the data must be built before it is drawn.
   */
  private int chartMaxValue = 1;
  
  private final int selectTypeRequest = 8794;
  Long elapsedMillis = Long.valueOf(0L);
  private final int initialCount = 0;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // resetViews and the start, resume and restore calls all read UnitSettings. Without it the
    // screen hands over to SplashActivity and finishes instead of building its views.
    if (com.melridor.run.general.common.ActivityRepository.UnitSettings == null)
    {
      startActivity(new Intent(this, SplashActivity.class));
      finish();
    }
    else
    {
      // keep the screen on while tracking
      getWindow().addFlags(128);
      
      Intent intent = new Intent(this, ActivityTrackerService.class);
      // Flag 1 is BIND_AUTO_CREATE, so the service is created if needed. The binder reaches
      // tracker only later, in TrackerServiceConnection.onServiceConnected, and buttons pressed
      // before then find it null.
      bindService(intent, serviceConnection, 1);
      
      setContentView(R.layout.activity_activitytracker);
      this.startButton = ((ImageView)findViewById(R.id.img_activitytracker_btn_start));
      this.pauseButton = ((ImageView)findViewById(R.id.img_activitytracker_btn_pause));
      this.stopButton = ((ImageView)findViewById(R.id.img_activitytracker_btn_stop));
      this.descText = ((TextView)findViewById(R.id.tv_activitytracker_desc));
      this.activityTypeIcon = ((ImageView)findViewById(R.id.img_activitytracker_activitytype));
      this.activityTypeText = ((TextView)findViewById(R.id.tv_activitytracker_activitytype));
      this.totalTimeText = ((TextView)findViewById(R.id.tv_activitytracker_totaltime));
      this.gpsIcon = ((ImageView)findViewById(R.id.img_activitytracker_gps));
      this.avgPaceText = ((TextView)findViewById(R.id.tv_activitytracker_upper_avergae_pace));
      this.avgPaceUnitText = ((TextView)findViewById(R.id.tv_activitytracker_upper_avergae_pace_unit));
      this.caloriesText = ((TextView)findViewById(R.id.tv_activitytracker_calories));
      this.paceChart = ((BarChart)findViewById(R.id.barchar_activitytracker_pacehistory));
      this.distanceText = ((TextView)findViewById(R.id.tv_activitytracker_distance));
      this.distanceUnitText = ((TextView)findViewById(R.id.tv_activitytracker_distance_unit));
      this.currentPaceText = ((TextView)findViewById(R.id.tv_activitytracker_currentpace));
      this.currentPaceUnitText = ((TextView)findViewById(R.id.tv_activitytracker_currentpace_unit));
      this.lowerAvgPaceText = ((TextView)findViewById(R.id.tv_activitytracker_downer_avergae_pace));
      this.lowerAvgPaceUnitText = ((TextView)findViewById(R.id.tv_activitytracker_downer_avergae_pace_unit));
      this.avgSpeedText = ((TextView)findViewById(R.id.tv_activitytracker_avergae_speed));
      this.avgSpeedUnitText = ((TextView)findViewById(R.id.tv_activitytracker_avergae_speed_unit));
      
      // The view lookups above must come first, because this writes to every one of those views.
      resetViews();
      
      // check that text-to-speech data is installed
      Intent checkIntent = new Intent();
      checkIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
      // The answer comes back to onActivityResult under request code 7784.
      startActivityForResult(checkIntent, 7784);
    }
  }
  
  protected void onResume()
  {
    // When a stop was requested, the screen leaves as soon as it resumes.
    if (this.stopRequested) {
      onBackPressed();
    }
    super.onResume();
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // -1 is RESULT_OK, so a cancelled picker leaves the current type in place. A missing extra
    // falls back to 1, running.
    if ((requestCode == 8794) && (resultCode == -1))
    {
      this.activityType = data.getExtras().getInt("SelectType", 1);
      refreshActivityType();
    }
    else if (requestCode == 7784)
    {
      // 1 is the pass result of the TTS data check; any other result only shows a short toast.
      if (resultCode != 1)
      {
        Toast.makeText(getApplicationContext(), "TTS missing data (no Google TTS Found", 0).show();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  protected void onDestroy()
  {
    this.progress.hide();
    try
    {
      // Wrapped because exitTracking may already have unbound, and unbinding a connection that is
      // no longer registered throws.
      unbindService(this.serviceConnection);
    }
    catch (Exception localException) {}
    super.onDestroy();
  }
  
  private void resetViews()
  {
    this.activityType = 1;
    // 0 is VISIBLE and 8 is GONE, so start shows and pause hides.
    this.startButton.setVisibility(0);
    this.pauseButton.setVisibility(8);
    this.stopButton.setImageResource(R.drawable.btn_stop3);
    this.descText.setText(com.melridor.run.general.common.ActivityRepository.formatDate(new Date()));
    refreshActivityType();
    
    this.totalTimeText.setText("00:00");
    
    this.gpsIcon.setImageResource(R.drawable.gps_0);
    this.avgPaceText.setText("--");
    // Unit 0 selects kilometre labels and any other value selects miles; the same test picks each
    // unit label below.
    this.avgPaceUnitText.setText("Avg " + getString(com.melridor.run.general.common.ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi));
    
    this.caloriesText.setText("0");
    
    // Sixteen zero bars draw an empty chart. buildChartData leaves chartMaxValue at 1, so
    // drawChart uses the default 0 to 30 range.
    int values[] = new int[16];
    for (int i = 0; i < values.length; i++) {
      values[i] = 0;
    }
    drawChart(this.paceChart, buildChartData(values));
    
    this.distanceText.setText("0");
    this.distanceUnitText.setText(com.melridor.run.general.common.ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
    
    this.currentPaceText.setText("--");
    this.currentPaceUnitText.setText(com.melridor.run.general.common.ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
    
    this.lowerAvgPaceText.setText("--");
    this.lowerAvgPaceUnitText.setText(com.melridor.run.general.common.ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
    
    this.avgSpeedText.setText("0");
    this.avgSpeedUnitText.setText(com.melridor.run.general.common.ActivityRepository.UnitSettings.getUnit() == 0 ? R.string.ui_layout_unit_km_hr : R.string.ui_layout_unit_mi_hr);
  }
  
  private void refreshActivityType()
  {
    this.activityTypeIcon.setImageResource(getActivityIcon());
    this.activityTypeText.setText(getActivityName());
  }
  
  /**
   * Returns without drawing when the chart is null or when data.c() or data.l() returns 0.
   * Otherwise it sets a static look: no touch, zoom, legend, labels, grid or border, and Y starts
   * at zero. The top of the Y range is chartMaxValue, except that the floor value 1 is replaced by
   * 30. For example, a peak of 45 gives 0 to 45, and all zeros give 0 to 30.
   */
  void drawChart(BarChart chart, com.github.mikephil.charting.a.a data)
  {
    if ((chart == null) || (data.c() == 0) || (data.l() == 0)) {
      return;
    }
    chart.setData(data);
    
    chart.setHighlightEnabled(false);
    
    chart.setDrawVerticalGrid(false);
    chart.setDrawGridBackground(false);
    chart.setDescription("");
    
    chart.setTouchEnabled(false);
    chart.setDragScaleEnabled(false);
    chart.setDoubleTapToZoomEnabled(false);
    chart.setBackgroundColor(Color.parseColor("#f9f4f2"));
    chart.setDrawLegend(false);
    
    chart.setDrawXLabels(false);
    chart.getXLabels().a(com.github.mikephil.charting.utils.l.BOTTOM);
    
    chart.setDrawYLabels(false);
    chart.setDrawYValues(false);
    
    chart.setDrawBorder(false);
    chart.setDrawHorizontalGrid(false);
    
    chart.setStartAtZero(true);
    chart.setYRange(0.0F, this.chartMaxValue == 1 ? 30 : this.chartMaxValue, false);
    
    chart.invalidate();
  }
  
  /**
   * Makes one bar per index, labelled "0" upward, and recomputes chartMaxValue as the largest of 1
   * and the values, so negative values never lower it. Bars are laid out in reverse: bar i takes
   * values[length - i - 1]. With 16 values, values[15] becomes bar 0 and values[0] becomes the
   * last bar.
   */
  private com.github.mikephil.charting.a.a buildChartData(int[] values)
  {
    this.chartMaxValue = 1;
    ArrayList<String> xVals = new ArrayList();
    for (int i = 0; i < values.length; i++) {
      xVals.add(String.format("%d", new Object[] { Integer.valueOf(i) }));
    }
    ArrayList<com.github.mikephil.charting.a.c> yVals = new ArrayList();
    for (int i = 0; i < values.length; i++)
    {
      int y = values[(values.length - i - 1)];
      this.chartMaxValue = (y > this.chartMaxValue ? y : this.chartMaxValue);
      yVals.add(new com.github.mikephil.charting.a.c(y, i));
    }
    com.github.mikephil.charting.a.b dataSet = new com.github.mikephil.charting.a.b(yVals, "");
    dataSet.a(new int[] { Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#2ec9d6"), Color.parseColor("#f7b52c") });
    dataSet.a(20.0F);
    dataSet.a(0);
    return new com.github.mikephil.charting.a.a(xVals, dataSet);
  }
  
  /**
   * Swaps the visibility of start and pause; the stop image is the same in both states.
   */
  private void setRunningState(boolean running)
  {
    if (running)
    {
      this.startButton.setVisibility(8);
      this.pauseButton.setVisibility(0);
      this.stopButton.setImageResource(R.drawable.activity_tracker_stop_button);
    }
    else
    {
      this.startButton.setVisibility(0);
      this.pauseButton.setVisibility(8);
      this.stopButton.setImageResource(R.drawable.activity_tracker_stop_button);
    }
  }
  
  /**
   * The back arrow does not leave directly. It goes through stop handling, which ends an active
   * session first.
   */
  public void onBackClicked(View view)
  {
    onStopClicked(null);
  }
  
  public void onActivityTypeClicked(View view)
  {
    // The type is fixed once tracking has started, so the picker opens only before the first
    // start.
    if (!this.tracking)
    {
      Intent selectActivity = new Intent(this, ActivityTrackerSelectType.class);
      startActivityForResult(selectActivity, 8794);
    }
  }
  
  /**
   * Maps the type codes returned by ActivityTrackerSelectType to icons; any other code shows the
   * running icon.
   */
  private int getActivityIcon()
  {
    switch (this.activityType)
    {
    case 1: 
      return R.drawable.btn_run;
    case 2: 
      return R.drawable.btn_bike;
    case 6: 
      return R.drawable.btn_21;
    case 5: 
      return R.drawable.btn_42;
    case 7: 
      return R.drawable.btn_mountaineer;
    case 8: 
      return R.drawable.btn_walk;
    case 9: 
      return R.drawable.btn_indoor_run;
    case 11: 
      return R.drawable.btn_indoor_bike;
    }
    return R.drawable.btn_run;
  }
  
  /**
   * Uses the same codes as getActivityIcon, but an unknown code shows the literal "New Activity"
   * instead of falling back to running.
   */
  private String getActivityName()
  {
    switch (this.activityType)
    {
    case 1: 
      return getString(R.string.STRING_M10_MSG_TYPE_RUNNING);
    case 2: 
      return getString(R.string.STRING_M10_MSG_TYPE_CYCLING);
    default: 
      return "New Activity";
    case 6: 
      return getString(R.string.STRING_M10_MSG_TYPE_HALF_MARATHLON);
    case 5: 
      return getString(R.string.STRING_M10_MSG_TYPE_MARATHLON);
    case 7: 
      return getString(R.string.STRING_M10_MSG_TYPE_HIKING);
    case 8: 
      return getString(R.string.STRING_M10_MSG_TYPE_WALKING);
    case 9: 
      return getString(R.string.STRING_M10_MSG_TYPE_INDOOR_RUNNING);
    case 11: 
      return getString(R.string.STRING_M10_MSG_TYPE_INDOOR_CYCLING);
    }
  }
  
  public void onStatrandResumeClicked(View view)
  {
    // Before the service has connected, a press only reaches onServiceUnavailable.
    if (this.tracker != null)
    {
      // The first press starts a session, and AppConfig.userId must parse as an int for that call.
      // tracking then stays true, so each later press resumes instead.
      if (!this.tracking)
      {
        this.tracking = true;
        // Unit system, account and type code are fixed for the session at start time.
        this.tracker.start(this.trackerListener, com.melridor.run.general.common.ActivityRepository.UnitSettings.getUnit(), Integer.parseInt(com.melridor.run.general.common.AppConfig.userId), this.activityType);
      }
      else
      {
        this.tracker.resume(this.trackerListener, com.melridor.run.general.common.ActivityRepository.UnitSettings.getUnit());
      }
      // The buttons follow what the service reports rather than assuming the call took effect.
      setRunningState(this.tracker.isRunning());
    }
    else
    {
      onServiceUnavailable();
    }
  }
  
  /**
   * This one listener instance is passed to every start, resume, pause, restore and stop call.
   */
  TrackerCallback trackerListener = new TrackerListenerImpl(this);
  
  public void onPasueClicked(View view)
  {
    if (this.tracker != null)
    {
      // The flag is true only when this method is called with a null view instead of from the
      // button. StopTrackerTask passes true to the same call.
      this.tracker.pause(this.trackerListener, view == null);
      
      // Shows start again whatever the service reports, unlike start and resume, which ask
      // isRunning.
      runOnUiThread(new PauseUiUpdater(this));
    }
    else
    {
      onServiceUnavailable();
    }
  }
  
  public void onStopClicked(View view)
  {
    if (this.tracker != null)
    {
      // An active session is paused and stopped on a worker thread behind a progress indicator,
      // and the screen leaves when that finishes. With nothing started, it leaves at once.
      if (this.tracking)
      {
        this.progress.show(true);
        new Thread(new StopTrackerTask(this)).start();
      }
      else
      {
        exitTracking();
      }
    }
    else
    {
      // Even with no service, the screen still leaves.
      onServiceUnavailable();
      exitTracking();
    }
  }
  
  private void exitTracking()
  {
    try
    {
      unbindService(this.serviceConnection);
    }
    catch (Exception localException) {}
    // Calls the default back handling directly. onKeyDown intercepts only the key event, so this
    // does not loop back into onBackClicked.
    onBackPressed();
  }
  
  final void onServiceUnavailable() {}
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // 4 is KEYCODE_BACK. The key is consumed and routed through onBackClicked, so the back key
    // stops an active session before leaving.
    if (keyCode == 4)
    {
      onBackClicked(null);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /** Keeps the tracker once bound; a session left unfinished comes back paused. */
  static final class TrackerServiceConnection implements ServiceConnection
  {
    private final ActivityTracker activity;

    TrackerServiceConnection(ActivityTracker activity)
    {
      this.activity = activity;
    }

    public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service)
    {
      // Once stored here, the binder is reachable by the buttons and by publish.
      this.activity.tracker = (TrackerBinder)service;
      this.activity.tracker.attach(this.activity);
      // The preference defaults to true, so with no saved flag nothing is restored. Only an
      // explicit false restores the session and sets tracking, which blocks the type picker and
      // sends stop through StopTrackerTask.
      if (!this.activity.getSharedPreferences("ActivityTracker_Status", 0).getBoolean("isFinish", true))
      {
        this.activity.tracking = true;
        this.activity.tracker.restore(this.activity.trackerListener, com.melridor.run.general.common.ActivityRepository.UnitSettings.getUnit());
        this.activity.setRunningState(this.activity.tracker.isRunning());
      }
    }

    public void onServiceDisconnected(android.content.ComponentName name)
    {
      // Cleared so that later presses fall through to onServiceUnavailable and publish skips the
      // chart.
      this.activity.tracker = null;
    }
  }

  /** The session's figures, every second: time, distance, paces, speed, calories, GPS and the pace history. */
  static final class TrackerListenerImpl implements TrackerCallback
  {
    private final ActivityTracker activity;

    TrackerListenerImpl(ActivityTracker activity)
    {
      this.activity = activity;
    }

    public void publish(final org.json.JSONObject stats)
    {
      // Every view write is posted to the UI thread. optString gives an empty string for a missing
      // key, which then shows as empty text.
      this.activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          ActivityTracker a = TrackerListenerImpl.this.activity;
          a.totalTimeText.setText(stats.optString("TotalTime"));
          a.distanceText.setText(stats.optString("TotalDistance"));
          a.avgPaceText.setText(stats.optString("AveragePace"));
          // The upper and lower average pace views show the same value.
          a.lowerAvgPaceText.setText(stats.optString("AveragePace"));
          a.currentPaceText.setText(stats.optString("CurrentPace"));
          a.avgSpeedText.setText(stats.optString("AverageSpeed"));
          a.caloriesText.setText(stats.optString("CaloriesBurned"));
          // Checked inside the posted runnable, because the service can disconnect between posting
          // and running. The chart is rebuilt from the whole pace history each time.
          if (a.tracker != null) {
            a.drawChart(a.paceChart, a.buildChartData(a.tracker.getPaceHistory()));
          }
        }
      });
    }
  }

  /** Shows the start button again after a pause. */
  static final class PauseUiUpdater implements Runnable
  {
    private final ActivityTracker activity;

    PauseUiUpdater(ActivityTracker activity)
    {
      this.activity = activity;
    }

    public void run()
    {
      this.activity.setRunningState(false);
    }
  }

  /** Pauses and stops the session (the GPX file is closed), then leaves the screen. */
  static final class StopTrackerTask implements Runnable
  {
    private final ActivityTracker activity;

    StopTrackerTask(ActivityTracker activity)
    {
      this.activity = activity;
    }

    /**
     * Runs on the worker thread started by onStopClicked. Pause comes before stop, and only after
     * both return are the progress hidden and the screen left, on the UI thread.
     */
    public void run()
    {
      this.activity.tracker.pause(this.activity.trackerListener, true);
      this.activity.tracker.stop(this.activity.trackerListener);
      this.activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          StopTrackerTask.this.activity.progress.hide();
          StopTrackerTask.this.activity.exitTracking();
        }
      });
    }
  }
}
