/*
 * Drives the search screens for the 820i, X-PRO and 110i through discovery and pairing, and the
 * 820i's EPO upload, against simulated watches under Robolectric. Each search screen is opened and
 * its next button pressed twice; advertise then hands the simulated device to every LE scan
 * callback the screen registered. Pairing then completes in one of three ways: by entering a code,
 * through a PIN dialog plus a bond broadcast, or through a bond that already exists. Each pairing
 * test then checks the stored device record. The EPO tests serve a file from a local cloud server,
 * connect the 820i link first and check the exact sequence of writes the watch received. Work from
 * other threads arrives in real time, so until polls against a real deadline.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.melridor.bluetooth.ble.connection.data.Watch820iDeviceConfig;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.health.DeviceRecord;
import com.melridor.host.CloudServer;
import com.melridor.host.Watch820i;
import com.melridor.host.WatchXPro;
import com.melridor.run.general.R;
import com.melridor.run.general.ble.BleConnection;
import com.melridor.run.general.ble.BleHelper;
import com.melridor.run.general.common.ActivityRepository;
import com.melridor.run.general.common.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Finding and pairing each watch from its search screen, and the 820i's EPO upload. */
@RunWith(RobolectricTestRunner.class)
public class WatchPairingFlowTest {
    private static final String MAC_820I = "C0:11:22:33:48:21";
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AlarmScheduler.setAppContext(app);
        // The static store is cleared before init so that stored finds no records left by an
        // earlier test.
        ActivityRepository.DeviceStore = null;
        ActivityRepository.init(app);
        // Sets a user id, as a sign-in would leave it, for code that reads AppConfig.userId.
        AppConfig.userId = "100001";
        // Drops any link that the shared connection still holds from an earlier test.
        BleConnection.instance.connection = null;
        // A stored account with an auth token lets code that calls the cloud as a signed-in user
        // find credentials without a sign-in screen.
        Account account = new Account("runner@example.com", "com.quaravel.wsfms");
        AccountManager.get(app).addAccountExplicitly(account, "secret-pass", null);
        AccountManager.get(app).setAuthToken(account, "", "sid=runner");
    }

    @After
    public void tearDown() {
        Watch820iDeviceConfig.info.resetState();
        Watch820iDeviceConfig.info.disconnectDevice2();
        Watch820iDeviceConfig.info.uninit();
        Watch820iDeviceConfig.info.setAppContext(null);
        // Removes the cloud URL that startEpoServer sets, so later tests don't reach a stopped
        // server.
        System.clearProperty("melridor.cloud.http");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work from other threads comes in real time). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Allows twenty seconds of wall time; each pass sleeps 10 ms and runs queued main-looper
        // work, and the final assert fails the test if the deadline passed first.
        Instant deadline = Instant.now().plusSeconds(20);
        while (!condition.getAsBoolean() && Instant.now().isBefore(deadline)) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The watch advertises to every scan the screen has running. */
    private void advertise(BluetoothDevice device) throws InterruptedException {
        // Waits until the screen has at least one LE scan running, then delivers the device to
        // each scan with RSSI -50 and an empty scan record.
        until(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /**
     * Returns the first stored record with that model, or null when none matches or the store is
     * empty.
     */
    private static DeviceRecord stored(String model) {
        for (DeviceRecord record : ActivityRepository.DeviceStore.getDeviceInfos()) {
            if (record.getModel().equals(model)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Returns true when any write equals command byte for byte; the order and count of writes are
     * not checked.
     */
    private static boolean wrote(Watch820i watch, byte... command) {
        for (byte[] value : watch.written) {
            if (Arrays.equals(value, command)) {
                return true;
            }
        }
        return false;
    }

    private Searh820iDeviceActivity search820i() throws InterruptedException {
        Searh820iDeviceActivity search = Robolectric.buildActivity(Searh820iDeviceActivity.class,
                new Intent().putExtra("deviceName", "GoWatch 820i")).setup().get();
        // Two presses of next take the screen to scanning, which advertise waits for.
        search.findViewById(R.id.btn_searchdevice_bottom_btn_next).performClick();
        search.findViewById(R.id.btn_searchdevice_bottom_btn_next).performClick();
        return search;
    }

    @Test
    public void the820iIsFoundAndPairedWithTheCodeItShowsAndAWrongCodeIsRefused() throws Exception {
        Watch820i watch = new Watch820i(MAC_820I, "MelriDor_IRONMAN");
        // This is the code the simulated watch accepts; any other entry is refused.
        watch.pairingCode = "4719";
        Searh820iDeviceActivity search = search820i();
        advertise(watch.device);
        idle();
        // the search links the watch and opens the code screen
        assertEquals(Pairing820iDeviceActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // The search itself leaves the link connected before the code screen opens.
        assertTrue(BleHelper.isConnected());

        Pairing820iDeviceActivity pairing = Robolectric.buildActivity(Pairing820iDeviceActivity.class).setup().get();
        EditText code = (EditText) pairing.findViewById(R.id.ed_pairing820idevic_pairing_code);
        // A wrong code shows the error text and stores nothing.
        code.setText("1234");
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.tv_pairing820idevic_error).getVisibility());
        assertEquals(null, stored("GoWatch820i"));

        code.setText("4719");
        assertEquals(View.INVISIBLE, pairing.findViewById(R.id.tv_pairing820idevic_error).getVisibility());
        // Three seconds of looper time let the delayed steps after a correct code run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the code confirmed on the watch's channel, the pairing ended, the watch stored and the device list shown
        assertTrue(wrote(watch, (byte) 0, (byte) 4, watch.channel));
        assertTrue(wrote(watch, (byte) 0, (byte) 5, watch.channel));
        DeviceRecord record = stored("GoWatch820i");
        assertNotNull(record);
        assertEquals(MAC_820I, record.getMacAddress());
        // The details JSON keeps the accepted code and the watch's pair time as strings.
        JSONObject info = new JSONObject(record.getDetails());
        assertEquals("4719", info.getString("pairCode"));
        assertEquals(String.valueOf(watch.pairTime), info.getString("pairTime"));
        assertEquals(DeviceActivity.class.getName(), shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theXProFoundAndBondedIsStoredAsTheCurrentWatch() throws Exception {
        WatchXPro watch = new WatchXPro("FF:FF:FF:47:70:01");
        ActivityController<SearhXPRODeviceActivity> controller = Robolectric.buildActivity(SearhXPRODeviceActivity.class,
                new Intent().putExtra("deviceName", "GoWatch X-PRO")).setup();
        SearhXPRODeviceActivity search = controller.get();
        search.findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro).performClick();
        search.findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro).performClick();
        advertise(watch.device);
        idle();
        // the PIN dialog: OK bonds the watch, and the system reports the bond
        AlertDialog pin = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The adapter and the device are marked bonded before the broadcast, so a handler that
        // checks bond state reads the same answer as the broadcast.
        shadowOf(adapter).setBondedDevices(Collections.singleton(watch.device));
        shadowOf(watch.device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, watch.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();

        DeviceRecord record = stored("GoWatchXPRO");
        assertNotNull(record);
        assertEquals("FF:FF:FF:47:70:01", record.getMacAddress());
        // The saved MAC is read only after the screen is paused, the point at which the test
        // expects it written.
        controller.pause();
        assertEquals("FF:FF:FF:47:70:01", app.getSharedPreferences("Seletc_XPRO_Setting", 0).getString("macAddress", ""));
    }

    @Test
    public void the110iBondedDuringTheSearchIsStored() throws Exception {
        BluetoothDevice watch = adapter.getRemoteDevice("C0:11:22:33:41:10");
        shadowOf(watch).setName("MelriDor_110i");
        ActivityController<Searh110iDeviceActivity> controller = Robolectric.buildActivity(Searh110iDeviceActivity.class,
                new Intent().putExtra("deviceName", "GoWatch 110i")).setup();
        Searh110iDeviceActivity search = controller.get();
        search.findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro).performClick();
        search.findViewById(R.id.btn_searchdevice_bottom_btn_next_x_pro).performClick();
        // paired in the system's Bluetooth settings while the search runs
        shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
        // The watch is bonded before it is seen, so no PIN dialog is answered here and the record
        // is stored on discovery.
        advertise(watch);
        idle();

        DeviceRecord record = stored("GoWatch110i");
        assertNotNull(record);
        assertEquals("C0:11:22:33:41:10", record.getMacAddress());
        controller.pause();
        // The 110i keeps its MAC in its own settings file, separate from the X-PRO's.
        assertEquals("C0:11:22:33:41:10", app.getSharedPreferences("Seletc_110i_Setting", 0).getString("macAddress", ""));
    }

    @Test
    public void theEpoFileFromTheCloudGoesToThe820iIn73ByteRecords() throws Exception {
        // 3 × 73 + 4 = 223 bytes: three whole 73-byte records and 4 bytes left over.
        byte[] epo = new byte[3 * 73 + 4];
        for (int i = 0; i < epo.length; i++) {
            // The cast of i * 7 to byte wraps; for example i = 37 gives 259, which is stored as 3.
            // The records' first bytes are 0, 255 and 254, so a record sent out of place fails the
            // compare.
            epo[i] = (byte) (i * 7);
        }
        CloudServer server = startEpoServer(epo);
        try {
            // The link is connected before the screen opens, which the next assert confirms.
            Watch820i watch = connected820i();
            assertTrue(BleHelper.isConnected());

            Ephemerisfor820IActivitry screen = Robolectric.buildActivity(Ephemerisfor820IActivitry.class,
                    new Intent().putExtra("deviceName", "GoWatch 820i")).setup().get();
            int before = watch.written.size();
            // Starts the upload as the start button would, passing no view.
            screen.onStartClicked(null);
            // Waits in real time for the last command, because the download runs on another
            // thread.
            until(() -> wrote(watch, (byte) 0, (byte) 96, watch.channel));
            idle();

            // start, the three whole records (the 4 bytes left over are not sent), stop
            java.util.List<byte[]> sent = watch.written.subList(before, watch.written.size());
            // Record r covers bytes r*73 to r*73+72, so r = 2 is bytes 146 to 218; bytes 219 to
            // 222 never appear among the writes.
            assertArrayEquals(new byte[] {0, 75, watch.channel}, sent.get(0));
            for (int r = 0; r < 3; r++) {
                assertArrayEquals(Arrays.copyOfRange(epo, r * 73, r * 73 + 73), sent.get(1 + r));
            }
            assertArrayEquals(new byte[] {0, 96, watch.channel}, sent.get(4));
            // The completion dialog's message confirms the screen ended in success.
            assertEquals(app.getString(R.string.STRING_M3_EPHEMERIS_DIALOG_MESSAGE_COMPLETE),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aWatchThatNeverOpensTheEpoSessionIsAskedFiveTimesMoreThenTheUploadFails() throws Exception {
        // The file is zero-filled and exactly two records long; its content is not checked,
        // because the silent watch never lets the upload get past its opening write.
        CloudServer server = startEpoServer(new byte[2 * 73]);
        try {
            Watch820i watch = connected820i();
            // silent makes the simulated watch ignore writes, so the session never opens.
            watch.silent = true;

            Ephemerisfor820IActivitry screen = Robolectric.buildActivity(Ephemerisfor820IActivitry.class,
                    new Intent().putExtra("deviceName", "GoWatch 820i")).setup().get();
            screen.onStartClicked(null);
            until(() -> wrote(watch, (byte) 0, (byte) 75, watch.channel));
            // Twenty seconds of looper time cover all the repeats and the failure dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

            int starts = 0;
            for (byte[] value : watch.written) {
                if (Arrays.equals(value, new byte[] {0, 75, watch.channel})) {
                    starts++;
                }
            }
            // There are six identical opening writes: the first plus five repeats, the count this
            // test expects before the upload gives up.
            assertEquals(6, starts);
            assertEquals(app.getString(R.string.STRING_M3_EPHEMERIS_DIALOG_MESSAGE_FAILED),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anEpoUploadPausedWhileWaitingForTheWatchGoesOnAfterTheResume() throws Exception {
        CloudServer server = startEpoServer(new byte[2 * 73]);
        try {
            Watch820i watch = connected820i();
            watch.silent = true;

            ActivityController<Ephemerisfor820IActivitry> controller = Robolectric.buildActivity(Ephemerisfor820IActivitry.class,
                    new Intent().putExtra("deviceName", "GoWatch 820i")).setup();
            controller.get().onStartClicked(null);
            until(() -> wrote(watch, (byte) 0, (byte) 75, watch.channel));
            // Pausing and resuming while the screen waits for the watch must not stop the repeat
            // timing.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

            // the retries went on to their end instead of stalling behind the progress dialog
            assertEquals(app.getString(R.string.STRING_M3_EPHEMERIS_DIALOG_MESSAGE_FAILED),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            server.stop();
        }
    }

    /** The cloud replacement serving this EPO file, set as the app's cloud, with room to store the file. */
    private CloudServer startEpoServer(byte[] epo) throws Exception {
        // The temp dir is laid out as the server's file root, with the EPO file under the relative
        // path the server serves it from.
        File dir = Files.createTempDirectory("epo-cloud").toFile();
        File file = new File(dir, "goliferesources/epos/GOLiFEEPO.epo");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), epo);
        CloudServer server = CloudServer.start(0, 0, dir);
        // The app reads its cloud address from this property; tearDown clears it.
        System.setProperty("melridor.cloud.http", server.httpUrl());
        // Registers the external files dir as 10000 blocks with 5000 free and 5000 available, so a
        // free-space check on it sees room for the file.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 10000, 5000, 5000);
        return server;
    }

    /** An 820i that the Bluetooth link has connected. */
    private Watch820i connected820i() {
        // The watch is created before connect so that connect finds it.
        Watch820i watch = new Watch820i(MAC_820I, "MelriDor_IRONMAN");
        BleHelper.init(app);
        BleHelper.prepare();
        // Connects by MAC with no callback; the idle lets the connect finish on the main looper.
        BleHelper.connect(MAC_820I, null);
        idle();
        return watch;
    }
}
