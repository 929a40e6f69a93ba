/*
 * Tests DevicePairing for each device family against simulated devices and a signed-in account.
 * The four cases are a Care X band found by scan and confirmed with the code it prints, a Fit
 * scale paired from its connect page, a Fit Plus connected directly, and a blood-pressure meter
 * found by scan. Each test starts pairing, then advances the main looper with until while the
 * device advertises. Results come from the printed and errors lists the shared callback fills,
 * then from the record stored under the product line and from what the device received. tearDown
 * closes the app-wide connection singletons and stops the server.
 */
package com.melridor.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.melridor.service.DeviceTestHost;
import com.melridor.ble.callback.BleCallbacks;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.ble.connection.data.FitDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.FitPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.PulseConnectionManager;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.host.CareXBand;
import com.melridor.host.CloudServer;
import com.melridor.host.FitScale;
import com.melridor.host.PulseMeter;
import com.melridor.run.general.R;
import com.melridor.ui.activity.ConnectDeviceActivity;
import com.melridor.ui.activity.FeaturesActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A Care X band found by DevicePairing's scan, paired with the code it shows, and stored. */
@RunWith(RobolectricTestRunner.class)
public class DevicePairingTest {
    private static final String MAC = "C0:11:22:33:44:61";
    private CloudServer server;
    private Application app;
    /**
     * Filled from callback threads while until polls, hence copy-on-write lists.
     */
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();

