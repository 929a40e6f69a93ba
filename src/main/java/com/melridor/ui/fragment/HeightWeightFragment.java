/*
 * Lets the user set height and weight by scrolling two horizontal ruler strips, shows each value
 * formatted as it changes, and on next writes both to the host activity's unit preferences and
 * moves on. onActivityCreated loads the stored values and unit system, builds both rulers, then
 * posts a first scroll so each strip opens at the stored value. Scroll offset and value are tied
 * by scalePerUnit pixels per unit. Weight is held in kilograms, so in imperial mode the pound
 * ruler is converted in both directions. The next button stays disabled while either rounded value
 * is zero.
 */
package com.melridor.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;
import com.melridor.ui.activity.SetUserDataActivity;
import com.melridor.ui.view.MyHorizontalScrollView;

import java.util.Locale;

public class HeightWeightFragment extends Fragment {
    public float height;
    public float weight;
    private SetUserDataActivity userDataActivity;
    public TextView heightView;
    public TextView weightView;
    private boolean metric;
    /**
     * Pixels of scroll per unit of value. Each ruler segment is 500 px wide and labelled i * 10,
     * so one segment spans 10 units; for example an offset of 8500 px reads as 8500 / 50 = 170.
     */
    private float scalePerUnit = 50;
    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_height_weight, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userDataActivity = (SetUserDataActivity) getActivity();
        heightView = (TextView) getView().findViewById(R.id.txt_height);
        weightView = (TextView) getView().findViewById(R.id.txt_weight);
        LinearLayout container1 = (LinearLayout) getView().findViewById(R.id.scrollView);
        LinearLayout container2 = (LinearLayout) getView().findViewById(R.id.scrollView2);
        final MyHorizontalScrollView scrollView1 = (MyHorizontalScrollView) getView().findViewById(R.id.scaleView);
        final MyHorizontalScrollView scrollView2 = (MyHorizontalScrollView) getView().findViewById(R.id.scaleView2);
        nextButton = (Button) getView().findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are stored before showStep, so later steps read the values picked
                // here.
                userDataActivity.unitPreferences.setHeight(height);
                userDataActivity.unitPreferences.setWeight(weight);
                userDataActivity.showStep(true);
            }
        });
        // An empty stored system falls back to metric. Any other value that is not "metric" (case
        // ignored) is treated as imperial.
        String system = userDataActivity.unitPreferences.getSystemUnit();
        if ("".equals(system))
            system = "metric";
        metric = system.equalsIgnoreCase("metric");
        height = userDataActivity.unitPreferences.getHeight();
        weight = userDataActivity.unitPreferences.getWeight();
        heightView.setText(MelridorUtils.formatHeight(userDataActivity, height, metric));
        weightView.setText(MelridorUtils.formatWeight(userDataActivity, weight, metric, true));
        // Called after height and weight are loaded, so the button's first state matches the
        // stored values.
        updateNextButton();
        // Segment counts set each ruler's length. For height, 28 segments of 500 px give 14000 px,
        // about 280 units at 50 px each. The imperial weight ruler gets 72 segments against 33 for
        // metric, because it is marked in pounds.
        buildScale(container1, scrollView1, 28, true);
        buildScale(container2, scrollView2, metric ? 33 : 72, false);
        // Posting defers the first scroll until after the ruler views just added have been laid
        // out; before layout the strips have no scrollable width, so an immediate scrollTo can
        // stay at zero.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scrollView1.scrollTo((int) (height * scalePerUnit), 0);
                if (metric)
                    scrollView2.scrollTo((int) (weight * scalePerUnit), 0);
                else
                    scrollView2.scrollTo((int) (weight * scalePerUnit * 2.2046227f), 0);
            }
        });
    }

    /**
     * Appends size segments to the container, each a vertical pair of a number label above a 500
     * px ruler image, then attaches a scroll listener. isHeight chooses which field the listener
     * updates.
     */
    private void buildScale(LinearLayout container, MyHorizontalScrollView scrollView, int size, final boolean isHeight) {
        for (int i = 0; i < size; i++) {
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            ImageView scaleStart = new ImageView(getActivity());
            scaleStart.setImageResource(R.drawable.porfile_ic_ruler);
            scaleStart.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams imgLayoutParams = new ViewGroup.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT);
            scaleStart.setLayoutParams(imgLayoutParams);
            TextView number = new TextView(getActivity());
            // Labels get text only in metric mode; in imperial mode the empty TextView is still
            // added, so every segment keeps the same layout.
            if (metric) {
                number.setTextColor(Color.WHITE);
                number.setText(String.format(Locale.getDefault(), "%d", i * 10));
            }
            if (i == size - 1) {
                ImageView scaleEnd = new ImageView(getActivity());
                scaleEnd.setLayoutParams(new ViewGroup.LayoutParams((int) (scaleStart.getWidth() * 1.5), scaleStart.getHeight()));
            }
            linearLayout.addView(number);
            linearLayout.addView(scaleStart);
            container.addView(linearLayout);
        }
        scrollView.setOnScrollChangeListener(new MyHorizontalScrollView.ScrollChangeListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldx, int oldy) {
                // Each value is recomputed from the absolute offset x rather than adjusted by the
                // change, so it always equals position / scalePerUnit with no drift between
                // events.
                if (isHeight) {
                    height = x / scalePerUnit;
                    heightView.setText(MelridorUtils.formatHeight(userDataActivity, height, metric));
                } else {
                    if (metric)
                        weight = x / scalePerUnit;
                    else
                        weight = (x / scalePerUnit) * 0.45359236f;
                    weightView.setText(MelridorUtils.formatWeight(userDataActivity, weight, metric, true));
                }
                updateNextButton();
            }
        });
    }

    /**
     * Rounds before testing, so any value below 0.5 counts as unset; for example a height of 0.4
     * rounds to 0 and disables the button.
     */
    private void updateNextButton() {
        int theHeight = Math.round(height);
        int theWeight = Math.round(weight);
        if (theHeight == 0 || theWeight == 0) {
            nextButton.setBackgroundResource(R.drawable.regsiter_btn);
            nextButton.setEnabled(false);
        } else {
            nextButton.setBackgroundResource(R.drawable.ic_login_button);
            nextButton.setEnabled(true);
        }
    }

}
