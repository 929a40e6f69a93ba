package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melridor.run.general.R;

/** Find my Care: how many seconds the band vibrates; returned under "IdleInterval", where DeviceSetActivity reads it. */
public class SettingFindMyCare extends SetValuesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.String_Find_My_Care));
        // Three seconds when no value is passed.
        showNumber(1, R.string.String_Vibration_Seconds, getIntent().getIntExtra("vibrationSecond", 3));
    }

    @Override
    protected void onSave() {
        // This is an int under "IdleInterval", the key DeviceSetActivity reads. The typed number
        // goes back unchanged.
        setResult(RESULT_FIRST_USER, new Intent().putExtra("IdleInterval", readNumber(1)));
    }
}
