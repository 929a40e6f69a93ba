package com.melridor.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.melridor.account.EmailAccountApi;
import com.melridor.ble.callback.TransferCallbacks;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.health.UserProfile;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone around the device tests: its launcher, its stored devices, and a signed-in account with a profile on the
 * cloud replacement.
 */
public final class DeviceTestHost {
    private DeviceTestHost() {
    }

    /** The app's launcher entry, which the connections' notifications open. */
    public static void registerLauncher(Application app) {
        // Robolectric's package manager resolves only intents added to it, so without this the
        // launcher intent finds no activity. The intent is limited to this app's package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app.getPackageName();
        info.activityInfo.name = "LauncherActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    /** A device as its pairing stores it: its product line, address and details. */
    public static void storeDevice(Context context, String productLine, String mac, String details) {
        DeviceRecord record = new DeviceRecord();
        record.setProductLine(productLine);
        record.setMacAddress(mac);
        record.setDetails(details);
        // The record is saved under the MAC passed here.
        MelridorUtils.getDatabase(context).saveDeviceInfo(record, mac);
    }

    /** Starts the cloud replacement, signs in through the app's own account API and stores a profile. */
    public static CloudServer signedIn(Application app) throws Exception {
        CloudServer server = CloudServer.start();
        // The app is pointed at the started server before logging in, so the account API talks to
        // it.
        Start.pointAt(server);
        server.addAccount("ada@example.org", "correct horse");
        // Either callback releases the latch. The await below only proves an answer came within 20
        // s, not that login succeeded.
        CountDownLatch login = new CountDownLatch(1);
        new EmailAccountApi().login(app, "ada@example.org", "correct horse", new TransferCallbacks.PowerCallback() {
            @Override public void onPower(boolean ok) { login.countDown(); }
            @Override public void onError(int code, String msg) { login.countDown(); }
        });
        assertTrue(login.await(20, TimeUnit.SECONDS));
        UserProfile user = MelridorUtils.getDatabase(app).getMemberProfile();
        // If login stored no profile, a new one is made so the fields below are still saved.
        if (user == null) {
            user = new UserProfile();
        }
        user.setGender("female");
        // Date's year counts from 1900 and its month from 0, so this is 17 May 1990.
        user.setBirthday(new Date(90, 4, 17));
        // ScaleSyncTest expects this height of 168 in the user the scale receives.
        user.setHeight(168);
        user.setWeight(60);
        user.setSystemUnit("metric");
        MelridorUtils.getDatabase(app).saveMemberProfile(user);
        return server;
    }
}
