/*
 * Shows one day's weight, a BMI slider, the target weight and a line chart of recent weight
 * records, and lets the user enter a new weight or goal. reload starts a chain: records are read
 * from the database, drawn on the UI thread by showData, then fetched from the cloud, after which
 * the database is read again without a further sync. So each reload makes a single cloud request.
 * currentDate, metricUnit and the lazily loaded userAge and userHeight are shared by drawing, the
 * slider and the input dialog. Slider progress and weight convert both ways through BMI and the
 * user's height.
 */
package com.melridor.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.HealthDataRepository;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.PressureRecord;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;
import com.melridor.run.general.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;
import com.melridor.ui.view.PullToRefresh;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WeightFragment extends Fragment implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{

    private final HealthDataRepository localData = new HealthDataRepository();
    private final CloudSyncer syncManager = new CloudSyncer();

    private LinearLayout.LayoutParams seekBarLayoutParams;
    private SeekBar weightSeekBar;
    private TextView bmiText;
    private TextView goalText;
    private TextView weightText;
    /**
     * Both zero means the profile has not been read yet; loadUserProfile fills them on first need.
     */
    private int userAge = 0;
    /**
     * Profile height divided by 100; it is squared as the BMI denominator and multiplied back when
     * the slider is turned into a weight.
     */
    private float userHeight = 0.0f;
    private LineChart weightChart;
    private boolean pendingReload = false;
    /**
     * Set true at the end of every showData; callers read it with isDataLoaded and reset it with
     * clearDataLoaded.
     */
    private boolean dataLoaded = false;
    private boolean metricUnit = true;
    private Date currentDate;
    private Dialog inputDialog;

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void clearDataLoaded() {
        this.dataLoaded = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_weight, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            getView().setTag("ViewPager");
            getView().setOnClickListener(((MainActivity) getActivity()).healthFragment);
            seekBarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            weightSeekBar = (SeekBar) getView().findViewById(R.id.seekbar_weight);
            weightSeekBar.setOnSeekBarChangeListener(this);
            weightChart = (LineChart) getView().findViewById(R.id.linChat);
            bmiText = (TextView) getView().findViewById(R.id.bmi);
            goalText = (TextView) getView().findViewById(R.id.weight_goal);
            goalText.setOnClickListener(this);
            weightText = (TextView) getView().findViewById(R.id.txt_weight);
            weightText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/LED.TTF"));
            weightText.setOnClickListener(this);
            TextView weightUnitText = (TextView) getView().findViewById(R.id.txt_weight_unit);

            // Metric only when the profile unit equals "metric" ignoring case; any other value,
            // including empty, shows pounds.
            metricUnit = localData.getUserProfile(getActivity()).getSystemUnit().equalsIgnoreCase("metric");
            weightUnitText.setText(metricUnit ? getString(R.string.unit_kg) : getString(R.string.unit_lb));

            // reload needs the views found above, so a reload requested before this point is run
            // here, for today.
            if (pendingReload) {
                reload(new Date(), null);
            }
        }
    }

    public void reload(Date date, final PullToRefresh refreshLayout) {
        currentDate = date;
        // setProgress fires onProgressChanged, which writes a computed weight, so "--" is set
        // afterwards to overwrite it.
        weightSeekBar.setProgress(0);
        weightText.setText("--");
        // needSync true starts the single database-then-cloud-then-database pass.
        loadLocal(date, true, refreshLayout);
    }

    private void loadLocal(final Date date, final boolean needSync, final PullToRefresh refreshLayout) {
        // The callback may arrive off the UI thread, so drawing is posted with runOnUiThread, and
        // it is dropped when the fragment is no longer attached.
        localData.fetchWeightRecords(getContext(), HealthDataRepository.DataSource.Database, 10, date, new DataCallbacks.SampleListCallback() {
            @Override
            public void onSamples(final List<WeightRecord> samples) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showData(samples, date, needSync, refreshLayout);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                AppUtils.showErrorToast(errorCode, errorMsg);
            }
        });
    }

    private void showData(List<WeightRecord> weightRecords, final Date date, boolean needSync, final PullToRefresh refreshLayout) {
        // Goals come back as PressureRecord entries; the last one's target weight is shown, and a
        // missing goal or a zero target is shown as "--" with the unit.
        List<PressureRecord> targetWeightSamples = localData.queryWeightGoals(getContext(), 0, date);
        float targetWeight = 0.0f;
        if (targetWeightSamples.size() != 0) {
            targetWeight = targetWeightSamples.get(targetWeightSamples.size() - 1).getTargetWeight();
        }
        if (targetWeight == 0.0f) {
            goalText.setText(getString(R.string.String_Target_Weight, "--" + (metricUnit ? getString(R.string.unit_kg) : getString(R.string.unit_lb))));
        } else {
            goalText.setText(getString(R.string.String_Target_Weight, MelridorUtils.formatWeight(getActivity(), targetWeight, metricUnit, true)));
        }
        if (userAge == 0 && userHeight == 0.0f) {
            loadUserProfile();
        }
        // -1 marks "no record today"; the loop keeps the last record whose yyyy-MM-dd date equals
        // currentDate.
        float weightValue = -1;
        for (int i = 0; i < weightRecords.size(); i++) {
            String dateString1 = MelridorUtils.formatDate(currentDate, "yyyy-MM-dd");
            String dateString2 = MelridorUtils.formatDate(weightRecords.get(i).getTimestamp(), "yyyy-MM-dd");
            if (dateString2.equals(dateString1)) {
                weightValue = weightRecords.get(i).getWeight();
            }
        }
        if (weightValue != -1) {
            // The seek bar spans BMI 10..30 over progress 0..100
            float bmi = weightValue / (userHeight * userHeight);
            // Worked example: 70 at height 1.75 gives BMI 22.86 and progress (22.86 - 10) * 5 =
            // 64.
            int seekbarProgress = (int) ((bmi - 10) * 5);
            weightSeekBar.setProgress(seekbarProgress);
            // Set after setProgress because the progress listener writes a weight rounded to a
            // whole BMI; this replaces it with the recorded value.
            weightText.setText(MelridorUtils.formatWeight(getActivity(), weightValue, metricUnit, false));
        } else {
            weightSeekBar.setProgress(0);
            weightText.setText("--");
        }
        drawChart(weightRecords);
        dataLoaded = true;
        // Only the first pass syncs; the cloud callback calls loadLocal with needSync false, which
        // ends the chain.
        if (needSync) {
            syncFromCloud(date, refreshLayout);
        }
    }

    private void syncFromCloud(final Date date, final PullToRefresh refreshLayout) {

        // The returned samples are not used; the screen is redrawn by reading the database again,
        // and the pull-to-refresh indicator is finished on success and on error.
        localData.fetchWeightRecords(getContext(), HealthDataRepository.DataSource.Cloud, 10, date, new DataCallbacks.SampleListCallback() {
            @Override
            public void onSamples(List<WeightRecord> samples) {
                if (getActivity() != null) {
                    loadLocal(date, false, refreshLayout);
                }
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_weight:
                showInputDialog(true);
                break;
            case R.id.weight_goal:
                showInputDialog(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Moves the BMI label along with the thumb: for width 500 and progress 64 the left margin
        // is 320 plus 20dp.
        int margin = seekBar.getWidth() * progress / 100 + AppUtils.dpToPx(getActivity(), 20);
        seekBarLayoutParams.setMargins(margin, 0, 0, 0);

        // Integer division, so progress 64 gives BMI 22; this also runs for setProgress calls made
        // in code.
        int bmi = progress / 5 + 10;
        bmiText.setLayoutParams(seekBarLayoutParams);

        bmiText.setText("BMI:" + bmi + "\n" + getBmiCategory(userAge, bmi));
        // Red fades to green over the first half and back to red over the second: progress 0 is
        // (255, 0), 25 is (128, 127), 50 is (0, 255) and 100 is (255, 0).
        int r = progress < 50 ? 255 - progress * 255 / 50 : (progress - 50) * 255 / 50;
        int g = progress < 50 ? progress * 255 / 50 : 255 - (progress - 50) * 255 / 50;
        int b = 0;
        bmiText.setTextColor(Color.rgb(r, g, b));

        if (userAge == 0 && userHeight == 0.0f) {
            loadUserProfile();
        }
        // Weight for the whole-number BMI, e.g. 22 at height 1.75 gives 67.375.
        float weight = bmi * userHeight * userHeight;
        weightText.setText(MelridorUtils.formatWeight(getActivity(), weight, metricUnit, false));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void loadUserProfile() {
        UserProfile deviceUtils = localData.getUserProfile(getContext());
        userAge = MelridorUtils.getAge(deviceUtils.getBirthday());
        userHeight = deviceUtils.getHeight() / 100f;
    }

    /**
     * Three threshold tables by age: 18 and over splits at 18.5, 24 and 27; under 10 at 14, 17 and
     * 20; ages 10 to 17 at 16, 22 and 25. Since bmi is an int, below 18.5 means 18 or less.
     */
    private String getBmiCategory(int age, int bmi) {
        String[] categories = {getString(R.string.String_Too_Light), getString(R.string.String_Normal_Range),
                getString(R.string.String_Too_Heavy), getString(R.string.String_Obesity)};

        String category = "";
        if (age >= 18) {
            if (bmi < 18.5)
                category = categories[0];
            else if (bmi >= 18.5 && bmi < 24)
                category = categories[1];
            else if (bmi >= 24 && bmi < 27)
                category = categories[2];
            else
                category = categories[3];
        } else if (age < 10) {
            if (bmi < 14)
                category = categories[0];
            else if (bmi >= 14 && bmi < 17)
                category = categories[1];
            else if (bmi >= 17 && bmi < 20)
                category = categories[2];
            else
                category = categories[3];
        } else {
            if (bmi < 16)
                category = categories[0];
            else if (bmi >= 16 && bmi < 22)
                category = categories[1];
            else if (bmi >= 22 && bmi < 25)
                category = categories[2];
            else
                category = categories[3];
        }
        return category;
    }

    /**
     * The chart is reset and rebuilt on each draw. X labels are list indices, and y values are
     * weights formatted for the display unit and parsed back to floats, so the plotted values
     * follow kg or lb.
     */
    private void drawChart(List<WeightRecord> mValues) {
        weightChart.setDescription("");
        weightChart.getXAxis().setEnabled(false);
        weightChart.getAxisRight().setEnabled(false);
        weightChart.getLegend().setEnabled(false);
        weightChart.setScaleXEnabled(false);
        weightChart.setScaleYEnabled(false);
        YAxis axis = weightChart.getAxisLeft();
        axis.setLabelCount(3, true);
        axis.setZeroLineWidth(0);
        axis.setTextColor(Color.WHITE);
        List<String> xVals = new ArrayList<>();
        for (int i = 0; i < mValues.size(); i++) {
            xVals.add(i + "");
        }
        List<Entry> yVals = new ArrayList<Entry>();
        for (int i = 0; i < mValues.size(); i++) {
            String value = MelridorUtils.formatWeight(getActivity(), mValues.get(i).getWeight(), metricUnit, false);
            yVals.add(new Entry(Float.parseFloat(value), i));
        }
        LineDataSet set1 = new LineDataSet(yVals, "label");
        set1.setValueTextColor(Color.WHITE);
        set1.setColor(Color.parseColor("#959595"));
        set1.setCircleColor(Color.TRANSPARENT);

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        LineData lineData = new LineData(xVals, dataSets);

        weightChart.setData(lineData);
        weightChart.animateXY(0, 0);
    }
    
    /**
     * isRealWeight true records the current day's weight; false records a new target weight.
     */
    private void showInputDialog(final boolean isRealWeight) {
        View v = View.inflate(getContext(), R.layout.dialog_weigth_fragment_input, null);
        final EditText weightInput = (EditText) v.findViewById(R.id.weight);
        // Pre-filled from the displayed weight, which may be "--"; the filters are attached
        // afterwards.
        weightInput.setText(weightText.getText());
        weightInput.setFilters(new InputFilter[]{MelridorUtils.decimalInputFilter, new InputFilter.LengthFilter(5)});

        TextView unitText = (TextView) v.findViewById(R.id.weight_unit);
        unitText.setText(metricUnit ? getString(R.string.unit_kg) : getString(R.string.unit_lb));
        v.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Loading.show(getContext(), true);
                float weight = 0;
                boolean valid = false;
                try {
                    // Input is in the display unit and is converted to kilograms before storing; a
                    // parse failure leaves valid false and only hides the loading indicator.
                    weight = Float.parseFloat(weightInput.getText().toString());
                    if (!metricUnit) {
                        // pounds to kilograms
                        weight = weight * 0.45359236f;
                    }
                    // Rounded weight must be positive: 0.4 is rejected, 0.5 rounds to 1 and is
                    // accepted.
                    valid = Math.round(weight) > 0;
                } catch (Exception ignored) {
                }
                // On today the current time is used; on any other day the time part of currentDate
                // is kept; either way one second is subtracted.
                Date nowDate = currentDate;
                if (MelridorUtils.isSameDay(currentDate, new Date())) {
                    nowDate = new Date();
                }
                Date newDate = MelridorUtils.addCalendarField(nowDate, Calendar.SECOND, -1);
                // Shift local time by the zone offset before storing
                long UtcOffset = (TimeZone.getDefault().getRawOffset()) + (TimeZone.getDefault().inDaylightTime(newDate) ? TimeZone.getDefault().getDSTSavings() : 0);
                Date timeToRecord = new Date(newDate.getTime() - UtcOffset);
                // A weight goes to the cloud; the reload, dialog dismissal and hiding of the
                // loading indicator happen on the UI thread only after success, and an error
                // leaves the dialog open.
                if (isRealWeight) {
                    if (valid) {
                        WeightRecord healthData = new WeightRecord();
                        healthData.setWeight(weight);
                        healthData.setTimestamp(timeToRecord);
                        ArrayList<WeightRecord> data = new ArrayList<>();
                        data.add(healthData);
                        syncManager.syncWeightRecords(getContext(), CloudSyncer.SyncTarget.Cloud, data, new SyncCallbacks.SyncDoneCallback() {
                            @Override
                            public void onSuccess() {
                                Activity mainActivity = getActivity();
                                if (mainActivity != null) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            reload(currentDate, null);
                                            inputDialog.dismiss();
                                            Loading.hide();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                Loading.hide();
                                AppUtils.showErrorToast(errorCode, errorMsg);
                            }
                        });
                    } else {
                        Loading.hide();
                    }
                } else {
                    // A goal is saved as a PressureRecord whose start and end are the same
                    // timestamp, and the screen reloads right away without waiting for a callback.
                    if (valid) {
                        PressureRecord healthData = new PressureRecord();
                        healthData.setStartDate(timeToRecord);
                        healthData.setEndDate(timeToRecord);
                        healthData.setTargetWeight(weight);
                        ArrayList<PressureRecord> data = new ArrayList<>();
                        data.add(healthData);
                        syncManager.saveDataRecords(getContext(), data);

                        reload(currentDate, null);
                        inputDialog.dismiss();
                        Loading.hide();
                    } else {
                        Loading.hide();
                    }
                }
            }
        });
        // Stored in the field so the save handler above can dismiss this dialog later.
        inputDialog = AppUtils.showDialog(v, true);
    }

}
