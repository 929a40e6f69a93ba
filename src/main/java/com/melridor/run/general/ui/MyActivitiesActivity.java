/*
 * Shows the user's current-month activity totals as swipeable pages above a list of recorded
 * activity summaries, then keeps that list in step with the cloud and with the paired watches.
 * onResume first draws the list from the local store and then asks the account manager for a fresh
 * token. The token callback fetches this month's activities, and the Handler's answers walk a
 * chain of once-a-day firmware checks (X-PRO, 820i, 110i) that ends by redrawing the list with the
 * cloud result. onResume also reconciles the stored watch records with the MAC addresses kept in
 * shared preferences, deleting duplicate records and resetting the Bluetooth connections when a
 * watch changed or has been disconnected for more than two minutes. An update broadcast can
 * download a newer build under a progress dialog and hand it to the package installer.
 */
package com.melridor.run.general.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.config.EndpointConfig.DownloadStatus;
import com.melridor.run.general.R;
import com.melridor.run.general.ble.BleConnection;
import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.cloud.Check_Update_Service;
import com.melridor.run.general.common.ActivityItemType;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.run.general.common.CloudClient;
import com.melridor.customizeclass.data.ReportStats;
import com.melridor.customizeclass.data.ReportSummary;
import com.melridor.db.HealthDao;
import com.melridor.health.DeviceRecord;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.StepSummary;
import com.melridor.health.UserProfile;
import com.melridor.run.general.notification.NotificationListenerForRUN;
import com.melridor.run.general.ui.customized.ActivityListAdapter;
import com.melridor.run.general.ui.model.ActivityQuery;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.io.GetFolder;
import tw.com.velrenia.io.GetFreeSpace;
import tw.com.velrenia.net.ApkDownloader;
import tw.com.velrenia.net.ApkDownloader.taskCallback;

/**
 * Besides the screen itself, this class is the callback for the build downloader, whose progress
 * and final status drive progressDialog.
 */
