/*
 * Runs the health dashboard: a pager of five data pages (sport, steps, sleep, heart
 * rate/SpO2/blood pressure, weight), a date label with a calendar picker, a mood dialog and panel,
 * screenshot sharing, and pull-to-refresh. Every date change, whether from the calendar, the
 * back-to-today button, a page switch or the end of a sync, goes through loadDate. When the day
 * differs, loadDate clears each page's ready flag through cancelFragmentLoads, then asks only the
 * visible page to load if it is not ready. On the steps page, a refresh builds syncTypes from the
 * stored devices and chains runSync calls through syncCallback, which share mIndex and mLength to
 * track progress. The static DeviceContract.dataChanged flag makes the pager rebuild its pages
 * when the fragment is shown or hidden.
 */
package com.melridor.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.HealthDataRepository;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.health.MoodRecord;
import com.melridor.run.general.R;
import com.melridor.ui.activity.MainActivity;
import com.melridor.ui.activity.ShareActivity;
import com.melridor.ui.adapter.FragmentListPagerAdapter;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;
import com.melridor.ui.util.SyncManager;
import com.melridor.ui.view.IndicatorView;
import com.melridor.ui.view.PullToRefresh;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the click listener itself, so a single onClick serves the title, share, mood,
 * back-today, date, calendar icon and settings views.
 */
public class HealthFragment extends Fragment implements View.OnClickListener {

    /**
     * Shows the selected day as formatted by AppUtils.formatDate. Its text drives back-today
     * visibility through dateChangeWatcher, seeds the calendar header, and is sent to
     * ShareActivity as the "Date" extra.
     */
    private TextView dateLabel;
    private ViewPager pager;

    private RelativeLayout noDeviceLayout;
    private SportFragment sportFragment;
    private StepsFragment stepsFragment;
    private SleepFragment sleepFragment;
    private HrSpo2BpFragment hrSpo2BpFragment;
    private WeightFragment weightFragment;

    private ImageView shareButton, moodButton;
    private TextView backTodayView;
    private TextView moodCommentView;
    private IndicatorView indicator;
    private PullToRefresh refreshLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout shareMoodLayout;
    /**
     * Flipped by toggleMoodPanel; while true, the mood and share buttons are not clickable.
     */
    private boolean moodPanelOpen;
    private TextView calendarDateView;
    private CompactCalendarView calendarView;


    private TextView progressStatusView;
    /**
     * Model most recently started by runSync; onFailure reads it to decide whether to show the
     * weight tip.
     */
    private DeviceContract.DeviceModel currentSyncType;

    private EditText moodEdit;
    private RadioGroup moodRadioGroup;

    /**
     * Day whose data the pages show. It stays null until the first loadDate, which then falls back
     * to the current time.
     */
    private Date selectedDate;

    private RelativeLayout titleLayout;

