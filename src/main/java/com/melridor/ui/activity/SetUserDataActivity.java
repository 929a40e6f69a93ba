package com.melridor.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.melridor.contract.MelridorUtils;
import com.melridor.health.UserProfile;
import com.melridor.run.general.R;
import com.melridor.ui.adapter.FragmentListPagerAdapter;
import com.melridor.ui.fragment.BirthdayFragment;
import com.melridor.ui.fragment.HeightWeightFragment;
import com.melridor.ui.fragment.PhotoFragment;
import com.melridor.ui.fragment.SexFragment;
import com.melridor.ui.fragment.UnitFragment;
import com.melridor.ui.view.MyViewPager;

import java.util.ArrayList;

/**
 * Profile set-up, one step per page: photo and nickname, sex, birthday, height and weight, unit.
 * The steps edit unitPreferences, the stored profile (a new one with the signed-in account's gid
 * when none is stored); the unit step saves it and ends the flow.
 */
public class SetUserDataActivity extends AppCompatActivity {

    /**
     * Public so the step fragments all edit this one profile.
     */
    public UserProfile unitPreferences;
    private MyViewPager pager;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_data);

        // A stored profile is edited in place; only when none exists is a new one made.
        unitPreferences = MelridorUtils.getDatabase(this).getMemberProfile();
        if (unitPreferences == null) {
            unitPreferences = new UserProfile();
            // A missing gid gives 0. A stored gid that is not a number throws
            // NumberFormatException here.
            unitPreferences.setGidAndResolveAvatar(this, Integer.parseInt(getSharedPreferences("CurrentAccount", MODE_PRIVATE).getString("gid", "0")));
        }

        // List order is step order, since showStep moves by position. The unit step saves and must
        // stay last.
        ArrayList<Fragment> steps = new ArrayList<>();
        steps.add(new PhotoFragment());
        steps.add(new SexFragment());
        steps.add(new BirthdayFragment());
        steps.add(new HeightWeightFragment());
        steps.add(new UnitFragment());
        pager = (MyViewPager) findViewById(R.id.viewpager);
        // Every step's fragment is kept alive, so values entered on earlier pages survive paging.
        pager.setOffscreenPageLimit(steps.size());
        pager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), steps));
    }

    /** Moves to the next step, or back to the previous one. */
    public void showStep(boolean next) {
        pager.setCurrentItem(pager.getCurrentItem() + (next ? 1 : -1));
    }

    @Override
    public void onBackPressed() {
        // Back walks to the previous step. Only on the first page does it leave the flow.
        if (pager.getCurrentItem() > 0)
            showStep(false);
        else
            super.onBackPressed();
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** The account's avatar address the Me tab passes in, or null. */
    public String getPhotoUrl() {
        return getIntent().getStringExtra("photoUrl");
    }
}
