/*
 * Lets the user choose male or female and, for female, tick a pregnancy checkbox, then saves both
 * to the host activity's unit preferences and advances. One onClick handles both icons and the
 * next button: the icons swap images, show or hide the pregnancy row, enable next and set isMale,
 * which next reads.
 */
package com.melridor.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melridor.run.general.R;
import com.melridor.ui.activity.SetUserDataActivity;

public class SexFragment extends Fragment implements View.OnClickListener {
    private ImageView maleView;
    private ImageView femaleView;
    private Button nextButton;
    private LinearLayout motherLayout;
    private CheckBox sexCheckBox;
    /**
     * Last chosen gender; only the icon clicks set it, and the next case reads it.
     */
    private boolean isMale;
    private SetUserDataActivity userDataActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sex, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        userDataActivity = (SetUserDataActivity) getActivity();
        maleView = (ImageView) view.findViewById(R.id.male);
        femaleView = (ImageView) view.findViewById(R.id.female);
        motherLayout = (LinearLayout) view.findViewById(R.id.isMother);
        sexCheckBox = (CheckBox) view.findViewById(R.id.sex_checkbox);
        nextButton = (Button) view.findViewById(R.id.next);
        maleView.setOnClickListener(this);
        femaleView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Restores the stored choice by reusing onClick. Any value other than "male", including
        // empty, selects female, so next is enabled on entry.
        onClick("male".equals(userDataActivity.unitPreferences.getGender()) ? maleView : femaleView);
        // Restored whatever the gender; for male the row stays hidden but keeps its checked state.
        sexCheckBox.setChecked(userDataActivity.unitPreferences.isPregnant());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.male:
                maleView.setImageResource(R.drawable.porfile_ic_male_pressed);
                femaleView.setImageResource(R.drawable.porfile_ic_female_default);
                motherLayout.setVisibility(View.GONE);
                nextButton.setBackgroundResource(R.drawable.ic_login_button);
                nextButton.setEnabled(true);
                isMale = true;
                break;
            case R.id.female:
                maleView.setImageResource(R.drawable.porfile_ic_male_default);
                femaleView.setImageResource(R.drawable.porfile_ic_female_pressed);
                motherLayout.setVisibility(View.VISIBLE);
                nextButton.setBackgroundResource(R.drawable.ic_login_button);
                nextButton.setEnabled(true);
                isMale = false;
                break;
            case R.id.next:
                userDataActivity.unitPreferences.setGender(isMale ? "male" : "female");
                // The checkbox state is saved as is, also when male is chosen and the row is
                // hidden.
                userDataActivity.unitPreferences.setPregnant(sexCheckBox.isChecked());
                userDataActivity.showStep(true);
                break;
        }
    }
}
