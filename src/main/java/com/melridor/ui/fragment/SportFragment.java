/*
 * Shows this month's running, swimming and cycling totals and opens the activity list and tracker
 * screens. loadSports begins with loadLocalSports reading a step summary from the database.
 * showSportData fills one row per sport on the UI thread and, on that first pass only, calls
 * syncCloudSports. syncCloudSports fetches the cloud summary and then reads the database again
 * with the update flag off, so the chain ends. loadPending, set by the host through
 * setLoadPending, makes onActivityCreated start a load once the views exist, and dataReady tells
 * the host that a display has been posted.
 */
package com.melridor.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.ble.callback.DataCallbacks;
import com.melridor.sync.HealthDataRepository;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.data.ReportStats;
import com.melridor.customizeclass.data.ReportSummary;
import com.melridor.health.StepSummary;
import com.melridor.run.general.R;
import com.melridor.ui.activity.ActivityTrackerActivity;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.SportListActivity;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.view.PullToRefresh;

import java.util.Date;

public class SportFragment extends Fragment{
    private final HealthDataRepository dataManager = new HealthDataRepository();
    private LinearLayout runLayout;
    private LinearLayout swimLayout;
    private LinearLayout cycleLayout;
    private TextView runCountText;
    private TextView runDistanceText;
    private TextView swimCountText;
    private TextView swimDistanceText;
    private TextView cycleCountText;
    private TextView cycleDistanceText;
    private TextView sportTipText;
    /**
     * Read only in onActivityCreated; setting it before the view exists defers loadSports until
     * the row fields are found, since showSportData writes to those fields.
     */
    private boolean loadPending = false;
    private boolean dataReady = false;
    public void setLoadPending(boolean loadPending)
    {
        this.loadPending = loadPending;
    }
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
        return inflater.inflate(R.layout.fragment_sport, container, false);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            getView().setTag("ViewPager");
            // The host must be MainActivity for this cast; page taps go to its healthFragment
            // listener.
            getView().setOnClickListener(((MainActivity)getActivity()).healthFragment);
            getView().findViewById(R.id.all_sport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SportListActivity.class));
                }
            });
            getView().findViewById(R.id.start_sport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(),ActivityTrackerActivity.class));
                }
            });
            runLayout = (LinearLayout) getView().findViewById(R.id.r1);
            swimLayout = (LinearLayout) getView().findViewById(R.id.r2);
            cycleLayout = (LinearLayout) getView().findViewById(R.id.r3);
            runCountText = (TextView) getView().findViewById(R.id.run_conut);
            runDistanceText = (TextView) getView().findViewById(R.id.run_dis);
            swimCountText = (TextView) getView().findViewById(R.id.sw_count);
            swimDistanceText = (TextView) getView().findViewById(R.id.sw_dis);
            cycleCountText = (TextView) getView().findViewById(R.id.cyc_count);
            cycleDistanceText = (TextView) getView().findViewById(R.id.cyc_dis);
            sportTipText = (TextView) getView().findViewById(R.id.sport_tip);
            ((TextView) getView().findViewById(R.id.all_sport_month)).setText(getString(R.string.String_Activity_Title, MelridorUtils.formatDate(new Date(),"MMM")));
            if (loadPending)
            {
                loadSports(null);
            }
        }
    }
    public void loadSports(final PullToRefresh swipeRefreshLayout)
    {
        loadLocalSports(true, swipeRefreshLayout);
    }
    private void loadLocalSports(final boolean needUpdate, final PullToRefresh swipeRefreshLayout)
    {
        // A failed local read shows a toast and stops there: the cloud sync is not started and a
        // passed PullToRefresh is not finished.
        dataManager.fetchStepSummary(getContext(), HealthDataRepository.DataSource.Database, new DataCallbacks.ItemCallback() {
            @Override
            public void onItem(final StepSummary summary) {
                // Results are posted to the UI thread and dropped once the fragment has no
                // activity.
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSportData(summary, needUpdate, swipeRefreshLayout);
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
    private void showSportData(final StepSummary summary, boolean needUpdate, final PullToRefresh swipeRefresh)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any system unit other than "metric", in any letter case, formats distances
                    // as imperial; the profile is read from the database on every display.
                    boolean useMetric = MelridorUtils.getDatabase(getActivity()).getMemberProfile().getSystemUnit().equalsIgnoreCase("metric");
                    // Only the current month's summary is shown; a sport row with no activities
                    // becomes INVISIBLE rather than GONE, so the remaining rows keep their places.
                    ReportSummary s = summary.getThisMonth();
                    ReportStats rs = s.getRunning();
                    if (rs.getTotalActivities() == 0) {
                        runLayout.setVisibility(View.INVISIBLE);
                    } else {
                        runLayout.setVisibility(View.VISIBLE);
                        // formatDistance gets a different fourth argument for each sport; keep
                        // each row's value with its own sport when editing.
                        runDistanceText.setText(MelridorUtils.formatDistance(getActivity(), rs.getTotalDistance(), useMetric, 1, true));
                        runCountText.setText(getString(R.string.String_Activity_Total_Count, rs.getTotalActivities()));
                    }
                    ReportStats sw = s.getSwimming();
                    if (sw.getTotalActivities() == 0) {
                        swimLayout.setVisibility(View.INVISIBLE);
                    } else {
                        swimLayout.setVisibility(View.VISIBLE);
                        swimDistanceText.setText(MelridorUtils.formatDistance(getActivity(), sw.getTotalDistance(), useMetric, 3, true));
                        swimCountText.setText(getString(R.string.String_Activity_Total_Count, sw.getTotalActivities()));
                    }
                    ReportStats cc = s.getCycling();
                    if (cc.getTotalActivities() == 0) {
                        cycleLayout.setVisibility(View.INVISIBLE);
                    } else {
                        cycleLayout.setVisibility(View.VISIBLE);
                        cycleDistanceText.setText(MelridorUtils.formatDistance(getActivity(), cc.getTotalDistance(), useMetric, 2, true));
                        cycleCountText.setText(getString(R.string.String_Activity_Total_Count, cc.getTotalActivities()));
                    }
                    // The tip appears only when all three rows were hidden above, e.g. no runs,
                    // swims or rides this month; any single activity hides it.
                    if (runLayout.getVisibility() == View.INVISIBLE && swimLayout.getVisibility() == View.INVISIBLE && cycleLayout.getVisibility() == View.INVISIBLE)
                    {
                        sportTipText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        sportTipText.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Set right after the runnable is posted, so it can be true before the rows are
            // filled; it stays false when the fragment is detached.
            dataReady = true;

        }
        // Only the first pass from loadSports carries needUpdate true, and the reload after the
        // cloud fetch passes false so the chain stops; the sync starts even when no activity was
        // attached.
        if (needUpdate)
        {
            syncCloudSports(swipeRefresh);
        }
    }
    private void syncCloudSports(final PullToRefresh swipeRefreshLayout) {
        dataManager.fetchStepSummary(getContext(), HealthDataRepository.DataSource.Cloud, new DataCallbacks.ItemCallback() {
            @Override
            public void onItem(final StepSummary summary) {
                if (getActivity() != null) {
                    // The cloud summary itself is not shown: the database is read again, and the
                    // refresh ends at once without waiting for that read.
                    loadLocalSports(false, swipeRefreshLayout);
                }
                if (swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.finishRefresh();
                }
            }
            @Override
            public void onError(int error_code, String message) {
                // A failed cloud fetch leaves the local display as it is and only ends the
                // refresh.
                if (swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.finishRefresh();
                }
            }
        });
    }
}
