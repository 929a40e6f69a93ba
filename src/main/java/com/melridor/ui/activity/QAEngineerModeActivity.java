package com.melridor.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melridor.run.general.R;

/**
 * Tester switches, kept in the "QAENG" preferences that the device settings, the device list and
 * the sync service read: free step-goal input, the battery debug message on volume-down, the
 * forced firmware update button, and uploading activities without the duplicate mark check.
 */
public class QAEngineerModeActivity extends BaseTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa_engineer_mode);
        setTitle(getString(R.string.String_Engineer_Mode));

        // The name "QAENG", MODE_PRIVATE and the keys below must match what the readers of these
        // switches use.
        SharedPreferences prefs = getSharedPreferences("QAENG", Context.MODE_PRIVATE);
        bind(prefs, R.id.cb_enable_input_step_target, "enableInputStepTarget");
        bind(prefs, R.id.cb_enable_message_battery, "enableMessageBattery");
        bind(prefs, R.id.cb_enable_force_update, "enableForceUpdate");
        bind(prefs, R.id.cb_disable_mark_activity, "disableMarkActivity");
    }

    private void bind(final SharedPreferences prefs, int checkBoxId, final String key) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxId);
        // Each switch shows off when its key was never written.
        checkBox.setChecked(prefs.getBoolean(key, false));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once with apply(), which writes in the background. There
                // is no Save step.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
