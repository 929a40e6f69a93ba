/*
 * Presents a fixed picker of device models for one category and opens the connect screen for the
 * chosen model. The host calls refreshDevices with a category; loadDevices builds that category's
 * entries from string and drawable resources, and the shared devices list is refilled in place so
 * the adapter made in onCreateView shows them. Tapping a row passes only that entry's id string to
 * ConnectDeviceActivity under the "deviceId" extra. refreshDevices may run before onCreateView, in
 * which case the entries appear once the adapter is created.
 */
package com.melridor.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melridor.contract.DeviceContract;
import com.melridor.run.general.R;
import com.melridor.ui.adapter.DeviceListAdapter2;
import com.melridor.ui.activity.ConnectDeviceActivity;
import com.melridor.ui.model.DeviceChoice;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment
        extends Fragment
        implements AdapterView.OnItemClickListener {

    private DeviceListAdapter2 adapter;
    /**
     * Created in the constructor so refreshDevices can fill it before the view and adapter exist.
     */
    private List<DeviceChoice> devices;

    public DeviceListFragment(){
        devices = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The whole view is a ListView built in code that fills its parent on a dark background.
        ListView listView = new ListView(getActivity());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setBackgroundColor(Color.parseColor("#1a1a1a"));

        // The adapter wraps the same list object that refreshDevices refills, so clearing and
        // adding there changes what it shows.
        adapter = new DeviceListAdapter2(getActivity(), devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return listView;
    }

    /**
     * 設備類型及說明清單
     *
     */
    public List<DeviceChoice> loadDevices(DeviceContract.DeviceCategory category) {

        // Entry counts per category are fixed: band 5, watch 6, scale 2, pulse 1; any other
        // category value, or a detached fragment, returns an empty list.
        List<DeviceChoice> deviceChoiceList = new ArrayList<>();

        switch (category) {
            case band:
                // getString needs the fragment to be attached, so each case checks getActivity
                // first and adds nothing when it is null.
                if(null != getActivity()){
                    // Every band entry uses this same heading string as its second field.
                    String selectDeviceName = getString(R.string.String_Select_Device_Care);
                    int i;
                    int deviceListSize = 5;

                    // The loop index picks the entry, so entries come out in index order; the
                    // final else handles index 4.
                    for(i = 0; i < deviceListSize; ++i) {

                        if(i == 0)
                            deviceChoiceList.add(
                                    new DeviceChoice(
                                            getString(R.string.String_MelriDor_Care),
                                            selectDeviceName,
                                            getString(R.string.String_Select_Device_Care_Feature),
                                            R.drawable.increase_pic_care,
                                            "care")
                            );
                        else if(i == 1)
                            deviceChoiceList.add(
                                    new DeviceChoice(
                                            getString(R.string.String_MelriDor_Care_X),
                                            selectDeviceName,
                                            getString(R.string.String_Select_Device_CareX_Feature),
                                            R.drawable.increase_pic_carex,
                                            "carex")
                            );
                        else if(i == 2)
                            deviceChoiceList.add(
                                    new DeviceChoice(
                                            getString(R.string.String_MelriDor_Care_X_HR),
                                            selectDeviceName,
                                            getString(R.string.String_Select_Device_CareX_HR_Feature),
                                            R.drawable.increase_pic_carexhr,
                                            "carexhr")
                            );

                        else if (i == 3)
                            deviceChoiceList.add(
                                    new DeviceChoice(
                                            getString(R.string.String_MelriDor_Care_One),
                                            selectDeviceName,
                                            getString(R.string.String_Select_Device_Care_One_Feature),
                                            R.drawable.increase_pic_careone,
                                            "careone")
                            );
                        else
                            deviceChoiceList.add(
                                    new DeviceChoice(
                                            getString(R.string.String_MelriDor_Care_2_HR),
                                            selectDeviceName,
                                            getString(R.string.String_Select_Device_CareX_HR_Feature),
                                            R.drawable.increase_pic_care2,
                                            "care2hr")
                            );
                    }
                }

                break;

            case watch:
                if(null == getActivity()) break;
                int i;
                int deviceListSize = 6;

                // Same index-driven pattern with six entries; the final else handles index 5.
                for(i = 0; i < deviceListSize; ++i) {

                    if(i == 0) {
                        deviceChoiceList.add(
                                new DeviceChoice(
                                        getString(R.string.String_GoWatch_820i),
                                        getString(R.string.String_Select_Device_820i_Feature_Title),
                                        getString(R.string.String_Select_Device_820i_Feature),
                                        R.drawable.increase_pic_820i,
                                        "w820i")
                        );
                    }
                    else if(i == 1) {
                        deviceChoiceList.add(
                                new DeviceChoice(
                                        getString(R.string.String_GoWatch_X_PRO),
                                        getString(R.string.String_Select_Device_X_PRO_Feature_Title),
                                        getString(R.string.String_Select_Device_X_PRO_Feature),
                                        R.drawable.increase_pic_xpro,
                                        "wxpro")
                        );
                    }
                    else if(i == 2){
                        deviceChoiceList.add(
                                new DeviceChoice(
                                        getString(R.string.String_GoWatch_110i),
                                        getString(R.string.String_Select_Device_110i_Feature_Title),
                                        getString(R.string.String_Select_Device_110i_Feature),
                                        R.drawable.increase_pic_110i,
                                        "w110i")
                        );
                    }
                    else if(i == 3){
                        deviceChoiceList.add(
                                new DeviceChoice(
                                        getString(R.string.String_GoWatch_110i_Plus),
                                        getString(R.string.String_Select_Device_110i_Plus_Feature_Title),
                                        getString(R.string.String_Select_Device_110i_Plus_Feature),
                                        R.drawable.increase_pic_110iplus,
                                        "w110iplus")
                        );
                    }
                    else if(i == 4){
                        deviceChoiceList.add(
                                new DeviceChoice(
                                        getString(R.string.String_GoWatch_Care_Watch),
                                        getString(R.string.String_Select_Device_Care_Watch_Feature_Title),
                                        getString(R.string.String_Select_Device_Care_Watch_Feature),
                                        R.drawable.increase_pic_carewatch,
                                        "carewatch")
                        );
                    }
                    else {
                        deviceChoiceList.add(
                                new DeviceChoice(
                                        getString(R.string.String_GoWatch_790),
                                        getString(R.string.String_Select_Device_790_Feature_Title),
                                        getString(R.string.String_Select_Device_790_Feature),
                                        R.drawable.increase_pic_790,
                                        "w790")
                        );
                    }
                }


                break;

            case scale:
                if(null == getActivity()) break;
                int j;
                int deviceListSize2 = 2;

                // Both scale entries share the same title and feature strings and differ only in
                // name, picture and id.
                for(j = 0; j < deviceListSize2; ++j) {
                    if(j == 0) {
                        deviceChoiceList.add(
                                new DeviceChoice(
                                        getString(R.string.String_MelriDor_Fit),
                                        getString(R.string.String_Select_Device_FitPlus_Feature_Title),
                                        getString(R.string.String_Select_Device_FitPlus_Feature),
                                        R.drawable.increase_pic_fit,
                                        "fit")
                        );
                    } else {
                        deviceChoiceList.add(
                                new DeviceChoice(
                                        getString(R.string.String_MelriDor_FitPlus),
                                        getString(R.string.String_Select_Device_FitPlus_Feature_Title),
                                        getString(R.string.String_Select_Device_FitPlus_Feature),
                                        R.drawable.increase_pic_fitplus,
                                        "fitplus")
                        );
                    }
                }
                break;

            case pulse:
                if(null == getActivity()) break;
                // The only pulse entry has an empty feature text.
                deviceChoiceList.add(
                        new DeviceChoice(
                                getString(R.string.String_MelriDor_Pulse),
                                getString(R.string.String_Select_Device_Pulse_Feature_Title),
                                "",
                                R.drawable.increase_pic_pulse,
                                "pulse")
                );
                break;
        }

        // Returned as a new list; refreshDevices copies its entries into devices.
        return deviceChoiceList;
    }

    /**
     * 取得設備清單
     */
    public void refreshDevices(DeviceContract.DeviceCategory category) {
        //將設備清空
        devices.clear();
        // The adapter is null until onCreateView runs, so the notify is skipped then; the adapter
        // created later reads the already filled list.
        devices.addAll(loadDevices(category));

        //更新清單
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * ListView 監聽
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id string set for each entry in loadDevices, such as "care" or "w820i", is the only
        // data passed to the connect screen.
        String deviceID = devices.get(position).getDeviceId();

        Intent intent = new Intent(getActivity(), ConnectDeviceActivity.class);
        intent.putExtra("deviceId", deviceID);
        // Started with request code 0, like the add-device screen in DeviceFragment.
        startActivityForResult(intent, 0);
    }
}
