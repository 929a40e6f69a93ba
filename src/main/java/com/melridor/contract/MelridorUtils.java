package com.melridor.contract;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.melridor.customizeclass.AlarmSettings;
import com.melridor.customizeclass.ParsedAdvertisement;
import com.melridor.db.HealthDao;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.net.AnyRestClient;
import tw.com.velrenia.net.AnyRestClientWithoutSSL;

/**
 * Static helpers shared by the whole app: the local database, device type names, dates and the
 * weekday flags of device settings.
 */
public class MelridorUtils {

    private static com.melridor.ui.util.SyncManager syncManager;
    private static android.app.Activity syncActivity;

    /** The app's one sync manager. A screen gets one bound to it unless a sync is running; a null
     *  screen gets the current one (null before any screen asked). */
    public static com.melridor.ui.util.SyncManager getSyncService(android.app.Activity activity) {
        if (activity != null && activity != syncActivity && (syncManager == null || !syncManager.isSyncing())) {
            syncManager = new com.melridor.ui.util.SyncManager(activity);
            syncActivity = activity;
        }
        return syncManager;
    }


    private static HealthDao database;
    private static Context databaseContext;

    /**
     * The app's local store, opened. One per application context.
     */
    public static synchronized HealthDao getDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        if (database == null || databaseContext != appContext) {
            database = new HealthDao(appContext);
            database.open();
            databaseContext = appContext;
        }
        return database;
    }

    /** The type name the database and the connections know the model by, e.g. "MelriDor_CARE". */
    public static String getDeviceTypeName(DeviceContract.DeviceModel model) {
        return model.typeName;
    }

    /** The band language matching the app's locale; English when none matches. */
    public static DeviceContract.Language getLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            return "TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                    ? DeviceContract.Language.zhrTW : DeviceContract.Language.zhrCN;
        }
        if ("ja".equals(locale.getLanguage())) {
            return DeviceContract.Language.ja;
        }
        return DeviceContract.Language.en;
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String formatDate(Date date, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /** Seconds since 1970 of a date text read in the given zone; 0 when it does not parse. */
    public static long toUnixTimestamp(String text, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        try {
            return format.parse(text).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    public static Date addCalendarField(Date date, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    /** 00:00:00.000 of the date's day. */
    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** 23:59:59.999 of the date's day. */
    public static Date getEndOfDay(Date date) {
        return new Date(addCalendarField(getStartOfDay(date), Calendar.DAY_OF_MONTH, 1).getTime() - 1);
    }

    /** 00:00:00.000 of the first day of the date's month. */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartOfDay(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** Whole years from the birthday to today. */
    public static int getAge(Date birthday) {
        Calendar born = Calendar.getInstance();
        born.setTime(birthday);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) age--;
        return age;
    }

    /** The model a type name stands for (a GW002 that takes notifications when asked), or null. */
    public static DeviceContract.DeviceModel parseDeviceType(String typeName, boolean supportNotification) {
        if (supportNotification) return DeviceContract.DeviceModel.GoWatch820iSupportNotification;
        for (DeviceContract.DeviceModel model : DeviceContract.DeviceModel.values()) {
            if (model.typeName.equals(typeName)) return model;
        }
        return null;
    }

    /** The advertised fields of a scan record: flags, service UUIDs (16, 32 and 128 bit) and the local name. */
    public static ParsedAdvertisement parseAdvertisement(byte[] scanRecord) {
        ParsedAdvertisement parsed = new ParsedAdvertisement();
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xff;
            if (length == 0 || length > buffer.remaining()) break;
            int type = buffer.get() & 0xff;
            length--;
            switch (type) {
                case 0x01:
                    parsed.flags = buffer.get();
                    length--;
                    break;
                case 0x02: case 0x03:
                    for (; length >= 2; length -= 2) {
                        parsed.uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort() & 0xffff)));
                    }
                    break;
                case 0x04: case 0x05:
                    for (; length >= 4; length -= 4) {
                        parsed.uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getInt())));
                    }
                    break;
                case 0x06: case 0x07:
                    for (; length >= 16; length -= 16) {
                        long low = buffer.getLong();
                        parsed.uuids.add(new UUID(buffer.getLong(), low));
                    }
                    break;
                case 0x08: case 0x09:
                    byte[] name = new byte[length];
                    buffer.get(name);
                    parsed.localName = new String(name, java.nio.charset.StandardCharsets.UTF_8);
                    length = 0;
                    break;
                default:
                    break;
            }
            buffer.position(buffer.position() + length);
        }
        return parsed;
    }

    /** The int's four bytes in the given order. */
    public static byte[] intToBytes(int value, ByteOrder order) {
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }

    /** Unregisters the receiver; one that isn't registered (or null) is passed over. */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException | NullPointerException e) {
            // not registered
        }
    }

    public static void unregisterReceiverSafely(LocalBroadcastManager manager, BroadcastReceiver receiver) {
        if (receiver != null) {
            manager.unregisterReceiver(receiver);
        }
    }

    /** The local UTC offset at the date, e.g. "+08:00" or "-05:00". */
    public static String getTimeZoneOffset(Date date) {
        int minutes = TimeZone.getDefault().getOffset(date.getTime()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /** The "HH:mm" text of minutes after midnight, e.g. 1320 gives "22:00" (parseDurationMinutes read back). */
    public static String minutesToTimeStamp(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The "HH:mm" text of seconds after midnight, e.g. 23400 gives "06:30". */
    public static String secondsToTimeStamp(int seconds) {
        return minutesToTimeStamp(seconds / 60);
    }

    /** How many alarm slots the app keeps for the device: those its alarm settings hold. */
    public static int getAlarmCount(DeviceContract.DeviceModel model, Context context) {
        ArrayList<AlarmSettings.CareAlarm> alarms = new AlarmSettings(context, getDeviceTypeName(model)).getAlarms();
        return alarms == null ? 0 : alarms.size();
    }

    /** Minutes after midnight of an "HH:mm" text, e.g. "22:00" gives 1320. */
    public static short parseDurationMinutes(String time) {
        String[] parts = time.split(":");
        return (short) (Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim()));
    }

    /**
     * One flag (1 or 0) per weekday from a mask whose bit 6 is day 0 and bit 0 is day 6, the
     * order of the device's flag byte: 0x7f sets all seven.
     */
    public static byte[] toRepeatBits(int mask) {
        byte[] days = new byte[7];
        for (int i = 0; i < 7; i++) {
            days[i] = (byte) ((mask >> (6 - i)) & 1);
        }
        return days;
    }

    /** The mask of toRepeatBits from its seven flags. */
    public static int fromRepeatBits(byte[] days) {
        int mask = 0;
        for (int i = 0; i < 7 && i < days.length; i++) {
            if (days[i] != 0) {
                mask |= 1 << (6 - i);
            }
        }
        return mask;
    }

    /**
     * Draws the view into a new bitmap of its size; with measure, the view is first measured and
     * laid out at its wanted size (for a view not on screen).
     */
    public static Bitmap getViewBitmap(View view, boolean measure) {
        if (measure) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).parse(text);
    }

    /** A "yyyy-MM-dd" day, or null when the text isn't one. */
    public static Date parseDay(String text) {
        try {
            return parseDate(text, "yyyy-MM-dd");
        } catch (ParseException e) {
            return null;
        }
    }

    public static int getHourOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /** A sleep day runs from 21:00:00 to 21:00:00 of the next day: the 21:00 that starts the one holding the date. */
    public static Date getSleepWindowStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartOfDay(date));
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        if (calendar.getTime().after(date)) calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /** The 21:00 that ends the sleep day holding the date. */
    public static Date getSleepWindowEnd(Date date) {
        return addCalendarField(getSleepWindowStart(date), Calendar.DAY_OF_MONTH, 1);
    }

    /** The User-Agent the cloud knows the app by: its name, version and the phone. */
    public static String getUserAgent(Context context, String app) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version
        }
        return app + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static String getRedirectLocation(AnyRestClient client) {
        return findLocation(client.getHeaderFields());
    }

    public static String getRedirectLocation(AnyRestClientWithoutSSL client) {
        return findLocation(client.getHeaderFields());
    }

    private static String findLocation(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if ("Location".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The app's language as a tag the cloud answers in, e.g. "en-US". */
    public static String getLocaleTag(Context context) {
        return context.getResources().getConfiguration().locale.toLanguageTag();
    }

    public static String getQqAppId(Context context) {
        return context.getString(R.string.qq_app_id_production);
    }

    public static String getQqAppIdInternational(Context context) {
        return context.getString(R.string.qq_app_id_production);
    }

    /** Keeps the QQ login group ({"QQLogin":{...}}). */
    public static void saveQqLogin(Context context, JSONObject login) {
        saveQq(context, "QQLogin", login);
    }

    /** Keeps the QQ Health group ({"QQSport":{...}}); null forgets it. */
    public static void saveQqSport(Context context, JSONObject sport) {
        saveQq(context, "QQSport", sport);
    }

    /** The kept QQ login group, or null. */
    public static JSONObject loadQqLogin(Context context) {
        return loadQq(context, "QQLogin");
    }

    /** The kept QQ Health group, or null. */
    public static JSONObject loadQqSport(Context context) {
        return loadQq(context, "QQSport");
    }

    private static JSONObject loadQq(Context context, String key) {
        String group = context.getSharedPreferences("QQ", Context.MODE_PRIVATE).getString(key, null);
        try {
            return group == null ? null : new JSONObject(group);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void saveQq(Context context, String key, JSONObject group) {
        context.getSharedPreferences("QQ", Context.MODE_PRIVATE).edit()
                .putString(key, group == null ? null : group.toString()).apply();
    }

    /** A distance in metres as km (unit 0) or as miles (any other unit). */
    public static float convertKmToUnit(float meters, int unit) {
        return unit == 0 ? meters / 1000 : meters * 0.6213712f / 1000;
    }

    /** Seconds as "M:SS", e.g. 125 gives "2:05". */
    public static String formatMinutesSeconds(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The level of a blood pressure reading by the WHO/ISH grades, as the cloud names them:
     * "green" below 130/85, "yellow" below 140/90, "orange" below 160/100, else "red".
     */
    public static String getBloodPressureLevel(int systolic, int diastolic) {
        if (systolic < 130 && diastolic < 85) {
            return "green";
        } else if (systolic < 140 && diastolic < 90) {
            return "yellow";
        } else if (systolic < 160 && diastolic < 100) {
            return "orange";
        }
        return "red";
    }

    /** True when a watch's record says it takes notifications (set when it was paired). */
    public static boolean supportsNotification(DeviceRecord device) {
        try {
            return new JSONObject(device.getDetails()).optBoolean("supportNotification", false);
        } catch (JSONException e) {
            return false;
        }
    }

    /** True when the device has a Bluetooth adapter and it is on. */
    public static boolean isBluetoothEnabled(Context context) {
        if (context == null) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    /** The name shown to the user for a device type name, e.g. "MelriDor CARE" for "MelriDor_CARE". */
    public static String getDeviceDisplayName(Context context, String deviceName) {
        return deviceName == null ? "" : deviceName.replace('_', ' ');
    }

    /** Each hex digit as four binary digits, e.g. "3F" gives "00111111". */
    public static String hexToBinary(String hex) {
        StringBuilder binary = new StringBuilder();
        for (char c : hex.toCharArray()) {
            String bits = Integer.toBinaryString(Character.digit(c, 16));
            binary.append("0000".substring(bits.length())).append(bits);
        }
        return binary.toString();
    }

    /** A string of up to eight binary digits as one byte, e.g. "10000001" gives (byte) 0x81. */
    public static byte binaryToByte(String binary) {
        return (byte) Integer.parseInt(binary, 2);
    }

    private static Camera camera;

    /** Takes the picture taken on the band's remote shutter; set by the camera screen. */
    public static Camera.PictureCallback pictureCallback;

    /** The camera the remote camera screen has open, or null. */
    public static Camera getCamera() {
        return camera;
    }

    public static void setCamera(Camera openCamera) {
        camera = openCamera;
    }

    public static void takePicture(Camera.PictureCallback callback) {
        camera.takePicture(null, null, callback);
    }

    /** True when one of this app's processes is in the foreground. */
    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        java.util.List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    /** The device's name as the user sees it, e.g. "MelriDor CARE". */
    public static String getDeviceName(Context context, DeviceContract.DeviceModel model) {
        return getDeviceDisplayName(context, getDeviceTypeName(model));
    }
}
