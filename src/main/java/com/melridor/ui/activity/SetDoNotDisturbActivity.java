/*
 * Shows the two times (minutes after midnight, default 0, so 00:00) as rows 1 and 2, and returns
 * them as shorts under the same extra names, so the caller reads back exactly the keys it sent.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melridor.run.general.R;

/** Do not disturb: the hours the band stays quiet. */
public class SetDoNotDisturbActivity extends SetValuesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.String_Do_Not_Disturb));
        showTime(1, R.string.String_Start_Time, getIntent().getShortExtra("StartTime", (short) 0));
        showTime(2, R.string.String_End_Time, getIntent().getShortExtra("EndTime", (short) 0));
    }

    @Override
    protected void onSave() {
        setResult(RESULT_FIRST_USER, new Intent()
                .putExtra("StartTime", readTime(1))
                .putExtra("EndTime", readTime(2)));
    }
}
