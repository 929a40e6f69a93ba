/*
 * Hosts the app's three tab screens and runs the checks made when the main screen opens. onCreate
 * restores or adds the health tab and wires the radio group, so onCheckedChanged hides every tab
 * fragment and then shows or lazily adds the chosen one in one transaction. It also verifies the
 * saved account, prompts for notification access and registers a receiver for update broadcasts.
 * That receiver asks before downloading a new package, shows progress, and posts an install
 * notification only after a signature match. onResume reconnects stored devices at most once per
 * two minutes, and the environment dialogs come back through onActivityResult.
 */
package com.melridor.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.account.EmailAccountApi;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.MelridorUtils;
import com.melridor.contract.DeviceContract;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.R;
import com.melridor.ble.callback.BleCallbacks;
import com.melridor.ble.callback.TransferCallbacks;
import com.melridor.sync.DeviceConnector;
import com.melridor.sync.HealthDataRepository;
import com.melridor.sync.NotificationListenerHelper;
import com.melridor.ui.fragment.DeviceFragment;
import com.melridor.ui.fragment.HealthFragment;
import com.melridor.ui.fragment.MeFragment;
import com.melridor.ui.util.AppUtils;
import com.app.config.EndpointConfig;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.velrenia.io.GetFreeSpace;
import tw.com.velrenia.net.ApkDownloader;

