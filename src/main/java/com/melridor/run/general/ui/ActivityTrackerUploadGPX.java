/*
 * Lists the GPX tracks saved by the tracker and uploads them to the cloud service one at a time.
 * Files are read and parsed on a worker thread, then handed to the UI thread, which replaces the
 * activities list the adapter shows. Uploading first gets an auth token. AuthTokenCallback then
 * builds a CloudClient tied to UploadHandler, and each OK UPLOAD_GPX reply calls uploadNext again
 * until the list is done. After that, the month's activities are fetched, and an OK FETCH reply
 * deletes the local files and reports success; any reply that is not OK ends in the failure
 * dialog.
 */
package com.melridor.run.general.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tw.com.velrenia.io.GetFolder;

public class ActivityTrackerUploadGPX
  extends Activity
{
  private ActivityListAdapter listAdapter;
  ArrayList<HashMap<String, Object>> activities;
  private ProgressHelper progress = new ProgressHelper(this);
  
  private AccountManagerCallback<Bundle> authCallback = new AuthTokenCallback(this);
  
  /**
   * Index of the next file to upload, advanced once per upload by uploadNext.
   */
  int uploadIndex = 0;
  
  /**
   * Passed to CloudClient in AuthTokenCallback, so the cloud's replies arrive here.
   */
  Handler handler = new UploadHandler(this);
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_activitytrackeruploadgpx);
    
    ListView track_list = (ListView)findViewById(R.id.lv_activitytrackeuploadgpx);
    
    this.activities = new ArrayList();
    this.listAdapter = new ActivityListAdapter(this, this);
    track_list.setAdapter(this.listAdapter);
    
    // The indicator stays up until showActivities hides it after the load.
    this.progress.show(true);
    new Thread(new ActivityLoadTask(this)).start();
  }
  
  /**
   * Runs on the worker thread. Files are walked from the end of the listFiles array, whose order
   * File does not guarantee, and only names containing "ActivityTracker_" are read. Files that
   * fail to parse, or that lack a stats element under trk/extensions, are skipped. Each kept file
   * becomes a map holding Type as an Integer, Duration, Distance and Calories as text, and
   * FilePath.
   */
  final void loadActivities()
  {
    ArrayList<HashMap<String, Object>> newAcitivities = new ArrayList();
    newAcitivities.clear();
    
    String path = GetFolder.getFullPath("ActivityTrackerActivity", null, this);
    // A null or empty folder path gives an empty list, which still reaches showActivities so that
    // the progress is hidden.
    if ((path != null) && (path.length() != 0))
    {
      File dir = new File(path);
      
      File[] arrFiles = dir.listFiles();
      if (arrFiles != null) {
        for (int i = arrFiles.length - 1; i >= 0; i--) {
          if (arrFiles[i].getName().contains("ActivityTracker_"))
          {
            org.jdom2.Document gpxFile = parseGpxFile(arrFiles[i].getPath());
            if (gpxFile != null)
            {
              org.jdom2.Element root = gpxFile.getRootElement();
              org.jdom2.Namespace ns = root.getNamespace();
              org.jdom2.Element stats = root.getChild("trk", ns).getChild("extensions", ns).getChild("stats", ns);
              if (stats != null)
              {
                HashMap<String, Object> item = new HashMap();
                item.put("Type", Integer.valueOf(root.getChild("trk", ns).getChild("extensions", ns).getChildText("typeID", ns)));
                item.put("Duration", stats.getChildText("duration", ns));
                item.put("Distance", stats.getChildText("distance", ns));
                item.put("Calories", stats.getChildText("calories", ns));
                item.put("FilePath", arrFiles[i].getPath());
                newAcitivities.add(item);
              }
            }
          }
        }
      }
    }
    // The list is built separately and swapped in on the UI thread, so the adapter's list changes
    // only there.
    runOnUiThread(new ShowActivitiesTask(this, newAcitivities));
  }
  
  private void showActivities(ArrayList<HashMap<String, Object>> newAcitivities)
  {
    // The contents are copied into the existing list the adapter reads, and then the adapter is
    // told to redraw.
    this.activities.clear();
    for (HashMap<String, Object> activity : newAcitivities) {
      this.activities.add(activity);
    }
    this.listAdapter.notifyDataSetChanged();
    
    this.progress.hide();
  }
  
  public void onUploadClicked(View view)
  {
    // The indicator is hidden by showUploadFailed or showUploadSuccess.
    this.progress.show(false);
    
    // The cached token is invalidated first, so getAuthToken fetches a new one. With no account
    // of this type the upload is reported as failed.
    android.accounts.Account[] accounts = AccountManager.get(this).getAccountsByType("com.quaravel.wsfms");
    if (accounts.length == 0)
    {
      showUploadFailed();
      return;
    }
    AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms", AccountManager.get(this).peekAuthToken(accounts[0], ""));
    // Only the first account is used. With no handler, the callback runs on the main thread, and
    // with notifyAuthFailure false no notification is posted when the token cannot be got.
    AccountManager.get(this).getAuthToken(accounts[0], "", null, false, this.authCallback, null);
  }
  
  final void showUploadFailed()
  {
    this.progress.hide();
    
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    // The dialog is not cancelable, so OK is the only way out, and it returns to
    // MyActivitiesActivity.
    dialogBuilder.setCancelable(false);
    dialogBuilder.setMessage(getString(R.string.STRING_M10_MSG_UPLOAD_FAILED));
    
    dialogBuilder.setPositiveButton(getString(R.string.STRING_BUTTON_OK), new UploadFailedOkListener(this));
    
    dialogBuilder.show();
  }
  
  final void showUploadSuccess()
  {
    this.progress.hide();
    // Reached only after every listed file was uploaded and the fetch answered OK, so each local
    // file is deleted; a file that is already gone is skipped.
    for (int i = 0; i < this.activities.size(); i++)
    {
      File file = new File(((HashMap)this.activities.get(i)).get("FilePath").toString());
      if (file.exists()) {
        file.delete();
      }
    }
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setCancelable(false);
    // The count is the number of listed files; for example, 3 tracks give a message built from 3.
    dialogBuilder.setMessage(String.format(getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), new Object[] { Integer.valueOf(this.activities.size()) }));
    
    dialogBuilder.setPositiveButton(getString(R.string.STRING_BUTTON_OK), new UploadDoneOkListener(this));
    
    // The negative button opens FacebookShareActivity instead of returning to the activity list.
    dialogBuilder.setNegativeButton(getString(R.string.STRING_M1_2_SHARE_FACEBOOK), new UploadDoneCancelListener(this));
    
    dialogBuilder.show();
  }
  
  /**
   * Uploads one file per call. With 3 files, the call from AuthTokenCallback and then two
   * UPLOAD_GPX replies send indexes 0, 1 and 2, and the call after the third reply starts the
   * sync. With no files, the first call syncs at once.
   */
  final void uploadNext()
  {
    if (this.uploadIndex < this.activities.size())
    {
      com.melridor.run.general.common.AppConfig.cloudApi.uploadGpxFile(com.melridor.run.general.common.AppConfig.userId, ((HashMap)this.activities.get(this.uploadIndex)).get("FilePath").toString());
      this.uploadIndex += 1;
    }
    else
    {
      syncActivities();
    }
  }
  
  private void syncActivities()
  {
    Date dateEnd = new Date();
    Date dateBegin = new Date();
    // from the first day of the current month
    dateBegin.setDate(1);
    
    // Only the day is moved to the 1st, so the range starts on that date at the current time of
    // day and ends now. Its FETCH reply reaches UploadHandler.
    com.melridor.run.general.common.AppConfig.cloudApi.fetchActivities(com.melridor.run.general.common.AppConfig.userId, dateBegin, dateEnd, true);
  }
  
  /**
   * Returns null when the file is missing or fails to read or parse as XML; loadActivities skips
   * null.
   */
  private org.jdom2.Document parseGpxFile(String filePath)
  {
    org.jdom2.Document doc = null;
    try
    {
      File file = new File(filePath);
      if (file.exists())
      {
        org.jdom2.input.SAXBuilder parser = new org.jdom2.input.SAXBuilder();
        doc = parser.build(file);
      }
    }
    catch (IOException|org.jdom2.JDOMException localIOException) {}
    return doc;
  }
  
  public void onBackClicked(View view)
  {
    // Returns to MyActivitiesActivity and finishes this screen, both from back and from the
    // dialogs.
    Intent intent = new Intent(this, MyActivitiesActivity.class);
    startActivity(intent);
    finish();
  }
  
  public void onLaterClicked(View view)
  {
    onBackClicked(null);
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // 4 is KEYCODE_BACK. After switching screens, the event still goes on to the default handling.
    if (keyCode == 4) {
      onBackClicked(null);
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Uses the same code-to-name mapping as ActivityTracker.getActivityName, with "New Activity" for
   * unknown codes.
   */
  private String getActivityName(int type)
  {
    switch (type)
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
  
  private ActivityViewHolder createViewHolder(View row)
  {
    ActivityViewHolder viewHolder = new ActivityViewHolder(this);
    
    viewHolder.activityTypeIcon = ((ImageView)row.findViewById(R.id.img_activitytrackerupload_activitytype));
    viewHolder.activityTypeText = ((TextView)row.findViewById(R.id.tv_activitytrackerupload_activitytype));
    viewHolder.totalTimeText = ((TextView)row.findViewById(R.id.tv_activitytrackerupload_totaltime));
    viewHolder.distanceText = ((TextView)row.findViewById(R.id.tv_activitytrackerupload_disatnce));
    viewHolder.distanceUnitText = ((TextView)row.findViewById(R.id.tv_activitytrackerupload_disatnce_unit));
    viewHolder.caloriesText = ((TextView)row.findViewById(R.id.tv_activitytrackerupload_calories));
    
    // Stored as the row's tag so that getView can reuse it when the row is recycled.
    row.setTag(viewHolder);
    return viewHolder;
  }

  /** The saved tracks, one row each: type, time, distance and calories. */
  static final class ActivityListAdapter extends android.widget.BaseAdapter
  {
    private final android.content.Context context;
    private final ActivityTrackerUploadGPX activity;

    ActivityListAdapter(android.content.Context context, ActivityTrackerUploadGPX activity)
    {
      this.context = context;
      this.activity = activity;
    }

    public int getCount()
    {
      return this.activity.activities.size();
    }

    public Object getItem(int position)
    {
      return this.activity.activities.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View row, android.view.ViewGroup parent)
    {
      ActivityViewHolder holder;
      // A null row means there is no view to recycle, so one is inflated and its holder built;
      // otherwise the holder comes from the tag.
      if (row == null)
      {
        row = android.view.LayoutInflater.from(this.context).inflate(R.layout.item_activitytrackeruploadgpx, parent, false);
        holder = this.activity.createViewHolder(row);
      }
      else
      {
        holder = (ActivityViewHolder)row.getTag();
      }
      HashMap<String, Object> item = this.activity.activities.get(position);
      int type = ((Integer)item.get("Type")).intValue();
      holder.activityTypeText.setText(this.activity.getActivityName(type));
      // Duration is parsed as a float and truncated by the cast; for example, "125.9" gives 125.
      holder.totalTimeText.setText(com.melridor.run.general.common.ActivityRepository.formatDuration((int)Float.parseFloat(item.get("Duration").toString())));
      holder.distanceText.setText(com.melridor.run.general.common.ActivityRepository.formatDistance(Float.parseFloat(item.get("Distance").toString())));
      // Falls back to kilometres when UnitSettings is null; unit 0 means kilometres and any other
      // value means miles.
      holder.distanceUnitText.setText((com.melridor.run.general.common.ActivityRepository.UnitSettings == null || com.melridor.run.general.common.ActivityRepository.UnitSettings.getUnit() == 0) ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
      // Calories are rounded to the nearest whole number; for example, "312.5" gives 313.
      holder.caloriesText.setText(String.valueOf(Math.round(Float.parseFloat(item.get("Calories").toString()))));
      return row;
    }
  }

  /** A row's views. */
  static final class ActivityViewHolder
  {
    ImageView activityTypeIcon;
    TextView activityTypeText;
    TextView totalTimeText;
    TextView distanceText;
    TextView distanceUnitText;
    TextView caloriesText;

    ActivityViewHolder(ActivityTrackerUploadGPX activity)
    {
    }
  }

  /** Reads the saved tracks off the main thread. */
  static final class ActivityLoadTask implements Runnable
  {
    private final ActivityTrackerUploadGPX activity;

    ActivityLoadTask(ActivityTrackerUploadGPX activity)
    {
      this.activity = activity;
    }

    public void run()
    {
      this.activity.loadActivities();
    }
  }

  /** Shows the tracks read, on the main thread. */
  static final class ShowActivitiesTask implements Runnable
  {
    private final ActivityTrackerUploadGPX activity;
    private final ArrayList<HashMap<String, Object>> list;

    ShowActivitiesTask(ActivityTrackerUploadGPX activity, ArrayList<HashMap<String, Object>> list)
    {
      this.activity = activity;
      this.list = list;
    }

    public void run()
    {
      this.activity.showActivities(this.list);
    }
  }

  /** With a fresh token, a cloud client that answers this screen, then the first upload. */
  static final class AuthTokenCallback implements AccountManagerCallback<Bundle>
  {
    private final ActivityTrackerUploadGPX activity;

    AuthTokenCallback(ActivityTrackerUploadGPX activity)
    {
      this.activity = activity;
    }

    public void run(android.accounts.AccountManagerFuture<Bundle> future)
    {
      try
      {
        // getResult throws when the request was cancelled or failed, and any such exception ends
        // in the failure dialog.
        com.melridor.run.general.common.AppConfig.token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
      }
      catch (Exception e)
      {
        this.activity.showUploadFailed();
        return;
      }
      // Replaces the shared client with one tied to this screen's handler and the new token, so
      // the replies to uploadNext come back to UploadHandler.
      com.melridor.run.general.common.AppConfig.cloudApi = new com.melridor.run.general.common.CloudClient(this.activity, this.activity.handler, com.melridor.run.general.common.AppConfig.token);
      this.activity.uploadNext();
    }
  }

  /** The cloud's answers: after each upload the next one, after the sync the result. */
  static final class UploadHandler extends Handler
  {
    private final ActivityTrackerUploadGPX activity;

    UploadHandler(ActivityTrackerUploadGPX activity)
    {
      // Bound to the main looper, so handleMessage runs on the UI thread and can show dialogs.
      super(android.os.Looper.getMainLooper());
      this.activity = activity;
    }

    public void handleMessage(android.os.Message msg)
    {
      // A non-OK arg1 fails the whole upload whatever the message kind; OK replies of any other
      // kind are ignored.
      if (msg.arg1 != com.melridor.run.general.common.CloudClient.OK)
      {
        this.activity.showUploadFailed();
      }
      else if (msg.what == com.melridor.run.general.common.CloudClient.UPLOAD_GPX)
      {
        this.activity.uploadNext();
      }
      else if (msg.what == com.melridor.run.general.common.CloudClient.FETCH)
      {
        this.activity.showUploadSuccess();
      }
    }
  }

  /** Back to the activity list. */
  static final class UploadFailedOkListener implements android.content.DialogInterface.OnClickListener
  {
    private final ActivityTrackerUploadGPX activity;

    UploadFailedOkListener(ActivityTrackerUploadGPX activity)
    {
      this.activity = activity;
    }

    public void onClick(android.content.DialogInterface dialog, int which)
    {
      this.activity.onBackClicked(null);
    }
  }

  /** Back to the activity list. */
  static final class UploadDoneOkListener implements android.content.DialogInterface.OnClickListener
  {
    private final ActivityTrackerUploadGPX activity;

    UploadDoneOkListener(ActivityTrackerUploadGPX activity)
    {
      this.activity = activity;
    }

    public void onClick(android.content.DialogInterface dialog, int which)
    {
      this.activity.onBackClicked(null);
    }
  }

  /** Shares the newest activity on Facebook. */
  static final class UploadDoneCancelListener implements android.content.DialogInterface.OnClickListener
  {
    private final ActivityTrackerUploadGPX activity;

    UploadDoneCancelListener(ActivityTrackerUploadGPX activity)
    {
      this.activity = activity;
    }

    public void onClick(android.content.DialogInterface dialog, int which)
    {
      this.activity.startActivity(new Intent(this.activity, FacebookShareActivity.class));
      this.activity.finish();
    }
  }
}
