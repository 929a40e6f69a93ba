package com.melridor.run.general.notification;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.widget.RemoteViews;

import com.melridor.run.general.ble.BleCtrl;
import com.melridor.run.general.ble.CBleConn;
import com.melridor.run.general.common.AppState;
import com.melridor.run.general.common.ConnectMode;
import com.melridor.service.MelriDorNotificationListenerService.NotifySource;
import com.melridor.run.general.ui.model.NotifyMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Listens to posted notifications, maps them to a category and forwards the text to whichever BLE
 * devices have that key enabled.
 */
public class NotificationListenerForRUN extends NotificationListenerService {
	
	public static SharedPreferences xproPrefs = null, legacyPrefs = null;
	private static NotifySource lastCategory = NotifySource.Default;
	private static long lastPostTime = 0;
	private static NotifySource previousCategory = NotifySource.Default;
	private static String previousText = "";
	
	boolean receiverRegistered = false;
	private Handler handler = new Handler();
    private Runnable pollTask = new PollTask(this);
    long idleSince = 0;
    
    final BroadcastReceiver notifyReceiver = new NotificationReceiver(this);
	
	@Override
	public void onCreate() {
		super.onCreate();
		AppState.service=this;
		// Telephony state monitor
		AppState.phoneStateMonitor = new PhoneStateMonitor();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(AppState.phoneStateMonitor,PhoneStateListener.LISTEN_CALL_STATE);
		connectXpro(false);
		connect110i(false);
		// The first poll runs 30 seconds after creation.
		handler.postDelayed(pollTask,30000);
	}
	
	@Override
	public void onDestroy() {

		if (receiverRegistered) {
			try { unregisterReceiver(notifyReceiver); } catch (IllegalArgumentException e) { }
		}
		
		ConnectMode mode = BleCtrl.instance.getConnectMode();
		// A device link is kept on teardown only when the app itself also uses it (App or Both
		// mode).
		if (mode != ConnectMode.App && mode != ConnectMode.Both) {
			BleCtrl.instance.disconnect();
		}
		
		ConnectMode lmode = CBleConn.instance.getConnectMode();
		if (lmode != ConnectMode.App && lmode != ConnectMode.Both) {
				CBleConn.instance.disconnect();
		}
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Stops call-state callbacks before the shared monitor reference is cleared.
		telephonyManager.listen(AppState.phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
		AppState.phoneStateMonitor=null;
		
		super.onDestroy();
	}
	
	public static void connectXpro(boolean useAsService) {
		
		// Requires AppState.service to be set, which onCreate does before calling this.
		BleCtrl.instance.setContext(AppState.service);

		// An existing connection is dropped and reinitialized before reconnecting to the saved
		// address.
		BleCtrl.instance.disconnect(); // disconnect last connection

		BleCtrl.instance.initialize();

		if (!BleCtrl.instance.isConnected()) {
			
			// Also assigns the static xproPrefs that dispatchNotification reads, so it must run
			// first.
			xproPrefs = BleCtrl.instance.getContext().getSharedPreferences("Seletc_XPRO_Setting", Context.MODE_MULTI_PROCESS);
			String lastDeviceAddress = xproPrefs.getString("macAddress", "");
			BleCtrl.instance.setMacAddress(lastDeviceAddress);
			BleCtrl.instance.connect(false, useAsService);
		}
	}
	
	public static void disconnectXpro() {
		BleCtrl.instance.disconnect();
	}

	public static void connect110i(boolean useAsService) {
		
		CBleConn.instance.setContext(AppState.service);

		CBleConn.instance.disconnect(); // disconnect last connection

		CBleConn.instance.initialize();

		if (!CBleConn.instance.isConnected()) {

			// Also assigns the static legacyPrefs that dispatchNotification reads.
			legacyPrefs = CBleConn.instance.getContext().getSharedPreferences("Seletc_110i_Setting", Context.MODE_MULTI_PROCESS);
			String lastDeviceAddress = legacyPrefs.getString("macAddress", "");
			CBleConn.instance.setMacAddress(lastDeviceAddress);
			CBleConn.instance.connect(false, useAsService);
		}
	}
	
	public static void disconnect110i() {
		CBleConn.instance.disconnect();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		
		String packageName = sbn.getPackageName();
		
		// Reset on every post so an unmatched package stays Default.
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
	    	notifyBody = extractNotificationText(returnValue.extras);
		}

	    // 2nd trial
	    if (notifyBody.length() == 0 && returnValue.tickerText != null) {
	    	// An empty ticker string makes the text get read by reflection from the ticker view's
	    	// "mActions" list, joining each String or SpannableString "value" field with ":".
	    	if ((int)returnValue.tickerText.length() == 0) {
	    		RemoteViews views = returnValue.tickerView;
	    		if (views != null) {
	    	    	// collect the text values stored in the ticker view's actions
	    	    	try {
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
	    
	    // Full-width colons become ASCII colons so every separator matches the ":" used here.
	    notifyBody = notifyBody.replace("\uff1a",":");
    	
	    // Unknown apps get their label ("X has New Message!"); known categories fall back to the
	    // generic text.
	    if (notifyBody.length() == 0) {
	    	if (lastCategory == NotifySource.Default) {
	    		notifyBody = getAppLabel(packageName);
	    	}
	    	else {
	    		notifyBody = "New Message!";
	    	}
	    }

	    dispatchNotification(lastCategory, notifyBody,packageName);
	}

    private String extractNotificationText(Bundle extras) {

      String stack = "";
      
      try {
    	  
  		CharSequence title = extras.getCharSequence("android.title");
    	if (title != null) stack = "" + title;
    	
        CharSequence text = extras.getCharSequence("android.text");
        // Title and text are joined with ":", subText is appended with "-", for example
        // "Alice:Hi-Work".
        if (text != null) stack += (stack.length() == 0 ? "" : ":") + text;

    	CharSequence subText = extras.getCharSequence("android.subText");
        if (subText != null) stack += (stack.length() == 0 ? "" : "-") + subText;
	    
      }
      catch (Exception e) {
    	  stack = "";
      }
      
      return stack;
    }
	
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
  		// Previous category and text update even for dropped duplicates.
  		previousCategory = category;
  		previousText = notifyText;
  		
  		if (shouldExecute) {
  			
	  		// The preference key defaults to true only for "Notification_SMS" and
	  		// "Notification_Phone", and to false for everything else.
	  		if ((xproPrefs.getBoolean(key,(key.equals("Notification_SMS") || key.equals("Notification_Phone"))))) {

  				// When disconnected this message is not queued; only a reconnect is started.
  				if (!BleCtrl.instance.isConnected()) {
  					BleCtrl.instance.reconnect();
  				}
  				else {	
	  				NotifyMessage message = new NotifyMessage();
	  				message.setCategory(category.ordinal());
	  				message.setText(notifyText);
					BleCtrl.instance.sendNotification(message);
  				}
	  		}
	  		
	  		if (legacyPrefs.getBoolean(key, (key.equals("Notification_SMS") || key.equals("Notification_Phone")))) {

				if (!CBleConn.instance.isConnected()) {
					CBleConn.instance.reconnect();
				}
				else {	
  					NotifyMessage message = new NotifyMessage();
  					message.setCategory(category.ordinal());
  					message.setText(notifyText);
  					CBleConn.instance.sendNotification(message);
				}
	  		}
  		}
  	}   	
}
