/*
 * Shows four device-category tiles and handles a tap on any of them. The tapped tile is
 * highlighted, the host AddDeviceActivity's device list fragment is told to reload for the
 * matching category, and the activity moves to page 1. The activity reference and the click
 * listeners are set up together in initView, after the activity is created. Because of that, every
 * click already finds activity assigned.
 */
package com.melridor.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melridor.contract.DeviceContract;
import com.melridor.run.general.R;
import com.melridor.ui.activity.AddDeviceActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class AddDeviceFragment extends Fragment implements View.OnClickListener {

    /**
     * The last tapped tile. It is null until the first tap, so the first selection dims nothing.
     */
    private View selectedView = null;
    private AddDeviceActivity activity;

    public AddDeviceFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_device, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void initView() {
        if (getView() != null) {
            activity = (AddDeviceActivity) getActivity();
            getView().findViewById(R.id.band).setOnClickListener(this);
            getView().findViewById(R.id.watch).setOnClickListener(this);
            getView().findViewById(R.id.weight).setOnClickListener(this);
            getView().findViewById(R.id.xueya).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The previous tile is dimmed to 40% opacity before the new one is raised to full opacity,
        // so only one tile stands out at a time.
        if (selectedView != null)
            selectedView.setAlpha(0.4f);

        v.setAlpha(1f);
        selectedView = v;

        switch (v.getId()) {
            case R.id.band:
                activity.getDeviceListFragment().refreshDevices(DeviceContract.DeviceCategory.band);
                break;
            case R.id.watch:
                activity.getDeviceListFragment().refreshDevices(DeviceContract.DeviceCategory.watch);
                break;
            // The weight tile maps to the scale category, and the xueya tile below maps to pulse.
            case R.id.weight:
                activity.getDeviceListFragment().refreshDevices(DeviceContract.DeviceCategory.scale);
                break;
            case R.id.xueya:
                activity.getDeviceListFragment().refreshDevices(DeviceContract.DeviceCategory.pulse);
                break;
        }
        // Runs after the refresh, so the list is already reloaded for the chosen category when
        // page 1 is shown.
        activity.setPage(1);
    }
}
