/*
 * Decodes device packets into per-minute activity samples and finds scored sleep periods in a run
 * of them. parseSamples turns one packet into ten samples and pads any gap since the previous
 * packet with zero samples. It keeps the last packet time in static state, so packets must come in
 * time order and every caller shares that state. analyzeSleep chains fixed steps: per-sample
 * threshold flags, 20-sample sliding epochs, a hysteresis state machine, edge detection with
 * merging and wear checks, boundary refinement, and scoring in 10-minute blocks. Positions stand
 * for minutes after the first sample, so input is read as one sample per minute without gaps.
 */
package com.melridor.customizeclass;

import android.util.Log;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.SleepRecord2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SleepAnalyzer {

    private final static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * Start time of the last packet accepted by parseSamples; it is null until the first one and
     * is never reset here, so it carries over between calls.
     */
    private static Date lastSampleTime = null;

    /**
     * Cutoffs for buildFlags: a count at or below 100 or at or below 50 sets the matching flag to
     * 1.
     */
    private static int highCountThreshold = 100;
    private static int lowCountThreshold = 50;
    /**
     * A sample adds to the wear-check score in detectSleepPeriods only when its count is above
     * this.
     */
    private static int activityCountThreshold = 5;

    /**
     * Grade bands for buildSegmentScores: above 50 is 3, above 20 is 2, above 10 is 1, else 0.
     */
    private static int level1Threshold = 10;
    private static int level2Threshold = 20;
    private static int level3Threshold = 50;

    private enum SleepState {
        low, high
    }

    /**
     * Expects at least 19 bytes: a little-endian 32-bit device-local time in seconds at offset 3,
     * ten per-minute counts at offsets 7 to 16, and a 16-bit wearing mask at 17 and 18. Returns an
     * empty list when the converted time is below the fixed cutoff; otherwise it returns any
     * filler samples followed by the packet's ten.
     */
    public static ArrayList<ActivitySample> parseSamples(byte[] notiData) {
        ArrayList<ActivitySample> samples = new ArrayList<>();

        Date now = new Date();

        //Date Time
        byte[] dateBytes = new byte[] {0x00, 0x00, 0x00, 0x00};
        for (int i = 0; i < 4; i++) {
            dateBytes[i] = notiData[i + 3];
        }

        // Multiplying by 1000.0 turns seconds into milliseconds as a double, so the value cannot
        // overflow an int.
        double date = (ByteBuffer.wrap(dateBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()) * 1000.0;

        // Subtracting the raw offset plus DST savings turns local wall time into epoch time; for a
        // zone 8 hours ahead, 08:00 local becomes 00:00 UTC. DST is judged for the current moment,
        // not for the packet's time.
        int timeOffset = TimeZone.getDefault().getRawOffset();
        int timeOffsetDst = 0;

        if (TimeZone.getDefault().inDaylightTime(now)) {
            timeOffsetDst = TimeZone.getDefault().getDSTSavings();
        }

        Date stepSyncTime = new Date((long) (date - (timeOffsetDst + timeOffset)));
        // Each byte is one minute's count, widened later with & 0xFF so values run from 0 to 255.
        byte[] countBytes = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        for (int i = 0; i < 10; i++) {
            countBytes[i] = notiData[i + 3 + 4];
        }

        //is Wearing
        byte[] isWearingBytes = new byte[] {0x00, 0x00, 0x00, 0x00};
        for (int i = 0; i < 2; i++) {
            isWearingBytes[i] = notiData[i + 3 + 4 + 10];
        }

        // Only the first two bytes are filled before the little-endian read, so the int equals the
        // 16-bit mask; bit i marks minute i as worn.
        int isWearing = ByteBuffer.wrap(isWearingBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

        //處理前一筆沒收到的資料 產生空資料補回來
        if (stepSyncTime.getTime() >= 1325376000000L) {
            // Adds whole 10-minute blocks of zero, unworn samples while the new packet starts more
            // than 10 minutes after the last one. Example: last 22:00 and new 22:30 give gaps of
            // 30 then 20 minutes, so blocks at 22:10 and 22:20 are added. The remaining 10-minute
            // gap ends the loop.
            while (lastSampleTime != null && (stepSyncTime.getTime() - lastSampleTime.getTime()) > 10 * 60 * 1000) {
                long emptyDateLong = (lastSampleTime.getTime() + 10 * 60 * 1000);
                Date emptyDate = new Date(emptyDateLong);

                String emptySleepLog = String.format("Fake Sleep : %s, Count : ", timeFormat.format(emptyDate));
                String emptyWearingLog = String.format("%39s", "isWearing : ");

                for (int i = 0; i < 10; i++) {
                    ActivitySample sample = new ActivitySample();
                    sample.setTimestamp(MelridorUtils.addCalendarField(emptyDate, Calendar.MINUTE, i));
                    sample.setWearing(0);
                    sample.setCount(0);

                    samples.add(sample);

                    emptySleepLog += String.format(Locale.getDefault(), "%5d,", sample.getCount());
                    emptyWearingLog += String.format(Locale.getDefault(), "%5s,", (sample.getWearing() == 1) ? "*" : "-");
                }

                lastSampleTime = emptyDate;
            }

            //每筆睡眠資料展開成10筆
            String autoSleepLog = String.format("Auto Sleep : %s, Count : ", timeFormat.format(stepSyncTime));
            String autoWearingLog = String.format("%39s", "isWearing : ");
            // Minute i takes count byte i and mask bit i; a mask of 0x0003 marks only the first
            // two minutes as worn.
            for (int i = 0; i < 10; i++) {
                ActivitySample sample = new ActivitySample();
                sample.setTimestamp(MelridorUtils.addCalendarField(stepSyncTime, Calendar.MINUTE, i));
                sample.setWearing((isWearing >> i) & 0x01);
                sample.setCount(countBytes[i] & 0xFF);

                samples.add(sample);

                autoSleepLog += String.format("%5d,", sample.getCount());
                autoWearingLog += String.format("%5s,", (sample.getWearing() == 1) ? "*" : "-");
            }

            // Only accepted packets move this, so a packet below the cutoff never shifts the gap
            // reference.
            lastSampleTime = stepSyncTime;
        }

        return samples;
    }

    /**
     * Returns an empty list for null or empty input, and also for 20 samples or fewer, since then
     * no epoch is built. The first sample's time anchors every epoch and record timestamp.
     */
    public static ArrayList<SleepRecord2> analyzeSleep(ArrayList<ActivitySample> samples2) {
        ArrayList<SleepRecord2> sleepRecords = new ArrayList<>();

        if (samples2 != null && samples2.size() > 0) {
            ArrayList<ArrayList<Integer>> samples = buildFlags(samples2);
            Date endTime = samples2.get(0).getTimestamp();
            ArrayList<SleepEpoch> epochs = buildEpochs(samples, endTime);
            // detectSleepPeriods edits newSleepFlag and the epoch flags in place, and
            // extractSleepRanges edits newSleepFlag again, so these calls must keep this order.
            ArrayList<Integer> newSleepFlag = buildSleepFlags(epochs);
            ArrayList<Integer> sleepPeriodsInfo = detectSleepPeriods(newSleepFlag, samples2, epochs);
            ArrayList<ArrayList<Integer>> sleepIndexs = extractSleepRanges(sleepPeriodsInfo, newSleepFlag, epochs);
            sleepRecords = buildSleepScores(samples2, endTime, sleepIndexs);
        }

        return sleepRecords;
    }

    /**
     * Builds three parallel lists, one entry per sample. The first holds 1 where the count is at
     * most 100, the second 1 where it is at most 50, and the third the raw wearing bit. A count of
     * 70 gives 1, 0 and its bit.
     */
    private static ArrayList<ArrayList<Integer>> buildFlags(ArrayList<ActivitySample> samples2) {
        ArrayList<ArrayList<Integer>> samples = new ArrayList<>();
        ArrayList<Integer> highCountSamples = new ArrayList<>();
        ArrayList<Integer> lowCountSamples = new ArrayList<>();
        ArrayList<Integer> isWearingSamples = new ArrayList<>();

        for (int i = 0; i < samples2.size(); i++) {
            ActivitySample sample = samples2.get(i);

            if (sample.getCount() > highCountThreshold) {
                highCountSamples.add(0);
            } else {
                highCountSamples.add(1);
            }

            if (sample.getCount() > lowCountThreshold) {
                lowCountSamples.add(0);
            } else {
                lowCountSamples.add(1);
            }

            isWearingSamples.add(sample.getWearing());
        }

        samples.add(highCountSamples);
        samples.add(lowCountSamples);
        samples.add(isWearingSamples);

        return samples;
    }

    /**
     * Slides a 20-sample window one step at a time, giving size − 20 epochs. Epoch i covers
     * samples i to i+19. totalCount is how many of them have a count of at most 100, totalWearing
     * how many have at most 50, and the wearing-bit sum drives the flag. Its timestamp is the
     * anchor plus i+20 minutes, the window's end.
     */
    private static ArrayList<SleepEpoch> buildEpochs(ArrayList<ArrayList<Integer>> samples, Date endTime) {
        ArrayList<SleepEpoch> epochs = new ArrayList<>();

        ArrayList<Integer> highCountSamples = samples.get(0);
        ArrayList<Integer> lowCountSamples = samples.get(1);
        ArrayList<Integer> isWearingSamples = samples.get(2);

        boolean sleepFlag = false;
        int epochPeriod = 20;

        for (int i = 0; i < (highCountSamples.size() - epochPeriod); i++)
        {
            int epochCount = 0, epochWearing = 0, epochFlag = 0;
            int startEpochIndex = i, endEpochIndex = i + epochPeriod;

            for (int j = startEpochIndex; j < endEpochIndex; j++)
            {
                epochCount += highCountSamples.get(j);
                epochWearing += lowCountSamples.get(j);
                epochFlag += isWearingSamples.get(j);
            }

            // between 3 and 5 wearing samples the previous flag is kept
            if (epochFlag > 5)
            {
                // For example, worn sums of 6, 4 and 2 in three windows give flags 1, 1 and 0.
                sleepFlag = true;
            }
            else if (epochFlag < 3)
            {
                sleepFlag = false;
            }

            SleepEpoch epoch = new SleepEpoch();

            epoch.setTimestamp(MelridorUtils.addCalendarField(endTime, Calendar.MINUTE, endEpochIndex));
            epoch.setTotalCount(epochCount);
            epoch.setTotalWearing(epochWearing);
            epoch.setSleepFlag((sleepFlag) ? 1 : 0);

            epochs.add(epoch);
        }

        return epochs;
    }

    /**
     * Runs a two-state machine that gives one 0/1 flag per epoch. To leave low, an epoch needs
     * both sums above 17 and flag 1. Every epoch in the next 30 from it, fewer near the end, must
     * also keep totalCount at least 15 and flag 1. High falls back to low once totalCount is below
     * 10 or the flag is 0.
     */
    private static ArrayList<Integer> buildSleepFlags(ArrayList<SleepEpoch> epochs) {
        ArrayList<Integer> newSleepFlag = new ArrayList<>();
        SleepState sleepState = SleepState.low;

        int size = epochs.size();
        int windowSize = 30;
        int countHighThreshold = 15;

        for (int i = 0; i < size; i++)
        {
            boolean goodToHigh = true;
            SleepEpoch lw = epochs.get(i);

            if (sleepState == SleepState.low) {
                // totalCount 18, totalWearing 18 and flag 1 qualify; 17 in either sum does not.
                if (lw.getTotalCount() > (countHighThreshold + 2) && lw.getTotalWearing() > (countHighThreshold + 2) && lw.getSleepFlag() == 1) {
                    int end = Math.min(i + windowSize, size);

                    for (int j = i; j < end; j++){
                        SleepEpoch lw2 = epochs.get(j);

                        if (lw2.getTotalCount() < countHighThreshold || lw2.getSleepFlag() == 0) {
                            goodToHigh = false;
                            break;
                        }
                    }

                    sleepState = (goodToHigh) ? SleepState.high : sleepState;
                }
            } else if (sleepState == SleepState.high) {
                // Falling needs a far lower count than rising, so dips to 10–14 keep the high
                // state.
                if (lw.getTotalCount() < countHighThreshold - 5 || lw.getSleepFlag() == 0) {
                    sleepState = SleepState.low;
                }
            }

            newSleepFlag.add((sleepState == SleepState.high) ? 1 : 0);
        }

        return newSleepFlag;
    }

    /**
     * Walks the flags for rising and falling edges and counts periods, editing newSleepFlag and
     * the epoch flags in place. A rise less than 60 positions after the last fall merges when
     * shouldMerge agrees. A fall after an unmerged rise runs the wear check. Returns [period
     * count, first position still flagged 1, or -1]. samples2 is read at the same positions as the
     * flags.
     */
    private static ArrayList<Integer> detectSleepPeriods(ArrayList<Integer> newSleepFlag, ArrayList<ActivitySample> samples2, ArrayList<SleepEpoch> epochs) {
        SleepState lastSleepState = SleepState.low;
        int size = newSleepFlag.size(), sleepCount = 0, startIndex = 0, endIndex = -1;
        boolean checkWearing = true;

        //Detect Sleep
        for (int i = 0 ; i < size; i++) {
            int flag = newSleepFlag.get(i);
            boolean isMerge = false;

            SleepState sleepState = SleepState.high;

            if (flag == 1) {
                sleepState = SleepState.high;

                if (lastSleepState == SleepState.low)
                {
                    // endIndex is -1 before any fall and after a merge, so each merge needs a
                    // fresh fall before it.
                    if (endIndex != -1 && (i - endIndex) < 60) {
                        isMerge = shouldMerge(i, endIndex, samples2);
                        startIndex = i;
                    } else {
                        startIndex = i;
                    }
                }
            } else {
                sleepState = SleepState.low;

                if (lastSleepState == SleepState.high) {
                    endIndex = i;
                }
            }

            if (lastSleepState == SleepState.low && sleepState == SleepState.high) {
                if (isMerge == false) {
                    sleepCount++;
                    checkWearing = true;
                } else {
                    // Fills the gap with 1s so the two runs read as one. The count is not raised
                    // and the next fall skips the wear check.
                    for (int j = endIndex; j < i; j++) {
                        newSleepFlag.set(j, 1);
                    }

                    endIndex = -1;
                    checkWearing = false;
                }
            } else if (lastSleepState == SleepState.high && sleepState == SleepState.low) {
                // Scores the run's samples from the one after startIndex onward, weighting counts
                // above 5 as 4, 3, 2 or 1 at over 200, 100 and 50. Each time the scan gets more
                // than 60 positions past startIndex with a score under 5, that stretch is cleared
                // in both flag lists and scoring restarts from there. A score of 5 or more ends
                // the scan. The period count stays unchanged either way.
                if (checkWearing) {
                    int activeCount = 0 ;

                    //確認高睡眠階段裡的活動頻率是否正常
                    for (int j = startIndex + 1; j < i; j++) {
                        ActivitySample a = samples2.get(j);
                        int c = a.getCount();
                        if (c > activityCountThreshold) {
                            activeCount += (c > 200) ? 4 : (c > 100) ? 3 : (c > 50) ? 2 : 1;
                        }

                        //當不穿戴時間超過60分鐘 該區間不算睡眠狀態
                        if ((j - startIndex) > 60) {
                            if (activeCount < 5) {
                                for (int m = startIndex; m < j; m++) {
                                    newSleepFlag.set(m, 0);
                                    epochs.get(m).setSleepFlag(0);
                                }

                                Log.d("CareAutoSleepAnalyzer", "Not wearing over 60 mins : " + startIndex + " to " + j + " " + timeFormat.format(epochs.get(startIndex).getTimestamp()) + " to " + timeFormat.format(epochs.get(j).getTimestamp()));
                                activeCount = 0;
                                startIndex = j;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }

            lastSleepState = sleepState;
        }

        int sleepStartIndex2 = -1;

        for (int i = 0; i < size; i++) {
            if (newSleepFlag.get(i) == 1) {
                sleepStartIndex2 = i;
                break;
            }
        }

        Log.d("CareAutoSleepAnalyzer","Sleep Pattern Count = " + sleepCount);

        ArrayList<Integer> sleepArrays = new ArrayList<>();
        sleepArrays.add(sleepCount);
        sleepArrays.add(sleepStartIndex2);

        return sleepArrays;
    }

    /**
     * Refines each counted period's start with findSleepStart and its end with findSegmentEnd,
     * then keeps [start, end] only when end − start is at least 60. Shorter periods are cleared in
     * newSleepFlag up to their falling edge. The cursor then moves to the next flag 1 at or after
     * that edge.
     */
    private static ArrayList<ArrayList<Integer>> extractSleepRanges(ArrayList<Integer> sleepPeriodsInfo, ArrayList<Integer> newSleepFlag, ArrayList<SleepEpoch> epochs) {

        ArrayList<ArrayList<Integer>> sleepIndexs = new ArrayList<ArrayList<Integer>>();
        int sleepCount = sleepPeriodsInfo.get(0), sleepStartIndex2 = sleepPeriodsInfo.get(1);

        int startIndex = 0, endIndex = 0, r1, r2;

        for (int i = 0; i < sleepCount; i++) {

            r1 = findSleepStart(sleepStartIndex2, epochs);

            ArrayList<Integer> a = findSegmentEnd(sleepStartIndex2, newSleepFlag, epochs);

            r2 = a.get(0);
            sleepStartIndex2 = a.get(1);

            startIndex = r1;
            endIndex = r2;

            String start = timeFormat.format(epochs.get(startIndex).getTimestamp());
            String end = timeFormat.format(epochs.get(endIndex).getTimestamp());

            // For example, start 37 with end 90 spans 53 and is dropped, while end 120 is kept.
            if ((endIndex - startIndex) < 60) {
                for (int j = startIndex; j < sleepStartIndex2; j++) {
                    newSleepFlag.set(j, 0);
                }
                Log.d("CareAutoSleepAnalyzer", "Bypass Sleep Start Sleep Time=" + start + ", start index = " + startIndex);
                Log.d("CareAutoSleepAnalyzer", "Bypass Sleep End Sleep Time=" + end + ", end index = " + endIndex);
            } else {
                Log.d("CareAutoSleepAnalyzer", "Auto Sleep Start Sleep Time=" + start + ", start index = " + startIndex);
                Log.d("CareAutoSleepAnalyzer", "Auto Sleep End Sleep Time=" + end + ", end index = " + endIndex);

                ArrayList<Integer> flag = new ArrayList<>();
                flag.add(startIndex);
                flag.add(endIndex);
                sleepIndexs.add(flag);
            }

            if (i < sleepCount - 1) {
                if (sleepStartIndex2 < newSleepFlag.size()) {
                    for (int j = sleepStartIndex2; j < newSleepFlag.size(); j++) {
                        if (newSleepFlag.get(j) == 1) {
                            sleepStartIndex2 = j;
                            break;
                        }
                    }
                }
            }
        }

        return sleepIndexs;
    }

    /**
     * Gaps of 10 positions or fewer always merge. For longer gaps, each sample over 200 adds 2 and
     * each over 150 adds 1, and the gap merges only when that total is at most 0.7 times its
     * length. Example: a 20-position gap with 8 samples over 200 scores 16, above 14, so it stays
     * split.
     */
    private static boolean shouldMerge(int startIndex, int endIndex, ArrayList<ActivitySample> samples2)
    {
        int dis = startIndex - endIndex;

        if (dis > 10)
        {
            Log.d("CareAutoSleepAnalyzer", "Merge index: " + endIndex + " to " + startIndex + ", gap min: " + dis);

            int mergeCount = 0;

            for (int i = endIndex; i < startIndex; i++)
            {
                int c = samples2.get(i).getCount();

                if (c > 200) {
                    mergeCount += 2;
                } else if (c > 150) {
                    mergeCount += 1;
                }
            }

            if (mergeCount > 0.7 * (startIndex - endIndex))
            {
                Log.d("CareAutoSleepAnalyzer", "Merge Check Count: " + mergeCount + ", awake don't Merge");
                return false;
            }
            else
            {
                Log.d("CareAutoSleepAnalyzer", "Merge Check Count: " + mergeCount + ", Merge");
                return true;
            }
        }

        return true;
    }

    /**
     * Walks back from startIndex2 while totalCount stays level or falls. It stops at the first
     * count above the running low, a count of 0, or flag 0; position 0 is never checked, and
     * reaching it returns startIndex2. From the stop it scans forward to at most startIndex2+9 for
     * a count at least 3 higher or above 10, else it returns the stop. Example: counts 14, 12, 16,
     * 18 at 37–40 with start 40 stop at 37 and return 39.
     */
    private static int findSleepStart(int startIndex2, ArrayList<SleepEpoch> epochs)
    {
        int low = epochs.get(startIndex2).getTotalCount();

        for (int i = startIndex2; i > 0; i--) {
            int cur = epochs.get(i).getTotalCount();
            int sleepFlag = epochs.get(i).getSleepFlag();

            if (cur > low || cur == 0 || sleepFlag == 0) {
                //check arise
                int ans = -1;

                for (int j = i; j < Math.min(startIndex2 + 10, epochs.size()); j++) {
                    int c = epochs.get(j).getTotalCount();
                    if (c > cur)
                    {
                        if (c - cur >= 3 || c > 10) {
                            ans = j;
                            break;
                        }
                    }
                }

                if (ans == -1)
                {
                    ans = i;
                }

                return ans;
            } else  {
                low = cur;
            }
        }

        return startIndex2;
    }

    /**
     * Finds the first flag 0 at or after startIndex2, the falling edge. From there it walks left,
     * stopping at the first count above a kept count of 17 or more, and returns [one past the
     * stop, edge]. With no stop the left end is startIndex2+1, and with no edge both entries are
     * the last position. Example: counts 19, 18, 12, 8 at 97–100 with edge 100 return [98, 100].
     */
    private static ArrayList<Integer> findSegmentEnd(int startIndex2, ArrayList<Integer> newSleepFlag, ArrayList<SleepEpoch> epochs)
    {
        ArrayList<Integer> rs = new ArrayList<>();

        int endIndex = -1;

        for (int i = startIndex2; i < newSleepFlag.size(); i++) {
            if (newSleepFlag.get(i) == 0) {
                endIndex = i;
                break;
            }
        }

        int ans = newSleepFlag.size() - 1, ans2 = newSleepFlag.size() - 1;

        if (endIndex != -1) {
            int preIndex = endIndex;
            int i = endIndex;
            for(; i > startIndex2;  i--) {
                int cur = epochs.get(i).getTotalCount();
                int preMax = epochs.get(preIndex).getTotalCount();

                if (cur > preMax) {
                    if (preMax < 17) {
                        preIndex = i;
                    } else {
                        break;
                    }
                } else {
                    preIndex = i;
                }
            }
            ans2 = endIndex; //Find right end
            ans = i + 1; //Find left end
        }

        rs.add(ans);
        rs.add(ans2);

        return rs;
    }

    private static ArrayList<SleepRecord2> buildSleepScores(ArrayList<ActivitySample> samples2, Date endTime, ArrayList<ArrayList<Integer>> sleepIndexs) {
        ArrayList<SleepRecord2> sleepRecords = new ArrayList<>();
        int sleepRanges = sleepIndexs.size();

        for (int i = 0; i < sleepRanges; i++) {
            ArrayList<Integer> sleepRange = sleepIndexs.get(i);
            int startIndex = sleepRange.get(0);
            int endIndex = sleepRange.get(1);

            ArrayList<SleepRecord2> sleepPeriods = buildSegmentScores(samples2, endTime, startIndex, endIndex);
            sleepRecords.addAll(sleepPeriods);
        }

        return sleepRecords;
    }

    /**
     * Grades samples from startIndex up to but not including endIndex, then emits a score-0 record
     * at the range start followed by one record per block. The start is the anchor plus
     * startIndex+20 minutes with milliseconds cut, the same minute as that epoch's timestamp.
     * Blocks line up on multiples of 10, and each is stamped at its end offset; the last block may
     * be shorter.
     */
    private static ArrayList<SleepRecord2> buildSegmentScores(ArrayList<ActivitySample> samples2, Date endTime, int startIndex, int endIndex) {
        ArrayList<SleepRecord2> sleepRecords = new ArrayList<>();
        ArrayList<Integer> samples = new ArrayList<>();

        for (int i = startIndex; i < endIndex; i++) {
            ActivitySample sample = samples2.get(i);
            int count = sample.getCount();

            if (count > level3Threshold) {
                samples.add(3);
            } else if (count > level2Threshold) {
                samples.add(2);
            } else if (count > level1Threshold) {
                samples.add(1);
            } else {
                samples.add(0);
            }
        }

        //每筆睡眠資料準備時間軸 間隔10分鐘
        Date newEndTime = MelridorUtils.addCalendarField(endTime, Calendar.MINUTE, startIndex + 20);
        Calendar sleepEndCal = Calendar.getInstance();
        sleepEndCal.setTime(newEndTime);
        sleepEndCal.set(Calendar.MILLISECOND, 0);
        newEndTime = sleepEndCal.getTime();

        SleepRecord2 startSleepRecord = new SleepRecord2();
        startSleepRecord.setTimestamp(newEndTime);
        startSleepRecord.setScore(0);
        sleepRecords.add(startSleepRecord);

        int deepSleepTime = 0;
        int normalSleepTime = 0;
        int initCounter = 0;

        if(startIndex % 10 == 0) {
            //do nothing
        } else {
            // For start 37 the next multiple is 40, so the first block covers 3 samples and is
            // stamped start+3.
            int temp = startIndex + (10 - (startIndex % 10));
            initCounter = temp - startIndex;

            int totalScore = 0;

            for (int i = 0; i < initCounter; i++) {
                totalScore += samples.get(i);
            }

            SleepRecord2 sleepRecord = new SleepRecord2();
            sleepRecord.setTimestamp(MelridorUtils.addCalendarField(newEndTime, Calendar.MINUTE, initCounter));
            sleepRecord.setScore(toScore(totalScore));
            sleepRecords.add(sleepRecord);

            // A score of 1, a sum under 4, counts as deep and anything higher as light; these
            // minute totals feed only the log lines.
            if (sleepRecord.getScore() <= 1) {
                deepSleepTime += initCounter;
            } else {
                normalSleepTime += initCounter;
            }
        }

        int segmentSize = 10;
        int size = samples.size();
        for (int i = initCounter; i < size; i += segmentSize) {
            int end = Math.min(i + segmentSize, size);

            int totalScore = 0;

            //計算10分鐘總分
            for (int j = i; j < end; j++) {
                totalScore += samples.get(j);
            }

            SleepRecord2 sleepRecord = new SleepRecord2();
            sleepRecord.setTimestamp(MelridorUtils.addCalendarField(newEndTime, Calendar.MINUTE, end));
            sleepRecord.setScore(toScore(totalScore));
            sleepRecords.add(sleepRecord);

            //累計本次10分鐘睡眠品質
            if (sleepRecord.getScore() <= 1) {
                deepSleepTime += end - i;
            } else {
                normalSleepTime += end - i;
            }
        }

        for(int i = 0; i < sleepRecords.size(); i++) {
            SleepRecord2 editRecord = sleepRecords.get(i);
        }

        Log.d("CareAutoSleepAnalyzer", "Deep Sleep : " + (deepSleepTime / 60) + " hr " + (deepSleepTime % 60) + " min");
        Log.d("CareAutoSleepAnalyzer", "Light Sleep : " + (normalSleepTime / 60) + " hr " + (normalSleepTime % 60) + " min");
        Log.d("CareAutoSleepAnalyzer", "Total Sleep : " + ((deepSleepTime + normalSleepTime) / 60) + " hr " + ((deepSleepTime + normalSleepTime) % 60) + " min");

        return sleepRecords;
    }

    //睡眠品質分數轉換
    private static int toScore(int totalScore) {
        // Maps a block's summed grades to 1–5: under 4 is 1, 4–6 is 2, 7–9 is 3, 10–14 is 4, and
        // 15 or more is 5. For example, six samples graded 2 and four graded 0 sum to 12, which
        // scores 4.
        int score = 1;

        if (totalScore < 4) {
            score = 1;
        } else if (totalScore < 7) {
            score = 2;
        } else if (totalScore < 10) {
            score = 3;
        } else if (totalScore < 15) {
            score = 4;
        } else {
            score = 5;
        }

        return score;
    }
}
