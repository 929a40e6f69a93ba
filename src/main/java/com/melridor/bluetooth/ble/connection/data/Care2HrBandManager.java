/*
 * Wraps a vendor band SDK behind static methods and turns its asynchronous callbacks into app
 * broadcasts, a status notification and reconnect alarms. init creates and authorizes the shared
 * sdkManager, and authorization success registers deviceStateListener. Most commands forward to
 * sdkManager with a shared listener, and fall back to init when sdkManager is null but application
 * is known. A connect event is not reported at once: it runs a time sync, then a device info read
 * that stores the firmware version, and only then does onDeviceConnected set connected, post the
 * notification and cancel reconnects. Binding first unbinds and then bindCallback reissues the
 * bind; disconnecting clears bindConnectRequested so the SDK's disconnect event unbinds and
 * completes the caller's callback.
 */
package com.melridor.bluetooth.ble.connection.data;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;

import com.melridor.ble.callback.BleCallbacks;
import com.melridor.bluetooth.ble.connection.base.ConnectionTypes;
import com.melridor.bluetooth.broadcast.BluetoothBroadcaster;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.R;
import com.dramerel.aceband.sdk.AceBandSDKManager;
import com.dramerel.aceband.sdk.AuthorizeCallback;
import com.dramerel.aceband.sdk.BindOrUnBindDeviceCallback;
import com.dramerel.aceband.sdk.BleSyncProgressListener;
import com.dramerel.aceband.sdk.BleTaskListener;
import com.dramerel.aceband.sdk.DeviceStateListener;
import com.dramerel.aceband.sdk.OtaCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the whole process shares one SDK session and one set of bind and
 * connection flags.
 */
