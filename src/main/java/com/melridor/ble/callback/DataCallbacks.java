/*
 * Declares listener interfaces for asynchronous data requests. Each delivers one result type
 * through its own method: a single record, a list of one record type, a JSONArray, three strings,
 * or a Bitmap with a String. Every one shares onError(int, String) from BaseCallback. The onError
 * redeclarations only restate the inherited method, so an implementer writes it once.
 */
package com.melridor.ble.callback;

import android.graphics.Bitmap;

import com.melridor.health.Activity2;
import com.melridor.health.BloodPressureRecord;
import com.melridor.health.DeviceRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.MoodRecord;
import com.melridor.health.OxygenRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.StepSummary;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;

import java.util.List;

import org.json.JSONArray;

public class DataCallbacks {

    /**
     * Common supertype, so error handling can accept any listener in this file without knowing its
     * success method.
     */
    public interface BaseCallback {
        void onError(int code, String msg);
    }

    /**
     * Hands back three separate strings in one call; their order is the only contract this
     * declaration shows.
     */
    public interface TripleStringCallback extends BaseCallback {
        void onStrings(String a, String b, String c);

        @Override
        void onError(int code, String msg);
    }

    public interface SingleItemCallback extends BaseCallback {
        void onItemLoaded(UserProfile profile);

        @Override
        void onError(int code, String msg);
    }

    /**
     * Delivers StepRecord2 items, while AlertListCallback below uses StepRecord3, so the two lists
     * are not interchangeable.
     */
    public interface GoalListCallback extends BaseCallback {
        void onGoals(List<StepRecord2> list);

        @Override
        void onError(int code, String msg);
    }

    public interface RecordListCallback extends BaseCallback {
        void onRecords(List<HeartRateRecord2> list);

        @Override
        void onError(int code, String msg);
    }

    public interface ReportListCallback extends BaseCallback {
        void onReports(List<SleepRecord2> list);

        @Override
        void onError(int code, String msg);
    }

    public interface EntryListCallback extends BaseCallback {
        void onEntries(List<MoodRecord> list);

        @Override
        void onError(int code, String msg);
    }

    public interface AlertListCallback extends BaseCallback {
        void onAlerts(List<StepRecord3> list);

        @Override
        void onError(int code, String msg);
    }

    public interface SampleListCallback extends BaseCallback {
        void onSamples(List<WeightRecord> list);

        @Override
        void onError(int code, String msg);
    }

    public interface SummaryListCallback extends BaseCallback {
        void onSummaries(List<BloodPressureRecord> list);

        @Override
        void onError(int code, String msg);
    }

    public interface DataListCallback extends BaseCallback {
        void onDataList(List<DeviceRecord> list);

        @Override
        void onError(int code, String msg);
    }

    /**
     * Carries the same element type as ModelCallback, as a list of Activity2 rather than a single
     * item.
     */
    public interface ModelListCallback extends BaseCallback{
        void onModels(List<Activity2> list);

        @Override
        void onError(int code, String msg);
    }

    public interface LevelListCallback extends BaseCallback {
        void onLevels(List<OxygenRecord> list);

        @Override
        void onError(int code, String msg);
    }

    /**
     * JsonArrayCallback and JsonDataCallback have the same shape but different method names, so an
     * implementation of one cannot stand in for the other.
     */
    public interface JsonArrayCallback extends BaseCallback {
        void onJsonArray(JSONArray array);

        @Override
        void onError(int code, String msg);
    }

    public interface ItemCallback extends BaseCallback {
        void onItem(StepSummary summary);

        @Override
        void onError(int code, String msg);
    }

    public interface ModelCallback extends BaseCallback {
        void onModel(Activity2 activity2);

        @Override
        void onError(int code, String msg);
    }

    public interface ImageCallback extends BaseCallback {
        /**
         * The Bitmap and the String arrive together in a single call.
         */
        void onImage(Bitmap bmp, String url);

        @Override
        void onError(int code, String msg);
    }

    public interface JsonDataCallback extends BaseCallback {
        void onJsonData(JSONArray data);

        @Override
        void onError(int code, String msg);
    }
}
