/*
 * Robolectric tests that drive the three watch detail screens against a local cloud server and
 * simulated watches. Each test first stores a paired device record, then binds that model's sync
 * service to the application so the screen's binding reaches it. It then asserts on the screen's
 * text views, the alert dialogs, the server's data and the local device store. setUp signs in
 * through the splash flow so that AppConfig's user id and token and the repository's store are
 * ready before any screen is built. tearDown clears the static per-model device configs so one
 * test's watch state does not reach the next.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.health.DeviceRecord;
import com.melridor.health.StepRecord2;
import com.melridor.host.CloudServer;
import com.melridor.host.GoWatch;
import com.melridor.host.Start;
import com.melridor.host.Watch110i;
import com.melridor.host.WatchXPro;
import com.melridor.run.general.R;
import com.melridor.run.general.ble.BleConnection;
import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.ble.RunSyncServiceFor110i;
import com.melridor.run.general.ble.RunSyncServiceFor820i;
import com.melridor.run.general.ble.RunSyncServiceForX_Pro;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The watch detail screens: sync from the screen, last sync and firmware shown, and removal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionAccountManager.class)
public class WatchDetailTest {
    /**
     * MAC addresses of the simulated watches, one per model; each test pairs, connects and binds
     * with the one for its model.
     */
    private static final String XPRO = "C0:11:22:33:77:02";
    private static final String W110I = "C0:11:22:33:11:12";
    private static final String W820I = "C0:11:22:33:82:22";
    /**
     * A fresh server per test, started in setUp and stopped in tearDown, so the activities and
     * steps counted on it come only from the current test.
     */
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the account is added, the service pack is installed with
        // its URL and the sign-in runs against it.
        server = CloudServer.start();
        Start.pointAt(server);
        server.addAccount("runner@example.com", "secret-pass");
        app = RuntimeEnvironment.getApplication();
        ServicePack.install(app, server.httpUrl());
        // The shadow adapter reports Bluetooth as on; the BLE connect calls in the X-PRO and 110i
        // tests run against this adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AlarmScheduler.setAppContext(app);
        // Both static fields are cleared so a store or profile left by an earlier test does not
        // carry over; startSignedIn then sets UnitSettings from the store the sign-in produced.
        ActivityRepository.DeviceStore = null;
        ActivityRepository.UnitSettings = null;
        WatchFlow.startSignedIn(app, "runner@example.com", "secret-pass");
    }

    @After
    public void tearDown() {
        // The three device configs are static singletons, so each is uninitialized and loses its
        // application context here; otherwise the next test would start with this one's state.
        WatchXProDeviceConfig.info.uninit();
        WatchXProDeviceConfig.info.setAppContext(null);
        Watch110iDeviceConfig.info.uninit();
        Watch110iDeviceConfig.info.setAppContext(null);
        Watch820iDeviceConfig.info.uninit();
        Watch820iDeviceConfig.info.setAppContext(null);
        server.stop();
    }

    /**
     * Saves a record under its MAC with the given model and details JSON, and returns it so a test
     * can compare its last sync time; the details carry what a screen shows as firmware version,
     * e.g. "{\"firmwareVersion\":\"1.10.4\"}" shows 1.10.4 on the 110i screen.
     */
    private DeviceRecord pair(String model, String mac, String details) {
        DeviceRecord record = new DeviceRecord();
        record.setProductLine(model);
        record.setMacAddress(mac);
        record.setDetails(details);
        ActivityRepository.DeviceStore.saveDeviceInfo(record, mac);
        return record;
    }

    /**
     * Linear scan of every stored record; true as soon as one record's getModel equals the name
     * given to pair, false for an empty store, so removal is checked by its absence.
     */
    private boolean paired(String model) {
        for (DeviceRecord record : ActivityRepository.DeviceStore.getDeviceInfos()) {
            if (record.getModel().equals(model)) return true;
        }
        return false;
    }

    /**
     * Reads the server's step data over its HTTP API, as the app's signed-in user, for a range
     * wide enough to hold any timestamp the tests use. It returns the deviceData array of the
     * first returndata entry.
     */
    private JSONArray serverSteps() throws Exception {
        String range = URLEncoder.encode("2000-01-01 00:00:00", "UTF-8") + "/" + URLEncoder.encode("2100-01-01 00:00:00", "UTF-8");
        // userId and token come from AppConfig as set by the sign-in; the token is sent as the
        // Cookie header, so this only works after setUp.
        HttpURLConnection c = (HttpURLConnection) new URL(server.httpUrl() + "/v20160311/fit/" + AppConfig.userId + "/stepsData/" + range).openConnection();
        c.setRequestProperty("Cookie", AppConfig.token);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("returndata").getJSONObject(0).getJSONArray("deviceData");
        }
    }

    /**
     * Casts the view to TextView, so the id must name a text view in the activity's layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Full X-PRO round trip. The test pairs the watch, sets a goal of 12000, loads two runs and
     * one steps record on the watch, connects and binds the service, then syncs from the screen
     * and finally removes the watch.
     */
    @Test
    public void xProSyncFromTheScreenShowsTheNewSyncAndVersionAndRemovingItDropsIt() throws Exception {
        pair("GoWatchXPRO", XPRO, "{}");
        StepRecord2 goal = new StepRecord2();
        goal.setStepGoal(12000);
        ActivityRepository.DeviceStore.saveStepGoal(goal);
        WatchXPro watch = new WatchXPro(XPRO);
        // Two runs on the watch; after the sync both must be on the server and in the store, which
        // is what the counts of 2 below check.
        watch.runs.add(WatchSyncTest.run(1700000000, 1, 1800, 5000f, 4));
        watch.runs.add(WatchSyncTest.run(1700100000, 4, 600, 1500f, 2));
        // The first value, 4200, is what the server later reports as the steps of the first
        // interval, and the steps list must be empty on the watch after the sync.
        watch.steps.add(new GoWatch.Steps(4200, 3100, 150, 1700050000));
        BleController.instance.init(app);
        BleController.instance.initialize();
        BleController.instance.setMacAddress(XPRO);
        BleController.instance.connect(false, false);
        // Idling runs the connect's posted main-thread work before the service and screen are
        // built.
        shadowOf(Looper.getMainLooper()).idle();
        RunSyncServiceForX_Pro service = Robolectric.buildService(RunSyncServiceForX_Pro.class).create().get();
        // The shadow application hands this binder to whoever binds to the X-PRO service, so the
        // screen talks to the service instance created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunSyncServiceForX_Pro.class),
                service.onBind(new Intent()));

        DeviceX_ProDetailActivity screen = Robolectric.buildActivity(DeviceX_ProDetailActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Before any sync, no firmware version is known, and the screen shows "--".
        assertEquals("--", text(screen, R.id.tv_devicex_prodetail_firmwareversion));
        // The sync does not start directly: the introduction screen opens first, and only its
        // RESULT_OK, delivered by receiveResult, lets the sync go ahead.
        screen.onSyncClicked(null);
        Intent intro = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceSyncIntroductionActivity.class.getName(), intro.getComponent().getClassName());
        shadowOf(screen).receiveResult(intro, Activity.RESULT_OK, null);
        // The sync runs off the main thread, so the test polls in real time until the latest
        // dialog carries the success message.
        WatchFlow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.STRING_M3_5_SYNC_SUCCEDDFULLY_STEPS_DATA).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // After the sync, the screen shows the version read from the simulated watch and today's
        // date as the last sync.
        assertEquals("2.0.7", text(screen, R.id.tv_devicex_prodetail_firmwareversion));
        assertEquals(ActivityRepository.formatDate(new Date()), text(screen, R.id.tv_devicex_prodetail_lastsynctime));
        // the runs and the day's steps reach the server and, from it, the store; the watch lets them go and keeps the goal
        assertTrue(watch.unsynced().isEmpty());
        assertTrue(watch.steps.isEmpty());
        assertEquals(12000, watch.stepGoal);
        assertEquals(2, WatchSyncTest.serverActivities(server).length());
        assertEquals(2, ActivityRepository.DeviceStore.getActivities().size());
        JSONObject watchSteps = serverSteps().getJSONObject(0);
        assertEquals("GoWatchXPRO", watchSteps.getString("deviceType"));
        assertEquals(4200, watchSteps.getJSONArray("intervalData").getJSONObject(0).getJSONObject("data").getInt("steps"));

        // Removal asks for confirmation first; the positive button deletes the record, and after
        // idling the screen is finishing.
        screen.onRemoveXPROClicked(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paired("GoWatchXPRO"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void the110iScreenShowsItsStoredSyncAndVersionSyncsOnceAndRemovingItDropsIt() throws Exception {
        DeviceRecord record = pair("GoWatch110i", W110I, "{\"firmwareVersion\":\"1.10.4\"}");
        Watch110i watch = new Watch110i(W110I);
        watch.runs.add(WatchSyncTest.run(1700200000, 1, 2400, 6000f, 3));
        BleConnection.instance.init(app);
        BleConnection.instance.initialize();
        BleConnection.instance.setMacAddress(W110I);
        BleConnection.instance.connect(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        RunSyncServiceFor110i service = Robolectric.buildService(RunSyncServiceFor110i.class).create().get();
        // Unlike the X-PRO service, this binding passes the watch's MAC in the MacAddress extra.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunSyncServiceFor110i.class),
                service.onBind(new Intent().putExtra("MacAddress", W110I)));

        Device110iDetailActivity screen = Robolectric.buildActivity(Device110iDetailActivity.class).setup().get();
        // The version comes from the details JSON given to pair, read right after setup without
        // idling.
        assertEquals("1.10.4", text(screen, R.id.tv_device110idetail_firmwareversion));
        assertEquals(ActivityRepository.formatDate(record.getLastSyncTime()), text(screen, R.id.tv_device110idetail_lastsynctime));
        assertEquals("runner@example.com", text(screen, R.id.tv_device110idetail_username));

        shadowOf(Looper.getMainLooper()).idle();
        screen.onSyncClicked(null);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        String synced = app.getString(R.string.STRING_M3_5_SYNC_SUCCEDDFULLY_STEPS_DATA);
        WatchFlow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && synced.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // the result comes once, after the upload, and the watch is free again
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && synced.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
        // The one run on the watch becomes one activity on the server.
        assertEquals(1, WatchSyncTest.serverActivities(server).length());
        // The connection must not stay marked busy once the sync has ended.
        assertFalse(BleConnection.instance.isBusy());

        screen.onRemove110iClicked(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paired("GoWatch110i"));
        // the result dialog's OK closes the screen
        String result = String.format(app.getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), 0);
        // Every shown dialog is scanned, not just the latest, because the removal's confirmation
        // was shown after the sync's result dialog.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && result.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void the820iScreenShowsItsStoredSyncAndVersionAndRemovingItDropsIt() throws Exception {
        // The details JSON also holds pair code and pair time; only its firmwareVersion is
        // asserted on.
        DeviceRecord record = pair("GoWatch820i", W820I, "{\"pairCode\":\"2468\",\"pairTime\":\"1700000000\",\"firmwareVersion\":\"8.20.3\"}");
        // The service is bound the same way as in the sync tests, though this test never syncs.
        RunSyncServiceFor820i service = Robolectric.buildService(RunSyncServiceFor820i.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunSyncServiceFor820i.class),
                service.onBind(new Intent().putExtra("MacAddress", W820I)));

        Device820iDetailActivity screen = Robolectric.buildActivity(Device820iDetailActivity.class).setup().get();
        assertEquals("8.20.3", text(screen, R.id.tv_device820idetail_firmwareversion));
        assertEquals(ActivityRepository.formatDate(record.getLastSyncTime()), text(screen, R.id.tv_device820idetail_lastsynctime));

        screen.onRemove820iClicked(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paired("GoWatch820i"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theXProGoalIsNoLongerResentOnceItsScreenIsClosed() {
        org.robolectric.android.controller.ActivityController<DeviceX_ProDetailActivity> controller =
                Robolectric.buildActivity(DeviceX_ProDetailActivity.class).setup();
        DeviceX_ProDetailActivity screen = controller.get();
        screen.sendStepGoal();
        controller.pause().stop().destroy();
        assertFalse(screen.delayHandler.hasCallbacks(screen.stepSendTask));
    }
}
