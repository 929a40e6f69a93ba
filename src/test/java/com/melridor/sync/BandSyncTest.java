/*
 * Robolectric tests that run BandSyncController and DeviceConnector against simulated Care X and
 * Care 2 HR bands. setUp saves a user profile and an account gid, enables Bluetooth, and prepares
 * the context holders the device layer reads. tearDown closes the shared CareXProfiles connection
 * and the BleTask executors, so no state carries into the next test. Each test stores a device
 * record with a pair code and time, then compares it with the band's own values. It then waits in
 * until() for a callback and checks the reported strings, the settings frames the band kept, and
 * the stored device details.
 */
package com.melridor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.dramerel.aceband.ble.sync.BleTask;
import com.dramerel.aceband.sdk.service.AceBandService;
import com.melridor.service.DeviceTestHost;
import com.melridor.ble.callback.BleCallbacks;
import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.CareSettings;
import com.melridor.health.UserProfile;
import com.melridor.host.Care2HrBand;
import com.melridor.host.CareXBand;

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
import java.util.function.BooleanSupplier;

/** BandSyncController sends the band's settings one step at a time and stores them once the band applied them. */
@RunWith(RobolectricTestRunner.class)
public class BandSyncTest {
    private Application app;
    /**
     * A copy-on-write list, which tolerates appends from other threads while until() polls it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Records "success" or "code message", so a whole outcome can be compared as one string. Query
     * results are ignored.
     */
    private final BleCallbacks.StatusCallback callback = new BleCallbacks.StatusCallback() {
        @Override public void onSuccess() { results.add("success"); }
        @Override public void onError(int code, String msg) { results.add(code + " " + msg); }
        @Override public void onQuery(String str) { }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // no notification listener runs: the device layer works on this test's application
        DeviceContract.appContext = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceTestHost.registerLauncher(app);
        AlarmScheduler.setAppContext(app);
        // The profile is saved to the database before any sync, together with the account gid
        // written below.
        UserProfile user = new UserProfile();
        user.setGender("male");
        user.setBirthday(new Date(85, 0, 1));
        user.setHeight(180);
        user.setWeight(75);
        user.setSystemUnit("metric");
        MelridorUtils.getDatabase(app).saveMemberProfile(user);
        // commit() writes synchronously, so the gid is in place before any test code runs.
        app.getSharedPreferences("CurrentAccount", 0).edit().putString("gid", "7").commit();
    }

    @After
    public void tearDown() {
        CareXProfiles.profile.disconnectDevice2();
        CareXProfiles.profile.uninit();
        CareXProfiles.profile.setAppContext(null);
        CareXProfiles.profile.setServiceContext(null);
        // Shuts down the band SDK's task executors, so threads from one test do not outlive it.
        BleTask.shutdownExecutors();
    }

    /**
     * Polls up to 200 rounds. Each round advances the main looper 500 ms and sleeps 20 ms of real
     * time so background threads progress. That is at most 100 s of looper time, enough to cover a
     * 60 s timeout. If the condition never holds, the method simply returns, and the assertions
     * that follow fail.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /**
     * Every stored record carries pair code 2580 and pair time 1700000000. A band set up with
     * other values does not recognise the phone.
     */
    private static void store(Application app, String type, String mac) {
        DeviceTestHost.storeDevice(app, type, mac,
                "{\"detailsVersion\":\"v20160527\",\"pairCode\":\"2580\",\"pairTime\":\"1700000000\"}");
    }

