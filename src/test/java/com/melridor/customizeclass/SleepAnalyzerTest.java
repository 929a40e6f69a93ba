package com.melridor.customizeclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melridor.health.SleepRecord2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SleepAnalyzerTest {

    private static final long T = 1700000000000L;

    /**
     * One sample per minute from T. Awake minutes have count 120. In the asleep span every tenth
     * index carries sleepCount and the rest carry 0. night(40, 240, 8) gives 320 samples, with
     * movements at indices 40, 50, ..., 270.
     */
    private static ArrayList<ActivitySample> night(int awake, int asleep, int sleepCount) {
        ArrayList<ActivitySample> samples = new ArrayList<>();
        for (int i = 0; i < awake + asleep + awake; i++) {
            ActivitySample sample = new ActivitySample();
            sample.setTimestamp(new Date(T + i * 60000L));
            sample.setWearing(1);
            boolean sleeping = i >= awake && i < awake + asleep;
            sample.setCount(!sleeping ? 120 : (i % 10 == 0 ? sleepCount : 0));
            samples.add(sample);
        }
        return samples;
    }

    /**
     * 40 awake minutes, 4 hours of sleep with a small movement every 10 minutes, 40 awake minutes:
     * one night, a zero-score start marker, then 10-minute blocks mostly scored as deep sleep.
     */
    @Test
    public void findsOneNightInTheEpochs() {
        ArrayList<SleepRecord2> records = SleepAnalyzer.analyzeSleep(night(40, 240, 8));
        assertEquals(43, minute(records.get(0)));
        assertEquals(0, records.get(0).getScore());
        SleepRecord2 last = records.get(records.size() - 1);
        assertEquals(283, minute(last));
        for (int i = 1; i < records.size() - 1; i++) {
            assertEquals(50 + (i - 1) * 10, minute(records.get(i)));
        }
        int deep = 0;
        for (SleepRecord2 record : records) {
            if (record.getScore() == 1) {
                deep++;
            }
        }
        // At most three records may score other than 1, and the zero-score start marker is one of
        // them.
        assertTrue(deep >= records.size() - 3);
    }

    /** Four still hours without a single movement read as the band lying unworn: no sleep. */
    @Test
    public void stillWithoutMovementIsNotSleep() {
        assertEquals(0, SleepAnalyzer.analyzeSleep(night(40, 240, 0)).size());
    }

    private static long minute(SleepRecord2 record) {
        return (record.getTimestamp().getTime() - T) / 60000;
    }
}
