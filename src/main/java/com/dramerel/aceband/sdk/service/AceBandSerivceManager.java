/*
 * Keeps one process-wide manager that starts and binds AceBandService, then connects it to the
 * band whose address was saved through Keeper. bindDevice saves the device and binds. When the
 * binding completes, the connection callback takes the service, registers the SDK manager as its
 * observer and connects. unBindDevice clears the saved device and undoes these steps: it shuts
 * down the executors, turns off auto reconnect, then disconnects, closes, unbinds and stops the
 * service.
 */
package com.dramerel.aceband.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dramerel.aceband.ble.sync.BleTask;
import com.dramerel.aceband.ble.util.Keeper;
import com.dramerel.aceband.sdk.AceBandSDKManager;

public class AceBandSerivceManager {
	Context mContext;
	private static AceBandSerivceManager aceBandSerivceManager = new AceBandSerivceManager();
	private AceBandSerivceManager () {
	}
	public static AceBandSerivceManager getInstance(){
		return aceBandSerivceManager;
	}
	private BluetoothGattObserver listener;
	
	public void bindDevice(Context activity,String macAddress, String devicename){
		Keeper.saveBindDevice(activity, macAddress, devicename);
		bindService(activity);
	}
	public void bindService(Context activity){
		BleTask.initExecutors();
		// The application context from the first call is kept for all later calls, so an Activity
		// passed in is not held and later arguments are ignored here.
		if(mContext == null) {
			mContext = activity.getApplicationContext();
		}
		Intent intent = new Intent(mContext, AceBandService.class);
		// Starting the service as well as binding it keeps it running after unbinding, until
		// unBindService calls stopService.
		mContext.startService(intent);
		mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	AceBandService aceBandService;
	String mDeviceAddress;

	static final String TAG = AceBandSerivceManager.class.getSimpleName();
	public AceBandService getAceBandService(){
		return aceBandService;
	}
	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			aceBandService = ((AceBandService.LocalBinder) service).getService();
			// A failed initialize is only logged, and the code still goes on to register and
			// connect.
			if (!aceBandService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			// Connects to the bound device once the service is available.
			mDeviceAddress = Keeper.getBindDeviceMacAddress(mContext);
			// Removing the observer before adding it keeps the SDK manager registered once, even
			// when this callback runs again.
			aceBandService.unRegisterObserver(AceBandSDKManager.getInstance());
			aceBandService.registerObserver(AceBandSDKManager.getInstance());
			aceBandService.connect(mDeviceAddress);
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			aceBandService = null;
		}
	};
	public void unBindDevice(Context activity){
		Keeper.clearBindDevice(activity);
		unBindService();
	}
	public void unBindService(){
		BleTask.shutdownExecutors();
		AceBandService.setAutoReConnect(false);
		// With no connected service, nothing is unbound or stopped. Any exception during teardown
		// is printed and swallowed.
		if(aceBandService!=null){
			try {
				aceBandService.disconnect();
				aceBandService.close();
				mContext.unbindService(mServiceConnection);
				Intent intent = new Intent(mContext, AceBandService.class);
				mContext.stopService(intent);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the address read at the last service connection, or null before the first one.
	 */
	public String getConnectedMacAddress() {
		return mDeviceAddress;
	}
}
