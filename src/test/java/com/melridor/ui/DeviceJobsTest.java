/*
 * Drives the app's Device tab end to end under Robolectric: pairing a watch by PIN, opening each
 * action of a stored CareX band, editing alarms, choosing forwarded notifications, changing device
 * settings and updating firmware. Each test stores a device record, opens MainActivity on the
 * Device tab and taps into a screen, then reads the frames the simulated band received or the
 * database record. startCloud points the app at a fresh CloudServer, signs in and binds the real
 * SyncService. stopCloud closes the cloud, the listener service, any sync, the loading dialog and
 * the shared CareXProfiles singleton so tests don't leak into each other. Helpers build each
 * screen by hand from the intent the app started, since Robolectric records started activities
 * without launching them.
 */
package com.melridor.ui;

import static com.melridor.ui.MainFlowTest.EMAIL;
import static com.melridor.ui.MainFlowTest.PASSWORD;
import static com.melridor.ui.MainFlowTest.await;
import static com.melridor.ui.MainFlowTest.awaitStarted;
import static com.melridor.ui.MainFlowTest.openMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.view.View;
import android.widget.TextView;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.host.CareXBand;
import com.melridor.host.CloudServer;
import com.melridor.host.FitPlusWatch;
import com.melridor.host.Start;
import com.melridor.run.general.R;
import com.melridor.service.DeviceTestHost;
import com.melridor.service.SyncService;
import com.melridor.ui.activity.AddClockActivity;
import com.melridor.ui.activity.AddDeviceForGoRUNActivity;
import com.melridor.ui.activity.BandHelpActivity;
import com.melridor.ui.activity.ClockActivity;
import com.melridor.ui.activity.DeviceSetActivity;
import com.melridor.ui.activity.NotificationSetActivity;
import com.melridor.ui.activity.WeChatImgActivity;
import com.melridor.ui.activity.ConnectionDeviceEnterPairingCodeActivity;
import com.melridor.ui.activity.FeaturesActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.util.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;

