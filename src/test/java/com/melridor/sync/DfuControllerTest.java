/*
 * Drives DfuController in a Robolectric test against a simulated CareX band. The controller either
 * releases the app's live connection to a stored band or scans for a band in its update mode, then
 * starts one of two DfuService classes on it. Every callback the controller fires is logged as a
 * string in events, so one assertion can compare the whole sequence; an empty log means neither
 * success nor failure has been reported yet. CareXProfiles.profile is a shared singleton, so each
 * test connects it as needed and tearDown disconnects and clears it.
 */
package com.melridor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.melridor.service.DeviceTestHost;
import com.melridor.ble.callback.UpdateCallbacks;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.host.CareXBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** DfuController: finding the band to update, dropping the app's own link to it, and reporting to its callback. */
@RunWith(RobolectricTestRunner.class)
public class DfuControllerTest {
    /**
     * Both the simulated band and the stored record use this address, and the started update
     * intent must carry it back.
     */
    private static final String MAC = "C0:11:22:33:44:66";
    private Application app;
    /**
     * Copy-on-write so callbacks that arrive off the test thread can append while the test reads;
     * entries read like "failure 28", so toString gives e.g. "[failure 28]".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final UpdateCallbacks.UpdateProgressCallback callback = new UpdateCallbacks.UpdateProgressCallback() {
        @Override public void onSuccess() { events.add("success"); }
        @Override public void onError(int code, String msg) { events.add("error " + code); }
        @Override public void onFailure(int errorCode) { events.add("failure " + errorCode); }
        @Override public void onProgress(int progress) { events.add("progress " + progress); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceTestHost.registerLauncher(app);
        AlarmScheduler.setAppContext(app);
    }

    @After
    public void tearDown() {
        // Disconnect first, then uninit, then clear both contexts, so the next test starts from an
        // unconnected profile that holds no context.
        CareXProfiles.profile.disconnectDevice2();
        CareXProfiles.profile.uninit();
        CareXProfiles.profile.setAppContext(null);
        CareXProfiles.profile.setServiceContext(null);
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds and runs each task that falls due,
        // so scan and connection timeouts pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theConnectedBandIsReleasedAndTheUpdateServiceStartedOnItsImage() {
        CareXBand band = new CareXBand(MAC);
        band.firmwareVersion = "2.03.01";
        band.pairTime = 1700000000;
        band.pairCode = "2580";
        DeviceTestHost.storeDevice(app, "MelriDor_CAREX", MAC,
                "{\"pairCode\":\"2580\",\"pairTime\":\"1700000000\",\"firmwareVersion\":\"2.03.01\"}");
        CareXProfiles.profile.setAppContext(app);
        CareXProfiles.profile.init2();
        CareXProfiles.profile.setMacAddress(MAC, new byte[] {1, 1, 0, (byte) 0xF1, 0x53, 0x65, 2, 5, 8, 0});
        CareXProfiles.profile.connectDevice2(true, true);
        // Seventy simulated seconds give the connection attempt time to complete before
        // isConnected is checked.
        idle(70);
        assertEquals(true, CareXProfiles.profile.isConnected());

        new DfuController(app, DfuController.DfuTarget.MelriDorCareX).start(callback);
        idle(3);

        // the app let go of the band so the update service can have it, and started that service on the band
        assertFalse(CareXProfiles.profile.isConnected());
        // An empty address shows the profile forgot the band, not just that the link dropped.
        assertEquals("", CareXProfiles.profile.getMacAddress());
        assertUpdateStartedFor(com.melridor.service.dfu.v20160706.DfuService.class, MAC);
    }

    @Test
    public void recoverFindsABandInItsUpdateModeOrFailsAfterItsScan() {
        DfuController nothing = new DfuController(app, DfuController.DfuTarget.Recover);
        nothing.start(callback);
        // Nothing is advertising, so within these nine simulated seconds the scan ends with
        // failure code 28 as its only event.
        idle(9);
        assertEquals("[failure 28]", events.toString());

        events.clear();
        CareXBand band = new CareXBand(MAC);
        band.updateMode();
        new DfuController(app, DfuController.DfuTarget.Recover).start(callback);
        // The band advertises after start so its advertisement arrives while the controller's scan
        // is running.
        band.advertise();
        idle(3);
        // a band found in its update mode has no stored version: the older update service takes it
        assertUpdateStartedFor(com.melridor.service.dfu.v20140707.DfuService.class, MAC);
    }

    private void assertUpdateStartedFor(Class<?> service, String mac) {
        // No callback may have fired yet: the update has been handed to the service, not finished.
        assertEquals("[]", events.toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(mac, started.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
    }
}
