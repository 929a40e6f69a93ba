/*
 * Drives one Care X band sync from SyncManager down to a simulated band and checks the results in
 * the local database, on the band and in the cloud account. setUp gets a signed-in server from
 * DeviceTestHost, marks Bluetooth enabled, registers a launcher and gives AlarmScheduler the app;
 * tearDown disconnects and uninitialises the static CareXProfiles profile and clears both its
 * contexts before stopping the server. The test binds a real SyncService through the shadow
 * application, starts a sync from a plain activity and pumps the main looper until a listener
 * result arrives. It then reads the cloud through HealthDataRepository, waiting on a latch until
 * both fetches have answered.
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
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.host.CareXBand;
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

/** A whole Care X sync as the device screen starts it: SyncManager binds SyncService, which syncs the band. */
@RunWith(RobolectricTestRunner.class)
public class BandSyncServiceTest {
    private static final String MAC = "C0:11:22:33:44:65";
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
        // The profile is static and shared across tests, so it is disconnected and uninitialised
        // and both contexts are cleared.
        CareXProfiles.profile.disconnectDevice2();
        CareXProfiles.profile.uninit();
        CareXProfiles.profile.setAppContext(null);
        CareXProfiles.profile.setServiceContext(null);
        server.stop();
    }

    @Test
    public void theBandsRecordsLandInTheStoreAndTheCloudAndTheBandIsCleared() throws Exception {
        CareXBand band = new CareXBand(MAC);
        band.firmwareVersion = "2.03.01";
        band.serialNumber = "CX0077";
        band.battery = 64;
        band.pairTime = 1700000000;
        band.pairCode = "2580";
        // two hours ago, on the minute
        long earlier = (System.currentTimeMillis() - 2 * 3600_000L) / 60_000L * 60_000L;
        // The step record is stamped walked with 1200 steps, and the heart record walked + 600
        // with pulse 72; both values are checked in the cloud below.
        int walked = CareXBand.localTime(earlier);
        band.stepRecords.add(new int[] {walked, 1200, 900, 45});
        band.heartRecords.add(new int[] {walked + 600, 72, 98});
        // The stored details carry the same pair code and pair time as the band.
        DeviceTestHost.storeDevice(app, "MelriDor_CAREX", MAC,
                "{\"detailsVersion\":\"v20160527\",\"pairCode\":\"2580\",\"pairTime\":\"1700000000\"}");

        // the phone binds the sync service as Android would (unbinding tells the app nothing)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The set-up service's binder is returned for any bind to SyncService's component, so
        // SyncManager binds to this instance.
        SyncService service = Robolectric.setupService(SyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.onBind(new Intent(app, SyncService.class)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A thread-safe list, so listener callbacks from any thread can add to it.
        List<String> result = new CopyOnWriteArrayList<>();
        new SyncManager(activity).startSync(DeviceContract.DeviceModel.MelriDorCareX, new SyncManager.SyncResultListener() {
            @Override public void onWarning(String message, int arg1, int arg2) { }
            @Override public void onPartial(int warnings, int errors) { result.add("partial " + warnings + " " + errors); }
            @Override public void onFailure(int code, String message) { result.add(code + " " + message); }
            @Override public void onSuccess() { result.add("success"); }
        });
        // Pumps half a second of looper time per round, with a short real sleep for background
        // threads, for at most 300 rounds (150 looper seconds, about 6 real seconds) or until a
        // result arrives.
        for (int i = 0; i < 300 && result.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // Exactly one success and no other result.
        assertEquals("[success]", result.toString());

        // the band's info is stored with the device, the band dropped the records it sent
        DeviceRecord stored = MelridorUtils.getDatabase(app).getDeviceInfo("MelriDor_CAREX");
        JSONObject details = new JSONObject(stored.getDetails());
        assertEquals("2.03.01", details.getString("firmwareVersion"));
        assertEquals("CX0077", details.getString("serialNumber"));
        assertEquals(MAC, details.getString("macAddress"));
        // Battery is stored as the string "64".
        assertEquals("64", stored.getLastBatteryInfo());
        assertTrue(band.stepRecords.isEmpty());

        // the records are in the cloud account
        CountDownLatch fetched = new CountDownLatch(2);
        List<StepRecord3> steps = new CopyOnWriteArrayList<>();
        List<HeartRateRecord2> pulses = new CopyOnWriteArrayList<>();
        new HealthDataRepository().fetchStepRecords(app, HealthDataRepository.DataSource.Cloud, 1, new Date(),
                new DataCallbacks.AlertListCallback() {
                    @Override public void onAlerts(List<StepRecord3> list) { steps.addAll(list); fetched.countDown(); }
                    @Override public void onError(int code, String msg) { fetched.countDown(); }
                });
        new HealthDataRepository().fetchHeartRateRecords(app, HealthDataRepository.DataSource.Cloud, 1, new Date(),
                new DataCallbacks.RecordListCallback() {
                    @Override public void onRecords(List<HeartRateRecord2> list) { pulses.addAll(list); fetched.countDown(); }
                    @Override public void onError(int code, String msg) { fetched.countDown(); }
                });
        assertTrue(fetched.await(20, TimeUnit.SECONDS));
        int total = 0;
        // Steps are summed over every returned record, so the total must be the band's 1200
        // however the fetch groups them.
        for (StepRecord3 step : steps) total += step.getSteps();
        assertEquals(1200, total);
        assertEquals(1, pulses.size());
        assertEquals(72, pulses.get(0).getPulse());
    }
}
