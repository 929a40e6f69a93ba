/*
 * Hosts a two-page pager for adding a device: page 0 is AddDeviceFragment and page 1 is
 * DeviceListFragment, and callers can switch pages and reach the list through setPage and
 * getDeviceListFragment.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melridor.run.general.R;
import com.melridor.ui.adapter.FragmentListPagerAdapter;
import com.melridor.ui.fragment.AddDeviceFragment;
import com.melridor.ui.fragment.DeviceListFragment;
import com.melridor.ui.view.MyViewPager;

import java.util.ArrayList;

public class AddDeviceActivity extends BaseTitleActivity {

    private MyViewPager viewPager;
    private DeviceListFragment deviceListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        initView();
    }

    private void initView() {
        this.setTitle(R.string.String_Select_Device_Title);

        this.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps from the list page to page 0, and closes the screen only from page 0.
                if (viewPager.getCurrentItem() == 0) {
                    finish();
                } else {
                    viewPager.setCurrentItem(0);
                }
            }
        });

        ArrayList<Fragment> list = new ArrayList<>();
        AddDeviceFragment addFragment = new AddDeviceFragment();
        deviceListFragment = new DeviceListFragment();
        list.add(addFragment);
        list.add(deviceListFragment);

        viewPager = ((MyViewPager) findViewById(R.id.layout));
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(adapter);
    }

    public void setPage(int pos) {
        viewPager.setCurrentItem(pos);
    }

    public DeviceListFragment getDeviceListFragment() {
        return deviceListFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful child result is passed up as RESULT_OK and closes this screen; other
        // results leave it open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
