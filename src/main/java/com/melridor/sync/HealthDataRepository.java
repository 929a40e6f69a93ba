/*
 * Fetches a user's health and fitness data either from the local database (through
 * MelridorUtils.getDatabase) or from the cloud (through one shared FitApiClient), and hands the
 * results to callback objects. Each public fetch method takes a DataSource. Database reads answer
 * at once on the calling thread. Cloud requests start a worker thread that calls the API, replaces
 * the matching local rows and then re-reads the database, so the callback always sees stored data
 * rather than the raw download. Every cloud step that gets a 401 (and, for social networks and QR
 * tickets, a 302) logs in once more with saved credentials, refreshes the client cookie and
 * repeats itself. Activities go through chains of steps: summaries or changes, then server-side
 * deletions; for a single activity, details, then GPS samples, then comments.
 */
package com.melridor.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Display;

import com.common.codec.TextCodec;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.Activity2;
import com.melridor.health.ActivityType;
import com.melridor.health.BloodPressureRecord;
import com.melridor.health.DeviceRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.MedicationRecord;
import com.melridor.health.MoodRecord;
import com.melridor.health.OxygenRecord;
import com.melridor.health.PressureRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.StepSummary;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;
import com.melridor.api.client.FitApiClient;
import com.melridor.account.EmailAccountApi;
import com.melridor.ble.callback.DataCallbacks.AlertListCallback;
import com.melridor.ble.callback.DataCallbacks.BaseCallback;
import com.melridor.ble.callback.DataCallbacks.EntryListCallback;
import com.melridor.ble.callback.DataCallbacks.GoalListCallback;
import com.melridor.ble.callback.DataCallbacks.ImageCallback;
import com.melridor.ble.callback.DataCallbacks.ItemCallback;
import com.melridor.ble.callback.DataCallbacks.JsonArrayCallback;
import com.melridor.ble.callback.DataCallbacks.JsonDataCallback;
import com.melridor.ble.callback.DataCallbacks.LevelListCallback;
import com.melridor.ble.callback.DataCallbacks.ModelCallback;
import com.melridor.ble.callback.DataCallbacks.ModelListCallback;
import com.melridor.ble.callback.DataCallbacks.RecordListCallback;
import com.melridor.ble.callback.DataCallbacks.ReportListCallback;
import com.melridor.ble.callback.DataCallbacks.SampleListCallback;
import com.melridor.ble.callback.DataCallbacks.SingleItemCallback;
import com.melridor.ble.callback.DataCallbacks.SummaryListCallback;
import com.melridor.ble.callback.DataCallbacks.TripleStringCallback;
import com.melridor.ble.callback.TransferCallbacks.PowerCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state kept between calls is the lazily built API client. Everything else is read each
 * time from the database object returned by MelridorUtils or from SharedPreferences files, so one
 * instance can serve every data type below.
 */
