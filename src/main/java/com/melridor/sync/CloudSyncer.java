/*
 * Moves health records, the user profile, devices, activities and track files either into the
 * local database or to the fitness server, as chosen per call by SyncTarget or by the method
 * itself. Each server request runs on a new thread that prepares a Looper, creates the shared
 * FitnessApi on first use with the saved AuthToken cookie, builds a JSON body and hands the client
 * an anonymous callback. On a 401, and for activity and track uploads also on a 500, that callback
 * logs in again, reloads the cookie and repeats the request once with retried set to true. Several
 * uploads then flag the records committed and store them through the matching local save, whose
 * result is what the caller receives. Activity, track, GoWatch and QQ uploads are chains that send
 * one item per request, driven by index fields kept on the instance.
 */
package com.melridor.sync;

import android.content.Context;
import android.os.Looper;

import com.melridor.account.EmailAccountApi;
import com.melridor.api.client.FitnessApi;
import com.melridor.contract.MelridorUtils;
import com.melridor.ble.callback.SyncCallbacks.SyncDeviceCallback;
import com.melridor.ble.callback.SyncCallbacks.SyncDoneCallback;
import com.melridor.ble.callback.SyncCallbacks.SyncErrorCallback;
import com.melridor.ble.callback.SyncCallbacks.SyncProgressCallback;
import com.melridor.ble.callback.TransferCallbacks.PowerCallback;
import com.melridor.ble.callback.DataCallbacks.ModelCallback;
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
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-instance progress for the chained uploads, so a caller that starts a chain should use
 * one instance for the whole run and not start a second chain on that instance until the first one
 * has reported its end.
 */
public class CloudSyncer {
   /**
    * Zero-based positions of the backup files whose upload ended with a 500 on the repeated
    * request during the current GoWatch import. Only importGoWatchTracks creates this list, so it
    * stays null until that method has run once.
    */
   private ArrayList<Integer> failedIndexes;
   /**
    * Id from the most recent GoWatch onData reply, which finishUpload reports when no file failed.
    * It may be -1 when that reply carried no id, even though -1 is never added to uploadedIds.
    */
   private int lastActivityId;
   /**
    * Shared server client, built by whichever worker thread needs it first and then reused by
    * every later request. Its cookie is the AuthToken string from the CurrentAccount preferences,
    * or an empty string when none is stored.
    */
   private FitnessApi api = null;
   /**
    * Position of the next item in the activity, track and GoWatch chains. All three chains reset
    * and advance this one field, and a repeat after a new login reads it unchanged, so that repeat
    * sends the same item again.
    */
   private int uploadIndex = 0;
   /**
    * Ids collected by the running chain, skipping any reply id of -1. The whole array goes to the
    * caller's final onData, and each chain start replaces it with a new array, so an array the
    * caller keeps is not changed by the next run.
    */
   private JSONArray uploadedIds = new JSONArray();
   public final int code2 = 2;
   public final int code5 = 5;
   public final int code4 = 4;
   public final int code42 = 42;
   /**
    * Position of the next record in the QQ step chain. It is separate from uploadIndex, so a QQ
    * upload does not move the other chains' counters.
    */
   private int qqUploadIndex = 0;

