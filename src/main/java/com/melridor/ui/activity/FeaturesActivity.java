/*
 * Shows a feature introduction for one device, picked by the "deviceId" Intent extra. initView
 * turns that id into a title, a DeviceModel, a page count and a Bluetooth name. It may ask whether
 * to reset the band, builds one FeaturesFragment per page, and then removes any bonded device with
 * that name. Pressing OK maps the same id to a command group and runs a Care or Watch sync through
 * BandSyncController, closing the screen when it succeeds. Devices with no sync group, or with
 * zero pages, finish with RESULT_OK straight away.
 */
package com.melridor.ui.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.command.CareCommand;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.customizeclass.CareSettings;
import com.melridor.customizeclass.WatchSettings;
import com.melridor.run.general.R;
import com.melridor.ble.callback.BleCallbacks.StatusCallback;
import com.melridor.sync.BandSyncController;
import com.melridor.ui.adapter.FragmentListPagerAdapter;
import com.melridor.ui.fragment.FeaturesFragment;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;
import com.melridor.ui.view.IndicatorView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;


public class FeaturesActivity extends LoginControllerActivity implements View.OnClickListener
{
	/**
	 * Set by initView and read later by the dialog buttons and the sync controller.
	 */
	private DeviceModel deviceType;
	private String deviceId;
	/**
	 * Created only for care, carex, carexhr, careone and care2hr, and null for every other id; it
	 * is used by the Care sync branch.
	 */
	public CareSettings careDeviceConfig;
	/**
	 * Created only for wxpro, w110i, w110iplus, carewatch and spovanpilot, and null otherwise; it
	 * is used by the Watch sync branch.
	 */
	public WatchSettings goWatchConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_features);
		initView();
	}

	/**
	 * Removes every bonded device whose name equals the given one exactly; devices that report a
	 * null name are skipped, and duplicates are all removed.
	 */
	private void unpairDeviceByName(String name)
	{
		BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		if (bondedDevices != null)
		{
			for (BluetoothDevice device : bondedDevices)
			{
				if (device.getName() != null && device.getName().equals(name))
				{
					unpairDevice(device);
				}
			}
		}
	}

	/**
	 * If the reflective call fails, the error is printed and the device stays bonded.
	 */
	private void unpairDevice(BluetoothDevice device)
	{
		try
		{
			// removeBond is a hidden API, so it is reached through reflection
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initView()
	{
		// Stays at 3 for fit and fitplus; the other cases override it, from 0 for pulse up to 6
		// for carexhr.
		int totalPageNumber = 3;
		String title;
		deviceId = getIntent().getStringExtra("deviceId");
		// Holds a Bluetooth device name, not an address; it is compared against bonded device
		// names at the end of initView.
		String macAddress;

		// A missing extra throws NullPointerException here, because switching on a null String
		// does; an unknown id reaches the default case and throws too.
		switch (deviceId)
		{
			case "fit":
				{
					title = getString(R.string.String_MelriDor_Fit);
					deviceType = DeviceModel.MelriDorFit;
					macAddress = "MELRIDOR Fit S100";
					break;
				}
			case "fitplus":
				{
					title = getString(R.string.String_MelriDor_FitPlus);
					deviceType = DeviceModel.MelriDorFitPlus;
					macAddress = "Electronic Scale";
					break;
				}
			case "care":
				{
					title = getString(R.string.String_MelriDor_Care);
					deviceType = DeviceModel.MelriDorCare;
					careDeviceConfig = new CareSettings(this, deviceType);
					macAddress = "MelriDor CARE";
					totalPageNumber = 5;
					break;
				}
			case "carex":
				{
					title = getString(R.string.String_MelriDor_Care_X);
					deviceType = DeviceModel.MelriDorCareX;
					careDeviceConfig = new CareSettings(this, deviceType);
					// The dialog does not block, so initView goes on to build the pages while it
					// is showing. Only the positive button sends the unlock command; the negative
					// button does nothing.
					new AlertDialog.Builder(this).setMessage(R.string.String_Initial_Band).setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							CareCommand.sendUnlock(deviceType);
						}
					}).setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
					macAddress = "MelriDor CAREX";
					totalPageNumber = 5;
					break;
				}
			case "carexhr":
				{
					title = getString(R.string.String_MelriDor_Care_X_HR);
					deviceType = DeviceModel.MelriDorCareXHR;
					careDeviceConfig = new CareSettings(this, deviceType);
					totalPageNumber = 6;
					new AlertDialog.Builder(this).setMessage(R.string.String_Initial_Band).setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							CareCommand.sendUnlock(deviceType);
						}
					}).setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
					macAddress = "MelriDor CAREX HR";
					break;
				}
			case "careone":
				{
					title = getString(R.string.String_MelriDor_Care_One);
					deviceType = DeviceModel.MelriDorCareOne;
					careDeviceConfig = new CareSettings(this, deviceType);
					macAddress = "Care One";
					totalPageNumber = 5;
					break;
				}
			case "care2hr":
				{
					title = getString(R.string.String_MelriDor_Care_2_HR);
					deviceType = DeviceModel.MelriDorCare2HR;
					careDeviceConfig = new CareSettings(this, deviceType);
					totalPageNumber = 2;
					new AlertDialog.Builder(this)
							.setMessage(R.string.String_Initial_Band)
							.setPositiveButton(R.string.String_Determine, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The positive button resets the Care 2 HR band and then
									// clears its user data, in that order.
									Care2HrBandManager.resetDevice();
									Care2HrBandManager.cleanUserAllData();
								}
							})
							.setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							})
							.show();
					macAddress = "Care 2 HR";
					break;
				}
			case "w820i":
				{
					title = getString(R.string.String_GW002);
					deviceType = DeviceModel.GoWatch820i;
					macAddress = "MelriDor_IRONMAN";
					totalPageNumber = 5;
					break;
				}
			case "wxpro":
				{
					title = getString(R.string.String_GW003);
					deviceType = DeviceModel.GoWatchXPRO;
					goWatchConfig = new WatchSettings(this, deviceType);
					macAddress = "GW003";
					totalPageNumber = 5;
					break;
				}
			case "w110i":
				{
					title = getString(R.string.String_GW005);
					deviceType = DeviceModel.GoWatch110i;
					goWatchConfig = new WatchSettings(this, deviceType);
					macAddress = "GW005";
					totalPageNumber = 5;
					break;
				}
			case "w110iplus":
				{
					title = getString(R.string.String_GW001);
					deviceType = DeviceModel.GoWatch110iPlus;
					goWatchConfig = new WatchSettings(this, deviceType);
					macAddress = "GW001";
					totalPageNumber = 5;
					break;
				}
			case "carewatch":
				{
					title = getString(R.string.String_GW004);
					deviceType = DeviceModel.CareWatch;
					goWatchConfig = new WatchSettings(this, deviceType);
					macAddress = "GW004";
					totalPageNumber = 5;
					break;
				}
			case "spovanpilot":
				{
					title = getString(R.string.String_SpovanPilot);
					deviceType = DeviceModel.SpovanPilot;
					goWatchConfig = new WatchSettings(this, deviceType);
					macAddress = "SPOVAN_PILOT";
					totalPageNumber = 5;
					break;
				}
			case "w790":
				{
					title = getString(R.string.String_GoWatch_790);
					deviceType = DeviceModel.GoWatch790;
					macAddress = "MelriDor_790";
					totalPageNumber = 1;
					break;
				}
			case "pulse":
				{
					title = getString(R.string.String_MelriDor_Pulse);
					deviceType = DeviceModel.MelriDorPulse;
					macAddress = "BT-BPM V125";
					totalPageNumber = 0;
					break;
				}
			default:
				{
					throw new NullPointerException("dev=null");
				}
		}
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		// Page indexes start at 1; for carexhr, for example, this builds six fragments with index
		// 1 to 6.
		for (int i = 1; i <= totalPageNumber; i++)
		{
			FeaturesFragment fragment = new FeaturesFragment();
			Bundle bundle = new Bundle();
			bundle.putString("deviceId", deviceId);
			bundle.putInt("index", i);
			fragment.setArguments(bundle);
			fragments.add(fragment);
		}
		// Only pulse has zero pages, so only pulse skips the pager and finishes at once.
		if (fragments.size() > 0)
		{
			FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
			ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
			viewPager.setAdapter(pagerAdapter);
			IndicatorView indicatorView = (IndicatorView) findViewById(R.id.indicatorView);
			indicatorView.setViewPager(viewPager);

			((TextView) findViewById(R.id.title)).setText(getString(R.string.String_Device_Intro_Title, title));
			TextView textView = (TextView) findViewById(R.id.ok);
			textView.setVisibility(View.VISIBLE);
			textView.setOnClickListener(this);

			findViewById(R.id.btn_back).setOnClickListener(this);
		}
		else
		{
			// finish does not return, so the unpairing step below still runs for a device with
			// zero pages.
			setResult(RESULT_OK);
			finish();
		}

		// Runs after the dialogs are shown and after the pages are set up, whatever the page
		// count.
		unpairDeviceByName(macAddress);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.ok:
				// The loading view is hidden again by a sync callback or by the default branch
				// below.
				Loading.show(this, false);
				BandSyncController syncController;
				int commandType;
				// Groups ids by the sync they need: 0 to 4 are Care bands and 5 to 9 are watches.
				// fit, fitplus, w820i, w790 and pulse fall to -1.
				switch (deviceId)
				{
					case "care":
						commandType = 0;
						break;
					case "carex":
						commandType = 1;
						break;
					case "carexhr":
						commandType = 2;
						break;
					case "careone":
						commandType = 3;
						break;
					case "care2hr":
						commandType = 4;
						break;
					case "wxpro":
						commandType = 5;
						break;
					case "w110i":
						commandType = 6;
						break;
					case "w110iplus":
						commandType = 7;
						break;
					case "carewatch":
						commandType = 8;
						break;
					case "spovanpilot":
						commandType = 9;
						break;
					default:
						commandType = -1;
						break;
				}

				switch (commandType)
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						{
							// Assigned inside the case so the callback can use this same instance
							// to unregister its receivers when the sync succeeds.
							syncController = new BandSyncController(this, deviceType);
							// On a Care sync error the loading view is hidden and the screen stays
							// open. The controller unregisters its receivers before either callback.
							syncController.startSync(careDeviceConfig, new StatusCallback()
							{
								@Override
								public void onSuccess()
								{
									syncController.unregisterReceivers();
									Loading.hide();
									setResult(RESULT_OK);
									finish();
								}

								@Override
								public void onQuery(String message)
								{
									// Progress messages from the sync replace the loading text.
									Loading.setStatus(message);
								}

								@Override
								public void onError(int id, String arg)
								{
									Loading.hide();
									AppUtils.showErrorToast(id, arg);
								}
							});
							break;
						}
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						{
							syncController = new BandSyncController(this, deviceType);
							syncController.startWatchSync(goWatchConfig, new StatusCallback()
							{
								@Override
								public void onSuccess()
								{
									syncController.unregisterReceivers();
									Loading.hide();
									setResult(RESULT_OK);
									finish();
								}

								@Override
								public void onQuery(String message)
								{
									Loading.setStatus(message);
								}

								@Override
								public void onError(int id, String arg)
								{
									Loading.hide();
									AppUtils.showErrorToast(id, arg);
									setResult(RESULT_OK);
									finish();
								}
							});
							break;
						}
					default:
						{
							// Devices with no sync group close right away with RESULT_OK and send
							// no command.
							Loading.hide();
							setResult(RESULT_OK);
							finish();
							break;
						}
				}
				break;
		}
	}

	/**
	 * Back sets RESULT_OK and calls finish, then still passes the key to the default handling;
	 * other keys only go to that default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
