/*
 * Exercises HealthDao, the store returned by MelridorUtils.getDatabase, with one record kind per
 * test. Each test saves records and reads them back by time range, key or count. The tests fix the
 * range rules (epoch milliseconds with both bounds inclusive) and show that a repeated sleep
 * timestamp or device MAC replaces the earlier row. They also cover which goal applies on a date,
 * how moods are filtered by sync state, and the newest-first order of activities. The sizes and
 * counts asserted assume the store holds nothing else when each test starts.
 */
package com.melridor.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.AccountHistory;
import com.melridor.health.Activity2;
import com.melridor.health.ActivityType;
import com.melridor.health.BloodPressureRecord;
import com.melridor.health.DeviceRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.MedicationRecord;
import com.melridor.health.MoodRecord;
import com.melridor.health.OxygenRecord;
import com.melridor.health.PressureRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The local health store, reached as the app reaches it: MelridorUtils.getDatabase(context). */
@RunWith(RobolectricTestRunner.class)
public class HealthStoreTest {

    /**
     * Every other instant is T plus or minus seconds or whole days (86400000 ms), so each record
     * sits at a known offset from one moment.
     */
    private static final long T = 1700000000000L; // 2023-11-14 22:13:20 UTC
    private Context context;
    private HealthDao dao;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // This is the same store the app reaches for this context, so the tests see exactly what
        // app code would read.
        dao = MelridorUtils.getDatabase(context);
    }

    @Test
    public void stepsAndStepGoals() {
        StepRecord3 steps = new StepRecord3();
        steps.setSteps(1234);
        steps.setTimestamp(new Date(T));
        steps.setSourceName("MelriDor_CARE");
        dao.saveStepRecords(new ArrayList<>(Arrays.asList(steps)));
        // A window of one second on each side of T finds the record.
        List<StepRecord3> read = dao.getStepRecords(T - 1000, T + 1000);
        assertEquals(1, read.size());
        assertEquals(1234, read.get(0).getSteps());
        // A window that starts one millisecond after T misses it, so the lower bound is compared
        // against the exact stored timestamp.
        assertEquals(0, dao.getStepRecords(T + 1, T + 1000).size());

        // Goals are keyed by their day's start in seconds.
        StepRecord2 older = new StepRecord2();
        older.setStepGoal(6000);
        older.setTimestamp(new Date(T - 3 * 86400000L));
        StepRecord2 newer = new StepRecord2();
        newer.setStepGoal(9000);
        newer.setTimestamp(new Date(T));
        dao.saveStepGoals(new ArrayList<>(Arrays.asList(older, newer)));
        // Asked for one day before T, the store returns the goal in force then: the 6000 saved
        // three days back, not the 9000 saved at T.
        assertEquals(6000, dao.getStepGoalAt(new Date(T - 86400000L)).getStepGoal());
        assertEquals(9000, dao.getLatestStepGoal().getStepGoal());
        // The goals at T−3 days and at T both fall in the range T−4 days to T, so the goal sitting
        // on the upper bound is included.
        assertEquals(2, dao.getStepGoals(T - 4 * 86400000L, T).size());
    }

    @Test
    public void sleepRecordsShareOneRowPerTimestamp() {
        SleepRecord2 first = new SleepRecord2();
        first.setTimestamp(new Date(T));
        first.setScore(2);
        SleepRecord2 again = new SleepRecord2();
        again.setTimestamp(new Date(T));
        again.setScore(4);
        dao.saveSleepRecords(new ArrayList<>(Arrays.asList(first)));
        // The second save has the same timestamp, so it replaces the first row instead of adding
        // one; the later score of 4 wins.
        dao.saveSleepRecords(new ArrayList<>(Arrays.asList(again)));
        // A zero-width range from T to T is valid and returns the record stored exactly at T.
        List<SleepRecord2> read = dao.getSleepRecords(T, T);
        assertEquals(1, read.size());
        assertEquals(4, read.get(0).getScore());
    }

    @Test
    public void heartRateAndSpO2() {
        HeartRateRecord2 pulse = new HeartRateRecord2();
        pulse.setTimestamp(new Date(T));
        pulse.setPulse(72);
        pulse.setSourceName("MelriDor_CARE2");
        dao.savePulseRecords(new ArrayList<>(Arrays.asList(pulse)));
        OxygenRecord oxygen = new OxygenRecord();
        oxygen.setTimestamp(new Date(T + 60000));
        oxygen.setSpO2(97);
        oxygen.setSourceName("MelriDor_CARE2");
        dao.saveSpo2Records(new ArrayList<>(Arrays.asList(oxygen)));

        assertEquals(72, dao.getPulseRecords(T, T + 60000).get(0).getPulse());
        // The SpO2 reading at T+60000 is found with T+60000 as the upper bound but not with
        // T+59999, so the upper bound is inclusive.
        assertEquals(97, dao.getSpo2Records(T, T + 60000).get(0).getSpO2());
        // The count covers pulse rows across all time; the SpO2 row is not counted.
        assertEquals(1, dao.countPulseRecords());
        assertEquals(0, dao.getSpo2Records(T, T + 59999).size());
    }

    @Test
    public void weightGoalsAndBloodPressure() {
        WeightRecord weight = new WeightRecord();
        weight.setWeight(70.5f);
        weight.setTimestamp(new Date(T));
        dao.saveWeightRecords(new ArrayList<>(Arrays.asList(weight)));
        assertEquals(70.5f, dao.getWeightRecords(T, T).get(0).getWeight(), 0.001f);

        PressureRecord goal = new PressureRecord();
        goal.setTargetWeight(65f);
        goal.setStartDate(new Date(T - 86400000L));
        dao.saveWeightGoals(new ArrayList<>(Arrays.asList(goal)));
        // A weight goal applies from its start date onward. At T, the goal that began at T−1 day
        // is returned; at T−2 days, before it began, there is none and the result is null.
        assertEquals(65f, dao.getLatestWeightGoal(new Date(T)).getTargetWeight(), 0.001f);
        assertNull(dao.getLatestWeightGoal(new Date(T - 2 * 86400000L)));

        BloodPressureRecord bp = new BloodPressureRecord();
        bp.setSystolic(121);
        bp.setDiastolic(79);
        bp.setPulse(66);
        bp.setTimestamp(new Date(T));
        dao.saveBpms(new ArrayList<>(Arrays.asList(bp)));
        BloodPressureRecord readBp = dao.getBpms(T, T).get(0);
        assertEquals(121, readBp.getSystolic());
        assertEquals(79, readBp.getDiastolic());
        assertEquals(1, dao.countBpms());
    }

    @Test
    public void moodsAndTheirSyncFlag() {
        MoodRecord synced = new MoodRecord();
        synced.setMood("happy");
        synced.setTimestamp(new Date(T));
        // The committed flag marks a mood that is already on the server, and getUnsyncedMoods
        // returns only moods without it, here the pending one.
        synced.setCommitted(true);
        MoodRecord pending = new MoodRecord();
        pending.setMood("tired");
        pending.setComment("late night");
        pending.setTimestamp(new Date(T + 1000));
        dao.saveMoods(new ArrayList<>(Arrays.asList(synced, pending)));

        // Both moods, at T and T+1000, fall inside the inclusive range T to T+1000.
        assertEquals(2, dao.getMoods(T, T + 1000).size());
        List<MoodRecord> unsynced = dao.getUnsyncedMoods();
        assertEquals(1, unsynced.size());
        assertEquals("late night", unsynced.get(0).getComment());
    }

    @Test
    public void medicationAndDrugs() {
        MedicationRecord reminder = new MedicationRecord();
        reminder.setDrugName("Aspirin");
        reminder.setRepeatDays(new byte[] {1, 0, 1, 0, 1, 0, 0});
        // A reminder is saved as a single record and looked up by its drug name.
        dao.saveDrugReminderInfo(reminder);
        MedicationRecord read = dao.getDrugReminderInfo("Aspirin");
        assertArrayEquals(new byte[] {1, 0, 1, 0, 1, 0, 0}, read.getRepeatDays());
        // The record read back carries 30 alarm entries in its dosing time info, although none
        // were set before saving.
        assertEquals(30, read.getDosingTimeInfo().getAlarms().size());

        ActivityType drug = new ActivityType();
        drug.setDrugName("Ibuprofen");
        dao.saveDrugInfo(drug);
        assertEquals("Ibuprofen", dao.getDrugInfo("Ibuprofen").getDrugName());
        // A drug name that was never saved gives null.
        assertNull(dao.getDrugInfo("Paracetamol"));
    }

    @Test
    public void devicesProfileAndAccounts() {
        DeviceRecord device = new DeviceRecord();
        device.setProductLine("MelriDor_CARE");
        device.setMacAddress("AA:BB:CC:DD:EE:FF");
        device.setDetails("{\"firmwareVersion\":\"2.01.02\"}");
        dao.saveDeviceInfo(device, device.getMacAddress());
        device.setDetails("{\"firmwareVersion\":\"2.02.00\"}");
        // The second save under the same MAC address with new details leaves one device row,
        // holding the second details.
        dao.saveDeviceInfo(device, device.getMacAddress());
        assertEquals(1, dao.getDeviceInfos().size());
        // getDeviceInfo looks up by product line; a line that was never saved gives null.
        assertEquals("{\"firmwareVersion\":\"2.02.00\"}", dao.getDeviceInfo("MelriDor_CARE").getDetails());
        assertNull(dao.getDeviceInfo("MelriDor_CAREX"));

        UserProfile profile = new UserProfile();
        profile.setFullname("Ann Lee");
        profile.setSystemUnit("imperial");
        dao.saveMemberProfile(profile);
        assertEquals("imperial", dao.getMemberProfile().getSystemUnit());

        AccountHistory account = new AccountHistory();
        account.setUserName("ann@example.org");
        account.setLastUpdateTime(T);
        dao.saveAccountHistory(account);
        assertEquals("ann@example.org", dao.getAccountHistories().get(0).getUserName());
    }

    @Test
    public void activitiesNewestFirst() {
        Activity2 morning = new Activity2();
        morning.setActivityId(11);
        morning.setTitle("Morning run");
        morning.setStartTime("2023-11-14 07:00:00");
        Activity2 evening = new Activity2();
        evening.setActivityId(12);
        evening.setTitle("Evening ride");
        evening.setStartTime("2023-11-14 19:00:00");
        dao.saveActivities(new ArrayList<>(Arrays.asList(morning, evening)));

        assertEquals("Morning run", dao.getActivityById(11).getTitle());
        List<Activity2> all = dao.getActivities();
        assertEquals(2, all.size());
        // getActivities lists the 19:00 ride (id 12) before the 07:00 run, although the run was
        // saved first, so results are ordered by start time, newest first.
        assertEquals(12, all.get(0).getActivityId());
    }
}
