package com.melridor.run.general.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melridor.api.client.FitApiClient;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.health.Activity2;
import com.melridor.health.StepSummary;
import com.melridor.health.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The watch screens' cloud calls, each on a worker thread over FitApiClient with the session
 * cookie; each answer goes to the handler as a Message: what = the call, arg1 = OK or the HTTP code,
 * obj = the firmware answer (number, url, change log) for the firmware checks.
 */
public class CloudClient {
	public static final int FETCH = 1;
	public static final int FIRMWARE_XPRO = 2;
	public static final int FIRMWARE_820I = 3;
	public static final int FIRMWARE_110I = 4;
	public static final int UPLOAD_GPX = 5;
	public static final int UPLOAD_RECORDS = 6;
	public static final int UPLOAD_ACTIVITY = 7;
	public static final int BROADCAST = 8;
	/**
	 * OK is above every HTTP status, so arg1 tells success apart from a failure code.
	 */
	public static final int OK = 10001;

	private final Context context;
	private final Handler replyTo;
	private final String cookie;

	public CloudClient(Context context, Handler replyTo, String cookie) {
		// Holds the application context, so a worker thread that outlives a screen keeps no
		// Activity alive.
		this.context = context.getApplicationContext();
		this.replyTo = replyTo;
		this.cookie = cookie;
	}

	private interface Call {
		void run(FitApiClient api, int[] result, Object[] answer) throws Exception;
	}

