/*
 * Handles email registration, email login and social-network login against a REST endpoint, then
 * reports the outcome to a PowerCallback. Each entry point first overwrites the shared mContext
 * and listener fields, so all requests share them. It then posts JSON on a new thread and branches
 * on the HTTP status. A successful login persists the account in the "CurrentAccount" preferences
 * before the listener is told. Every failure goes through notifyError, which needs mContext set to
 * check connectivity.
 */
package com.melridor.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Patterns;

import com.app.config.EndpointConfig;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.ble.callback.TransferCallbacks;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.AccountHistory;
import com.melridor.sync.HealthDataRepository;
import com.melridor.sync.SocialAccountManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.net.AnyRestClient;

public class EmailAccountApi {
	private Context mContext;
	private TransferCallbacks.PowerCallback listener;

	/**
	 * The two path prefixes select the API version: register and login use version20160311, and
	 * social login uses version20151123.
	 */
	private final String version20151123 = "v20151123/";
	private final String version20160311 = "v20160311/";

	public EmailAccountApi() {}
	
	/**
	 * The gid argument is not used; only the boolean reaches the listener through onPower.
	 * Register passes false, email login passes the server's validated flag, and social login
	 * passes true.
	 */
	public void notifyAccountState(String gid, boolean exist) {
		if (listener != null) {
			listener.onPower(exist);
		}
	}
	
	/**
	 * When the network is unavailable, the given code and message are replaced by 601 with an
	 * empty message, so any failure while offline surfaces as 601. With no listener the error is
	 * dropped.
	 */
	public void notifyError(int error, String message) {
		if (listener != null){
			if(MelridorUtils.isNetworkAvailable(mContext)){
				listener.onError(error, message);
			}else{
				listener.onError(601, "");
			}
		}
	}

	/**
	 * Null yields false; otherwise the whole sequence must match Android's email address pattern,
	 * not just a prefix of it.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * Validation runs on the calling thread before any request. An invalid email reports 603 and a
	 * password under 8 characters reports 604, and in both cases no thread is started.
	 */
	public void register(final Activity activity, final String email, final String password, TransferCallbacks.PowerCallback listener) {
		this.mContext = activity;

		this.listener = listener;

		if (!isValidEmail(email)) {
			notifyError(603, null);
			return;
		}

		if (password.length() < 8) {
			notifyError(604, null);
			return;
		}

		new Thread() {
			@Override
			public void run() {
				// Gives the worker thread its own Looper before the request; Looper.loop at the
				// end keeps the thread processing messages after the outcome has been reported.
				Looper.prepare();

				try
				{
					AnyRestClient client = new AnyRestClient(mContext);
					client.initialize(EndpointConfig.getEndpoint(mContext));
					client.addHeader("User-Agent", MelridorUtils.getUserAgent(activity, "Stridely Move"));
					client.SetTimeout(120);

					JSONObject requestBody = new JSONObject();
					requestBody.put("username", email);
					requestBody.put("password", password);

					String url = version20160311 + "aaa/register";
					client.post(url, requestBody.toString());

					// A 200 reports success with exist false, and a 403 reads the "message" field
					// from a JSON body. A 301 or 302 reports the redirect target prefixed with
					// "RedirectedUrl:", and any other status is passed through as the error code.
					final int status = client.getHttpStatusCode();
					if (status == HttpStatus.SC_OK) {
						// OK
						notifyAccountState("", false);
					} else if (status == HttpStatus.SC_FORBIDDEN) {
						JSONObject errObj = new JSONObject(client.getBody());
						notifyError(status, errObj.optString("message"));
					} else if(status==HttpStatus.SC_MOVED_PERMANENTLY || status==HttpStatus.SC_MOVED_TEMPORARILY){
						notifyError(status, "RedirectedUrl:" + MelridorUtils.getRedirectLocation(client));
					} else {
						notifyError(status, null);
					}
				}
				catch (Exception e)
				{
					// Any exception from building the request, the call or parsing the body,
					// including a 403 body that is not JSON, is reported as 609 with the exception
					// text.
					notifyError(609, e.toString());
				}

				Looper.loop();
			}
		}.start();
	}

