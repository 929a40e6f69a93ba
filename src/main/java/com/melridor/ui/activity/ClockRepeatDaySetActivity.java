/*
 * Lets the user choose the days an alarm repeats and returns them as a seven-byte array. Index 0
 * is Sunday and indices 1 to 6 are Monday to Saturday. In single-select mode exactly one day stays
 * chosen. Both back paths return the current selection with RESULT_OK.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melridor.run.general.R;

public class ClockRepeatDaySetActivity extends BaseTitleActivity {
    private boolean allowMultipleSelect;
    /**
     * One byte per day, where 1 means chosen. It is edited in place and sent back under
     * "SelectWeek".
     */
    private byte[] selectedWeek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week_chose);
        setTitle(R.string.String_Repeat);
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        Intent intent = getIntent();
        allowMultipleSelect = intent.getBooleanExtra("allowMultipleSelect", true);
        selectedWeek = intent.getByteArrayExtra("SelectWeek");
        // With no array passed in, multi-select defaults to every day and single-select defaults
        // to Sunday alone.
        if (selectedWeek == null) {
            if (allowMultipleSelect) {
                selectedWeek = new byte[]{1, 1, 1, 1, 1, 1, 1};
            } else {
                selectedWeek = new byte[]{0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
            }
        }
        refreshDayViews();
    }

    private void finishWithResult() {
        setResult(RESULT_OK, new Intent().putExtra("SelectWeek", selectedWeek));
        finish();
    }

    /**
     * The hardware back key also returns the selection rather than cancelling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void selectOnlyDay(int day) {
        for (int i = 0; i < selectedWeek.length; i++) {
            if (i == day) {
                selectedWeek[i] = 1;
            } else {
                selectedWeek[i] = 0;
            }
        }
        refreshDayViews();
    }

    /**
     * In multi-select, a tap flips the day and updates only that row. In single-select, tapping
     * the chosen day does nothing, and tapping another day moves the choice to it.
     */
    private void toggleDay(View view, int index) {
        if (allowMultipleSelect) {
            selectedWeek[index] = (byte) (selectedWeek[index] == 0 ? 1 : 0);
            setDayVisible(view, selectedWeek[index]);
        } else {
            if (selectedWeek[index] != 1) {
                selectOnlyDay(index);
            }
        }
    }

    /**
     * Assumes child 1 of the row layout is its check mark image.
     */
    private void setDayVisible(View view, byte param) {
        RelativeLayout layout = (RelativeLayout) view;
        ImageView imageView = (ImageView) layout.getChildAt(1);
        imageView.setVisibility(param == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps row ids to array indices, with Sunday at index 0 after Saturday at index 6.
     */
    private void refreshDayViews() {
        setDayVisible(findViewById(R.id.rl_monday), selectedWeek[1]);
        setDayVisible(findViewById(R.id.rl_tuesday), selectedWeek[2]);
        setDayVisible(findViewById(R.id.rl_wednesday), selectedWeek[3]);
        setDayVisible(findViewById(R.id.rl_thursday), selectedWeek[4]);
        setDayVisible(findViewById(R.id.rl_friday), selectedWeek[5]);
        setDayVisible(findViewById(R.id.rl_saturday), selectedWeek[6]);
        setDayVisible(findViewById(R.id.rl_sunday), selectedWeek[0]);
    }

    public void onWeek1(View view) {
        toggleDay(view, 1);
    }

    public void onWeek2(View view) {
        toggleDay(view, 2);
    }

    public void onWeek3(View view) {
        toggleDay(view, 3);
    }

    public void onWeek4(View view) {
        toggleDay(view, 4);
    }

    public void onWeek5(View view) {
        toggleDay(view, 5);
    }

    public void onWeek6(View view) {
        toggleDay(view, 6);
    }

    /**
     * The seventh row, Sunday, maps to index 0.
     */
    public void onWeek7(View view) {
        toggleDay(view, 0);
    }
}