	/**
	 * Runs the call on a new thread and always posts exactly one Message, even when the call
	 * throws. A code from an onError callback replaces OK in result[0], and any exception sets it
	 * to 520.
	 */
	private void start(final int what, final Call call) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int[] result = { OK };
				Object[] answer = { null };
				try {
					FitApiClient api = new FitApiClient(context);
					api.setCookie(cookie);
					call.run(api, result, answer);
				} catch (Exception e) {
					result[0] = 520;
				}
				// The Message targets replyTo, so the answer is handled on that handler's thread,
				// where views may be updated.
				replyTo.sendMessage(Message.obtain(replyTo, what, result[0], 0, answer[0]));
			}
		}).start();
	}

	/**
	 * Blocking, for a worker thread: the signed-in account's profile (AppConfig's token and gid) from
	 * the cloud, or a profile of just the account name when the cloud has none.
	 */
	public static UserProfile fetchProfile(Context context, String accountName) {
		// profile[0] is read right after getRunProfile returns, so only a callback made before
		// that return counts.
		final UserProfile[] profile = { null };
		try {
			FitApiClient api = new FitApiClient(context);
			api.setCookie(AppConfig.token);
			api.getRunProfile(AppConfig.userId, new DataCallbacks.SingleItemCallback() {
				@Override
				public void onItemLoaded(UserProfile item) {
					profile[0] = item;
				}

				@Override
				public void onError(int code, String msg) {
				}
			});
		} catch (Exception e) {
		}
		// An error, an exception or a missing profile all end here. The result is a profile with
		// the account name as both username and full name.
		if (profile[0] == null) {
			profile[0] = new UserProfile();
			profile[0].setUsername(accountName);
			profile[0].setFullname(accountName);
		}
		return profile[0];
	}

	/** The account's activities into the store and, with the report, the period's totals by kind. */
	public void fetchActivities(final String gid, final Date start, final Date end, final boolean withReport) {
		start(FETCH, new Call() {
			@Override
			public void run(FitApiClient api, final int[] result, Object[] answer) throws Exception {
				// Only the first 100 summaries (offset 0) are asked for. The list is copied before
				// it is saved.
				api.getActivitySummaries(context, gid, 0, 100, new DataCallbacks.ModelListCallback() {
					@Override
					public void onModels(List<Activity2> list) {
						ActivityRepository.DeviceStore.saveActivities(new ArrayList<Activity2>(list));
					}

					@Override
					public void onError(int code, String msg) {
						result[0] = code;
					}
				});
				// The report is asked for only when the summaries call reported no error.
				if (withReport && result[0] == OK) {
					// Locale.US keeps the date digits ASCII whatever the device language is.
					SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					api.getActivityReport(context, gid, day.format(start), day.format(end), new DataCallbacks.ItemCallback() {
						@Override
						public void onItem(StepSummary summary) {
						}

						@Override
						public void onError(int code, String msg) {
							result[0] = code;
						}
					});
				}
			}
		});
	}

	/**
	 * Shared by the three model checks. obj stays null unless onStrings runs, for example after an
	 * error.
	 */
	private void checkFirmware(int what, final String model, final String version) {
		start(what, new Call() {
			@Override
			public void run(FitApiClient api, final int[] result, final Object[] answer) throws Exception {
				api.getLatestVersion(context, model, version, new DataCallbacks.TripleStringCallback() {
					@Override
					public void onStrings(String number, String url, String changeLog) {
						answer[0] = new String[] { number, url, changeLog };
					}

					@Override
					public void onError(int code, String msg) {
						result[0] = code;
					}
				});
			}
		});
	}

	/** The latest firmware for the watch's version; the cloud answers in the app's own language. */
	public void checkXProFirmware(String version, String locale) {
		checkFirmware(FIRMWARE_XPRO, "GoWatchXPRO", version);
	}

	public void check820iFirmware(String version, String locale) {
		checkFirmware(FIRMWARE_820I, "GoWatch820i", version);
	}

	public void check110iFirmware(String version, String locale) {
		checkFirmware(FIRMWARE_110I, "GoWatch110i", version);
	}

	/** A watch's daily step records ({"inputData":[{gid, sourceName, data}]}) to the account. */
	public void uploadSummaries(final String gid, final JSONObject records) {
		start(UPLOAD_RECORDS, new Call() {
			@Override
			public void run(FitApiClient api, final int[] result, Object[] answer) throws Exception {
				// Goes through a FitnessApi made with the same cookie, not the FitApiClient that
				// start passes in.
				fitnessApi().uploadActivity(gid, records.toString(), new SyncCallbacks.SyncDoneCallback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onError(int code, String msg) {
						result[0] = code;
					}
				});
			}
		});
	}

	/** One watch activity as a new activity of the account; obj is its cloud id (-1 when the cloud already has it). */
	public void uploadActivity(final JSONObject activity) {
		start(UPLOAD_ACTIVITY, new Call() {
			@Override
			public void run(FitApiClient api, final int[] result, final Object[] answer) throws Exception {
				// answer[0] gets the boxed id from onData and stays null if onData never runs.
				fitnessApi().createActivity(activity.toString(), new SyncCallbacks.SyncProgressCallback() {
					@Override
					public void onStart() {
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onCount(int current, int total) {
					}

					@Override
					public void onData(int id, JSONArray data) {
						answer[0] = id;
					}

					@Override
					public void onError(int code, String msg) {
						result[0] = code;
					}
				});
			}
		});
	}

	/** Shares each uploaded activity (cloud ids) with the account's group. */
	public void broadcast(final String gid, final JSONArray activityIds, boolean facebook, boolean twitter, boolean weibo) {
		start(BROADCAST, new Call() {
			@Override
			public void run(FitApiClient api, final int[] result, Object[] answer) throws Exception {
				// gid must be a decimal integer. Otherwise Integer.valueOf throws and start
				// reports 520.
				JSONArray groups = new JSONArray().put(Integer.valueOf(gid));
				// Sends one request per id and goes on after an error, so only the last failing
				// id's code reaches the handler.
				for (int i = 0; i < activityIds.length(); i++) {
					fitnessApi().broadcastActivity(activityIds.getString(i), groups, new SyncCallbacks.SyncDoneCallback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError(int code, String msg) {
							result[0] = code;
						}
					});
				}
			}
		});
	}

	/**
	 * Makes a fresh client with the session cookie for each call.
	 */
	private com.melridor.api.client.FitnessApi fitnessApi() throws Exception {
		com.melridor.api.client.FitnessApi api = new com.melridor.api.client.FitnessApi(context);
		api.setCookie(cookie);
		return api;
	}

	/** Uploads a saved GPX track as a new activity of the account; a track the cloud already has counts as done. */
	public void uploadGpxFile(String gid, final String path) {
		// Follows the same pattern as start, but the Message's obj is always null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int[] result = { OK };
				try {
					com.melridor.api.client.FitnessApi api = new com.melridor.api.client.FitnessApi(context);
					api.setCookie(cookie);
					api.importTrack(path, new com.melridor.ble.callback.SyncCallbacks.SyncProgressCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void onFinish() {
						}

						@Override
						public void onCount(int current, int total) {
						}

						@Override
						public void onData(int id, org.json.JSONArray data) {
						}

						@Override
						public void onError(int code, String msg) {
							result[0] = code;
						}
					});
				} catch (Exception e) {
					result[0] = 520;
				}
				replyTo.sendMessage(Message.obtain(replyTo, UPLOAD_GPX, result[0], 0));
			}
		}).start();
	}
}
