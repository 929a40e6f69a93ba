/*
 * Tests how a connected band's shutter and find-phone events reach the phone. The test enables
 * Bluetooth, registers a launcher, stores a paired band record and starts the notification
 * listener service. It then idles 70 seconds so the profile connects. It checks three outcomes: a
 * background shutter press posts notification 1025 opening RemoteCamera, a find-phone press
 * vibrates for the stored seconds, and a foreground shutter press starts RemoteCamera directly.
 */
package com.melridor.bluetooth.ble.connection.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.melridor.service.DeviceTestHost;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.host.CareXBand;
import com.melridor.service.MelriDorNotificationListenerService;
import com.melridor.ui.activity.RemoteCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A connected band's shutter and find-phone buttons (event 54, items 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class RemoteEventsTest {
    private static final String MAC = "C0:11:22:33:44:59";

    @After
    public void tearDown() {
        // profile is static, so it is disconnected, uninitialized and cleared of both contexts for
        // the next test.
        CareXProfiles.profile.disconnectDevice2();
        CareXProfiles.profile.uninit();
        CareXProfiles.profile.setAppContext(null);
        CareXProfiles.profile.setServiceContext(null);
    }

    @Test
    public void theShutterButtonOffersTheCameraAndFindPhoneVibratesForTheSetSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        CareXBand band = new CareXBand(MAC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceTestHost.registerLauncher(app);
        DeviceTestHost.storeDevice(app, "MelriDor_CAREX", MAC, "{\"pairCode\":\"1234\",\"pairTime\":\"100\"}");
        Robolectric.setupService(MelriDorNotificationListenerService.class);
        // Seventy seconds of main-looper time lets the connection begun after the service starts
        // complete before isConnected is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertTrue(CareXProfiles.profile.isConnected());

        // shutter with no camera open and the app in the background: a notification opens the camera screen
        com.melridor.bluetooth.controller.AlarmScheduler.setAppContext(app);
        // A single background process entry for this package makes the app count as not in the
        // foreground when the shutter event arrives.
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(process));
        band.shutter();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shutter = shadowOf(manager).getNotification(1025);
        Intent opened = shadowOf(shutter.contentIntent).getSavedIntent();
        assertEquals(RemoteCamera.class.getName(), opened.getComponent().getClassName());

        // find phone, set to 2 seconds: two cycles of 400 ms on, 600 ms off (sound off: the host has no ringtone)
        app.getSharedPreferences("findMyPhone", 0).edit().putInt("findMyPhoneSecond", 2)
                .putBoolean("findMyPhoneSound", false).commit();
        // commit writes the preferences synchronously before the press, so the handler reads 2
        // seconds with sound off.
        band.findPhone();
        shadowOf(Looper.getMainLooper()).idle();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {400, 600, 400, 600}, shadowOf(vibrator).getPattern());

        // in the foreground the shutter opens the camera screen itself
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        band.shutter();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns the activity start the application shadow recorded, which
        // here must be the camera screen.
        assertEquals(RemoteCamera.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
