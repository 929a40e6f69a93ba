/*
 * Lets the user pick which of five health items are shown, with a Finish button in the title bar
 * that saves the choices. The choices are read from the health_item_isShow preferences into
 * fields, and each row shows its state by whether its icon is visible. Each tap flips one icon and
 * its field, while enabledCount keeps at least one item on. Nothing is written until Finish, which
 * stores all five flags, returns RESULT_OK and closes the screen; leaving any other way keeps the
 * stored values.
 */
package com.melridor.ui.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melridor.run.general.R;

public class HealthItemChooseActivity extends BaseTitleActivity implements View.OnClickListener{
    private SharedPreferences prefs;
    /**
     * Each flag mirrors whether its row's icon is visible; onClick and toggleItem keep the two in
     * step.
     */
    private boolean stepEnabled, sleepEnabled, hrSpo2BpEnabled, weightEnabled, runEnabled;

    /**
     * Number of true flags, from 0 to 5, used to refuse turning off the last enabled item.
     */
    private int enabledCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_item_chose);
        setTitle(getString(R.string.String_Health_Items));
        initView();
    }

    private void initView() {
        // Mode 0 is MODE_PRIVATE. A missing key defaults to true, so on first use all five items
        // are on and enabledCount is 5.
        prefs = getSharedPreferences("health_item_isShow", 0);

        stepEnabled = prefs.getBoolean("step", true);
        sleepEnabled = prefs.getBoolean("sleep", true);
        hrSpo2BpEnabled = prefs.getBoolean("hr_spo2_bp", true);
        weightEnabled = prefs.getBoolean("weight", true);
        runEnabled = prefs.getBoolean("run", true);

        enabledCount = 0;
        // Example: with step and run true and the rest false, the count ends at 2.
        enabledCount = stepEnabled ? enabledCount+1 : enabledCount;
        enabledCount = sleepEnabled ? enabledCount+1 : enabledCount;
        enabledCount = hrSpo2BpEnabled ? enabledCount+1 : enabledCount;
        enabledCount = weightEnabled ? enabledCount+1 : enabledCount;
        enabledCount = runEnabled ? enabledCount+1 : enabledCount;

        RelativeLayout stepItem = (RelativeLayout) findViewById(R.id.set_step);
        stepItem.setOnClickListener(this);
        setItemIconVisible(stepItem, stepEnabled);

        RelativeLayout sleepItem = (RelativeLayout) findViewById(R.id.set_sleep);
        sleepItem.setOnClickListener(this);
        setItemIconVisible(sleepItem, sleepEnabled);

        RelativeLayout hrSpo2BpItem = (RelativeLayout) findViewById(R.id.set_hr_spo2_bp);
        hrSpo2BpItem.setOnClickListener(this);
        setItemIconVisible(hrSpo2BpItem, hrSpo2BpEnabled);

        RelativeLayout weightItem = (RelativeLayout) findViewById(R.id.set_weight);
        weightItem.setOnClickListener(this);
        setItemIconVisible(weightItem, weightEnabled);

        RelativeLayout runItem = (RelativeLayout) findViewById(R.id.set_run);
        runItem.setOnClickListener(this);
        setItemIconVisible(runItem, runEnabled);

        // The Finish button is a plain white text view added to the right of the title bar through
        // addViewRight.
        TextView confirm = new TextView(this);
        confirm.setText(getString(R.string.String_Finish));
        confirm.setTextColor(Color.WHITE);
        confirm.setTextSize(18);
        addViewRight(confirm);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    private void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("step", stepEnabled);
        editor.putBoolean("sleep", sleepEnabled);
        editor.putBoolean("hr_spo2_bp", hrSpo2BpEnabled);
        editor.putBoolean("weight", weightEnabled);
        editor.putBoolean("run", runEnabled);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values, so the caller can read them as soon as it gets RESULT_OK.
        editor.apply();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Child 1 of each row must be the ImageView holding the check icon; a different child order
     * breaks the cast.
     */
    private void setItemIconVisible(RelativeLayout item, boolean shown) {
        ImageView icon = (ImageView) item.getChildAt(1);
        icon.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The last enabled item cannot be turned off
        switch (v.getId()) {
            case R.id.set_step:
                // The tap goes through unless this item is the only one enabled. Example: with
                // enabledCount 1 and step on, the tap is ignored; with enabledCount 1 and step
                // off, step turns on and the count becomes 2.
                if(enabledCount != 1 || !stepEnabled) {

                    stepEnabled = toggleItem((RelativeLayout) v);
                    enabledCount = stepEnabled ? enabledCount + 1 : enabledCount - 1;

                }
                break;

            case R.id.set_sleep:
                if(enabledCount != 1 || !sleepEnabled) {
                    sleepEnabled = toggleItem((RelativeLayout) v);
                    enabledCount = sleepEnabled ? enabledCount + 1 : enabledCount - 1;
                }
                break;

            case R.id.set_hr_spo2_bp:
                if(enabledCount != 1 || !hrSpo2BpEnabled) {
                    hrSpo2BpEnabled = toggleItem((RelativeLayout) v);
                    enabledCount = hrSpo2BpEnabled ? enabledCount + 1 : enabledCount - 1;
                }
                break;

            case R.id.set_weight:
                if(enabledCount != 1 || !weightEnabled) {
                    weightEnabled = toggleItem((RelativeLayout) v);
                    enabledCount = weightEnabled ? enabledCount + 1 : enabledCount - 1;
                }
                break;

            case R.id.set_run:
                if(enabledCount != 1 || !runEnabled) {
                    runEnabled = toggleItem((RelativeLayout) v);
                    enabledCount = runEnabled ? enabledCount + 1 : enabledCount - 1;
                }
                break;

        }
    }

    /**
     * Flips the row's icon and returns the new state. Any visibility other than GONE, INVISIBLE
     * included, counts as shown and becomes GONE.
     */
    private boolean toggleItem(RelativeLayout item) {
        boolean isItemShown;
        ImageView icon = (ImageView) item.getChildAt(1);
        if (icon.getVisibility() != View.GONE) {
            icon.setVisibility(View.GONE);
            isItemShown = false;
        } else {
            icon.setVisibility(View.VISIBLE);
            isItemShown = true;
        }
        return isItemShown;
    }
}
