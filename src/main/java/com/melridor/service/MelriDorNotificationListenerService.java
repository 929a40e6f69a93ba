/*
 * Listens to posted notifications and phone call-state changes, reduces each to a short text
 * tagged with a NotifySource, and pushes it to every paired wearable whose stored preferences
 * allow that source. onCreate must run first: it loads the static per-device SharedPreferences
 * that the static sendToDevices reads, publishes the service as the shared context, and starts
 * reconnecting devices. Reconnection is also driven by a minute tick, by notification posts and
 * removals, and by Bluetooth turning on, while Bluetooth turning off and onDestroy release each
 * device profile. setCareVersion and setCareXVersion feed version strings that choose which packet
 * format the two Care families receive.
 */
package com.melridor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.melridor.bluetooth.ble.connection.ReconnectMechanism;
import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.ble.connection.data.CareOneProfiles;
import com.melridor.bluetooth.ble.connection.data.CareWatchPreset;
import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.ble.connection.data.MelridorCarePreset;
import com.melridor.bluetooth.ble.connection.data.SpovanPilotDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iNotifyDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.bluetooth.command.CareOneCommand;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.BinaryPayload;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.R;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MelriDorNotificationListenerService extends NotificationListenerService {

    /**
     * Each value's ordinal is sent as the type byte to the watch families, and the first nine
     * values line up by position with watchPackage, so inserting or reordering values changes both
     * the wire codes and the package matching.
     */
    public enum NotifySource {
        GMail,
        Hangout,
        calendar,
        calendar2,
        Facebook,
        Line,
        WhatsApp,
        QQ,
        WeChat,
        phoneOn,
        phoneOff,
        SMS,
        Default
    }

    /**
     * Chooses which piece of a notification text toTruncatedBytes keeps for the Care packet: the
     * whole text, only the sender part, only the message part, or a fixed fallback.
     */
    private enum TextPart {
        Default,
        Name,
        Message,
        All
    }

    /** Packages whose notifications reach the watches, in NotifySource order. */
    public static final String[] watchPackage = {
            "com.google.android.gm", //Gmail
            "com.google.android.talk", //Hangout
            "com.android.calendar", //Calendar
            "com.google.android.calendar", //Calendar
            "com.facebook.katana", //Facebook
            "jp.naver.line.android", //Line
            "com.whatsapp", //WhatsApp
            "com.tencent.mobileqq", //QQ
            "com.tencent.mm", //WeChat
            "" // default
    };

    /**
     * One preference file per device family, keyed by package name or by the pseudo-names
     * "Notification_Phone" and "Notification_SMS". They are static so the static sendToDevices can
     * read them, and they stay null until onCreate, so a call made before that skips every device.
     */
    private static SharedPreferences careSettings = null;
    private static SharedPreferences careXSettings = null;
    private static SharedPreferences careXHrSettings = null;
    private static SharedPreferences careOneSettings = null;
    private static SharedPreferences care2HrSettings = null;
    private static SharedPreferences go820iSettings = null;
    private static SharedPreferences goWatchXProSettings = null;
    private static SharedPreferences go110iSettings = null;
    private static SharedPreferences go110iPlusSettings = null;
    private static SharedPreferences careWatchSettings = null;
    private static SharedPreferences spovanSettings = null;
    /**
     * Set in onCreate and cleared in onDestroy; sendToDevices and the connect helpers read it, so
     * it is null outside the service's lifetime.
     */
    private static Context mContext = null;

    private PhoneStateMonitor phoneStateMonitor = null;

    /**
     * Forwards an incoming call (the caller's number) to the devices, and its end once the phone
     * stops ringing.
     */
    private class PhoneStateMonitor extends PhoneStateListener {
        /**
         * Remembers that a ring was reported, so phoneOff is sent once per ringing period and not
         * on every idle or off-hook change that follows.
         */
        private boolean ringing = false;

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Example: RINGING sends phoneOn with the caller's number; a later OFFHOOK sends
            // phoneOff with empty text; a further IDLE sends nothing because ringing is already
            // false.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                ringing = true;
                sendToDevices(NotifySource.phoneOn, phoneNumber, "Notification_Phone");
            } else if (ringing) {
                ringing = false;
                sendToDevices(NotifySource.phoneOff, "", "Notification_Phone");
            }
        }
    }

    private long lastReconnectTime = 0;
    /**
     * Time of the last Bluetooth STATE_ON broadcast, used to drop bursts of repeated ON events.
     */
    private long lastBluetoothOnTime = 0;
    /**
     * Compared as strings against fixed minimum versions in sendToDevices; "" sorts below any
     * version, so after a reset Care gets nothing and CareX gets the short legacy packet until the
     * setters supply a version.
     */
    private static String careVersion = "";
    private static String careXVersion = "";

    /**
     * Last forwarded notification, kept to suppress duplicates in onNotificationPosted; lastSource
     * starts null so the first notification is always sent.
     */
    private NotifySource lastSource = null;
    private String lastText = "";
    private long lastPostTime = -1;

    @Override
    public void onCreate() {
        super.onCreate();

        // Posts the status notification in its enabled form before any other setup.
        showNotificationPrompt(true);

        mContext = this;

        phoneStateMonitor = new PhoneStateMonitor();
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        // Registers the call-state listener; onDestroy unregisters this same instance with
        // LISTEN_NONE before clearing the field.
        telephonyManager.listen(phoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);

        DeviceContract.appContext = mContext;

        // Versions are reset so no device gets a version-gated packet until its version is
        // reported again.
        careVersion = "";
        careXVersion = "";

        // Mode 0 opens each file privately; these must be loaded before sendToDevices can route
        // anything.
        careSettings = getSharedPreferences("NotificationForMelriDorCare", 0);
        careXSettings = getSharedPreferences("NotificationForMelriDorCareX", 0);
        careXHrSettings = getSharedPreferences("NotificationForMelriDorCareXHR", 0);
        careOneSettings = getSharedPreferences("NotificationForMelriDorCareOne", 0);
        care2HrSettings = getSharedPreferences("NotificationForGOLiFECare2", 0);

        go820iSettings = getSharedPreferences("NotificationForGoWatch820iSupportNotification", 0);
        goWatchXProSettings = getSharedPreferences("NotificationForGoWatchXPRO", 0);
        go110iSettings = getSharedPreferences("NotificationForGoWatch110i", 0);
        go110iPlusSettings = getSharedPreferences("NotificationForGoWatch110iPlus", 0);
        careWatchSettings = getSharedPreferences("NotificationForCareWatch", 0);

        spovanSettings = getSharedPreferences("NotificationForSpovanPilot", 0);

        // short LE scan, stopped again after two seconds
        BluetoothAdapter adp = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // The scan callback ignores every result; after two seconds the scan is stopped and the
        // first reconnectAll runs.
        adp.startLeScan(leScanCallback);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter adp = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
                adp.stopLeScan(leScanCallback);
                reconnectAll(false);
            }
        }, 2000);

        // The Bluetooth state receiver only starts listening 30 seconds after creation, so adapter
        // changes inside that window trigger no reconnect or release.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
        }, 30000);

        // The reconnect alarm is cancelled before it is scheduled again, so a restarted service
        // starts from one fresh schedule; onDestroy cancels it and clears the fallback context in
        // turn.
        AlarmScheduler.setFallbackContext(mContext);
        AlarmScheduler.cancelReconnect();
        AlarmScheduler.scheduleReconnect();

        MelridorUtils.unregisterReceiverSafely(mContext, TimeTickReceiver);
        IntentFilter intent = new IntentFilter();
        intent.addAction(Intent.ACTION_TIME_TICK);
        // ACTION_TIME_TICK is delivered once a minute to receivers registered at runtime, which
        // makes TimeTickReceiver a once-a-minute reconnect trigger.
        registerReceiver(TimeTickReceiver, intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reposts the same notification id in its disabled form, replacing the one posted by
        // onCreate.
        showNotificationPrompt(false);
        MelridorUtils.unregisterReceiverSafely(mContext, TimeTickReceiver);
        // getServiceContext() returns null from here on.
        mContext = null;

        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        // Unregisters with the exact listener instance used in onCreate; the field is nulled only
        // after that.
        telephonyManager.listen(phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
        phoneStateMonitor = null;

        careVersion = "";
        careXVersion = "";

        // Releases each device profile's callbacks and context; the static preference files are
        // left loaded.
        disconnectAll();

        MelridorUtils.unregisterReceiverSafely(this, bluetoothStateReceiver);

        AlarmScheduler.cancelReconnect();
        AlarmScheduler.setFallbackContext(null);
        DeviceContract.appContext = null;
    }

    /**
     * Returns the running service, or null before onCreate and after onDestroy; callers must check
     * for null.
     */
    public static Context getServiceContext() {
        return mContext;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        // Every removal nudges the reconnect logic before the default handling runs.
        ReconnectMechanism.trigger(this, "onNotificationRemoved");
        super.onNotificationRemoved(notification);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        // Every post nudges the reconnect logic, even when the notification itself is later
        // suppressed as a duplicate.
        ReconnectMechanism.trigger(this, "onNotificationPosted");


        NotifySource source = NotifySource.Default;
        // The package name is matched by position against watchPackage and the source is the
        // NotifySource at that index; e.g. "com.whatsapp" at index 6 gives WhatsApp, and a package
        // not listed stays Default.
        for (int i = 0; i < watchPackage.length; i++) {
            if (watchPackage[i].equals(notification.getPackageName())) {
                source = NotifySource.values()[i];
                break;
            }
        }

        String text = "";
        // Notification extras are read only on API 19 and later; older platforms go straight to
        // the ticker fallbacks.
        if (Build.VERSION.SDK_INT >= 19) {
            Bundle extras = notification.getNotification().extras;
            text = extractText(extras);
            // Fullwidth colons become ASCII colons so that later splitting on ":" also works for
            // such texts.
            text = text.replace("\uff1a", ":");
        }
        // Fallback order when the extras give nothing: ticker text, then the string values of the
        // ticker view's actions, then a generic message when there is no ticker at all.
        if (text.length() == 0) {
            if (notification.getNotification().tickerText != null) {
                text = notification.getNotification().tickerText.toString();
                if (text.length() == 0) {
                    try {
                        // Reads the RemoteViews' private action list by reflection and joins every
                        // String or SpannableString "value" field with ":"; any failure is printed
                        // and leaves text empty.
                        RemoteViews rv = notification.getNotification().tickerView;
                        Class<?> secretClass = rv.getClass();

                        for (Field field : secretClass.getDeclaredFields()) {
                            field.setAccessible(true);
                            if (field.getName().equals("mActions")) {
                                @SuppressWarnings("unchecked")
                                ArrayList<Objects> actions = (ArrayList<Objects>) field.get(rv);

                                for (Objects obj : actions) {
                                    Field innerFields[] = obj.getClass().getDeclaredFields();
                                    for (Field field2 : innerFields) {
                                        if (field2.getName().equals("value")) {
                                            Object valueObj = field2.get(obj);
                                            if(valueObj instanceof String || valueObj instanceof SpannableString){
                                                if(text.length()>0) text += ":";
                                                text += field2.get(obj).toString();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                text = text.replace("\uff1a", ":");
            } else {
                // Without ticker text, unknown apps get the fixed "New Message!" and listed apps
                // get their label, e.g. "WhatsApp has New Message!".
                if (source == NotifySource.Default) {
                    text = "New Message!";
                } else {
                    text = getAppLabelMessage(notification.getPackageName());
                }
            }
        }

        // Guards against a null text before it is compared and sent.
        if(text == null) {
            text = "";
        }

        long postTime = notification.getPostTime();
        // Suppresses repeats: identical source and text within 3000 ms of the last send are
        // dropped. Example: same WhatsApp text posted at 10000 and 11500 sends once; a post at
        // 13000 sends again since 13000 − 10000 = 3000. The stored values change only when a send
        // happens.
        if(source != lastSource || !text.equals(lastText) || postTime - lastPostTime >= 3000) {
            sendToDevices(source, text, notification.getPackageName());
            lastSource = source;
            lastText = text;
            lastPostTime = postTime;
        }

        super.onNotificationPosted(notification);
    }

    /**
     * Joins title, text and subText with ":" in that order, skipping null parts, so title "Ann"
     * and text "Hi" with no subText give "Ann:Hi"; any exception, such as null extras, yields "".
     */
    private String extractText(Bundle extras) {
        String text = "";
        try {
            CharSequence title = extras.getCharSequence("android.title");
            if (title != null) {
                text = text + title.toString();
            }
            CharSequence context = extras.getCharSequence("android.text");
            if (context != null) {
                if (!text.isEmpty()) {
                    text = text + ":";
                }
                text = text + context.toString();
            }
            CharSequence msgText = extras.getCharSequence("android.subText");
            if(msgText != null) {
                if (!text.isEmpty()) {
                    text = text + ":";
                }
                text = text + msgText.toString();
            }
        } catch (Exception e) {
            text = "";
        }

        return text;
    }

    /**
     * Builds "<label> has New Message!" from the installed app's label; if the lookup throws, e.g.
     * for an unknown package, the plain "New Message!" is returned.
     */
    private String getAppLabelMessage(String packageName) {
        String produced = "New Message!";
        try {
            produced = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageName, 0)).toString() + " has New Message!";
        } catch(Exception ignored) { }
        return produced;
    }

    /**
     * Routes one notification to each device family in turn: a family is used only when its
     * preference file is loaded and its setting for pkgname is true, and it is then either sent a
     * packet or, when not connected, reported to the reconnect logic. Callable from outside the
     * service; after onDestroy mContext is null while the preference files remain set.
     */
    public static void sendToDevices(NotifySource source, String text, String pkgname) {
        if(text == null) {
            text = "";
        }

        // Three reusable payloads: data4 for the sequenced Care packet, data4x for the newer CareX
        // and CareX HR format, data4w for the watch families; each block sets type and data again
        // before sending.
        BinaryPayload data4 = new BinaryPayload();
        BinaryPayload data4x = new BinaryPayload();
        BinaryPayload data4w = new BinaryPayload();
        data4.setFlag(false);
        data4x.setFlag(true);
        data4w.setFlag(true);

        // Unstored settings default to on only for the phone and SMS pseudo-packages, so a call
        // reaches every loaded family until the user turns it off, while an app package is sent
        // only after being enabled.
        boolean canBePhoneOrSMS = pkgname.equals("Notification_Phone") || pkgname.equals("Notification_SMS");

        if (careSettings != null && careSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (MelridorCarePreset.melridorCareConfig.isConnected()) {
                // Lexicographic compare: "1.01.10" passes because at the first difference '1'
                // sorts after '0'; "" or "1.01.04" fails and the notification is silently dropped
                // while the device stays connected.
                if (careVersion.compareTo("1.01.05") >= 0) {
                    data4.setType(sourceCode(source));
                    // Care text is cut to at most 12 ASCII bytes, then wrapped with the device's
                    // sequence number and the source code.
                    byte[] message = toTruncatedBytes(text);
                    message = buildPacket(message, MelridorCarePreset.melridorCareConfig.getSequence(), source);
                    data4.setData(message);
                    MelridorCarePreset.melridorCareConfig.sendPayload(data4);
                }
            } else {
                ReconnectMechanism.handleDisconnect(mContext, "sendToDevices");
            }
        }

        if (careXSettings != null && careXSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (CareXProfiles.profile.isConnected() && !DeviceContract.busy) {
                // Newer CareX firmware takes raw UTF-8 text with only the type set; older
                // versions, including the empty version after a reset, get the short sequenced
                // packet.
                if (careXVersion.compareTo("2.01.03") >= 0) {
                    data4x.setType(sourceCode(source));
                    // 0x38 is 56 bytes; e.g. twenty 3-byte CJK characters (60 bytes) keep 18 of
                    // them, 54 bytes, since the 19th would reach 57.
                    byte[] message = truncateUtf8(text, 0x38);
                    data4x.setData(message);
                    CareXProfiles.profile.sendPayload(data4x);
                } else {
                    data4.setType(sourceCode(source));
                    // 0x0f is 15 bytes, e.g. five 3-byte characters, before the sequenced header
                    // is added by buildPacket.
                    byte[] message = truncateUtf8(text, 0x0f);
                    message = buildPacket(message, CareXProfiles.profile.getSequence(), source);
                    data4.setData(message);
                    CareXProfiles.profile.sendPayload(data4);
                }
            } else {
                ReconnectMechanism.handleDisconnect(mContext, "sendToDevices");
            }
        }

        // CareX HR always uses the newer raw-text format, with no version check, and, like CareX,
        // is skipped while DeviceContract.busy is set.
        if (careXHrSettings != null && careXHrSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (CareXHrProfiles.profile.isConnected() && !DeviceContract.busy) {
                data4x.setType(sourceCode(source));
                byte[] message = truncateUtf8(text, 0x38);
                data4x.setData(message);
                CareXHrProfiles.profile.sendPayload(data4x);
            } else {
                ReconnectMechanism.handleDisconnect(mContext, "sendToDevices");
            }
        }

        // CareOne only reacts to calls: phoneOn and phoneOff each issue one command and every
        // other source sends nothing, but a disconnected device is still reported for any enabled
        // package.
        if (careOneSettings != null && careOneSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (CareOneProfiles.profile.isConnected()) {
                switch (source) {
                    case phoneOn:
                        CareOneCommand.enableAlarmTwelve(DeviceContract.DeviceModel.MelriDorCareOne);
                        break;
                    case phoneOff:
                        CareOneCommand.disableAlarmThirteen(DeviceContract.DeviceModel.MelriDorCareOne);
                        break;
                    default:
                        break;
                }
            } else {
                ReconnectMechanism.handleDisconnect(mContext, "sendToDevices");
            }
        }

        // Care2 has no else branch, so a disconnected band is not reported to the reconnect logic
        // here.
        if (care2HrSettings != null && care2HrSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (Care2HrBandManager.isConnected()) {
                switch (source) {
                    case phoneOn:
                        // A ring is sent as reminder type 0 with the caller's number as text;
                        // phoneOff sends nothing.
                        Care2HrBandManager.sendTextRemind(0, "", text);
                        break;
                    case phoneOff:
                        break;
                    case SMS:
                        Care2HrBandManager.sendTextRemind(1, "", text);
                        break;
                    default: {
                        int codeSource = 0;
                        String label = "";
                        try {
                            // If mContext is null or the package is not installed, the exception
                            // is swallowed and the label stays "".
                            label = mContext.getPackageManager().getApplicationLabel(mContext.getPackageManager().getApplicationInfo(pkgname, 0)).toString();
                        } catch (Exception ignored) { }
                        switch (pkgname) {
                            case "com.twitter.android":
                                codeSource = 4;
                                break;
                            case "com.facebook.orca":
                                codeSource = 2;
                                break;
                            case "com.skype.raider":
                                codeSource = 3;
                                break;
                            case "com.tencent.mm": // wechat
                                break;
                            case "com.facebook.katana": // facebook
                                codeSource = 6;
                                break;
                            case "jp.naver.line.android": // line
                                codeSource = 7;
                                break;
                            case "com.whatsapp": // whatsapp
                                codeSource = 5;
                                break;
                            case "com.tencent.mobileqq": // qq
                                codeSource = 1;
                                break;
                            default:
                                codeSource = -1;
                                break;
                        }
                        switch (codeSource) {
                            case 0:
                                codeSource = 2;
                                break;
                            case 1:
                                codeSource = 3;
                                break;
                            case 2:
                                codeSource = 4;
                                break;
                            case 3:
                                codeSource = 5;
                                break;
                            case 4:
                                codeSource = 6;
                                break;
                            case 5:
                                codeSource = 7;
                                break;
                            case 6:
                                codeSource = 8;
                                break;
                            case 7:
                                codeSource = 9;
                                break;
                            default:
                                codeSource = 10;
                                break;
                        }
                        Care2HrBandManager.sendTextRemind(codeSource, label, text);
                    }
                    break;
                }
            }
        }

        // The watch families share one format: the NotifySource ordinal as type and the full text,
        // e.g. WhatsApp gives type 6 and SMS gives 11.
        if (go820iSettings != null && go820iSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (Watch820iNotifyDeviceConfig.info.isConnected()) {
                data4w.setType(source.ordinal());
                data4w.setDataFromString(text);
                Watch820iNotifyDeviceConfig.info.sendPayload(data4w);
            } else {
                ReconnectMechanism.handleDisconnect(mContext, "sendToDevices");
            }
        }

        if (goWatchXProSettings != null && goWatchXProSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (WatchXProDeviceConfig.info.isConnected()) {
                data4w.setType(source.ordinal());
                data4w.setDataFromString(text);
                WatchXProDeviceConfig.info.sendPayload(data4w);
            } else {
                ReconnectMechanism.handleDisconnect(mContext, "sendToDevices");
            }
        }

        if (go110iSettings != null && go110iSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (Watch110iDeviceConfig.info.isConnected()) {
                data4w.setType(source.ordinal());
                data4w.setDataFromString(text);
                Watch110iDeviceConfig.info.sendPayload(data4w);
            } else {
                ReconnectMechanism.handleDisconnect(mContext, "sendToDevices");
            }
        }

        if (go110iPlusSettings != null && go110iPlusSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (Watch110iPlusDeviceConfig.info.isConnected()) {
                data4w.setType(source.ordinal());
                data4w.setDataFromString(text);
                Watch110iPlusDeviceConfig.info.sendPayload(data4w);
            } else {
                ReconnectMechanism.handleDisconnect(mContext, "sendToDevices");
            }
        }

        // Same watch format as above, sent to the CareWatch profile.
        if (careWatchSettings != null && careWatchSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (CareWatchPreset.careWatchConfig.isConnected()) {
                data4w.setType(source.ordinal());
                data4w.setDataFromString(text);
                CareWatchPreset.careWatchConfig.sendPayload(data4w);
            } else {
                ReconnectMechanism.handleDisconnect(mContext, "sendToDevices");
            }
        }

        // Same watch format as above, sent to the Spovan Pilot profile.
        if (spovanSettings != null && spovanSettings.getBoolean(pkgname, canBePhoneOrSMS)) {
            if (SpovanPilotDeviceConfig.info.isConnected()) {
                data4w.setType(source.ordinal());
                data4w.setDataFromString(text);
                SpovanPilotDeviceConfig.info.sendPayload(data4w);
            } else {
                ReconnectMechanism.handleDisconnect(mContext, "sendToDevices");
            }
        }
    }

    /**
     * Maps a source to the Care and CareX type code, e.g. phoneOn 1, SMS 2, WeChat 13, Default 14;
     * the calendar sources keep the starting value 8.
     */
    private static int sourceCode(NotifySource source) {
        int code = 8;
        switch (source) {
            case phoneOn:
                code = 1;
                break;
            case SMS:
                code = 2;
                break;
            case phoneOff:
                code = 4;
                break;
            case Line:
                code = 10;
                break;
            case QQ:
                code = 11;
                break;
            case WhatsApp:
                code = 12;
                break;
            case GMail:
                code = 6;
                break;
            case Facebook:
                code = 9;
                break;
            case Hangout:
                code = 7;
                break;
            case WeChat:
                code = 13;
                break;
            case Default:
                code = 14;
                break;
            case calendar:
            case calendar2:
                break;
            default:
                code = 0;
                break;
        }
        return code;
    }

    /**
     * Lays out the Care packet: 0x0a, sequence, source code, 0x02, message length, then the
     * message bytes. Example: 3-byte message, sequence 7, SMS gives 8 bytes {0x0a, 7, 2, 0x02, 3,
     * m0, m1, m2}; a null message yields only the first three bytes.
     */
    private static byte[] buildPacket(byte[] msg, byte sequence, NotifySource type) {
        int size = 0;
        byte[] data = new byte[3];
        if (msg != null) {
            size = msg.length;
            data = new byte[size + 5];
        }
        data[0] = 0x0a;
        data[1] = sequence;
        data[2] = (byte) sourceCode(type);
        if (msg != null) {
            int dst = 5;
            data[3] = 0x02;
            // The length fits in one byte because callers pass at most 12 or 15 bytes.
            data[4] = (byte) size;
            for (int src = 0; src < size; src++, dst++) {
                data[dst] = msg[src];
            }
        }
        return data;
    }

    /**
     * Produces at most 12 bytes of printable ASCII for the Care packet. If the first 12 characters
     * are printable ASCII they are sent; otherwise the text is split at its first ":" into a
     * sender part and a message part, and the first ASCII-printable one of them is used, sender
     * first.
     */
    private static byte[] toTruncatedBytes(String text) {
        String produced;
        String content = "";
        String name = "";
        String message;
        if (text.length() > 12) {
            message = text.substring(0, 12);
        } else {
            message = text;
        }

        TextPart part;
        // Example: "Bob:Hello" is all ASCII and is sent as is. "张三:Hello" fails here, its sender
        // part is not ASCII, so the message part "Hello" is chosen; "Bob:你好" gives the sender form
        // "(from Bob)". Empty text, or text with no ":", falls back to "New message".
        if (!isAsciiPrintable(message) || message.length() == 0) {
            if (!text.contains(":")) {
                part = TextPart.Default;
            } else {
                // content ends at the first colon, and name is everything after it, including any
                // later colons, each then cut to 12 characters.
                content = text.split(":")[0];
                int separator = content.length();
                content = text.substring(0, separator);
                if (content.length() > 12) {
                    content = content.substring(0, 12);
                }
                name = text.substring(separator + 1);
                if (name.length() > 12) {
                    name = name.substring(0, 12);
                }
                if (isAsciiPrintable(content) && content.length() != 0) {
                    part = TextPart.Name;
                } else if (!isAsciiPrintable(name) || name.length() == 0) {
                    part = TextPart.Default;
                } else {
                    part = TextPart.Message;
                }
            }
        } else {
            part = TextPart.All;
        }

        switch (part) {
            case All:
                produced = message;
                break;
            case Name:
                produced = "(from " + content + ")";
                break;
            case Default:
                produced = "New message";
                break;
            case Message:
                produced = name;
                break;
            default:
                produced = text;
                break;
        }

        // "(from " plus a 12-character sender can reach 19 characters, so the result is cut again
        // to 12.
        if (produced.length() > 12) {
            produced = produced.substring(0, 12);
        }

        // Each char is cast to one byte; every branch yields printable ASCII here, so no
        // information is lost.
        byte[] bConsequence = new byte[produced.length()];
        for (int i = 0; i < produced.length(); i++) {
            bConsequence[i] = (byte) produced.charAt(i);
        }
        return bConsequence;
    }

    /**
     * True only when every character is in the printable ASCII range 32–126; null gives false and
     * "" gives true, which is why callers also test the length.
     */
    private static boolean isAsciiPrintable(String str) {
        boolean select = false;
        if(str != null) {
            select = true;
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                if (ch < 32 || ch > 126) {
                    select = false;
                    break;
                }
            }
        }
        return select;
    }

    /**
     * Appends the UTF-8 bytes of one character at a time and stops before the total would exceed
     * maxBytes, so no multi-byte character is cut in half. Example with limit 15: "héllo" encodes
     * as 6 bytes and is kept whole. Empty or null input returns the single byte {0}.
     */
    private static byte[] truncateUtf8(String str, int maxBytes) {
        byte[] data = null;
        if (str == null) {
            str = "";
        }
        int length = str.length();
        if (length == 0) {
            data = new byte[]{0};
        } else {
            String word;
            byte[] w;
            for (int nPrevPos = 0; nPrevPos < length; ++nPrevPos) {
                word = str.substring(nPrevPos, nPrevPos + 1);
                if (data == null) {
                    w = word.getBytes(Charset.forName("UTF-8"));
                } else {
                    w = word.getBytes(Charset.forName("UTF-8"));
                }
                // The first character is taken without checking the limit, so the result always
                // holds at least one character.
                if (data == null) {
                    data = w;
                } else {
                    // Stops at the first character that does not fit; later, shorter characters
                    // are not tried.
                    if (data.length + w.length > maxBytes)
                        break;
                    byte[] n = new byte[data.length + w.length];
                    System.arraycopy(data, 0, n, 0, data.length);
                    System.arraycopy(w, 0, n, data.length, w.length);
                    data = n;
                }
            }
        }
        return data;
    }

    /**
     * Posts a status notification whose tap opens the notification-listener settings screen. The
     * enabled form is minimum priority and auto-cancels; the disabled form uses default priority.
     * If building or posting throws a NullPointerException, the same text is shown as a long
     * toast.
     */
    private void showNotificationPrompt(boolean enable) {
        if (this != null) {
            try {
                Intent mIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(mIntent);
                int REQUEST_CODE = 1024;
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(this);
                builder.setSmallIcon(R.drawable.notification_icon_gofit)
                        .setContentTitle(getString(R.string.String_Notification))
                        .setContentIntent(resultPendingIntent)
                        .setOngoing(false)
                        .setAutoCancel(enable)
                        .setPriority(enable? Notification.PRIORITY_MIN : Notification.PRIORITY_DEFAULT)
                        .setContentText(getString(enable? R.string.String_Notification_Enable : R.string.String_Notification_Disable));

                // The request code doubles as the notification id, so the enable and disable forms
                // replace each other.
                notificationMgr.notify(REQUEST_CODE, builder.build());
            } catch (NullPointerException es) {
                Toast.makeText(this, getString(enable? R.string.String_Notification_Enable : R.string.String_Notification_Disable), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs on every minute tick while the service is alive.
     */
    private final BroadcastReceiver TimeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReconnectMechanism.trigger(context, "TimeTickReceiver");
        }
    };

    /**
     * Handles adapter state changes once registered 30 seconds after creation; other states are
     * ignored.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    // Profiles are released half a second after Bluetooth turns off.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disconnectAll();
                        }
                    }, 500);
                    break;
                case BluetoothAdapter.STATE_ON:
                    long now = System.currentTimeMillis();
                    if (now - lastBluetoothOnTime > 2000) { // do not redo immediately a reconnectAll()
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reconnectAll(false);
                            }
                        }, 1000);
                    }
                    // Updated on every ON event, even a skipped one. Example: ON at 0 schedules a
                    // reconnect; ON at 1500 is skipped; ON at 3000 is also skipped, since 3000 −
                    // 1500 ≤ 2000.
                    lastBluetoothOnTime = now;
                    break;
            }
        }
    };

    /**
     * Static and empty: it exists only to start and stop the short scan in onCreate, and each
     * result is discarded.
     */
    private static final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) { }
    };

    /**
     * Runs the connect routine of every device family in a fixed order; each routine does nothing
     * when its device has no stored record. Every caller in this class passes false, so the
     * per-profile reset always runs.
     */
    private void reconnectAll(boolean force) {
        lastReconnectTime = System.currentTimeMillis();
        connectCare(false, force);
        connectCareX(false, force);
        connectCareXHr(false, force);
        connectCareOne(false, force);
        connectCare2(false, force);
        connectGw002(false, force);
        connectGw003(false, force);
        connectGw005(false, force);
        connectGw001(false, force);
        connectGw004(false, force);
        connectSpovanPilot(false, force);
    }

    /**
     * Releases each family in the same order as reconnectAll, through the disconnect helpers
     * below.
     */
    private void disconnectAll() {
        disconnectCare();
        disconnectCareX();
        disconnectCareXHr();
        disconnectCareOne();
        disconnectCare2();
        disconnectGw002();
        disconnectGw003();
        disconnectGw005();
        disconnectGw001();
        disconnectGw004();
        disconnectSpovanPilot();
    }

    /**
     * Looks up the stored Care device, builds its pairing bytes from the saved pairCode and
     * pairTime, and starts a connection when the profile is not already connected. A record
     * without a 4-character pairCode or with an empty pairTime is skipped.
     */
    private void connectCare(boolean onfound, boolean force) {
        JSONObject details = null;
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CARE");
        if (device != null) {
            try {
                details = new JSONObject(device.getDetails());
            } catch (final JSONException e) {
                Log.e("doMelriDorCareConnect", "JSONException:" + e.toString());
            }
            String BCD_CODE = "";
            String TIME_CODE = "";
            if (details != null) {
                BCD_CODE = details.optString("pairCode");
                TIME_CODE = details.optString("pairTime");
            }
            // A non-numeric pairTime or pairCode character makes Integer.valueOf or parseInt throw
            // NumberFormatException out of this method.
            if (BCD_CODE.length() == 4 && TIME_CODE.length() != 0) {
                // Layout: {1, 1, pairTime as 4 little-endian bytes, four pairCode digits}.
                // Example: pairTime "300", pairCode "0917" give {1, 1, 0x2C, 0x01, 0, 0, 0, 9, 1,
                // 7}.
                byte[] data = new byte[10];
                data[0x00] = 0x01;
                data[0x01] = 0x01;

                //32bit int divided into four parts and corresponding to 4*bytes in one byte array
                byte[] sTime = MelridorUtils.intToBytes(Integer.valueOf(TIME_CODE), ByteOrder.LITTLE_ENDIAN);
                System.arraycopy(sTime, 0, data, 0x02, sTime.length);

                if (BCD_CODE.length() != 4) {
                    Log.e("PAIRING", "BCD_CODE length != 4");
                }
                data[0x06] = (byte) Integer.parseInt(BCD_CODE.substring(0, 1));
                data[0x07] = (byte) Integer.parseInt(BCD_CODE.substring(1, 2));
                data[0x08] = (byte) Integer.parseInt(BCD_CODE.substring(2, 3));
                data[0x09] = (byte) Integer.parseInt(BCD_CODE.substring(3, 4));

                // Without force the profile is rebound to this service and its pending callbacks
                // and connect progress are cleared before any connect attempt.
                if (!force) {
                    MelridorCarePreset.melridorCareConfig.setServiceContext(mContext);
                    MelridorCarePreset.melridorCareConfig.cancelPendingCallbacks();
                    MelridorCarePreset.melridorCareConfig.clearConnectFlowProgress();
                }
                // An already connected device is left alone; otherwise the old link is torn down
                // before the MAC address and pairing data are set and the connect begins.
                if (!MelridorCarePreset.melridorCareConfig.isConnected()) {
                    MelridorCarePreset.melridorCareConfig.disconnectDevice2();
                    MelridorCarePreset.melridorCareConfig.setMacAddress(device.getMacAddress(), data);
                    MelridorCarePreset.melridorCareConfig.connectDevice2(true, onfound);
                }
            }
        }
    }

    /**
     * Same pairing and connect flow as connectCare, for the CareX record and profile.
     */
    private static void connectCareX(boolean onfound, boolean force) {
        JSONObject details = null;
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CAREX");
        if (device != null) {
            try {
                details = new JSONObject(device.getDetails());
            } catch (final JSONException e) {
                Log.e("doMelriDorCareXConnect", "JSONException:" + e.toString());
            }
            String BCD_CODE = "";
            String TIME_CODE = "";
            if (details != null) {
                BCD_CODE = details.optString("pairCode");
                TIME_CODE = details.optString("pairTime");
            }
            if (BCD_CODE.length() == 4 && TIME_CODE.length() != 0) {
                byte[] data = new byte[10];
                data[0x00] = 0x01;
                data[0x01] = 0x01;

                //32bit int divided into four parts and corresponding to 4*bytes in one byte array
                byte[] sTime = MelridorUtils.intToBytes(Integer.valueOf(TIME_CODE), ByteOrder.LITTLE_ENDIAN);
                System.arraycopy(sTime, 0, data, 0x02, sTime.length);

                if (BCD_CODE.length() != 4) {
                    Log.e("PAIRING", "BCD_CODE length != 4");
                }
                data[0x06] = (byte) Integer.parseInt(BCD_CODE.substring(0, 1));
                data[0x07] = (byte) Integer.parseInt(BCD_CODE.substring(1, 2));
                data[0x08] = (byte) Integer.parseInt(BCD_CODE.substring(2, 3));
                data[0x09] = (byte) Integer.parseInt(BCD_CODE.substring(3, 4));

                if (!force) {
                    CareXProfiles.profile.setServiceContext(mContext);
                    CareXProfiles.profile.cancelPendingCallbacks();
                    CareXProfiles.profile.clearConnectFlowProgress();
                }
                if (!CareXProfiles.profile.isConnected()) {
                    CareXProfiles.profile.disconnectDevice2();
                    CareXProfiles.profile.setMacAddress(device.getMacAddress(), data);
                    CareXProfiles.profile.connectDevice2(true, onfound);
                }
            }
        }
    }

    /**
     * Same pairing and connect flow as connectCare, for the CareX HR record and profile.
     */
    private static void connectCareXHr(boolean onfound, boolean force) {
        JSONObject details = null;
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CAREXPlusHR");
        if (device != null) {
            try {
                details = new JSONObject(device.getDetails());
            } catch (final JSONException e) {
                Log.e("doMelriDorCareXHRConnect", "JSONException:" + e.toString());
            }
            String BCD_CODE = "";
            String TIME_CODE = "";
            if (details != null) {
                BCD_CODE = details.optString("pairCode");
                TIME_CODE = details.optString("pairTime");
            }
            if (BCD_CODE.length() == 4 && TIME_CODE.length() != 0) {
                byte[] data = new byte[10];
                data[0x00] = 0x01;
                data[0x01] = 0x01;

                //32bit int divided into four parts and corresponding to 4*bytes in one byte array
                byte[] sTime = MelridorUtils.intToBytes(Integer.valueOf(TIME_CODE), ByteOrder.LITTLE_ENDIAN);
                System.arraycopy(sTime, 0, data, 0x02, sTime.length);

                if (BCD_CODE.length() != 4) {
                    Log.e("PAIRING", "BCD_CODE length != 4");
                }
                data[0x06] = (byte) Integer.parseInt(BCD_CODE.substring(0, 1));
                data[0x07] = (byte) Integer.parseInt(BCD_CODE.substring(1, 2));
                data[0x08] = (byte) Integer.parseInt(BCD_CODE.substring(2, 3));
                data[0x09] = (byte) Integer.parseInt(BCD_CODE.substring(3, 4));

                if (!force) {
                    CareXHrProfiles.profile.setServiceContext(mContext);
                    CareXHrProfiles.profile.cancelPendingCallbacks();
                    CareXHrProfiles.profile.clearConnectFlowProgress();
                }
                if (!CareXHrProfiles.profile.isConnected()) {
                    CareXHrProfiles.profile.disconnectDevice2();
                    CareXHrProfiles.profile.setMacAddress(device.getMacAddress(), data);
                    CareXHrProfiles.profile.connectDevice2(true, onfound);
                }
            }
        }
    }

    /**
     * No pairing code is read for CareOne; a single zero byte is passed as pairing data.
     */
    private void connectCareOne(boolean onfound, boolean force) {
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CAREONE");
        if (device != null) {
            if (!force) {
                CareOneProfiles.profile.setServiceContext(mContext);
                CareOneProfiles.profile.cancelPendingCallbacks();
                CareOneProfiles.profile.clearConnectFlowProgress();
            }
            if (!CareOneProfiles.profile.isConnected()) {
                CareOneProfiles.profile.disconnectDevice2();
                CareOneProfiles.profile.setMacAddress(device.getMacAddress(), new byte[1]);
                CareOneProfiles.profile.connectDevice2(true, onfound);
            }
        }
    }

    /**
     * Care2 goes through its band manager: it is initialised with the application when not forced,
     * then told to connect its bound device if not connected.
     */
    private void connectCare2(boolean onfound, boolean force) {
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("MelriDor_CARE2");
        if (device != null) {
            if (!force) {
                Care2HrBandManager.init(getApplication());
            }
            if (!Care2HrBandManager.isConnected()) {
                Care2HrBandManager.connectBindDevice();
            }
        }
    }

    /**
     * Watch 820i connects only when its stored record also supports notifications; the watch
     * families pass null pairing data.
     */
    private void connectGw002(boolean onfound, boolean force) {
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("GW002");
        if (device != null && MelridorUtils.supportsNotification(device)) {
            if (!force) {
                Watch820iNotifyDeviceConfig.info.setServiceContext(mContext);
                Watch820iNotifyDeviceConfig.info.cancelPendingCallbacks();
                Watch820iNotifyDeviceConfig.info.clearConnectFlowProgress();
            }
            if (!Watch820iNotifyDeviceConfig.info.isConnected()) {
                Watch820iNotifyDeviceConfig.info.disconnectDevice2();
                Watch820iNotifyDeviceConfig.info.setMacAddress(device.getMacAddress(), null);
                Watch820iNotifyDeviceConfig.info.connectDevice2(true, onfound);
            }
        }
    }

    /**
     * Same connect flow as connectGw002, without the notification-support check.
     */
    private void connectGw003(boolean onfound, boolean force) {
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("GW003");
        if (device != null) {
            if (!force) {
                WatchXProDeviceConfig.info.setServiceContext(mContext);
                WatchXProDeviceConfig.info.cancelPendingCallbacks();
                WatchXProDeviceConfig.info.clearConnectFlowProgress();
            }
            if (!WatchXProDeviceConfig.info.isConnected()) {
                WatchXProDeviceConfig.info.disconnectDevice2();
                WatchXProDeviceConfig.info.setMacAddress(device.getMacAddress(), null);
                WatchXProDeviceConfig.info.connectDevice2(true, onfound);
            }
        }
    }

    /**
     * Same connect flow as connectGw003, for the 110i profile.
     */
    private void connectGw005(boolean onfound, boolean force) {
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("GW005");
        if (device != null) {
            if (!force) {
                Watch110iDeviceConfig.info.setServiceContext(mContext);
                Watch110iDeviceConfig.info.cancelPendingCallbacks();
                Watch110iDeviceConfig.info.clearConnectFlowProgress();
            }
            if (!Watch110iDeviceConfig.info.isConnected()) {
                Watch110iDeviceConfig.info.disconnectDevice2();
                Watch110iDeviceConfig.info.setMacAddress(device.getMacAddress(), null);
                Watch110iDeviceConfig.info.connectDevice2(true, onfound);
            }
        }
    }

    /**
     * Same connect flow as connectGw003, for the 110i Plus profile.
     */
    private void connectGw001(boolean onfound, boolean force) {
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("GW001");
        if (device != null) {
            if (!force) {
                Watch110iPlusDeviceConfig.info.setServiceContext(mContext);
                Watch110iPlusDeviceConfig.info.cancelPendingCallbacks();
                Watch110iPlusDeviceConfig.info.clearConnectFlowProgress();
            }
            if (!Watch110iPlusDeviceConfig.info.isConnected()) {
                Watch110iPlusDeviceConfig.info.disconnectDevice2();
                Watch110iPlusDeviceConfig.info.setMacAddress(device.getMacAddress(), null);
                Watch110iPlusDeviceConfig.info.connectDevice2(true, onfound);
            }
        }
    }

    /**
     * Same connect flow as connectGw003, for the CareWatch profile.
     */
    private void connectGw004(boolean onfound, boolean force) {
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("GW004");
        if (device != null) {
            if (!force) {
                CareWatchPreset.careWatchConfig.setServiceContext(mContext);
                CareWatchPreset.careWatchConfig.cancelPendingCallbacks();
                CareWatchPreset.careWatchConfig.clearConnectFlowProgress();
            }
            if (!CareWatchPreset.careWatchConfig.isConnected()) {
                CareWatchPreset.careWatchConfig.disconnectDevice2();
                CareWatchPreset.careWatchConfig.setMacAddress(device.getMacAddress(), null);
                CareWatchPreset.careWatchConfig.connectDevice2(true, onfound);
            }
        }
    }

    /**
     * Same connect flow as connectGw003, for the Spovan Pilot profile.
     */
    private void connectSpovanPilot(boolean onfound, boolean force) {
        DeviceRecord device = MelridorUtils.getDatabase(mContext).getDeviceInfo("SpovanPilot");
        if (device != null) {
            if (!force) {
                SpovanPilotDeviceConfig.info.setServiceContext(mContext);
                SpovanPilotDeviceConfig.info.cancelPendingCallbacks();
                SpovanPilotDeviceConfig.info.clearConnectFlowProgress();
            }
            if (!SpovanPilotDeviceConfig.info.isConnected()) {
                SpovanPilotDeviceConfig.info.disconnectDevice2();
                SpovanPilotDeviceConfig.info.setMacAddress(device.getMacAddress(), null);
                SpovanPilotDeviceConfig.info.connectDevice2(true, onfound);
            }
        }
    }

    /**
     * Each disconnect helper cancels the profile's pending callbacks and drops its service
     * context, so this service is no longer bound to the profile.
     */
    private static void disconnectCare() {
        MelridorCarePreset.melridorCareConfig.cancelPendingCallbacks();
        MelridorCarePreset.melridorCareConfig.setServiceContext(null);
    }

    private static void disconnectCareX() {
        CareXProfiles.profile.cancelPendingCallbacks();
        CareXProfiles.profile.setServiceContext(null);
    }

    private static void disconnectCareXHr() {
        CareXHrProfiles.profile.cancelPendingCallbacks();
        CareXHrProfiles.profile.setServiceContext(null);
    }

    private static void disconnectCareOne() {
        CareOneProfiles.profile.cancelPendingCallbacks();
        CareOneProfiles.profile.setServiceContext(null);
    }

    /**
     * Care2 keeps its band-manager state across disconnectAll.
     */
    private static void disconnectCare2() {
        // do nothing
    }

    private static void disconnectGw002() {
        Watch820iNotifyDeviceConfig.info.cancelPendingCallbacks();
        Watch820iNotifyDeviceConfig.info.setServiceContext(null);
    }

    private static void disconnectGw003() {
        WatchXProDeviceConfig.info.cancelPendingCallbacks();
        WatchXProDeviceConfig.info.setServiceContext(null);
    }

    private static void disconnectGw005() {
        Watch110iDeviceConfig.info.cancelPendingCallbacks();
        Watch110iDeviceConfig.info.setServiceContext(null);
    }

    private static void disconnectGw001() {
        Watch110iPlusDeviceConfig.info.cancelPendingCallbacks();
        Watch110iPlusDeviceConfig.info.setServiceContext(null);
    }

    private static void disconnectGw004() {
        CareWatchPreset.careWatchConfig.cancelPendingCallbacks();
        CareWatchPreset.careWatchConfig.setServiceContext(null);
    }

    private static void disconnectSpovanPilot() {
        SpovanPilotDeviceConfig.info.cancelPendingCallbacks();
        SpovanPilotDeviceConfig.info.setServiceContext(null);
    }

    /**
     * Sets the version compared with "1.01.05" before Care packets are sent; onCreate and
     * onDestroy reset it to "".
     */
    public static void setCareVersion(String version) {
        careVersion = version;
    }

    /**
     * Sets the version that chooses between the newer raw-text CareX format (at least "2.01.03")
     * and the legacy sequenced packet.
     */
    public static void setCareXVersion(String version) {
        careXVersion = version;
    }

}