/** The main flow's device jobs, each from MainActivity's Device tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    static final String WATCH_MAC = "C0:11:22:33:48:21";
    static final String WATCH_PIN = "246810";

    /**
     * A fresh server for each test, started in startCloud and stopped in stopCloud.
     */
    CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start();
        // Done before any screen opens so the app's requests go to this server.
        Start.pointAt(cloud);
        cloud.addAccount(EMAIL, PASSWORD);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // a fresh process: no listener service context left from an earlier test
        com.melridor.contract.DeviceContract.appContext = null;
        // signed in (the settings sync needs the account's gid)
        RuntimeEnvironment.getApplication().getSharedPreferences("CurrentAccount", 0).edit().putString("gid", "7").apply();
        // as on Android, unbinding doesn't call the connection back, and the sync service binds
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Binding SyncService returns a real instance set up here, so a sync started from the
        // Device tab runs inside the test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SyncService.class),
                Robolectric.setupService(SyncService.class).onBind(new Intent()));
    }

    /**
     * Set only by the action-grid test and null elsewhere, which is why stopCloud checks it.
     */
    org.robolectric.android.controller.ServiceController<com.melridor.service.MelriDorNotificationListenerService> listener;

    @After
    public void stopCloud() {
        cloud.stop();
        // the app's process ends with the test: its listener service and its progress dialog go with it
        if (listener != null) {
            listener.destroy();
        }
        if (MelridorUtils.getSyncService(null) != null) {
            MelridorUtils.getSyncService(null).stopSync();
        }
        com.melridor.ui.util.Loading.hide();
        shadowOf(Looper.getMainLooper()).idle();
        // the band's connection is an app-wide singleton: leave it closed for the next test
        CareXProfiles.profile.disconnectDevice2();
        CareXProfiles.profile.uninit();
        CareXProfiles.profile.setAppContext(null);
        CareXProfiles.profile.setServiceContext(null);
    }

    static final String BAND_MAC = "C0:11:22:33:44:5A";

    /**
     * A plain CareX band at BAND_MAC reporting 2.03.01, matching the record storeCareX("2.03.01")
     * writes.
     */
    static CareXBand careX() {
        CareXBand band = new CareXBand(BAND_MAC);
        band.firmwareVersion = "2.03.01";
        return band;
    }

    /**
     * The heart-rate model reporting 2.04.01, used with storeBand("MelriDor_CAREXPlusHR",
     * "2.04.01").
     */
    static CareXBand careXHr() {
        CareXBand band = new CareXBand(BAND_MAC, CareXBand.Model.CARE_X_HR);
        band.firmwareVersion = "2.04.01";
        return band;
    }

    /** The settings frames (0x11) of one kind (byte 2) the band was sent, in the order sent. */
    static List<byte[]> sent(CareXBand band, int kind) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] frame : band.written) {
            // The length check comes first so reading frame[2] can't run past a short frame.
            if (frame.length > 2 && frame[0] == 0x11 && frame[2] == kind) {
                found.add(frame);
            }
        }
        return found;
    }

    static void storeCareX(String firmware) {
        storeBand("MelriDor_CAREX", firmware);
    }

    /** A band as its pairing stores it: pairing code and time, serial number and firmware version. */
    static void storeBand(String productLine, String firmware) {
        // The details JSON holds pairCode 1234 and pairTime 100, the stored pairing the sync uses
        // to reach the band.
        DeviceTestHost.storeDevice(RuntimeEnvironment.getApplication(), productLine, BAND_MAC,
                "{\"detailsVersion\":\"v20160527\",\"pairCode\":\"1234\",\"pairTime\":\"100\","
                + "\"serialNumber\":\"SN-X\",\"firmwareVersion\":\"" + firmware + "\"}");
    }

    /** The action grid of the first device on the Device tab. */
    static GridView actions(MainActivity main) {
        ListView list = (ListView) main.deviceFragment.getView().findViewById(R.id.listview);
        // Builds a fresh row from the adapter with no view to reuse; its grid holds the same
        // actions as the one on screen.
        return (GridView) list.getAdapter().getView(0, null, list).findViewById(R.id.grid_view);
    }

    /** Taps the grid's action {@code index} and returns the screen it opens. */
    static Intent tap(GridView grid, int index) {
        // Drains activities already started so the one returned belongs to this tap; the method
        // returns null if the tap starts none.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started before the tap (e.g. the notification-access offer)
        }
        // Position and id are both the index, and no view is passed.
        grid.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static MainActivity deviceTab() {
        MainActivity main = openMain();
        ((RadioButton) main.findViewById(R.id.rb_dev)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Test side: the phone's system bonding with a watch that shows {@code pin}: the PIN the app hands the system
     * decides whether the bond is made, and the system announces the new bond state.
     */
    static void systemBond(BluetoothDevice device, String pin) {
        // Compares the bytes of the PIN the watch shows with the PIN the app set on the device
        // through the system.
        boolean match = Arrays.equals(pin.getBytes(), shadowOf(device).getPin());
        // A match bonds and lists the device as bonded; a mismatch leaves no bond and an empty
        // bonded set.
        shadowOf(device).setBondState(match ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                match ? Collections.singleton(device) : Collections.<BluetoothDevice>emptySet());
        // The bond-state extra is read after setBondState, so the broadcast the app receives
        // matches the shadow's state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    AddDeviceForGoRUNActivity scan;

    /** From the Device tab's add button to the PIN screen of the advertising watch. */
    ConnectionDeviceEnterPairingCodeActivity scanAndPick(MainActivity main, FitPlusWatch watch) throws Exception {
        main.deviceFragment.getView().findViewById(R.id.add_device).performClick();
        // Opens the add screen from the intent MainActivity started, then requires exactly one
        // scan result, the watch, before tapping it.
        Intent add = awaitStarted(AddDeviceForGoRUNActivity.class);
        // Kept in the scan field so the test can later hand the PIN screen's result back to this
        // screen.
        scan = Robolectric.buildActivity(AddDeviceForGoRUNActivity.class, add).setup().get();
        watch.advertise();
        ListView found = (ListView) scan.findViewById(R.id.lv_scan_device);
        assertEquals(1, found.getAdapter().getCount());
        shadowOf(found).performItemClick(0);
        Intent pairing = awaitStarted(ConnectionDeviceEnterPairingCodeActivity.class);
        return Robolectric.buildActivity(ConnectionDeviceEnterPairingCodeActivity.class, pairing).setup().get();
    }

    @Test
    public void scanAndPairAWatchWithItsPinThenFindItListed() throws Exception {
        MainActivity main = deviceTab();
        FitPlusWatch watch = FitPlusWatch.watch820iNotify(WATCH_MAC);

        ConnectionDeviceEnterPairingCodeActivity pin = scanAndPick(main, watch);
        ((EditText) pin.findViewById(R.id.edit_code)).setText(WATCH_PIN);
        systemBond(watch.device, WATCH_PIN);

        // Only a bond made with the right PIN leads to the features screen, where this watch model
        // appears as "w820i".
        Intent features = awaitStarted(FeaturesActivity.class);
        assertEquals("w820i", features.getStringExtra("deviceId"));
        FeaturesActivity intro = Robolectric.buildActivity(FeaturesActivity.class, features).setup().get();
        intro.findViewById(R.id.ok).performClick();
        assertTrue(intro.isFinishing());

        // The watch is stored under the key GW002, with notification support set in its details.
        DeviceRecord stored = MelridorUtils.getDatabase(main).getDeviceInfo("GW002");
        assertEquals(WATCH_MAC, stored.getMacAddress());
        assertTrue(new JSONObject(stored.getDetails()).getBoolean("supportNotification"));
        // each screen hands the OK back: features to the PIN screen, to the add screen, to the Device tab
        shadowOf(pin).receiveResult(features, shadowOf(intro).getResultCode(), null);
        shadowOf(scan).receiveResult(pin.getIntent(), shadowOf(pin).getResultCode(), null);
        shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.String_Add_Device_Success), ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) main.deviceFragment.getView().findViewById(R.id.listview);
        // One row: the newly paired watch.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aWrongPinShowsTheCodesMessage() throws Exception {
        MainActivity main = deviceTab();
        FitPlusWatch watch = FitPlusWatch.watch820iNotify(WATCH_MAC);

        ConnectionDeviceEnterPairingCodeActivity pin = scanAndPick(main, watch);
        ((EditText) pin.findViewById(R.id.edit_code)).setText("135790");
        systemBond(watch.device, WATCH_PIN);

        await(pin::isFinishing);
        // The toast is AppUtils' message for code 28, the same code DfuController reports when its
        // scan finds nothing; no record may be stored.
        assertEquals(AppUtils.getErrorMessage(28, "DEVICE NOT FOUND"), ShadowToast.getTextOfLatestToast());
        assertNull(MelridorUtils.getDatabase(main).getDeviceInfo("GW002"));
    }

    @Test
    public void theActionGridOpensEachActionOfTheDevice() throws Exception {
        storeCareX("2.03.01");
        CareXBand band = new CareXBand(BAND_MAC);
        MainActivity main = deviceTab();
        GridView grid = actions(main);
        // Seven actions: index 0 syncs, indices 1 to 5 open the screens listed below, and index 6
        // finds the band.
        assertEquals(7, grid.getAdapter().getCount());

        Class<?>[] screens = {ClockActivity.class, NotificationSetActivity.class, DeviceSetActivity.class,
                BandHelpActivity.class, WeChatImgActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Intent opened = tap(grid, i + 1);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Every screen receives the product line in the DeviceName extra.
            assertEquals("MelriDor_CAREX", opened.getStringExtra("DeviceName"));
        }

        // sync: the sync service reaches the band with its stored pairing and runs to its end
        tap(grid, 0);
        // The sync is done once the band has been connected at least once and the sync service no
        // longer reports syncing.
        await(() -> band.connections > 0 && !MelridorUtils.getSyncService(main).isSyncing());
        // The first frame the band receives must equal these bytes exactly.
        assertArrayEquals(new byte[] {1, 1, 100, 0, 0, 0, 1, 2, 3, 4}, band.written.get(0));

        // find: the band, held connected by the notification listener, vibrates for the stored 3 seconds
        listener = Robolectric.buildService(com.melridor.service.MelriDorNotificationListenerService.class).create();
        // Seventy simulated seconds give the listener's connection time to come up, as in
        // DfuControllerTest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertTrue(CareXProfiles.profile.isConnected());
        // Cleared so that index 0 below holds the find command, not a sync frame.
        band.written.clear();
        tap(grid, 6);
        assertEquals(0x38, band.written.get(0)[0]);
        assertEquals(3, band.written.get(0)[3]);
    }

    @Test
    public void alarmsAreAddedEditedSwitchedOffDeletedAndSentToTheBand() throws Exception {
        storeCareX("2.03.01");
        CareXBand band = careX();
        MainActivity main = deviceTab();
        // Index 1 opens ClockActivity; the newly stored band has no alarms yet.
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class, tap(actions(main), 1)).setup().get();
        ListView alarms = (ListView) clock.findViewById(R.id.listview);
        assertEquals(0, alarms.getAdapter().getCount());

        // add one at 06:30
        clock.findViewById(R.id.right).findViewWithTag("add").performClick();
        // The add button starts AddClockActivity; the test builds it from that intent and hands
        // its result back with receiveResult.
        Intent addStarted = shadowOf(clock).getNextStartedActivity();
        AddClockActivity add = Robolectric.buildActivity(AddClockActivity.class, addStarted).setup().get();
        android.widget.TimePicker time = (android.widget.TimePicker) add.findViewById(R.id.timepicker);
        time.setCurrentHour(6);
        time.setCurrentMinute(30);
        add.findViewById(R.id.ok).performClick();
        // receiveResult delivers the editor's result to ClockActivity, and only then is the new
        // alarm counted in the list.
        shadowOf(clock).receiveResult(addStarted, shadowOf(add).getResultCode(), null);
        assertEquals(1, alarms.getAdapter().getCount());

        // edit it to 07:15
        shadowOf(alarms).performItemClick(0);
        Intent editStarted = shadowOf(clock).getNextStartedActivity();
        AddClockActivity edit = Robolectric.buildActivity(AddClockActivity.class, editStarted).setup().get();
        time = (android.widget.TimePicker) edit.findViewById(R.id.timepicker);
        time.setCurrentHour(7);
        time.setCurrentMinute(15);
        edit.findViewById(R.id.ok).performClick();
        shadowOf(clock).receiveResult(editStarted, shadowOf(edit).getResultCode(), null);
        View row = alarms.getAdapter().getView(0, null, alarms);
        assertEquals("07:15", ((TextView) row.findViewById(R.id.time)).getText().toString());

        // switch it off, then add a second one and delete it
        ((CheckBox) row.findViewById(R.id.checkbox)).performClick();
        clock.findViewById(R.id.right).findViewWithTag("add").performClick();
        Intent secondStarted = shadowOf(clock).getNextStartedActivity();
        AddClockActivity second = Robolectric.buildActivity(AddClockActivity.class, secondStarted).setup().get();
        // Saved with the picker's default time; only the count matters here.
        second.findViewById(R.id.ok).performClick();
        shadowOf(clock).receiveResult(secondStarted, shadowOf(second).getResultCode(), null);
        assertEquals(2, alarms.getAdapter().getCount());
        android.view.ViewGroup secondRow = (android.view.ViewGroup) alarms.getAdapter().getView(1, null, alarms);
        ((android.view.ViewGroup) secondRow.getChildAt(1)).getChildAt(0).performClick();   // its swipe menu's delete
        assertEquals(1, alarms.getAdapter().getCount());

        // leaving sends the alarms to the band: the first one off at 07:15, the second one inactive and off
        clock.onBackPressed();
        // Leaving the screen is what sends the alarms, so the frames are read only once it is
        // finishing.
        await(clock::isFinishing);
        List<byte[]> sent = sent(band, 13);
        // At least two kind-13 frames in send order, the first for the kept alarm.
        assertTrue(sent.size() >= 2);
        assertEquals(0, sent.get(0)[3]);
        assertEquals(0, sent.get(0)[4] & 0x80);
        // Bytes 5 to 8 hold the time as little-endian seconds after midnight: 07:15 is (7 × 60 +
        // 15) × 60 = 26100.
        assertEquals((7 * 60 + 15) * 60, java.nio.ByteBuffer.wrap(sent.get(0), 5, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(0, sent.get(1)[4] & 0x80);
    }

    @Test
    public void pickingWhichAppsNotificationsAreForwarded() throws Exception {
        storeCareX("2.03.01");
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The secure setting Android uses to list enabled notification listeners names the app's
        // own listener service.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.melridor.service.MelriDorNotificationListenerService");
        android.content.pm.PackageInfo chat = new android.content.pm.PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new android.content.pm.ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        // An installed app with a launcher entry, so it can appear as a row the user picks.
        shadowOf(app.getPackageManager()).installPackage(chat);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(chat.packageName);
        android.content.pm.ResolveInfo entry = new android.content.pm.ResolveInfo();
        entry.activityInfo = new android.content.pm.ActivityInfo();
        entry.activityInfo.packageName = chat.packageName;
        entry.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, entry);

        MainActivity main = deviceTab();
        NotificationSetActivity set = Robolectric.buildActivity(NotificationSetActivity.class, tap(actions(main), 2)).setup().get();
        ListView apps = (ListView) set.findViewById(R.id.listview);
        await(() -> apps.getAdapter().getCount() >= 4);   // access, phone, SMS and the apps
        // Checks every row's PackageInfo for the chat package; if several match, the last one
        // wins.
        int chatRow = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (((android.content.pm.PackageInfo) apps.getAdapter().getItem(i)).packageName.equals("com.example.chat")) {
                chatRow = i;
            }
        }
        apps.performItemClick(apps.getAdapter().getView(chatRow, null, apps), chatRow, chatRow);
        // Choices are stored in this preferences file, keyed by package name.
        android.content.SharedPreferences forwarded = app.getSharedPreferences("NotificationForMelriDorCareX", 0);
        assertTrue(forwarded.getBoolean("com.example.chat", false));
        // SMS starts on; a tap turns it off
        apps.performItemClick(apps.getAdapter().getView(2, null, apps), 2, 2);
        // The default here is true, so the assertion passes only when false was actually stored.
        assertEquals(false, forwarded.getBoolean("Notification_SMS", true));
    }

    /** Clicks the settings row label showing the string {@code text}. */
    static void clickLabel(Activity screen, int text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Searches the whole window for views showing the resource text and clicks the first one
        // that has a click listener, so a clickable label wins over plain text with the same
        // words.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View label : found) {
            if (label.hasOnClickListeners()) {
                label.performClick();
                return;
            }
        }
        // No clickable view with that text fails the test.
        throw new AssertionError("no link " + screen.getString(text));
    }

    /**
     * Depth-first search of the view tree; returns the first LoopView found, or null.
     */
    static com.melridor.ui.view.LoopView findLoop(View view) {
        if (view instanceof com.melridor.ui.view.LoopView) {
            return (com.melridor.ui.view.LoopView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                com.melridor.ui.view.LoopView found = findLoop(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drags the wheel up by {@code items} rows and lets it snap. */
    static void drag(com.melridor.ui.view.LoopView wheel, int items) throws InterruptedException {
        wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // One row's height, taking the measured wheel as seven rows tall.
        float pitch = wheel.getMeasuredHeight() / 7f;
        long t = android.os.SystemClock.uptimeMillis();
        // Down at y 500, then ten moves 400 ms apart, each covering a tenth of the distance, then
        // up at the end point; e.g. a 700-pixel wheel with items 2 gives a pitch of 100 and ends
        // at y 300.
        wheel.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 500, 0));
        for (int i = 1; i <= 10; i++) {
            wheel.onTouchEvent(android.view.MotionEvent.obtain(t, t + 400 * i, android.view.MotionEvent.ACTION_MOVE, 10, 500 - pitch * items * i / 10, 0));
        }
        wheel.onTouchEvent(android.view.MotionEvent.obtain(t, t + 4400, android.view.MotionEvent.ACTION_UP, 10, 500 - pitch * items, 0));
        // Twenty rounds of a 30 ms sleep followed by a looper drain let the wheel snap before the
        // caller reads the value.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deviceSettingsAreChangedAndSentToTheBand() throws Exception {
        storeBand("MelriDor_CAREXPlusHR", "2.04.01");
        CareXBand band = careXHr();
        MainActivity main = deviceTab();
        DeviceSetActivity set = Robolectric.buildActivity(DeviceSetActivity.class, tap(actions(main), 3)).setup().get();

        // idle alert every 45 minutes, from 09:00 to 18:00, on its own screen
        ((CheckBox) set.findViewById(R.id.checkbox_idle_alert)).setChecked(true);
        // Clicks the label rather than the checkbox, which opens the idle alert's own screen.
        clickLabel(set, R.string.String_Idle_Alert);
        Intent idle = shadowOf(set).getNextStartedActivity();
        com.melridor.ui.activity.SetIdleAlertActivity idleScreen =
                Robolectric.buildActivity(com.melridor.ui.activity.SetIdleAlertActivity.class, idle).setup().get();
        ((EditText) idleScreen.findViewById(R.id.value1)).setText("45");
        ((EditText) idleScreen.findViewById(R.id.value2)).setText("09:00");
        ((EditText) idleScreen.findViewById(R.id.value3)).setText("18:00");
        idleScreen.findViewById(R.id.btn_save).performClick();
        // Hands the screen's result intent, carrying the entered values, back to
        // DeviceSetActivity.
        shadowOf(set).receiveResult(idle, shadowOf(idleScreen).getResultCode(), shadowOf(idleScreen).getResultIntent());
        ((CheckBox) set.findViewById(R.id.checkbox_do_not_disturb)).setChecked(true);
        ((CheckBox) set.findViewById(R.id.checkbox_measure_hr)).setChecked(true);
        ((CheckBox) set.findViewById(R.id.checkbox_hr_warning)).setChecked(true);
        ((RadioButton) set.findViewById(R.id.rd_12)).setChecked(true);

        // step goal two places up the picker: 10000 -> 12000
        set.findViewById(R.id.txt_step).performClick();
        // The step picker opens in a dialog, so its wheel is searched for among the dialog's
        // views.
        drag(findLoop(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()), 2);
        // Spaces are stripped from both sides so spacing in the unit string doesn't affect the
        // match.
        assertEquals(set.getString(R.string.String_Step_Target_Unit_Count, 12000).replace(" ", ""),
                ((TextView) set.findViewById(R.id.txt_step)).getText().toString().replace(" ", ""));

        // Finish, the title bar's right button
        ((android.view.ViewGroup) set.findViewById(R.id.right)).getChildAt(0).performClick();
        // Waits for the screen to finish before the band's settings are read.
        await(set::isFinishing);
        // band.settings is looked up by the setting number the test passes; the goal is a
        // little-endian int starting at byte 3.
        java.nio.ByteBuffer goal = java.nio.ByteBuffer.wrap(band.settings.get(3), 3, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals(12000, goal.getInt());
        assertEquals(0, band.settings.get(5)[3]);                      // 12-hour clock
        byte[] idleAlert = band.settings.get(7);
        assertEquals(1, idleAlert[3]);
        // Bytes 11 to 16 hold three little-endian shorts: start 09:00 as 9 × 60 = 540 minutes, end
        // 18:00 as 1080, then the 45-minute interval, an order that differs from the screen's
        // fields.
        java.nio.ByteBuffer idleValues = java.nio.ByteBuffer.wrap(idleAlert, 11, 6).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals(540, idleValues.getShort());
        assertEquals(1080, idleValues.getShort());
        assertEquals(45, idleValues.getShort());
        assertEquals(0x80, band.settings.get(14)[3] & 0x80);           // heart-rate measuring on
        assertEquals(1, band.settings.get(0x12)[3]);                   // heart-rate warning on
        assertEquals(0x80, band.settings.get(16)[3] & 0x80);           // do not disturb on
    }

    @Test
    public void firmwareIsUpdatedFromItsFileToTheNewVersionInTheRecord() throws Exception {
        storeCareX("2.02.01");
        CareXBand band = new CareXBand(BAND_MAC);
        band.firmwareVersion = "2.02.01";
        MainActivity main = deviceTab();
        ListView list = (ListView) main.deviceFragment.getView().findViewById(R.id.listview);
        // The update button of the device's row, taken from a freshly built row view.
        View update = list.getAdapter().getView(0, null, list).findViewById(R.id.update);
        await(() -> update.getVisibility() == View.VISIBLE);   // the bundled 2.03.01 is newer
        update.performClick();
        Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The offer screen receives the current version as Number and the newer one as NewNumber.
        assertEquals("2.02.01", offer.getStringExtra("Number"));
        assertEquals("2.03.01", offer.getStringExtra("NewNumber"));

        com.melridor.ui.activity.FirmwareUpdateActivity screen =
                Robolectric.buildActivity(com.melridor.ui.activity.FirmwareUpdateActivity.class, offer).setup().get();
        // the phone's storage has room for the image (Robolectric reports none by default)
        org.robolectric.shadows.ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 8192, 8192, 8192);
        screen.findViewById(R.id.btn_begin).performClick();
        // Three simulated seconds let the screen prepare the image and start the update service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the update service the screen starts, run as Android would run it
        Intent dfu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A band with a stored version is handed to the v20160706 service, as in
        // DfuControllerTest.
        assertEquals(com.melridor.service.dfu.v20160706.DfuService.class.getName(), dfu.getComponent().getClassName());
        // Robolectric only records the start, so the test runs the service itself with flags 0 and
        // start id 1.
        Robolectric.buildService(com.melridor.service.dfu.v20160706.DfuService.class, dfu).create().startCommand(0, 1);
        // The update counts as complete once the stored record shows the new version.
        await(() -> storedFirmware().equals("2.03.01"));

        boolean imageSent = false;
        for (byte[] frame : band.written) {
            // ORs the check over every written frame, so one matching frame anywhere is enough.
            imageSent |= frame.length > 4 && frame[0] == 0x34 && frame[2] == 0x06 && frame[4] == '1';
        }
        assertTrue(imageSent);
    }

    static String storedFirmware() {
        try {
            // optString returns a non-matching value when firmwareVersion is absent, so the await
            // above keeps polling instead of throwing.
            return new JSONObject(MelridorUtils.getDatabase(RuntimeEnvironment.getApplication())
                    .getDeviceInfo("MelriDor_CAREX").getDetails()).optString("firmwareVersion");
        } catch (org.json.JSONException e) {
            // Malformed details JSON fails the test, with the parse error as the cause.
            throw new AssertionError(e);
        }
    }
}
