/*
 * Shows the two limits as number rows, with defaults of 100 and 60 when the extras are missing,
 * and returns them as ints under the same keys. A non-number in either row keeps the screen open.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melridor.run.general.R;

/** Heart-rate warning: the highest and lowest heart rate before the band warns. */
public class SetHRWarningActivity extends SetValuesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.String_HR_Warning));
        showNumber(1, R.string.String_Max_HR_Limit, getIntent().getIntExtra("MaxHRLimit", 100));
        showNumber(2, R.string.String_Min_HR_Limit, getIntent().getIntExtra("MinHRLimit", 60));
    }

    @Override
    protected void onSave() {
        setResult(RESULT_FIRST_USER, new Intent()
                .putExtra("MaxHRLimit", readNumber(1))
                .putExtra("MinHRLimit", readNumber(2)));
    }
}
