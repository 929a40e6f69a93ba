package com.melridor.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.view.View;

import com.melridor.run.general.R;

/**
 * Find my phone: whether the band's button makes the phone ring, and for how many seconds (1 to
 * 10), kept in the "findMyPhone" preferences that RemoteConnection reads.
 */
public class SettingFindMyPhone extends SetValuesActivity {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.String_Find_My_Phone));
        // Mode 0 is MODE_PRIVATE.
        prefs = getSharedPreferences("findMyPhone", 0);
        CheckBox onOff = (CheckBox) findViewById(R.id.switch_value);
        onOff.setVisibility(View.VISIBLE);
        onOff.setText(R.string.String_Find_My_Phone);
        // The switch is on and the time is 3 seconds when nothing is stored.
        onOff.setChecked(prefs.getBoolean("findMyPhoneOnOff", true));
        showNumber(1, R.string.String_Vibration_Seconds, prefs.getInt("findMyPhoneSecond", 3));
    }

    @Override
    protected void onSave() {
        // The value is clamped to 1..10: 0 saves 1 and 25 saves 10.
        int seconds = Math.max(1, Math.min(10, readNumber(1)));
        // The values are stored in preferences, not returned. No setResult runs, so the caller
        // gets no RESULT_FIRST_USER.
        prefs.edit().putBoolean("findMyPhoneOnOff", ((CheckBox) findViewById(R.id.switch_value)).isChecked())
                .putInt("findMyPhoneSecond", seconds).apply();
    }
}
