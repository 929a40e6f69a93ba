/*
 * Checks the pairing and handshake of Watch820iDeviceConfig.info against a Watch820i host. The
 * test reuses WatchConnectionTest's launcher and adapter setup and stores a device record with
 * empty details. It then initializes and connects the shared connection and idles the main looper.
 * It expects exactly three writes and the watch's version reply stored in the record. tearDown
 * resets the shared static connection.
 */
package com.melridor.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melridor.bluetooth.ble.connection.data.Watch820iDeviceConfig;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.host.Watch820i;
import com.melridor.service.DeviceTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GoWatch 820i link (PairingConnection) driving the activity-protocol handshake against the Watch820i stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchPairingTest {
    private static final String MAC = "C0:11:22:33:48:20";

    @After
    public void tearDown() {
        // info is shared static state, so it is uninitialized and its context cleared after every
        // run, including a failed one.
        Watch820iDeviceConfig.info.uninit();
        Watch820iDeviceConfig.info.setAppContext(null);
    }

    @Test
    public void theHandshakeOnTheWatchChannelEndsWithItsVersionStored() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        WatchConnectionTest.allowLaunchIntent(context);
        AlarmScheduler.setAppContext(context);
        // The record is stored before connecting so that the version reply has an entry to be
        // written into.
        DeviceTestHost.storeDevice(context, "GoWatch820i", MAC, "{}");
        Watch820i watch = new Watch820i(MAC);
        Watch820iDeviceConfig.info.setAppContext(context);
        Watch820iDeviceConfig.info.init2();
        Watch820iDeviceConfig.info.setMacAddress(MAC, null);
        Watch820iDeviceConfig.info.connectDevice2(false, true);
        shadowOf(Looper.getMainLooper()).idle();

        // pairing request, then the handshake and the version request on the channel the watch gave
        assertEquals(3, watch.written.size());
        assertArrayEquals(new byte[] {0, 0x12, 5}, watch.written.get(1));
        assertArrayEquals(new byte[] {0, 13, 5, 1}, watch.written.get(2));
        DeviceRecord stored = MelridorUtils.getDatabase(context).getDeviceInfo("GoWatch820i");
        assertEquals("8.20.3", new JSONObject(stored.getDetails()).getString("firmwareVersion"));
    }
}
