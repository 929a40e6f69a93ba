/*
 * One number row for the measuring interval, 10 minutes when the extra is missing, handed back
 * under the same key.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melridor.run.general.R;

/** Heart-rate measuring: minutes between two measurements. */
public class SetMeasureHrActivity extends SetValuesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.String_Measure_HR));
        showNumber(1, R.string.String_Measure_Interval_Minutes, getIntent().getShortExtra("MeasureHrInterval", (short) 10));
    }

    @Override
    protected void onSave() {
        // The short cast matches the getShortExtra read, so the caller gets the value back in the
        // type it sent.
        setResult(RESULT_FIRST_USER, new Intent().putExtra("MeasureHrInterval", (short) readNumber(1)));
    }
}