public class Care2HrBandManager {
    private static Context mAppContext = null;
    /**
     * Set by init before authorization finishes and cleared by unInit; each command tests it to
     * choose between calling the SDK and starting init.
     */
    public static AceBandSDKManager sdkManager = null;
    /**
     * Wall-clock milliseconds of the last connectBindDevice call that reached the SDK.
     */
    public static long lastConnectTime = 0;
    /**
     * Also the context for every broadcast; once unInit sets it to null, no command can restart
     * init by itself.
     */
    private static Application application = null;
    /**
     * pendingBind, with the address and key below, carries a bind request across the unbind that
     * bindDevice starts first; bindCallback consumes them.
     */
    private static boolean pendingBind = false;
    private static String pendingBindAddress;
    private static String pendingBindKey;
    /**
     * Set only by onDeviceConnected after the post-connect steps, and cleared by the SDK
     * disconnect event.
     */
    private static boolean connected = false;
    /**
     * True from connectBindDevice until disconnectBindDeviceAndNotify; when the SDK reports a
     * disconnect while it is false, the band is also unbound.
     */
    private static boolean bindConnectRequested = false;
    /**
     * Caller's callback for the current disconnect; unBindDevice completes it once, or the timeout
     * gives it onEmpty.
     */
    private static BleCallbacks.CompletionCallback disconnectCallback = null;
    private static Handler handler = new Handler();
    /**
     * Posted with a 5 second delay when a disconnect is requested; the SDK disconnect event
     * removes it, so it runs only when that event is late or missing. It leaves disconnectCallback
     * set, so a later unbind can still complete the same caller.
     */
    private static Runnable disconnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(disconnectTimeoutRunnable);
            if (disconnectCallback != null)
                disconnectCallback.onEmpty();
        }
    };
    /**
     * Starts at -1 so that a progress of 0 is logged after each onStart.
     */
    private static int lastOtaProgress = -1;
    private static OtaCallback otaCallback = new OtaCallback() {
        @Override
        public void onProgress(int percent) {
            // Lets through only new multiples of 5: for 3, 5, 5, 7, 10 only the first 5 and the 10
            // pass.
            if (lastOtaProgress == percent || percent % 5 != 0)
                return;
            lastOtaProgress = percent;
            log("mOtaCallback", "onProgress" + ":" + lastOtaProgress);
        }

        @Override
        public void onStart(String message) {
            lastOtaProgress = -1;
            log("mOtaCallback", "onStart" + ":" + message);
        }

        @Override
        public void onFailed(String message) {
            log("mOtaCallback", "onFailed" + ":" + message);
        }

        @Override
        public void onSuccess() {
            log("mOtaCallback", "onSuccess");
        }

        @Override
        public void onPrepareUpdate(String message) {
            log("mOtaCallback", "onPrepareUpdate" + ":" + message);
        }

        @Override
        public void onPostUpdateRestart(String message) {
            log("mOtaCallback", "onPostUpdateRestart" + ":" + message);
        }
    };
    /**
     * Serves both the unbind that bindDevice issues first and the bind it issues afterwards.
     */
    private static BindOrUnBindDeviceCallback bindCallback = new BindOrUnBindDeviceCallback() {
        @Override
        public void onComplete(String message) {
            log("bindDeviceCallback", "onComplete" + ":" + message);
            // pendingBind tells the preliminary unbind's completion apart from a real one; it is
            // cleared before rebinding, so the bind's own onComplete falls to the broadcast
            // branch.
            if (pendingBind) {
                pendingBind = false;
                if (sdkManager != null) {
                    sdkManager.bindDevice(pendingBindAddress, pendingBindKey, bindCallback);
                } else {
                    // Without an SDK the bind is not issued; init is started if application is
                    // still known.
                    if (application != null)
                        Care2HrBandManager.init(application);
                }
            } else {
                BluetoothBroadcaster.broadcastString(application, "ACTION_BIND_OR_UNBIND_COMPLETE", message);
            }
        }

        @Override
        public void onError(String message) {
            log("bindDeviceCallback", "onError" + ":" + message);
            // pendingBind is left as it is here, so after a failed unbind the stored bind is still
            // issued on the next onComplete.
            BluetoothBroadcaster.broadcastString(application, "ACTION_BIND_OR_UNBIND_ERROR", message);
        }
    };
    private static DeviceStateListener deviceStateListener = new DeviceStateListener() {
        @Override
        public void connect(String macAddress) {
            log("deviceStateListener", "connect" + ":" + macAddress);
            // The connect report is deferred: the time sync's listener chains into the device info
            // read, and only then does onDeviceConnected run. Without an SDK the connect is
            // reported at once.
            if (sdkManager != null) {
                sdkManager.setSystemTimeToDevice(syncTimeListener);
            } else {
                onDeviceConnected(macAddress);
            }
        }

        @Override
        public void disConnect(String macAddress) {
            log("deviceStateListener", "disConnect" + ":" + macAddress);
            // The disconnect has arrived, so the 5 second timeout must not fire as well.
            handler.removeCallbacks(disconnectTimeoutRunnable);
            // The flag is false both after a requested disconnect and when no connect was asked
            // for; in both cases the band is unbound, which also completes a pending
            // disconnectCallback.
            if (!bindConnectRequested) {
                unBindDevice();
            }
            // Cleared before updateNotification, which reads it through isConnected for the icon
            // and priority.
            connected = false;
            updateNotification(false);
            BluetoothBroadcaster.broadcastString(application, "ACTION_DEVICE_STATE_DISCONNECT", macAddress);
            // A reconnect is scheduled only if none is pending, so repeated disconnect events do
            // not stack alarms.
            if (!AlarmScheduler.isReconnectScheduled()) {
                AlarmScheduler.cancelReconnect();
                AlarmScheduler.scheduleReconnect();
            }
        }

        @Override
        public void rssiChange(int rssi) {
            log("deviceStateListener", "rssiChange:" + rssi);
            BluetoothBroadcaster.broadcastInteger(application, "ACTION_DEVICE_STATE_RSSICHANGE", rssi);
        }

        @Override
        public void pushBatteryPower(int power) {
            log("deviceStateListener", "pushBatteryPower:" + power);
            BluetoothBroadcaster.broadcastInteger(application, "ACTION_DEVICE_STATE_PUSH_BATTERY_POWER", power);
        }

        @Override
        public void pushHeartRateData(String heartRateData) {
            log("deviceStateListener", "pushHeartRateData:" + heartRateData);
            BluetoothBroadcaster.broadcastString(application, "ACTION_DEVICE_STATE_PUSH_HEART_RATE_DATA", heartRateData);
        }

        @Override
        public void pushSportData(String sportData) {
            log("deviceStateListener", "pushSportData:" + sportData);
            BluetoothBroadcaster.broadcastString(application, "ACTION_DEVICE_STATE_PUSH_SPORT_DATA", sportData);
        }

        @Override
        public void takePhoto() {
            log("deviceStateListener", "takePhoto");
            // Carries no payload; receivers react to the action alone.
            BluetoothBroadcaster.broadcastRawData(application, "ACTION_DEVICE_STATE_TAKE_PHOTO", (byte[]) null);
        }

        @Override
        public void deviceFindPhone() {
            log("deviceStateListener", "deviceFindPhone");
            Vibrator vibrator = (Vibrator) application.getSystemService("vibrator");
            // Pattern values alternate wait and vibrate: a 400 ms wait, then three 600 ms pulses
            // separated by 400 ms pauses, 3000 ms in all.
            long pattern[] = {400, 600, 400, 600, 400, 600 };
            int repeat = -1; //-1 play only once
            vibrator.vibrate(pattern, repeat);
            BluetoothBroadcaster.broadcastRawData(application, "ACTION_DEVICE_STATE_DEVICE_FIND_PHONE", (byte[]) null);
        }
    };
    /**
     * Second step of the connect sequence; success continues with the device info read, and
     * failure reports the connect directly with the failure text as its message.
     */
    private static BleTaskListener syncTimeListener = new BleTaskListener() {
        @Override
        public void onSuccess(String result) {
            log("onConnectedSyncTimeTaskListener", "onSuccess:" + result);
            sdkManager.getDeviceInfo(firmwareVersionListener);
        }

        @Override
        public void onFailed(String result) {
            log("onConnectedSyncTimeTaskListener", "onFailed:" + result);
            onDeviceConnected(result);
        }
    };
    private static BleTaskListener firmwareVersionListener = new BleTaskListener() {
        @Override
        public void onSuccess(String result) {
            log("onConnectedGetFirmwareVersionTaskListener", "onSuccess:" + result);

            // Keeps the first device named "MelriDor_CARE2" and deletes later ones. Non-matching
            // entries carry the kept record forward, so record ends as the first match or null.
            try {
                // optString does not throw on a missing key, so a reply without a version still
                // reaches the record update.
                String version = new JSONObject(result).optString("version");
                DeviceRecord record = null;
                // Example: records A (other line), B and C (both MelriDor_CARE2) leave B as record
                // and delete C by its MAC address.
                for (DeviceRecord record2 : MelridorUtils.getDatabase(application).getDeviceInfos()) {
                    if (record2.getProductLine().equals("MelriDor_CARE2")) {
                        if (record != null) {
                            //delete duplicate record
                            MelridorUtils.getDatabase(application).deleteDeviceInfoByMac(record2.getMacAddress());
                            record2 = record;
                        }
                    } else {
                        record2 = record;
                    }
                    record = record2;
                }
                // Only the kept record gets firmwareVersion merged into its details; other keys
                // already in details are preserved.
                if (record != null) {
                    // Details must already hold a JSON object; a parse or save failure is
                    // swallowed by the empty catch.
                    JSONObject object = new JSONObject(record.getDetails());
                    object.put("firmwareVersion", version);
                    record.setDetails(object.toString());
                    MelridorUtils.getDatabase(application).saveDeviceInfo(record, record.getMacAddress());
                }
            } catch (Exception e) {
            } finally {
                // finally reports the connect whether the record update succeeds or throws.
                onDeviceConnected(result);
            }
        }

        @Override
        public void onFailed(String result) {
            log("onConnectedGetFirmwareVersionTaskListener", "onFailed:" + result);
            onDeviceConnected(result);
        }
    };

    /**
     * Results of the last taskListener reply; the broadcasts carry an empty string, so receivers
     * read these fields after ACTION_BLE_TASK_SUCCESS or ACTION_BLE_TASK_FAILED.
     */
    public static JSONObject lastTaskJsonObject = null;
    public static JSONArray lastTaskJsonArray = null;

    private static BleTaskListener taskListener = new BleTaskListener() {
        @Override
        public void onSuccess(String result) {
            log("bleTaskListener", "onSuccess:" + result);

            // The reply is tried as both an object and an array; the shape that fails to parse
            // keeps its value from an earlier reply, so a reply of [1,2] updates only
            // lastTaskJsonArray.
            try {
                lastTaskJsonObject = new JSONObject(result);
            } catch (Exception ignore) {
            }
            try {
                lastTaskJsonArray = new JSONArray(result);
            } catch (Exception ignore) {
            }

            BluetoothBroadcaster.broadcastString(application, "ACTION_BLE_TASK_SUCCESS", "");
        }

        @Override
        public void onFailed(String result) {
            log("bleTaskListener", "onFailed:" + result);

            // Failures are parsed the same way, so a JSON error reply can be read from the same
            // fields.
            try {
                lastTaskJsonObject = new JSONObject(result);
            } catch (Exception ignore) {
            }
            try {
                lastTaskJsonArray = new JSONArray(result);
            } catch (Exception ignore) {
            }

            BluetoothBroadcaster.broadcastString(application, "ACTION_BLE_TASK_FAILED", "");
        }
    };
    /**
     * Full result of the last successful syncAllBandData, stored before the success broadcast so
     * receivers can read it.
     */
    public static String lastSyncData = "";
    private static BleSyncProgressListener syncProgressListener = new BleSyncProgressListener() {
        @Override
        public void syctodayDataOver() {
            log("BleSyncProgressListener", "syctodayDataOver");
            // Both this and progress send the same PROGRESSING action with no percentage, so
            // receivers cannot tell the two apart.
            BluetoothBroadcaster.broadcastString(application, "ACTION_BLE_TASK_PROGRESSING", "");
        }

        @Override
        public void onSuccess(String result) {
            lastSyncData = result;
            log("BleSyncProgressListener", "onSuccess:" + result);
            BluetoothBroadcaster.broadcastString(application, "ACTION_BLE_TASK_SUCCESS", "");
        }

        @Override
        public void progress(int percent) {
            log("BleSyncProgressListener", "progress:" + percent);
            BluetoothBroadcaster.broadcastString(application, "ACTION_BLE_TASK_PROGRESSING", "");
        }

        @Override
        public void onFailed(String result) {
            log("BleSyncProgressListener", "onFailed:" + result);
            BluetoothBroadcaster.broadcastString(application, "ACTION_BLE_TASK_FAILED", "");
        }
    };
    /**
     * The body is empty, so every log call has no effect.
     */
    private static void log(String tag, String msg) {
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Acts only when sdkManager is null, so repeated calls do nothing while a session exists.
     * application and sdkManager are set before authorize is called, so commands issued during
     * authorization already reach the SDK.
     */
    public static void init(Application paramContext) {
        log("Care2HRCMD", "init");
        if (sdkManager == null) {
            application = paramContext;
            sdkManager = AceBandSDKManager.getInstance();
            sdkManager.init(application);
            sdkManager.authorize("YOUR_APP_ID", "YOUR_APP_KEY", "YOUR_APP_SECRET", new AuthorizeCallback() {
                @Override
                public void onComplete(String paramString1, String paramString2) {
                    // Listener registration waits for authorization success; an error tears the
                    // session down through unInit.
                    registerDeviceStateListener();
                }

                @Override
                public void onError(Exception paramException) {
                    unInit();
                }
            });
        }
    }

    /**
     * Dereferences sdkManager without a check, so it needs a prior init that unInit has not
     * undone.
     */
    public static void reAuthorize() {
        log("Care2HRCMD", "reAuthorize");
        sdkManager.authorize("YOUR_APP_ID", "YOUR_APP_KEY", "YOUR_APP_SECRET", new AuthorizeCallback() {
            @Override
            public void onComplete(String paramString1, String paramString2) {
                registerDeviceStateListener();
            }

            @Override
            public void onError(Exception paramException) {
                unInit();
            }
        });
    }

    /**
     * Disconnects with doUnbind false using the stored callback, unregisters the listener, then
     * drops the SDK and application; the first two steps need sdkManager, so they must come before
     * it is cleared.
     */
    private static void unInit() {
        log("Care2HRCMD", "unInit");
        disconnectBindDeviceAndNotify(disconnectCallback, false);
        unRegisterDeviceStateListener();
        sdkManager = null;
        application = null;

    }

    /**
     * Binding always starts with an unbind; bindCallback then issues the bind with the stored
     * address and key. A second call before that completes overwrites the stored pair.
     */
    public static void bindDevice(String address, String key) {
        log("Care2HRCMD", "bindDevice");

        pendingBindAddress = address;
        pendingBindKey = key;
        pendingBind = true;
        unBindDevice();
    }

    /**
     * Passes doUnbind true, so the band is unbound at once when no connect is outstanding.
     */
    public static void disconnectBindDevice(BleCallbacks.CompletionCallback callback) {
        disconnectBindDeviceAndNotify(callback, true);
    }

    private static void unBindDevice() {
        log("Care2HRCMD", "unBindDevice");

        if (sdkManager != null) {
            sdkManager.unBindDevice(bindCallback);
        }

        // Fires the stored disconnect callback once and clears it, so later unbinds do not
        // notify the same caller again.
        if (disconnectCallback != null) {
            BleCallbacks.CompletionCallback callback = disconnectCallback;
            disconnectCallback = null;
            callback.complete();
        }
    }

    /**
     * Called on authorization success; without an SDK it restarts init, whose authorization calls
     * back here.
     */
    public static void registerDeviceStateListener() {
        log("Care2HRCMD", "registerDeviceStateListener");
        if (sdkManager != null) {
            sdkManager.registerDeviceStateListener(deviceStateListener);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void unRegisterDeviceStateListener() {
        log("Care2HRCMD", "unRegisterDeviceStateListener");
        if (sdkManager != null)
            sdkManager.unregisterDeviceStateListener(deviceStateListener);
    }

    /**
     * The flag is set before the SDK call, so a disconnect reported after this point does not
     * unbind the band until disconnectBindDeviceAndNotify clears it.
     */
    public static void connectBindDevice() {
        log("Care2HRCMD", "connectBindDevice");
        if (sdkManager != null) {
            bindConnectRequested = true;
            sdkManager.connectBindDevice();
            lastConnectTime = System.currentTimeMillis();
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    /**
     * With a connect outstanding it clears the flag, arms the 5 second timeout and asks the SDK to
     * disconnect, and the disconnect event then unbinds and completes the callback. With no
     * connect outstanding it unbinds at once when doUnbind is true and otherwise completes the
     * callback directly. With no SDK the callback is only stored.
     */
    public static void disconnectBindDeviceAndNotify(BleCallbacks.CompletionCallback callback, boolean doUnbind) {
        log("Care2HRCMD", "disconnectBindDevice");
        disconnectCallback = callback;
        if (sdkManager != null) {
            if (bindConnectRequested) {
                bindConnectRequested = false;
                // Posted before disConnectDevice, so a disconnect event delivered quickly can
                // still remove it.
                handler.postDelayed(disconnectTimeoutRunnable, 5 * 1000);
                sdkManager.disConnectDevice();
            } else {
                if (doUnbind)
                    unBindDevice();
                else if (disconnectCallback != null)
                    disconnectCallback.complete();
            }
        }
    }

    /**
     * Each command from here on forwards to the SDK with taskListener, whose result arrives as
     * ACTION_BLE_TASK_SUCCESS or ACTION_BLE_TASK_FAILED, and falls back to init when the SDK is
     * absent but application is known.
     */
    public static void syncUserMsgToDevice(int sex, int age, float height,
                                           float weight, int stride, String userId) {
        log("Care2HRCMD", "syncUserMsgToDevice");
        if (sdkManager != null) {
            sdkManager.syncUserMsgToDevice(taskListener, sex, age, height, weight, stride, userId);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void setSystemTimeToDevice() {
        log("Care2HRCMD", "setSystemTimeToDevice");
        if (sdkManager != null) {
            sdkManager.setSystemTimeToDevice(taskListener);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void switchDisConnectRemind(boolean on) {
        log("Care2HRCMD", "switchDisConnectRemind");
        if (sdkManager != null) {
            sdkManager.swithDisConnectRemind(taskListener, on);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void setLongSittingTime(int timeInMinute, int startTime, int endTime, int startTimeMinute, int endTimeMinute) {

        log("Care2HRCMD", "setLongSittingTime");
        if (sdkManager != null) {
            sdkManager.setLongSittigTime(taskListener, timeInMinute, startTime, endTime, startTimeMinute, endTimeMinute);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void setSleepTime(long realSleepMinute, long realSleepHour, long fakeSleepMinute, long fakeSleepHour) {
        log("Care2HRCMD", "setSleepTime");
        if (sdkManager != null) {
            sdkManager.setSleepTime(taskListener, realSleepMinute, realSleepHour, fakeSleepMinute, fakeSleepHour);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void getDeviceInfo() {
        log("Care2HRCMD", "getDeviceInfo");

        if (sdkManager != null) {
            sdkManager.getDeviceInfo(taskListener);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void getBatteryPower() {
        log("Care2HRCMD", "getBatteryPower");
        if (sdkManager != null) {
            sdkManager.getBatteryPower(taskListener);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    /**
     * Uses syncProgressListener instead of taskListener; the synced data lands in lastSyncData.
     */
    public static void syncAllBandData() {
        log("Care2HRCMD", "syncAllBandData");
        if (sdkManager != null) {
            sdkManager.syncAllBandData(syncProgressListener);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void sendTextRemind(int type, String content, String from) {
        log("Care2HRCMD", "sendTextRemind");
        if (sdkManager != null) {
            // Null text becomes empty and a null sender becomes a fixed label before reaching the
            // SDK.
            if (content == null) {
                content = "";
            }
            if (from == null) {
                from = "New Message!!";
            }
            sdkManager.sendTextRemind(taskListener, type, content, from);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void getSportDataByTime(long startTime, long endTime) {
        log("Care2HRCMD", "getSportDataByTime");
        if (sdkManager != null) {
            sdkManager.getSportDataByTime(startTime, endTime, taskListener);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void getSleepDataByTime(long startTime, long endTime) {
        log("Care2HRCMD", "getSleepDataByTime");
        if (sdkManager != null) {
            sdkManager.getSleepDataByTime(startTime, endTime, taskListener);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void openOrCloseHandLight(boolean open) {
        log("Care2HRCMD", "openOrCloseHandLight");

        if (sdkManager != null) {
            sdkManager.openOrCloseHandLight(taskListener, open);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void resetDevice() {
        log("Care2HRCMD", "resetDevice");
        if (sdkManager != null) {
            sdkManager.resetDevice(taskListener);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    /**
     * Passes no listener, so no task broadcast follows.
     */
    public static void rebootDevice() {
        log("Care2HRCMD", "rebootDevice");
        if (sdkManager != null) {
            sdkManager.rebootDevice();
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    /**
     * Unlike the other commands this one has no init fallback; without an SDK it does nothing.
     */
    public static void getHeartRateDataByTime(long dateTimeInMillis, int startTime, int endTime) {
        log("Care2HRCMD", "getHeartRateDataByTime");
        if (sdkManager != null) {
            sdkManager.getHeartRateDataByTime(dateTimeInMillis, startTime, endTime, taskListener);
        }
    }

    public static void setTargetSteps(int targetSteps) {
        log("Care2HRCMD", "setTargetSteps");
        if (sdkManager != null) {
            sdkManager.setTargetSteps(taskListener, targetSteps);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void setShowTimeFormat(boolean is24) {
        log("Care2HRCMD", "setShowTimeFormat");
        if (sdkManager != null) {
            sdkManager.setShowTimeFormat(taskListener, is24);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }

    }

    public static void getDeviceIMEI() {
        log("Care2HRCMD", "getDeviceIMEI");
        if (sdkManager != null) {
            sdkManager.getDeviceImei(taskListener);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void setAlarm(int time, int type, int hour, int minute, int[] repeatDays, String message, boolean enable) {
        log("Care2HRCMD", "setAlarm");
        if (sdkManager != null) {
            // Maps type and message to the SDK index: type 0 gives 0, and any other type gives 2
            // with a non-empty message or 1 with an empty one, so type 3 with "Run" gives 2.
            // message must be non-null when type is not 0.
            int index = 0;

            if (type == 0) {
                index = 0;
            } else {
                if (message.length() > 0)
                    index = 2;
                else
                    index = 1;
            }

            sdkManager.setAlarm(taskListener, time, index, hour, minute, repeatDays, message, enable);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void autoTestHeartRate(boolean isOpen, int startHour, int startMinute, int endHour, int endMinute) {
        log("Care2HRCMD", "autoTestHeartRate");
        if (sdkManager != null) {
            sdkManager.autoTestHeartRate(taskListener, isOpen, startHour, startMinute, endHour, endMinute);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    public static void updateFirmware(String filePath, OtaCallback callback) {
        log("Care2HRCMD", "updateFirmware");
        if (sdkManager != null) {
            // A null callback selects the internal otaCallback, which only logs.
            sdkManager.updateFirmare(callback == null ? otaCallback : callback, filePath);
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    /**
     * No listener is passed, so completion is not broadcast.
     */
    public static void cleanUserAllData() {
        log("Care2HRCMD", "cleanUserAllData");
        if (sdkManager != null) {
            sdkManager.cleanUserAllData();
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
    }

    /**
     * The SDK method is static but is called only while a session exists; otherwise init is tried
     * and two zeros are returned.
     */
    public static double[] getTotalDistanceAndKcalByStep(int totalSteps) {
        if (sdkManager != null) {
            double value[] = AceBandSDKManager.getTotalDistanceAndKcalByStep(totalSteps);

            return value;
        } else {
            if (application != null)
                Care2HrBandManager.init(application);
        }
        return new double[]{0, 0};
    }

    /**
     * Final step of every connect path; cancelling the reconnect alarm here pairs with the
     * scheduling in the disconnect handler.
     */
    private static void onDeviceConnected(String message) {
        connected = true;// device connected
        updateNotification(true);
        BluetoothBroadcaster.broadcastString(application, "ACTION_DEVICE_STATE_CONNECT", message);
        AlarmScheduler.cancelReconnect();
    }

    // -- Notification
    private static NotificationManager mNotificationManager = null;
    /**
     * connectionState records what updateNotification last built; lastNotifiedState starts as
     * None, so the first Disconnected notification is posted.
     */
    private static ConnectionTypes.ConnectionState connectionState = ConnectionTypes.ConnectionState.Disconnected;
    private static ConnectionTypes.ConnectionState lastNotifiedState = ConnectionTypes.ConnectionState.None;

    /**
     * The icon and priority follow isConnected rather than the parameter; both callers set
     * connected to match before calling. Nothing happens before init sets application.
     */
    private static void updateNotification(boolean connected) {
        if (application != null) {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            Notification.Builder builder = new Notification.Builder(application);
            builder.setContentTitle(application.getString(R.string.GoRUN_AppName));
            String stateText = "Care 2 HR ";
            stateText += (connected ? "Connected" : "Disconnected");
            connectionState = (connected ? ConnectionTypes.ConnectionState.Connected : ConnectionTypes.ConnectionState.Disconnected);
            builder.setContentText(stateText);
            // A disconnected notification dismisses itself when tapped.
            builder.setAutoCancel(!connected);
            builder.setOngoing(connected); /* Keep open when connected */
            // Tapping opens the app's launch activity.
            Intent startActivity = new Intent(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
            builder.setContentIntent(PendingIntent.getActivity(application, 0, startActivity, 0));
            Notification n = builder.setSmallIcon(isConnected() ? R.drawable.notification_icon_on : R.drawable.notification_icon_off).build();
            // The connected state cancels id 516 first and reposts under the same id with priority
            // -2, the lowest level; the disconnected state uses the default 0.
            if (isConnected()) {
                try {
                    mNotificationManager.cancel(516);
                } catch (Exception e) {
                }
                n.priority = -2;
            } else {
                n.priority = 0;
            }
            // Skip repeating an unchanged "Disconnected" notification
            if (connectionState != ConnectionTypes.ConnectionState.Disconnected || connectionState != lastNotifiedState) {
                mNotificationManager.notify(516, n);
            }
            // Recorded even when notify was skipped: Connected, Disconnected, Disconnected posts
            // the first two and skips the third.
            lastNotifiedState = connectionState;
        }
    }
}
