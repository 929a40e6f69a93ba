/*
 * Holds static contexts and schedules or cancels a single repeating wake-up alarm that broadcasts
 * to ConnectionTask. reconnectScheduled records which of the two calls ran last. setAppContext or
 * setFallbackContext must supply a context before either call.
 */
package com.melridor.bluetooth.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules and cancels a repeating alarm that broadcasts to
 * {@link ConnectionTask} to trigger BLE reconnection.
 */
public class AlarmScheduler {

    private static Context mAppContext = null;
    private static Context fallbackContext = null;
    private static boolean reconnectScheduled = false;

    public static Context getAppContext() {
        return mAppContext;
    }

    public static void setAppContext(Context context) {
        mAppContext = context;
    }

    public static void setFallbackContext(Context ctx) {
        fallbackContext = ctx;
    }

    /**
     * The fallback context wins over the app context; returns null when neither is set.
     */
    private static Context getContext() {
        if (fallbackContext != null) return fallbackContext;
        if (mAppContext != null) return mAppContext;
        return null;
    }

    public static boolean isReconnectScheduled() {
        return reconnectScheduled;
    }

    public static void scheduleReconnect() {
        AlarmManager alarm = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getContext(), ConnectionTask.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // scheduling again replaces the alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Fires first 20 seconds from now by wall-clock time, then every 180 seconds.
        alarm.setRepeating(
                AlarmManager.RTC_WAKEUP,
                (Calendar.getInstance().getTimeInMillis() + 20_000),
                (180_000),
                pendingIntent
        );

        reconnectScheduled = true;
    }

    public static void cancelReconnect() {
        AlarmManager alarm = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        Intent pullIntent = new Intent(getContext(), ConnectionTask.class);
        // Built with the same receiver class and request code, so it matches the scheduled alarm
        // for cancel.
        PendingIntent pullAlarm = PendingIntent.getBroadcast(getContext(), 0, pullIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarm.cancel(pullAlarm);

        reconnectScheduled = false;
    }
}
