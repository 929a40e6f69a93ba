/*
 * Robolectric tests that start the DFU service for a Care X band with the intent extras the update
 * path uses: device type, address and HEX image path. A simulated CareXBand records what is
 * written to it. setUp enables the Bluetooth adapter, registers a launcher screen, gives
 * AlarmScheduler its context, stores the paired band, and collects every error code broadcast
 * locally under BROADCAST_ERROR. tearDown closes the app-wide CareXProfiles connection. The tests
 * check the size and CRC sent in the init frame, the rejection of a bad checksum or a missing
 * file, and the service's START_NOT_STICKY return.
 */
package com.melridor.service.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melridor.service.DeviceTestHost;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.host.CareXBand;
import com.melridor.service.dfu.v20160706.DfuService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A Care X firmware update started as DfuController starts the DFU service, with the image read from a HEX file. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * The same address is used for the stored device, the simulated band and the intent, so the
     * service finds and connects to that band.
     */
    private static final String MAC = "C0:11:22:33:44:59";
    private Application app;
    /**
     * Filled by the local broadcast receiver in the order errors arrive. An empty list means the
     * update raised no error.
     */
    private final List<Integer> errors = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the installed app has a launcher screen, which the connection's status notification opens
        DeviceTestHost.registerLauncher(app);
        // the main screen hands the scheduler its context before any update can start
        AlarmScheduler.setAppContext(app);
        // Stores the band as a paired device with the given pair code and pair time before any
        // update starts.
        DeviceTestHost.storeDevice(app, "MelriDor_CAREX", MAC, "{\"pairCode\":\"1234\",\"pairTime\":\"100\"}");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra records 0.
                errors.add(intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0));
            }
        }, new IntentFilter("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR"));
    }

    @After
    public void tearDown() {
        // the band's connection is an app-wide singleton: leave it closed for the next test
        CareXProfiles.profile.disconnectDevice2();
        CareXProfiles.profile.uninit();
        CareXProfiles.profile.setAppContext(null);
        CareXProfiles.profile.setServiceContext(null);
    }

    /**
     * Writes the text as ASCII to carex.hex in the app's files directory, replacing any earlier
     * content, and returns that file.
     */
    private File image(String text) throws Exception {
        File file = new File(app.getFilesDir(), "carex.hex");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    private void update(File file) {
        Intent intent = new Intent(app, DfuService.class)
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREX")
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", MAC)
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", file.getPath());
        // create() followed by startCommand(0, 1) runs onStartCommand with this intent, as a real
        // start would.
        Robolectric.buildService(DfuService.class, intent).create().startCommand(0, 1);
        // Two seconds of main-looper time let the connection and the writes to the band run before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theImageSizeAndCrcGoToTheBandInTheInitFrame() throws Exception {
        CareXBand band = new CareXBand(MAC);
        band.firmwareVersion = "2.02.01";
        // "12345" at 0x1000 and "6789" right after it, then the end record
        update(image(":051000003132333435EC\r\n:041005003637383909\r\n:00000001FF\r\n"));

        byte[] init = null;
        // Keeps the last write that is 11 bytes long and has 0x34 in byte 0 and 0x02 in byte 2.
        // Bytes 3 to 10 hold two little-endian ints.
        for (byte[] value : band.written) {
            if (value.length == 11 && value[0] == 0x34 && value[2] == 0x02) {
                init = value;
            }
        }
        assertTrue("no init frame in " + band.written.size() + " writes, errors " + errors, init != null);
        ByteBuffer params = ByteBuffer.wrap(init, 3, 8).order(ByteOrder.LITTLE_ENDIAN);
        // The image size is 9 bytes: 5 from the first record plus 4 from the second, joined
        // because the second record starts at 0x1005, right after the first.
        assertEquals(9, params.getInt());
        // 0x29B1 is the standard check value of CRC-16/CCITT-FALSE over "123456789". It is carried
        // in a 32-bit field.
        assertEquals(0x29B1, params.getInt()); // CRC-16/CCITT of "123456789"
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void aMalformedImageIsRejectedAsAnInvalidFile() throws Exception {
        // Only a band at this address has to exist. Its firmware version plays no part before the
        // file is rejected.
        new CareXBand(MAC);
        // the second record's checksum is wrong
        update(image(":051000003132333435EC\r\n:04100500363738390A\r\n:00000001FF\r\n"));
        // Only the first reported error is checked.
        assertEquals(256 + 2, (int) errors.get(0));
    }

    @Test
    public void aMissingImageIsReportedAndNothingIsSentToTheBand() throws Exception {
        CareXBand band = new CareXBand(MAC);
        band.firmwareVersion = "2.02.01";
        update(new File(app.getFilesDir(), "missing.hex"));
        // The list must hold exactly one error code, and the band must record no connection, so
        // nothing is sent.
        assertEquals("[257]", errors.toString());
        assertEquals(0, band.connections);
    }

    @Test
    public void theSystemDoesNotRestartTheUpdateWithoutItsIntent() {
        Intent intent = new Intent(app, DfuService.class)
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE", "MelriDor_CAREX")
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", new File(app.getFilesDir(), "missing.hex").getPath());
        // a sticky service comes back after its process dies with a null intent
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(DfuService.class).create().get().onStartCommand(intent, 0, 1));
    }
}
