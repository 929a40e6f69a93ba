package com.melridor.run.general.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melridor.db.HealthDao;
import com.melridor.health.UserProfile;
import com.melridor.run.general.util.UnitFactors;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The watch screens' shared state: the open store, the signed-in user's profile (its unit system),
 * and the date, unit and account helpers they use.
 */
public class ActivityRepository {
	public static HealthDao DeviceStore;
	public static UserProfile UnitSettings;

	private ActivityRepository() {}

	/** Opens the store once per process. */
	public static void init(Context context) {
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
		return new Date(getDayStart(date).getTime() + 86400000L - 1);
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date);
	}

	/** Metres as kilometres, or miles when the profile's unit system is imperial; two decimals. */
	public static String formatDistance(float metres) {
		boolean metric = UnitSettings == null || UnitSettings.getUnit() == 0;
		return String.format(Locale.US, "%.2f", metres / (metric ? 1000f : 1609.344f));
	}

	public static float convertUnit(float value, UnitFactors factor) {
		return value * factor.factor;
	}
}
