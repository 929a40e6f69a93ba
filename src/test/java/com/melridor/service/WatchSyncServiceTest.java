/*
 * Runs a Spovan Pilot sync the way the device screen starts it: SyncManager binds SyncService, and
 * the service syncs a simulated watch. The watch holds one steps entry and one run with two GPS
 * points. Robolectric is handed the real service's binder for SyncService's component, so the bind
 * SyncManager makes reaches that instance. The looper then advances while the watch advertises,
 * until the result listener fires. The test then checks the stored device details, that the watch
 * let go of what it sent, and that the step total reached the cloud account.
 */
package com.melridor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.melridor.ble.callback.DataCallbacks;
import com.melridor.bluetooth.ble.connection.data.SpovanPilotDeviceConfig;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.StepRecord3;
import com.melridor.host.FitPlusWatch;
import com.melridor.host.GoWatch;
import com.melridor.host.CloudServer;
import com.melridor.sync.HealthDataRepository;
import com.melridor.ui.util.SyncManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A whole Spovan Pilot sync as the device screen starts it: SyncManager binds SyncService, which syncs the watch. */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncServiceTest {
    private static final String MAC = "C0:11:22:33:50:15";
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = DeviceTestHost.signedIn(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceTestHost.registerLauncher(app);
        AlarmScheduler.setAppContext(app);
    }

    @After
    public void tearDown() {
        // The watch configuration is an app-wide singleton; disconnecting and clearing it keeps a
        // live link out of later tests.
        SpovanPilotDeviceConfig.info.disconnectDevice2();
        SpovanPilotDeviceConfig.info.uninit();
        SpovanPilotDeviceConfig.info.setAppContext(null);
        server.stop();
    }

    @Test
    public void theWatchsStepsAndRunLandInTheCloudAndTheWatchLetsThemGo() throws Exception {
        FitPlusWatch watch = FitPlusWatch.spovanPilot(MAC);
        // Checked in the stored details after the sync.
        watch.serialNumber = "SP0042";
        // Two hours back, cut to the whole minute: a time of 12:34:56.789 becomes 12:34:00.000.
        long earlier = (System.currentTimeMillis() - 2 * 3600_000L) / 60_000L * 60_000L;
        // The steps entry takes local time in seconds, so the zone offset is added first: at UTC+8
        // that adds 28,800,000 ms before dividing by 1000. 2400 is the total checked in the cloud.
        watch.steps.add(new GoWatch.Steps(2400, 1700, 90, (int) ((earlier + java.util.TimeZone.getDefault().getOffset(earlier)) / 1000L)));
        // The run, unlike the steps, is given UTC seconds.
        GoWatch.Run run = new GoWatch.Run((int) (earlier / 1000L), 2, 1800, 5000f);
        run.calories = 300;
        run.heartRate = 135;
        // Each point holds latitude, longitude, time in seconds and two more values; the second
        // point is 10 s later and 0.001 degrees away.
        run.points.add(new double[] {25.03, 121.56, earlier / 1000L, 10, 12});
        run.points.add(new double[] {25.031, 121.561, earlier / 1000L + 10, 10, 12});
        watch.runs.add(run);
        DeviceTestHost.storeDevice(app, "SpovanPilot", MAC, "{}");

        // With this off, unbinding does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // the device screen starts the sync through the app's one SyncManager, which the watch's connection asks too
        SyncService service = Robolectric.setupService(SyncService.class);
        // Any bindService to SyncService's component now gets this service's binder, so every
        // caller reaches the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.onBind(new Intent(app, SyncService.class)));
        // A started activity supplies the context the device screen would give SyncManager.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> result = new CopyOnWriteArrayList<>();
        MelridorUtils.getSyncService(activity).startSync(DeviceContract.DeviceModel.SpovanPilot, new SyncManager.SyncResultListener() {
            @Override public void onWarning(String message, int arg1, int arg2) { }
            @Override public void onPartial(int warnings, int errors) { result.add("partial " + warnings + " " + errors); }
            @Override public void onFailure(int code, String message) { result.add(code + " " + message); }
            @Override public void onSuccess() { result.add("success"); }
        });
        // Up to 300 rounds of 500 ms looper time (150 s), advertising each round, until onSuccess,
        // onPartial or onFailure reports; onWarning adds nothing, so it does not end the wait.
        for (int i = 0; i < 300 && result.isEmpty(); i++) {
            watch.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // Exactly one report, and it is onSuccess; a partial or failed sync shows here as its
        // counts or its code and message.
        assertEquals("[success]", result.toString());

        // the watch's info is stored with the device; it let go of the records it sent
        JSONObject details = new JSONObject(MelridorUtils.getDatabase(app).getDeviceInfo("SpovanPilot").getDetails());
        // Not set by this test, so it comes from the simulated watch spovanPilot builds.
        assertEquals("3.0.2", details.getString("firmwareVersion"));
        assertEquals("SP0042", details.getString("serialNumber"));
        // The run must be flagged synced, while the steps list must be empty.
        assertTrue(run.synced);
        assertTrue(watch.steps.isEmpty());

        // the steps are in the cloud account
        CountDownLatch fetched = new CountDownLatch(1);
        List<StepRecord3> steps = new CopyOnWriteArrayList<>();
        new HealthDataRepository().fetchStepRecords(app, HealthDataRepository.DataSource.Cloud, 1, new Date(),
                new DataCallbacks.AlertListCallback() {
                    @Override public void onAlerts(List<StepRecord3> list) { steps.addAll(list); fetched.countDown(); }
                    @Override public void onError(int code, String msg) { fetched.countDown(); }
                });
        assertTrue(fetched.await(20, TimeUnit.SECONDS));
        int total = 0;
        // Sums every record returned, so the check holds however the 2400 steps are split across
        // records.
        for (StepRecord3 step : steps) total += step.getSteps();
        assertEquals(2400, total);
    }
}
