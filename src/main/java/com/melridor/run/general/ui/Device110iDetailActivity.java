/*
 * Shows details for a stored GoWatch110i record and drives syncing, removal, step-goal and
 * notification settings for it. onCreate keeps the first 110i record, deletes any duplicates,
 * binds RunSyncServiceFor110i for that MAC address and fills the views; the service's helper
 * arrives later in bleSync. onSyncClicked may first ask for Bluetooth to be enabled, then shows an
 * introduction screen, and startSync runs only when that screen returns RESULT_OK. Results funnel
 * through onSyncResult, whose OK button calls handlePendingAction, so pendingAction decides what
 * happens once the user dismisses the dialog. While the screen is resumed, a 2-second poll keeps
 * the connection icon in step with BleConnection.
 */
package com.melridor.run.general.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.data.PendingAction;
import com.melridor.health.DeviceRecord;
import com.melridor.health.StepRecord2;
import com.melridor.run.general.ble.BleSyncHelper;
import com.melridor.run.general.ble.BleConnection;
import com.melridor.run.general.ble.RunSyncServiceFor110i;
import com.melridor.run.general.notification.NotificationListenerForRUN;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Device110iDetailActivity extends Activity
{

	private final String deviceTag = "MelriDor_110i";

	private TextView lastSyncTextView;
	TextView stepGoalView;

	private TextView firmwareView;

	ProgressHelper uiHelper = new ProgressHelper(this);
	
	private ImageView connectStatusIcon;
	private TextView connectStatusText;
	
	/**
	 * Null until onServiceConnected delivers the service, and null again after a disconnect;
	 * startSync and onMainScreenClicked check it before using it.
	 */
	BleSyncHelper bleSync;
	DeviceRecord device = null;
	ProgressDialog syncDialog = null;
	boolean syncing = false;
	boolean connectionBusy = false;
	private boolean serviceBound = false;
	private ServiceConnection mServiceConnection = new ServiceConnection() 
	{
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			bleSync = ((RunSyncServiceFor110i.LocalBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			bleSync = null;
		}
	};
    
    private final int pollIntervalMs = 2000;
    boolean connected = false;
    Handler handler;
    /**
     * Compares the live connection state with the cached flag and redraws only on a change. It
     * then reposts itself every pollIntervalMs, so it keeps running until onPause removes it.
     */
    Runnable pollRunnable = new Runnable() {
        public void run() {
            boolean temp = BleConnection.instance.isConnected();
            if (connected != temp) {
                connected = temp;
                updateConnectionStatus(connected);
            }
            handler.postDelayed(this, pollIntervalMs);
        }
    };
	
	int syncFailCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_device110idetail);
		tapCount = 0;
        
        connectStatusIcon = (ImageView)findViewById(R.id.img_device110idetail_connect_status);
        connectStatusText = (TextView)findViewById(R.id.tv_device110idetail_connect_status);
        connected = BleConnection.instance.isConnected();
        updateConnectionStatus(connected);
        
        handler = new Handler();
		
		List<DeviceRecord> deviceRecords = ActivityRepository.DeviceStore.getDeviceInfos();
		// The first 110i record found becomes device, and each later 110i record is deleted from
		// the store by MAC address, so later reads see a single record.
		for(DeviceRecord deviceRecord:deviceRecords)
		{
			if(deviceRecord.getModel().equals("GoWatch110i"))
			{
				if(device == null)
				{
					device = deviceRecord;
				}
				else
				{
					ActivityRepository.DeviceStore.deleteDeviceInfoByMac(deviceRecord.getMacAddress());
				}
			}
		}
		if(device != null)
		{
			JSONObject firmware = new JSONObject();
			// An unparsable info string leaves the empty object, so optString returns an empty
			// string and the view shows --.
			try {
				firmware = new JSONObject(device.getInfo());
			} catch (JSONException e) {
			}
			// 開始與裝置連結
			Intent gattServiceIntent = new Intent(this ,RunSyncServiceFor110i.class);
			// The MAC address travels as the MacAddress extra to the service. When no 110i record
			// is stored, the service is never bound and the detail views are not filled.
			serviceBound = bindService(gattServiceIntent.putExtra("MacAddress"  , device.getMacAddress()), mServiceConnection, BIND_AUTO_CREATE);

			TextView deviceAccoutTextView = (TextView) findViewById(R.id.tv_device110idetail_username);
			deviceAccoutTextView.setText(ActivityRepository.UnitSettings.getUsername());

			lastSyncTextView = (TextView) findViewById(R.id.tv_device110idetail_lastsynctime);
			lastSyncTextView.setText(ActivityRepository.formatDate(device.getLastSyncTime()));
			
			stepGoalView = (TextView) findViewById(R.id.tv_device110idetail_stepgoal);
			StepRecord2 stepGoal = ActivityRepository.DeviceStore.getLatestStepGoal();
			int goal = 10000;
			if(stepGoal != null)
			{
				goal = stepGoal.getGoal();
			}
			stepGoalView.setText(String.valueOf(goal));

			firmwareView = (TextView) findViewById(R.id.tv_device110idetail_firmwareversion);
			String firmwareVersion = firmware.optString("firmwareVersion");
			firmwareView.setText(firmwareVersion.length()==0?"--":firmwareVersion);
		}
		
		requestAuthToken();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Removing before posting keeps a single polling chain even if onResume runs twice without
	    // an onPause in between.
	    handler.removeCallbacks(pollRunnable);
	    handler.postDelayed(pollRunnable, pollIntervalMs);
	}
	
	@Override
	protected void onPause() {
	    handler.removeCallbacks(pollRunnable);
	    super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		// The service is unbound only if bindService was called and succeeded.
		if (serviceBound) {
			serviceBound = false;
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}

	public void onBackClicked(View view)
	{
		Device110iDetailActivity.this.onBackPressed();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request codes match those passed to startActivityForResult. A RESULT_OK under 8193
        // opens the introduction screen, and its RESULT_OK under 2718 then starts the sync.
        switch (requestCode) {


            case 2718: 
            if (resultCode == RESULT_OK) {
            	startSync();
            }
            break;

            case 8193: // returning from the Bluetooth enable request
            if (resultCode == RESULT_OK) {

        		Intent intr = new Intent(this, DeviceSyncIntroductionActivity.class);
        		intr.putExtra("deviceName",  getString(R.string.STRING_M3_1_110i));
        		startActivityForResult(intr, 2718);
            }
            break;
        }
    }

	public void onSyncClicked(View view) {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    	BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
        	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 8193);
        }
        else {
        	Intent intr = new Intent(this, DeviceSyncIntroductionActivity.class);
        	intr.putExtra("deviceName",  getString(R.string.STRING_M3_1_110i));
    		startActivityForResult(intr, 2718);
        }
		
	}
	
	/**
	 * Does nothing until the service has connected. Otherwise it marks the shared connection as
	 * syncing, reuses or builds a non-cancelable horizontal progress dialog, and registers the
	 * handler that reports the result.
	 */
	private void startSync() {
        if (bleSync != null) {
        	BleConnection.instance.setSyncing(true);
        	if (syncDialog == null) {
                syncDialog = new ProgressDialog(Device110iDetailActivity.this);
                syncDialog.setMessage(getString(R.string.STRING_M3_5_SYNC_ING));
                syncDialog.setCancelable(false);
                syncDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	}
        	syncDialog.show();
           	syncing = true;
           	
           	// When the sync has ended (after the upload), the link is free again and the result
           	// shows once; onSyncResult re-reads the sync time and firmware from the store.
           	bleSync.setPostSyncHandler(new BleSyncHelper.SyncHelper.PostSyncHandler() {
				
				@Override
				public void handleSyncDone(boolean allowShare) {
					BleConnection.instance.setSyncing(false);
					uiHelper.hide();
					// Success here depends only on syncFailCount being zero, and onSyncResult is
					// called with sharing off.
					onSyncResult(syncFailCount == 0, false);
				}
			});
        }
	}

	Handler handler110i = new Handler();

	/**
	 * Repeats the onCreate selection so the sync time and firmware shown after a sync come from
	 * the store; the views are updated only when a 110i record remains.
	 */
	final void refreshDeviceInfo() {
		device = null;
		List<DeviceRecord> deviceRecords = ActivityRepository.DeviceStore.getDeviceInfos();
		for(DeviceRecord deviceRecord:deviceRecords)
		{
			if(deviceRecord.getModel().equals("GoWatch110i"))
			{
				if(device == null)
				{
					device = deviceRecord;
				}
				else
				{
					ActivityRepository.DeviceStore.deleteDeviceInfoByMac(deviceRecord.getMacAddress());
				}
			}
		}
		if(device != null)
		{
			JSONObject firmware = new JSONObject();
			try {
				firmware = new JSONObject(device.getInfo());
			} catch (JSONException e) {
			}
			lastSyncTextView.setText(ActivityRepository.formatDate(device.getLastSyncTime()));
			String firmwareVersion = firmware.optString("firmwareVersion");
			firmwareView.setText(firmwareVersion.length()==0?"--":firmwareVersion);
		}
	}
	
	private int tapCount = 0;  // cancel sync
	
	/**
	 * Taps 1 to 11 raise tapCount from 0 to 11. From the 12th tap on, each tap asks the sync
	 * helper to stop, because tapCount is never lowered here.
	 */
	public void onMainScreenClicked(View v) {
		if (tapCount <= 10) {
			tapCount++;
			return;
		}

		if (bleSync != null)
			bleSync.setSyncEnabled(false);
	}


	public void onRemove110iClicked(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.STRING_M3_3_REMOVE_DEVICE_MSG)
			.setNegativeButton(R.string.STRING_BUTTON_NO, null)
			.setPositiveButton(R.string.STRING_BUTTON_OK,
				new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) 
                {
                	// pendingAction is set before onSyncResult so that the OK button of the dialog
                	// it shows finishes the activity. The record is deleted before onSyncResult
                	// rereads the store.
                	uiHelper.show(false);
                	pendingAction = PendingAction.deleteDevice;
                	if (device != null)
                		ActivityRepository.DeviceStore.deleteDeviceInfoByMac(device.getMacAddress());

                	onSyncResult(false, false);
                }
        }).show();
	}

	public void onSettingNotificationClicked(View view) {
		String enabledNotificationListeners =
        		Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
		// A contains check on the listener class name decides whether notification access is
		// granted; without it, the user is offered the system listener settings.
		if (enabledNotificationListeners != null && enabledNotificationListeners.contains(NotificationListenerForRUN.class.getName())) {
			startActivity(new Intent().setClass(this, NotificationSettingFor110iActivity.class));
		}
		else {
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    	dialog.setMessage(R.string.STRING_ENABLE_NOTIFICATION);
	        dialog.setPositiveButton(R.string.STRING_BUTTON_OK,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int i) {
	                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
	                    }
	                });
	        dialog.setNegativeButton(R.string.STRING_BUTTON_NO,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int i) {
	                    }
	                });
	        final AlertDialog alert = dialog.create();
	        alert.show();
		}
	}

	public void onSettingGoalClicked(View view) {
        LayoutInflater factory = LayoutInflater.from(this);
        final LinearLayout picker = (LinearLayout) factory.inflate(R.layout.picker_step,
                (LinearLayout)findViewById(R.id.picker_step_ll));
		StepRecord2 stepGoal = ActivityRepository.DeviceStore.getLatestStepGoal();
		int currentValue = 10000;
        if(stepGoal != null)
    	{
        	currentValue = stepGoal.getGoal();
    	}
        
        NumberPicker np1 = (NumberPicker)picker.findViewById(R.id.np_step);
        // With this 1 to 20 range, a stored 10000 becomes 10 after the division below, and
        // setDisplayedValues needs at least 20 labels.
        np1.setMaxValue(20);
        np1.setMinValue(1);
        currentValue /= 1000; // the picker counts in thousands of steps
        np1.setDisplayedValues(getResources().getStringArray(R.array.string_ids_array_steps));
        np1.setValue(currentValue);

        AlertDialog.Builder x = new AlertDialog.Builder(this);
        x.setPositiveButton(R.string.STRING_M5_OK, new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
		        NumberPicker np = (NumberPicker)picker.findViewById(R.id.np_step);
        		// The label at index value minus min is read back, so value 10 gives index 9. The
        		// over label maps to 20000, and commas are removed so that a grouped number
        		// parses.
        		String stepString = np.getDisplayedValues()[np.getValue() - np.getMinValue()];
        		if (getString(R.string.STRING_M5_OVER).equals(stepString))
            		stepString = "20000";
        		else
            		stepString = stepString.replaceAll(",", "");
        		
        		
        		int step = Integer.valueOf(stepString);
        		
        		StepRecord2 stepGoal = ActivityRepository.DeviceStore.getLatestStepGoal();
        		// The latest saved goal is updated in place, or a new record is created when none
        		// exists, then it is shown and saved.
        		if(stepGoal == null)
        		{
        			stepGoal = new StepRecord2();
        		}
        		stepGoal.setStepGoal(step);
        		stepGoalView.setText(String.valueOf(stepGoal.getGoal()));
        		ActivityRepository.DeviceStore.saveStepGoal(stepGoal);
			}
		});
        picker.setGravity(Gravity.CENTER_HORIZONTAL);
		x.setView(picker);
		AlertDialog alert = x.show();
	}
	
	/**
	 * Builds an 8-byte command: the first four bytes are fixed as written, and the goal follows
	 * little-endian from offset 4, clamped to 1000..20000. A goal of 25000 is therefore sent as
	 * 20000, and 500 as 1000. Each call posts writeGoal after 1000 ms, and writeGoal calls this
	 * method again, so one call starts a write that repeats every second on handler110i.
	 */
	final void writeStepGoal() {
		byte[] command = new byte[8];
	    command[0] = 0x00;
	    command[1] = 0x11;
	    command[2] = 0x00;
	    command[3] = 0x03;
	    int goal = 10000;
	    StepRecord2 stepGoal = ActivityRepository.DeviceStore.getLatestStepGoal();
	    if(stepGoal != null)
	    {
	    	goal = stepGoal.getGoal();
	    }
	    if (goal > 20000)
	    	goal = 20000;
	    if (goal < 1000)
	    	goal = 1000;
	    byte[] bytes = ActivityRepository.intToBytes(goal, ByteOrder.LITTLE_ENDIAN);
		for(int i=0; i<bytes.length; i++) {
	        command[4+i] = bytes[i];
	    }
	    BleConnection.instance.write(command);
	    
	    handler110i.postDelayed(writeGoal, 1000);
	}

	Runnable writeGoal = new Runnable() {
		public void run() {
			writeStepGoal();
		}
	};

	
	final void updateConnectionStatus(boolean connected) {
        // Skips the update when either view was not found in the layout.
        if (connectStatusIcon != null && connectStatusText != null) {
	        connectStatusIcon.setImageResource(connected?R.drawable.ic_yes:R.drawable.ic_no);
	        connectStatusText.setText(connected?R.string.STRING_M3_1_CONN:R.string.STRING_M3_1_DISCONN);
        }
	}
	
	private void requestAuthToken() {
		// Set before the account lookup, so a later handlePendingAction does nothing even when no
		// account exists.
		pendingAction = PendingAction.checkDeviceVersion;
		// The cached token is invalidated first, so getAuthToken has to fetch a fresh one; nothing
		// is requested when no account of this type exists.
		android.accounts.Account[] accounts = AccountManager.get(this).getAccountsByType("com.quaravel.wsfms");
		if (accounts.length == 0)
			return;
		AccountManager.get(this).invalidateAuthToken("com.quaravel.wsfms", AccountManager.get(this).peekAuthToken(accounts[0], ""));

		AccountManager.get(this).getAuthToken(accounts[0], "", null, false, authCallback, null);
	}
	
	/**
	 * getResult is called only so that failures surface; the returned bundle is discarded, and
	 * each exception is only printed.
	 */
	AccountManagerCallback<Bundle> authCallback = new AccountManagerCallback<Bundle>() {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                future.getResult();
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            }
        }
    };
	
	PendingAction pendingAction = PendingAction.checkDeviceVersion;
	
	/**
	 * Any message posted here runs handlePendingAction, whatever the message holds.
	 */
	Handler callbackHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			handlePendingAction();
			super.handleMessage(msg);
		}
		
	};

	/**
	 * Dismisses and drops the progress dialog so the next startSync builds a fresh one, rereads
	 * the device record, then shows a non-cancelable result dialog. On failure, the message is
	 * formatted with syncFailCount. The share button appears only when enableShare is true and
	 * syncFailCount is nonzero, and its listener does nothing.
	 */
	final void onSyncResult(boolean succeeded, boolean enableShare) {
        if (syncDialog != null) {
        	syncDialog.dismiss();
        	syncDialog = null;
        }
		
        refreshDeviceInfo();
        
        if (syncing) {
        	syncing = false;
        }
        
		AlertDialog.Builder x = new AlertDialog.Builder(this);
		x.setCancelable(false);
		if (succeeded)
			x.setMessage(getString(R.string.STRING_M3_5_SYNC_SUCCEDDFULLY_STEPS_DATA));
		else {
    		String msg;
    		msg = getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID);
    		msg = String.format(msg, syncFailCount);
			x.setMessage(msg);
		}
		x.setPositiveButton(getString(R.string.STRING_BUTTON_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	handlePendingAction();
            }
        });
		if (enableShare && (syncFailCount != 0)) {
			x.setNegativeButton(getString(R.string.STRING_M1_2_SHARE_FACEBOOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		x.show();
	}

	/**
	 * listUserAccount reopens the result dialog as a failure, deleteDevice closes the screen, and
	 * checkDeviceVersion or any other value does nothing.
	 */
	final void handlePendingAction() {
    	switch (pendingAction) {
    	
    	case listUserAccount:
    		onSyncResult(false, false);
    		break;
    	case checkDeviceVersion:
    		break;
        case deleteDevice:
        	finish();
        	break;

        default:
            break;
    	}
	}
}
