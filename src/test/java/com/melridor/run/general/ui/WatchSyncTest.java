/*
 * Runs each watch model's sync service end to end under Robolectric against a locally started
 * cloud server and simulated watches, then checks what reached the watch, the server and the local
 * device store. Before each test, setUp starts the server, registers an account, installs the
 * service pack against its URL, marks Bluetooth enabled, nulls the repository's static stores and
 * signs in; tearDown releases the three shared connection configs and stops the server. A test
 * pairs a device record into the store, gives a watch runs built by run(), binds the service and
 * waits with WatchFlow.until for a completion signal. Progress step names collect in steps through
 * logger(), and ended() reads that list to decide when a sync is over. Server state is read back
 * through serverActivities and get, which reuse the signed-in token.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.health.DeviceRecord;
import com.melridor.host.CloudServer;
import com.melridor.host.GoWatch;
import com.melridor.host.Start;
import com.melridor.host.Watch110i;
import com.melridor.host.Watch820i;
import com.melridor.host.WatchXPro;
import com.melridor.run.general.ble.BleConnection;
import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.ble.BleHelper;
import com.melridor.run.general.ble.BleSyncController;
import com.melridor.run.general.ble.BleSyncHelper;
import com.melridor.run.general.ble.RunSyncServiceFor110i;
import com.melridor.run.general.ble.RunSyncServiceFor820i;
import com.melridor.run.general.ble.SyncState;
import com.melridor.run.general.ble.RunSyncServiceForX_Pro;
import com.melridor.run.general.ble.SyncClient;
import com.melridor.run.general.ble.SyncLogger;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;
import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

/** The watch sync services over the watch stand-ins and the replacement cloud server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionAccountManager.class)
public class WatchSyncTest {
    /**
     * Bluetooth addresses of the three models; each test uses the same address for the paired
     * record, the watch object and the service's MacAddress extra.
     */
    private static final String XPRO = "C0:11:22:33:77:01";
    private static final String W110I = "C0:11:22:33:11:10";
    private static final String W820I = "C0:11:22:33:82:20";
    private CloudServer server;
    private Application app;
    /**
     * Step names from logger(), in arrival order; JUnit makes a new instance per test, so the list
     * starts empty each time.
     */
    private final List<String> steps = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server must be running first, since Start.pointAt and ServicePack.install both take
        // it or its URL.
        server = CloudServer.start();
        Start.pointAt(server);
        server.addAccount("runner@example.com", "secret-pass");
        app = RuntimeEnvironment.getApplication();
        ServicePack.install(app, server.httpUrl());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        com.melridor.bluetooth.controller.AlarmScheduler.setAppContext(app);
        // These statics outlive a test, so they are nulled before signing in; pair() and stored()
        // read DeviceStore afterwards and so rely on the sign-in to set it again.
        ActivityRepository.DeviceStore = null;
        ActivityRepository.UnitSettings = null;
        WatchFlow.startSignedIn(app, "runner@example.com", "secret-pass");
    }

    @After
    public void tearDown() {
        // The three config singletons are static, so each is uninitialised and loses its app
        // context, leaving no test bound to an earlier Application.
        for (com.melridor.bluetooth.ble.connection.base.BaseWriteConnection c : new com.melridor.bluetooth.ble.connection.base.BaseWriteConnection[] {
                WatchXProDeviceConfig.info, Watch110iDeviceConfig.info, Watch820iDeviceConfig.info}) {
            c.uninit();
            c.setAppContext(null);
        }
        server.stop();
    }

    /**
     * Builds a run with fixed calories, speed and heart rate, `points` track points and, unless
     * type is 4, two laps that halve duration and distance. Points step lat and lon by 0.001 and
     * time by 10 from start. Example: run(1700200000, 1, 2400, 6000f, 3) gives points at start,
     * start+10, start+20 and laps of 1200 each, at start and start+1200, with distance 3000 each;
     * an odd duration loses one unit to integer division.
     */
    static GoWatch.Run run(int start, int type, int duration, float distance, int points) {
        GoWatch.Run run = new GoWatch.Run(start, type, duration, distance);
        run.calories = 321;
        run.speed = 9.5f;
        run.heartRate = 140;
        for (int i = 0; i < points; i++) {
            run.points.add(new double[] {25.03 + i * 0.001, 121.56 + i * 0.001, start + i * 10, 9.5, 12});
        }
        if (type != 4) {
            run.laps.add(new GoWatch.Run(start, type, duration / 2, distance / 2));
            run.laps.add(new GoWatch.Run(start + duration / 2, type, duration / 2, distance / 2));
        }
        return run;
    }

    private void pair(String model, String mac) {
        // Details start as an empty JSON object; the 110i test later expects a firmware version in
        // the stored record's info.
        DeviceRecord record = new DeviceRecord();
        record.setProductLine(model);
        record.setMacAddress(mac);
        record.setDetails("{}");
        ActivityRepository.DeviceStore.saveDeviceInfo(record, mac);
    }

    private DeviceRecord stored(String model) {
        // Linear search by model returning the first match, or null, which would make a caller's
        // getInfo() throw NullPointerException.
        for (DeviceRecord record : ActivityRepository.DeviceStore.getDeviceInfos()) {
            if (record.getModel().equals(model)) return record;
        }
        return null;
    }

    private SyncLogger logger() {
        // Keeps only the step name; total, index, max and value are dropped.
        return (step, total, index, max, value) -> steps.add(step);
    }

    private boolean ended() {
        // Either terminal step ends the wait; callers then check which one came last.
        return steps.contains("Sync Complete") || steps.contains("Sync Failed");
    }

    /** The account's activities on the server, as the app lists them. */
    static JSONArray serverActivities(CloudServer server) throws Exception {
        // The path is built from AppConfig.userId, so this works only after sign-in has set it.
        return get(server, "/v20161123/runApp/profile/" + AppConfig.userId + "/activity/summary/0/100").getJSONArray("list");
    }

    private static JSONObject get(CloudServer server, String path) throws Exception {
        // Each call opens a new connection and sends AppConfig.token as the Cookie header so the
        // request carries the signed-in session; getInputStream throws on an error status, failing
        // the test instead of returning a body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.httpUrl() + path).openConnection();
        c.setRequestProperty("Cookie", AppConfig.token);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void a110iSyncBringsItsRunsToTheServerAndKeepsTheGoalOnTheWatch() throws Exception {
        // The 110i is connected through BleConnection before the service exists, and the main
        // looper is idled so queued connection callbacks run first.
        pair("GoWatch110i", W110I);
        Watch110i watch = new Watch110i(W110I);
        watch.runs.add(run(1700200000, 1, 2400, 6000f, 3));
        BleConnection.instance.init(app);
        BleConnection.instance.initialize();
        BleConnection.instance.setMacAddress(W110I);
        BleConnection.instance.connect(false, false);
        shadowOf(Looper.getMainLooper()).idle();

        RunSyncServiceFor110i service = Robolectric.buildService(RunSyncServiceFor110i.class).create().get();
        // The MacAddress extra names the watch; the binder hands back the helper whose post-sync
        // handler is the completion signal here.
        BleSyncHelper helper = ((RunSyncServiceFor110i.LocalBinder) service.onBind(new Intent().putExtra("MacAddress", W110I))).getService();
        // done[0] records that the handler ran and done[1] keeps allowShare; an array lets the
        // lambda write both.
        boolean[] done = new boolean[2];
        helper.setPostSyncHandler(allowShare -> {
            done[0] = true;
            done[1] = allowShare;
        });
        WatchFlow.until(() -> done[0]);

        assertTrue(done[1]);
        assertTrue(watch.unsynced().isEmpty());
        // no goal stored: the watch gets the default
        assertEquals(10000, watch.stepGoal);
        assertEquals(1, serverActivities(server).length());
        assertEquals("1.10.4", new JSONObject(stored("GoWatch110i").getInfo()).getString("firmwareVersion"));
    }

    @Test
    public void an820iSyncPairsWithItsCodeAndBringsItsRunsToTheServer() throws Exception {
        pair("GoWatch820i", W820I);
        // Unlike the 110i, the 820i is not connected beforehand: binding with the pairing payload
        // connects it, checked after idling below.
        Watch820i watch = new Watch820i(W820I, "MelriDor_IRONMAN");
        watch.runs.add(run(1700300000, 1, 3000, 7000f, 5));
        // This run has no track points but still gets two laps, since its type is 2, not 4.
        watch.runs.add(run(1700400000, 2, 1200, 9000f, 0));
        // the detail screen's pairing payload: 0, 1, 1, the pair time, the code one digit a byte
        byte[] payload = {0, 1, 1, 0, 0, 0, 0, 2, 4, 6, 8};
        RunSyncServiceFor820i service = Robolectric.buildService(RunSyncServiceFor820i.class).create().get();
        BleSyncController controller = (BleSyncController) service.onBind(new Intent()
                .putExtra("MacAddress", W820I).putExtra("withPairingCode", payload));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BleHelper.isConnected());
        // The helper must be using the command channel this watch exposes.
        assertEquals(watch.channel, BleHelper.commandChannel);

        controller.sync(logger());
        WatchFlow.until(this::ended);

        assertEquals("Sync Complete", steps.get(steps.size() - 1));
        assertTrue(watch.unsynced().isEmpty());
        JSONArray uploaded = serverActivities(server);
        assertEquals(2, uploaded.length());
        // each run goes up with its two laps, as from the 110i and the X-PRO
        for (int i = 0; i < 2; i++) {
            // Each uploaded id is fetched on its own, and two lap entries match the two laps run()
            // adds for type 1 and type 2.
            assertEquals(2, get(server, "/v20161123/runApp/activity/" + uploaded.getJSONObject(i).get("id") + "/summary")
                    .getJSONArray("lapStatsData").length());
        }
        assertEquals(2, ActivityRepository.DeviceStore.getActivities().size());
    }

    @Test
    public void an820iSyncWhoseCloudFetchIsRefusedEndsAsFailed() throws Exception {
        pair("GoWatch820i", W820I);
        // Constructed but never held; the override sees each value the watch answers, and on a
        // three-byte value whose second byte is 56 it expires the server's sessions before the
        // normal answer.
        new Watch820i(W820I, "MelriDor_IRONMAN") {
            @Override
            protected void answer(java.util.UUID uuid, byte[] value) {
                // the session ends as the watch starts its transfer: the cloud refuses the fetch
                if (value.length == 3 && value[1] == 56) server.expireSessions();
                super.answer(uuid, value);
            }
        };
        RunSyncServiceFor820i service = Robolectric.buildService(RunSyncServiceFor820i.class).create().get();
        BleSyncController controller = (BleSyncController) service.onBind(new Intent()
                .putExtra("MacAddress", W820I).putExtra("withPairingCode", new byte[] {0, 1, 1, 0, 0, 0, 0, 2, 4, 6, 8}));
        shadowOf(Looper.getMainLooper()).idle();

        controller.sync(logger());
        WatchFlow.until(this::ended);
        // The last logged step must be the failure, not completion.
        assertEquals("Sync Failed", steps.get(steps.size() - 1));
    }

    @Test
    public void aWatchThatStopsAnsweringFailsTheSyncAtTheStepItStoppedAt() throws Exception {
        pair("GoWatchXPRO", XPRO);
        // Connected through BleController, then made silent so it stops replying once the
        // connection is up.
        WatchXPro watch = new WatchXPro(XPRO);
        watch.runs.add(run(1700000000, 1, 1800, 5000f, 4));
        BleController.instance.init(app);
        BleController.instance.initialize();
        BleController.instance.setMacAddress(XPRO);
        BleController.instance.connect(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        watch.silent = true;

        RunSyncServiceForX_Pro service = Robolectric.buildService(RunSyncServiceForX_Pro.class).create().get();
        List<Integer> failedAt = new ArrayList<>();
        ((SyncClient) service.onBind(new Intent())).start((step, total, index, max, value) -> {
            if ("Sync Failed".equals(step)) failedAt.add(value);
        });
        // Waits for the same three-byte command the 820i failure test keys on, then idles two
        // seconds of looper time so delayed work due in that window, such as a wait for the silent
        // watch, can run.
        WatchFlow.until(() -> watch.written.stream().anyMatch(w -> w.length == 3 && w[1] == 56));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Exactly one failure report, at StartActivityTransmission, and nothing reached the
        // server.
        assertEquals(1, failedAt.size());
        assertEquals(SyncState.StartActivityTransmission.ordinal(), (int) failedAt.get(0));
        assertEquals(0, serverActivities(server).length());
    }
}
