/*
 * Lets the user choose metric or imperial units and, on "next", stores the choice in the hosting
 * activity's unitPreferences, pushes the profile to the cloud, and uploads an avatar first when
 * the activity holds an image path. Only after those calls succeed does it either open
 * MainActivity or set a result saying whether the unit changed, then finish the activity.
 * selectedUnit follows the radio buttons, and initialUnit snapshots the value loaded at start.
 * onActivityCreated must run before any click, because it sets up activity, nextButton and both
 * fields.
 */
package com.melridor.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.sync.CloudSyncer;
import com.melridor.run.general.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.SetUserDataActivity;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;

public class UnitFragment extends Fragment implements View.OnClickListener {
    /**
     * These strings are what setSystemUnit stores and what later loads compare against.
     */
    public final String METRIC_UNIT = "metric";
    private final String IMPERIAL_UNIT = "imperial";
    private SetUserDataActivity activity;

    private String selectedUnit;
    /**
     * Snapshot of the unit at load time, compared on success to choose the activity result.
     */
    private String initialUnit;

    private CloudSyncer syncManager = new CloudSyncer();
    private RadioButton metricButton;
    private RadioButton imperialButton;
    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_unit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        activity = (SetUserDataActivity) getActivity();

        metricButton = (RadioButton) view.findViewById(R.id.metric);
        imperialButton = (RadioButton) view.findViewById(R.id.inch);
        nextButton = (Button) view.findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        metricButton.setOnClickListener(this);
        imperialButton.setOnClickListener(this);

        selectedUnit = activity.unitPreferences.getSystemUnit();
        // An empty stored unit defaults to metric, so a first-time user sees metric checked.
        if ("".equals(selectedUnit)) {
            selectedUnit = METRIC_UNIT;
        }
        // Taken after the default is applied, so an empty stored unit counts as metric: keeping
        // metric and pressing next gives result 1112.
        initialUnit = selectedUnit;
        if (METRIC_UNIT.equals(selectedUnit)) {
            metricButton.setChecked(true);
            // setChecked does not fire the click listener, so onClick is called directly to enable
            // the next button and set selectedUnit.
            onClick(metricButton);
        } else {
            imperialButton.setChecked(true);
            onClick(imperialButton);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                // Written before the sync so the preferences object passed to syncUserProfile
                // already holds the new unit.
                activity.unitPreferences.setSystemUnit(selectedUnit);

                // Every success and error path below hides this indicator again.
                Loading.show(activity, false);
                syncManager.syncUserProfile(activity, CloudSyncer.SyncTarget.Cloud, activity.unitPreferences, new SyncCallbacks.SyncDoneCallback() {
                    @Override
                    public void onSuccess() {
                        if (activity.getImagePath() == null) {
                            Loading.hide();

                            // The intent extra decides between opening MainActivity and returning
                            // a result to the caller; both branches finish the activity.
                            if (activity.getIntent().getBooleanExtra("isNeedToStartMainActivity", false)) {
                                startActivity(new Intent(getActivity(), MainActivity.class));
                            } else {
                                // Result 1111 when the unit differs from the snapshot taken at
                                // load, 1112 when it is the same.
                                if (!selectedUnit.equals(initialUnit)) {
                                    activity.setResult(1111);
                                } else {
                                    activity.setResult(1112);
                                }
                            }
                            activity.finish();
                        } else {
                            // The avatar upload runs only after the profile sync succeeds, so the
                            // activity finishes only when both calls succeed; on either error it
                            // stays open with a toast.
                            syncManager.uploadAvatar(activity, activity.getImagePath(), new SyncCallbacks.SyncDoneCallback() {
                                @Override
                                public void onSuccess() {
                                    Loading.hide();

                                    if (activity.getIntent().getBooleanExtra("isNeedToStartMainActivity", false)) {
                                        startActivity(new Intent(getActivity(), MainActivity.class));
                                    } else {
                                        if (!selectedUnit.equals(initialUnit)) {
                                            activity.setResult(1111);

                                        } else {
                                            activity.setResult(1112);

                                        }
                                    }
                                    activity.finish();
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    Loading.hide();
                                    AppUtils.showErrorToast(errorCode, errorMsg);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Loading.hide();
                        AppUtils.showErrorToast(errorCode, errorMsg);
                    }
                });
                break;
            case R.id.metric:
                // Either radio button enables next and gives it its active background.
                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.ic_login_button);
                selectedUnit = METRIC_UNIT;
                break;
            case R.id.inch:
                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.ic_login_button);
                selectedUnit = IMPERIAL_UNIT;
                break;
            default:
                break;
        }

    }
}
