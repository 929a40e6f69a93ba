/*
 * Sends fitness, profile and device data to a configured backend, and step reports to a separate
 * host, then reports each outcome to a callback. The constructor builds three REST clients, and
 * each public method uses one of them. Each method joins a version prefix to a route, sends the
 * request, reads the status code from that same client object, and then calls onSuccess or onData
 * on success or onError otherwise. Error text comes from extractErrorMessage. A cookie passed to
 * setCookie is added to noSslClient and apiClient only, never to openMobileClient.
 */
package com.melridor.api.client;

import android.content.Context;

import com.app.config.EndpointConfig;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.contract.MelridorUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.net.AnyRestClient;
import tw.com.velrenia.net.AnyRestClientWithoutSSL;

public class FitnessApi
{
	/**
	 * noSslClient carries most routes, apiClient only the avatar and trace-log uploads, and
	 * openMobileClient only reportSteps.
	 */
	private AnyRestClientWithoutSSL noSslClient;
	private AnyRestClient apiClient;
	private AnyRestClient openMobileClient;
	
	/**
	 * Each prefix goes in front of a route, so version20141216 plus "profile/uploadAvatar" gives
	 * "v20141216/profile/uploadAvatar". Changing one prefix moves every route that uses it.
	 */
	private final String version20140704 = "v20140704/";
	private final String version20141216 = "v20141216/";
	private final String version20150615 = "v20150615/";
	private final String version20151123 = "v20151123/";
	private final String version20151231 = "v20151231/";
	private final String version20160311 = "v20160311/";
	private final String version20160816 = "v20160816/";
	private final String version20160825 = "v20160825/";
	private final String version20161123 = "v20161123/";
	private final String version20170612 = "v20170612/";
	
	/**
	 * The first two clients share the endpoint from EndpointConfig, a timeout of 120 and the same
	 * User-Agent header. Any exception from building a client propagates, and no FitnessApi is
	 * created.
	 */
	public FitnessApi(Context mContext) throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException {
		noSslClient = new AnyRestClientWithoutSSL(mContext);
		noSslClient.initialize(EndpointConfig.getEndpoint(mContext));
		noSslClient.SetTimeout(120);
		noSslClient.addHeader("User-Agent",MelridorUtils.getUserAgent(mContext, "Stridely Move"));

		apiClient = new AnyRestClient(mContext);
		apiClient.initialize(EndpointConfig.getEndpoint(mContext));
		apiClient.SetTimeout(120);
		apiClient.addHeader("User-Agent",MelridorUtils.getUserAgent(mContext, "Stridely Move"));

		openMobileClient = new AnyRestClient(mContext);
		// QQ Health's host; the setting "melridor.qq.openmobile" (system property) points it elsewhere.
		openMobileClient.initialize(System.getProperty("melridor.qq.openmobile", "https://openmobile.qq.com"));
		// This client gets a shorter timeout than the other two and no User-Agent header.
		openMobileClient.SetTimeout(20);
	}

	/**
	 * For 301 or 302 the result is "RedirectedUrl:" followed by the redirect location. Otherwise
	 * it is the "message" field of a JSON body. A body {"message":"x"} gives "x", a JSON body
	 * without that field gives "" through optString, and a non-JSON body gives null because the
	 * parse exception is swallowed.
	 */
	private String extractErrorMessage(int code, AnyRestClientWithoutSSL client) {
		String message = null;

		if(code==HttpStatus.SC_MOVED_PERMANENTLY || code==HttpStatus.SC_MOVED_TEMPORARILY){
			message = "RedirectedUrl:"+ MelridorUtils.getRedirectLocation(client);
		}else{
			try {
				JSONObject jo = new JSONObject(client.getBody());
				message = jo.optString("message");
			} catch (Exception e) {
				//do nothing
			}
		}

		return message;
	}

	/**
	 * Uses the same rules as the overload above, for the other client type, so the two must be
	 * changed together.
	 */
	private String extractErrorMessage(int code, AnyRestClient client){
		String message = null;

		if(code==HttpStatus.SC_MOVED_PERMANENTLY || code==HttpStatus.SC_MOVED_TEMPORARILY){
			message = "RedirectedUrl:"+ MelridorUtils.getRedirectLocation(client);
		}else{
			try {
				JSONObject jo = new JSONObject(client.getBody());
				message = jo.optString("message");
			} catch (Exception e) {
				//do nothing
			}
		}

		return message;
	}

	/**
	 * The header is added to each client object, so it reaches only the routes that those two
	 * clients send.
	 */
	public void setCookie(String cookie) {
		noSslClient.addHeader("Cookie", cookie);
		apiClient.addHeader("Cookie", cookie);
	}

