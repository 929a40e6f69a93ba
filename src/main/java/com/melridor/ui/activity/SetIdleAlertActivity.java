/*
 * Shows the interval as a number row and the two times as HH:mm rows, then returns all three as
 * shorts under the keys they arrived with.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melridor.run.general.R;

/** Idle alert: the interval in minutes and the hours it is active. */
public class SetIdleAlertActivity extends SetValuesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.String_Idle_Alert));
        showNumber(1, R.string.String_Idle_Interval_Minutes, getIntent().getShortExtra("IdleInterval", (short) 60));
        showTime(2, R.string.String_Start_Time, getIntent().getShortExtra("StartTime", (short) 0));
        showTime(3, R.string.String_End_Time, getIntent().getShortExtra("EndTime", (short) 0));
    }

    @Override
    protected void onSave() {
        // readNumber gives an int, and the short cast matches the short extra read in onCreate; a
        // value above 32767 wraps, so 40000 becomes -25536.
        setResult(RESULT_FIRST_USER, new Intent()
                .putExtra("IdleInterval", (short) readNumber(1))
                .putExtra("StartTime", readTime(2))
                .putExtra("EndTime", readTime(3)));
    }
}
