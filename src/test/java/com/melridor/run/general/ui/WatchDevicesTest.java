/*
 * Robolectric tests for the device list, the new-device chooser, the recommendation screen and
 * taking over a watch already bonded in the phone's settings. setUp signs in through the splash
 * flow against a fresh local cloud server. It leaves Bluetooth off; the tests that need it turn it
 * on. Screens opened by a click are read back with started(), which pops the application's queue
 * of started intents in order.
 */
package com.melridor.run.general.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.health.DeviceRecord;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;
import com.melridor.host.WatchXPro;
import com.melridor.run.general.R;
import com.melridor.run.general.ble.BleController;
import com.melridor.run.general.common.ActivityRepository;
import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Device screen: the stored watches with their link status, and the way to add one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionAccountManager.class)
public class WatchDevicesTest {
    private CloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        Start.pointAt(server);
        server.addAccount("runner@example.com", "secret-pass");
        app = RuntimeEnvironment.getApplication();
        ServicePack.install(app, server.httpUrl());
        // Cleared so the sign-in builds a fresh store and nothing stored by an earlier test shows
        // in the lists.
        ActivityRepository.DeviceStore = null;
        ActivityRepository.UnitSettings = null;
        WatchFlow.startSignedIn(app, "runner@example.com", "secret-pass");
    }

    @After
    public void tearDown() {
        // Only the X-PRO config is reset, as X-PRO is the only model simulated in these tests.
        WatchXProDeviceConfig.info.uninit();
        WatchXProDeviceConfig.info.setAppContext(null);
        server.stop();
    }

    /**
     * Each call consumes one intent from the queue, so consecutive calls see activities in the
     * order they were started; null means nothing was started since the last call.
     */
    private String started() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Stores a record with model and MAC only, no details, which is enough for the list to show
     * name and link status.
     */
    private static void store(String model, String mac) {
        DeviceRecord watch = new DeviceRecord();
        watch.setProductLine(model);
        watch.setMacAddress(mac);
        ActivityRepository.DeviceStore.saveDeviceInfo(watch, mac);
    }

    /**
     * Reads a text view inside a list row, so it works on adapter-made views that are not attached
     * to the activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheStoredWatchesWithTheirLinkStatusAndOpensTheirPages() {
        store("GoWatchXPRO", "FF:FF:FF:00:00:01");
        store("GoWatch110i", "00:90:21:00:00:02");
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        ListView list = devices.findViewById(R.id.lv_device);
        assertEquals(2, list.getAdapter().getCount());
        View xpro = list.getAdapter().getView(0, null, list);
        View w110i = list.getAdapter().getView(1, null, list);
        assertEquals(devices.getString(R.string.STRING_M3_1_XPRO), text(xpro, R.id.tv_device_item_name));
        assertEquals(devices.getString(R.string.STRING_M3_1_DISCONN), text(xpro, R.id.tv_device_item_status));
        assertEquals(devices.getString(R.string.STRING_M3_1_110i), text(w110i, R.id.tv_device_item_name));
        assertEquals(devices.getString(R.string.STRING_M3_1_DISCONN), text(w110i, R.id.tv_device_item_status));

        // The position argument selects the row; the detail screen started depends on that row's
        // model.
        list.performItemClick(xpro, 0, 0);
        assertEquals("com.melridor.run.general.ui.DeviceX_ProDetailActivity", started());
        list.performItemClick(w110i, 1, 1);
        assertEquals("com.melridor.run.general.ui.Device110iDetailActivity", started());
    }

    @Test
    public void theLinkStatusFollowsTheWatch() {
        String mac = "C0:11:22:33:77:05";
        // Bluetooth and the alarm scheduler's context are set only here, because this is the only
        // test in this file that connects to a watch.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AlarmScheduler.setAppContext(app);
        store("GoWatchXPRO", mac);
        // Creates the simulated watch at this MAC so the connect below has something to link to;
        // the object itself is not kept.
        new WatchXPro(mac);
        BleController.instance.init(app);
        BleController.instance.initialize();
        BleController.instance.setMacAddress(mac);
        BleController.instance.connect(false, false);
        shadowOf(Looper.getMainLooper()).idle();

        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        ListView list = devices.findViewById(R.id.lv_device);
        View xpro = list.getAdapter().getView(0, null, list);
        // The row built after the connect shows the connected text.
        assertEquals(devices.getString(R.string.STRING_M3_1_CONN), text(xpro, R.id.tv_device_item_status));

        // The screen polls the link: the dropped link shows at the next poll.
        BleController.instance.disconnect();
        // Advancing the main looper's clock by three seconds lets the screen's poll run; the row
        // view read here is the one fetched before the disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(devices.getString(R.string.STRING_M3_1_DISCONN), text(xpro, R.id.tv_device_item_status));
    }

    @Test
    public void withNoWatchTheListRecommendsOne() {
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        ListView list = devices.findViewById(R.id.lv_device);
        assertEquals(1, list.getAdapter().getCount());
        View none = list.getAdapter().getView(0, null, list);
        assertEquals(devices.getString(R.string.STRING_M3_1_NONE), text(none, R.id.tv_device_item_name));
        list.performItemClick(none, 0, 0);
        assertEquals(NewDeviceRecommendActivity.class.getName(), started());
    }

    @Test
    public void addingAWatchOpensTheSearchForTheChosenModel() {
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        devices.onAddDeviceClicked(null);
        assertEquals(SelectNewDeviceActivity.class.getName(), started());

        String[][] choices = {
                {"com.melridor.run.general.ui.Searh820iDeviceActivity", app.getString(R.string.STRING_M3_1_820i)},
                {"com.melridor.run.general.ui.SearhXPRODeviceActivity", app.getString(R.string.STRING_M3_1_XPRO)},
                {"com.melridor.run.general.ui.Searh110iDeviceActivity", app.getString(R.string.STRING_M3_1_110i)},
        };
        for (int i = 0; i < choices.length; i++) {
            SelectNewDeviceActivity select = Robolectric.buildActivity(SelectNewDeviceActivity.class).setup().get();
            ListView list = select.findViewById(R.id.lv_selectnewdevice);
            // The label at position i must match the name passed on to the search screen in the
            // same row of choices.
            assertEquals(choices[i][1], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent search = shadowOf(app).getNextStartedActivity();
            assertEquals(choices[i][0], search.getComponent().getClassName());
            assertEquals(choices[i][1], search.getStringExtra("deviceName"));
            assertTrue(select.isFinishing());
        }
    }

    @Test
    public void aWatchPairedInThePhonesSettingsIsTakenAsItIs() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice watch = adapter.getRemoteDevice("FF:FF:FF:00:00:07");
        shadowOf(watch).setName("MelriDor_X-PRO");
        shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
        store("GoWatchXPRO", "FF:FF:FF:00:00:01");

        ActivityController<SelectNewDeviceActivity> screen = Robolectric.buildActivity(SelectNewDeviceActivity.class).setup();
        SelectNewDeviceActivity select = screen.get();
        ListView list = select.findViewById(R.id.lv_selectnewdevice);
        // Position 1 is the X-PRO entry, matching the chooser order checked in the test above.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(select.getString(R.string.STRING_M3_SYSTEM_PAIRING_MSG), shadowOf(question).getMessage().toString());
        // Nothing has started yet: the question has to be answered first.
        assertNull(started());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WatchFlow.until(select::isFinishing);
        screen.pause();

        List<DeviceRecord> stored = ActivityRepository.DeviceStore.getDeviceInfos();
        // Only one record remains, so the earlier X-PRO record at the other MAC does not stay next
        // to the new one.
        assertEquals(1, stored.size());
        assertEquals("GoWatchXPRO", stored.get(0).getModel());
        assertEquals("FF:FF:FF:00:00:07", stored.get(0).getMacAddress());
        // The bonded MAC is also written to the X-PRO settings preferences under macAddress; the
        // empty default would fail the check if it were missing.
        assertEquals("FF:FF:FF:00:00:07", app.getSharedPreferences("Seletc_XPRO_Setting", Context.MODE_PRIVATE).getString("macAddress", ""));
    }

    @Test
    public void theRecommendedWatchesOpenTheirOwnSearch() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        NewDeviceRecommendActivity recommend = Robolectric.buildActivity(NewDeviceRecommendActivity.class).setup().get();
        recommend.onAddNew820iDeviceClcked(null);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals("com.melridor.run.general.ui.Searh820iDeviceActivity", search.getComponent().getClassName());
        assertEquals(app.getString(R.string.STRING_M3_1_820i), search.getStringExtra("deviceName"));

        // A freshly built screen is used for the second button.
        recommend = Robolectric.buildActivity(NewDeviceRecommendActivity.class).setup().get();
        recommend.onAddNewXPRODeviceClcked(null);
        search = shadowOf(app).getNextStartedActivity();
        assertEquals("com.melridor.run.general.ui.SearhXPRODeviceActivity", search.getComponent().getClassName());
    }
}
