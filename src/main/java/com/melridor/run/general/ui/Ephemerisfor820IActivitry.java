/*
 * Uploads an EPO ephemeris file to the connected BLE device. On start it connects if needed,
 * downloads the file from the cloud, cuts it into 73-byte records and writes them one by one
 * between a start and a stop command. A single state field drives the flow: the broadcast
 * receiver, the timeout, retry and send runnables and the download callback all read or change it,
 * and they reach the activity's package-private fields directly. Each command waits for the
 * device's reply and is resent on a timer when none comes. A lost link, a failed download or too
 * many resends end in a failure dialog whose cancel finishes the screen.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.config.EndpointConfig.DownloadStatus;
import com.cloud.account.ProfileProvider;
import com.melridor.run.general.R;
import com.melridor.run.general.ble.BleHelper;
import com.melridor.run.general.common.AppConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import tw.com.velrenia.io.GetFreeSpace;
import tw.com.velrenia.net.ApkDownloader;

public class Ephemerisfor820IActivitry extends Activity {
	private AlertDialog dialog = null;
	ProgressBar progressBar = null;
	TextView progressText = null;
	TextView countText = null;
	private CheckBox dialogCheckBox = null;
	private Button dialogButton = null;
	private String deviceName = "";
	boolean isComeFromPairing = false;
	
	/**
	 * These handlers are created with the activity on the UI thread, so the timeout, the resends
	 * and the record writes all run there. They run in turn with the receiver's callbacks, which
	 * also arrive on that thread.
	 */
	Handler timeoutHandler = new Handler();
	final Runnable connectTimeoutTask = new ConnectTimeoutTask(this);
	
	/**
	 * Starts at Initial. Only onStartClicked, fetchEPOFile, startSendingEPO, beginDataTransfer,
	 * stopSendingEPO and onSendComplete change it, and the receiver and RetryTask act only in the
	 * states they test.
	 */
	EphemerisState state = EphemerisState.Initial;
	
	final private String epoFileName = "GOLiFEEPO.epo";
	/**
	 * Length of one record. The file gives length / 73 whole records and any trailing remainder is
	 * dropped; for example, 7,310 bytes give 100 records and 10 unsent bytes.
	 */
	final private int recordSize = 73;
	
	/**
	 * Filled by loadEPOFile. recordIndex points at the next record SendTask writes, sentCount
	 * drives the progress display, and restartSending sets both back to 0.
	 */
	byte[][] epoRecords;
	int recordCount = 0;
	int recordIndex = 0;
	int chunkIndex = 0;
	/**
	 * Resends of the current start or stop command. A 76 reply sets it back to 0, and RetryTask
	 * fails the upload once it reaches maxRetries.
	 */
	int retryCount = 0;
	private final int maxRetries = 5;
	int sentCount = 0;
	
	/**
	 * Registered in onStartClicked and unregistered by showFailureDialog or onSendComplete. Both
	 * catch the IllegalArgumentException thrown when it is no longer registered.
	 */
	private BroadcastReceiver ephemerisReceiver = new EphemerisReceiver(this);
	Handler retryHandler = new Handler();
	Runnable retryTask = new RetryTask(this);
	
	Handler sendHandler = new Handler();
	Runnable sendTask = new SendTask(this);
	
		
	/**
	 * The first two actions fail the upload; the third carries the device's raw reply bytes.
	 */
	private static IntentFilter createReceiverFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DISCONNECT_820I");
		intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_820I");
		intentFilter.addAction("ACTION_DATA_AVAILABLE_820i");
		
		return intentFilter;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_ephemerisfor820i);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
		// Both extras are optional. Without them the screen behaves as if it was not reached from
		// pairing, and deviceName stays empty in the failure message.
		if(getIntent().getExtras() != null) {
			isComeFromPairing = getIntent().getExtras().getBoolean("isComeFromPairing", false);
			deviceName = getIntent().getExtras().getString("deviceName");
		}
		
		CheckBox checkBox = (CheckBox)findViewById(R.id.cb_activity_uploadephemeris);
		
		if (checkBox != null) {
			// The box shows the stored choice and is checked when nothing has been saved yet;
			// BoxCheckedListener writes changes back.
			SharedPreferences preferences = getSharedPreferences("Sync820iSetting", MODE_PRIVATE + MODE_MULTI_PROCESS);
			checkBox.setChecked(preferences.getBoolean("820iSyncWithPhemeris", true));
			checkBox.setOnCheckedChangeListener(new BoxCheckedListener(this));
		}
		
	}
	
	public void onBackClicked(View v) {  
		
	}
	
	/**
	 * Registers the receiver and shows the non-cancelable progress dialog. It then either connects
	 * first, in which case the receiver fetches the file once the link is up, or fetches at once.
	 */
	public void onStartClicked(View v) {
		registerReceiver(ephemerisReceiver, createReceiverFilter());
		// The dialog is built once and kept. showFailureDialog nulls the dialog, bar and texts, so
		// the next start builds it again.
		if(dialog == null || progressBar == null || dialogCheckBox == null || dialogButton == null || progressText == null || countText == null) {
			LayoutInflater inflater = getLayoutInflater();
			
			View layout = inflater.inflate(R.layout.dailog_uploadephemeris, null);
			
			Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setView(layout).setCancelable(false).show();
			
			progressBar = (ProgressBar)layout.findViewById(R.id.pb_dialog_uploadephemeris_message);
			progressText = (TextView) layout.findViewById(R.id.tv_dialog_uploadephemeris_progress);
			countText = (TextView) layout.findViewById(R.id.tv_dialog_uploadephemeris_count);
			dialogCheckBox = (CheckBox)layout.findViewById(R.id.cb_dialog_uploadephemeris);
			dialogButton = (Button)layout.findViewById(R.id.btn_dialog_uploadephemeris);
			
			if (dialogCheckBox != null) {
				dialogCheckBox.setVisibility(View.GONE);
			}
			
			if(dialogButton != null) {
				dialogButton.setVisibility(View.GONE);
			}
		}
		
		// If no data broadcast arrives over a live link within 20,000 ms (20 s),
		// ConnectTimeoutTask fails the upload; the receiver removes the timeout when it sees a
		// live link.
		if (!BleHelper.isConnected()) {
			state = EphemerisState.ConnectionDevice;
			BleHelper.connect();
			
			// Launch timeout task
			timeoutHandler.postDelayed(connectTimeoutTask, 20000);
		}
		else {
			fetchEPOFile();
		} 
	}
	
	/**
	 * Pending handler tasks are left as they are here; the receiver removes them before it calls
	 * this method.
	 */
	final void showFailureDialog() {
		try {
			unregisterReceiver(ephemerisReceiver);
		}
		catch(IllegalArgumentException e){
			
		}
		
		// With these nulled, onResume no longer restarts tasks and SendTask stops updating the
		// progress views.
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
			progressBar = null;
			progressText = null;
			countText = null;
		}
				
		Builder builder = new AlertDialog.Builder(this);
		builder
		.setTitle(R.string.STRING_M3_EPHEMERIS_DIALOG_MESSAGE_FAILED)
		.setMessage(String.format(this.getString(R.string.STRING_M3_2_MSG01, deviceName)))
		.setOnCancelListener(new FinishCancelListener(this))
		.show();
	}
	
	public void onNotNowClicked(View v) {
		stopAndNavigate();
		finishWithNavigation();
	}
	
	/**
	 * Acts only on a connected link. From pairing it sends the command with code 5 and opens
	 * DeviceActivity; otherwise it sends code 62 and arms RetryTask after 1 s, which does nothing
	 * outside the start and stop states.
	 */
	private void stopAndNavigate() {
		if (BleHelper.isConnected()) {
			if (isComeFromPairing) {
				sendAbortCommand();
	    		startActivity(new Intent(this, DeviceActivity.class));
			}
			else {
				sendRetryCommand();
			}
		}
	}
	
	final void finishWithNavigation() {
		// The pending tasks are removed before finishing so none posts a BLE write or dialog after
		// the activity is gone.
		timeoutHandler.removeCallbacks(connectTimeoutTask);
		sendHandler.removeCallbacks(sendTask);
		retryHandler.removeCallbacks(retryTask);
		
	    if (isComeFromPairing) {
	    	startActivity(new Intent(this, DeviceActivity.class));
	    }
	    
	    finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The tasks onPause removed start again, unless the failure dialog (which clears dialog)
		// has already ended the transfer.
		if (dialog == null)
			return;
		// Removing before posting keeps one copy of each task queued. During the transfer, the
		// send loop picks up at recordIndex; in the start or stop phase, a retry fires at once,
		// resends the command and counts toward the limit.
		if (state == EphemerisState.sendEPOData) {
			sendHandler.removeCallbacks(sendTask);
			sendHandler.post(sendTask);
		}
		else if (state == EphemerisState.startSendingEPOData || state == EphemerisState.stopSendingEPOData) {
			retryHandler.removeCallbacks(retryTask);
			retryHandler.post(retryTask);
		}
	}
	
	@Override
	protected void onPause() {
		// This pauses the transfer while the screen is hidden. The connect timeout keeps running.
		sendHandler.removeCallbacks(sendTask);
		retryHandler.removeCallbacks(retryTask);
		
		super.onPause();
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	onNotNowClicked(null);
        }           
        
        return super.onKeyDown(keyCode, event); 
    } 
	
	private void sendAbortCommand() {
		// Command frame: a zero byte, the command code, then BleHelper's command channel. Replies
		// are read in the same layout, with zero first and the code second.
		byte[] sendData = new byte[3];
	    sendData[0] = 0;
	    sendData[1] = 5;
	    sendData[2] = BleHelper.commandChannel;
	    
	    BleHelper.send(sendData);
	}
	
	private void sendRetryCommand() {
		byte[] sendData = new byte[3];
		sendData[0] = 0;
		sendData[1] = 62;
		sendData[2] = BleHelper.commandChannel;
		
		BleHelper.send(sendData);
	    retryHandler.postDelayed(retryTask, 1000);
	}

	final void fetchEPOFile() {
		state = EphemerisState.fetchEPOFileFromCloud;
		
		try {
			// The folder path's separators are written as %252F, which is %2F percent-encoded once
			// more, so the server receives encoded slashes before the file name.
			String fileURL = ProfileProvider.getServerUrl(this) + "/app/get/res/goliferesources%252Fepos%252F" + epoFileName;
			downloadFile(fileURL , epoFileName);
		}
		catch (Exception e) {
			showFailureDialog();
		}
	}
	
	private void downloadFile(String fileURL, String fileName) {
		// The download runs asynchronously into the directory GetFreeSpace gives for 12 MiB
		// (12,582,912 bytes), with the current token. DownloadCallback then continues with
		// loadEPOFile or the failure dialog.
		ApkDownloader apkDownloader = new ApkDownloader(new DownloadCallback(this));
		apkDownloader.execute(fileURL, GetFreeSpace.getPath_with_EnoughSpace(12 * 1024 * 1024, this), fileName, AppConfig.token);
	}	
	
	final void loadEPOFile() {
		try {
			// Asks with the same size as downloadFile, so it resolves the directory the same way
			// the download did.
			String path = GetFreeSpace.getPath_with_EnoughSpace(12 * 1024 * 1024, this);
			String filePath = path + File.separator + epoFileName;
			
			File file = new File(filePath); 
			if (file.exists() == true) {
				int length = (int) file.length();
				if (length >= recordSize) {
					byte[] bytes = new byte[length];
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
					in.read(bytes, 0, bytes.length);
		            in.close();
		            
		            // Split the file into fixed-size records
		            recordCount = length / recordSize;
		            if (recordCount != 0) {
		            	// Record i copies bytes i*73 to i*73+72; for example, record 2 starts at
		            	// byte 146.
		            	epoRecords = new byte[recordCount][recordSize];
		            	for (int index = 0; index < recordCount; index++) {
		            		for (int count = 0; count < recordSize; count++) {
		            			epoRecords[index][count] = bytes[index * recordSize + count];
		            		}
		            	}
		            }
		            
		            if (progressBar != null) {
		            	// The bar counts records, so each SendTask run moves it by one.
		            	progressBar.setMax(recordCount);
		            }
		            
		            sentCount = 0;
		            startSendingEPO();
				}
				else {
					// File is too small.
					showFailureDialog();
				}
			}
			else {	
				// Download failed.
				showFailureDialog();
			}
			
		}
		catch (Exception e) {
			showFailureDialog();
		}
	}
	
	/**
	 * Sends code 75 and arms RetryTask after 3 s. The receiver begins the records when code 76
	 * comes back.
	 */
	final void startSendingEPO() {
		state = EphemerisState.startSendingEPOData;
		
		byte[] sendData = new byte[3];
	    sendData[0] = 0;
	    sendData[1] = 75;
	    sendData[2] = BleHelper.commandChannel;
	    
	    BleHelper.send(sendData);
	    
	    retryHandler.postDelayed(retryTask, 3000);
	}
	
	/**
	 * Used when 76 arrives mid-transfer: the whole file is sent again from record 0.
	 */
	final void restartSending() {
		recordIndex = 0;
		sentCount = 0;
		beginDataTransfer();
	}
	
	/**
	 * Queues SendTask once; from then on it reposts itself for each record.
	 */
	final void beginDataTransfer() {
		state = EphemerisState.sendEPOData;
		chunkIndex = 0;
		sendHandler.post(sendTask);
	}
	
	final void resumeStopSending() {	
		stopSendingEPO();
	}
	
	/**
	 * Sent after the last record. Code 97 from the device completes the upload; without it,
	 * RetryTask resends at 1 s intervals.
	 */
	private void stopSendingEPO() {
		state = EphemerisState.stopSendingEPOData;
		
		byte[] sendData = new byte[3];
	    sendData[0] = 0;
	    sendData[1] = 96;
	    sendData[2] = BleHelper.commandChannel;
	    
	    BleHelper.send(sendData);
		retryHandler.postDelayed(retryTask, 1000); 
	}
	
	/**
	 * Setting End first makes the receiver ignore a lost link from now on. stopAndNavigate then
	 * sends the closing command, and the completion note's cancel finishes the screen.
	 */
	final void onSendComplete() {
		state = EphemerisState.End;
		
		try {
			unregisterReceiver(ephemerisReceiver);
		}
		catch(IllegalArgumentException e){
			
		}
		
		stopAndNavigate();
		Builder builder = new AlertDialog.Builder(this);
		builder
		.setMessage(R.string.STRING_M3_EPHEMERIS_DIALOG_MESSAGE_COMPLETE)
		.setOnCancelListener(new FinishCancelListener(this))
		.show();
	}	

	/** The EPO file's download: once it is on the phone it is loaded and sent, else the failure is shown. */
	static class DownloadCallback implements ApkDownloader.taskCallback {
		private final Ephemerisfor820IActivitry activity;

		DownloadCallback(Ephemerisfor820IActivitry activity) {
			this.activity = activity;
		}

		@Override
		public void doInBackground(int percent) {
		}

		@Override
		public void doPostExecute(String result) {
		}

		@Override
		public void doPostStatus(DownloadStatus status) {
			if (status == DownloadStatus.finish) {
				activity.loadEPOFile();
			} else {
				activity.showFailureDialog();
			}
		}
	}

	enum EphemerisState {
		/**
		 * With no failure, the states after Initial are entered in this order.
		 */
		Initial, ConnectionDevice, fetchEPOFileFromCloud, startSendingEPOData, sendEPOData, stopSendingEPOData, End
	}

	/** The watch did not connect within 20 seconds. */
	static class ConnectTimeoutTask implements Runnable {
		private final Ephemerisfor820IActivitry activity;

		ConnectTimeoutTask(Ephemerisfor820IActivitry activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.showFailureDialog();
		}
	}

	/**
	 * The watch's replies: once connected the file is fetched; 76 (EPO session open) starts the
	 * records, or starts them over when it comes during the transfer; 97 (session closed) ends it.
	 * A lost link fails the upload.
	 */
	static class EphemerisReceiver extends BroadcastReceiver {
		private final Ephemerisfor820IActivitry activity;

		EphemerisReceiver(Ephemerisfor820IActivitry activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action means a lost link or failed service discovery. All three timers are
			// removed before failing, unless the upload has already ended.
			if (!"ACTION_DATA_AVAILABLE_820i".equals(intent.getAction())) {
				if (activity.state != EphemerisState.End) {
					activity.timeoutHandler.removeCallbacks(activity.connectTimeoutTask);
					activity.retryHandler.removeCallbacks(activity.retryTask);
					activity.sendHandler.removeCallbacks(activity.sendTask);
					activity.showFailureDialog();
				}
				return;
			}
			byte[] data = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
			// While connecting, the first data broadcast over a live link counts as the
			// connection, whatever its bytes.
			if (activity.state == EphemerisState.ConnectionDevice && BleHelper.isConnected()) {
				activity.timeoutHandler.removeCallbacks(activity.connectTimeoutTask);
				activity.fetchEPOFile();
				return;
			}
			if (data == null || data.length < 2 || data[0] != 0) {
				return;
			}
			switch (data[1]) {
				case 76:
					activity.retryHandler.removeCallbacks(activity.retryTask);
					// The reply ends the start command's resends, so the counter starts fresh for
					// the stop command.
					activity.retryCount = 0;
					if (activity.state == EphemerisState.startSendingEPOData) {
						activity.beginDataTransfer();
					} else if (activity.state == EphemerisState.sendEPOData) {
						activity.sendHandler.removeCallbacks(activity.sendTask);
						// The queued send is removed first, so only one send loop runs after the
						// rewind.
						activity.restartSending();
					}
					break;
				case 97:
					// A 97 outside the stop phase is ignored.
					if (activity.state == EphemerisState.stopSendingEPOData) {
						activity.retryHandler.removeCallbacks(activity.retryTask);
						activity.onSendComplete();
					}
					break;
				default:
					break;
			}
		}
	}

	/** No reply to the start or stop command: it is sent again, five times at most, then the upload fails. */
	static class RetryTask implements Runnable {
		private final Ephemerisfor820IActivitry activity;

		RetryTask(Ephemerisfor820IActivitry activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Runs still queued in any other state do nothing.
			if (activity.state != EphemerisState.startSendingEPOData && activity.state != EphemerisState.stopSendingEPOData) {
				return;
			}
			// retryCount counts resends, so with maxRetries 5 a command goes out six times. The
			// failure comes about 18 s after the first start command (6 × 3 s), or 6 s after the
			// first stop command (6 × 1 s).
			if (activity.retryCount >= activity.maxRetries) {
				activity.showFailureDialog();
				return;
			}
			activity.retryCount++;
			if (activity.state == EphemerisState.startSendingEPOData) {
				activity.startSendingEPO();
			} else {
				activity.stopSendingEPO();
			}
		}
	}

	/** Sends the next 73-byte record and shows the progress; after the last one the session is closed. */
	static class SendTask implements Runnable {
		private final Ephemerisfor820IActivitry activity;

		SendTask(Ephemerisfor820IActivitry activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Once every record is out, for example recordIndex 100 of 100, it sends the stop
			// command instead of a record.
			if (activity.recordIndex >= activity.recordCount) {
				activity.resumeStopSending();
				return;
			}
			BleHelper.send(activity.epoRecords[activity.recordIndex]);
			activity.recordIndex++;
			activity.chunkIndex++;
			activity.sentCount++;
			if (activity.progressBar != null) {
				activity.progressBar.setProgress(activity.sentCount);
				// Whole-number percent: 37 of 100 records shows 37%, and 1 of 3 shows 33%.
				activity.progressText.setText(activity.sentCount * 100 / activity.recordCount + "%");
				activity.countText.setText(activity.sentCount + "/" + activity.recordCount);
			}
			// Reposting with no delay sends one record per pass of the UI message queue, so
			// replies and input are handled between records.
			activity.sendHandler.post(this);
		}
	}

	/** The "upload with every sync" box. */
	static class BoxCheckedListener implements CompoundButton.OnCheckedChangeListener {
		private final Ephemerisfor820IActivitry activity;

		BoxCheckedListener(Ephemerisfor820IActivitry activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Written synchronously with commit, to the same file and key that onCreate reads.
			activity.getSharedPreferences("Sync820iSetting", MODE_MULTI_PROCESS).edit().putBoolean("820iSyncWithPhemeris", isChecked).commit();
		}
	}

	/** The failure or completion dialog closed: the screen ends. */
	static class FinishCancelListener implements DialogInterface.OnCancelListener {
		private final Ephemerisfor820IActivitry activity;

		FinishCancelListener(Ephemerisfor820IActivitry activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.finishWithNavigation();
		}
	}
}
