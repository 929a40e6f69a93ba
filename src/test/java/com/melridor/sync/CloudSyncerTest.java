/*
 * Robolectric tests of CloudSyncer uploads and HealthDataRepository downloads against a local
 * CloudServer that Start is pointed at. setUp adds an account and logs in through EmailAccountApi,
 * which must succeed before any test body runs. The round-trip test uploads one record of each
 * kind, clears the local database, and fetches each kind back from the cloud. Other tests expire
 * sessions to force a re-login, break the saved password, or switch to a German locale. Answer
 * adapts every callback interface to one latch, so each asynchronous call can be awaited and its
 * list or error inspected.
 */
package com.melridor.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melridor.account.EmailAccountApi;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.ble.callback.TransferCallbacks;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.BloodPressureRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.MoodRecord;
import com.melridor.health.OxygenRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** CloudSyncer's uploads and HealthDataRepository's downloads against the cloud replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncerTest {

    private static final String EMAIL = "ada@example.org";
    private static final String PASSWORD = "correct horse";

    private CloudServer server;
    private Context context;
    private Date noon;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, stopped in tearDown, so accounts and sessions do not carry
        // over.
        server = CloudServer.start();
        Start.pointAt(server);
        context = RuntimeEnvironment.getApplication();
        server.addAccount(EMAIL, PASSWORD);
        Answer login = new Answer();
        new EmailAccountApi().login(context, EMAIL, PASSWORD, login);
        // The login must report code 0. Its message is used as the failure text.
        assertEquals(login.await().message, 0, login.code);
        Calendar day = Calendar.getInstance();
        // A fixed noon reference, with milliseconds cleared in the next line, anchors every
        // record's timestamp and the fetch calls.
        day.set(2026, Calendar.MARCH, 10, 12, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        noon = day.getTime();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What a callback reports, waited for. */
    static class Answer implements SyncCallbacks.SyncDoneCallback, TransferCallbacks.PowerCallback,
            DataCallbacks.AlertListCallback, DataCallbacks.GoalListCallback, DataCallbacks.ReportListCallback,
            DataCallbacks.SampleListCallback, DataCallbacks.EntryListCallback, DataCallbacks.SummaryListCallback,
            DataCallbacks.RecordListCallback, DataCallbacks.LevelListCallback, DataCallbacks.SingleItemCallback {
        /**
         * Count 1: the first callback of any kind releases await(). Later callbacks change
         * nothing.
         */
        final CountDownLatch done = new CountDownLatch(1);
        List<?> list;
        /**
         * Stays 0 unless onError runs, which is why 0 means success in the checks.
         */
        int code;
        String message;

        private void got(List<?> l) { list = l; done.countDown(); }
        @Override public void onSuccess() { done.countDown(); }
        @Override public void onPower(boolean b) { done.countDown(); }
        @Override public void onAlerts(List<StepRecord3> l) { got(l); }
        @Override public void onGoals(List<StepRecord2> l) { got(l); }
        @Override public void onReports(List<SleepRecord2> l) { got(l); }
        @Override public void onSamples(List<WeightRecord> l) { got(l); }
        @Override public void onEntries(List<MoodRecord> l) { got(l); }
        @Override public void onSummaries(List<BloodPressureRecord> l) { got(l); }
        @Override public void onRecords(List<HeartRateRecord2> l) { got(l); }
        @Override public void onLevels(List<OxygenRecord> l) { got(l); }
        /**
         * A single profile is wrapped in a one-element list, so first() works for it too.
         */
        @Override public void onItemLoaded(UserProfile p) { got(Arrays.asList(p)); }
        @Override public void onError(int code, String msg) { this.code = code; this.message = msg; done.countDown(); }

        Answer await() throws InterruptedException {
            // Waits up to 20 seconds, and fails with "no answer" if no callback arrived.
            assertEquals("no answer", true, done.await(20, TimeUnit.SECONDS));
            return this;
        }

        @SuppressWarnings("unchecked")
        <T> T first() {
            assertEquals(message, 0, code);
            assertEquals(1, list.size());
            return (T) list.get(0);
        }
    }

    /**
     * Returns a new mutable ArrayList holding only the record.
     */
    private static <T> ArrayList<T> listOf(T record) {
        return new ArrayList<>(Arrays.asList(record));
    }

    private Date at(int hour) {
        // Offset from noon in hours, computed in long milliseconds. For example, at(8) is noon
        // minus 4 × 3,600,000 ms, and at(0) is midnight at the start of that day.
        return new Date(noon.getTime() + (hour - 12) * 3_600_000L);
    }

    private void uploaded(Answer answer) throws InterruptedException {
        // Waits for the callback and requires code 0, so each upload finishes before the next one
        // starts.
        assertEquals(answer.await().message, 0, answer.code);
    }

    private HeartRateRecord2 pulse(int value) {
        HeartRateRecord2 pulse = new HeartRateRecord2();
        pulse.setPulse(value);
        // Every pulse carries the same timestamp, 9:00 on the reference day, within the day
        // fetched later.
        pulse.setTimestamp(at(9));
        pulse.setSourceName("MelriDor_CARE2");
        return pulse;
    }

    @Test
    public void eachRecordKindGoesUpAndComesBackIntoTheStore() throws Exception {
        CloudSyncer syncer = new CloudSyncer();
        CloudSyncer.SyncTarget cloud = CloudSyncer.SyncTarget.Cloud;

        WeightRecord weight = new WeightRecord();
        weight.setWeight(61.5f);
        weight.setTimestamp(at(8));
        Answer a = new Answer();
        syncer.syncWeightRecords(context, cloud, listOf(weight), a);
        uploaded(a);

        StepRecord3 steps = new StepRecord3();
        steps.setSteps(1200);
        steps.setCalories(50);
        steps.setDistance(900);
        steps.setTimestamp(at(10));
        steps.setSourceName("MelriDor_CARE2");
        syncer.syncStepRecords3(context, cloud, listOf(steps), a = new Answer());
        uploaded(a);

        SleepRecord2 sleep = new SleepRecord2();
        sleep.setScore(2);
        sleep.setTimestamp(at(3));
        sleep.setSourceName("MelriDor_CARE2");
        syncer.syncSleepRecords(context, cloud, listOf(sleep), a = new Answer());
        uploaded(a);

        syncer.syncHeartRateRecords(context, cloud, listOf(pulse(72)), a = new Answer());
        uploaded(a);

        OxygenRecord spo2 = new OxygenRecord();
        spo2.setSpO2(97);
        spo2.setTimestamp(at(9));
        spo2.setSourceName("MelriDor_CARE2");
        syncer.syncOxygenRecords(context, cloud, listOf(spo2), a = new Answer());
        uploaded(a);

        StepRecord2 goal = new StepRecord2();
        goal.setStepGoal(9000);
        goal.setTimestamp(at(0));
        syncer.syncStepRecords2(context, cloud, listOf(goal), a = new Answer());
        uploaded(a);

        MoodRecord mood = new MoodRecord();
        mood.setMood("happy");
        mood.setComment("a long walk");
        mood.setInputSource("app");
        mood.setTimestamp(at(11));
        syncer.syncMoodRecords(context, cloud, listOf(mood), a = new Answer());
        uploaded(a);

        BloodPressureRecord bp = new BloodPressureRecord();
        bp.setSystolic(118);
        bp.setDiastolic(76);
        bp.setPulse(64);
        bp.setBpLevel("green");
        bp.setTimestamp(at(7));
        syncer.syncBloodPressureRecords(context, cloud, listOf(bp), a = new Answer());
        uploaded(a);

        // Clears the local store, so every value fetched below has to come from the server.
        MelridorUtils.getDatabase(context).clearAll(false);
        HealthDataRepository repository = new HealthDataRepository();
        HealthDataRepository.DataSource source = HealthDataRepository.DataSource.Cloud;

        repository.fetchWeightRecords(context, source, 1, noon, a = new Answer());
        assertEquals(61.5f, a.await().<WeightRecord>first().getWeight(), 0.01f);
        repository.fetchStepRecords(context, source, 1, noon, a = new Answer());
        assertEquals(1200, a.await().<StepRecord3>first().getSteps());
        repository.fetchSleepRecords(context, source, 1, noon, a = new Answer());
        // The uploaded score is read back from the first sleep segment of the fetched record.
        assertEquals(2, a.await().<SleepRecord2>first().getSleepSegments().get(0).getScore());
        repository.fetchHeartRateRecords(context, source, 1, noon, a = new Answer());
        assertEquals(72, a.await().<HeartRateRecord2>first().getPulse());
        repository.fetchSpo2Records(context, source, 1, noon, a = new Answer());
        assertEquals(97, a.await().<OxygenRecord>first().getSpO2());
        repository.fetchStepGoals(context, source, 1, noon, a = new Answer());
        assertEquals(9000, a.await().<StepRecord2>first().getStepGoal());
        repository.fetchMoodRecords(context, source, 1, noon, a = new Answer());
        assertEquals("a long walk", a.await().<MoodRecord>first().getComment());
        repository.fetchBloodPressureRecords(context, source, 1, noon, a = new Answer());
        assertEquals(118, a.await().<BloodPressureRecord>first().getSystolic());
    }

    /** An ended session (401) makes both sides log in again with the saved account and send once more. */
    @Test
    public void a401LogsInOnceAndRetries() throws Exception {
        // Ends the session opened in setUp, so the upload first gets a 401 and must log in again.
        server.expireSessions();
        Answer a = new Answer();
        new CloudSyncer().syncHeartRateRecords(context, CloudSyncer.SyncTarget.Cloud, listOf(pulse(66)), a);
        uploaded(a);

        // Ends the session again, so the fetch also goes through the 401 and re-login path.
        server.expireSessions();
        MelridorUtils.getDatabase(context).clearAll(false);
        new HealthDataRepository().fetchHeartRateRecords(context, HealthDataRepository.DataSource.Cloud, 1, noon, a = new Answer());
        assertEquals(66, a.await().<HeartRateRecord2>first().getPulse());
    }

    /** When the login after a 401 fails, the caller gets the login's answer and nothing is sent again. */
    @Test
    public void aFailedLoginAfterA401ReportsTheLoginsError() throws Exception {
        server.expireSessions();
        // The re-login reads the password saved under CurrentAccount. Overwriting it makes the
        // login after the 401 fail.
        context.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).edit().putString("password", "wrong horse").commit();
        Answer a = new Answer();
        new CloudSyncer().syncHeartRateRecords(context, CloudSyncer.SyncTarget.Cloud, listOf(pulse(66)), a);
        // The caller receives the login's 403 and its message, not the 401.
        assertEquals(403, a.await().code);
        assertEquals("Wrong e-mail or password", a.message);
    }

    /** Under a decimal-comma locale the profile's weight and height still go up as 61.50 and 168.00. */
    @Test
    public void aProfileSyncedUnderAGermanLocaleComesBack() throws Exception {
        Locale saved = Locale.getDefault();
        // The JVM default locale is changed, so any number formatted with it would carry a decimal
        // comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            UserProfile profile = new UserProfile();
            profile.setFullname("Ada L");
            profile.setGender("female");
            profile.setBirthday(noon);
            profile.setSystemUnit("metric");
            profile.setWeight(61.5f);
            profile.setHeight(168f);
            Answer a = new Answer();
            new CloudSyncer().syncUserProfile(context, CloudSyncer.SyncTarget.Cloud, profile, a);
            uploaded(a);

            MelridorUtils.getDatabase(context).clearAll(false);
            // The profile is fetched after the local store was cleared, so it is parsed from what
            // the server stored.
            new HealthDataRepository().fetchUserProfile(context, HealthDataRepository.DataSource.Cloud, a = new Answer());
            UserProfile back = a.await().first();
            assertEquals(61.5f, back.getWeight(), 0.01f);
            assertEquals(168f, back.getHeight(), 0.01f);
        } finally {
            // Restores the saved locale even when an assertion fails, so later tests format
            // numbers as before.
            Locale.setDefault(saved);
        }
    }
}
