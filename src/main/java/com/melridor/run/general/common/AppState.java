package com.melridor.run.general.common;

import android.app.Service;
import android.telephony.PhoneStateListener;

import com.melridor.service.MelriDorNotificationListenerService;

/**
 * State the watch screens and the notification listener share while the app runs.
 */
public class AppState {
    /** The running notification listener; the watch links take it as their context. */
    public static Service service;
    /** Listens for calls while the notification listener runs. */
    public static PhoneStateListener phoneStateMonitor;
    /** Packages whose notifications the watches show, in NotifySource order. */
    public static String[] packageNames = MelriDorNotificationListenerService.watchPackage;
    /** Set while the 110i search pairs a watch. */
    public static boolean pairingMode;
    /** Set once the X-PRO search has started scanning. */
    public static boolean searchStarted;
}
