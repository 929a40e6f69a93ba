/*
 * Checks and manages notification-listener access for MelriDorNotificationListenerService. The
 * check reads a system secure setting, and the open methods launch the listener settings screen.
 * disableNotificationListener clears local data and then drops the stored account.
 */
package com.melridor.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.melridor.contract.MelridorUtils;
import com.melridor.service.MelriDorNotificationListenerService;

public class NotificationListenerHelper {
    public static boolean isNotificationListenerEnabled(Context mContext) {
        // The setting holds the enabled listener components as one string. A plain substring test
        // on the class name decides the result, and a null string gives false.
        final String flat = Settings.Secure.getString(mContext.getContentResolver(),
                "enabled_notification_listeners");
        final String name = MelriDorNotificationListenerService.class.getName();
        return (flat != null && flat.contains(name));
    }

    public static void openNotificationSettings(final Activity activity) {
        // Any failure to start the screen, such as no activity handling the action, is only
        // printed, so callers get no signal.
        try {
            Intent action = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            activity.startActivity(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openNotificationSettingsForResult(final Activity activity, int requestCode) {
        try {
            Intent action = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            activity.startActivityForResult(action, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void disableNotificationListener(Context context) {
        // Clears the database first, then empties the CurrentAccount preferences through
        // SocialAccountManager.logout.
        MelridorUtils.getDatabase(context).clearAll(false);
        new SocialAccountManager().logout(context);
    }
}