   /**
    * Cloud posts the profile and, once the server accepts it, also stores it locally. Database
    * only stores it. The default branch runs only for a SyncTarget constant other than the two
    * handled here; a null target makes the switch itself throw NullPointerException on the
    * caller's thread.
    */
   public void syncUserProfile(Context context, SyncTarget target, UserProfile profile, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postUserProfile(context, profile, false, callback);
            break;
         case Database:
            this.saveUserProfileLocal(context, profile, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   /**
    * Runs on the caller's thread when reached through Database, and on the request's worker thread
    * when reached after a server success. Success requires more than zero affected rows; a count
    * of 0 or less gives error 616 with a message such as "Affect row : 0".
    */
   private void saveUserProfileLocal(Context context, UserProfile profile, SyncDoneCallback callback) {
      long affected = MelridorUtils.getDatabase(context).saveMemberProfile(profile);
      if(affected > 0L) {
         callback.onSuccess();
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   /**
    * retried is false on the first call and true on the repeat that follows a new login, which
    * limits each request to one re-login. Every other server method below follows the same pattern
    * of worker thread, shared client, JSON body and anonymous callback.
    */
   private void postUserProfile(final Context context, final UserProfile profile, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            // Looper.prepare gives this new thread a message queue before the client is called,
            // and Looper.loop at the end then runs that queue, so handlers created on this thread
            // during the request can deliver their results here. Looper.loop blocks this thread
            // until its looper is quit.
            Looper.prepare();

            try {
               // Only a newly built client gets its cookie here. After that the cookie changes
               // only in the login callbacks, which reload it from the preferences before each
               // repeat.
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               // The account id is stored as a string. Integer.valueOf below throws
               // NumberFormatException when that string is empty or not numeric, and the catch
               // block turns this into error 601 or 609 through reportError.
               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               body.put("gid", Integer.valueOf(gid));
               // The birthday is sent twice in yyyy-MM-dd form, at the top level and inside
               // runMemberProfile, and the full name is also sent twice, under goose and as name
               // in runMemberProfile.
               body.put("birthday", MelridorUtils.formatDate(profile.getBirthday(), "yyyy-MM-dd"));
               body.put("gender", profile.getGender());
               JSONObject goose = new JSONObject();
               goose.put("fullname", profile.getFullname());
               body.put("goose", goose);
               JSONObject settings = new JSONObject();
               // The numeric gid is repeated inside runProfileSettings next to the unit value, so
               // the body carries it in three places besides the call argument.
               settings.put("gid", Integer.valueOf(gid));
               settings.put("unit", profile.getSystemUnit());
               body.put("runProfileSettings", settings);
               JSONObject memberProfile = new JSONObject();
               memberProfile.put("name", profile.getFullname());
               memberProfile.put("birthday", MelridorUtils.formatDate(profile.getBirthday(), "yyyy-MM-dd"));
               // Formatted with Locale.US, so 72.5 becomes "72.50" whatever the device's locale.
               memberProfile.put("weight", String.format(Locale.US, "%.2f", Float.valueOf(profile.getWeight())));
               memberProfile.put("height", String.format(Locale.US, "%.2f", Float.valueOf(profile.getHeight())));
               memberProfile.put("gender", profile.getGender());
               body.put("runMemberProfile", memberProfile);
               // The gid goes both into the call and into the body. The anonymous callback holds
               // loginCallback as a field, so the login that onError starts can resume this same
               // request.
               CloudSyncer.this.api.updateProfile(gid, body.toString(), new SyncDoneCallback() {
                  // Runs when the new login finishes; the loggedIn flag is not read. It reloads
                  // AuthToken into the shared client, then calls postUserProfile again with
                  // retried true on a fresh thread, so a second 401 reaches the caller instead of
                  // starting another login.
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        // The null check guards only the cookie update. If the field is null by
                        // now, the repeat call builds and configures a new client itself.
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postUserProfile(context, profile, true, callback);
                     }

                     // A failed login ends the request with the login's own code and message, and
                     // the profile is not posted again.
                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     // A server success is followed by the local save, so the caller's result is
                     // that of the database write. A profile the server has accepted can still end
                     // in error 616.
                     CloudSyncer.this.saveUserProfileLocal(context, profile, callback);
                  }

                  @Override
                  public void onError(int code, String message) {
                     // An expired session is renewed once by logging in again
                     if(code == 401 && !retried) {
                        // Native accounts log in again with the saved id and password, and any
                        // other account replays its saved third-party request body. Both paths
                        // report to loginCallback.
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        // Any code other than 401, or a 401 on the repeated request, goes straight
                        // to the caller.
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               // Exceptions thrown while building the body or calling the client, such as a bad
               // gid, are reported here. Errors that the server returns arrive through onError
               // above instead.
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Always targets the server. The avatar has no local copy, and a server success is passed to
    * the caller unchanged.
    */
   public void uploadAvatar(Context context, String filePath, SyncDoneCallback callback) {
      this.postAvatar(context, filePath, false, callback);
   }

   private void postAvatar(final Context context, final String filePath, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               // The path is handed to the client as given; this class does not check that the
               // file exists. On a repeat after a new login, the same path is uploaded again.
               CloudSyncer.this.api.uploadAvatar(filePath, new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postAvatar(context, filePath, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     callback.onSuccess();
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Same Cloud and Database split as syncUserProfile. On Cloud the records are also stored
    * locally after the server accepts them, with their commit flag set first.
    */
   public void syncWeightRecords(Context context, SyncTarget target, ArrayList<WeightRecord> records, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postWeightRecords(context, records, false, callback);
            break;
         case Database:
            this.saveWeightRecordsLocal(context, records, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   /**
    * The whole list goes to the database in one call. The affected count is not compared with the
    * list size, so any write that reports at least one row counts as success.
    */
   private void saveWeightRecordsLocal(Context context, ArrayList<WeightRecord> records, SyncDoneCallback callback) {
      long affected = MelridorUtils.getDatabase(context).saveWeightRecords(records);
      if(affected > 0L) {
         callback.onSuccess();
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   private void postWeightRecords(final Context context, final ArrayList<WeightRecord> records, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               JSONArray data = new JSONArray();
               // Each record supplies its own JSON. The array goes under the lowercase key
               // inputdata, with no member wrapper and no gid in the body, because the gid travels
               // only as the call argument. An empty list sends an empty array.
               for(WeightRecord record : records) {
                  data.put(record.toFormattedJSON());
               }
               body.put("inputdata", data);
               CloudSyncer.this.api.uploadWeight(gid, body.toString(), new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postWeightRecords(context, records, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     // Each record is flagged committed before the save, so the local rows show
                     // that the server accepted them. set() writes back the same object it read,
                     // so the list keeps its size and order.
                     for(int index = 0; index < records.size(); index++) {
                        WeightRecord record = records.get(index);
                        record.setCommit(true);
                        records.set(index, record);
                     }

                     CloudSyncer.this.saveWeightRecordsLocal(context, records, callback);
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Stores the records synchronously on the caller's thread. The database call's return value is
    * ignored, and nothing is reported back.
    */
   public void saveDataRecords(Context context, ArrayList<PressureRecord> records) {
      MelridorUtils.getDatabase(context).saveWeightGoals(records);
   }

   /**
    * Unlike the weight path, a successful upload here neither flags the records nor saves them
    * locally. Storing them needs a separate call with Database.
    */
   public void syncStepRecords3(Context context, SyncTarget target, ArrayList<StepRecord3> records, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postStepRecords3(context, records, false, callback);
            break;
         case Database:
            this.saveStepRecords3Local(context, records, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   private void saveStepRecords3Local(Context context, ArrayList<StepRecord3> records, SyncDoneCallback callback) {
      long affected = MelridorUtils.getDatabase(context).saveStepRecords(records);
      if(affected > 0L) {
         callback.onSuccess();
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   private void postStepRecords3(final Context context, final ArrayList<StepRecord3> records, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               JSONArray input = new JSONArray();
               // The body is a one-element inputData array whose member object carries the numeric
               // gid, memberID 1 and the first record's source name. For a gid stored as "42" it
               // reads {"inputData":[{"gid":42,"memberID":1,"sourceName":…,"data":[…]}]}. An empty
               // list makes get(0) throw, which ends in reportError.
               JSONObject member = new JSONObject();
               member.put("gid", Integer.valueOf(gid));
               member.put("memberID", 1);
               member.put("sourceName", records.get(0).getSourceName());
               JSONArray data = new JSONArray();
               // Step records are serialized with toFormattedJSON, while sleep, heart-rate and
               // oxygen records use toServerJSON; each record type decides its own field layout.
               for(StepRecord3 record : records) {
                  data.put(record.toFormattedJSON());
               }
               member.put("data", data);
               input.put(member);
               body.put("inputData", input);
               CloudSyncer.this.api.uploadActivity(gid, body.toString(), new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postStepRecords3(context, records, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     // Success is passed straight on. These records are not marked or saved here.
                     callback.onSuccess();
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Cloud uploads with no local save afterwards, as for syncStepRecords3. Database stores the
    * records as given.
    */
   public void syncSleepRecords(Context context, SyncTarget target, ArrayList<SleepRecord2> records, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postSleepRecords(context, records, false, callback);
            break;
         case Database:
            this.saveSleepRecordsLocal(context, records, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   private void saveSleepRecordsLocal(Context context, ArrayList<SleepRecord2> records, SyncDoneCallback callback) {
      long affected = MelridorUtils.getDatabase(context).saveSleepRecords(records);
      if(affected > 0L) {
         callback.onSuccess();
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   private void postSleepRecords(final Context context, final ArrayList<SleepRecord2> records, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               JSONArray input = new JSONArray();
               JSONObject member = new JSONObject();
               member.put("gid", Integer.valueOf(gid));
               member.put("memberID", 1);
               // The first record's source name labels the whole batch, so records from different
               // sources are all sent under that one name.
               member.put("sourceName", records.get(0).getSourceName());
               JSONArray data = new JSONArray();
               for(SleepRecord2 record : records) {
                  data.put(record.toServerJSON());
               }
               member.put("data", data);
               input.put(member);
               body.put("inputData", input);
               CloudSyncer.this.api.uploadSleep(gid, body.toString(), new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postSleepRecords(context, records, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     callback.onSuccess();
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Cloud uploads through uploadPulse, then flags each record with setCommitted and stores the
    * list through savePulseRecords. Database stores the list without flagging it.
    */
   public void syncHeartRateRecords(Context context, SyncTarget target, ArrayList<HeartRateRecord2> records, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postHeartRateRecords(context, records, false, callback);
            break;
         case Database:
            this.saveHeartRateRecordsLocal(context, records, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   private void saveHeartRateRecordsLocal(Context context, ArrayList<HeartRateRecord2> records, SyncDoneCallback callback) {
      long affected = MelridorUtils.getDatabase(context).savePulseRecords(records);
      if(affected > 0L) {
         callback.onSuccess();
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   private void postHeartRateRecords(final Context context, final ArrayList<HeartRateRecord2> records, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               JSONArray input = new JSONArray();
               JSONObject member = new JSONObject();
               member.put("gid", Integer.valueOf(gid));
               member.put("memberID", 1);
               // As in the other member-wrapped uploads, an empty list fails at get(0) before any
               // request is sent, and the caller gets 601 or 609.
               member.put("sourceName", records.get(0).getSourceName());
               JSONArray data = new JSONArray();
               for(HeartRateRecord2 record : records) {
                  data.put(record.toServerJSON());
               }
               member.put("data", data);
               input.put(member);
               body.put("inputData", input);
               CloudSyncer.this.api.uploadPulse(gid, body.toString(), new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postHeartRateRecords(context, records, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     // Heart-rate records use setCommitted, where weight, blood-pressure and
                     // device records use setCommit. In both cases the flag is set before the
                     // local save that decides the callback result.
                     for(int index = 0; index < records.size(); index++) {
                        HeartRateRecord2 record = records.get(index);
                        record.setCommitted(true);
                        records.set(index, record);
                     }

                     CloudSyncer.this.saveHeartRateRecordsLocal(context, records, callback);
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Cloud sends the records to the Spo2 endpoint and then stores flagged copies locally. Database
    * stores them as given.
    */
   public void syncOxygenRecords(Context context, SyncTarget target, ArrayList<OxygenRecord> records, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postOxygenRecords(context, records, false, callback);
            break;
         case Database:
            this.saveOxygenRecordsLocal(context, records, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   private void saveOxygenRecordsLocal(Context context, ArrayList<OxygenRecord> records, SyncDoneCallback callback) {
      long affected = MelridorUtils.getDatabase(context).saveSpo2Records(records);
      if(affected > 0L) {
         callback.onSuccess();
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   private void postOxygenRecords(final Context context, final ArrayList<OxygenRecord> records, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               JSONArray input = new JSONArray();
               JSONObject member = new JSONObject();
               member.put("gid", Integer.valueOf(gid));
               member.put("memberID", 1);
               member.put("sourceName", records.get(0).getSourceName());
               JSONArray data = new JSONArray();
               for(OxygenRecord record : records) {
                  data.put(record.toServerJSON());
               }
               member.put("data", data);
               input.put(member);
               body.put("inputData", input);
               CloudSyncer.this.api.uploadSpo2(gid, body.toString(), new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postOxygenRecords(context, records, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     // The flags are set on the objects in the caller's own list, so the caller
                     // still sees them as committed after the callback, whatever the local save
                     // reports.
                     for(int index = 0; index < records.size(); index++) {
                        OxygenRecord record = records.get(index);
                        record.setCommitted(true);
                        records.set(index, record);
                     }

                     CloudSyncer.this.saveOxygenRecordsLocal(context, records, callback);
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Goes to updateStepGoals on the server and to saveStepGoals locally, so these records are
    * handled as step goals on both paths.
    */
   public void syncStepRecords2(Context context, SyncTarget target, ArrayList<StepRecord2> records, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postStepRecords2(context, records, false, callback);
            break;
         case Database:
            this.saveStepRecords2Local(context, records, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   private void saveStepRecords2Local(Context context, ArrayList<StepRecord2> records, SyncDoneCallback callback) {
      long affected = MelridorUtils.getDatabase(context).saveStepGoals(records);
      if(affected > 0L) {
         callback.onSuccess();
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   private void postStepRecords2(final Context context, final ArrayList<StepRecord2> records, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               JSONArray data = new JSONArray();
               // The body is {"inputdata":[…]} with one toServerJSON object per record, the same
               // flat shape as the mood upload.
               for(StepRecord2 record : records) {
                  data.put(record.toServerJSON());
               }
               body.put("inputdata", data);
               CloudSyncer.this.api.updateStepGoals(gid, body.toString(), new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postStepRecords2(context, records, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     // Each record is flagged before saveStepRecords2Local runs, so the local copy
                     // and the caller's objects both record the server's acceptance.
                     for(int index = 0; index < records.size(); index++) {
                        StepRecord2 record = records.get(index);
                        record.setCommitted(true);
                        records.set(index, record);
                     }

                     CloudSyncer.this.saveStepRecords2Local(context, records, callback);
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Cloud uploads and then stores committed copies through saveMoods. Database stores them
    * unflagged.
    */
   public void syncMoodRecords(Context context, SyncTarget target, ArrayList<MoodRecord> records, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postMoodRecords(context, records, false, callback);
            break;
         case Database:
            this.saveMoodRecordsLocal(context, records, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   private void saveMoodRecordsLocal(Context context, ArrayList<MoodRecord> records, SyncDoneCallback callback) {
      long affected = MelridorUtils.getDatabase(context).saveMoods(records);
      if(affected > 0L) {
         callback.onSuccess();
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   private void postMoodRecords(final Context context, final ArrayList<MoodRecord> records, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               JSONArray data = new JSONArray();
               // Mood records need no gid in the body. An empty list posts an empty inputdata
               // array and does not throw.
               for(MoodRecord record : records) {
                  data.put(record.toServerJSON());
               }
               body.put("inputdata", data);
               CloudSyncer.this.api.uploadMood(gid, body.toString(), new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postMoodRecords(context, records, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     for(int index = 0; index < records.size(); index++) {
                        MoodRecord record = records.get(index);
                        record.setCommitted(true);
                        records.set(index, record);
                     }

                     CloudSyncer.this.saveMoodRecordsLocal(context, records, callback);
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Cloud sends each record's toUploadJSON inside the member wrapper, then flags each record with
    * setCommit and stores the list. Database stores the list as given.
    */
   public void syncBloodPressureRecords(Context context, SyncTarget target, ArrayList<BloodPressureRecord> records, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postBloodPressureRecords(context, records, false, callback);
            break;
         case Database:
            this.saveBloodPressureRecordsLocal(context, records, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   private void saveBloodPressureRecordsLocal(Context context, ArrayList<BloodPressureRecord> records, SyncDoneCallback callback) {
      long affected = MelridorUtils.getDatabase(context).saveBpms(records);
      if(affected > 0L) {
         callback.onSuccess();
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   private void postBloodPressureRecords(final Context context, final ArrayList<BloodPressureRecord> records, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               JSONArray input = new JSONArray();
               JSONObject member = new JSONObject();
               member.put("gid", Integer.valueOf(gid));
               member.put("memberID", 1);
               // Unlike the other member-wrapped uploads, no sourceName is added here, so an empty
               // list does not throw while the body is built. Only a bad gid does.
               JSONArray data = new JSONArray();
               for(BloodPressureRecord record : records) {
                  data.put(record.toUploadJSON());
               }
               member.put("data", data);
               input.put(member);
               body.put("inputData", input);
               CloudSyncer.this.api.uploadBloodPressure(gid, body.toString(), new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postBloodPressureRecords(context, records, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     for(int index = 0; index < records.size(); index++) {
                        BloodPressureRecord record = records.get(index);
                        record.setCommit(true);
                        records.set(index, record);
                     }

                     CloudSyncer.this.saveBloodPressureRecordsLocal(context, records, callback);
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Database replaces the stored device list. Cloud sends the devices and then makes the same
    * replacement with committed copies.
    */
   public void syncDevices(Context context, SyncTarget target, ArrayList<DeviceRecord> devices, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postDevices(context, devices, false, callback);
            break;
         case Database:
            this.saveDevicesLocal(context, devices, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   private void saveDevicesLocal(Context context, ArrayList<DeviceRecord> devices, SyncDoneCallback callback) {
      // Clearing first makes the given list the complete set of stored devices; devices missing
      // from it are dropped rather than kept alongside.
      MelridorUtils.getDatabase(context).clearDeviceInfos();
      long affected = MelridorUtils.getDatabase(context).saveDeviceInfos(devices);
      if(affected > 0L) {
         callback.onSuccess();
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   private void postDevices(final Context context, final ArrayList<DeviceRecord> devices, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               // Here gid and memberID go into each device object as strings, not numbers, so an
               // empty gid does not throw as it does in the member-wrapped uploads.
               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               JSONArray data = new JSONArray();
               for(DeviceRecord device : devices) {
                  JSONObject deviceJson = new JSONObject();
                  deviceJson.put("gid", gid);
                  deviceJson.put("memberID", "1");
                  deviceJson.put("productLine", device.getProductLine());
                  deviceJson.put("uuid", device.getUuid());
                  deviceJson.put("macAddress", device.getMacAddress());
                  // details must be the text of a JSON object, because it is parsed into a nested
                  // object. Text that does not parse as a JSON object throws JSONException, which
                  // reportError turns into 601 or 609.
                  deviceJson.put("details", new JSONObject(device.getDetails()));
                  // lastSyncTime is sent in yyyy-MM-dd HH:mm:ss form, so whole seconds are the
                  // finest time the server receives.
                  deviceJson.put("lastSyncTime", MelridorUtils.formatDate(device.getLastSyncTime(), "yyyy-MM-dd HH:mm:ss"));
                  data.put(deviceJson);
               }
               body.put("inputdata", data);
               CloudSyncer.this.api.addDevices(gid, body.toString(), new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postDevices(context, devices, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     // Every device is flagged before saveDevicesLocal clears the table and writes
                     // the list back, so the stored devices all carry the commit flag.
                     for(int index = 0; index < devices.size(); index++) {
                        DeviceRecord device = devices.get(index);
                        device.setCommit(true);
                        devices.set(index, device);
                     }

                     CloudSyncer.this.saveDevicesLocal(context, devices, callback);
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Cloud asks the server to delete the devices and then deletes them locally. Database only
    * deletes them locally.
    */
   public void removeDevices(Context context, SyncTarget target, ArrayList<DeviceRecord> devices, SyncDoneCallback callback) {
      switch(target) {
         case Cloud:
            this.postDeviceRemoval(context, devices, false, callback);
            break;
         case Database:
            this.deleteDevicesLocal(context, devices, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   /**
    * Reports success without reading the database call's result, so removing devices that were
    * never stored still succeeds.
    */
   private void deleteDevicesLocal(Context context, ArrayList<DeviceRecord> devices, SyncDoneCallback callback) {
      MelridorUtils.getDatabase(context).deleteDeviceInfos(devices);
      callback.onSuccess();
   }

   private void postDeviceRemoval(final Context context, final ArrayList<DeviceRecord> devices, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               JSONObject body = new JSONObject();
               JSONArray data = new JSONArray();
               for(DeviceRecord device : devices) {
                  JSONObject deviceJson = new JSONObject();
                  deviceJson.put("gid", gid);
                  deviceJson.put("memberID", "1");
                  deviceJson.put("productLine", device.getProductLine());
                  deviceJson.put("uuid", device.getUuid());
                  deviceJson.put("macAddress", device.getMacAddress());
                  // details goes in as given, without the parsing that postDevices applies, so it
                  // is sent as a string value rather than a nested object.
                  deviceJson.put("details", device.getDetails());
                  deviceJson.put("lastSyncTime", MelridorUtils.formatDate(device.getLastSyncTime(), "yyyy-MM-dd HH:mm:ss"));
                  data.put(deviceJson);
               }
               body.put("inputdata", data);
               CloudSyncer.this.api.deleteDevices(gid, body.toString(), new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postDeviceRemoval(context, devices, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     // The local delete runs only after the server confirms, so a failed server
                     // call leaves the stored devices unchanged.
                     CloudSyncer.this.deleteDevicesLocal(context, devices, callback);
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Cloud starts a new chain by resetting the shared index and id array before the first post.
    * Database saves the whole list at once and reports the last activity's id.
    */
   public void syncActivities(Context context, SyncTarget target, ArrayList<Activity2> activities, SyncProgressCallback callback) {
      switch(target) {
         case Cloud:
            // Both resets must happen before postActivity, whose worker thread reads uploadIndex
            // to pick the item. A value left over from an earlier chain would skip items or index
            // past the end of the list.
            this.uploadIndex = 0;
            this.uploadedIds = new JSONArray();
            this.postActivity(context, activities, false, callback);
            break;
         case Database:
            this.saveActivitiesLocal(context, activities, callback);
            break;
         default:
            callback.onError(612, null);
            break;
      }
   }

   private void saveActivitiesLocal(Context context, ArrayList<Activity2> activities, SyncProgressCallback callback) {
      long affected = MelridorUtils.getDatabase(context).saveActivities(activities);
      if(affected > 0L) {
         // On success onData receives the id of the last activity in the list and a null id array,
         // unlike the Cloud path, which passes the uploaded ids.
         callback.onData(activities.get(activities.size() - 1).getActivityId(), null);
      } else {
         callback.onError(616, "Affect row : " + String.valueOf(affected));
      }
   }

   // Uploads the activity at uploadIndex, then continues with the next one
   private void postActivity(final Context context, final ArrayList<Activity2> activities, final boolean retried, final SyncProgressCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               // Activities of type 4 use the alternate upload JSON; every other type uses
               // toUploadJSON(). An empty list throws here, and the exception is reported through
               // reportError.
               JSONObject activityJson = activities.get(CloudSyncer.this.uploadIndex).getTypeId() == 4
                     ? activities.get(CloudSyncer.this.uploadIndex).toSubmitJSON()
                     : activities.get(CloudSyncer.this.uploadIndex).toUploadJSON();
               // Only the activity JSON is sent; no gid argument is passed, unlike the record
               // uploads.
               CloudSyncer.this.api.createActivity(activityJson.toString(), new SyncProgressCallback() {
                  // The repeat after a new login reads uploadIndex unchanged, so the same activity
                  // is posted again rather than the next one.
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postActivity(context, activities, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onData(int activityId, JSONArray data) {
                     // The index advances before the check. With three activities, the reply for
                     // the third sets it to 3, the test 3 > 3 fails and the chain ends.
                     CloudSyncer.this.uploadIndex++;
                     // A reply id of -1 means the client returned no id. The item still counts as
                     // done and the chain moves on.
                     if(activityId != -1) {
                        CloudSyncer.this.uploadedIds.put(activityId);
                     }

                     // Each next post starts with retried false, so every activity gets its own
                     // single re-login.
                     if(activities.size() > CloudSyncer.this.uploadIndex) {
                        CloudSyncer.this.postActivity(context, activities, false, callback);
                     } else {
                        // The final onData carries the id from the last reply, which may be -1,
                        // together with every id other than -1 collected during the run.
                        callback.onData(activityId, CloudSyncer.this.uploadedIds);
                     }

                     // onCount runs after the next post has been started on its own thread. For
                     // three activities the caller sees onCount(1,3), onCount(2,3), then
                     // onData(lastId, ids) and onCount(3,3).
                     callback.onCount(CloudSyncer.this.uploadIndex, activities.size());
                  }

                  // The inner callback ignores the client's own progress, start and finish events;
                  // progress reaches the caller only through the onCount call in onData.
                  @Override
                  public void onCount(int done, int total) {
                  }

                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onFinish() {
                  }

                  @Override
                  public void onError(int code, String message) {
                     // Either 401 or 500 starts one re-login, whereas the record uploads react
                     // only to 401. A first 500 logs in again and reposts the same item; a 500 on
                     // that repost has retried true and goes to the caller.
                     if(code != 401 && code != 500 || retried) {
                        callback.onError(code, message);
                     } else {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Each string in tracks goes to importTrack in order, one request at a time. The chain reuses
    * the activity upload's index and id fields, so it resets them first. An empty array makes
    * tracks[0] throw on the worker thread, and reportError reports that.
    */
   public void importTracks(Context context, String[] tracks, SyncProgressCallback callback) {
      this.uploadIndex = 0;
      this.uploadedIds = new JSONArray();
      this.postTrack(context, tracks, false, callback);
   }

   /**
    * Runs the same chain as postActivity, but over an array of track strings. onData, onCount and
    * the single re-login on 401 or 500 behave the same way.
    */
   private void postTrack(final Context context, final String[] tracks, final boolean retried, final SyncProgressCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               CloudSyncer.this.api.importTrack(tracks[CloudSyncer.this.uploadIndex], new SyncProgressCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postTrack(context, tracks, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onData(int activityId, JSONArray data) {
                     CloudSyncer.this.uploadIndex++;
                     if(activityId != -1) {
                        CloudSyncer.this.uploadedIds.put(activityId);
                     }

                     // tracks.length bounds the chain the way activities.size() does for
                     // activities, so the final onData and onCount(length,length) come after the
                     // last track's reply.
                     if(tracks.length > CloudSyncer.this.uploadIndex) {
                        CloudSyncer.this.postTrack(context, tracks, false, callback);
                     } else {
                        callback.onData(activityId, CloudSyncer.this.uploadedIds);
                     }

                     callback.onCount(CloudSyncer.this.uploadIndex, tracks.length);
                  }

                  @Override
                  public void onCount(int done, int total) {
                  }

                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onFinish() {
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code != 401 && code != 500 || retried) {
                        callback.onError(code, message);
                     } else {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Resets all four chain fields before the first post. Only the size of tracks is used: it sets
    * how many uploads run, while the content sent at step i is the i-th file listed in the backup
    * folder under rootPath.
    */
   public void importGoWatchTracks(Context context, ArrayList<byte[]> tracks, String rootPath, SyncProgressCallback callback) {
      this.uploadIndex = 0;
      this.uploadedIds = new JSONArray();
      this.failedIndexes = new ArrayList<>();
      this.lastActivityId = 0;
      this.postGoWatchTrack(context, tracks, rootPath, false, callback);
   }

   /**
    * One chain step of the GoWatch import. It uploads the file chosen by getBackupFilePath,
    * advances uploadIndex on success or on a repeated 500, and ends through finishUpload.
    */
   private void postGoWatchTrack(final Context context, final ArrayList<byte[]> tracks, final String rootPath, final boolean retried, final SyncProgressCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               // getBackupFilePath returns an empty string when rootPath is null, the folder is
               // missing or the index is past the listed files, and that empty path is still
               // passed to the client.
               CloudSyncer.this.api.importGoWatchTrack(CloudSyncer.this.getBackupFilePath(rootPath), new SyncProgressCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postGoWatchTrack(context, tracks, rootPath, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onData(int activityId, JSONArray data) {
                     // Stored before the -1 check, so lastActivityId holds the latest reply's
                     // value even when that reply carries no id.
                     CloudSyncer.this.lastActivityId = activityId;
                     CloudSyncer.this.uploadIndex++;
                     if(activityId != -1) {
                        CloudSyncer.this.uploadedIds.put(activityId);
                     }

                     if(tracks.size() > CloudSyncer.this.uploadIndex) {
                        CloudSyncer.this.postGoWatchTrack(context, tracks, rootPath, false, callback);
                     } else {
                        // finishUpload is declared on this anonymous callback, so it is reached
                        // through this rather than through CloudSyncer.
                        this.finishUpload();
                     }

                     // After each successful file the caller gets onStart and then onCount; a file
                     // that fails with 500 gets onFinish and then onCount instead. For the last
                     // file, these calls follow finishUpload's onData or onError.
                     callback.onStart();
                     callback.onCount(CloudSyncer.this.uploadIndex, tracks.size());
                  }

                  @Override
                  public void onCount(int done, int total) {
                  }

                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onFinish() {
                  }

                  @Override
                  public void onError(int code, String message) {
                     // A 401 or 500 first starts a re-login. If the repeat also fails, a 500 marks
                     // the file as failed and the chain goes on, while any other code stops the
                     // chain with onError.
                     if(code != 401 && code != 500 || retried) {
                        // A server error skips the file and remembers it as failed
                        if(code == 500) {
                           // The failed position is recorded before the index advances, so it
                           // names the file that was just tried. The next file is attempted with
                           // retried reset to false.
                           CloudSyncer.this.failedIndexes.add(Integer.valueOf(CloudSyncer.this.uploadIndex));
                           CloudSyncer.this.uploadIndex++;
                           if(tracks.size() > CloudSyncer.this.uploadIndex) {
                              CloudSyncer.this.postGoWatchTrack(context, tracks, rootPath, false, callback);
                           } else {
                              this.finishUpload();
                           }

                           callback.onFinish();
                           callback.onCount(CloudSyncer.this.uploadIndex, tracks.size());
                        } else {
                           callback.onError(code, message);
                        }
                     } else {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     }
                  }

                  // Called once per import, when uploadIndex reaches the number of tracks, from
                  // either the success path or the 500 path.
                  private void finishUpload() {
                     // Example: with five files, two of which fail with 500, uploadIndex ends at 5
                     // and the caller gets error 500 with "2 activities failed to upload" and
                     // "Total activities:5" on two lines.
                     if(CloudSyncer.this.failedIndexes.size() == 0) {
                        callback.onData(CloudSyncer.this.lastActivityId, CloudSyncer.this.uploadedIds);
                     } else {
                        // The failed files are deleted before the error is reported; files that
                        // uploaded successfully stay in the folder.
                        CloudSyncer.this.deleteFailedFiles(rootPath);
                        callback.onError(500, String.format("%d activities failed to upload\nTotal activities:%d", Integer.valueOf(CloudSyncer.this.failedIndexes.size()), Integer.valueOf(CloudSyncer.this.uploadIndex)));
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Builds rootPath/backup/GoWatch790/fromDevice with the platform separator and returns the full
    * path of the file at uploadIndex in that folder's listing. With files a and b listed in that
    * order, uploadIndex 1 gives the path ending in fromDevice/b.
    */
   private String getBackupFilePath(String rootPath) {
      String path = "";
      if(rootPath != null) {
         File directory = new File(rootPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice");
         if(directory.exists()) {
            File[] files = directory.listFiles();
            // java.io.File does not specify the order of listFiles. deleteFailedFiles uses a fresh
            // listing to map stored indexes back to files, so the folder must not change during a
            // run.
            if(this.uploadIndex < files.length) {
               path = rootPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice" + File.separator + files[this.uploadIndex].getName();
            }
         }
      }

      return path;
   }

   /**
    * Maps each recorded failed index to the file at that position in a new listing and deletes it.
    * Indexes past the end of the listing are ignored, and the boolean that delete returns is not
    * checked.
    */
   private void deleteFailedFiles(String rootPath) {
      if(rootPath != null) {
         File directory = new File(rootPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice");
         if(directory.exists()) {
            File[] files = directory.listFiles();
            for(Integer failedIndex : this.failedIndexes) {
               int index = failedIndex;
               if(index < files.length) {
                  String path = rootPath + File.separator + "backup" + File.separator + "GoWatch790" + File.separator + "fromDevice" + File.separator + files[index].getName();
                  File file = new File(path);
                  if(file.exists()) {
                     file.delete();
                  }
               }
            }
         }
      }
   }

   /**
    * Sends the given JSONArray unchanged with the stored gid. Nothing is stored locally on
    * success.
    */
   public void broadcastActivities(Context context, JSONArray activities, SyncDoneCallback callback) {
      this.postBroadcast(context, activities, false, callback);
   }

   private void postBroadcast(final Context context, final JSONArray activities, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               String gid = context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
               CloudSyncer.this.api.broadcastActivity(gid, activities, new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postBroadcast(context, activities, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     callback.onSuccess();
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Builds {refID, content} on the caller's thread. A JSONException is only printed, and the
    * object is still posted with whatever fields were set before it.
    */
   public void addComment(Context context, int refId, String content, SyncDeviceCallback callback) {
      JSONObject comment = new JSONObject();

      try {
         comment.put("refID", refId);
         comment.put("content", content);
      } catch (JSONException exception) {
         exception.printStackTrace();
      }

      this.postComment(context, refId, comment, false, callback);
   }

   private void postComment(final Context context, final int refId, final JSONObject comment, final boolean retried, final SyncDeviceCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               // refId and the comment object are passed separately. The server step uses a
               // SyncDoneCallback, while the caller's callback is a SyncDeviceCallback that gets
               // the reloaded activity.
               CloudSyncer.this.api.postComment(refId, comment, new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.postComment(context, refId, comment, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     // The activity with refId is read from the database after the comment is
                     // accepted. The caller receives the activity returned by
                     // fetchActivityComments, not a plain success.
                     Activity2 activity = MelridorUtils.getDatabase(context).getActivityById(refId);
                     (new HealthDataRepository()).fetchActivityComments(context, activity, new ModelCallback() {
                        @Override
                        public void onModel(Activity2 updated) {
                           // onDevice carries the activity object returned by
                           // fetchActivityComments, not a device record.
                           callback.onDevice(updated);
                        }

                        @Override
                        public void onError(int code, String message) {
                           callback.onError(code, message);
                        }
                     });
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Resets the QQ index and sends one request per record. Unlike the other server calls there is
    * no re-login: the first error ends the chain, and records already sent stay sent.
    */
   public void uploadStepsToQq(Context context, String userID, String accessToken, List<StepRecord3> records, SyncDoneCallback callback) {
      this.qqUploadIndex = 0;
      this.postStepsToQq(context, userID, accessToken, records, callback);
   }

   // Sends one record per request and continues with the next until all are sent
   private void postStepsToQq(final Context context, final String userID, final String accessToken, final List<StepRecord3> records, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               // The end check comes first, so an empty list reports success without building the
               // client, and each later step ends here once the index reaches the list size.
               if(CloudSyncer.this.qqUploadIndex >= records.size()) {
                  callback.onSuccess();
               } else {
                  if(CloudSyncer.this.api == null) {
                     CloudSyncer.this.api = new FitnessApi(context);
                     CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                  }

                  StepRecord3 record = records.get(CloudSyncer.this.qqUploadIndex);
                  // The values are concatenated into the query string as given. time is the record
                  // timestamp in whole seconds, so a getTime() of 90500 ms becomes time=90, and
                  // duration is always 0.
                  String query = "access_token=" + accessToken + "&oauth_consumer_key=" + MelridorUtils.getQqAppIdInternational(context) + "&openid=" + userID + "&pf=qzone&time=" + String.valueOf(record.getTimestamp().getTime() / 1000L) + "&distance=" + String.valueOf(record.getDistance()) + "&steps=" + String.valueOf(record.getSteps()) + "&duration=0&calories=" + String.valueOf(record.getCalories()) + "&achieve0";
                  CloudSyncer.this.api.reportSteps(query, new SyncDoneCallback() {
                     @Override
                     public void onSuccess() {
                        // The index advances only on success, and the next record is sent from a
                        // new thread; since qqUploadIndex lives on the instance, only one QQ chain
                        // per instance can run at a time.
                        CloudSyncer.this.qqUploadIndex++;
                        CloudSyncer.this.postStepsToQq(context, userID, accessToken, records, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  });
               }
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Writes synchronously on the caller's thread, with no callback and no result check, like the
    * three methods below.
    */
   public void saveActivityType(Context context, ActivityType activityType) {
      MelridorUtils.getDatabase(context).saveDrugInfo(activityType);
   }

   public void deleteActivityType(Context context, String key) {
      MelridorUtils.getDatabase(context).deleteDrugInfo(key);
   }

   public void saveMedicationRecord(Context context, MedicationRecord record) {
      MelridorUtils.getDatabase(context).saveDrugReminderInfo(record);
   }

   public void deleteMedicationRecord(Context context, String key) {
      MelridorUtils.getDatabase(context).deleteDrugReminderInfo(key);
   }

   /**
    * The exception text is used only when the network is up. With no connection the caller gets
    * 601 and an empty message even for failures unrelated to the network; otherwise it gets 609
    * with exception.toString().
    */
   private void reportError(Exception exception, Context context, SyncErrorCallback callback) {
      if(!MelridorUtils.isNetworkAvailable(context)) {
         callback.onError(601, "");
      } else {
         callback.onError(609, exception.toString());
      }
   }

   /**
    * Public, unlike the other post methods, so callers pass retried themselves and should pass
    * false; passing true turns off the one re-login on 401.
    */
   public void uploadTraceLogs(final Context context, final JSONObject logs, final boolean retried, final SyncDoneCallback callback) {
      (new Thread() {
         @Override
         public void run() {
            Looper.prepare();

            try {
               if(CloudSyncer.this.api == null) {
                  CloudSyncer.this.api = new FitnessApi(context);
                  CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
               }

               CloudSyncer.this.api.uploadTraceLogs(logs, new SyncDoneCallback() {
                  public final PowerCallback loginCallback = new PowerCallback() {
                     @Override
                     public void onPower(boolean loggedIn) {
                        if(CloudSyncer.this.api != null) {
                           CloudSyncer.this.api.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
                        }

                        CloudSyncer.this.uploadTraceLogs(context, logs, true, callback);
                     }

                     @Override
                     public void onError(int code, String message) {
                        callback.onError(code, message);
                     }
                  };

                  @Override
                  public void onSuccess() {
                     callback.onSuccess();
                  }

                  @Override
                  public void onError(int code, String message) {
                     if(code == 401 && !retried) {
                        EmailAccountApi accountApi = new EmailAccountApi();
                        if(accountApi.isNativeAccount(context)) {
                           accountApi.login(context, accountApi.getSavedId(context), accountApi.getSavedPassword(context), loginCallback);
                        } else {
                           accountApi.loginViaSocialNetwork(context, accountApi.getThirdPartyRequestBody(context), loginCallback);
                        }
                     } else {
                        callback.onError(code, message);
                     }
                  }
               });
            } catch (Exception exception) {
               CloudSyncer.this.reportError(exception, context, callback);
            }

            Looper.loop();
         }
      }).start();
   }

   /**
    * Picks the server path or the local database path in the sync methods. Each switch sends any
    * other constant to error 612.
    */
   public enum SyncTarget {
      Cloud,
      Database
   }
}
