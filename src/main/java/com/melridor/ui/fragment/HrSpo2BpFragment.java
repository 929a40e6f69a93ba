/*
 * Shows the latest heart rate, SpO2 and blood pressure of a given day. They are read from the
 * local database through three independent repository calls. The text views are looked up in
 * onActivityCreated, so loadData must not reach the callbacks before that. While the fragment has
 * no view, loadData returns at once. The host uses isDataReady and clearDataReady to decide
 * whether a day needs loading again.
 */
package com.melridor.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melridor.ble.callback.DataCallbacks;
import com.melridor.health.BloodPressureRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.OxygenRecord;
import com.melridor.run.general.R;
import com.melridor.sync.HealthDataRepository;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.view.PullToRefresh;

import java.util.Date;
import java.util.List;

/**
 * A day's last heart rate, SpO2 and blood pressure from the store, like the sleep page shows the
 * day's sleep.
 */
public class HrSpo2BpFragment extends Fragment {

    /**
     * One repository serves all three queries.
     */
    private final HealthDataRepository dataManager = new HealthDataRepository();
    /**
     * Set right after loadData has issued its three requests, whatever they later return;
     * clearDataReady resets it.
     */
    private boolean dataReady = false;
    private TextView heartRateText, spo2Text, bloodPressureText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hr_spo2_bp, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        heartRateText = (TextView) getView().findViewById(R.id.tv_heart_rate);
        spo2Text = (TextView) getView().findViewById(R.id.tv_spo2);
        bloodPressureText = (TextView) getView().findViewById(R.id.tv_blood_pressure);
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public void clearDataReady() {
        dataReady = false;
    }

    /** Shows the day's last values and stops the refresh spinner (when one is given). */
    public void loadData(Date date, final PullToRefresh refreshLayout) {
        // Before onCreateView or after the view is destroyed, nothing is fetched and dataReady
        // stays as it was.
        if (getView() == null)
            return;
        dataManager.fetchHeartRateRecords(getContext(), HealthDataRepository.DataSource.Database, 0, date, new DataCallbacks.RecordListCallback() {
            @Override
            public void onRecords(List<HeartRateRecord2> list) {
                // The last element of the list is shown as the day's value, so pulses 62, 70, 68
                // display "68". An empty day shows "--".
                heartRateText.setText(list.isEmpty() ? "--" : String.valueOf(list.get(list.size() - 1).getPulse()));
            }

            @Override
            public void onError(int code, String msg) {
                AppUtils.showErrorToast(code, msg);
            }
        });
        dataManager.fetchSpo2Records(getContext(), HealthDataRepository.DataSource.Database, 0, date, new DataCallbacks.LevelListCallback() {
            @Override
            public void onLevels(List<OxygenRecord> list) {
                // The same last-element rule applies here; a level of 97 shows as "97%".
                spo2Text.setText(list.isEmpty() ? "--" : list.get(list.size() - 1).getSpO2() + "%");
            }

            @Override
            public void onError(int code, String msg) {
                AppUtils.showErrorToast(code, msg);
            }
        });
        dataManager.fetchBloodPressureRecords(getContext(), HealthDataRepository.DataSource.Database, 0, date, new DataCallbacks.SummaryListCallback() {
            @Override
            public void onSummaries(List<BloodPressureRecord> list) {
                BloodPressureRecord last = list.isEmpty() ? null : list.get(list.size() - 1);
                // Systolic and diastolic are joined by a slash, so 120 and 80 give "120/80". An
                // empty list gives "--".
                bloodPressureText.setText(last == null ? "--" : last.getSystolic() + "/" + last.getDiastolic());
            }

            @Override
            public void onError(int code, String msg) {
                AppUtils.showErrorToast(code, msg);
            }
        });
        dataReady = true;
        // A null refreshLayout means no spinner needs stopping. When one is given, it is stopped
        // right after the requests are issued.
        if (refreshLayout != null)
            refreshLayout.finishRefresh();
    }
}
