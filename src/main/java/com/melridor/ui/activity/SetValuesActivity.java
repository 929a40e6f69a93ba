package com.melridor.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;

import java.util.Locale;

/**
 * Base of the device settings' value screens (idle alert, do not disturb, heart-rate measuring and
 * warning, find my care): up to three labelled values and Save, which hands them back to
 * DeviceSetActivity with RESULT_FIRST_USER.
 */
public abstract class SetValuesActivity extends BaseTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_values);
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // finish runs only if onSave did not throw, so a bad value leaves the screen
                    // open and nothing is returned.
                    onSave();
                    finish();
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // A value that is no number or time keeps the screen open.
                }
            }
        });
        // All three fields start hidden, and each show call reveals only its own.
        for (int i = 1; i <= 3; i++)
            field(i).setVisibility(View.GONE);
    }

    /** Puts the values into the result (setResult(RESULT_FIRST_USER, ...)); throws on a value that can't be read. */
    protected abstract void onSave();

    private EditText field(int index) {
        // Any index other than 1 or 2 maps to the third field.
        int id = index == 1 ? R.id.value1 : index == 2 ? R.id.value2 : R.id.value3;
        return (EditText) findViewById(id);
    }

    private void label(int index, int textId) {
        TextView label = (TextView) findViewById(index == 1 ? R.id.label1 : index == 2 ? R.id.label2 : R.id.label3);
        label.setText(textId);
        field(index).setVisibility(View.VISIBLE);
    }

    protected void showNumber(int index, int labelId, int value) {
        label(index, labelId);
        field(index).setInputType(InputType.TYPE_CLASS_NUMBER);
        field(index).setText(String.valueOf(value));
    }

    /** A time of day given in minutes after midnight, shown as HH:mm. */
    protected void showTime(int index, int labelId, int minutes) {
        label(index, labelId);
        field(index).setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        // For example, 450 minutes shows as 07:30. Locale.US keeps the digits ASCII.
        field(index).setText(String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60));
    }

    protected int readNumber(int index) {
        // Empty or non-numeric text throws NumberFormatException, which Save catches.
        return Integer.parseInt(field(index).getText().toString().trim());
    }

    protected short readTime(int index) {
        return MelridorUtils.parseDurationMinutes(field(index).getText().toString());
    }
}