public class MyActivitiesActivity extends MenuActivity implements
		taskCallback {

	/**
	 * Spinner shown while the cloud sync runs; refreshList always hides it, so every path through
	 * the sync ends by calling refreshList.
	 */
	private ProgressHelper cloudSyncHelper = new ProgressHelper(this);

	private LayoutInflater inflater;
	/**
	 * Current-month pages handed to the list adapter; refreshList clears and refills this same
	 * list object instead of replacing it.
	 */
	private ArrayList<View> pageViews;
	private ActivityListAdapter adapter;
	ListView listView;
	private List<DeviceRecord> devices;

	private ImageView deviceImage;

	/**
	 * Reset to zero in onResume before each sync.
	 */
	int syncCounter = 0;
	
	String lastMessage = "";
	/**
	 * Non-null only while a build download is running; UpdateReceiver starts a download only when
	 * this is null, so a second broadcast cannot open a second dialog.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Lets refreshList run the notification-access check once per activity instance, after the
	 * first draw.
	 */
	private boolean firstRun = true;
	/**
	 * Position of the last list row the user opened.
	 */
	int selectedPosition = -1;
	/**
	 * Set while a pull-to-refresh sync is in flight so that further pulls start no new one; every
	 * sync outcome clears it again.
	 */
	boolean isRefreshing = false;
	boolean hasPendingUpload = false;
	boolean hasSyncError = false;
	/**
	 * Vertical drag distance of the current touch gesture, measured from where it began at the top
	 * of the list.
	 */
	float scrollOffset = 0.0f;
	
	/**
	 * Summary rows shown in the list, refilled in place by refreshList like pageViews.
	 */
	ArrayList<ActivityQuery> summaries;

	private BroadcastReceiver updateReceiver = new UpdateReceiver(this);
	private AccountManagerCallback<Bundle> authCallback = new AuthCallback2(this);
	Handler handler = new ProgressHandler(this);
	
	/**
	 * Builds one month page: the switch picks the stats block and icon for the type, and the page
	 * shows total distance, month name plus distance unit, and activity count. All seven enum
	 * values have a case, so typeStats is set for every value.
	 */
	private View createActivityView(ReportSummary stats,
			ActivityType type) {
		int imageResource = 0;
		ReportStats typeStats = null;
		switch (type) {
		case running:
			typeStats = stats.getRunning();
			imageResource = R.drawable.ic_run_r;
			break;
		case cycling:
			typeStats = stats.getCycling();
			imageResource = R.drawable.ic_cycling_r;
			break;
		case swimming:
			typeStats = stats.getSwimming();
			imageResource = R.drawable.ic_swimming_r;
			break;
		case triathlon:
			typeStats = stats.getTriathlon();
			imageResource = R.drawable.ic_triathlon_r;
			break;
		case hiking:
			typeStats = stats.getHiking();
			imageResource = R.drawable.ic_walking_r;
			break;
		case climbing:
			typeStats = stats.getClimbing();
			imageResource = R.drawable.ic_hiking_r;
			break;
		case others:
			typeStats = stats.getOthers();
			imageResource = R.drawable.ic_other_r;
			break;
		}
		
		// The ViewPager is passed only so the inflater can build layout params; with attachToRoot
		// false the page is not added to it.
		View actibityView = inflater.inflate(R.layout.pager_myactiviteis, new ViewPager(this), false);
		((TextView) actibityView.findViewById(R.id.tv_my_activities_distance)).setText(ActivityRepository.formatDistance((float) typeStats.getTotalDistance()));
		
		// Calendar.MONTH is zero-based, e.g. March gives 2, which getMonthName maps to
		// STRING_M1_1_MONTH_3.
		Calendar calendar = Calendar.getInstance();
		int currentMonthIndex=calendar.get(Calendar.MONTH);
		
		// A unit setting of 0 appends the kilometre label; any other value appends the miles
		// label.
		String currentMontString= getMonthName(currentMonthIndex)+
				(ActivityRepository.UnitSettings.getUnit()==0? 
				getString(R.string.STRING_M1_1_KM_UNIT):
				getString(R.string.STRING_M1_1_MI_UNIT));
		((TextView) actibityView.findViewById(R.id.tv_my_activities_text_center_distance_unit)).setText(currentMontString);
		((ImageView)(actibityView.findViewById(R.id.img_my_activities_type))).setImageResource(imageResource);
		// The count is plain digits followed by a localized suffix, e.g. 4 activities gives "4"
		// plus STRING_M1_1_SUM_ACTIVITIES.
		String activities= String.valueOf(typeStats.getTotalActivities());
		activities += getString(R.string.STRING_M1_1_SUM_ACTIVITIES);
		((TextView)(actibityView.findViewById(R.id.tv_my_activities_type_counts))).setText(activities);
		return actibityView;
	}
	
	/**
	 * Maps a zero-based Calendar month to its localized name; a value outside 0 to 11 falls back
	 * to the first month's string.
	 */
	private String getMonthName(int thisMonth){
		int stringID = R.string.STRING_M1_1_MONTH_1;
		
		switch (thisMonth) {
		case 0:
			stringID = R.string.STRING_M1_1_MONTH_1;
			break;
		case 1:
			stringID = R.string.STRING_M1_1_MONTH_2;
			break;
		case 2:
			stringID = R.string.STRING_M1_1_MONTH_3;
			break;
		case 3:
			stringID = R.string.STRING_M1_1_MONTH_4;
			break;
		case 4:
			stringID = R.string.STRING_M1_1_MONTH_5;
			break;
		case 5:
			stringID = R.string.STRING_M1_1_MONTH_6;
			break;
		case 6:
			stringID = R.string.STRING_M1_1_MONTH_7;
			break;
		case 7:
			stringID = R.string.STRING_M1_1_MONTH_8;
			break;
		case 8:
			stringID = R.string.STRING_M1_1_MONTH_9;
			break;
		case 9:
			stringID = R.string.STRING_M1_1_MONTH_10;
			break;
		case 10:
			stringID = R.string.STRING_M1_1_MONTH_11;
			break;
		case 11:
			stringID = R.string.STRING_M1_1_MONTH_12;
			break;
		}
		return getString(stringID);
	}
	
	/**
	 * Redraws the whole screen from the local store. updateAdapter false is the first bind
	 * (setAdapter, warnings untouched); true means a redraw after a sync attempt, where succeed
	 * chooses between the cloud-error banner and the pending-upload banner.
	 */
	private void refreshList(boolean updateAdapter, boolean succeed){
		
		if (pageViews == null) {
			pageViews = new ArrayList<View>();
		}
		
		// Pages are rebuilt from scratch on every call, so a type whose count drops to zero loses
		// its page.
		pageViews.clear();
		
		boolean hasData=false;

		StepSummary summary = ActivityRepository.DeviceStore.getPersonalActivityStatistics();
		
		// Pages are added in a fixed order, running through others, one per activity type with at
		// least one activity this month; e.g. 3 runs and 1 swim give two pages, running then
		// swimming.
		if (summary.getThisMonth().getRunning().getTotalActivities() != 0) {
			pageViews.add(createActivityView(summary.getThisMonth(), ActivityType.running));
			hasData=true;
		}
		if (summary.getThisMonth().getCycling().getTotalActivities() != 0) {
			pageViews.add(createActivityView(summary.getThisMonth(), ActivityType.cycling));
			hasData=true;
		}
		if (summary.getThisMonth().getSwimming().getTotalActivities() != 0) {
			pageViews.add(createActivityView(summary.getThisMonth(), ActivityType.swimming));
			hasData=true;
		}
		if (summary.getThisMonth().getTriathlon().getTotalActivities() != 0) {
			pageViews.add(createActivityView(summary.getThisMonth(), ActivityType.triathlon));
			hasData=true;
		}
		if (summary.getThisMonth().getHiking().getTotalActivities() != 0) {
			pageViews.add(createActivityView(summary.getThisMonth(), ActivityType.hiking));
			hasData=true;
		}
		if (summary.getThisMonth().getClimbing().getTotalActivities() != 0) {
			pageViews.add(createActivityView(summary.getThisMonth(), ActivityType.climbing));
			hasData=true;
		}
		if (summary.getThisMonth().getOthers().getTotalActivities() != 0) {
			pageViews.add(createActivityView(summary.getThisMonth(), ActivityType.others));
			hasData=true;
		}
		
		// without any recorded activity the running page is shown
		if (hasData == false) {
			pageViews.add(createActivityView(summary.getThisMonth(), ActivityType.running));
		}

		if (updateAdapter)
		{
			if (!succeed)
			{
				((RelativeLayout) findViewById(R.id.rl_cloud_error_warring)).setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.rl_file_waiting_upload_warring)).setVisibility(View.GONE);
			}
			else
			{
				((RelativeLayout) findViewById(R.id.rl_cloud_error_warring)).setVisibility(View.GONE);

				// Only a successful sync counts leftover tracker files; each file whose name
				// contains "ActivityTracker_" counts as one waiting upload and its count is shown
				// in the banner.
				String filePath = GetFolder.getFullPath("ActivityTrackerActivity", null, this);
				File[] files = null;
				// A null or empty folder path leaves files null, which counts as zero and hides
				// the banner.
				if (filePath!=null && filePath.length()!=0){
					files = (new File(filePath)).listFiles();
				}

				int filesInFolder=0;
	
				if (files != null) {
					for (int i = files.length-1; i >= 0 ; i--) {
						
						if (files[i].getName().contains("ActivityTracker_")) {
							filesInFolder++;
						}
					}
				}
				if (filesInFolder!=0)
				{
					((RelativeLayout) findViewById(R.id.rl_file_waiting_upload_warring)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tv_myactivity_upload_count)).setText(String.format(" %d ", filesInFolder));
				}
				else
				{
					((RelativeLayout) findViewById(R.id.rl_file_waiting_upload_warring)).setVisibility(View.GONE);
				}
			}
		}

		if (this.summaries == null) {
			this.summaries = new ArrayList<ActivityQuery>();
		}
		// Cleared before refilling so that a redraw replaces the rows instead of appending
		// duplicates.
		this.summaries.clear();
		
		ActivityQuery query = new ActivityQuery();
		query.setItemType(ActivityItemType.Summary);
		
		this.summaries.addAll(ActivityRepository.DeviceStore.queryActivities(query));
		
		// Device records are read here only when none are cached; onResume reloads them on every
		// resume.
		if (this.devices == null) {
			
			this.devices = ActivityRepository.DeviceStore.getDeviceInfos();
		}
		
		// The step summary counts as available when any stored record has the XPRO or the 110i
		// model string; other models leave it false.
		boolean hasDevice = false;
		if (this.devices != null) {
			for (DeviceRecord devicerecord : this.devices) {
	
				if (devicerecord.getModel().equals("GoWatchXPRO")) {
					hasDevice = true;
					break;
				}
			}
			
			if (hasDevice == false) {
				for (DeviceRecord devicerecord : this.devices) {
					if (devicerecord.getModel().equals("GoWatch110i")) {
						hasDevice = true;
						break;
					}
				}
			}

		}

		// Today's steps are the sum over step records from the day start returned by getDayStart
		// up to the current time.
		Date yesterday = ActivityRepository.getDayStart(new Date());
		Date today = new Date();
			
		List<StepRecord3> records = ActivityRepository.DeviceStore.getStepRecords(yesterday.getTime(), today.getTime());
			
		int sumSteps = 0;
		for (StepRecord3 activityRecord : records) {
			sumSteps += activityRecord.getSteps();
		}
		
		// Used as the goal when the store holds no step goal; otherwise the latest stored goal
		// replaces it.
		int stepGoal=10000;		
		
		StepRecord2 goal = ActivityRepository.DeviceStore.getLatestStepGoal();
		
		if (goal!=null){
			stepGoal=goal.getGoal();
		}

		// The adapter is built once; later calls reach it through the same summaries and pageViews
		// objects, which were refilled above.
		if (adapter == null) {
			
			adapter = new ActivityListAdapter(this, this.summaries,
					pageViews);
		}

		this.adapter.setStepInfo(hasDevice, sumSteps, stepGoal);
		
		// The first bind needs setAdapter; later calls only tell the adapter its data changed,
		// which keeps the list's scroll position.
		if (!updateAdapter)
			listView.setAdapter(adapter);
		else
			adapter.notifyDataSetChanged();
		
		cloudSyncHelper.hide();

		// The notification-access check waits for the first draw so its dialog appears over a
		// filled screen.
		if (firstRun == true)
		{
			firstRun = false;
			checkNotificationAccess();
		}
		
	}
	
	/**
	 * Click handler from the upload banner; opens the screen that uploads the waiting tracker
	 * files.
	 */
	public void onUploadGPXFileClicked(View view) {
		startActivity(new Intent(this, ActivityTrackerUploadGPX.class));
	}
	
	/**
	 * Hides the pending-upload banner until the next successful sync redraw shows it again.
	 */
	public void onHideUploadFileReminderClicked(View view) {
		((RelativeLayout) findViewById(R.id.rl_file_waiting_upload_warring)).setVisibility(View.GONE);
	}

	/**
	 * Registers the update receiver before the layout is set; unregisterUpdateReceiver in
	 * onDestroy undoes it. With no member profile in the store the process exits before any list
	 * wiring.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerUpdateReceiver();
		
		attachMenu(R.layout.activity_myactivities,
				new LinearLayout(this),
				ScreenTag.Activities);

		this.deviceImage = (ImageView) findViewById(R.id.im_myactivities_device);
		
		// The shared store is opened only when no other screen has created it yet.
		if (ActivityRepository.DeviceStore == null) {
			ActivityRepository.DeviceStore = new HealthDao(this);
			ActivityRepository.DeviceStore.open();
		}

		List<UserProfile> profileList;

		if (ActivityRepository.DeviceStore == null) {
			profileList = new ArrayList<UserProfile>();
		} else {
			profileList = ActivityRepository.DeviceStore.getMemberProfiles();
		}
		
		if (profileList.size()==0){
			System.exit(0);
		}
		
		else {
			// The first profile supplies the unit setting and the name used by createActivityView
			// and updateDescription, so it must be set before any redraw.
			ActivityRepository.UnitSettings = profileList.get(0);

			inflater = getLayoutInflater();

			pageViews = new ArrayList<View>();

			listView = (ListView) findViewById(R.id.lv_my_activities);

			// Both listeners hold this activity and reach its fields directly; see the nested
			// classes.
			listView.setOnItemClickListener(new ActivityListItemClickListener(this));

			listView.setOnTouchListener(new ActivityListTouchListener(this));
		}
	}

	/**
	 * Leaves for the splash screen when no account of the app's type exists. Otherwise it draws
	 * local data, starts the cloud sync and reconciles the watch records with their saved MAC
	 * addresses before resetting Bluetooth state.
	 */
	@Override
    protected void onResume() {
        super.onResume();

        // Called on every resume before the account check.
        com.umeng.a.b_2.a(this);
        AccountManager am = AccountManager.get(MyActivitiesActivity.this);
        Account[] acct = am.getAccountsByType("com.quaravel.wsfms");
        
        if (acct == null || acct.length == 0)
        {
        	ActivityRepository.UnitSettings = null;
        	startActivity(new Intent(this, SplashActivity.class));
        	finish();
        	// Returning here keeps the rest of onResume from reading the cleared unit settings.
        	return;
        }

        ((RelativeLayout) findViewById(R.id.rl_cloud_error_warring)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.rl_file_waiting_upload_warring)).setVisibility(View.GONE);
        // succeed is ignored when updateAdapter is false, so this only binds local data; the
        // sync's result redraws with the banners.
        refreshList(false, false);				//Load local data first
        
        updateDescription();
        
        syncCounter = 0;
        syncWithCloud(false);
        
        devices = ActivityRepository.DeviceStore.getDeviceInfos();
        if (devices.size()>=1){
        	deviceImage.setImageResource(R.drawable.btn_device_synchronous);
        }else {
        	deviceImage.setImageResource(R.drawable.btn_device);
        }

        SharedPreferences preferences = getSharedPreferences("Seletc_XPRO_Setting", Context.MODE_MULTI_PROCESS);
        SharedPreferences preference110i = getSharedPreferences("Seletc_110i_Setting", Context.MODE_MULTI_PROCESS);
    	// A watch counts as changed unless its MAC equals the saved one, ignoring case; with no
    	// matching record it stays true but the null device takes the reset branch below.
    	boolean xproHadChanged = true;
    	DeviceRecord xproDevice = null;
    	
    	boolean i110HadChanged = true;
    	DeviceRecord device110i = null;
    	
        // The first record of each model is kept and its MAC saved; every later record of the same
        // model is deleted from the store, e.g. two XPRO records keep the first and delete the
        // second.
        for (DeviceRecord device : devices) {
			if (device.getModel().equals("GoWatchXPRO")) {
				if (xproDevice == null) {
					if (!preferences.getString("macAddress","").equalsIgnoreCase(device.getMacAddress()))
					{
						preferences.edit().putString("macAddress",device.getMacAddress()).commit();
						xproDevice = device;
					}
					else
					{
						xproHadChanged = false;
						xproDevice = device;
					}
				} else if (xproDevice != null) {
			        ActivityRepository.DeviceStore.deleteDeviceInfoByMac(device.getMacAddress());
				}
			} else if (device.getModel().equals("GoWatch110i")) {
				if (device110i == null) {
					if (!preference110i.getString("macAddress","").equalsIgnoreCase(device.getMacAddress()))
					{
						preference110i.edit().putString("macAddress",device.getMacAddress()).commit();
						device110i = device;
					}
					else
					{
						i110HadChanged = false;
						device110i = device;
					}
				} else if (device110i != null) {
			        ActivityRepository.DeviceStore.deleteDeviceInfoByMac(device.getMacAddress());
				}
			}
		}
        
        // Both Bluetooth controllers are set inactive before their connection state is rechecked
        // below.
        BleController.instance.setActive(false);
        BleConnection.instance.setActive(false);
        
        if (BleController.instance.getContext() == null)
        	BleController.instance.init(this);
        
        // GoWatch XPRO
        if (xproDevice == null) {
			NotificationListenerForRUN.resetXProConnection();
			preferences.edit().putString("macAddress","").commit();
			NotificationListenerForRUN.setXProConnectionState(false);
		} else if (xproHadChanged || (!BleController.instance.isConnected() && System.currentTimeMillis() - preferences.getLong("lastConnectTime", 0) > 2*60*1000)) {
			if (BleController.instance.getContext() != null) {
				NotificationListenerForRUN.resetXProConnection();
				NotificationListenerForRUN.setXProConnectionState(false);
				// Stamping the attempt time means a disconnected watch is reset at most once per
				// two minutes, however often the screen resumes.
				preferences.edit().putLong("lastConnectTime", System.currentTimeMillis()).commit();
			}
		}
        
        if (BleConnection.instance.getContext() == null)
        	BleConnection.instance.init(this);
        
        // GoWatch 110i
        if (device110i == null) {
			NotificationListenerForRUN.reset110iConnection();
			preference110i.edit().putString("macAddress","").commit();
			NotificationListenerForRUN.set110iConnectionState(false);
		} else if (i110HadChanged || (!BleConnection.instance.isConnected() && System.currentTimeMillis() - preference110i.getLong("lastConnectTime", 0) > 2*60*1000)) {
			if (BleConnection.instance.getContext() != null) {
				NotificationListenerForRUN.reset110iConnection();
				NotificationListenerForRUN.set110iConnectionState(false);
				preference110i.edit().putLong("lastConnectTime", System.currentTimeMillis()).commit();
			}
		}
		
        // isFinish defaults to true; only an explicit false, meaning a tracking session was left
        // unfinished, reopens the tracker screen.
        if(getSharedPreferences("ActivityTracker_Status",
				Context.MODE_MULTI_PROCESS).getBoolean("isFinish", true) == false){
			startActivity(new Intent(this, ActivityTracker.class));
		}
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
    	// This request code is the one NotificationPromptYes uses, so returning from the listener
    	// settings starts the update check.
    	if (requestCode == 87921567)
			startService(new Intent(this, Check_Update_Service.class));
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs at most once per 24 hours (86400000 ms), stamping the time before checking. When the
	 * app's listener is missing it asks to open the settings, and both answers lead to the update
	 * check. Inside the 24 hours it starts the update check directly; past them with the listener
	 * already enabled, neither the dialog nor the check starts here.
	 */
	private void checkNotificationAccess() {
    	Context context = this;
    	SharedPreferences preference = context.getSharedPreferences("CheckNotificationService", Context.MODE_MULTI_PROCESS);
    	Long lastMillis = preference.getLong("CheckNotificationServiceTime", 0);
    	
    	Long checkMillis = new Date().getTime();
    	
    	if (checkMillis - lastMillis > 1000 * 60 * 60 * 24)
    	{
    		preference.edit().putLong("CheckNotificationServiceTime", checkMillis).commit();
        	// Enabled listeners are read from the secure setting as one string of component names,
        	// so a substring search on the class name finds this app's listener.
        	String enabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        	if(enabledNotificationListeners == null || !enabledNotificationListeners.contains(NotificationListenerForRUN.class.getName()))
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setMessage(R.string.STRING_ENABLE_NOTIFICATION);

    			builder.setPositiveButton(R.string.STRING_BUTTON_OK, new NotificationPromptYes(this));
    			builder.setNegativeButton(R.string.STRING_BUTTON_NO, new NotificationPromptNo(this));
    			AlertDialog alert = builder.create();
    			alert.show();
        	}
    	}
    	else
    	{
    		startService(new Intent(this, Check_Update_Service.class));
    	}

	}
	
	/**
	 * Names longer than 20 characters are cut to their first 19, e.g. a 25-character name shows
	 * 19; a name of exactly 20 is shown whole.
	 */
	final void updateDescription(){
        
		((TextView) findViewById(R.id.tv_myactivities_desc))
        .setText(String.format(getString(R.string.myactivities_desc_hi), 
        		ActivityRepository.UnitSettings.getFullname().length()>20 ? 
        				ActivityRepository.UnitSettings.getFullname().substring(0,19):
        					ActivityRepository.UnitSettings.getFullname()));
	}
	
	@Override
	protected void onDestroy() {
		unregisterUpdateReceiver();
		super.onDestroy();
	}

	/**
	 * Exactly one stored device opens its model's detail screen (case-insensitive match, any other
	 * model gets the 820i screen); zero or several devices open the device list.
	 */
	public void onDeviceClicked(View view) {
		
		List<DeviceRecord> devices = ActivityRepository.DeviceStore.getDeviceInfos();
		if (devices.size() == 1) {
			if (devices.get(0).getModel().equalsIgnoreCase("GoWatchXPRO")) {
				startActivity(new Intent(this, DeviceX_ProDetailActivity.class));
			} else if (devices.get(0).getModel().equalsIgnoreCase("GoWatch110i")) {
				startActivity(new Intent(this, Device110iDetailActivity.class));
			} else {
				startActivity(new Intent(this, Device820iDetailActivity.class));
			}
		} else {
			startActivity(new Intent(this, DeviceActivity.class));
		}
	}

	private void registerUpdateReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("_ACTION_UPDATE_NEED_UPDATE");
		intentFilter.addAction("_ACTION_UPDATE_COMPLETED");

		// From Android 13 the not-exported flag keeps other apps from sending these update actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updateReceiver, intentFilter);
		}
	}
	
	/**
	 * Also stops the update service that the notification check may have started.
	 */
	private void unregisterUpdateReceiver() {
		stopService(new Intent(this, Check_Update_Service.class));
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("_ACTION_UPDATE_NEED_UPDATE");
		intentFilter.addAction("_ACTION_UPDATE_COMPLETED");
		// Swallows the exception the platform throws when this receiver is not registered.
		try {
		unregisterReceiver(updateReceiver);
		}catch (IllegalArgumentException iae){
			// receiver was not registered
		}
	}

	/**
	 * Downloads into the folder that GetFreeSpace picks for the given size; resetMenuItems passes
	 * the same size and file name when it builds the installer URI.
	 */
	private void downloadApk(String url, String apkName) {
    	System.out.println(">>>>"+url);
        String[] params = { url, GetFreeSpace.getPath_with_EnoughSpace(12582912L, this), apkName };
        ApkDownloader aTask = new ApkDownloader(this);
        aTask.execute(params);
    }

	/**
	 * Progress callback from the downloader; it is ignored once the dialog has been dismissed.
	 */
	@Override
	public void doInBackground(int progress)
	{
		if (progressDialog != null)
		{
			progressDialog.setProgress(progress);
		}
	}

	@Override
	public void doPostExecute(String downloadURL) {}

	/**
	 * Any final status closes the dialog and clears the field, which lets a later update broadcast
	 * start a new download; only the finish status opens the installer.
	 */
	@Override
	public void doPostStatus(DownloadStatus status) {
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (status == DownloadStatus.finish)
		{
			resetMenuItems();
		}
	}

	/**
	 * Opens the downloaded package with the system installer through a file URI.
	 */
	public void resetMenuItems() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://"+GetFreeSpace.getPath_with_EnoughSpace(12582912L, this) + File.separator + "MelriDor_Run.apk"), "application/vnd.android.package-archive");
		startActivity(intent);
	}

    /**
     * First link of the firmware chain that follows a successful fetch. It sends a check only when
     * a day has passed since the last confirmed one, devices are known and the XPRO record has a
     * non-empty firmwareVersion; otherwise, or on unreadable info JSON, it moves straight on to
     * the 820i check.
     */
    final void checkXProFirmware() {
    	try {
			SharedPreferences sharedPreferences = getSharedPreferences("checkX_PROfirmware", Context.MODE_MULTI_PROCESS);
	    	Long savedTime = sharedPreferences.getLong("checkX_PROfirmwareTime", 0);
	    	Long currentTime = new Date().getTime();
	    	String firmwareVersion;
	    	// The saved time is written by ProgressHandler only after the cloud answers OK, so a
	    	// failed check is retried on the next sync.
	    	if (currentTime - savedTime > 1000 * 60 * 60 * 24 && devices!=null && devices.size()!=0) {
	    		firmwareVersion = "";
	            for (DeviceRecord device : devices) {
					if (device.getModel().equals("GoWatchXPRO")) {
						JSONObject infoJSONOjb = new JSONObject(device.getInfo());
						// optString gives an empty string when the key is missing, which skips the
						// check below.
						firmwareVersion = infoJSONOjb.optString("firmwareVersion");
						break;
					}
				}
	    	} else {
	    		continueFirmwareChecks();
	    		return;
	    	}
	    	if (firmwareVersion.length() == 0) {
	    		continueFirmwareChecks();
	    		return;
	    	}
	    	
	    	String pararm = "";
	    	// The locale sent with the check comes from the localized e-mail label: each known
	    	// translation maps to its locale, and any other label falls back to en_US.
	    	String userMail = getString(R.string.STRING_M0_1_EMAIL);
	    	
            if (userMail.equals("E-Mail")) {
				pararm = "en_US";
			} else if (userMail.equals("電子信箱")) {
				pararm = "zh_TW";
			} else if (userMail.equals("电子邮箱")) {
				pararm = "zh_CN";
			} else if (userMail.equals("メールボックス")) {
				pararm = "ja_JP";
			} else {
				pararm = "en_US";
			}

			// The answer arrives as a FIRMWARE_XPRO message, whose handler continues the chain;
			// returning here leaves the chain waiting for that message.
			AppConfig.cloudApi.checkXProFirmware(firmwareVersion, pararm);
		} catch (JSONException e) {
			continueFirmwareChecks();
			return;
		}
    }

	/**
	 * Continues the chain after the X-PRO step, either directly or from ProgressHandler.
	 */
	final void continueFirmwareChecks() {
    	check820iFirmware();
    }

	/**
	 * Same rules as checkXProFirmware for the 820i record, with its own daily timestamp; every
	 * skip path moves on to the 110i step.
	 */
	private void check820iFirmware() {
    	try {
			SharedPreferences sharedPreferences = getSharedPreferences("check820ifirmware", Context.MODE_MULTI_PROCESS);
	    	Long savedTime = sharedPreferences.getLong("check820ifirmwareTime", 0);
	    	Long currentTime = new Date().getTime();
	    	String firmwareVersion;
	    	if (currentTime - savedTime > 1000 * 60 * 60 * 24 && devices!=null && devices.size()!=0) {
	    		firmwareVersion = "";
	            for (DeviceRecord device : devices) {
					if (device.getModel().equals("GoWatch820i")) {
						JSONObject infoJSONOjb = new JSONObject(device.getInfo());
						firmwareVersion = infoJSONOjb.optString("firmwareVersion");
						break;
					}
				}
	    	} else {
	    		continueTo110iFirmware();
	    		return;
	    	}
	    	if (firmwareVersion.length() == 0) {
	    		continueTo110iFirmware();
	    		return;
	    	}

	    	String pararm = "";
	    	String userMail = getString(R.string.STRING_M0_1_EMAIL);
	    	
            if (userMail.equals("E-Mail")) {
				pararm = "en_US";
			} else if (userMail.equals("電子信箱")) {
				pararm = "zh_TW";
			} else if (userMail.equals("电子邮箱")) {
				pararm = "zh_CN";
			} else if (userMail.equals("メールボックス")) {
				pararm = "ja_JP";
			} else {
				pararm = "en_US";
			}

			// Answered by a FIRMWARE_820I message, which continues with the 110i check.
			AppConfig.cloudApi.check820iFirmware(firmwareVersion, pararm);
		} catch (JSONException e) {
			continueTo110iFirmware();
			return;
		}
    }
	
	final void continueTo110iFirmware() {
		check110iFirmware();
	}

	/**
	 * Last firmware check, for the 110i record; every skip path, like its FIRMWARE_110I answer,
	 * ends in the successful redraw.
	 */
	private void check110iFirmware() {
    	try {
			SharedPreferences sharedPreferences = getSharedPreferences("check110ifirmware", Context.MODE_MULTI_PROCESS);
	    	Long savedTime = sharedPreferences.getLong("check110ifirmwareTime", 0);
	    	Long currentTime = new Date().getTime();
	    	String firmwareVersion;
	    	if (currentTime - savedTime > 1000 * 60 * 60 * 24 && devices!=null && devices.size()!=0) {
	    		firmwareVersion = "";
	            for (DeviceRecord device : devices) {
					if (device.getModel().equals("GoWatch110i")) {
						JSONObject infoJSONOjb = new JSONObject(device.getInfo());
						firmwareVersion = infoJSONOjb.optString("firmwareVersion");
						break;
					}
				}
	    	} else {
	    		continueToRefresh();
	    		return;
	    	}
	    	if (firmwareVersion.length() == 0) {
	    		continueToRefresh();
	    		return;
	    	}

	    	String pararm = "";
	    	String userMail = getString(R.string.STRING_M0_1_EMAIL);
	    	
            if (userMail.equals("E-Mail")) {
				pararm = "en_US";
			} else if (userMail.equals("電子信箱")) {
				pararm = "zh_TW";
			} else if (userMail.equals("电子邮箱")) {
				pararm = "zh_CN";
			} else if (userMail.equals("メールボックス")) {
				pararm = "ja_JP";
			} else {
				pararm = "en_US";
			}

			AppConfig.cloudApi.check110iFirmware(firmwareVersion, pararm);
		} catch (JSONException e) {
			continueToRefresh();
			return;
		}
	}

    /**
     * End of the firmware chain after a successful fetch.
     */
    final void continueToRefresh() {
    	refreshListWithCloud();
    }
    
    final void refreshListWithCloud() {
    	// Redraws with the success banners: the cloud warning hidden and the pending-upload count
    	// recomputed.
    	refreshList(true, true);				//Refresh from cloud
    }

	/**
	 * A pull-to-refresh (true) always shows the spinner; a resume shows it only before the first
	 * cloud update has been recorded. It then invalidates the cached token and requests a fresh
	 * one, whose callback starts the fetch.
	 */
	private void syncWithCloud(boolean needUpdateDescription) {
		
		if (needUpdateDescription)
			cloudSyncHelper.show(true);
		else
		{
			SharedPreferences preferences = getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS);
			if (preferences.getString("lastUpdateTime", "").length() == 0)
				cloudSyncHelper.show(false);
		}
		
		String oldToken = ActivityRepository.getToken(this);
		
		// Without a stored token no request is made; the list is redrawn at once with the
		// cloud-error banner.
		if (oldToken == null) {
			isRefreshing = false;
			refreshList(true, false);
			return;
		}

		AppConfig.token = oldToken;
		// The account manager's cached token is invalidated first, so the getAuthToken call below
		// has to fetch a new one.
		AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms", 
				AccountManager.get(this).peekAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], ""));
	    AccountManager.get(this).getAuthToken(AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], "", null, false, authCallback, null);
	}

	public void onMyDailyClicked(View view) {
		startActivity(new Intent(this, MyDailyActivity.class));
	}

	/**
	 * One value per month page, in the order refreshList adds them.
	 */
	enum ActivityType {
		running, cycling, swimming, triathlon, hiking, climbing, others
	}

	/** The update check's answer: a newer build is downloaded with a progress dialog. */
	static final class UpdateReceiver extends BroadcastReceiver {
		private final MyActivitiesActivity activity;

		UpdateReceiver(MyActivitiesActivity activity) {
			this.activity = activity;
		}

		/**
		 * The completed action is also registered, but only the need-update action with a url
		 * starts a download, and only while no dialog is open.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("url");
			if ("_ACTION_UPDATE_NEED_UPDATE".equals(intent.getAction()) && url != null && activity.progressDialog == null) {
				activity.progressDialog = new ProgressDialog(activity);
				activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Not cancelable, so the dialog stays until doPostStatus dismisses it.
				activity.progressDialog.setCancelable(false);
				activity.progressDialog.show();
				activity.downloadApk(url, "MelriDor_Run.apk");
			}
		}
	}

	/** The fresh token: the cloud client is made with it and this month's activities are fetched. */
	static final class AuthCallback2 implements AccountManagerCallback<Bundle> {
		private final MyActivitiesActivity activity;

		AuthCallback2(MyActivitiesActivity activity) {
			this.activity = activity;
		}

		/**
		 * Any failure to read the token ends the sync with the cloud-error redraw and clears
		 * isRefreshing so a new pull can start.
		 */
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				AppConfig.token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
			} catch (Exception e) {
				activity.isRefreshing = false;
				activity.refreshList(true, false);
				return;
			}
			// The client is built with the activity's handler, through which the fetch and
			// firmware answers come back.
			AppConfig.cloudApi = new CloudClient(activity, activity.handler, AppConfig.token);
			Date now = new Date();
			Calendar monthStart = Calendar.getInstance();
			// The range starts on day 1 of the current month at the time getDayStart returns and
			// ends now; e.g. a sync on the 17th covers the 1st to the 17th.
			monthStart.setTime(ActivityRepository.getDayStart(now));
			monthStart.set(Calendar.DAY_OF_MONTH, 1);
			AppConfig.cloudApi.fetchActivities(AppConfig.userId, monthStart.getTime(), now, true);
		}
	}

	/**
	 * The cloud's answers: after the fetch the watches' firmware is checked (X-PRO, 820i, 110i, each
	 * at most daily), then the list is redrawn; a failed fetch redraws it with the cloud warning.
	 */
	static final class ProgressHandler extends Handler {
		private final MyActivitiesActivity activity;

		ProgressHandler(MyActivitiesActivity activity) {
			// Bound to the main looper, so handleMessage runs on the UI thread where the views can
			// be touched.
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		/**
		 * Writes the current time under prefs + "Time" in the preference file named prefs, the
		 * same key the matching check method reads, e.g. checkX_PROfirmware gets
		 * checkX_PROfirmwareTime.
		 */
		private void checked(String prefs) {
			activity.getSharedPreferences(prefs, Context.MODE_MULTI_PROCESS).edit()
					.putLong(prefs + "Time", new Date().getTime()).commit();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The fetch ends the pull-to-refresh guard whatever its outcome; only an OK result
			// enters the firmware chain.
			case CloudClient.FETCH:
				activity.isRefreshing = false;
				if (msg.arg1 == CloudClient.OK) {
					activity.checkXProFirmware();
				} else {
					activity.refreshList(true, false);
				}
				break;
			// Each firmware answer records its timestamp only on OK and continues the chain either
			// way, so one failing check cannot stall the redraw.
			case CloudClient.FIRMWARE_XPRO:
				if (msg.arg1 == CloudClient.OK) checked("checkX_PROfirmware");
				activity.continueFirmwareChecks();
				break;
			case CloudClient.FIRMWARE_820I:
				if (msg.arg1 == CloudClient.OK) checked("check820ifirmware");
				activity.continueTo110iFirmware();
				break;
			case CloudClient.FIRMWARE_110I:
				if (msg.arg1 == CloudClient.OK) checked("check110ifirmware");
				activity.continueToRefresh();
				break;
			}
		}
	}

	/** An activity row opens its details; the totals row has no activity. */
	static final class ActivityListItemClickListener implements AdapterView.OnItemClickListener {
		private final MyActivitiesActivity activity;

		ActivityListItemClickListener(MyActivitiesActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows without an item (null from the adapter) are ignored.
			ActivityQuery row = (ActivityQuery) parent.getAdapter().getItem(position);
			if (row == null) return;
			activity.selectedPosition = position;
			activity.startActivity(new Intent(activity, ActivityDetailActivity.class)
					.putExtra("ActivityID", row.getActivity().getActivityId()));
		}
	}

	/** Pulling the list down from its top by more than a tenth of its height syncs with the cloud. */
	static final class ActivityListTouchListener implements View.OnTouchListener {
		private final MyActivitiesActivity activity;
		private float startY = -1;

		ActivityListTouchListener(MyActivitiesActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ListView list = activity.listView;
			// At the top means the first row is visible and not scrolled up at all, or the list is
			// empty.
			boolean atTop = list.getFirstVisiblePosition() == 0 && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= 0);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A gesture that starts away from the top gets startY -1, which disables
				// pull-to-refresh for that whole gesture.
				startY = atTop ? event.getY() : -1;
				activity.scrollOffset = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY >= 0) activity.scrollOffset = event.getY() - startY;
				break;
			case MotionEvent.ACTION_UP:
				// Triggers only for a downward pull longer than a tenth of the list height, e.g.
				// more than 120 px on a 1200 px list, and only when no sync is running.
				if (startY >= 0 && activity.scrollOffset > list.getHeight() / 10f && !activity.isRefreshing) {
					activity.isRefreshing = true;
					activity.syncWithCloud(true);
				}
				startY = -1;
				activity.scrollOffset = 0;
				break;
			}
			// Returning false lets the list still scroll and handle clicks for the same events.
			return false;
		}
	}

	/** "OK" on the notification-access question: the system's listener settings open. */
	static final class NotificationPromptYes implements DialogInterface.OnClickListener {
		private final MyActivitiesActivity activity;

		NotificationPromptYes(MyActivitiesActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The request code brings control back to onActivityResult, which starts the update
			// check.
			activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 87921567);
		}
	}

	/** "No": straight on to the update check. */
	static final class NotificationPromptNo implements DialogInterface.OnClickListener {
		private final MyActivitiesActivity activity;

		NotificationPromptNo(MyActivitiesActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Skips the settings screen and starts the update check at once.
			activity.startService(new Intent(activity, Check_Update_Service.class));
		}
	}
}
