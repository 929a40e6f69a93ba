/*
 * Builds one notification per received broadcast. The title is the app name, the text is the drug
 * reminder string with the drug name filled in, and tapping opens the app's launch screen when the
 * package has one.
 */
package com.melridor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melridor.run.general.R;

/**
 * Medication reminder scheduled on the phone (when no band keeps the alarms): each alarm posts a
 * notification naming the drug ("DrugName" extra).
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Every reminder posts under this single ID, so a new alarm replaces an earlier one that is
     * still showing rather than adding a second.
     */
    private static final int NOTIFICATION_ID = 2048;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra becomes an empty name in the text below, not the word null.
        String drugName = intent.getStringExtra("DrugName");
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.notification_icon_on)
                .setContentTitle(context.getString(R.string.GoRUN_AppName))
                .setContentText(context.getString(R.string.String_Drug_Reminder, drugName == null ? "" : drugName))
                .setAutoCancel(true);
        // Without a launch intent the notification is still posted, just with no tap action;
        // FLAG_IMMUTABLE stops the receiver of the pending intent from changing its contents.
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
}
