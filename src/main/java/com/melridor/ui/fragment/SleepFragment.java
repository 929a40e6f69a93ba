/*
 * Shows the latest sleep record's light and deep sleep durations for a day, reading the local
 * database first, then the cloud source, then the database again. loadSleep starts the chain.
 * loadLocalSleep fetches records and posts showSleepData to the UI thread, which fills SleepView
 * and the three duration labels. On that first pass only, showSleepData calls syncCloudSleep,
 * which calls loadLocalSleep again with the update flag off so the chain stops. dataReady is set
 * after each display, and the host clears it through clearDataReady.
 */
package com.melridor.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melridor.ble.callback.DataCallbacks;
import com.melridor.sync.HealthDataRepository;
import com.melridor.health.SleepRecord2;
import com.melridor.run.general.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.view.PullToRefresh;
import com.melridor.ui.view.SleepView;

import java.util.Date;
import java.util.List;

public class SleepFragment extends Fragment{
    private final HealthDataRepository dataManager = new HealthDataRepository();
    private SleepView sleepView;
    private TextView totalTimeText;
    private TextView lightTimeText;
    private TextView deepTimeText;
    /**
     * Holds the two durations returned by SleepView.setRecords: index 0 feeds the light label,
     * index 1 the deep label, and their sum the total.
     */
    private long[] sleepTimes;
    private boolean loadPending= false;
    private boolean dataReady = false;

    public boolean isDataReady()
    {
        return dataReady;
    }
    public void clearDataReady()
    {
        dataReady = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sleep, container, false);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            getView().setTag("ViewPager");
            // The host must be MainActivity or the cast fails; taps on the page go to its
            // healthFragment listener.
            getView().setOnClickListener(((MainActivity)getActivity()).healthFragment);

            sleepView = (SleepView) getView().findViewById(R.id.sleep_view);
            totalTimeText = (TextView) getView().findViewById(R.id.total_time);
            lightTimeText = (TextView) getView().findViewById(R.id.light_time);
            deepTimeText = (TextView) getView().findViewById(R.id.deep_time);
            if (loadPending)
            {
                loadSleep(new Date(), null);
            }
        }
    }
    public void loadSleep(final Date date, final PullToRefresh swipeRefreshLayout) {
        // Changes the caller's Date object itself to 20:59:59 local time; the same object then
        // goes through the local read, the cloud sync and the second local read.
        date.setHours(20);
        date.setMinutes(59);
        date.setSeconds(59);
        loadLocalSleep(date, true, swipeRefreshLayout);
    }
    private void loadLocalSleep(final Date date, final boolean needUpdate, final PullToRefresh swipeRefreshLayout)
    {
        // A failed local read only shows a toast, so the cloud sync never starts on that path;
        // results are dropped if the fragment has no activity.
        dataManager.fetchSleepRecords(getContext(), HealthDataRepository.DataSource.Database, 0, date, new DataCallbacks.ReportListCallback() {
            @Override
            public void onReports(final List<SleepRecord2> reports) {
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSleepData(reports, date, needUpdate, swipeRefreshLayout);
                        }
                    });
                }
            }
            @Override
            public void onError(int error_code, String message) {
                AppUtils.showErrorToast(error_code, message);
            }
        });
    }
    private void showSleepData(final List<SleepRecord2> reports, final Date date, boolean needUpdate, final PullToRefresh swipeRefreshLayout)
    {
        // An empty list passes null to the view; otherwise only the last record is drawn, e.g. of
        // three records, the third one's segments.
        sleepTimes = sleepView.setRecords(reports.size() == 0 ? null : reports.get(reports.size()-1).getSleepSegments());

        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long total = sleepTimes[0] + sleepTimes[1];
                    // Each duration is set as milliseconds since the epoch in GMT, so hour and
                    // minute read back its length within one day: 27,000,000 ms gives 7 and 30.
                    Time totalTime = new Time("GMT+0");
                    Time ligthTime = new Time("GMT+0");
                    Time deepTime = new Time("GMT+0");
                    totalTime.set(total);
                    ligthTime.set(sleepTimes[0]);
                    deepTime.set(sleepTimes[1]);
                    totalTimeText.setText(getString(R.string.String_Sleep_Time_Format, totalTime.hour, totalTime.minute));
                    lightTimeText.setText(getString(R.string.String_Sleep_Time_Format, ligthTime.hour, ligthTime.minute));
                    deepTimeText.setText(getString(R.string.String_Sleep_Time_Format, deepTime.hour, deepTime.minute));
                    dataReady = true;
                }
            });
        }
        // needUpdate is true only on the pass started by loadSleep, so the reload after the cloud
        // fetch does not sync again.
        if (needUpdate)
        {
            syncCloudSleep(date, swipeRefreshLayout);
        }
    }
    private void syncCloudSleep(final Date date, final PullToRefresh swipeRefreshLayout)
    {
        dataManager.fetchSleepRecords(getContext(), HealthDataRepository.DataSource.Cloud, 1, date, new DataCallbacks.ReportListCallback() {
            @Override
            public void onReports(List<SleepRecord2> reports) {
                if (getActivity() != null) {
                    // Re-reads the database rather than showing the cloud list directly;
                    // finishRefresh runs whether or not the fragment is still attached.
                    loadLocalSleep(date, false, swipeRefreshLayout);
                }
                if (swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.finishRefresh();
                }
            }
            @Override
            public void onError(int error_code, String message) {
                // A failed cloud fetch only ends the refresh and leaves the local data on screen.
                if (swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.finishRefresh();
                }
            }
        });
    }
}
