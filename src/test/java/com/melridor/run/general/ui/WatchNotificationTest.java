/*
 * Exercises the X-PRO notification settings screen and the notification listener against a
 * simulated watch under Robolectric. setUp builds a saved X-PRO device record and a settings file
 * that names its MAC. tearDown closes both watch links and drops the device store, because those
 * are static and would otherwise carry over between tests. Notifications and call states are fed
 * to the listener. The frames the simulated watch received are then read back from its written
 * list, counting only the writes made after the connection settled.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melridor.bluetooth.ble.connection.base.BaseWriteConnection;
import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.health.DeviceRecord;
import com.melridor.host.WatchXPro;
import com.melridor.run.general.R;
import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.notification.NotificationListenerForRUN;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** The X-PRO's notification switches, and the watch flow's notification listener forwarding to the watch over its link. */
@RunWith(RobolectricTestRunner.class)
public class WatchNotificationTest {
    /**
     * The MAC is named by both the saved device record and the settings file, so the listener and
     * the settings screen look up the same watch.
     */
    private static final String MAC = "C0:11:22:33:47:70";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Bluetooth is switched on in the shadow adapter so that code which checks for an enabled
        // adapter goes ahead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AlarmScheduler.setAppContext(app);
        // The app's own package gets a launcher activity so that launcher-intent queries for it
        // resolve.
        launchable(app.getPackageName(), "LauncherActivity");
        ActivityRepository.init(app);
        // Details start as an empty JSON object; the settings screen writes its switch keys into
        // it, and the first test reads them back.
        DeviceRecord record = new DeviceRecord();
        record.setProductLine("GoWatchXPRO");
        record.setMacAddress(MAC);
        record.setDetails("{}");
        ActivityRepository.DeviceStore.saveDeviceInfo(record, MAC);
        // commit is used rather than apply so the MAC is written before any screen or service
        // reads it.
        app.getSharedPreferences("Seletc_XPRO_Setting", 0).edit().putString("macAddress", MAC).commit();
    }

    @After
    public void tearDown() {
        // the links are app-wide singletons: leave them closed for the next test
        for (BaseWriteConnection c : new BaseWriteConnection[] {WatchXProDeviceConfig.info, Watch110iDeviceConfig.info}) {
            c.resetState();
            c.disconnectDevice2();
            c.uninit();
            c.setAppContext(null);
            c.setServiceContext(null);
        }
        // Clearing the static store leaves no records from this test for the next one; setUp calls
        // init again.
        ActivityRepository.DeviceStore = null;
    }

    /**
     * Registers a resolve result for the package's MAIN/LAUNCHER intent, so a package manager
     * query for that intent returns this activity.
     */
    private void launchable(String pkg, String activity) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = activity;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    /**
     * Installs a bare package in the shadow package manager and gives it a launcher activity named
     * after the package, so it appears as a launchable installed app.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        launchable(pkg, pkg + ".Main");
    }

    /**
     * Builds a posted notification whose package and op package are both pkg, with id 1, no tag,
     * uid 1000 and the current user, posted now; only the title and text are set on the
     * notification, on channel "chat".
     */
    private static StatusBarNotification posted(Context context, String pkg, String title, String text) {
        Notification notification = new Notification.Builder(context, "chat").setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 1000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The listener, started as the system starts it, with the X-PRO link up. */
    private NotificationListenerForRUN connectedListener(WatchXPro watch) {
        // setupService runs the service's creation as the system would; idling the main looper
        // then lets the queued connect work finish, so the assertion sees the link up.
        NotificationListenerForRUN listener = Robolectric.setupService(NotificationListenerForRUN.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BleController.instance.isConnected());
        return listener;
    }

    /** A frame's text, after its 6-byte header. */
    private static String text(byte[] frame) {
        // Reads frame[3] bytes from offset 6; for a 10-digit number frame[3] is 10 and the text is
        // bytes 6 to 15. Only text that fits in one frame comes back whole.
        return new String(frame, 6, frame[3], StandardCharsets.UTF_8);
    }

    @Test
    public void theSwitchesAreSavedAndAnAppsNotificationReachesTheConnectedWatch() throws Exception {
        install("com.whatsapp");
        NotificationSettingForXPROActivity screen = Robolectric.setupActivity(NotificationSettingForXPROActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lv_notification_item);
        // the app list loads off the UI thread
        for (int i = 0; i < 300 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One click turns the SMS switch off; the two clicks on the phone switch turn it off and
        // back on, so both saved values are checked after a change.
        screen.findViewById(R.id.tb_setSMS).performClick();
        screen.findViewById(R.id.tb_setPhone).performClick();
        screen.findViewById(R.id.tb_setPhone).performClick();
        ListAdapter rows = list.getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("com.whatsapp", ((HashMap<?, ?>) rows.getItem(0)).get("packagename"));
        // Clicking the only row switches that app's notifications on, saved under its package
        // name.
        list.performItemClick(rows.getView(0, null, list), 0, 0);

        SharedPreferences prefs = app.getSharedPreferences("Seletc_XPRO_Setting", 0);
        assertFalse(prefs.getBoolean("Notification_SMS", true));
        // the phone switch went off and on again
        assertTrue(prefs.getBoolean("Notification_Phone", false));
        assertTrue(prefs.getBoolean("com.whatsapp", false));
        DeviceRecord stored = ActivityRepository.DeviceStore.getDeviceInfo("GoWatchXPRO");
        // The switches are also written into the saved device record's details JSON, not only into
        // the settings file.
        assertFalse(new JSONObject(stored.getDetails()).getBoolean("switchSMS"));
        assertTrue(new JSONObject(stored.getDetails()).getBoolean("switchIncomingEvent"));

        // The simulated watch exists before the listener starts, so the listener's connect finds
        // it.
        WatchXPro watch = new WatchXPro(MAC);
        NotificationListenerForRUN listener = connectedListener(watch);
        // Writes made while connecting are skipped; only frames after this index belong to the
        // notification.
        int before = watch.written.size();
        listener.onNotificationPosted(posted(app, "com.whatsapp", "Ann", "Lunch at noon?"));
        shadowOf(Looper.getMainLooper()).idle();
        byte[] frame = watch.written.get(before), next = watch.written.get(before + 1);
        // header: packet byte, sequence, the WhatsApp category (NotifySource 6), the length in two bytes, 0; the
        // 18 bytes of text: 14 in the first frame, the rest after the packet byte of the next, once the watch acknowledged
        assertEquals(6, frame[2]);
        // 18 is the byte length of "Ann:Lunch at noon?": the 3-letter title, a colon and the
        // 14-byte text.
        assertEquals(18, frame[3]);
        // 6 header bytes plus 14 text bytes fill a 20-byte first frame; the next frame's bytes
        // after its first hold the other 4, "oon?".
        assertEquals("Ann:Lunch at noon?", new String(frame, 6, 14, StandardCharsets.UTF_8)
                + new String(next, 1, next.length - 1, StandardCharsets.UTF_8));
    }

    @Test
    public void anIncomingCallReachesTheWatchButAnAppLeftOffDoesNot() {
        install("com.whatsapp");
        WatchXPro watch = new WatchXPro(MAC);
        NotificationListenerForRUN listener = connectedListener(watch);
        int before = watch.written.size();
        // This test never switched the app on, so its notification must produce no write at all.
        listener.onNotificationPosted(posted(app, "com.whatsapp", "Bob", "Hi there"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, watch.written.size());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the ringing state with a number lets the listener's call handling run on the
        // next idle, without any switch being touched in this test.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912345678");
        shadowOf(Looper.getMainLooper()).idle();
        byte[] frame = watch.written.get(before);
        // phoneOn is NotifySource 9; the caller's number is the text
        assertEquals(9, frame[2]);
        assertEquals("0912345678", text(frame));
    }

    @Test
    public void aLinkTheAppResetIsConnectedAgainAtTheListenersNextPoll() {
        WatchXPro watch = new WatchXPro(MAC);
        connectedListener(watch);
        // My Activities found the saved watch changed: the link is dropped and marked for connecting
        NotificationListenerForRUN.resetXProConnection();
        NotificationListenerForRUN.setXProConnectionState(false);
        // After the reset the controller reports no link, so the later connected state can only
        // come from the listener reconnecting.
        assertFalse(BleController.instance.isConnected());

        // Forty seconds of looper time lets the listener's periodic check run and connect the
        // watch again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(40));
        assertTrue(BleController.instance.isConnected());
        // Two connections: the one made in connectedListener and the one after the reset.
        assertEquals(2, watch.connections);
    }
}
