/*
 * Runs the startup checks before the first real screen opens. On each onResume, it first offers to
 * share or discard a crash log kept in preferences. It then checks that the service package is
 * installed at a high enough version, and copies the bundled installer out of the assets when it
 * is not. startSession opens the shared health store, notes whether an account exists, and two
 * seconds later on a timer thread either asks for that account's token or routes to sign-in.
 * SplashAuthCallback stores the token and user id and makes sure a local profile exists, and
 * SplashHandler turns its messages into screen changes on the main thread.
 */
package com.melridor.run.general.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.melridor.run.general.R;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.melridor.run.general.common.CloudClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.velrenia.io.GetFreeSpace;
import tw.com.velrenia.util.HelperUtil;

public class SplashActivity extends Activity {
	private Timer timer;
	private final int initialState = 1;
	private boolean timerStarted = false;
	boolean accountExists = false;
	/**
	 * Holds the CrashIssue entry; both crash dialog buttons remove it, so each log is offered
	 * once.
	 */
	SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = getSharedPreferences("MelriDorExceptionHandler", 0);
		
		this.setContentView(R.layout.activity_splash);
	}
	
	final void continueStartup() {
		checkServicePack();
	}

	/**
	 * Runs on every return to this screen, for example after the share chooser or the installer,
	 * so the startup chain can run again; startSession guards its own part.
	 */
	protected void onResume() {
		super.onResume();
		com.umeng.a.b_2.a(this);
		
		final String crashLog = prefs.getString("CrashIssue", "");
		if (crashLog.length() != 0) {
			android.app.AlertDialog dialog = new AlertDialog.Builder(this).setTitle("OOPS").setMessage("Crash log exist, do some action?").
			                          setNegativeButton("No", new CrashNoClickListener(this)).
			                          setPositiveButton("Yes", new CrashSendClickListener(this, crashLog)).
			                          show();
		} else {
			continueStartup();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is not handled here and skips the default onKeyDown; every other key goes to super.
		return keyCode == KeyEvent.KEYCODE_BACK ? false : super.onKeyDown(keyCode, event);
	}
	
	private void checkServicePack() {
		if (!isServicePackInstalled()) {
			new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_1_MSG10)
	        .setCancelable(false)
	        .setPositiveButton(com.melridor.run.general.R.string.STRING_M0_4_NEXT, new ServiceMissingOkListener(this)).show();
		} else {
			startSession();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isServicePackInstalled() {
		boolean result = false;
		List<ApplicationInfo> packs = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo info : packs) {
			if (info.packageName.equals("com.quaravel.services")) {
				// A match counts only if the first value from getInstalledApps, read as an
				// integer, is at least 32; either way, the loop stops at the first match.
				if (Integer.valueOf(HelperUtil.getInstalledApps("com.quaravel.services", this)[0]) >= 32) result = true;
				break;
			}
		}
		
		return result;
	}
	
	final void installServicePack() {
		try {
			InputStream myInput = null;
			myInput = getAssets().open("MelriDor_ServicePack.apk");
			
			// Asks for a directory with 12582912 bytes (12 MiB) free; a null result means none was
			// found, and the screen is left.
			String APKPath = GetFreeSpace.getPath_with_EnoughSpace(12582912L, this);
			if (null != APKPath) {
				APKPath = APKPath + File.separator + "MelriDor_ServicePack.apk";
				File apk = new File(APKPath);
				// Any older copy is removed before the asset is copied over in 8 KB chunks.
				if (apk.exists()) apk.delete();
				
				OutputStream myOutput = new FileOutputStream(APKPath);
				
				byte[] buffer = new byte[8 * 1024];
				int length;
				while ((length = myInput.read(buffer, 0, buffer.length)) != -1) {
					myOutput.write(buffer, 0, length);
				}
				
				myOutput.close();
				myInput.close();
				
				// Opens the package installer on the copied file with request code 1;
				// onActivityResult only passes the result to super, so startup continues through
				// onResume.
				startActivityForResult(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + APKPath), "application/vnd.android.package-archive"), 1);
			} else {
				onBackPressed();
			}
		} catch (Exception e) {
			// A failure to open, copy or launch leaves the screen.
			onBackPressed();
		}
	}

	private void startSession() {
		// Keeps a repeated onResume from opening the store and starting the timer a second time.
		if (timerStarted) return;
		// Sets the shared store that other screens, such as SetMoodActivity, read, and opens it
		// before they use it.
		com.melridor.run.general.common.ActivityRepository.DeviceStore = new com.melridor.db.HealthDao(this);
		com.melridor.run.general.common.ActivityRepository.DeviceStore.open();
		// SplashTimerTask reads this flag two seconds later.
		if ((AccountManager.get(this).getAccountsByType("com.quaravel.wsfms").length > 0)) {
			accountExists = true;
		} else {
			accountExists = false;
		}
		
		timer = new Timer();
		// The task runs once, after 2000 ms, on the timer's own thread.
		timer.schedule(new SplashTimerTask(this), 2000);
		timerStarted = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != timer) {
			// Cancelling stops the task from firing after the screen is gone.
			if (timerStarted) timer.cancel();
			timer.purge();
		}
	}

	final void showErrorDialog() {
		// Cancelling this dialog finishes the activity.
		AlertDialog d = new AlertDialog.Builder(this).setMessage(R.string.STRING_M0_2_MSG12).setOnCancelListener(new SplashCancelListener(this)).
		                                              show();
	}
	
    /**
     * SplashTimerTask and SplashAuthCallback reach these two through their activity reference.
     */
    AccountManagerCallback<Bundle> authCallback = new SplashAuthCallback(this);
	Handler handler = new SplashHandler(this);

	static final int TO_LOGIN = 1;
	static final int TO_MAIN = 2;
	static final int ERROR = 3;

	/** "No" on the crash dialog: forget the log and go on. */
	static final class CrashNoClickListener implements DialogInterface.OnClickListener {
		private final SplashActivity activity;

		CrashNoClickListener(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.prefs.edit().remove("CrashIssue").commit();
			activity.continueStartup();
		}
	}

	/** "Yes" on the crash dialog: hand the log to a mail or share app, forget it and go on. */
	static final class CrashSendClickListener implements DialogInterface.OnClickListener {
		private final SplashActivity activity;
		private final String log;

		CrashSendClickListener(SplashActivity activity, String log) {
			this.activity = activity;
			this.log = log;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, log);
			activity.startActivity(Intent.createChooser(send, null));
			activity.prefs.edit().remove("CrashIssue").commit();
			activity.continueStartup();
		}
	}

	/**
	 * The service dialog cannot be cancelled, so this button is its only way forward.
	 */
	static final class ServiceMissingOkListener implements DialogInterface.OnClickListener {
		private final SplashActivity activity;

		ServiceMissingOkListener(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.installServicePack();
		}
	}

	/** After the splash delay: a stored account asks for its token, else the sign-in screen opens. */
	static final class SplashTimerTask extends TimerTask {
		private final SplashActivity activity;

		SplashTimerTask(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.accountExists) {
				AccountManager am = AccountManager.get(activity);
				// With a null handler, the callback runs on the main thread.
				am.getAuthToken(am.getAccountsByType("com.quaravel.wsfms")[0], "", null, false, activity.authCallback, null);
			} else {
				activity.handler.sendEmptyMessage(TO_LOGIN);
			}
		}
	}

	/**
	 * The stored account's token: keeps it and the account's gid for the cloud calls, makes sure the
	 * store has a profile for the account (the cloud's; My Activities needs one), then opens My
	 * Activities.
	 */
	static final class SplashAuthCallback implements AccountManagerCallback<Bundle> {
		private final SplashActivity activity;

		SplashAuthCallback(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				// Any failure here, such as a cancelled token request or a missing account, is
				// sent as ERROR.
				Bundle result = future.getResult();
				AccountManager am = AccountManager.get(activity);
				final Account account = am.getAccountsByType("com.quaravel.wsfms")[0];
				AppConfig.token = result.getString(AccountManager.KEY_AUTHTOKEN);
				// The gid user data becomes the user id that SetMoodActivity later parses as an
				// integer.
				AppConfig.userId = am.getUserData(account, "gid");
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs on its own thread because fetchProfile goes to the cloud; a stored
						// profile skips the fetch.
						if (ActivityRepository.DeviceStore.getMemberProfiles().isEmpty()) {
							ActivityRepository.DeviceStore.saveMemberProfile(CloudClient.fetchProfile(activity, account.name));
						}
						activity.handler.sendEmptyMessage(TO_MAIN);
					}
				}).start();
			} catch (Exception e) {
				activity.handler.sendEmptyMessage(ERROR);
			}
		}
	}

	static final class SplashHandler extends Handler {
		private final SplashActivity activity;

		SplashHandler(SplashActivity activity) {
			// Bound to the main looper, so the timer and worker threads can hand screen changes to
			// the UI thread.
			super(android.os.Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TO_LOGIN:
				activity.startActivity(new Intent(activity, LoginActivity.class));
				// finish keeps the splash screen out of the back stack.
				activity.finish();
				break;
			case TO_MAIN:
				activity.startActivity(new Intent(activity, MyActivitiesActivity.class));
				activity.finish();
				break;
			case ERROR:
				activity.showErrorDialog();
				break;
			}
		}
	}

	static final class SplashCancelListener implements DialogInterface.OnCancelListener {
		private final SplashActivity activity;

		SplashCancelListener(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.finish();
		}
	}
}