    @Test
    public void careXSettingsReachTheBandAndAreStored() throws Exception {
        String mac = "C0:11:22:33:44:62";
        CareXBand band = new CareXBand(mac);
        band.firmwareVersion = "2.03.01";
        // Pair time and code match the stored record, so the band accepts the connection.
        band.pairTime = 1700000000;
        band.pairCode = "2580";
        store(app, "MelriDor_CAREX", mac);
        CareSettings settings = new CareSettings();
        settings.setStepGoal(9000);
        settings.setTimeFormat("12");
        settings.setHandedness("left");
        settings.setAutoLightUp(CareSettings.ToggleState.True);

        // A plain activity is enough, because the controller only needs an Activity to start the
        // sync.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new BandSyncController(activity, DeviceContract.DeviceModel.MelriDorCareX).startSync(settings, callback);
        until(() -> !results.isEmpty());

        assertEquals("[success]", results.toString());
        // step goal (0x03), time format as brightness (0x05, 12 h = 0), handedness as contrast (0x0A, left = 0),
        // auto light-up as volume (0x06, on = 1), each kept by the band, then applied once
        assertEquals(9000, java.nio.ByteBuffer.wrap(band.settings.get(0x03), 3, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(0, band.settings.get(0x05)[3]);
        assertEquals(0, band.settings.get(0x0A)[3]);
        assertEquals(1, band.settings.get(0x06)[3]);
        // The band must apply the stored settings once, after all four settings were written.
        assertEquals(1, band.applied);
        JSONObject details = new JSONObject(MelridorUtils.getDatabase(app).getDeviceInfo("MelriDor_CAREX").getDetails());
        assertEquals("12", details.getString("timeFormat"));
        assertEquals("left", details.getString("handedness"));
        // The pair code survives in the stored details, so saving the new settings kept the
        // existing fields.
        assertEquals("2580", details.getString("pairCode"));
    }

    @Test
    public void aBandThatDoesNotKnowThePhoneGetsNoSettings() throws Exception {
        String mac = "C0:11:22:33:44:63";
        CareXBand band = new CareXBand(mac);
        band.firmwareVersion = "2.03.01";
        // Neither value matches the stored record (1700000000 and 2580), so the band refuses the
        // phone.
        band.pairTime = 1600000000;
        band.pairCode = "1111";
        store(app, "MelriDor_CAREX", mac);
        CareSettings settings = new CareSettings();
        settings.setStepGoal(9000);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new BandSyncController(activity, DeviceContract.DeviceModel.MelriDorCareX).startSync(settings, callback);
        until(() -> !results.isEmpty());

        // The refused connection is reported as error 13 from the ConnectDevice step, and no
        // setting frame reached the band.
        assertEquals("[13 WRITE_COMMAND_TO_DEVICE_TIMEOUT:ConnectDevice]", results.toString());
        assertTrue(band.settings.isEmpty());
    }

    @Test
    public void aReconnectThatTheBandRefusesEndsInTheTimeout() throws Exception {
        String mac = "C0:11:22:33:44:65";
        CareXBand band = new CareXBand(mac);
        band.pairTime = 1600000000;
        band.pairCode = "1111";
        store(app, "MelriDor_CAREX", mac);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DeviceConnector(activity, DeviceContract.DeviceModel.MelriDorCareX).connect(new BleCallbacks.ResultCallback() {
            @Override public void onSuccess() { results.add("success"); }
            @Override public void onError(int code, String msg) { results.add(code + " " + msg); }
        });
        until(() -> !results.isEmpty());

        // The refusal surfaces only when the 60-second connect timeout expires, which until()'s
        // 100 s of looper time covers.
        assertEquals("[28 connectDevice timeout (60s)]", results.toString());
    }

    @Test
    public void resettingACareXReportsItsCompletion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DeviceConnector(activity, DeviceContract.DeviceModel.MelriDorCareX).resetDevice(DeviceContract.DeviceModel.MelriDorCareX,
                new BleCallbacks.CompletionCallback() {
                    @Override public void onEmpty() { results.add("empty"); }
                    @Override public void complete() { results.add("complete"); }
                });

        // Checked without waiting, so the completion must be reported during the resetDevice call
        // itself.
        assertEquals("[complete]", results.toString());
    }

    @Test
    public void aBandThatIsNotStoredIsReportedNotSynced() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new BandSyncController(activity, DeviceContract.DeviceModel.MelriDorCareX).startSync(new CareSettings(), callback);

        // With no device stored, the missing pair code or pair time is reported right away as
        // error 28, without waiting.
        assertEquals("[28 BCD_CODE or PAIRING_TIME length = 0]", results.toString());
    }

    @Test
    public void theCare2HrIsRefusedWhileTheBandSdkIsNotLicensed() throws Exception {
        String mac = "C0:11:22:33:44:64";
        Care2HrBand band = new Care2HrBand(mac);
        store(app, "MelriDor_CARE2", mac);
        CareSettings settings = new CareSettings();
        settings.setStepGoal(9000);
        // the band SDK's service, as the phone binds it
        AceBandService service = Robolectric.setupService(AceBandService.class);
        // When the app binds to AceBandService, it gets this service's binder, as the phone would.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AceBandService.class), service.onBind(null));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            new BandSyncController(activity, DeviceContract.DeviceModel.MelriDorCare2HR).startSync(settings, callback);
            until(() -> !results.isEmpty());

            // the SDK's app-id check fails (no licence server answers yes), so the band manager drops the SDK
            assertEquals("[13 WRITE_COMMAND_TO_DEVICE_TIMEOUT:ConnectDevice]", results.toString());
            // Besides the error, the band manager's SDK reference is cleared, and the band never
            // received a step goal (-1).
            assertEquals(null, Care2HrBandManager.sdkManager);
            assertEquals(-1, band.targetSteps());
        } finally {
            // Stops the simulated band's radio executor, even when an assertion fails.
            band.radio.shutdownNow();
        }
    }
}