    /**
     * Pages in pager order, so mFragments.get(pager.getCurrentItem()) is the visible page; callers
     * compare it by identity with the page fields.
     */
    private ArrayList<Fragment> mFragments;
    private Dialog moodDialog, weightTipDialog, calendarDialog;
    private SharedPreferences prefs;
    /**
     * Position of the running model in the sync chain and the chain length. A chain of three runs
     * index 0, then 1, then 2, and stops at 2 because 2 == 3 - 1.
     */
    private int mIndex, mLength;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_health, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView needs getView(), which exists after onCreateView; it must run before
        // loadMoodRecord, whose callback writes to moodCommentView and moodButton.
        initView();
        loadMoodRecord();
    }

    private void initView() {
        // With no view nothing is bound, and the handlers below would then find null fields.
        if (getView() != null) {
            titleLayout = (RelativeLayout) getView().findViewById(R.id.title);
            noDeviceLayout = (RelativeLayout) getView().findViewById(R.id.no_dev);
            shareMoodLayout = (RelativeLayout) getView().findViewById(R.id.share_mood);
            pager = (ViewPager) getView().findViewById(R.id.viewPager);
            indicator = (IndicatorView) getView().findViewById(R.id.indicatorView);
            refreshLayout = (PullToRefresh) getView().findViewById(R.id.pulltorefresh);
            dateLabel = (TextView) getView().findViewById(R.id.txt_time);
            backTodayView = (TextView) getView().findViewById(R.id.back_today);
            moodCommentView = (TextView) getView().findViewById(R.id.txt_mood);
            shareButton = (ImageView) getView().findViewById(R.id.share);
            moodButton = (ImageView) getView().findViewById(R.id.mood);
            progressStatusView = (TextView) getView().findViewById(R.id.tv_health_progress_status);

            titleLayout.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            moodButton.setOnClickListener(this);
            backTodayView.setOnClickListener(this);
            dateLabel.setOnClickListener(this);
            getView().findViewById(R.id.img_time).setOnClickListener(this);
            // The watcher is attached before the first setText, so setting today's date already
            // hides the back-today view.
            dateLabel.addTextChangedListener(dateChangeWatcher);
            dateLabel.setText(AppUtils.formatDate(new Date()));

            ((ImageView) getView().findViewById(R.id.set)).setOnClickListener(this);


            // The page list is rebuilt on every call, so the page fragment fields
            // always point at the instances the new adapter holds.
            if (mFragments != null) {
                mFragments.clear();
                mFragments = null;
            }
            mFragments = new ArrayList<>();

            sportFragment = new SportFragment();
            mFragments.add(sportFragment);
            // The sport page is added first and so is page 0, the one shown when the adapter is
            // attached; only this page is marked before that.
            sportFragment.setLoadPending(true);
            stepsFragment = new StepsFragment();
            mFragments.add(stepsFragment);
            sleepFragment = new SleepFragment();
            mFragments.add(sleepFragment);
            hrSpo2BpFragment = new HrSpo2BpFragment();
            mFragments.add(hrSpo2BpFragment);
            weightFragment = new WeightFragment();
            mFragments.add(weightFragment);
            // The refresh listener picks its action from whichever page is visible at the moment
            // of the pull.
            refreshLayout.setOnRefreshListener(refreshListener);

            FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getChildFragmentManager(), mFragments);
            pager.setAdapter(adapter);
            // Five pages have at most four neighbours, so a limit of 6 keeps every page created
            // and the page fields keep referring to live fragments.
            pager.setOffscreenPageLimit(6);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Reuses the current selectedDate. The day is unchanged, so no flags are
                    // cleared and only a page that has not loaded yet fetches data. If no date has
                    // been set yet, loadDate falls back to the current time.
                    loadDate(selectedDate);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Bound after setAdapter so the indicator sees the final page count.
            indicator.setViewPager(pager);
        }
    }

    @Override
    public void onClick(View v) {
        // A view tagged "ViewPager" toggles the mood panel; the tag is checked before the id
        // switch, so such a view never reaches it.
        if ("ViewPager".equals(v.getTag())) {
            toggleMoodPanel();
            return;
        }
        switch (v.getId()) {
            case R.id.back_today:
                // loadDate clears the page flags only if the previously selected day was not
                // today.
                dateLabel.setText(AppUtils.formatDate(new Date()));
                loadDate(new Date());
                break;
            case R.id.txt_time:
            case R.id.img_time:
                showCalendar();
                break;
            case R.id.set:
                ((MainActivity) getActivity()).devRadioButton.setChecked(true);
                break;
            case R.id.share:
                shareScreenshot();
                break;
            case R.id.mood:
                showMoodDialog();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The check runs on both hide and show. Re-setting the same adapter makes the pager
        // rebuild its pages. Because setAdapter resets the position, the saved item is restored
        // afterwards. The flag is then cleared so the rebuild happens once per change.
        if (DeviceContract.dataChanged) {
            cancelFragmentLoads();
            final int item = pager.getCurrentItem();
            final PagerAdapter adapter = pager.getAdapter();
            pager.setAdapter(adapter);
            pager.setCurrentItem(item);
            adapter.notifyDataSetChanged();
            DeviceContract.dataChanged = false;
        }
    }

    private void loadMoodRecord() {
        HealthDataRepository repository = new HealthDataRepository();
        // Reads mood records from the local database; the callback treats the last entry of the
        // returned list as the current mood.
        repository.fetchMoodRecords(getContext(), HealthDataRepository.DataSource.Database, 0, new Date(), new DataCallbacks.EntryListCallback() {
            @Override
            public void onEntries(List<MoodRecord> records) {
                if (!records.isEmpty()) {
                    MoodRecord record = records.get(records.size() - 1);
                    // The view is made visible first and hidden again only when the comment is
                    // empty, so a record with text always shows it.
                    moodCommentView.setVisibility(View.VISIBLE);
                    if (record.getComment().isEmpty()) {
                        moodCommentView.setVisibility(View.GONE);
                    } else {
                        moodCommentView.setText(record.getComment());
                    }
                    // "bad" and "okay" select their icons; any other mood string, including an
                    // unrecognised one, gets the smile icon.
                    switch (record.getMood()) {
                        case "bad":
                            moodButton.setImageResource(R.drawable.home_btn_sad_pressed);
                            break;
                        case "okay":
                            moodButton.setImageResource(R.drawable.home_btn_general_pressed);
                            break;
                        default:
                            moodButton.setImageResource(R.drawable.home_btn_smile_pressed);
                            break;
                    }
                } else {
                    moodCommentView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int code, String message) {
                AppUtils.showErrorToast(code, message);
            }
        });
    }

    private void toggleMoodPanel() {
        // The flag flips first, so the fade direction, visibility and button clickability below
        // all follow the new state; fillAfter keeps the final alpha.
        moodPanelOpen = !moodPanelOpen;
        AlphaAnimation animation;
        if (moodPanelOpen) {
            animation = new AlphaAnimation(0, 1.0f);
        } else {
            animation = new AlphaAnimation(1.0f, 0);
        }
        animation.setDuration(500);
        animation.setFillAfter(true);
        shareMoodLayout.startAnimation(animation);
        shareMoodLayout.setVisibility(moodPanelOpen ? View.VISIBLE : View.GONE);
        // While the panel is open, taps on the mood and share buttons are ignored.
        moodButton.setClickable(!moodPanelOpen);
        shareButton.setClickable(!moodPanelOpen);
    }

    /**
     * Each page refreshes differently. Steps syncs every known device; sleep and HR/SpO2/BP reload
     * today; weight syncs only MelriDorFitPlus; sport reloads itself. Any other page just stops the
     * spinner so it does not hang.
     */
    private final PullToRefresh.OnRefreshListener refreshListener = new PullToRefresh.OnRefreshListener() {
        @Override
        public void onRefresh() {
            //refresh current fragment data
            if (mFragments.get(pager.getCurrentItem()) == stepsFragment) {
                startSync();
            } else if (mFragments.get(pager.getCurrentItem()) == sleepFragment) {
                sleepFragment.loadSleep(new Date(), refreshLayout);
            } else if (mFragments.get(pager.getCurrentItem()) == hrSpo2BpFragment) {
                hrSpo2BpFragment.loadData(new Date(), refreshLayout);
            } else if (mFragments.get(pager.getCurrentItem()) == weightFragment) {
                // A one-element chain (index 0, length 1): onSuccess and onFailure treat it as the
                // last step right away and never read syncTypes.
                runSync(DeviceContract.DeviceModel.MelriDorFitPlus, 0, 1);
            } else if (mFragments.get(pager.getCurrentItem()) == sportFragment) {
                sportFragment.loadSports(refreshLayout);
            } else {
                refreshLayout.finishRefresh();
            }
        }
    };

    /**
     * Device models queued for synchronization, in sync order.
     */
    private final List<DeviceContract.DeviceModel> syncTypes = new ArrayList<>();

    private void startSync() {
        // Cleared so repeated refreshes do not queue the same model twice.
        syncTypes.clear();
        List<DeviceRecord> devices = new HealthDataRepository().getDevices(getContext());
        System.out.println(">>devices>>" + devices.size());
        for (int i = 0; i < devices.size(); i++) {
            DeviceRecord record = devices.get(i);
            DeviceContract.DeviceModel deviceModel = null;
            // Maps stored product-line strings to device models; devices with any other product
            // line are skipped and never synced here.
            switch (record.getProductLine()) {
                case "MelriDor_CARE":
                    deviceModel = DeviceContract.DeviceModel.MelriDorCare;
                    break;
                case "MelriDor_CAREX":
                    deviceModel = DeviceContract.DeviceModel.MelriDorCareX;
                    break;
                case "MelriDor_CAREXPlusHR":
                    deviceModel = DeviceContract.DeviceModel.MelriDorCareXHR;
                    break;
                case "MelriDor_CAREONE":
                    deviceModel = DeviceContract.DeviceModel.MelriDorCareOne;
                    break;
                case "MelriDor_CARE2":
                    deviceModel = DeviceContract.DeviceModel.MelriDorCare2HR;
                    break;
                default:
                    deviceModel = null;
            }

            if (deviceModel != null) {
                // Hidden as soon as one supported device is found; nothing here shows it again.
                noDeviceLayout.setVisibility(View.GONE);
                syncTypes.add(deviceModel);
            }
        }
        // No supported device: clear the flags, stop the spinner and reload today's data for the
        // visible page.
        if (syncTypes.size() == 0) {
            cancelFragmentLoads();
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }
            loadDate(new Date());
        } else {
            // Only the first model is started here; syncCallback starts each following one.
            runSync(syncTypes.get(0), 0, syncTypes.size());
        }
    }

    /**
     * Runs synchronizing task of current device
     *
     * @param type device model
     */
    private void runSync(DeviceContract.DeviceModel type, int index, int len) {
        // If the service is busy with this fragment's own syncCallback, the call does nothing and
        // the running chain continues. If another listener owns the sync, a toast names that
        // device type, the status text is cleared and the spinner stops. The request is dropped,
        // not queued.
        if (MelridorUtils.getSyncService(getActivity()).isSyncing()) {
            if (MelridorUtils.getSyncService(getActivity()).getCallback() != syncCallback) {
                Toast.makeText(getActivity(), MelridorUtils.getDeviceName(getActivity(), MelridorUtils.getSyncService(getActivity()).getDeviceType()),
                        Toast.LENGTH_SHORT).show();
                if (progressStatusView != null) {
                    progressStatusView.setText("");
                }
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
            }
        } else {
            // Stored before startSync so the callbacks see the new index and length.
            currentSyncType = type;
            mIndex = index;
            mLength = len;
            MelridorUtils.getSyncService(getActivity()).startSync(type, syncCallback);
        }
    }

    /**
     * One shared instance; runSync compares the service's callback against it by identity to
     * recognise its own sync.
     */
    private final SyncManager.SyncResultListener syncCallback = new SyncManager.SyncResultListener() {

        @Override
        public void onPartial(int index, int len) {
        }

        @Override
        public void onWarning(String msg, int index, int len) {
            if (progressStatusView != null) {
                // Sync warnings appear in the status text under the pages.
                progressStatusView.setText(msg);
            }
        }

        @Override
        public void onSuccess() {
            // With two models, finishing index 0 starts syncTypes.get(1) with index 1; finishing
            // index 1 hits the else branch and reloads.
            if (mIndex != mLength - 1) {
                DeviceContract.DeviceModel type = syncTypes.get(mIndex + 1);
                runSync(type, mIndex + 1, mLength);
            } else {
                // After the last model, the flags are cleared so every page refetches, the label
                // moves to today and the visible page loads today's data.
                cancelFragmentLoads();
                dateLabel.setText(AppUtils.formatDate(new Date()));
                loadDate(new Date());
            }
        }

        @Override
        public void onFailure(int code, String message) {
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }
            AppUtils.showErrorToast(code, message);
            // A failed device does not stop the chain; the next queued model is still tried. The
            // weight tip appears only when the last model in the chain failed and that model was
            // MelriDorFitPlus.
            if (mIndex != mLength - 1) {
                DeviceContract.DeviceModel type = syncTypes.get(mIndex + 1);
                runSync(type, mIndex + 1, mLength);
            } else {
                if (currentSyncType == DeviceContract.DeviceModel.MelriDorFitPlus) {
                    showWeightTip();
                }
            }
        }
    };


    private void loadDate(final Date date) {
        // Dates are compared as yyyy-MM-dd strings, so two times on the same day count as the same
        // date and the flags are kept.
        String selectDate = (selectedDate == null ? "" : MelridorUtils.formatDate(selectedDate, "yyyy-MM-dd"));
        String currentDate = date == null ? "" : MelridorUtils.formatDate(date, "yyyy-MM-dd");
        if (!selectDate.equals(currentDate)) {
            cancelFragmentLoads();
        }
        // The fallback to now happens after the comparison, so a null date compares as an empty
        // string.
        selectedDate = date;
        if (selectedDate == null) {
            selectedDate = new Date();
        }
        if (getActivity() != null) {
            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise. Only the visible page loads; the others load when they are selected,
            // through onPageSelected.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = mFragments.get(pager.getCurrentItem());
                    if (fragment == stepsFragment && !stepsFragment.isDataReady()) {
                        stepsFragment.loadSteps(selectedDate, refreshLayout);
                    } else if (fragment == sleepFragment && !sleepFragment.isDataReady()) {
                        sleepFragment.loadSleep(selectedDate, refreshLayout);
                    } else if (fragment == hrSpo2BpFragment && !hrSpo2BpFragment.isDataReady()) {
                        hrSpo2BpFragment.loadData(selectedDate, refreshLayout);
                    } else if (fragment == weightFragment && !weightFragment.isDataLoaded()) {
                        weightFragment.reload(selectedDate, refreshLayout);
                    } else if (fragment == sportFragment && !sportFragment.isDataReady()) {
                        sportFragment.loadSports(refreshLayout);
                    }
                }
            });
        }
    }

    /**
     * Resets the ready or loaded flag on all five pages so the next loadDate for each one fetches
     * again; the null checks cover calls made before initView.
     */
    private void cancelFragmentLoads() {
        if (stepsFragment != null) {
            stepsFragment.clearDataReady();
        }
        if (sleepFragment != null) {
            sleepFragment.clearDataReady();
        }
        if (hrSpo2BpFragment != null) {
            hrSpo2BpFragment.clearDataReady();
        }
        if (weightFragment != null) {
            weightFragment.clearDataLoaded();
        }
        if (sportFragment != null) {
            sportFragment.clearDataReady();
        }
    }

    private void showWeightTip() {
        // The tip appears only while the weight page is visible and the fragment is attached.
        if (mFragments.get(pager.getCurrentItem()) != weightFragment) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (prefs == null) {
            prefs = getActivity().getSharedPreferences("fit_isShow", 0);
        }
        // Defaults to true, so the tip keeps appearing until the user ticks the checkbox.
        if (prefs.getBoolean("isShow", true)) {
            if (weightTipDialog != null) {
                // Any earlier tip dialog is dismissed before the field is replaced, so only one is
                // open.
                weightTipDialog.dismiss();
            }

            View awaken = View.inflate(getContext(), R.layout.dialog_weight_fragment, null);
            awaken.findViewById(R.id.ok_iknow).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    weightTipDialog.dismiss();
                }
            });
            ((CheckBox) awaken.findViewById(R.id.no_tip))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Ticking the box stores false, which suppresses later tips; unticking
                            // it while the dialog is open turns them back on.
                            prefs.edit().putBoolean("isShow", !isChecked).apply();
                        }
                    });

            weightTipDialog = AppUtils.showDialog(awaken, true);
        }
    }

    private void showMoodDialog() {
        // The dialog is built once and reused, so the edit text and radio group keep their
        // previous input between openings.
        if (moodDialog == null) {
            final View view = View.inflate(getActivity(), R.layout.popupwindow_mood, null);
            moodEdit = (EditText) view.findViewById(R.id.edit_mood);
            moodRadioGroup = (RadioGroup) view.findViewById(R.id.rg_mood);
            view.findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The spinner is hidden by either database callback below.
                    Loading.show(getContext(), false);
                    String path = moodEdit.getText().toString();
                    RadioButton rb = (RadioButton) view.findViewById(moodRadioGroup.getCheckedRadioButtonId());

                    MoodRecord record = new MoodRecord();
                    record.setComment(path);
                    // The mood string is the tag of the checked radio button; loadMoodRecord maps
                    // that string back to an icon.
                    record.setMood(rb.getTag().toString());

                    ArrayList<MoodRecord> records = new ArrayList<>();
                    records.add(record);

                    CloudSyncer cloudSyncer = new CloudSyncer();
                    // The record is written to the database and to the cloud in two separate
                    // calls. Only the database result closes the dialog and reloads the displayed
                    // mood; a cloud failure only shows a toast.
                    cloudSyncer.syncMoodRecords(getContext(), CloudSyncer.SyncTarget.Database, records, new SyncCallbacks.SyncDoneCallback() {
                        @Override
                        public void onSuccess() {
                            moodDialog.dismiss();
                            Loading.hide();
                            loadMoodRecord();
                        }

                        @Override
                        public void onError(int code, String message) {
                            Loading.hide();
                            AppUtils.showErrorToast(code, message);
                        }
                    });
                    cloudSyncer.syncMoodRecords(getContext(), CloudSyncer.SyncTarget.Cloud, records, new SyncCallbacks.SyncDoneCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(int code, String message) {
                            AppUtils.showErrorToast(code, message);
                        }
                    });
                }
            });
            view.findViewById(R.id.chose_mood).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    moodDialog.dismiss();
                }
            });
            moodDialog = new Dialog(getActivity());
            moodDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (moodDialog.getWindow() != null) {
                // A fully transparent background lets the layout's own shape show without the
                // default dialog frame.
                moodDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
            moodDialog.setContentView(view);
        }
        moodDialog.show();
    }

    private void shareScreenshot() {
        // The steps page's no-share layout and the indicator are hidden so they are left out of
        // the captured image; onPostExecute shows them again.
        Loading.show(getActivity(), false);
        if (mFragments.get(pager.getCurrentItem()) == stepsFragment) {
            if (stepsFragment.getView() != null) {
                RelativeLayout noShareLayout = (RelativeLayout) stepsFragment.getView().findViewById(R.id.no_share_layout);
                noShareLayout.setVisibility(View.INVISIBLE);
            }
        }
        indicator.setVisibility(View.INVISIBLE);
        if (getView() != null) {
            // The layout captured for the share image is looked up on every share.
            shareLayout = (RelativeLayout) getView().findViewById(R.id.share_layout);
        }
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Written to share.png in the external cache directory, replacing the previous
                // file on each share.
                AppUtils.saveBitmap((Bitmap) params[0], new File(getActivity().getExternalCacheDir(), "share.png"));
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                if (mFragments.get(pager.getCurrentItem()) == stepsFragment) {
                    RelativeLayout noShareLayout = (RelativeLayout) stepsFragment.getView().findViewById(R.id.no_share_layout);
                    noShareLayout.setVisibility(View.VISIBLE);
                }

                indicator.setVisibility(View.VISIBLE);
                Loading.hide();
                // Opens the share screen only after the file has been written, passing the label
                // text as the date.
                startActivity(new Intent(getActivity(), ShareActivity.class).putExtra("Date", dateLabel.getText().toString()));
            }
        };
        // The bitmap is taken on the calling thread while the views are still hidden, before the
        // task starts; the background step only writes the file.
        asyncTask.execute(MelridorUtils.getViewBitmap(shareLayout, false));
    }

    private final TextWatcher dateChangeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, int start, int before,
                                  int count) {

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String currentDate = AppUtils.formatDate(new Date());
                        String testDate = s.toString();
                        backTodayView.setVisibility(currentDate.equals(testDate) ? View.GONE : View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void showCalendar() {
        if (calendarDialog == null) {
            View calendarDialogView = View.inflate(getActivity(), R.layout.popwindow_calendar, null);
            calendarDateView = (TextView) calendarDialogView.findViewById(R.id.tv_calendar_current_date);
            calendarView = (CompactCalendarView) calendarDialogView.findViewById(R.id.compactcalendar_view);

            calendarView.setLocale(Locale.getDefault());
            calendarView.setUseThreeLetterAbbreviation(true);
            calendarView.setCurrentSelectedDayBackgroundColor(Color.parseColor("#ff6005"));
            calendarView.setCurrentDayBackgroundColor(Color.BLUE);
            calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
                @Override
                public void onDayClick(Date dateClicked) {
                    // The clicked day is moved to 23:59 before loading; loadDate compares only the
                    // day part, so this does not affect its change check.
                    dateClicked.setHours(23);
                    dateClicked.setMinutes(59);
                    loadDate(dateClicked);
                    dateLabel.setText(AppUtils.formatDate(dateClicked));
                    calendarDialog.dismiss();
                }

                @Override
                public void onMonthScroll(Date firstDayOfNewMonth) {//Switch month
                    // Scrolling to another month hides the selected-day highlight; showCalendar
                    // restores it whenever the dialog opens.
                    calendarView.setCurrentSelectedDayBackgroundColor(Color.TRANSPARENT);
                    calendarDateView.setText(AppUtils.formatYearMonth(firstDayOfNewMonth));
                }
            });

            calendarDialog = new Dialog(getActivity());
            calendarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            calendarDialog.setContentView(calendarDialogView);
            calendarDialog.setCancelable(true);
            Window dialogWindow = calendarDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                // Pins the dialog to the top of the screen, offset by the title bar height, at
                // full display width.
                dialogWindow.setGravity(Gravity.TOP);
                lp.y = titleLayout.getHeight();
                lp.width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            }
        }
        if (calendarDateView != null) {
            // On every opening, the header repeats the label text and the calendar jumps to
            // selectedDate when one is set.
            calendarDateView.setText(dateLabel.getText().toString());
        }
        if (calendarView != null) {
            if (selectedDate != null) {
                calendarView.setCurrentDate(selectedDate);
            }
            calendarView.setCurrentSelectedDayBackgroundColor(Color.parseColor("#ff6005"));
        }
        calendarDialog.show();
    }
}