	/**
	 * This is a PUT, and only status 200 counts as success. Any other code, including 201 or 204,
	 * goes to onError.
	 */
	public void updateProfile(String gid, String profile, SyncCallbacks.SyncDoneCallback c) throws IOException {
		String url = version20141216 + String.format("runApp/profile/%s", gid);

		noSslClient.putJSON(url,profile);
		int code = noSslClient.getHttpStatusCode();
		if(code==HttpStatus.SC_OK){
			c.onSuccess();
		}else{
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}

	/**
	 * The file at path is posted through apiClient, so error text is read from apiClient as well.
	 */
	public void uploadAvatar(String path, SyncCallbacks.SyncDoneCallback c) throws IOException {
		String url = version20141216 + "profile/uploadAvatar";
		apiClient.postFile(url, path);
		int code = apiClient.getHttpStatusCode();
		if(code==HttpStatus.SC_OK){
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code, apiClient));
		}
	}

	public void uploadWeight(String gid, String weightDatas, SyncCallbacks.SyncDoneCallback c) throws IOException {
		// gid is put into the path with %s, so a null gid becomes the literal segment "null".
		String url = version20160311 + String.format("fit/%s/weightData", gid);
		
		noSslClient.postJSON(url, weightDatas);
		int code = noSslClient.getHttpStatusCode();

		if (code == HttpStatus.SC_OK) {
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}

	public void uploadActivity(String gid, String unsyncActivity, SyncCallbacks.SyncDoneCallback c) throws IOException {
		// Activity and sleep use the same prefix and differ only in the last route segment.
		String url = version20150615 + String.format("fit/%s/care/activity", gid);
		
		noSslClient.postJSON(url, unsyncActivity);
		int code = noSslClient.getHttpStatusCode();
		if(code==HttpStatus.SC_OK) {
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code,noSslClient));
		}
	}
	public void uploadSleep(String gid, String uploadSleep, SyncCallbacks.SyncDoneCallback c) throws IOException {
		String url = version20150615 + String.format("fit/%s/care/sleep", gid);
		
		noSslClient.postJSON(url, uploadSleep);
		int code = noSslClient.getHttpStatusCode();
		if(code==HttpStatus.SC_OK) {
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code,noSslClient));
		}
	}

	public void uploadPulse(String gid, String data, SyncCallbacks.SyncDoneCallback c) throws IOException{
		// Pulse and SpO2 share a prefix and use the same send-and-check sequence as the other
		// uploads.
		String url = version20160816 + String.format("fit/%s/pulseData", gid);

		noSslClient.postJSON(url, data);
		int code = noSslClient.getHttpStatusCode();
		if(code==HttpStatus.SC_OK) {
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code,noSslClient));
		}
	}

	public void uploadSpo2(String gid, String data, SyncCallbacks.SyncDoneCallback c) throws IOException{
		String url = version20160816 + String.format("fit/%s/spo2Data", gid);

		noSslClient.postJSON(url, data);
		int code = noSslClient.getHttpStatusCode();
		if(code==HttpStatus.SC_OK) {
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code,noSslClient));
		}
	}

	public void updateStepGoals(String gid, String goal, SyncCallbacks.SyncDoneCallback c) throws IOException {
		// This is a PUT like updateProfile, so 200 is the only success code.
		String url = version20140704 + String.format("fit/%s/care/activity/stepGoals", gid);
		noSslClient.putJSON(url, goal);
		int code = noSslClient.getHttpStatusCode();
		if (code == HttpStatus.SC_OK) {
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}
	public void uploadMood(String gid, String moodDatas, SyncCallbacks.SyncDoneCallback c) throws IOException {
		String url = version20160311 + String.format("fit/%s/moodData", gid);
		
		noSslClient.postJSON(url, moodDatas);
		int code = noSslClient.getHttpStatusCode();

		if (code == HttpStatus.SC_OK) {
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}
	
	/**
	 * The body string is sent as given; no JSON check happens here.
	 */
	public void uploadBloodPressure(String gid, String bps, SyncCallbacks.SyncDoneCallback c) throws IOException {
		String url = version20150615 + String.format("fit/%s/bpData", gid);
		
		noSslClient.postJSON(url, bps);
		int code = noSslClient.getHttpStatusCode();
		if (code == HttpStatus.SC_OK) {
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}

	/**
	 * Adding devices and deleting them are both POST requests with the devices string as the body;
	 * only the route differs.
	 */
	public void addDevices(String gid, String devices, SyncCallbacks.SyncDoneCallback c) throws IOException {
		String url = version20140704 + String.format("fit/%s/members/devices", gid);

		noSslClient.postJSON(url, devices);
		int code = noSslClient.getHttpStatusCode();
		if (code == HttpStatus.SC_OK){
            c.onSuccess();
        } else {
            c.onError(code, extractErrorMessage(code, noSslClient));
        }
	}

	public void deleteDevices(String gid, String devices, SyncCallbacks.SyncDoneCallback c) throws IOException {
		String url = version20140704 + String.format("fit/%s/members/deleteDevices", gid);

		noSslClient.postJSON(url, devices);
		int code = noSslClient.getHttpStatusCode();
		if (code == HttpStatus.SC_OK){
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}

	/**
	 * On 200 the "id" field of the response goes to onData, and a missing id gives 0 through
	 * optInt. On 409, onData receives -1 rather than onError being called, so callers can tell a
	 * conflict apart from a missing id. A 200 body that is not JSON throws JSONException to the
	 * caller.
	 */
	public void createActivity(String activityData, SyncCallbacks.SyncProgressCallback c) throws IOException, JSONException {
		String url = version20161123 + "runApp/activity";
		
		noSslClient.postJSON(url, activityData);
		int code = noSslClient.getHttpStatusCode();
		if(code==HttpStatus.SC_OK){
			c.onData(new JSONObject(noSslClient.getBody()).optInt("id"), null);
		}else if(code == HttpStatus.SC_CONFLICT){
			c.onData(-1, null);
		}else{
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}

	/**
	 * Posts the file at path f and maps the status the same way as createActivity: 200 gives the
	 * id, 409 gives -1.
	 */
	public void importTrack(String f, SyncCallbacks.SyncProgressCallback c) throws IOException, JSONException {
		String url = version20150615 + "runApp/activity/import/track";
		
		noSslClient.postFile(url, f);
		int code = noSslClient.getHttpStatusCode();
		if(code==HttpStatus.SC_OK){
			c.onData(new JSONObject(noSslClient.getBody()).optInt("id"), null);
		}else if(code == HttpStatus.SC_CONFLICT){
			c.onData(-1, null);
		}else{
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}

	/**
	 * The same flow as importTrack, but with a newer prefix and a model-specific route.
	 */
	public void importGoWatchTrack(String f, SyncCallbacks.SyncProgressCallback c) throws IOException, JSONException {
		String url = version20160825 + "runApp/activity/import/track/GoWatch790";
		
		noSslClient.postFile(url, f);
		int code = noSslClient.getHttpStatusCode();
		if(code==HttpStatus.SC_OK){
			c.onData(new JSONObject(noSslClient.getBody()).optInt("id"), null);
		}else if(code == HttpStatus.SC_CONFLICT){
			c.onData(-1, null);
		}else{
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}

	public void broadcastActivity(String gpsTackId, JSONArray listTagGID, SyncCallbacks.SyncDoneCallback c) throws IOException {
		// The query string is fixed in the path, and the JSONArray is sent as the body.
		String url = version20141216 + String.format("runApp/activity/%s/broadcast?facebook=off",gpsTackId);
		
		noSslClient.postJSON(url, listTagGID);
		int code = noSslClient.getHttpStatusCode();
		if (code == HttpStatus.SC_OK) {
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}
	
	public void postComment(int activityId, JSONObject comment, SyncCallbacks.SyncDoneCallback c) throws IOException {
		// %d places the numeric activity id into the path, formatted with the default locale.
		String url = version20141216 + String.format(Locale.getDefault(), "runApp/activity/%d/comment", activityId);
		
		noSslClient.postJSON(url, comment);

		int code = noSslClient.getHttpStatusCode();
		if (code == HttpStatus.SC_OK){
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code, noSslClient));
		}
	}

	/**
	 * The route has no version prefix and is relative to openMobileClient's host. The data goes
	 * through post rather than postJSON, and the status and error text are read from
	 * openMobileClient.
	 */
	public void reportSteps(String dataStepsReporting, SyncCallbacks.SyncDoneCallback c) throws IOException {
		String url = "v3/health/report_steps";

		openMobileClient.post(url,dataStepsReporting);

		int code = openMobileClient.getHttpStatusCode();

		if (code == HttpStatus.SC_OK) {
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code, openMobileClient));
		}
	}

	public void uploadTraceLogs(JSONObject traceLogs, SyncCallbacks.SyncDoneCallback c) throws IOException {
		// The trailing slash is part of the route sent to apiClient.
		final String url = version20170612 + "traceLogs/";
		apiClient.postJSON(url, traceLogs);
		int code = apiClient.getHttpStatusCode();
		if (code == HttpStatus.SC_OK){
			// The body is read and its value discarded before success is reported.
			apiClient.getBody();
			c.onSuccess();
		} else {
			c.onError(code, extractErrorMessage(code, apiClient));
		}
	}

}