	/**
	 * Records the login in the account database with the current time as the last update; gid must
	 * be an int, so the caller converts the server's string.
	 */
	private void saveAccount(String email, String password, int gid) {
		AccountHistory history = new AccountHistory();
		history.setUserName(email);
		history.setPassword(password);
		history.setGidAndAvatar(mContext, gid);
		history.setLastUpdateTime(new Date().getTime());
		MelridorUtils.getDatabase(mContext).saveAccountHistory(history);
	}

	// login
	public void login(final Context context, final String email, final String password, TransferCallbacks.PowerCallback listener) {
		// Uses the same validation and threading as register, but success also requires an auth
		// cookie from the response.
		this.mContext = context;

		this.listener = listener;

		if (!isValidEmail(email)) {
			notifyError(603, null);
			return;
		}

		if (password.length() < 8) {
			notifyError(604, null);
			return;
		}

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				try
				{
					AnyRestClient client = new AnyRestClient(mContext);
					client.initialize(EndpointConfig.getEndpoint(mContext));
					client.addHeader("User-Agent", MelridorUtils.getUserAgent(context, "Stridely Move"));
					client.SetTimeout(120);

					JSONObject requestBody = new JSONObject();
					requestBody.put("username", email);
					requestBody.put("password", password);

					String url = version20160311 + "aaa/login";
					client.post(url, requestBody.toString());

					final int status = client.getHttpStatusCode();
					if (status == HttpStatus.SC_OK) {
						// OK
						String authToken = findSetCookie(client.getHeaderFields());
						if (authToken != null && authToken.length() != 0) {
							JSONObject jo = new JSONObject(client.getBody());
							// The account is written to the database and preferences before the
							// listener is told, so a listener reading the saved account sees this
							// login. A non-numeric gid throws NumberFormatException here, which
							// the catch turns into 609.
							saveAccount(email, password, Integer.valueOf(jo.getString("gid")));
							saveNativeAccount(context, jo.getString("gid"), email, password, authToken);
							notifyAccountState(jo.getString("gid"), jo.optInt("validated", 0) != 0);
						} else {
							notifyError(609, "cannot get AuthToken");
						}
					} else if (status == HttpStatus.SC_FORBIDDEN) {
						JSONObject errObj = new JSONObject(client.getBody());
						notifyError(status, errObj.optString("message"));
					} else if(status==HttpStatus.SC_MOVED_PERMANENTLY || status==HttpStatus.SC_MOVED_TEMPORARILY){
						notifyError(status, "RedirectedUrl:"+MelridorUtils.getRedirectLocation(client));
					} else {
						notifyError(status, null);
					}
				}
				catch (Exception e)
				{
					notifyError(609, e.toString());
				}

				Looper.loop();
			}
		}.start();
	}

	// without profile
	public void loginViaSocialNetwork(final Context context, final String requestBody,
									  TransferCallbacks.PowerCallback listener) {
		doSocialLogin(context, requestBody, false, listener);
	}

	// with profile
	public void loginViaSocialNetworkWithProfile(final Context context, final String requestBody,
												 TransferCallbacks.PowerCallback listener){
		doSocialLogin(context, requestBody, true, listener);
	}

	/**
	 * The caller supplies the full request body, which is posted unchanged; without a profile it
	 * is also stored so getThirdPartyRequestBody can return it.
	 */
	private void doSocialLogin(final Context context, final String requestBody, final boolean withProfile,
							   TransferCallbacks.PowerCallback listener){
		this.mContext = context;
		this.listener = listener;

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				try
				{
					AnyRestClient client = new AnyRestClient(mContext);
					client.initialize(EndpointConfig.getEndpoint(mContext));
					client.SetTimeout(120);
					client.addHeader("User-Agent", MelridorUtils.getUserAgent(context, "Stridely Move"));

					String url = version20151123 + "aaa/loginViaSocialNetwork";
					client.post(url, requestBody);

					final int status = client.getHttpStatusCode();
					if (status == HttpStatus.SC_OK) {
						// OK
						String authToken = findSetCookie(client.getHeaderFields());
						if (authToken != null && authToken.length() != 0) {
							final JSONObject jo = new JSONObject(client.getBody());
							// Without a profile, the account is saved and success is reported at
							// once. With a profile, nothing is saved here, and success is reported
							// only after fetchSocialNetworks calls back; a failed fetch becomes
							// 609.
							if(!withProfile){
								saveThirdPartyAccount(context, jo.getString("gid"), requestBody, authToken);
								notifyAccountState(jo.getString("gid"), true);
							}else{
								HealthDataRepository repository = new HealthDataRepository();
								repository.fetchSocialNetworks(mContext, new DataCallbacks.JsonArrayCallback() {
									@Override
									public void onJsonArray(JSONArray ja) {
										try {
											notifyAccountState(jo.getString("gid"), true);
										} catch (JSONException e) {
											notifyError(609, e.toString());
										}
									}

									@Override
									public void onError(int reason, String message) {
										notifyError(609, message);
									}
								});
							}

						} else {
							notifyError(609, "cannot get cookie");
						}
					} else if (status == HttpStatus.SC_FORBIDDEN) {
						JSONObject errObj = new JSONObject(client.getBody());
						notifyError(status, errObj.optString("message"));
					} else if(status==HttpStatus.SC_MOVED_PERMANENTLY || status==HttpStatus.SC_MOVED_TEMPORARILY){
						notifyError(status, "RedirectedUrl:"+MelridorUtils.getRedirectLocation(client));
					} else {
						notifyError(status, null);
					}
				}
				catch (Exception e)
				{
					notifyError(609, e.toString());
				}

				Looper.loop();
			}
		}.start();
	}

	/**
	 * Logs out any social account first, then marks the current account as native and stores gid,
	 * email as "id", the password and the session cookie. saveThirdPartyAccount writes the same
	 * file with the flag false and the request body instead of the credentials.
	 */
	private void saveNativeAccount(Context context, String gid, String email, String password, String sessionId) {
		new SocialAccountManager().logout(context);

		SharedPreferences sharedPreferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean("isMelriDorAccount", true).apply();
		sharedPreferences.edit().putString("gid", gid).apply();
		sharedPreferences.edit().putString("id", email).apply();
		sharedPreferences.edit().putString("password", password).apply();
		sharedPreferences.edit().putString("AuthToken", sessionId).apply();
	}

	private void saveThirdPartyAccount(Context context, String gid, String requestBody, String sessionId) {
		new SocialAccountManager().logout(context);

		SharedPreferences sharedPreferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean("isMelriDorAccount", false).apply();
		sharedPreferences.edit().putString("gid", gid).apply();
		sharedPreferences.edit().putString("thirdPartyRequestBody", requestBody).apply();
		sharedPreferences.edit().putString("AuthToken", sessionId).apply();
	}

	/**
	 * Returns false when nothing has been saved yet; the getters below return an empty string for
	 * a missing key.
	 */
	public boolean isNativeAccount(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("isMelriDorAccount", false);
	}

	public String getSavedId(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
		return sharedPreferences.getString("id", "");
	}

	public String getSavedPassword(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
		return sharedPreferences.getString("password", "");
	}

	public String getThirdPartyRequestBody(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
		return sharedPreferences.getString("thirdPartyRequestBody", "");
	}

	/**
	 * Header names are matched case-insensitively, null keys are skipped, and the first matching
	 * key wins.
	 */
	private String findSetCookie(Map<String, List<String>> headerFields){
		List<String> setCookies = null;
		Set<String> keys = headerFields.keySet();
		Iterator<String> keyIterator = keys.iterator();
		while(keyIterator.hasNext()){
			String key = keyIterator.next();
			if(key!=null && key.compareToIgnoreCase("Set-Cookie")==0){
				setCookies = headerFields.get(key);
				break;
			}
		}

		// Takes the last value of the list, so headers ["a=1", "b=2"] give "b=2"; with no
		// Set-Cookie header the result is null.
		String setCookie = (setCookies!=null) ? setCookies.get(setCookies.size()-1) : null;
		return setCookie;
	}

}