    /**
     * One callback for every pairing in the class: only printed lines and errors are recorded,
     * while found devices and done are ignored.
     */
    private final BleCallbacks.DeviceCallback callback = new BleCallbacks.DeviceCallback() {
        @Override public void onDeviceFound(BluetoothDevice device) { }
        @Override public void onError(int code, String msg) { errors.add(code + " " + msg); }
        @Override public void onDone() { }
        @Override public void onPrint(String str) { printed.add(str); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // no notification listener runs: the device layer works on this test's application
        DeviceContract.appContext = null;
        server = DeviceTestHost.signedIn(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the installed app has a launcher screen, which the connection's status notification opens
        DeviceTestHost.registerLauncher(app);
        AlarmScheduler.setAppContext(app);
    }

    @After
    public void tearDown() {
        // the band's connection is an app-wide singleton: leave it closed for the next test
        CareXProfiles.profile.disconnectDevice2();
        CareXProfiles.profile.uninit();
        CareXProfiles.profile.setAppContext(null);
        CareXProfiles.profile.setServiceContext(null);
        FitDeviceConfig.info.disconnectDevice2();
        FitDeviceConfig.info.uninit();
        FitDeviceConfig.info.setAppContext(null);
        // The meter link is static; nulling it keeps one test's link out of the next.
        PulseConnectionManager.btConnection = null;
        server.stop();
    }

    /**
     * Polls up to 200 rounds of 500 ms looper time (100 s), with 20 ms of real sleep each round so
     * other threads can run. It returns quietly on timeout, and the asserts after it report the
     * failure.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    @Test
    public void aScannedCareXIsPairedWithItsCodeAndStored() throws Exception {
        CareXBand band = new CareXBand(MAC);
        // These three values are checked in the stored record below.
        band.firmwareVersion = "2.03.01";
        band.serialNumber = "CX0042";
        band.battery = 77;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DevicePairing pairing = new DevicePairing(activity, DeviceContract.DeviceModel.MelriDorCareX);

        pairing.startPairing(callback);
        band.advertise();
        // the scan runs its 15 s, then the band with the strongest signal is connected; it shows its code
        until(() -> !printed.isEmpty() || !errors.isEmpty());
        // The first printed line must be the band's code; the errors list is the failure message.
        assertEquals(errors.toString(), "2580", printed.get(0));

        // Confirms with the code the band showed; a second printed line marks the next step.
        pairing.confirmPairingCode("2580", callback);
        until(() -> printed.size() > 1 || !errors.isEmpty());
        assertEquals(errors.toString(), 2, printed.size());

        // Looked up by product line.
        DeviceRecord stored = MelridorUtils.getDatabase(app).getDeviceInfo("MelriDor_CAREX");
        assertEquals(MAC, stored.getMacAddress());
        JSONObject details = new JSONObject(stored.getDetails());
        assertEquals("2580", details.getString("pairCode"));
        // The stored pairTime is the band's own value, as a string.
        assertEquals(String.valueOf(band.pairTime), details.getString("pairTime"));
        assertEquals("2.03.01", details.getString("firmwareVersion"));
        assertEquals("CX0042", details.getString("serialNumber"));
        // Trimmed, so padding around the 77 does not fail the check.
        assertEquals("77", stored.getLastBatteryInfo().trim());
        // the band got the user's data (height and weight as floats) and kept them
        byte[] user = band.settings.get(1);
        // Reads four bytes from offset 3 as a little-endian float: 168f is 0x43280000, so the band
        // must hold 00 00 28 43 there, the height signedIn saved.
        assertEquals(168f, java.nio.ByteBuffer.wrap(user, 3, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getFloat(), 0f);
        // The band took the settings exactly once.
        assertEquals(1, band.applied);
    }

    @Test
    public void aScaleConnectedFromItsConnectPageGetsTheUsersSettingsAndIsStored() throws Exception {
        FitScale scale = new FitScale("C0:11:22:33:44:68");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permission and GPS are set before the page is built, so they are in place when its OK
        // starts the pairing.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the device list opens the scale's connect page; its OK starts the pairing
        ConnectDeviceActivity page = Robolectric.buildActivity(ConnectDeviceActivity.class,
                new Intent(app, ConnectDeviceActivity.class).putExtra("deviceId", "fit")).setup().get();
        page.findViewById(R.id.btn_ok).performClick();
        scale.advertise();
        // peek leaves the started activity queued; the check below takes it.
        until(() -> shadowOf(page).peekNextStartedActivity() != null);

        assertEquals(FeaturesActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("C0:11:22:33:44:68", MelridorUtils.getDatabase(app).getDeviceInfo("MelriDor_Fit").getMacAddress());
        // the user's age, unit and sex flags and height, in the four user slots the pairing fills
        assertEquals(4, scale.users.size());
        assertEquals(168, scale.users.get(1)[4] & 0xff);
    }

    @Test
    public void aConnectedFitPlusGetsNoLateTimeoutError() throws Exception {
        String mac = "C0:11:22:33:44:69";
        // The scale is only built; the test then reads the callback and the stored record, not the
        // scale.
        new FitScale(mac, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FitPlusDeviceConfig is not in tearDown, so its singleton is closed here even when an
        // assert fails.
        try {
            new DevicePairing(activity, DeviceContract.DeviceModel.MelriDorFitPlus)
                    .connectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), false, callback);
            until(() -> !printed.isEmpty() || !errors.isEmpty());
            // the pairing's 30 s connect window passes after the scale was stored
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));

            // No error at all, including none after the window closed.
            assertEquals("[]", errors.toString());
            assertEquals(mac, MelridorUtils.getDatabase(app).getDeviceInfo("MelriDor_FitPlus").getMacAddress());
        } finally {
            FitPlusDeviceConfig.info.disconnectDevice2();
            FitPlusDeviceConfig.info.uninit();
            FitPlusDeviceConfig.info.setAppContext(null);
        }
    }

    @Test
    public void aScannedBloodPressureMeterIsSetToTheFirstUserAndStored() throws Exception {
        // The same constructor values as MeterSyncTest's meter, with its own address.
        PulseMeter meter = new PulseMeter("00:11:22:33:44:78", "BT-BPM V125", 3, 2, 48, 24);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DevicePairing pairing = new DevicePairing(activity, DeviceContract.DeviceModel.MelriDorPulse);

        pairing.startPairing(callback);
        // Up to 20 advertising rounds; each waits until a line is printed, an error comes, or
        // currentUser turns non-negative, so the meter stops advertising once a user is set.
        for (int i = 0; i < 20 && printed.isEmpty() && errors.isEmpty(); i++) {
            meter.advertise();
            until(() -> !printed.isEmpty() || !errors.isEmpty() || meter.currentUser >= 0);
        }
        // Then waits for the printed result itself, since the user can be set before it arrives.
        until(() -> !printed.isEmpty() || !errors.isEmpty());

        // One printed line for the meter, where the Care X printed two.
        assertEquals(errors.toString(), 1, printed.size());
        assertEquals(0, meter.currentUser);
        // The meter's record sits under MelriDor_BloodPressureMonitor.
        assertEquals("00:11:22:33:44:78", MelridorUtils.getDatabase(app).getDeviceInfo("MelriDor_BloodPressureMonitor").getMacAddress());
    }
}
