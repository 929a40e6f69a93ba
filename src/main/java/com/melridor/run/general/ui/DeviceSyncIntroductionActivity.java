/*
 * Walks the user through two steps before a sync and reports a confirmed walk-through to its
 * caller. onCreate reads the device name extra and picks the model's pictures for X-PRO and 110i;
 * other names keep the layout's pictures. updateStep then paints the screen for the current step.
 * The next button moves from initial to confirm and slides the phone picture in; a second press
 * finishes with RESULT_OK. The back button leaves without setting a result, which the caller sees
 * as canceled.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.run.general.R;

public class DeviceSyncIntroductionActivity extends Activity {
    /** The guide's two steps: wake the watch, then keep the phone close. */
    enum SyncIntroStep {
        initial, confirm
    }

    private FrameLayout centerPicFirst;
    private FrameLayout centerPicSecond;
    private TextView titleView;
    private TextView descView;
    private Button nextButton;
    private SyncIntroStep step = SyncIntroStep.initial;
    private String deviceName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicesyncintroduction);
        Bundle extras = this.getIntent().getExtras();
        // The starting intent must carry extras with "deviceName"; without them, this line or the
        // comparison below throws NullPointerException.
        deviceName = extras.getString("deviceName");
        TextView title = (TextView) findViewById(R.id.tv_syncintro_title);
        title.setText(deviceName);
        // Names are compared case-insensitively with the localized model names; any other name,
        // such as the 820i's, keeps the pictures from the layout.
        if (deviceName.equalsIgnoreCase(getString(R.string.STRING_M3_1_XPRO))) {
            ImageView img1 = (ImageView) findViewById(R.id.img_devicesyncintroduction_1);
            img1.setImageResource(R.drawable.bg_connection1_xpro);
            ImageView img2 = (ImageView) findViewById(R.id.img_devicesyncintroduction_2);
            img2.setImageResource(R.drawable.bg_connection2_xpro);
        } else if (deviceName.equalsIgnoreCase(getString(R.string.STRING_M3_1_110i))) {
            ImageView img1 = (ImageView) findViewById(R.id.img_devicesyncintroduction_1);
            img1.setImageResource(R.drawable.bg_connection1_110);
            ImageView img2 = (ImageView) findViewById(R.id.img_devicesyncintroduction_2);
            img2.setImageResource(R.drawable.bg_connection2_110);
        }
        centerPicFirst = (FrameLayout) findViewById(R.id.fl_syncintro_center_pic_1);
        centerPicSecond = (FrameLayout) findViewById(R.id.fl_syncintro_center_pic_2);
        titleView = (TextView) findViewById(R.id.tv_device820isyncintroductiontitle);
        descView = (TextView) findViewById(R.id.tv_device820isyncintroductiondesc);
        nextButton = (Button) findViewById(R.id.btn_device820isyncintroductionbottom_btn_next);
        step = SyncIntroStep.initial;
        updateStep();
    }

    private void updateStep() {
        switch (step) {
            case initial:
                centerPicFirst.setVisibility(View.VISIBLE);
                centerPicSecond.setVisibility(View.INVISIBLE);
                titleView.setText(String.format(getString(R.string.STRING_M3_2_MSG02_TITLE), deviceName));
                descView.setText(Html.fromHtml(getString(R.string.STRING_M3_2_MSG02_ANDROID)));
                nextButton.setText(R.string.STRING_M3_2_BTN_01);
                break;
            case confirm:
                // slide the phone picture in from the right
                ImageView img = (ImageView) findViewById(R.id.img_820isyncintroduction_phone);
                // The picture starts one width to its right and slides back over 1000 ms: with x
                // 100 and width 300 it is set to 400 and animated to 100. The animator starts on
                // its own at the next frame.
                int width = img.getMeasuredWidth();
                float oldX = img.getX();
                float startX = width + oldX;
                img.setX(startX);
                img
                        .animate()
                        .x(oldX)
                        .setDuration(1000);
                centerPicFirst.setVisibility(View.INVISIBLE);
                centerPicSecond.setVisibility(View.VISIBLE);
                titleView.setText(R.string.STRING_M3_2_MSG01_TITLE);
                descView.setText(String.format(getString(R.string.STRING_M3_2_MSG01), deviceName));
                nextButton.setText(R.string.STRING_M3_2_BTN_02);
                break;
            default:
                break;
        }
    }

    public void onBackClicked(View view) {
        // onBackPressed finishes without a result, so the caller gets RESULT_CANCELED and does not
        // sync.
        this.onBackPressed();
    }

    public void onDevice820iSyncIntroductionBottonNextClicked(View view) {
        // The first press only advances the step; the second returns RESULT_OK, which
        // Device820iDetailActivity takes as the signal to start syncing.
        if (step == SyncIntroStep.initial) {
            step = SyncIntroStep.confirm;
            updateStep();
        } else {
            setResult(RESULT_OK);
            this.finish();
        }
    }
}
