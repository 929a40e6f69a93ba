package com.melridor.contract;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipboardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
        // A screen gets a new manager only while no sync is running, so a running sync is never
        // replaced by another screen. Asking again from the bound screen keeps the same manager.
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
        // Synchronized, so concurrent first calls open one store rather than two. A different
        // application context opens a new one.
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
        // Chinese with a TW, HK or MO country gives zhrTW; any other Chinese locale gives zhrCN.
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
        // Locale.US keeps digits and month names the same whatever the user's locale is.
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
            // Milliseconds are dropped by integer division. A text that parses to exactly
            // 1970-01-01 00:00:00 in the zone also gives 0, the same as a failed parse.
            return format.parse(text).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    public static Date addCalendarField(Date date, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries over into larger fields: the 31st plus one month lands on the last
        // day of a shorter month.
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
        // Adding a calendar day and then subtracting 1 ms keeps 23:59:59.999 on 23- and 25-hour
        // days, where adding 24 hours would not.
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
        // Compares day of year, so someone born on day 130 is one year younger while today is day
        // 129.
        if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) age--;
        return age;
    }

    /** The model a type name stands for (a GW002 that takes notifications when asked), or null. */
    public static DeviceContract.DeviceModel parseDeviceType(String typeName, boolean supportNotification) {
        // The flag wins over the type name, so any name, even an unknown one, gives the
        // notification model.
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
        // Each structure is a length byte, then a type byte, then length-1 data bytes.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xff;
            // A zero length marks the padding at the end of the record. A length longer than what
            // is left is a cut-off structure, so parsing stops there.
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
                        // A 16-bit UUID goes into the Bluetooth base UUID: 0x180D gives
                        // 0000180d-0000-1000-8000-00805f9b34fb.
                        parsed.uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort() & 0xffff)));
                    }
                    break;
                case 0x04: case 0x05:
                    for (; length >= 4; length -= 4) {
                        // %08x prints a negative int as its eight unsigned hex digits, so the top
                        // bit of a 32-bit UUID is kept.
                        parsed.uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getInt())));
                    }
                    break;
                case 0x06: case 0x07:
                    for (; length >= 16; length -= 16) {
                        // The record is little-endian, so the low 64 bits come first and the high
                        // 64 bits second.
                        long low = buffer.getLong();
                        parsed.uuids.add(new UUID(buffer.getLong(), low));
                    }
                    break;
                case 0x08: case 0x09:
                    // Both the shortened name (0x08) and the complete name (0x09) are read as
                    // UTF-8. When both are present, the later one is kept.
                    byte[] name = new byte[length];
                    buffer.get(name);
                    parsed.localName = new String(name, java.nio.charset.StandardCharsets.UTF_8);
                    length = 0;
                    break;
                default:
                    break;
            }
            // Skips data left unread: unknown types, or an odd byte after whole UUIDs.
            buffer.position(buffer.position() + length);
        }
        return parsed;
    }

    /** The int's four bytes in the given order. */
    public static byte[] intToBytes(int value, ByteOrder order) {
        // 1 in LITTLE_ENDIAN gives {1, 0, 0, 0}; in BIG_ENDIAN it gives {0, 0, 0, 1}.
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }

    /** Unregisters the receiver; one that isn't registered (or null) is passed over. */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        try {
            // Android throws IllegalArgumentException for a receiver that isn't registered, and a
            // null receiver ends in a NullPointerException.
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
        // The offset includes daylight saving at that date: 330 minutes gives "+05:30", and -300
        // gives "-05:00" once the sign is split off.
        int minutes = TimeZone.getDefault().getOffset(date.getTime()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /** The "HH:mm" text of minutes after midnight, e.g. 1320 gives "22:00" (parseDurationMinutes read back). */
    public static String minutesToTimeStamp(int minutes) {
        // Values are not wrapped at midnight: 1500 gives "25:00".
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The "HH:mm" text of seconds after midnight, e.g. 23400 gives "06:30". */
    public static String secondsToTimeStamp(int seconds) {
        // Leftover seconds are dropped: 23459 also gives "06:30".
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
        // "8:5" gives 485. A text with no ':' throws ArrayIndexOutOfBoundsException, and a part
        // that isn't a number throws NumberFormatException.
        return (short) (Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim()));
    }

    /**
     * One flag (1 or 0) per weekday from a mask whose bit 6 is day 0 and bit 0 is day 6, the
     * order of the device's flag byte: 0x7f sets all seven.
     */
    public static byte[] toRepeatBits(int mask) {
        byte[] days = new byte[7];
        for (int i = 0; i < 7; i++) {
            // Only the low seven bits are read: 0x41 sets days[0] and days[6]; bit 7 is ignored.
            days[i] = (byte) ((mask >> (6 - i)) & 1);
        }
        return days;
    }

    /** The mask of toRepeatBits from its seven flags. */
    public static int fromRepeatBits(byte[] days) {
        int mask = 0;
        // Any non-zero flag counts as set. A shorter array leaves the later days clear, and flags
        // past the seventh are ignored.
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
            // UNSPECIFIED lets the view take its own wanted size instead of one imposed from
            // outside.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Bitmap.createBitmap throws on a zero width or height, so a view that hasn't been laid
        // out gives a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        // Read in the default time zone. SimpleDateFormat is lenient by default, so out-of-range
        // fields roll over instead of failing.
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
        // An hour before 21:00 belongs to the previous day's window. Exactly 21:00 starts a new
        // one, because after() is false for equal times.
        if (calendar.getTime().after(date)) calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /** The 21:00 that ends the sleep day holding the date. */
    public static Date getSleepWindowEnd(Date date) {
        // Adding a calendar day keeps the end at 21:00 even across a daylight-saving change.
        return addCalendarField(getSleepWindowStart(date), Calendar.DAY_OF_MONTH, 1);
    }

    /** The User-Agent the cloud knows the app by: its name, version and the phone. */
    public static String getUserAgent(Context context, String app) {
        String version = "";
        try {
            // Without package info the version stays empty, giving "App/ (Android ...)".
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
            // Header names are compared ignoring case because servers differ in casing. A null key
            // never matches, since equalsIgnoreCase(null) is false. Only the first value is used.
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
            // Text that isn't valid JSON gives null, the same as no saved group.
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
    public static float convertMetersToUnit(float meters, int unit) {
        // 1609 metres with a unit of 1 gives about 1.0 mi.
        return unit == 0 ? meters / 1000 : meters * 0.6213712f / 1000;
    }

    /** Seconds as "M:SS", e.g. 125 gives "2:05". */
    public static String formatMinutesSeconds(int seconds) {
        // Minutes are not split into hours: 3725 gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The level of a blood pressure reading by the WHO/ISH grades, as the cloud names them:
     * "green" below 130/85, "yellow" below 140/90, "orange" below 160/100, else "red".
     */
    public static String getBloodPressureLevel(int systolic, int diastolic) {
        // Both values must be under a grade's limits, so either one over moves the reading up:
        // 135/80 is "yellow".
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
            // A missing key, or details that aren't JSON, count as no notifications.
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
            // A character that isn't a hex digit makes digit() return -1. Its 32-bit binary then
            // makes the substring below throw.
            String bits = Integer.toBinaryString(Character.digit(c, 16));
            binary.append("0000".substring(bits.length())).append(bits);
        }
        return binary.toString();
    }

    /** A string of up to eight binary digits as one byte, e.g. "10000001" gives (byte) 0x81. */
    public static byte binaryToByte(String binary) {
        // "10000001" parses as 129, and the cast gives -127, i.e. 0x81. From nine up to 31 digits
        // only the low eight bits are kept; longer texts throw.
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
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        camera.takePicture(null, null, callback);
    }

    /** Height in cm as shown: "170 cm", or feet and inches for imperial, e.g. "5 ft 7 in". */
    public static String formatHeight(Context context, float height, boolean metric) {
        if (metric)
            return Math.round(height) + " " + context.getString(R.string.unit_cm);
        // 170 cm / 2.54 is 66.9, which rounds to 67 in, shown as "5 ft 7 in". Inches are rounded
        // first, so the inch part never reaches 12.
        int inches = Math.round(height / 2.54f);
        return inches / 12 + " " + context.getString(R.string.unit_ft) + " " + inches % 12 + " " + context.getString(R.string.unit_in);
    }

    /** Weight in kg as shown in kg or lb with one decimal; without the unit the text is a plain number. */
    public static String formatWeight(Context context, float weight, boolean metric, boolean withUnit) {
        // 70 kg gives "154.3" lb. Locale.US keeps a point as the decimal separator.
        float value = metric ? weight : weight * 2.2046227f;
        String text = String.format(Locale.US, "%.1f", value);
        if (!withUnit)
            return text;
        return text + " " + context.getString(metric ? R.string.unit_kg : R.string.unit_lb);
    }

    private static final String[] PERMISSIONS = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA};

    /** True when the permission is granted; otherwise asks for it (code permissionRequestCodes[type]) and returns false. */
    public static boolean checkPermission(DeviceContract.PermissionType type, Activity activity) {
        // PERMISSIONS and permissionRequestCodes are indexed by ordinal, so PermissionType must
        // list coarse location, storage and camera in this order.
        String permission = PERMISSIONS[type.ordinal()];
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, DeviceContract.permissionRequestCodes[type.ordinal()]);
        return false;
    }

    public static boolean checkPermission(DeviceContract.PermissionType type, Fragment fragment) {
        String permission = PERMISSIONS[type.ordinal()];
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        // Asking through the fragment sends the result to the fragment's
        // onRequestPermissionsResult, not the activity's. The fragment must be attached, because
        // getActivity() supplies the context.
        fragment.requestPermissions(new String[]{permission}, DeviceContract.permissionRequestCodes[type.ordinal()]);
        return false;
    }

    /** True when both dates fall on the same calendar day. */
    public static boolean isSameDay(Date first, Date second) {
        // Both dates are compared as days in the default time zone.
        return formatDate(first, "yyyy-MM-dd").equals(formatDate(second, "yyyy-MM-dd"));
    }

    /** The weekday names of the days set in a repeat array (Sunday first), or "Never" when none is set. */
    public static String getRepeatDaysText(Context context, byte[] days) {
        String[] names = new java.text.DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        StringBuilder text = new StringBuilder();
        for (int i = 0; days != null && i < days.length && i < 7; i++) {
            if (days[i] != 0) {
                if (text.length() > 0) text.append(' ');
                // getShortWeekdays is 1-based with an empty entry at index 0, and Calendar.SUNDAY
                // is 1, so days[0] is Sunday.
                text.append(names[Calendar.SUNDAY + i]);
            }
        }
        return text.length() == 0 ? context.getString(R.string.String_Repeat_Never) : text.toString();
    }

    /** Seconds after midnight as "HH:mm", e.g. 30600 gives "08:30". */
    public static String formatSecondsAsHourMinute(int seconds) {
        // Leftover seconds are dropped and hours are not wrapped: 90000 gives "25:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 3600, (seconds % 3600) / 60);
    }

    /** The day (yyyy-MM-dd) an alarm at these seconds after midnight next rings: today, or tomorrow once the time has passed. */
    public static String getEnableDate(int seconds) {
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        calendar.setTime(getStartOfDay(now));
        calendar.add(Calendar.SECOND, seconds);
        // A time equal to now still gives today. Seconds of 86400 or more reach later days.
        if (now.after(calendar.getTime()))
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        return formatDate(calendar.getTime(), "yyyy-MM-dd");
    }

    /** The app's language as language_COUNTRY, e.g. "en_US". */
    public static String getLanguage(Context context) {
        // A locale with no country gives just the language, e.g. "en".
        return context.getResources().getConfiguration().locale.toString();
    }

    /** Accepts a decimal number with at most one point and one decimal, e.g. "72.5". */
    public static final android.text.InputFilter decimalInputFilter = new android.text.InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
            // The filter checks the whole text as it would be after the edit. Returning "" rejects
            // the edit, and null accepts it as typed.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            // Empty text, "." and ".5" pass, so the field can be cleared and typed into; "72.55"
            // and "1.2.3" are rejected.
            return result.matches("\\d*(\\.\\d?)?") ? null : "";
        }
    };

    // Activities: distances are kept in metres, durations in seconds, speeds in km/h; typeId 1 is
    // running, 2 cycling, 3 swimming (ACTIVITY_TYPES order from 1).

    private static final float METRES_PER_MILE = 1609.344f;
    private static final float METRES_PER_YARD = 0.9144f;

    /** Seconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(int seconds) {
        // 3599 gives "59:59", and 3600 gives "1:00:00".
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatLapDuration(String seconds) {
        // Text that isn't a number gives "00:00". Fractions of a second are dropped.
        return formatDuration((int) parseNumber(seconds));
    }

    /** A start time as "yyyy-MM-dd HH:mm" (the text as given when it is no known date form). */
    public static String formatStartTime(String startTime) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"}) {
            try {
                // Patterns are tried in order and read in the default time zone. A null text makes
                // parse throw a NullPointerException, which is caught, so null gives "".
                return formatDate(new SimpleDateFormat(pattern, Locale.US).parse(startTime), "yyyy-MM-dd HH:mm");
            } catch (ParseException | NullPointerException ignored) {
            }
        }
        return startTime == null ? "" : startTime;
    }

    public static String formatSteps(int steps) {
        // These use the user's locale, so the digits follow its numbering system, unlike the
        // Locale.US texts.
        return String.format(Locale.getDefault(), "%d", steps);
    }

    public static String formatSwimValue(float value) {
        return String.format(Locale.getDefault(), "%d", Math.round(value));
    }

    public static String formatCadence(float cadence) {
        return String.format(Locale.getDefault(), "%d", Math.round(cadence));
    }

    /** Running and the walking sports (hiking, climbing) count steps. */
    public static boolean isStepSport(int typeId) {
        return typeId == 1 || typeId == 5 || typeId == 6;
    }

    /** The unit of formatDistance: m or yd for swimming, km or mi otherwise. */
    public static int getDistanceUnitResId(boolean metric, int typeId) {
        if (typeId == 3)
            return metric ? R.string.unit_m : R.string.unit_yd;
        return metric ? R.string.unit_km : R.string.unit_mi;
    }

    /** Metres as km or mi with two decimals (swims as whole m or yd), with the unit when asked. */
    public static String formatDistance(Context context, float metres, boolean metric, int typeId, boolean withUnit) {
        // A 50 m swim gives "50" metric or "55" yd (54.68). 5000 m gives "5.00" km or "3.11" mi.
        // The decimal separator follows the locale.
        String value = typeId == 3
                ? String.format(Locale.getDefault(), "%d", Math.round(metric ? metres : metres / METRES_PER_YARD))
                : String.format(Locale.getDefault(), "%.2f", metres / (metric ? 1000f : METRES_PER_MILE));
        return withUnit ? value + " " + context.getString(getDistanceUnitResId(metric, typeId)) : value;
    }

    public static String formatLapDistance(Context context, String metres, boolean metric, String typeId, boolean withUnit) {
        return formatDistance(context, parseNumber(metres), metric, (int) parseNumber(typeId), withUnit);
    }

    /** Metres walked as km or mi with two decimals, with the unit when asked. */
    public static String formatStepDistance(Context context, int metres, boolean metric, boolean withUnit) {
        return formatDistance(context, metres, metric, 1, withUnit);
    }

    /** Time per km or mi as m'ss". */
    public static String formatPace(Context context, float metres, int seconds, boolean metric) {
        float units = metres / (metric ? 1000f : METRES_PER_MILE);
        // 5000 m in 1500 s is 300 s per km, shown as 5'00". No distance gives 0'00".
        return formatMinutesSecondsPace(units > 0 ? seconds / units : 0);
    }

    public static String formatLapPace(Context context, String metres, String seconds, boolean metric) {
        return formatPace(context, parseNumber(metres), (int) parseNumber(seconds), metric);
    }

    /** Time per 100 m as m'ss". */
    public static String formatSwimPace(Context context, float metres, int seconds) {
        // 400 m in 480 s is 120 s per 100 m, shown as 2'00".
        return formatMinutesSecondsPace(metres > 0 ? seconds * 100f / metres : 0);
    }

    public static String formatLapSwimPace(Context context, String metres, String seconds) {
        return formatSwimPace(context, parseNumber(metres), (int) parseNumber(seconds));
    }

    /** Average speed in km/h or mph with two decimals and the unit. */
    public static String formatSpeed(Context context, float metres, int seconds, boolean metric) {
        float hours = seconds / 3600f;
        // 10000 m in 3600 s gives "10.00 km/h". Zero seconds give 0 instead of dividing by zero.
        float speed = hours > 0 ? metres / (metric ? 1000f : METRES_PER_MILE) / hours : 0;
        return String.format(Locale.getDefault(), "%.2f ", speed) + context.getString(metric ? R.string.unit_km_hr : R.string.unit_mi_hr);
    }

    public static String formatLapSpeed(Context context, String metres, String seconds, boolean metric) {
        return formatSpeed(context, parseNumber(metres), (int) parseNumber(seconds), metric);
    }

    public static String formatElevation(Context context, float metres, boolean metric) {
        // convertToFeet gives metres back for metric, so this is metres or feet.
        return String.format(Locale.getDefault(), "%d ", Math.round(convertToFeet(metres, metric))) + context.getString(metric ? R.string.unit_m : R.string.unit_ft);
    }

    public static String formatTemperature(Context context, float celsius, boolean metric) {
        // 25 °C gives 77.0 °F.
        return String.format(Locale.getDefault(), "%.1f ", metric ? celsius : celsius * 9 / 5 + 32) + context.getString(metric ? R.string.unit_c : R.string.unit_f);
    }

    /** Metres in metres, or in feet for imperial. */
    public static float convertToFeet(float metres, boolean metric) {
        return metric ? metres : metres * 3.2808399f;
    }

    /** A km-based value (distance or km/h) in km, or in miles for imperial. */
    public static float convertToMiles(float value, boolean metric) {
        // 10 km/h gives about 6.21 mph.
        return metric ? value : value * 1000f / METRES_PER_MILE;
    }

    /** A speed in km/h as minutes per km, or per mile for imperial. */
    public static float speedToPace(float kmPerHour, boolean metric) {
        float speed = convertToMiles(kmPerHour, metric);
        // The result is decimal minutes, not m:ss: 12 km/h gives 5.0, and 8 km/h gives 7.5,
        // meaning 7 min 30 s.
        return speed > 0 ? 60f / speed : 0;
    }

    private static String formatMinutesSecondsPace(float secondsPerUnit) {
        // Rounding to whole seconds before splitting keeps 59.6 s as 1'00" instead of 0'60".
        int total = Math.round(secondsPerUnit);
        return String.format(Locale.US, "%d'%02d\"", total / 60, total % 60);
    }

    private static float parseNumber(String text) {
        try {
            // Surrounding spaces are allowed. Null or non-numeric text gives 0.
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** Signs out: wipes the account's local data (keeping the stored sign-ins) and returns to the login screen. */
    public static void logout(Activity activity) {
        // The local data is wiped before the social sign-out and before leaving the screen.
        getDatabase(activity).clearAll(false);
        new com.melridor.sync.SocialAccountManager().logout(activity);
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back can't return to signed-in
        // screens.
        activity.startActivity(new Intent(activity, com.melridor.ui.activity.LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /** Testers unlock engineer mode by copying the word "QAENG" (the name of its settings) before opening the Me tab. */
    public static boolean hasTesterClipboard(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip() || clipboard.getPrimaryClip().getItemCount() == 0)
            return false;
        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
        // Only the first clip item is read, and it must match exactly, case included.
        return text != null && "QAENG".contentEquals(text);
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
