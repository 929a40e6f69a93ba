package com.melridor.ui;

import static com.melridor.ui.MainFlowTest.EMAIL;
import static com.melridor.ui.MainFlowTest.PASSWORD;
import static com.melridor.ui.MainFlowTest.await;
import static com.melridor.ui.MainFlowTest.awaitStarted;
import static com.melridor.ui.MainFlowTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.host.Watch820i;
import com.melridor.run.general.R;
import com.melridor.ui.activity.AddDeviceForGoRUNActivity;
import com.melridor.ui.activity.ConnectionDeviceEnterPairingCodeActivity;
import com.melridor.ui.activity.FeaturesActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.util.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** The main flow's device jobs (issue 12), each from MainActivity's Device tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    static final String WATCH_MAC = "C0:11:22:33:48:21";
    static final String WATCH_PIN = "246810";

    CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start();
        Start.pointAt(cloud);
        cloud.addAccount(EMAIL, PASSWORD);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    static MainActivity deviceTab() {
        MainActivity main = openMain();
        ((RadioButton) main.findViewById(R.id.rb_dev)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Test side: the watch's advertisement (its name and the FD78 service) reaching the phone's scan. */
    static void advertise(BluetoothDevice device) {
        byte[] record = {3, 0x03, 0x78, (byte) 0xFD};
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, -48, record);
        }
    }

    /**
     * Test side: the phone's system bonding with a watch that shows {@code pin}: the PIN the app hands the system
     * decides whether the bond is made, and the system announces the new bond state.
     */
    static void systemBond(BluetoothDevice device, String pin) {
        boolean match = Arrays.equals(pin.getBytes(), shadowOf(device).getPin());
        shadowOf(device).setBondState(match ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                match ? Collections.singleton(device) : Collections.<BluetoothDevice>emptySet());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the Device tab's add button to the PIN screen of the advertising watch. */
    static ConnectionDeviceEnterPairingCodeActivity scanAndPick(MainActivity main, BluetoothDevice watch) throws Exception {
        main.deviceFragment.getView().findViewById(R.id.add_device).performClick();
        Intent add = awaitStarted(AddDeviceForGoRUNActivity.class);
        AddDeviceForGoRUNActivity scan = Robolectric.buildActivity(AddDeviceForGoRUNActivity.class, add).setup().get();
        advertise(watch);
        ListView found = (ListView) scan.findViewById(R.id.lv_scan_device);
        assertEquals(1, found.getAdapter().getCount());
        shadowOf(found).performItemClick(0);
        Intent pairing = awaitStarted(ConnectionDeviceEnterPairingCodeActivity.class);
        return Robolectric.buildActivity(ConnectionDeviceEnterPairingCodeActivity.class, pairing).setup().get();
    }

    @Test
    public void scanAndPairAWatchWithItsPinThenFindItListed() throws Exception {
        MainActivity main = deviceTab();
        Watch820i watch = new Watch820i(WATCH_MAC);
        shadowOf(watch.device).setName("GW002");

        ConnectionDeviceEnterPairingCodeActivity pin = scanAndPick(main, watch.device);
        ((EditText) pin.findViewById(R.id.edit_code)).setText(WATCH_PIN);
        systemBond(watch.device, WATCH_PIN);

        Intent features = awaitStarted(FeaturesActivity.class);
        assertEquals("w820i", features.getStringExtra("deviceId"));
        FeaturesActivity intro = Robolectric.buildActivity(FeaturesActivity.class, features).setup().get();
        intro.findViewById(R.id.ok).performClick();
        assertTrue(intro.isFinishing());

        DeviceRecord stored = MelridorUtils.getDatabase(main).getDeviceInfo("GW002");
        assertEquals(WATCH_MAC, stored.getMacAddress());
        assertTrue(new JSONObject(stored.getDetails()).getBoolean("supportNotification"));
        main.deviceFragment.onActivityResult(0, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.deviceFragment.getView().findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aWrongPinShowsTheCodesMessage() throws Exception {
        MainActivity main = deviceTab();
        Watch820i watch = new Watch820i(WATCH_MAC);
        shadowOf(watch.device).setName("GW002");

        ConnectionDeviceEnterPairingCodeActivity pin = scanAndPick(main, watch.device);
        ((EditText) pin.findViewById(R.id.edit_code)).setText("135790");
        systemBond(watch.device, WATCH_PIN);

        await(pin::isFinishing);
        assertEquals(AppUtils.getErrorMessage(28, "DEVICE NOT FOUND"), ShadowToast.getTextOfLatestToast());
        assertNull(MelridorUtils.getDatabase(main).getDeviceInfo("GW002"));
    }
}
