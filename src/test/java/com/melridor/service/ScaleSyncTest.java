/*
 * Syncs a Fit and a Fit Plus scale through SyncService's binder against a signed-in account on the
 * cloud replacement. Each test puts one 61.4 kg weighing from three hours back into a simulated
 * scale and stores the scale as paired. It then starts the sync and advances the main looper until
 * status 10 arrives. Last, it fetches the account's weighings from the cloud. The two scale
 * configurations are app-wide singletons, so tearDown closes both before stopping the server.
 */
package com.melridor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.melridor.ble.callback.DataCallbacks;
import com.melridor.bluetooth.ble.connection.data.FitDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.FitPlusDeviceConfig;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.DeviceContract;
import com.melridor.health.WeightRecord;
import com.melridor.host.CloudServer;
import com.melridor.host.FitScale;
import com.melridor.sync.HealthDataRepository;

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

/** A Fit scale synced by SyncService, bound as SyncManager binds it. */
@RunWith(RobolectricTestRunner.class)
public class ScaleSyncTest {
    private static final String MAC = "C0:11:22:33:44:67";
    /**
     * The Fit Plus has its own address, so its stored record and simulated scale stay apart from
     * the Fit's.
     */
    private static final String PLUS_MAC = "C0:11:22:33:44:69";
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
        FitDeviceConfig.info.disconnectDevice2();
        FitDeviceConfig.info.uninit();
        FitDeviceConfig.info.setAppContext(null);
        FitDeviceConfig.info.setServiceContext(null);
        FitPlusDeviceConfig.info.disconnectDevice2();
        FitPlusDeviceConfig.info.uninit();
        FitPlusDeviceConfig.info.setAppContext(null);
        FitPlusDeviceConfig.info.setServiceContext(null);
        server.stop();
    }

    @Test
    public void theScalesWeighingsAreUploadedItsUsersSetAndItsMemoryCleared() throws Exception {
        FitScale scale = new FitScale(MAC);
        // Three hours back, cut to whole seconds: 1,700,000,123,456 ms becomes 1,700,000,123,000.
        long earlier = (System.currentTimeMillis() - 3 * 3600_000L) / 1000 * 1000;
        // Slot 1 is the user slot checked after the sync.
        scale.addWeight(1, earlier, 61.4f);
        DeviceTestHost.storeDevice(app, "MelriDor_Fit", MAC, "{}");
        syncThroughTheService(DeviceContract.DeviceModel.MelriDorFit);

        // the scale got the user in slot 1 (age, flags, height) and dropped the records it gave
        assertEquals(168, scale.users.get(1)[4] & 0xff);
        assertTrue(scale.records.isEmpty());
        assertTheCloudHoldsTheWeighing();
    }

    @Test
    public void theFitPlusHandsOverItsLatestWeighingWhichIsUploaded() throws Exception {
        // Built with true, matching the Fit Plus product line and model used below.
        FitScale scale = new FitScale(PLUS_MAC, true);
        long earlier = (System.currentTimeMillis() - 3 * 3600_000L) / 1000 * 1000;
        scale.addWeight(1, earlier, 61.4f);
        DeviceTestHost.storeDevice(app, "MelriDor_FitPlus", PLUS_MAC, "{}");
        syncThroughTheService(DeviceContract.DeviceModel.MelriDorFitPlus);
        assertTheCloudHoldsTheWeighing();
    }

    /** Starts the scale's sync through SyncService's binder, as SyncManager does, and waits for it to complete. */
    private void syncThroughTheService(DeviceContract.DeviceModel model) throws Exception {
        SyncService service = Robolectric.setupService(SyncService.class);
        SyncService.SyncBinder binder = (SyncService.SyncBinder) service.onBind(new Intent(app, SyncService.class));
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        binder.startSync(model, (status, message, max, value) -> statuses.add(status));
        // Polls at most 200 rounds of 500 ms looper time (100 s). It stops at status 10, or as
        // soon as any status other than 33 appears. An empty list counts as all 33, so it keeps
        // waiting.
        for (int i = 0; i < 200 && !statuses.contains(10) && statuses.stream().allMatch(s -> s == 33); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // The statuses seen are the failure message.
        assertTrue(statuses.toString(), statuses.contains(10));
    }

    /** The one weighing the scale gave is in the cloud account. */
    private void assertTheCloudHoldsTheWeighing() throws Exception {
        CountDownLatch fetched = new CountDownLatch(1);
        List<WeightRecord> cloud = new CopyOnWriteArrayList<>();
        // Reads the Cloud source around now; the weighing from three hours back must be among what
        // it returns, and either callback releases the latch.
        new HealthDataRepository().fetchWeightRecords(app, HealthDataRepository.DataSource.Cloud, 1, new Date(),
                new DataCallbacks.SampleListCallback() {
                    @Override public void onSamples(List<WeightRecord> list) { cloud.addAll(list); fetched.countDown(); }
                    @Override public void onError(int code, String msg) { fetched.countDown(); }
                });
        assertTrue(fetched.await(20, TimeUnit.SECONDS));
        assertEquals(1, cloud.size());
        // Within 0.01 kg of the 61.4 the scale held, which allows for float rounding.
        assertEquals(61.4f, cloud.get(0).getWeight(), 0.01f);
    }
}
