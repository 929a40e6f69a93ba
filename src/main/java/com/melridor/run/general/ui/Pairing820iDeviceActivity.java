/*
 * Second step of pairing an 820i watch: the user types the four digits the watch shows. A match
 * sends a confirmation frame to the watch, replaces any stored 820i record with a new one, and
 * arms a two-second timer. The pairing values come from the static fields that PairingActivity's
 * receiver fills. When the watch accepts, or the timer fires, onPairingStart refreshes the
 * account's auth token; the token callback posts a message that calls onPairingSuccess, which
 * sends a cancel frame if still connected and opens DeviceActivity. A cancel from the watch before
 * the code is accepted goes back.
 */
package com.melridor.run.general.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.ble.BleHelper;
import com.melridor.run.general.ui.helper.ProgressHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Pairing820iDeviceActivity extends PairingActivity {
	private ProgressHelper stateHelper = new ProgressHelper(this);
	private TextView errorView = null;
	private TextView descView = null;
	EditText pairingCodeInput = null;
	
	DeviceRecord pairingDevice = null;
	/**
	 * Set once the correct code is entered; after that, a cancel from the watch no longer leaves
	 * the screen.
	 */
	private boolean submitted = false;
	
	@Override
	protected void onPairingStart() {
		refreshAuthToken();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// The layout is inflated on every resume, so the views and listeners are looked up again
		// each time and the error display starts hidden.
		setContentView(R.layout.activity_pairing820idevice);
		errorView = (TextView) findViewById(R.id.tv_pairing820idevic_error);
		descView = (TextView) findViewById(R.id.tv_pairing820idevic_desc);
		pairingCodeInput = (EditText) findViewById(R.id.ed_pairing820idevic_pairing_code);
		pairingCodeInput.setOnKeyListener(new PairingCodeKeyListener(this));
		pairingCodeInput.addTextChangedListener(new PairingCodeTextWatcher(this));
		
		updateErrorState(false);
		
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	@Override
	protected void onPairingCancel(){
		// Before the code is accepted, a cancel from the watch or a failed link leaves the screen.
		if(!submitted){
			onBackClicked(null);
		}
	}
	
	private void updateErrorState(boolean error){
		if (error) {
			errorView.setVisibility(View.VISIBLE);
			descView.setTextAppearance(getApplicationContext(), R.style.device_pairing_desc_error);
			
			// The field is cleared first, so getText is empty and the hint becomes just a tab and
			// an X, shown in red.
			pairingCodeInput.setText("");
			pairingCodeInput.setHintTextColor(Color.RED);
			pairingCodeInput.setHint(pairingCodeInput.getText().toString() + "\tX");
		} else {
			errorView.setVisibility(View.INVISIBLE);
			descView.setTextAppearance(getApplicationContext(), R.style.device_pairing_desc_normal);
		}
	}
	
	final void verifyPairingCode() {
		String code = pairingCodeInput.getText().toString();
		boolean isCodeCorrect = false;

		// Any length other than four fails; for example, three digits followed by Enter show the
		// error. Letter case is ignored when matching.
		if (code.length() == 4) {
			isCodeCorrect = code.equalsIgnoreCase(pairingCode) ? true : false;
		}
		if (isCodeCorrect) {
			stateHelper.show(false);
			submitted = true;
			
			// After this, the watch gets 0x00, 0x04 and the channel byte taken from frame 3.
			updateErrorState(false);
			// confirm the pairing code to the watch
			BleHelper.send(new byte[] { 0x00, 0x04, PairingActivity.pairingCommandCode });

			// drop any previously paired 820i before storing the new one
			List<DeviceRecord> records = ActivityRepository.DeviceStore.getDeviceInfos();
			// Every stored 820i record is deleted, whatever its MAC.
			for (DeviceRecord record : records) {
				if (record.getModel().equals("GoWatch820i")) {
					ActivityRepository.DeviceStore.deleteDeviceInfoByMac(record.getMacAddress());
				}
			}

			pairingDevice = new DeviceRecord();
			JSONObject newDevice = new JSONObject();
			try {
				// serialNumber is stored empty. The other three values are whatever frames 3 and
				// 14 last set, and are empty strings if neither arrived.
				newDevice.put("pairCode", pairingCode);
				newDevice.put("pairTime", pairingTime);
				newDevice.put("serialNumber", "");
				newDevice.put("firmwareVersion", firmwareVersion);
			} catch (JSONException e) {
			}
			pairingDevice.setDetails(newDevice.toString());
			// The record belongs to the current user's id and is marked active, uncommitted and
			// not deleted.
			pairingDevice.setGid(Integer.valueOf(AppConfig.userId));
			pairingDevice.setCommit(false);
			pairingDevice.setDelete(false);
			pairingDevice.setActive(true);
			pairingDevice.setLastSyncTime(new Date());
			// The MAC is the first scan result's address, taken when frame 3 arrived; the record
			// is also saved under that key.
			pairingDevice.setMacAddress(pairingListener);
			pairingDevice.setProductLine("GoWatch820i");
			pairingDevice.setDisplayName("");
			
			ActivityRepository.DeviceStore.saveDeviceInfo(pairingDevice, pairingListener);
            
			// If the watch has not answered with frame 4 within timeoutMillis, PairingTimeoutTask
			// carries on anyway.
			timeoutHandler.postDelayed(timeoutTask, timeoutMillis);
		} else {
			updateErrorState(true);
		}
	}
	
	final void refreshAuthToken() {
		// Invalidating the cached token of the first account of this type forces getAuthToken to
		// fetch a new one; the result arrives in authCallback.
		AccountManager accountManager = AccountManager.get(this);
		accountManager.invalidateAuthToken("com.quaravel.wsfms",
				AccountManager.get(this).peekAuthToken(
						AccountManager.get(this).getAccountsByType(
								"com.quaravel.wsfms")[0], ""));
		AccountManager.get(this).getAuthToken(
				AccountManager.get(this).getAccountsByType("com.quaravel.wsfms")[0], 
				"",
				null, 
				false, 
				authCallback,
				null);
	}
	
	private final int timeoutMillis = 2000;
	private Handler timeoutHandler = new Handler();
	private Runnable timeoutTask = new PairingTimeoutTask(this);

	
	final void onPairingSuccess(){
		stateHelper.hide();
		// Frame 0x00, 0x05 and BleHelper.cancelCode ends the session on the watch; it is sent only
		// while the link is up.
		if (BleHelper.isConnected()) {
			sendCancelCommand();
		}

		startActivity(new Intent(this, DeviceActivity.class));
		finish();
	}
	
	private void sendCancelCommand(){
		BleHelper.send(new byte[]{ 0x00, 0x05, BleHelper.cancelCode });
	}
	
	private AccountManagerCallback<Bundle> authCallback = new AuthTokenCallback2(this);
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * can start the next screen.
	 */
	Handler messageHandler = new MessageHandler(this);
	

	/** Enter on the code field checks the code. */
	static class PairingCodeKeyListener implements View.OnKeyListener {
		private final Pairing820iDeviceActivity activity;

		PairingCodeKeyListener(Pairing820iDeviceActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the key release triggers a check, so one Enter press checks the code once.
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
				activity.verifyPairingCode();
				return true;
			}
			return false;
		}
	}

	/** The fourth character typed checks the code. */
	static class PairingCodeTextWatcher implements TextWatcher {
		private final Pairing820iDeviceActivity activity;

		PairingCodeTextWatcher(Pairing820iDeviceActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Exactly four characters triggers a check. A wrong code clears the field, which calls
			// this again at length zero and does nothing.
			if (s.length() == 4) {
				activity.verifyPairingCode();
			}
		}
	}

	/** Two seconds after the code went to the watch the pairing goes on, whether or not the watch answered. */
	static class PairingTimeoutTask implements Runnable {
		private final Pairing820iDeviceActivity activity;

		PairingTimeoutTask(Pairing820iDeviceActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Goes on as if the watch had accepted the code.
			activity.onPairingStart();
		}
	}

	/** A fresh session token for the account; the pairing then ends. */
	static class AuthTokenCallback2 implements AccountManagerCallback<Bundle> {
		private final Pairing820iDeviceActivity activity;

		AuthTokenCallback2(Pairing820iDeviceActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				// On any failure, AppConfig.token keeps its old value, and the message is sent
				// either way.
				AppConfig.token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
			} catch (Exception e) {
			}
			activity.messageHandler.sendEmptyMessage(0);
		}
	}

	static class MessageHandler extends Handler {
		private final Pairing820iDeviceActivity activity;

		MessageHandler(Pairing820iDeviceActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// A finishing activity ignores the message, so a late callback does not open
			// DeviceActivity a second time.
			if (!activity.isFinishing()) {
				activity.onPairingSuccess();
			}
		}
	}
}
