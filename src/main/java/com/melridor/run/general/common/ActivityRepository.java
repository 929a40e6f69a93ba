package com.melridor.run.general.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melridor.customizeclass.data.ActivityStats;
import com.melridor.db.HealthDao;
import com.melridor.health.UserProfile;
import com.melridor.run.general.util.UnitFactors;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The watch screens' shared state: the open store, the signed-in user's profile (its unit system),
 * and the date, unit and account helpers they use.
 */
public class ActivityRepository {
	/**
	 * These are null until init runs or a profile is set, and they are shared by every screen.
	 */
	public static HealthDao DeviceStore;
	public static UserProfile UnitSettings;

	private ActivityRepository() {}

	/** Opens the store once per process. */
	public static void init(Context context) {
		// The store is opened once. Later calls reuse it whatever context they pass, and it holds
		// the application context.
		if (DeviceStore == null) {
			DeviceStore = new HealthDao(context.getApplicationContext());
			DeviceStore.open();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The cached auth token of the first account, or null when there is no account or no token. */
	public static String getToken(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.quaravel.wsfms");
		// Only the first account of this type is used.
		if (accounts.length == 0) return null;
		return AccountManager.get(context).peekAuthToken(accounts[0], "");
	}

	public static Date getDayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static Date getDayEnd(Date date) {
		// 86 400 000 ms is 24 hours, so subtracting 1 gives 23:59:59.999 of the same day.
		return new Date(getDayStart(date).getTime() + 86400000L - 1);
	}

	public static String formatDate(Date date) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
		// keeps the digits ASCII.
		return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date);
	}

	/** Metres as kilometres, or miles when the profile's unit system is imperial; two decimals. */
	public static String formatDistance(float metres) {
		// With no profile the units are metric. Unit 0 is metric and any other value is imperial,
		// so 5000 m shows as "5.00" km or "3.11" mi.
		boolean metric = UnitSettings == null || UnitSettings.getUnit() == 0;
		return String.format(Locale.US, "%.2f", metres / (metric ? 1000f : 1609.344f));
	}

	public static float convertUnit(float value, UnitFactors factor) {
		return value * factor.factor;
	}

	private static boolean isMetric() {
		return UnitSettings == null || UnitSettings.getUnit() == 0;
	}

	/** Seconds as h:mm:ss. */
	public static String formatDuration(int seconds) {
		// Hours are not capped: 3725 s gives 1:02:05, and 90000 s gives 25:00:00.
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** Seconds as mm:ss (a chart point's elapsed time). */
	public static String formatTime(int seconds) {
		// Minutes do not wrap into hours, so 3725 s gives 62:05.
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** Minutes and seconds per kilometre (unit 0) or mile for a distance in metres covered in the seconds given; "--" for none. */
	public static String formatPace(float metres, int seconds, int unit) {
		if (metres <= 0 || seconds <= 0) return "--";
		// For example, 5000 m in 1500 s at unit 0 gives 1500 / 5 = 300 s per km, shown as 5'00".
		int perUnit = Math.round(seconds / (metres / (unit == 0 ? 1000f : 1609.344f)));
		return String.format(Locale.US, "%d'%02d\"", perUnit / 60, perUnit % 60);
	}

	/** The pace at a speed in km/h, per kilometre (unit 0) or mile. */
	public static String formatPace(float speed, int unit) {
		// Km/h times 1000 is the metres covered in 3600 s. So 12 km/h gives 5'00", and a speed of
		// zero or less gives "--".
		return formatPace(speed * 1000f, 3600, unit);
	}

	/** Average km/h (unit 0) or mph over a distance in metres and seconds. */
	public static String formatSpeed(float metres, int seconds, int unit) {
		if (seconds <= 0) return "0.00";
		// Metres per second times 3.6 gives km/h: 5000 m in 1500 s gives 12.00 at unit 0, or 7.46
		// in mph.
		return String.format(Locale.US, "%.2f", convertSpeed(metres / seconds * 3.6f, unit));
	}

	/** A speed in km/h in km/h (unit 0) or mph. */
	public static float convertSpeed(float speed, int unit) {
		return unit == 0 ? speed : speed / 1.609344f;
	}

	/** Metres in metres, or feet for the imperial profile. */
	public static int convertElevation(float metres) {
		// There are 3.28084 feet in a metre, so 100 m shows as 328.
		return Math.round(isMetric() ? metres : metres * 3.28084f);
	}

	public static String formatHeartRate(float bpm) {
		return bpm > 0 ? String.valueOf(Math.round(bpm)) : "--";
	}

	/** Celsius, or Fahrenheit for the imperial profile, one decimal. */
	public static String formatTemperature(float celsius) {
		// For example, 20 °C shows as 68.0 on an imperial profile.
		return String.format(Locale.US, "%.1f", isMetric() ? celsius : celsius * 9f / 5f + 32f);
	}

	public static String formatDescription(String description) {
		return description == null ? "" : description;
	}

	/** One line for an activity: its distance with unit and its duration. */
	public static String formatSummary(ActivityStats stats) {
		return formatDistance(stats.getDistance()) + (isMetric() ? " km  " : " mi  ") + formatDuration(stats.getDuration());
	}

	/** A watch activity's id (its start time in seconds) as the 4 little-endian bytes the watch keys it by. */
	public static byte[] toIdBytes(int id) {
		// Id 1 becomes {1, 0, 0, 0}.
		return intToBytes(id, ByteOrder.LITTLE_ENDIAN);
	}

	public static byte[] intToBytes(int value, ByteOrder order) {
		return ByteBuffer.allocate(4).order(order).putInt(value).array();
	}

	public static byte[] shortToBytes(int value, ByteOrder order) {
		// Only the low 16 bits are kept, so 70000 becomes 4464.
		return ByteBuffer.allocate(2).order(order).putShort((short) value).array();
	}
}