/**
 * Implements the radio group listener itself, so tab switching needs no separate listener object.
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Public fields; each fragment reference stays null until initView finds it among the restored
	 * fragments or a tab selection creates it.
	 */
	public RadioButton devRadioButton;
	public HealthFragment healthFragment;
	public DeviceFragment deviceFragment;

	private MeFragment meFragment;
	/**
	 * Static, so every instance shares it; it stays true for two seconds after the first back
	 * press and is reset on a Timer thread.
	 */
	private static Boolean exitPressed = false;
	/**
	 * Created on demand when the user accepts an update and set back to null once the download
	 * finishes, which is why the progress callback checks it before use.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Registered in onCreate and unregistered in onDestroy; it reacts only to the update action
	 * with a url extra, and shows nothing once the activity is finishing.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_NEED_UPDATE")) {
				final String url = intent.getStringExtra("url");
				if (url != null && !isFinishing()) {
					new AlertDialog.Builder(MainActivity.this)
							.setMessage(R.string.String_Fetch_New_Version)
							.setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (progressDialog == null)
										progressDialog = new ProgressDialog(MainActivity.this);
									progressDialog.setMax(100);
									progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progressDialog.show();
									// The directory returned here is reused below, joined with the
									// file name, both to check the downloaded package and to build
									// the install intent.
									final String filePath = GetFreeSpace.getPath_with_EnoughSpace(12582912L, MainActivity.this);
									// The downloader receives the url, directory and file name in
									// that order; progress values from doInBackground are drawn
									// against the maximum of 100 set above.
									new ApkDownloader(new ApkDownloader.taskCallback() {
										@Override
										public void doPostExecute(String result) {
										}

										@Override
										public void doInBackground(int a) {
											if (progressDialog != null)
												progressDialog.setProgress(a);
										}

										@Override
										public void doPostStatus(EndpointConfig.DownloadStatus status) {
											// Only the finish status is handled; any other status
											// leaves the progress dialog on screen.
											if (status == EndpointConfig.DownloadStatus.finish) {
												if (progressDialog != null) {
													progressDialog.dismiss();
													progressDialog = null;
												}

												// Installs only when the downloaded archive carries
												// the same signatures as the installed app; if the
												// archive is unreadable or unsigned, the update
												// stops without a message.
												if (!hasSameSignatureAsApp(filePath + File.separator + "GoFIT.apk"))
													return;

												Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + filePath + File.separator + "GoFIT.apk"), "application/vnd.android.package-archive");
												try {
													TaskStackBuilder stackBuilder = TaskStackBuilder.create(MainActivity.this);
													stackBuilder.addNextIntent(intent);
													// The value 1026 serves as both the pending intent
													// request code and the notification id, so a later
													// update replaces the earlier notification instead
													// of adding a second one.
													PendingIntent pIntent = stackBuilder.getPendingIntent(1026, PendingIntent.FLAG_UPDATE_CURRENT);
													NotificationManager notification_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
													notification_manager.notify(1026, new Notification.Builder(MainActivity.this)
															.setSmallIcon(R.drawable.notification_icon_gofit)
															.setContentTitle(getString(R.string.GoRUN_AppName))
															.setContentIntent(pIntent)
															.setOngoing(false)
															.setAutoCancel(true)
															.setPriority(Notification.PRIORITY_DEFAULT)
															.setContentText(getString(R.string.String_Click_To_Update))
															.build());
												} catch (NullPointerException e) {
													startActivity(intent);
												}
											}
										}
									}).execute(url, filePath, "GoFIT.apk");
									// Closes the confirmation dialog right after the download
									// starts, while the progress dialog stays visible.
									dialog.dismiss();
								}
							})
							.setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				}
			}
		}
	};
	/**
	 * Shared by the unverified-account popup and its explanation view; the buttons on both views
	 * dismiss this same dialog.
	 */
	private Dialog accountDialog = null;

	/**
	 * Compares the signature array read from the package file with the installed package's array,
	 * element by element in order, using Arrays.equals. It returns false when the archive cannot
	 * be parsed, has no signatures, or this app's own package lookup fails.
	 */
	private boolean hasSameSignatureAsApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0)
				return false;
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Request codes for the introduction screen; onActivityResult uses them to reopen the dialog
	 * that launched it.
	 */
	private final int envCheckRequestCode = 8792;
	private final int envSwitchRequestCode = 8793;
	/**
	 * Each holds the dialog currently shown or null, so the dismiss helpers can be called again
	 * without effect.
	 */
	private AlertDialog envCheckDialog = null;
	private AlertDialog envSwitchDialog = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initView looks up the radio group and the fragment
		// container.
		setContentView(R.layout.activity_main);
		initView();

		// Runs before the notification prompt; it may start an asynchronous login whose result
		// shows its own popup later.
		checkAccountVerification();

		// When notification access is off, offers a shortcut to the system settings; cancelling
		// only closes the prompt, which appears again the next time the activity is created.
		if (!NotificationListenerHelper.isNotificationListenerEnabled(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.String_Help_Device_Remove_Device_Tips_Title)
					.setMessage(R.string.String_Open_Tip)
					.setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NotificationListenerHelper.openNotificationSettings(MainActivity.this);
						}
					})
					.setNegativeButton(R.string.String_Cancel, null)
					.show();
		}
		AlarmScheduler.setAppContext(MainActivity.this);
		// From Android 13 the not-exported flag keeps other apps from sending this update action.
		IntentFilter updateFilter = new IntentFilter("ACTION_NEED_UPDATE");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updateReceiver, updateFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(updateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//自动同步
		SharedPreferences sp = getSharedPreferences("auto_connection", Context.MODE_PRIVATE);
		long time = System.currentTimeMillis() - sp.getLong("time", 0);
		// Example: a pass saved at 1,000,000 ms and a resume at 1,100,000 ms give 100,000, which
		// is not above 120000, so nothing happens; at 1,130,000 ms the gap is 130,000 and each
		// stored device that is not connected gets a connect attempt.
		if (time > 120000L) {
			List<DeviceRecord> devices = new HealthDataRepository().getDevices(this);
			for (DeviceRecord device : devices) {
				// Builds one connector per stored record, choosing the device type from the
				// product line and from whether the device supports notifications.
				DeviceConnector connector = new DeviceConnector(this, MelridorUtils.parseDeviceType(device.getProductLine(), MelridorUtils.supportsNotification(device)));
				if (!connector.isDeviceConnected()) {
					connector.connect(new BleCallbacks.ResultCallback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError(int errorCode, String errorMessage) {
						}
					});
				}
			}
			// Saved once the attempts are started, not when they finish, because the callbacks
			// ignore both success and errors; a failed connect waits for the next two-minute
			// window.
			sp.edit().putLong("time", System.currentTimeMillis()).apply();
		}
	}

	private void initView() {
		// After a configuration change or process restore, the fragment manager already holds the
		// tab fragments; picking them up here stops a second copy from being added on top.
		List<Fragment> restored = getSupportFragmentManager().getFragments();
		if (restored != null) {
			for (Fragment fragment : restored) {
				if (fragment instanceof HealthFragment) {
					healthFragment = (HealthFragment) fragment;
				} else if (fragment instanceof DeviceFragment) {
					deviceFragment = (DeviceFragment) fragment;
				} else if (fragment instanceof MeFragment) {
					meFragment = (MeFragment) fragment;
				}
			}
		}
		// Only the health tab is added at start; the other tabs are created the first time they
		// are selected.
		if (healthFragment == null) {
			healthFragment = new HealthFragment();
			//开启事务
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			//添加碎片
			transaction.add(R.id.layout, healthFragment);
			//提交事务
			transaction.commit();
		}

		((RadioGroup) findViewById(R.id.radio)).setOnCheckedChangeListener(this);
		devRadioButton = (RadioButton) findViewById(R.id.rb_dev);
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reads the checked id from the group rather than from the checkedId argument; an id
		// outside the three cases only hides every fragment.
		int id = group.getCheckedRadioButtonId();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		//隐藏所有fragment
		hideAllFragments(ft);
		switch (id) {
			case R.id.rb_health:
				// A new fragment is added already visible, while an existing one was just hidden
				// by hideAllFragments and is shown again, so the chosen tab ends visible and the
				// others stay hidden.
				if (healthFragment == null) {
					healthFragment = new HealthFragment();
					ft.add(R.id.layout, healthFragment);
				} else {
					ft.show(healthFragment);
				}
				break;
			case R.id.rb_dev:
				if (deviceFragment == null) {
					deviceFragment = new DeviceFragment();
					ft.add(R.id.layout, deviceFragment);
				} else {
					ft.show(deviceFragment);
				}
				break;
			case R.id.rb_me:
				if (meFragment == null) {
					meFragment = new MeFragment();
					ft.add(R.id.layout, meFragment);
				} else {
					ft.show(meFragment);
				}
				break;
		}
		//不要忘记，提交事务
		ft.commit();
	}

	/**
	 * 隐藏所有引用的fragment
	 */
	private void hideAllFragments(FragmentTransaction ft) {
		// Skips fragments that are null or already hidden, so the transaction holds only the hide
		// operations it needs.
		if (healthFragment != null && !healthFragment.isHidden()) {
			ft.hide(healthFragment);
		}
		if (deviceFragment != null && !deviceFragment.isHidden()) {
			ft.hide(deviceFragment);
		}
		if (meFragment != null && !meFragment.isHidden()) {
			ft.hide(meFragment);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is intercepted, and it goes through exitOnDoubleBack.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				exitOnDoubleBack();
				break;
		}
		return false;

	}

	/**
	 * The first back press only shows a centered toast and sets the flag. A second press within
	 * 2000 ms calls onBackPressed. Otherwise the TimerTask clears the flag, and the next press
	 * starts over.
	 */
	private void exitOnDoubleBack() {
		if (!exitPressed) {
			exitPressed = true;

			Toast toast = Toast.makeText(this, getString(R.string.String_Exit_Tip), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					exitPressed = false;
				}
			}, 2000);
		} else {
			//整个程序退出
			onBackPressed();
		}
	}

	private void checkAccountVerification() {
		// A launching intent marked validated skips the network login entirely and marks the
		// account as verified.
		boolean b = getIntent().getBooleanExtra("validated", false);
		if (b) {
			DeviceContract.accountValidated = true;
			return;
		}
		final EmailAccountApi api = new EmailAccountApi();
		final String savedId = api.getSavedId(this);
		// Only native accounts are checked; for any other account type, accountValidated keeps its
		// current value.
		if (!api.isNativeAccount(this))
			return;
		api.login(this, savedId, api.getSavedPassword(this), new TransferCallbacks.PowerCallback() {
			@Override
			public void onPower(boolean validated) {
				DeviceContract.accountValidated = validated;
				if (!validated) {
					String preference = AppUtils.getPreference(MainActivity.this, "showtime");
					// The reminder shows when no show time is stored or when at least 10 days have
					// passed since it; a stored time 9 days old suppresses it, and at 10 days it
					// shows again.
					if (preference == null || AppUtils.daysBetween(new Date(Long.parseLong(preference)), new Date()) >= 10) {
						View root = View.inflate(MainActivity.this, R.layout.popupwindow_account, null);
						TextView temp = (TextView) root.findViewById(R.id.email);
						// Wraps the saved id in a colored font tag and inserts it into the body
						// string before rendering the text as HTML.
						temp.setText(Html.fromHtml(getString(R.string.String_Account_Unverified_Body, "<font color='#ff6005'>" + savedId + "</font>")));
						root.findViewById(R.id.to_why_confrim).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The explanation button reuses accountDialog: it dismisses the
								// dialog, swaps in the explanation layout and shows it again, so
								// the explanation's own button closes the same dialog.
								accountDialog.dismiss();
								final View root = View.inflate(MainActivity.this, R.layout.popupwindow_account_why, null);
								root.findViewById(R.id.ok_i_know).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										accountDialog.dismiss();
									}
								});
								accountDialog.setContentView(root);
								accountDialog.show();
							}
						});
						root.findViewById(R.id.ok_iknow).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								accountDialog.dismiss();
							}
						});
						// Created after the listeners are attached; they read accountDialog only
						// when clicked, and by then it is set.
						accountDialog = new Dialog(MainActivity.this);
						accountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						accountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						accountDialog.setContentView(root);
						accountDialog.show();
						//record show time
						HashMap<String, String> map = new HashMap<String, String>();
						// Stores the current time in milliseconds as text, the form that
						// Long.parseLong reads back above.
						map.put("showtime", System.currentTimeMillis() + "");
						AppUtils.savePreferences(MainActivity.this, map);
						// Also marks the profile tab's nickname in red if that tab already exists;
						// if it has not been created yet, no mark is added.
						if (MainActivity.this.meFragment != null)
							MainActivity.this.meFragment.nicknameView.setText(Html.fromHtml("<font color='#FF0000'>" + getString(R.string.String_Account_Unverified_Title) + "</font>"));//追加未验证提示
					}
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				// A login failure only shows an error toast, and accountValidated keeps its
				// previous value.
				AppUtils.showErrorToast(errorCode, errorMessage);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the environment introduction reopens whichever dialog launched it,
		// whatever the result code.
		switch (requestCode) {
			case envCheckRequestCode:
				showEnvCheckDialog();
				break;

			case envSwitchRequestCode:
				showEnvSwitchDialog();
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Clears the field after dismissing, so a repeated call or a later show starts from null.
	 */
	private void dismissEnvCheckDialog() {
		if (envCheckDialog != null) {
			envCheckDialog.dismiss();
			envCheckDialog = null;
		}
	}

	private void dismissEnvSwitchDialog() {
		if (envSwitchDialog != null) {
			envSwitchDialog.dismiss();
			envSwitchDialog = null;
		}
	}

	/**
	 * Does nothing while the activity is finishing, so no dialog is attached to a closing window.
	 */
	private void showEnvCheckDialog() {
		if (!isFinishing()) {
			View dialogView = getLayoutInflater().inflate(R.layout.dialog_check_environment, null);

			TextView linkView = (TextView) dialogView.findViewById(R.id.tv_dialog_check_link);
			linkView.setText(Html.fromHtml("<u>" + getString(R.string.String_Login_Dialog_Confirm_BTN_1_Env_China) + "</u>"));
			linkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starting the screen for a result before dismissing lets onActivityResult
					// bring this dialog back when the user returns.
					MainActivity.this.startActivityForResult(new Intent(MainActivity.this, EnvironmentIntroductionActivity.class), envCheckRequestCode);
					dismissEnvCheckDialog();
				}
			});

			final CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cb_dialog_check_env);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Writes the checkbox state to the show_environment_reminder preferences as
					// soon as it changes, without waiting for a button.
					getSharedPreferences("show_environment_reminder", Context.MODE_PRIVATE).edit().putBoolean("Don't Reminder", isChecked).apply();
				}
			});
			dialogView.findViewById(R.id.tv_dialog_check_env_pos_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming moves on to the switch dialog, which is shown before this one is
					// dismissed.
					showEnvSwitchDialog();
					dismissEnvCheckDialog();
				}
			});
			dialogView.findViewById(R.id.tv_dialog_check_env_neg_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissEnvCheckDialog();
				}
			});

			envCheckDialog = new AlertDialog.Builder(this).setView(dialogView).show();
		}
	}

	private void showEnvSwitchDialog() {
		if (!isFinishing()) {
			View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm_switch_environment, null);
			TextView linkView = (TextView) dialogView.findViewById(R.id.tv_dialog_check_link);
			linkView.setText(Html.fromHtml("<u>" + getString(R.string.String_Login_Dialog_Confirm_BTN_1_Env_China) + "</u>"));
			linkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.this.startActivityForResult(new Intent(MainActivity.this, EnvironmentIntroductionActivity.class), envSwitchRequestCode);
					dismissEnvSwitchDialog();
				}
			});

			dialogView.findViewById(R.id.tv_dialog_check_env_pos_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming the switch logs the user out through MelridorUtils before the
					// dialog closes.
					MelridorUtils.logout(MainActivity.this);
					dismissEnvSwitchDialog();
				}
			});
			dialogView.findViewById(R.id.tv_dialog_check_env_neg_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissEnvSwitchDialog();
				}
			});

			envSwitchDialog = new AlertDialog.Builder(this).setView(dialogView).show();
		}
	}

	/**
	 * Takes the clicked View, the signature Android requires for a click handler named in a
	 * layout, and opens the engineer-mode screen.
	 */
	public void onEngineerModeClicked(View view) {
		startActivity(new Intent(this, QAEngineerModeActivity.class));
	}
}