public class HealthDataRepository {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). Because it is a Long, days * oneDayMillis is
     * computed as a long. For example, 30 days gives 2,592,000,000, which would not fit in an int.
     */
    private final Long oneDayMillis = 86_400_000L;
    /**
     * Created on the first cloud call by whichever worker thread gets there first, with the cookie
     * taken from the "AuthToken" entry of the "CurrentAccount" preferences. After that, only the
     * re-login callbacks change its cookie; later calls reuse it as it is.
     */
    private FitApiClient apiClient = null;

    /**
     * Chooses where a fetch reads from. Cloud downloads a range, stores it and then re-reads the
     * local rows. Database only returns what is already stored, without any network request.
     */
    public enum DataSource {
        Cloud,
        Database
    }

    ///////////////////////////////////////////////////////////////////
    // 获取当前登录用户信息
    ///////////////////////////////////////////////////////////////////

    public void fetchUserProfile(Context context, DataSource src, SingleItemCallback callback) {
        // Database answers synchronously, before this method returns. Cloud returns at once and
        // answers later from the sync chain. Switching on a null src throws NullPointerException;
        // the default branch reports code 612.
        switch (src) {
            case Cloud:
                syncUserProfile(context, false, callback);
                break;
            case Database:
                callback.onItemLoaded(getUserProfile(context));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * Answers with the first member profile in the stored list. The cloud sync below uses the same
     * first element to decide which primary key to keep.
     */
    public UserProfile getUserProfile(Context context) {
        ArrayList<UserProfile> profiles = MelridorUtils.getDatabase(context).getMemberProfiles();
        // An empty table gives null rather than an exception, so callers of the Database path must
        // handle a null profile.
        if (profiles.size() > 0) {
            return profiles.get(0);
        }
        return null;
    }

    /**
     * Downloads the run profile for the saved gid on a new worker thread, stores it, and answers
     * with the database copy. didPowerOn is false on the first attempt and true on the single
     * retry made after a re-login, which is what stops a loop of logins.
     */
    private void syncUserProfile(Context context, boolean didPowerOn, SingleItemCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread its own Looper, so code running here that needs one
                // (for example, creating a Handler) can do so. Looper.loop at the end of run then
                // serves that thread's message queue.
                Looper.prepare();

                try {
                    // The shared client is built only when no earlier call has built it. Its
                    // cookie is set once here; afterwards only a re-login updates it.
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    // The gid is read again on every attempt, so a retry uses the value stored at
                    // that moment. A missing gid is sent as an empty string rather than stopping
                    // the request.
                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    apiClient.getRunProfile(gid, new SingleItemCallback() {
                        @Override
                        public void onItemLoaded(UserProfile item) {
                            // The downloaded profile takes the primary key of the first stored
                            // profile, so the saved row lines up with the existing one. When
                            // nothing is stored yet, the downloaded profile keeps its own key.
                            ArrayList<UserProfile> old = MelridorUtils.getDatabase(context).getMemberProfiles();
                            if (item != null && old.size() > 0) {
                                UserProfile profile = old.get(0);
                                item.setPrimaryKey(profile.getPrimaryKey());
                            }
                            // A null download is not saved, but the callback still fires with
                            // whatever profile is stored, and that profile may itself be null.
                            if (item != null) {
                                MelridorUtils.getDatabase(context).saveMemberProfile(item);
                            }
                            callback.onItemLoaded(getUserProfile(context));
                        }

                        @Override
                        public void onError(int code, String message) {
                            // A 401 leads to exactly one login attempt, and only when this call is
                            // not already a retry. A second 401, or any other code, goes straight
                            // to the caller's callback with the server's code and message.
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                // Accounts that isNativeAccount reports as native log in with the
                                // saved id and password. Other accounts replay the stored
                                // third-party request body. Both kinds of login report back
                                // through powerCallback.
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        // Declared as a field of the anonymous callback so that onError above can
                        // hand it to either login call. Each request therefore carries its own
                        // retry handler bound to its own arguments.
                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                // A failed login ends the chain here. The caller receives the
                                // login's code and description, not the original 401.
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                // Copies the freshly stored AuthToken into the shared client
                                // before retrying. The retry runs whatever the value of success
                                // is, with didPowerOn set to true, so a second 401 is passed to
                                // the caller instead of starting another login.
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncUserProfile(context, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    // Any exception thrown while building the client or sending the request goes
                    // to reportError, which reports code 601 or 609 depending on network state.
                    reportError(e, context, callback);
                }
                // Looper.loop returns only once this thread's looper is quit. Until then it keeps
                // the worker running messages posted to its queue.
                Looper.loop();
            }
        }).start();
    }

    // Returns null when the value cannot be encoded
    public String encodeParam(Context context, int value) {
        // The int is first turned into its decimal text, so 42 is encoded as the string "42". A
        // caught encoding exception is dropped, and result keeps its initial value.
        String result = null;
        try {
            result = TextCodec.encode(String.valueOf(value), context);
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * Database lists the step rows for days + 1 calendar days ending on endDate's day. Cloud
     * downloads roughly that range, replaces the local rows and answers from the same database
     * query.
     */
    public void fetchStepRecords(Context context, DataSource src, int days, Date endDate, AlertListCallback callback) {
        switch (src) {
            case Cloud:
                syncStepRecords(context, days, endDate, false, callback);
                break;
            case Database:
                callback.onAlerts(queryStepRecords(context, days, endDate));
                break;
            default:
                callback.onError(612, null);
        }
    }

    private List<StepRecord3> queryStepRecords(Context context, int days, Date endDate) {
        // The window runs from midnight of the day that lies days before endDate's day to the end
        // of endDate's own day. Example: days = 6 with endDate in the afternoon of day D covers
        // 00:00 of D-6 through the end of D, which is seven calendar days. days = 0 covers day D
        // only.
        Date befEndDay = MelridorUtils.getEndOfDay(endDate);
        Date aftBegDate = new Date(MelridorUtils.getStartOfDay(endDate).getTime() - days * oneDayMillis);
        return MelridorUtils.getDatabase(context).getStepRecords(aftBegDate.getTime(), befEndDay.getTime());
    }

    /**
     * Downloads step records for a window built from endDate's exact time, deletes the local rows
     * in that time span, saves the download, and then answers from queryStepRecords. A 401 is
     * retried once after re-login, as in the profile sync.
     */
    private void syncStepRecords(Context context, int days, Date endDate, boolean didPowerOn, AlertListCallback callback) {
        new Thread() {
            @Override
            public void run() {

                // Final copies used inside the anonymous callbacks. The retry in onPower passes
                // aftEndDate back in, so the window is rebuilt from the same instant.
                final Date aftEndDate = endDate;
                final int length = days;

                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    // Goes back days × 24 h from the exact endDate instant in long arithmetic, and
                    // clamps at zero for very large days. Example: days = 7 with endDate at 15:00
                    // on day D gives 15:00 on D-7, and that date becomes the lower request bound.
                    long nTime = aftEndDate.getTime() - length * 24L * 60L * 60L * 1000L;
                    if (nTime <= 0) {
                        nTime = 0;
                    }

                    final long lTime = nTime;

                    // Only the date part of nTime is kept, followed by 00:00:00, so the request
                    // starts at midnight of that day. The nTime > 0 test repeats the clamp above
                    // and changes nothing here.
                    String lower = MelridorUtils.formatDate(new Date(nTime > 0 ? nTime : 0), "yyyy-MM-dd");
                    String lastFullDate = lower + " 00:00:00";

                    // The upper bound is the last second of endDate's calendar day. With endDate
                    // on day D, the text is D in yyyy-MM-dd form followed by 23:59:59.
                    String upper = MelridorUtils.formatDate(aftEndDate, "yyyy-MM-dd");

                    String left = upper + " 23:59:59";

                    apiClient.getStepsData(gid, lastFullDate, left, new AlertListCallback() {
                        @Override
                        public void onAlerts(List<StepRecord3> list) {
                            // The delete uses the raw millisecond values lTime and endDate, not
                            // the whole-day bounds sent to the server. Rows that fall before lTime
                            // on the first day, or after endDate on the last day, are not removed
                            // before the save.
                            MelridorUtils.getDatabase(context).deleteStepRecords(lTime, aftEndDate.getTime());
                            // The cast requires the client to deliver an ArrayList; any other List
                            // type would throw ClassCastException inside this callback.
                            MelridorUtils.getDatabase(context).saveStepRecords((ArrayList<StepRecord3>)list);
                            // The result is re-read from the database with the original days and
                            // endDate, using the whole-day window of queryStepRecords.
                            callback.onAlerts(queryStepRecords(context, days, aftEndDate));
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                // The retry after login reuses the original days and endDate, so
                                // the request window, the delete range and the final query all
                                // match those of the first attempt.
                                syncStepRecords(context, days, aftEndDate, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Same source switch as the other range fetches. Both the Database path and the Cloud path end
     * in queryStepGoals, so they share its fallback to a default goal.
     */
    public void fetchStepGoals(Context context, DataSource src, int days, Date endDate, GoalListCallback callback) {
        switch (src) {
            case Cloud:
                syncStepGoals(context, days, endDate, false, callback);
                break;
            case Database:
                callback.onGoals(queryStepGoals(context, days, endDate));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * Reads goal rows for the same whole-day window used for step records, from midnight of D -
     * days to the end of D.
     */
    private List<StepRecord2> queryStepGoals(Context context, int days, Date endDate) {
        Date befEndDay = MelridorUtils.getEndOfDay(endDate);
        Date aftBegDate = new Date(MelridorUtils.getStartOfDay(endDate).getTime() - days * oneDayMillis);
        List<StepRecord2> records = MelridorUtils.getDatabase(context).getStepGoals(aftBegDate.getTime(), befEndDay.getTime());

        // When the window holds no goal rows, the record that getStepGoalAt returns for the window
        // end is checked. Only if that record is missing or has a goal of 0 is a placeholder with
        // a goal of 10000, timestamped at the window start, added. A stored nonzero goal leaves
        // the returned list empty.
        if (records.size() == 0) {
            StepRecord2 lastRecord = MelridorUtils.getDatabase(context).getStepGoalAt(befEndDay);
            if (lastRecord == null || lastRecord.getStepGoal() == 0) {
                StepRecord2 item = new StepRecord2();
                item.setStepGoal(10000);
                item.setTimestamp(aftBegDate);
                records.add(item);
            }
        }
        return records;
    }

    /**
     * Runs the same download, delete, save and re-read sequence as the step sync, but on goal rows
     * through getStepGoals, deleteStepGoals and saveStepGoals. A 401 is retried once after
     * re-login.
     */
    private void syncStepGoals(Context context, int days, Date endDate, boolean didPowerOn, GoalListCallback callback) {
        new Thread() {
            @Override
            public void run() {

                final Date aftEndDate = endDate;
                final int length = days;

                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    // Same window arithmetic as the step sync. Example: days = 30 moves
                    // 2,592,000,000 ms back from endDate, and the date of the result becomes the
                    // midnight lower bound.
                    long nTime = aftEndDate.getTime() - length * 24L * 60L * 60L * 1000L;
                    if (nTime <= 0) {
                        nTime = 0;
                    }

                    final long lTime = nTime;

                    String lower = MelridorUtils.formatDate(new Date(nTime > 0 ? nTime : 0), "yyyy-MM-dd");
                    String lastFullDate = lower + " 00:00:00";

                    String upper = MelridorUtils.formatDate(aftEndDate, "yyyy-MM-dd");

                    String left = upper + " 23:59:59";

                    apiClient.getStepGoals(gid, lastFullDate, left, new GoalListCallback() {
                        @Override
                        public void onGoals(List<StepRecord2> list) {
                            // Local goals between lTime and endDate's exact time are removed
                            // first, so goals the server no longer returns for that span do not
                            // survive the refresh.
                            MelridorUtils.getDatabase(context).deleteStepGoals(lTime, aftEndDate.getTime());
                            MelridorUtils.getDatabase(context).saveStepGoals((ArrayList<StepRecord2>)list);
                            callback.onGoals(queryStepGoals(context, days, endDate));
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                // aftEndDate is the same object as endDate, so the retried request
                                // covers the same window.
                                syncStepGoals(context, days, aftEndDate, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Database returns sleep rows for the sleep-day window described on querySleepRecords. Cloud
     * refreshes them using request times at 21:00 instead of midnight.
     */
    public void fetchSleepRecords(Context context, DataSource src, int days, Date endDate, ReportListCallback callback) {
        switch (src) {
            case Cloud:
                syncSleepRecords(context, days, endDate, false, callback);
                break;
            case Database:
                callback.onReports(querySleepRecords(context, days, endDate));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * Sleep days use MelridorUtils' sleep-day bounds instead of calendar midnight, so this window is
     * not aligned to 00:00 like the other queries.
     */
    private List<SleepRecord2> querySleepRecords(Context context, int days, Date endDate) {
        // The end comes from MelridorUtils.getSleepWindowEnd and the start from
        // getSleepWindowStart for the same endDate, so both bounds follow the sleep-day rule
        // rather than calendar days.
        Date befEndDay = MelridorUtils.getSleepWindowEnd(endDate);
        // The start then moves back by whole 24-hour days. For example, days = 2 places it two
        // days before getSleepWindowStart(endDate).
        Date aftBegDate = new Date(MelridorUtils.getSleepWindowStart(endDate).getTime() - days * oneDayMillis);
        return MelridorUtils.getDatabase(context).getSleepRecords(aftBegDate.getTime(), befEndDay.getTime());
    }

    /**
     * Downloads, deletes, saves and re-reads like the other range syncs, except that the request
     * strings use 21:00 boundaries and the lower instant is shifted by two seconds.
     */
    private void syncSleepRecords(Context context, int days, Date endDate, boolean didPowerOn, ReportListCallback callback) {
        new Thread() {
            @Override
            public void run() {

                final Date aftEndDate = endDate;
                final int length = days;

                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    // The extra 2000 ms moves nTime two seconds later. That changes the formatted
                    // lower date only when endDate's time of day falls in the last two seconds
                    // before midnight.
                    long nTime = aftEndDate.getTime() - length * 24L * 60L * 60L * 1000L + 2000L;
                    if (nTime <= 0) {
                        nTime = 0;
                    }

                    final long lTime = nTime;

                    String lower = MelridorUtils.formatDate(new Date(nTime > 0 ? nTime : 0), "yyyy-MM-dd");
                    // Example: days = 1 with endDate at 22:00 on day D gives nTime at 22:00:02 on
                    // D-1. The request then covers D-1 at 21:00:01 through D at 21:00:00, one day
                    // with neither end repeated.
                    String lastFullDate = lower + " 21:00:01";

                    String upper = MelridorUtils.formatDate(aftEndDate, "yyyy-MM-dd");

                    String left = upper + " 21:00:00";

                    apiClient.getSleepData(gid, lastFullDate, left, new ReportListCallback() {
                        @Override
                        public void onReports(List<SleepRecord2> list) {
                            // The local delete runs from lTime, which includes the two-second
                            // shift, up to the exact endDate instant. The answer is then read
                            // through querySleepRecords with the caller's days and endDate.
                            MelridorUtils.getDatabase(context).deleteSleepRecords(lTime, aftEndDate.getTime());
                            MelridorUtils.getDatabase(context).saveSleepRecords((ArrayList<SleepRecord2>)list);
                            callback.onReports(querySleepRecords(context, days, endDate));
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncSleepRecords(context, days, aftEndDate, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Weight readings follow the same pattern as steps. Database reads the whole-day window ending
     * on endDate's day; Cloud replaces that range first and then reads the same window.
     */
    public void fetchWeightRecords(Context context, DataSource src, int days, Date endDate, SampleListCallback callback) {
        switch (src) {
            case Cloud:
                syncWeightRecords(context, days, endDate, false, callback);
                break;
            case Database:
                callback.onSamples(queryWeightRecords(context, days, endDate));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * Example: days = 13 covers fourteen calendar days, from midnight of D-13 through the end of
     * day D.
     */
    private List<WeightRecord> queryWeightRecords(Context context, int days, Date endDate) {
        Date befEndDay = MelridorUtils.getEndOfDay(endDate);
        Date aftBegDate = new Date(MelridorUtils.getStartOfDay(endDate).getTime() - days * oneDayMillis);
        return MelridorUtils.getDatabase(context).getWeightRecords(aftBegDate.getTime(), befEndDay.getTime());
    }

    /**
     * Fetches weight rows with getWeightData, clears the matching local span, saves the download
     * and answers from queryWeightRecords. A 401 is retried once after re-login.
     */
    private void syncWeightRecords(Context context, int days, Date endDate, boolean didPowerOn, SampleListCallback callback) {
        new Thread() {
            @Override
            public void run() {

                final Date aftEndDate = endDate;
                final int length = days;

                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    // Clamped at zero like the other syncs, so a days value larger than the time
                    // elapsed since the epoch makes the request start at the epoch date.
                    long nTime = aftEndDate.getTime() - length * 24L * 60L * 60L * 1000L;
                    if (nTime <= 0) {
                        nTime = 0;
                    }

                    final long lTime = nTime;

                    String lower = MelridorUtils.formatDate(new Date(nTime > 0 ? nTime : 0), "yyyy-MM-dd");
                    String lastFullDate = lower + " 00:00:00";

                    String upper = MelridorUtils.formatDate(aftEndDate, "yyyy-MM-dd");

                    String left = upper + " 23:59:59";

                    apiClient.getWeightData(gid, lastFullDate, left, new SampleListCallback() {
                        @Override
                        public void onSamples(List<WeightRecord> list) {
                            // Delete and save run inside the API callback, so the local table is
                            // only changed once the server has answered successfully. An error
                            // leaves the stored rows as they were.
                            MelridorUtils.getDatabase(context).deleteWeightRecords(lTime, aftEndDate.getTime());
                            MelridorUtils.getDatabase(context).saveWeightRecords((ArrayList<WeightRecord>)list);
                            callback.onSamples(queryWeightRecords(context, days, endDate));
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncWeightRecords(context, days, aftEndDate, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * A Database-only query with no cloud path, and public unlike the other query helpers. It uses
     * the same whole-day window as the other queries.
     */
    public List<PressureRecord> queryWeightGoals(Context context, int days, Date endDate) {
        Date befEndDay = MelridorUtils.getEndOfDay(endDate);
        Date aftBegDate = new Date(MelridorUtils.getStartOfDay(endDate).getTime() - days * oneDayMillis);
        List<PressureRecord> records = MelridorUtils.getDatabase(context).getWeightGoals(aftBegDate.getTime(), befEndDay.getTime());
        // When the window holds no goals, the record that getLatestWeightGoal returns for the
        // window end is added, so an older goal can still appear. If there is none, the empty list
        // is returned.
        if (records.isEmpty()) {
            PressureRecord lastRecord = MelridorUtils.getDatabase(context).getLatestWeightGoal(befEndDay);
            if (lastRecord != null) {
                records.add(lastRecord);
            }
        }
        return records;
    }

    /**
     * Mood entries use the same Database/Cloud switch. Code 612 is reported only from the default
     * branch.
     */
    public void fetchMoodRecords(Context context, DataSource src, int days, Date endDate, EntryListCallback callback) {
        switch (src) {
            case Cloud:
                syncMoodRecords(context, days, endDate, false, callback);
                break;
            case Database:
                callback.onEntries(queryMoodRecords(context, days, endDate));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * The same whole-day window as steps, read through getMoods.
     */
    private List<MoodRecord> queryMoodRecords(Context context, int days, Date endDate) {
        Date befEndDay = MelridorUtils.getEndOfDay(endDate);
        Date aftBegDate = new Date(MelridorUtils.getStartOfDay(endDate).getTime() - days * oneDayMillis);
        return MelridorUtils.getDatabase(context).getMoods(aftBegDate.getTime(), befEndDay.getTime());
    }

    /**
     * Downloads mood entries with getMoodData, deletes the local entries between lTime and
     * endDate, saves the download and answers from queryMoodRecords. A 401 is retried once after
     * re-login.
     */
    private void syncMoodRecords(Context context, int days, Date endDate, boolean didPowerOn, EntryListCallback callback) {
        new Thread() {
            @Override
            public void run() {

                final Date aftEndDate = endDate;
                final int length = days;

                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    long nTime = aftEndDate.getTime() - length * 24L * 60L * 60L * 1000L;
                    if (nTime <= 0) {
                        nTime = 0;
                    }

                    final long lTime = nTime;

                    String lower = MelridorUtils.formatDate(new Date(nTime > 0 ? nTime : 0), "yyyy-MM-dd");
                    String lastFullDate = lower + " 00:00:00";

                    String upper = MelridorUtils.formatDate(aftEndDate, "yyyy-MM-dd");

                    String left = upper + " 23:59:59";

                    apiClient.getMoodData(gid, lastFullDate, left, new EntryListCallback() {
                        @Override
                        public void onEntries(List<MoodRecord> list) {
                            // deleteMoods and saveMoods run in this order. Saving first would have
                            // the delete remove the newly downloaded entries in the same span.
                            MelridorUtils.getDatabase(context).deleteMoods(lTime, aftEndDate.getTime());
                            MelridorUtils.getDatabase(context).saveMoods((ArrayList<MoodRecord>)list);
                            callback.onEntries(queryMoodRecords(context, days, endDate));
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncMoodRecords(context, days, aftEndDate, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    ///////////////////////////////////////////////////////////////////
    // 获取记录总数
    ///////////////////////////////////////////////////////////////////

    public int getBloodPressureRecordCount(Context context) {
        // Record counts come straight from the database, with no window and no cloud refresh.
        return MelridorUtils.getDatabase(context).countBpms();
    }

    /**
     * Blood pressure readings follow the same range pattern. The answer always comes from
     * queryBloodPressureRecords, so Cloud and Database results have the same shape.
     */
    public void fetchBloodPressureRecords(Context context, DataSource src, int days, Date endDate, SummaryListCallback callback) {
        switch (src) {
            case Cloud:
                syncBloodPressureRecords(context, days, endDate, false, callback);
                break;
            case Database:
                callback.onSummaries(queryBloodPressureRecords(context, days, endDate));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * Whole-day window from midnight of D - days to the end of D, read through getBpms.
     */
    private List<BloodPressureRecord> queryBloodPressureRecords(Context context, int days, Date endDate) {
        Date befEndDay = MelridorUtils.getEndOfDay(endDate);
        Date aftBegDate = new Date(MelridorUtils.getStartOfDay(endDate).getTime() - days * oneDayMillis);
        return MelridorUtils.getDatabase(context).getBpms(aftBegDate.getTime(), befEndDay.getTime());
    }

    /**
     * Fetches readings with getBloodPressureData for the text window, replaces the local span
     * through deleteBpms and saveBpms, and answers from the database. A 401 is retried once after
     * re-login.
     */
    private void syncBloodPressureRecords(Context context, int days, Date endDate, boolean didPowerOn, SummaryListCallback callback) {
        new Thread() {
            @Override
            public void run() {

                final Date aftEndDate = endDate;
                final int length = days;

                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    long nTime = aftEndDate.getTime() - length * 24L * 60L * 60L * 1000L;
                    if (nTime <= 0) {
                        nTime = 0;
                    }

                    final long lTime = nTime;

                    String lower = MelridorUtils.formatDate(new Date(nTime > 0 ? nTime : 0), "yyyy-MM-dd");
                    String lastFullDate = lower + " 00:00:00";

                    String upper = MelridorUtils.formatDate(aftEndDate, "yyyy-MM-dd");

                    String left = upper + " 23:59:59";

                    apiClient.getBloodPressureData(gid, lastFullDate, left, new SummaryListCallback() {
                        @Override
                        public void onSummaries(List<BloodPressureRecord> list) {
                            // The delete is bounded by lTime (endDate minus days × 24 h, at least
                            // zero) and endDate's own time, not by the day bounds sent in the
                            // request.
                            MelridorUtils.getDatabase(context).deleteBpms(lTime, aftEndDate.getTime());
                            MelridorUtils.getDatabase(context).saveBpms((ArrayList<BloodPressureRecord>)list);
                            callback.onSummaries(queryBloodPressureRecords(context, days, endDate));
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncBloodPressureRecords(context, days, aftEndDate, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Counts all stored heart-rate rows, independent of any date window.
     */
    public int getHeartRateRecordCount(Context context) {
        return MelridorUtils.getDatabase(context).countPulseRecords();
    }

    /**
     * Heart-rate rows use the same Database/Cloud switch and the same whole-day query window.
     */
    public void fetchHeartRateRecords(Context context, DataSource src, int days, Date endDate, RecordListCallback callback) {
        switch (src) {
            case Cloud:
                syncHeartRateRecords(context, days, endDate, false, callback);
                break;
            case Database:
                callback.onRecords(queryHeartRateRecords(context, days, endDate));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * Reads through getPulseRecords. Example: days = 0 returns only the rows of endDate's calendar
     * day.
     */
    private List<HeartRateRecord2> queryHeartRateRecords(Context context, int days, Date endDate) {
        Date befEndDay = MelridorUtils.getEndOfDay(endDate);
        Date aftBegDate = new Date(MelridorUtils.getStartOfDay(endDate).getTime() - days * oneDayMillis);
        return MelridorUtils.getDatabase(context).getPulseRecords(aftBegDate.getTime(), befEndDay.getTime());
    }

    /**
     * Downloads with getPulseData, deletes local rows between lTime and endDate, saves the
     * download and answers from queryHeartRateRecords. A 401 is retried once after re-login.
     */
    private void syncHeartRateRecords(Context context, int days, Date endDate, boolean didPowerOn, RecordListCallback callback) {
        new Thread() {
            @Override
            public void run() {

                final Date aftEndDate = endDate;
                final int length = days;

                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    long nTime = aftEndDate.getTime() - length * 24L * 60L * 60L * 1000L;
                    if (nTime <= 0) {
                        nTime = 0;
                    }

                    final long lTime = nTime;

                    String lower = MelridorUtils.formatDate(new Date(nTime > 0 ? nTime : 0), "yyyy-MM-dd");
                    String lastFullDate = lower + " 00:00:00";

                    String upper = MelridorUtils.formatDate(aftEndDate, "yyyy-MM-dd");

                    String left = upper + " 23:59:59";

                    apiClient.getPulseData(gid, lastFullDate, left, new RecordListCallback() {
                        @Override
                        public void onRecords(List<HeartRateRecord2> list) {
                            // If the server returns an empty list, the delete still runs, so the
                            // stored span between lTime and endDate ends up empty.
                            MelridorUtils.getDatabase(context).deletePulseRecords(lTime, aftEndDate.getTime());
                            MelridorUtils.getDatabase(context).savePulseRecords((ArrayList<HeartRateRecord2>)list);
                            callback.onRecords(queryHeartRateRecords(context, days, endDate));
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncHeartRateRecords(context, days, aftEndDate, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Counts all stored blood oxygen rows, with no date window and no cloud refresh.
     */
    public int getSpo2RecordCount(Context context) {
        return MelridorUtils.getDatabase(context).countSpo2Records();
    }

    /**
     * Blood oxygen levels use the same switch. Database answers at once; Cloud refreshes first.
     */
    public void fetchSpo2Records(Context context, DataSource src, int days, Date endDate, LevelListCallback callback) {
        switch (src) {
            case Cloud:
                syncSpo2Records(context, days, endDate, false, callback);
                break;
            case Database:
                callback.onLevels(querySpo2Records(context, days, endDate));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * Whole-day window ending at the end of endDate's day, read through getSpo2Records.
     */
    private List<OxygenRecord> querySpo2Records(Context context, int days, Date endDate) {
        Date befEndDay = MelridorUtils.getEndOfDay(endDate);
        Date aftBegDate = new Date(MelridorUtils.getStartOfDay(endDate).getTime() - days * oneDayMillis);
        return MelridorUtils.getDatabase(context).getSpo2Records(aftBegDate.getTime(), befEndDay.getTime());
    }

    /**
     * Downloads with getSpo2Data, replaces the local span through deleteSpo2Records and
     * saveSpo2Records, and answers from querySpo2Records. A 401 is retried once after re-login.
     */
    private void syncSpo2Records(Context context, int days, Date endDate, boolean didPowerOn, LevelListCallback callback) {
        new Thread() {
            @Override
            public void run() {

                final Date aftEndDate = endDate;
                final int length = days;

                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    long nTime = aftEndDate.getTime() - length * 24L * 60L * 60L * 1000L;
                    if (nTime <= 0) {
                        nTime = 0;
                    }

                    final long lTime = nTime;

                    String lower = MelridorUtils.formatDate(new Date(nTime > 0 ? nTime : 0), "yyyy-MM-dd");
                    String lastFullDate = lower + " 00:00:00";

                    String upper = MelridorUtils.formatDate(aftEndDate, "yyyy-MM-dd");

                    String left = upper + " 23:59:59";

                    apiClient.getSpo2Data(gid, lastFullDate, left, new LevelListCallback() {
                        @Override
                        public void onLevels(List<OxygenRecord> list) {
                            // As in the other range syncs, a successful reply replaces the local
                            // rows in the span and is then re-read, so the callback never receives
                            // the raw downloaded list.
                            MelridorUtils.getDatabase(context).deleteSpo2Records(lTime, aftEndDate.getTime());
                            MelridorUtils.getDatabase(context).saveSpo2Records((ArrayList<OxygenRecord>)list);
                            callback.onLevels(querySpo2Records(context, days, endDate));
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncSpo2Records(context, days, aftEndDate, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * This always goes to the cloud and lets fetchActivitiesIfStale choose between a full download
     * and a change download.
     */
    public void fetchNewActivities(Context context, ModelListCallback callback) {
        fetchActivitiesIfStale(context, false, callback);
    }

    // Downloads everything when nothing is stored yet or no update time was saved, otherwise only the changes
    private void fetchActivitiesIfStale(Context context, boolean didPowerOn, ModelListCallback callback) {
        // getDataVersion is the stored activity count. An empty table therefore gives 0 and forces
        // a download from 0, even when a lastUpdateTime string exists.
        boolean isDirty = false;
        String lastTime = "";
        if (getDataVersion(context) == 0) {
            isDirty = true;
        } else {
            // This class only reads lastUpdateTime from the "listActivities" preferences. A
            // missing value arrives as "" and also counts as stale.
            SharedPreferences preferences = context.getSharedPreferences("listActivities", Context.MODE_PRIVATE);
            lastTime = preferences.getString("lastUpdateTime", "");
            if (lastTime.length() == 0) {
                isDirty = true;
            }
        }
        if (isDirty) {
            syncActivitiesSince(context, 0, didPowerOn, callback);
        } else {
            syncActivitiesFrom(context, lastTime, didPowerOn, callback);
        }
    }

    /**
     * Requests activity summaries starting at lastVersion with a page size of 100. The whole
     * result is passed to saveActivityList, which then applies server-side deletions.
     */
    private void syncActivitiesSince(Context context, int lastVersion, boolean didPowerOn, ModelListCallback callback) {
        new Thread() {
            @Override
            public void run() {

                final int since = lastVersion;

                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    apiClient.getActivitySummaries(context, gid, since, 100, new ModelListCallback() {
                        @Override
                        public void onModels(List<Activity2> list) {
                            saveActivityList(context, list, callback);
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                // The retry keeps the same start value, so a forced download that
                                // began at the local count starts again at that count.
                                syncActivitiesSince(context, since, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Asks only for activities changed since the saved text time. Like the full download, it then
     * goes through saveActivityList.
     */
    private void syncActivitiesFrom(Context context, String lastTime, boolean didPowerOn, ModelListCallback callback) {
        new Thread() {
            @Override
            public void run() {

                final String updatedSince = lastTime;

                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    // updatedSince is the stored text passed on unchanged, so its format is
                    // whatever was saved under lastUpdateTime.
                    apiClient.getActivitiesUpdatedSince(context, gid, updatedSince, new ModelListCallback() {
                        @Override
                        public void onModels(List<Activity2> list) {
                            saveActivityList(context, list, callback);
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncActivitiesFrom(context, updatedSince, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Saves first and only then asks the server for deletions, so deletions are applied after the
     * new rows are in place. The deletion step starts with didPowerOn false, so it gets its own
     * re-login chance even if the download already used one.
     */
    private void saveActivityList(Context context, List<Activity2> list, ModelListCallback callback) {
        // The cast requires the client to deliver an ArrayList, as with the other list saves.
        MelridorUtils.getDatabase(context).saveActivities((ArrayList<Activity2>)list);

        syncDeletedActivities(context, false, callback);
    }

    private void syncDeletedActivities(Context context, boolean didPowerOn, ModelListCallback callback) {
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    apiClient.getDeletedActivities(gid, new JsonDataCallback() {
                        @Override
                        public void onJsonData(JSONArray list) {
                            // An empty deletion list skips the database call. Either way the
                            // callback receives the full stored activity list, not only the
                            // downloaded rows.
                            if (list.length() > 0) {
                                MelridorUtils.getDatabase(context).deleteActivities(list);
                            }
                            callback.onModels(getActivities(context));
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                // The retry repeats only the deletion request; the downloaded
                                // activities were already saved before this step began.
                                syncDeletedActivities(context, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * With force, the cloud download starts from the local activity count, so that count acts as
     * the start offset. Without force, the same stale check as fetchNewActivities decides.
     */
    public void fetchActivities(Context context, boolean force, DataSource src, ModelListCallback callback) {
        int version = getDataVersion(context);
        switch (src) {
            case Cloud:
                if (force) {
                    // Example: with 250 activities stored, a forced cloud fetch asks for summaries
                    // starting at 250 instead of at 0.
                    syncActivitiesSince(context, version, false, callback);
                } else {
                    fetchActivitiesIfStale(context, false, callback);
                }
                break;
            case Database:
                callback.onModels(getActivities(context));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * The row count serves as the version, so it drops when local activities are deleted. Once it
     * reaches 0, fetchActivitiesIfStale chooses a full download again.
     */
    private int getDataVersion(Context context) {
        return MelridorUtils.getDatabase(context).countActivities();
    }

    private List<Activity2> getActivities(Context context) {
        return MelridorUtils.getDatabase(context).getActivities();
    }

    /**
     * Database reads the stored statistics at once. Cloud first requests the current month's
     * activity report and then answers with the same database read.
     */
    public void fetchStepSummary(Context context, DataSource src, ItemCallback callback) {
        switch (src) {
            case Cloud:
                syncStepSummary(context, false, callback);
                break;
            case Database:
                callback.onItem(getStepSummary(context));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * Returns whatever getPersonalActivityStatistics holds; no date range is applied here.
     */
    private StepSummary getStepSummary(Context context) {
        return MelridorUtils.getDatabase(context).getPersonalActivityStatistics();
    }

    /**
     * Requests the activity report for the current month on a worker thread, then answers from the
     * database. A 401 is retried once after re-login.
     */
    private void syncStepSummary(Context context, boolean didPowerOn, ItemCallback callback) {
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    // The range runs from the first day of the current month to today, both
                    // formatted as yyyy-MM-dd from the device clock at request time. A retry
                    // recomputes both dates.
                    String begDate = MelridorUtils.formatDate(MelridorUtils.getFirstDayOfMonth(new Date()), "yyyy-MM-dd");
                    String endDate = MelridorUtils.formatDate(new Date(), "yyyy-MM-dd");

                    apiClient.getActivityReport(context, gid, begDate, endDate, new ItemCallback() {
                        @Override
                        public void onItem(StepSummary stepSummary) {
                            // The stepSummary passed in is not used; the caller receives
                            // getStepSummary's database read instead.
                            callback.onItem(getStepSummary(context));
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncStepSummary(context, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    ///////////////////////////////////////////////////////////////////
    // 获取活动数据
    ///////////////////////////////////////////////////////////////////

    public void fetchActivity(Context context, DataSource src, int id, ModelCallback callback) {
        // Cloud starts from the locally stored activity with this id, which is null when that id
        // is not stored. The detail request then drives the GPS and comment steps.
        switch (src) {
            case Cloud:
                syncActivityDetail(context, getActivity(context, id), false, callback);
                break;
            case Database:
                callback.onModel(getActivity(context, id));
                break;
            default:
                callback.onError(612, null);
        }
    }

    /**
     * Looks up a single activity by id in the database; this method has no cloud path.
     */
    public Activity2 getActivity(Context context, int id) {
        Activity2 activty = MelridorUtils.getDatabase(context).getActivityById(id);
        return activty;
    }

    /**
     * This is step one of three chained requests: details, then GPS samples via
     * syncActivityGpsData, then comments via syncActivityComments. Each step starts a new thread,
     * and each step's 401 retry is independent.
     */
    private void syncActivityDetail(Context context, Activity2 device, boolean didPowerOn, ModelCallback callback) {
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    apiClient.getActivityDetail(device, new ModelCallback() {
                        @Override
                        public void onModel(Activity2 activity2) {
                            // Passes the detailed activity, not the original one, to the GPS step,
                            // with didPowerOn reset to false.
                            syncActivityGpsData(context, activity2, false, callback);
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                // The retry sends the original local activity again, not any
                                // partial result.
                                syncActivityDetail(context, device, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    private void syncActivityGpsData(Context context, Activity2 device, boolean didPowerOn, ModelCallback callback) {
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    apiClient.getGpsDataSample(device, new ModelCallback() {
                        @Override
                        public void onModel(Activity2 activity2) {
                            // The GPS result feeds the comments step, again with a fresh retry
                            // allowance, so each of the three steps can trigger its own login.
                            syncActivityComments(context, activity2, false, callback);
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncActivityGpsData(context, device, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    ///////////////////////////////////////////////////////////////////
    // 更新活动数据
    ///////////////////////////////////////////////////////////////////

    public void fetchActivityComments(Context context, Activity2 device, ModelCallback callback) {
        // Runs only the comments step. Only a re-login retry in that step also reruns the GPS
        // download.
        syncActivityComments(context, device, false, callback);
    }

    private void syncActivityComments(Context context, Activity2 device, boolean didPowerOn, ModelCallback callback) {
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    apiClient.getActivityComments(context, device, new ModelCallback() {
                        @Override
                        public void onModel(Activity2 activity2) {
                            // The activity is saved and then re-read by its activity id, so the
                            // callback receives the stored copy rather than the downloaded object.
                            MelridorUtils.getDatabase(context).saveActivity(activity2);
                            Activity2 newActivity = getActivity(context, activity2.getActivityId());
                            callback.onModel(newActivity);
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (code == 401 && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                // The retry after re-login goes to syncActivityGpsData rather than
                                // syncActivityComments, so the GPS step runs again before comments.
                                syncActivityGpsData(context, device, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    public void fetchFirmwareVersion(Context context, String deviceId, TripleStringCallback callback) {
        syncFirmwareVersion(context, deviceId, false, callback);
    }

    private void syncFirmwareVersion(Context context, String deviceId, boolean didPowerOn, TripleStringCallback callback) {
        // The device lookup and JSON parse run on the caller's thread before any worker starts;
        // only the version request runs in the background.
        DeviceRecord device = MelridorUtils.getDatabase(context).getDeviceInfo(deviceId);
        if (device == null) {
            String message = String.format("Device %s doesn't exist in database", deviceId);
            // An unknown device id ends here with code 609 and a message naming the id, and no
            // request is made.
            callback.onError(609, message);
        } else {
            String deviceInfo = device.getDetails();
            String version = "";
            try {
                JSONObject dict = new JSONObject(deviceInfo);
                // optString gives an empty string when the details contain no firmwareVersion key,
                // and that empty version is still sent to getLatestVersion.
                version = dict.optString("firmwareVersion");
            } catch (JSONException e) {
                // Details that are not a JSON object answer with "0" followed by two empty
                // strings, and no request is sent.
                callback.onStrings("0","", "");
                return;
            }

            final String firmwareVersion = version;

            new Thread() {

                @Override
                public void run() {
                    Looper.prepare();

                    try {
                        if (apiClient == null) {
                            apiClient = new FitApiClient(context);
                            SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                            String cookie = preferences.getString("AuthToken", "");
                            apiClient.setCookie(cookie);
                        }

                        apiClient.getLatestVersion(context, deviceId, firmwareVersion, new TripleStringCallback() {
                            @Override
                            public void onStrings(String string01, String string02, String string03) {
                                callback.onStrings(string01, string02, string03);
                            }

                            @Override
                            public void onError(int code, String message) {
                                if (code == 401 && !didPowerOn) {
                                    EmailAccountApi ac = new EmailAccountApi();
                                    if (ac.isNativeAccount(context)) {
                                        ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                    } else {
                                        ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                    }
                                } else {
                                    callback.onError(code, message);
                                }
                            }

                            public final PowerCallback powerCallback = new PowerCallback() {
                                @Override
                                public void onError(int code, String desc) {
                                    callback.onError(code, desc);
                                }

                                @Override
                                public void onPower(boolean success) {
                                    if (apiClient != null) {
                                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                        String cookie = preferences.getString("AuthToken", "");
                                        apiClient.setCookie(cookie);
                                    }
                                    // The retry re-enters the whole method, so it reads the device
                                    // record and the firmware version from the database again.
                                    syncFirmwareVersion(context, deviceId, true, callback);
                                }
                            };
                        });
                    } catch (Exception e) {
                        reportError(e, context, callback);
                    }
                    Looper.loop();
                }
            }.start();
        }
    }

    // Keeps only the newest record for each device name
    public List<DeviceRecord> getDevices(Context context) {
        List<DeviceRecord> list = MelridorUtils.getDatabase(context).getDeviceInfos();

        ArrayList<DeviceRecord> refined = new ArrayList<>();
        ArrayList<DeviceRecord> discards = new ArrayList<>();

        // Walks the stored records in order and keeps one per product line. The record with the
        // later getLastSyncTime wins, and on a tie the one listed first stays. Example: A then B
        // on the same line, with B newer, leaves B, moved to the end of refined.
        for (DeviceRecord record : list) {
            boolean found = false;
            for (DeviceRecord item : refined) {
                // getProductLine and getLastSyncTime must be non-null here, or this throws.
                if (record.getProductLine().equals(item.getProductLine())) {
                    found = true;
                    if (record.getLastSyncTime().compareTo(item.getLastSyncTime()) > 0) {
                        // refined is changed while it is being iterated. This only works because
                        // the break right after ends that loop before the iterator advances again.
                        refined.remove(item);
                        refined.add(record);
                        discards.add(item);
                    } else {
                        discards.add(record);
                    }
                    break;
                }
            }
            if (!found) {
                refined.add(record);
            }
        }
        return refined;
    }

    public void fetchSocialNetworks(Context context, JsonArrayCallback callback) {
        syncSocialNetworks(context, false, callback);
    }

    private void syncSocialNetworks(Context context, boolean didPowerOn, JsonArrayCallback callback) {
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    apiClient.getSocialNetworks(new JsonArrayCallback() {
                        @Override
                        public void onJsonArray(JSONArray success) {
                            // The response is stored first and then read back, so the caller gets
                            // the copy parsed from preferences. apply updates the in-memory
                            // preferences at once, so the read sees the new text.
                            saveSocialNetworks(context, success);
                            callback.onJsonArray(loadSocialNetworks(context));
                        }

                        @Override
                        public void onError(int code, String message) {
                            // Here a 302 is handled like a 401 and also leads to one re-login and
                            // retry.
                            if ((code == 401 || code == 302) && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncSocialNetworks(context, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Keeps the whole array as one JSON string under the key "SocialNetworkList", in a preferences
     * file of the same name.
     */
    private void saveSocialNetworks(Context context, JSONArray response) {
        SharedPreferences preferences = context.getSharedPreferences("SocialNetworkList", Context.MODE_PRIVATE);
        String szJson = response.toString();
        preferences.edit().putString("SocialNetworkList", szJson).apply();
    }

    private JSONArray loadSocialNetworks(Context context) {
        JSONArray array = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences("SocialNetworkList", Context.MODE_PRIVATE);
            String szJson = preferences.getString("SocialNetworkList", "");
            // When nothing is stored the value is "", which JSONArray cannot parse, so the catch
            // returns an empty array. Invalid stored text ends the same way.
            array = new JSONArray(szJson);
        } catch (JSONException e) {
            array = new JSONArray();
        }
        return array;
    }

    public void fetchQrCode(Activity context, String deviceId, String name, ImageCallback callback) {
        // Removes colons and upper-cases the id, so "ab:cd:ef" becomes "ABCDEF". An Activity is
        // required because the QR bitmap is sized from its window.
        String deviceId01 = deviceId.replace(":", "").toUpperCase();
        syncQrCode(context, deviceId01, name, false, callback);
    }

    private void syncQrCode(Activity context, String deviceId01, String name, boolean didPowerOn, ImageCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();

                try {
                    if (apiClient == null) {
                        apiClient = new FitApiClient(context);
                        SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                        String cookie = preferences.getString("AuthToken", "");
                        apiClient.setCookie(cookie);
                    }

                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                    String gid = preferences.getString("gid", "");

                    // The bracelet argument is always sent as "1".
                    String bracelet = "1";
                    apiClient.getWeixinQrTicket(gid, bracelet, deviceId01, name, new ImageCallback() {
                        @Override
                        public void onImage(Bitmap success, String url) {
                            // Ignores the bitmap from the client and draws its own from the
                            // returned url, so a null or empty url reaches the caller as a null
                            // bitmap together with that url.
                            Bitmap bitmap = createQrBitmap(context, url);
                            callback.onImage(bitmap, url);
                        }

                        @Override
                        public void onError(int code, String message) {
                            // As with social networks, both 401 and 302 lead to one re-login,
                            // after which the already-normalized device id is sent again.
                            if ((code == 401 || code == 302) && !didPowerOn) {
                                EmailAccountApi ac = new EmailAccountApi();
                                if (ac.isNativeAccount(context)) {
                                    ac.login(context, ac.getSavedId(context), ac.getSavedPassword(context), powerCallback);
                                } else {
                                    ac.loginViaSocialNetwork(context, ac.getThirdPartyRequestBody(context), powerCallback);
                                }
                            } else {
                                callback.onError(code, message);
                            }
                        }

                        public final PowerCallback powerCallback = new PowerCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                callback.onError(code, desc);
                            }

                            @Override
                            public void onPower(boolean success) {
                                if (apiClient != null) {
                                    SharedPreferences preferences = context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
                                    String cookie = preferences.getString("AuthToken", "");
                                    apiClient.setCookie(cookie);
                                }
                                syncQrCode(context, deviceId01, name, true, callback);
                            }
                        };
                    });
                } catch (Exception e) {
                    reportError(e, context, callback);
                }
                Looper.loop();
            }
        }).start();
    }

    /**
     * Renders url as a square black-and-white QR bitmap whose side is 80% of the display width.
     * For example, a display 1080 pixels wide gives an 864 × 864 bitmap.
     */
    private Bitmap createQrBitmap(Activity context, String url) {
        Bitmap bitmap = null;

        Display display = context.getWindowManager().getDefaultDisplay();
        int submitSize = (int) (display.getWidth() * 0.8);

        // A null or empty url skips encoding and returns null.
        if (url != null && !"".equals(url) && url.length() >= 1) {
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // Sets the character set to UTF-8, so non-ASCII characters in the url are encoded as
            // UTF-8 bytes.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix matrix = null;
            try {
                matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, submitSize, submitSize, hints);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            // The pixels are laid out row by row at index y × size + x. With a size of 864, the
            // pixel at x = 3, y = 2 is index 1731. Set modules become opaque black and all others
            // opaque white.
            int[] pixels = new int[submitSize * submitSize];
            for (int y = 0; y < submitSize; y++) {
                for (int x = 0; x < submitSize; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * submitSize + x] = 0xff000000;
                    } else {
                        pixels[y * submitSize + x] = 0xffffffff;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(submitSize, submitSize, Bitmap.Config.ARGB_8888);
            // The stride equals the width because each row in pixels is exactly one bitmap row,
            // starting at offset 0.
            bitmap.setPixels(pixels, 0, submitSize, 0, 0, submitSize, submitSize);
        }
        return bitmap;
    }

    ///////////////////////////////////////////////////////////////////
    // 获取活动类别
    ///////////////////////////////////////////////////////////////////

    public List<ActivityType> getDrugInfos(Context context) {
        // These lookups read straight from the database, with no cloud path and no callback.
        return MelridorUtils.getDatabase(context).getDrugInfos();
    }

    public ActivityType getDrugInfo(Context context, String idString) {
        ActivityType activityType = MelridorUtils.getDatabase(context).getDrugInfo(idString);
        return activityType;
    }

    public List<MedicationRecord> getMedications(Context context) {
        // Returns the stored medication reminders from getDrugReminderInfos, unfiltered.
        return MelridorUtils.getDatabase(context).getDrugReminderInfos();
    }

    public MedicationRecord getMedication(Context context, String idString) {
        MedicationRecord alarm = MelridorUtils.getDatabase(context).getDrugReminderInfo(idString);
        return alarm;
    }

    /**
     * Reports code 601 with an empty message when isNetworkAvailable is false. Otherwise it
     * reports 609 with the exception's toString, which holds its class name and message.
     */
    private void reportError(Exception e, Context context, BaseCallback callback) {
        if (!MelridorUtils.isNetworkAvailable(context)) {
            callback.onError(601, "");
        } else {
            callback.onError(609, e.toString());
        }
    }
}
