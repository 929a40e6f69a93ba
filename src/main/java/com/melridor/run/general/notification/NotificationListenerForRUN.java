/*
 * Forwards phone calls, SMS and posted notifications from other apps to two BLE watch links,
 * BleController and BleConnection. On creation it publishes itself in AppState, starts a
 * call-state listener, connects both links to their saved MAC addresses and schedules a 30-second
 * poll. onNotificationPosted maps the posting package to a NotifySource and extracts text from the
 * extras, then from the ticker text, then by reflection on the ticker view. All sources end in
 * dispatchNotification, which drops quick repeats and sends to each watch whose preferences enable
 * the key. The preference objects are assigned only inside connectXpro and connect110i, so those
 * calls must come before any dispatch.
 */
package com.melridor.run.general.notification;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.widget.RemoteViews;

import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.ble.BleConnection;
import com.melridor.run.general.common.AppState;
import com.melridor.run.general.common.ConnectMode;
import com.melridor.service.MelriDorNotificationListenerService.NotifySource;
import com.melridor.run.general.ui.model.NotifyMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NotificationListenerForRUN extends NotificationListenerService {
	
	/**
	 * These are assigned in connectXpro and connect110i and later read by dispatchNotification;
	 * MODE_MULTI_PROCESS lets other processes' writes to the same files be seen.
	 */
	public static SharedPreferences xproPrefs = null, legacyPrefs = null;
	/**
	 * These static fields are the duplicate-filter state, shared by call events, SMS and app
	 * notifications alike.
	 */
	private static NotifySource lastCategory = NotifySource.Default;
	private static long lastPostTime = 0;
	private static NotifySource previousCategory = NotifySource.Default;
	private static String previousText = "";
	
	/**
	 * Set by PollTask on its first run; onDestroy checks it so that it only unregisters a receiver
	 * that was actually registered.
	 */
	boolean receiverRegistered = false;
	private Handler handler = new Handler();
    private Runnable pollTask = new PollTask(this);
    long idleSince = 0;
    
    final BroadcastReceiver notifyReceiver = new NotificationReceiver(this);
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This must be assigned before the connect calls, because they take AppState.service as
		// the links' context.
		AppState.service=this;
		// Telephony state monitor
		AppState.phoneStateMonitor = new PhoneStateMonitor();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(AppState.phoneStateMonitor,PhoneStateListener.LISTEN_CALL_STATE);
		connectXpro(false);
		connect110i(false);
		// The first poll, and with it the SMS and Bluetooth receiver, starts 30 seconds after
		// creation.
		handler.postDelayed(pollTask,30000);
	}
	
	@Override
	public void onDestroy() {

		// Removing the pending poll stops its self-rescheduling chain.
		handler.removeCallbacks(pollTask);
		if (receiverRegistered) {
			try { unregisterReceiver(notifyReceiver); } catch (IllegalArgumentException e) { }
		}
		
		ConnectMode mode = BleController.instance.getConnectMode();
		// A link is left up when its mode is App or Both, so the app keeps using it after this
		// service ends.
		if (mode != ConnectMode.App && mode != ConnectMode.Both) {
			BleController.instance.disconnect();
		}
		
		ConnectMode lmode = BleConnection.instance.getConnectMode();
		if (lmode != ConnectMode.App && lmode != ConnectMode.Both) {
				BleConnection.instance.disconnect();
		}
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops call-state callbacks before the shared monitor reference is cleared.
		telephonyManager.listen(AppState.phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
		AppState.phoneStateMonitor=null;
		
		super.onDestroy();
	}
	
	public static void connectXpro(boolean useAsService) {
		
		BleController.instance.setContext(AppState.service);

		// The existing link is torn down before initialize, so each call starts from a fresh
		// connection attempt.
		BleController.instance.disconnect(); // disconnect last connection

		BleController.instance.initialize();

		if (!BleController.instance.isConnected()) {
			
			xproPrefs = BleController.instance.getContext().getSharedPreferences("Seletc_XPRO_Setting", Context.MODE_MULTI_PROCESS);
			// With no saved device this returns the empty string, and that empty address is still
			// handed to the controller.
			String lastDeviceAddress = xproPrefs.getString("macAddress", "");
			BleController.instance.setMacAddress(lastDeviceAddress);
			BleController.instance.connect(false, useAsService);
		}
	}
	
	public static void disconnectXpro() {
		BleController.instance.disconnect();
	}

	public static void connect110i(boolean useAsService) {
		
		BleConnection.instance.setContext(AppState.service);

		BleConnection.instance.disconnect(); // disconnect last connection

		BleConnection.instance.initialize();

		if (!BleConnection.instance.isConnected()) {

			// Mirrors connectXpro for the second link, reading from its own preference file.
			legacyPrefs = BleConnection.instance.getContext().getSharedPreferences("Seletc_110i_Setting", Context.MODE_MULTI_PROCESS);
			String lastDeviceAddress = legacyPrefs.getString("macAddress", "");
			BleConnection.instance.setMacAddress(lastDeviceAddress);
			BleConnection.instance.connect(false, useAsService);
		}
	}
	
	public static void disconnect110i() {
		BleConnection.instance.disconnect();
	}

	public static void disconnectAll() {
		disconnectXpro();
		disconnect110i();
	}

	// false once the app has reset a link: the next poll connects that watch again.
	private static boolean xproConnectionState = true, i110ConnectionState = true;

	/** Drops the X-PRO link and forgets its address. */
	public static void resetXProConnection() {
		BleController.instance.disconnect();
		BleController.instance.setMacAddress("");
	}

	/**
	 * Same as resetXProConnection, but for the BleConnection link.
	 */
	public static void reset110iConnection() {
		BleConnection.instance.disconnect();
		BleConnection.instance.setMacAddress("");
	}

	public static void setXProConnectionState(boolean connected) {
		xproConnectionState = connected;
	}

	public static void set110iConnectionState(boolean connected) {
		i110ConnectionState = connected;
	}

	/** Forwards an incoming call (the caller's number) to the watches, and its end. */
	static class PhoneStateMonitor extends PhoneStateListener {
		private boolean ringing = false;

		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			// A ringing call sends phoneOn with the number, or "" when it is null. The first later
			// state change sends a single phoneOff; for example RINGING then OFFHOOK sends
			// phoneOff, and a following IDLE sends nothing because ringing is already false.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				ringing = true;
				dispatchNotification(NotifySource.phoneOn, phoneNumber == null ? "" : phoneNumber, "Notification_Phone");
			} else if (ringing) {
				ringing = false;
				dispatchNotification(NotifySource.phoneOff, "", "Notification_Phone");
			}
		}
	}

	/** Every 30 seconds: listens for SMS and Bluetooth changes and connects a watch whose link was reset. */
	static class PollTask implements Runnable {
		private final NotificationListenerForRUN service;

		PollTask(NotificationListenerForRUN service) {
			this.service = service;
		}

		@Override
		public void run() {
			// Registration waits until the first poll and runs only once, guarded by the flag.
			if (!service.receiverRegistered) {
				IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				service.registerReceiver(service.notifyReceiver, filter);
				service.receiverRegistered = true;
			}
			if (!xproConnectionState) {
				// The flag is set back to true before reconnecting, so each reset leads to a
				// single reconnect attempt.
				xproConnectionState = true;
				connectXpro(false);
			}
			if (!i110ConnectionState) {
				i110ConnectionState = true;
				connect110i(false);
			}
			// Rescheduling itself keeps the poll running every 30 seconds until onDestroy removes
			// it.
			service.handler.postDelayed(this, 30000);
		}
	}

	/** An SMS goes to the watches; Bluetooth switched on connects them again at the next poll. */
	static class NotificationReceiver extends BroadcastReceiver {
		NotificationReceiver(NotificationListenerForRUN service) {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
				// Each SMS part in the intent is dispatched on its own as "address:body".
				for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
					dispatchNotification(NotifySource.SMS, sms.getOriginatingAddress() + ":" + sms.getMessageBody(), "Notification_SMS");
				}
			} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
				setXProConnectionState(false);
				set110iConnectionState(false);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		
		String packageName = sbn.getPackageName();
		
		// The category is reset for each notification, so a package missing from the list is sent
		// as Default.
		lastCategory = NotifySource.Default;
 
    	for (int i=0; i<AppState.packageNames.length; i++) {

    		if (AppState.packageNames[i].equalsIgnoreCase(packageName)) {    			
    			// Relies on AppState.packageNames being in the same order as NotifySource; index
    			// i selects the category of the same position.
    			lastCategory = NotifySource.values()[i];
    			break;
    		}
    	}
 
  		String notifyBody = "";
    	 
	    Notification returnValue = sbn.getNotification();

	    // 1st trial
	    if (Build.VERSION.SDK_INT >= 19) {
	    	// On API 19 and above the text comes from the notification extras.
	    	notifyBody = extractNotificationText(returnValue.extras);
		}

	    // 2nd trial
	    if (notifyBody.length() == 0 && returnValue.tickerText != null) {
	    	if ((int)returnValue.tickerText.length() == 0) {
	    		RemoteViews views = returnValue.tickerView;
	    		if (views != null) {
	    	    	// collect the text values stored in the ticker view's actions
	    	    	try {
	    	    	    // For an empty ticker text, every String or SpannableString "value" found
	    	    	    // in the ticker view's "mActions" entries is joined with ":". Any
	    	    	    // exception keeps whatever text was already collected.
	    	    	    Field[] fields = views.getClass().getDeclaredFields();
	    	    	    for (int i = 0; i < fields.length; i++) {
	    	    	    	Field f = fields[i];
	    	    	    	f.setAccessible(true);
	    	    	    	if (!f.getName().equals("mActions")) continue;
	    	    	  
	    	    	    	for (Object o : (ArrayList<?>) f.get(views)) {
	    	    	    		Class<?> klass = o.getClass();
	    	    	    		for (Field field : klass.getDeclaredFields()) {
	    	    	    			field.setAccessible(true);
	    	    	    			if (!field.getName().equals("value")) continue;

	    	    	    			if (field.get(o) instanceof String || field.get(o) instanceof SpannableString) {
	    	    	    				if (notifyBody.length() > 0) notifyBody += ":";
	    	    	    				try { notifyBody += field.get(o).toString(); } catch (Exception ignored) { }
	    	    	    			}
	    	    	    		}
	    	    	    	}
	    	    	    }
	    	    	}
	    	    	catch (Exception e) {}
	    		}
	    	}
	    	else {
	    		notifyBody = returnValue.tickerText.toString();
	    	}
	    }
	    
	    // A full-width colon is converted to ASCII, so every part separator in the text is the
	    // same.
	    notifyBody = notifyBody.replace("\uff1a",":");
    	
	    if (notifyBody.length() == 0) {
	    	// Empty text becomes "<label> has New Message!" for unlisted packages, and plain "New
	    	// Message!" for listed ones.
	    	if (lastCategory == NotifySource.Default) {
	    		notifyBody = getAppLabel(packageName);
	    	}
	    	else {
	    		notifyBody = "New Message!";
	    	}
	    }

	    dispatchNotification(lastCategory, notifyBody,packageName);
	}

    /**
     * Joins title, text and subText, for example "Title", "Body", "Sub" giving "Title:Body-Sub".
     * With no title the result is "Body-Sub"; with nothing present, or on any exception, it is "".
     */
    private String extractNotificationText(Bundle extras) {

      String stack = "";
      
      try {
    	  
  		CharSequence title = extras.getCharSequence("android.title");
    	if (title != null) stack = "" + title;
    	
        CharSequence text = extras.getCharSequence("android.text");
        if (text != null) stack += (stack.length() == 0 ? "" : ":") + text;

    	CharSequence subText = extras.getCharSequence("android.subText");
        if (subText != null) stack += (stack.length() == 0 ? "" : "-") + subText;
	    
      }
      catch (Exception e) {
    	  stack = "";
      }
      
      return stack;
    }
	
    /**
     * Falls back to plain "New Message!" when the package has no installed application info.
     */
    private String getAppLabel(String packageName) {

    	PackageManager packageManager = getApplicationContext().getPackageManager();
    	ApplicationInfo info = null;

    	try {
    		info = packageManager.getApplicationInfo(packageName, 0);
    	} catch (final PackageManager.NameNotFoundException e) {
    		info = null;
    	}

    	String text = "New Message!";
    	if (info != null) {
    		text = packageManager.getApplicationLabel(info) + " has " + text;
    	}

    	return text;
    }
    
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
    
  	public static void dispatchNotification(NotifySource category, String notifyText, String key) {
  		
  		// A notification is skipped when its category matches the last one, its text matches
  		// ignoring case, and it comes within 2000 ms of the last sent one. lastPostTime moves only
  		// on a send, so repeats at 0, 1500 and 2500 ms send the first and third.
  		boolean shouldExecute = true;
  		
  		// the same message repeated within two seconds is ignored
  		if (previousCategory == category && previousText.equalsIgnoreCase(notifyText)) {
  			if ((System.currentTimeMillis()-lastPostTime)<2000) {
  				shouldExecute = false;
  			}
  		}

  		if (shouldExecute) {
  			lastPostTime = System.currentTimeMillis();
  		}
  		// The previous category and text are updated even for skipped messages.
  		previousCategory = category;
  		previousText = notifyText;
  		
  		if (shouldExecute) {
  			
	  		// The key is a package name, or one of the two fixed keys; when no preference is
	  		// stored, only SMS and phone calls default to enabled.
	  		if ((xproPrefs.getBoolean(key,(key.equals("Notification_SMS") || key.equals("Notification_Phone"))))) {

  				if (!BleController.instance.isConnected()) {
  					// When the link is down it only triggers a reconnect, and this message is not
  					// sent.
  					BleController.instance.reconnect();
  				}
  				else {	
	  				NotifyMessage message = new NotifyMessage();
	  				message.setCategory(category.ordinal());
	  				message.setText(notifyText);
					BleController.instance.sendNotification(message);
  				}
	  		}
	  		
	  		// The second link is checked against its own preferences and connection state,
	  		// separately from the first.
	  		if (legacyPrefs.getBoolean(key, (key.equals("Notification_SMS") || key.equals("Notification_Phone")))) {

				if (!BleConnection.instance.isConnected()) {
					BleConnection.instance.reconnect();
				}
				else {	
  					NotifyMessage message = new NotifyMessage();
  					message.setCategory(category.ordinal());
  					message.setText(notifyText);
  					BleConnection.instance.sendNotification(message);
				}
	  		}
  		}
  	}   	
}
