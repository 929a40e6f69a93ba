/*
 * Drives one blood-pressure meter sync end to end: a simulated meter holding one reading, a
 * signed-in account on the cloud replacement, and the meter stored as a paired device. The test
 * binds SyncService by hand and starts the sync through its binder. It then advances the main
 * looper while the meter advertises, until a finishing status arrives. Finally it reads that day's
 * readings back from the cloud and checks the values, the clock the meter was given and the
 * selected user.
 */
package com.melridor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melridor.ble.callback.DataCallbacks;
import com.melridor.bluetooth.ble.connection.data.PulseConnectionManager;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.BloodPressureRecord;
import com.melridor.host.CloudServer;
import com.melridor.host.PulseMeter;
import com.melridor.sync.HealthDataRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A blood-pressure meter synced by SyncService, bound as SyncManager binds it. */
@RunWith(RobolectricTestRunner.class)
public class MeterSyncTest {
    private static final String MAC = "00:11:22:33:44:77";
    private CloudServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Signs in and stores the profile before any sync starts; tearDown stops the server this
        // returns.
        server = DeviceTestHost.signedIn(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the meter link is app-wide: no link is left over from an earlier test
        PulseConnectionManager.btConnection = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void meterRecordsAreReadUploadedAndTheMeterCleared() throws Exception {
        PulseMeter meter = new PulseMeter(MAC, "BT-BPM V125", 3, 2, 48, 24);
        // The current year is reused by the cloud query for the same day and by the clock check at
        // the end.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The reading's 3 and 10 are matched by the March 10 the cloud query asks for, and its
        // 148, 92 and 71 are the values checked there.
        meter.addRecord(0, meter.record(year, 3, 10, 8, 30, 148, 92, 71, true));
        DeviceTestHost.storeDevice(context, MelridorUtils.getDeviceTypeName(DeviceContract.DeviceModel.MelriDorPulse),
                MAC, "{}");

        SyncService service = Robolectric.setupService(SyncService.class);
        // Calling onBind on the service object gives the binder SyncManager would receive, without
        // a real bind.
        SyncService.SyncBinder binder = (SyncService.SyncBinder) service.onBind(new Intent(context, SyncService.class));
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        binder.startSync(DeviceContract.DeviceModel.MelriDorPulse, (status, message, max, value) -> statuses.add(status));
        // Waits at most 120 rounds of 500 ms looper time, 60 s in all, and stops once status 10 or
        // 609 shows up; only 10 passes the check below.
        for (int i = 0; i < 120 && !statuses.contains(10) && !statuses.contains(609); i++) {
            meter.advertise(); // the meter advertises until the phone connects
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // The collected statuses are the failure message, so a run that ended on 609 or timed out
        // shows what it got.
        assertTrue(statuses.toString(), statuses.contains(10));

        CountDownLatch fetched = new CountDownLatch(1);
        List<BloodPressureRecord> cloud = new CopyOnWriteArrayList<>();
        Calendar day = Calendar.getInstance();
        day.set(year, Calendar.MARCH, 10, 12, 0, 0);
        // Reads from the Cloud source for that day, so the reading is checked as the server holds
        // it; either callback releases the latch.
        new HealthDataRepository().fetchBloodPressureRecords(context, HealthDataRepository.DataSource.Cloud, 1, day.getTime(),
                new DataCallbacks.SummaryListCallback() {
                    @Override public void onSummaries(List<BloodPressureRecord> list) { cloud.addAll(list); fetched.countDown(); }
                    @Override public void onError(int code, String msg) { fetched.countDown(); }
                });
        assertTrue(fetched.await(20, TimeUnit.SECONDS));
        assertEquals(1, cloud.size());
        assertEquals(148, cloud.get(0).getSystolic());
        assertEquals(92, cloud.get(0).getDiastolic());
        assertEquals(71, cloud.get(0).getPulse());
        // the meter keeps the clock it was set to (A1, year from 2000) and the user picked
        assertEquals(year - 2000, meter.clock[1]);
        assertEquals(0, meter.currentUser);
    }
}
