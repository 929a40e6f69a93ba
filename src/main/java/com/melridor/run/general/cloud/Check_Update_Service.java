/*
 * Checks a remote endpoint for a newer build and reports the outcome through broadcasts. Each
 * start command launches a new UpdateCheckTask thread. The thread first tests connectivity, then
 * runs checkForUpdate, which sends a GET with a custom User-Agent and compares the returned
 * "version" with the installed versionCode. A differing version with an install URL sends
 * "_ACTION_UPDATE_NEED_UPDATE" carrying the URL; a completed status code sends
 * "_ACTION_UPDATE_COMPLETED". No network, or an exception during the check, sends no broadcast at
 * all.
 */
package com.melridor.run.general.cloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.app.config.EndpointConfig;
import com.melridor.run.general.R;

import java.util.Locale;

import org.json.JSONObject;

import tw.com.velrenia.net.AnyRestClient;

public class Check_Update_Service extends Service {

	/**
	 * Replaced with a new client on every check, so it only ever holds the most recent request's
	 * state.
	 */
	private AnyRestClient restClient;

	public void onCreate(){
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// The network request runs off the service's main thread, and every start command spawns
		// its own thread.
		Thread ut = new Thread(new UpdateCheckTask(this));
		ut.start();

		return super.onStartCommand(intent, flags, startId);
	}

	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	/**
	 * True only when an active network exists, reports itself connected and also reports itself
	 * available; with no active network the result is false.
	 */
	final boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if(networkInfo!=null&&networkInfo.isConnected()){
			return networkInfo.isAvailable();
		}
		return false;
	}

	final void checkForUpdate() {
		try{
			String appName = "MelriDor RUN";
			// The User-Agent is the empty string if the package lookup inside buildUserAgent
			// fails.
			String ua=buildUserAgent(Check_Update_Service.this, appName);

			restClient = new AnyRestClient(this);
			restClient.initialize(EndpointConfig.getUpdateEndpoint(this));
			restClient.SetTimeout(35);

			restClient.addHeader("User-Agent", ua);

			// Stays 0 when the package lookup fails, so any server version other than 0 then
			// counts as different.
			int version = 0;
			try{
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			}catch(PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			restClient.get("com.melridor.run.general?api_token=YOUR_API_TOKEN");
			// Any status other than 200 skips parsing and sends only the completed broadcast.
			if(restClient.getHttpStatusCode()==200) {
				JSONObject json = new JSONObject(restClient.getBody());
				// A missing install_url yields null, so only the completed broadcast below is sent.
				String u=json.optString("install_url", null);
				// A missing or non-numeric "version" reads as 0.
				int v = json.optInt("version", 0);
				
					System.out.println(">>>"+v+"<<"+version);
				// need to update
				if (u != null && v != version) {
					Intent i = new Intent("_ACTION_UPDATE_NEED_UPDATE");
					// Restricting the intent to this package keeps the install URL inside the app;
					// the completed broadcast carries no such restriction.
					i.setPackage(getPackageName());
					i.putExtra("url", u);
					sendBroadcast(i);
				}
				// Completed ends every check, after the need-update broadcast when there is one.
				Intent i = new Intent("_ACTION_UPDATE_COMPLETED");
				sendBroadcast(i);
			}
			else{
				Intent i = new Intent("_ACTION_UPDATE_COMPLETED");
			    sendBroadcast(i);
			}
		}
		catch(Exception e){
			// A thrown exception, for example from malformed JSON, ends the check after both
			// broadcasts would have been sent, so listeners receive neither.
			e.printStackTrace();
		}
	}

	/**
	 * Builds the User-Agent header from app, device, SDK level and locale, for example "GOLIFERUN
	 * MelriDor RUN <package> <model> <label> r12 V1.2 (23; en_US)".
	 */
	private static String buildUserAgent(Context ctx, String ua_appName) {
	    // Returned unchanged, as the empty string, when this app's package info cannot be found.
	    String tag = "";
	    try {
	        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	        int appVer = info.versionCode;
	        String verName = info.versionName;
	        int len = verName.length();
	        int i = 0;
	        for(; i < len; i++) {
	            String c = verName.substring(i, i+1);
	            if(c.equalsIgnoreCase(".")) {
	                break;
	            }
	        }

	        // The parts are joined with single spaces; the version code gets an "r" prefix and the
	        // version name a "V" prefix.
	        String userAgent = "GOLIFERUN" +" " + ua_appName
	                + " " + ctx.getApplicationContext().getPackageName()
	                + " " + android.os.Build.MODEL
	                + " " + ctx.getResources().getString(R.string.app_name)
	                + " r" + appVer + " V" + verName + " ("+ String.valueOf(android.os.Build.VERSION.SDK_INT) +"; " + Locale.getDefault().toString() + ")";
	        tag = userAgent;
	    } catch(PackageManager.NameNotFoundException e) {
	    }

	    return tag;
	}


	/** Off the service's main thread: asks for the latest build when there is a network. */
	static final class UpdateCheckTask implements Runnable {
		private final Check_Update_Service service;

		/**
		 * The service reference is kept so that run can call the service's package-private check
		 * methods.
		 */
		UpdateCheckTask(Check_Update_Service service) {
			this.service = service;
		}

		@Override
		public void run() {
			// With no usable network the task ends quietly and sends no broadcast.
			if (service.isNetworkAvailable()) service.checkForUpdate();
		}
	}
}
