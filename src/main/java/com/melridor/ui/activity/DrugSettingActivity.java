/*
 * Adds or edits one medication record. The form's text views hold its state: they are filled from
 * a stored record or from defaults, changed through pickers, then read back into a
 * MedicationRecord, so values such as quantity and dosage are parsed out of their displayed
 * "number + unit" text. On commit the record is saved through CloudSyncer. With no CARE-family
 * band, each dose time becomes a daily repeating phone alarm; with one, every stored medicine's
 * alarms are merged into one CareSettings table and pushed through BandSyncController.
 * alarmSlotStart, chosen from the detected device, is the first alarm index this code writes;
 * lower slots are left as they are.
 */
package com.melridor.ui.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.AlarmSettings;
import com.melridor.customizeclass.CareSettings;
import com.melridor.ble.callback.BleCallbacks;
import com.melridor.sync.BandSyncController;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.HealthDataRepository;
import com.melridor.health.DeviceRecord;
import com.melridor.health.MedicationRecord;
import com.melridor.run.general.R;
import com.melridor.service.AlarmReceiver;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.DatePickerHelper;
import com.melridor.ui.util.Loading;
import com.melridor.ui.view.LoopView;
import com.melridor.ui.view.OnItemSelectedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One click listener serves every tappable row, checkbox and button, routed by view id in onClick.
 */
public class DrugSettingActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView drugPicView;
    private TextView drugNameText;
    private TextView pickupDateText;
    private TextView pickupQuantityText;
    private TextView dosageText;
    private TextView frequencyText;
    private TextView returnDateText;
    private TextView doseUsageText;
    private TextView doseTimeText;
    private TextView repeatText;

    private LinearLayout bandAlarmLayout;
    private CheckBox backNotifyCheck;
    private CheckBox useNotifyCheck;
    private CheckBox bandAlarmCheck;

    /**
     * Request codes used only to tell the two screen results apart in onActivityResult.
     */
    private final int requestCodeDrugName = 9487;
    private final int requestCodeRepeat = 9488;

    /**
     * Set only when editing. It is the key for loading the record, deleting it from the cloud and
     * cancelling its phone alarms, and stays empty when adding.
     */
    private String drugName = "";
    /**
     * Read from the "isAdd" extra, defaulting to true when the extra is missing.
     */
    private boolean isAdd;
    /**
     * Stays null when no stored device is in the CARE family. Null hides the band alarm row and
     * makes commit and delete use phone alarms instead of a band sync.
     */
    private DeviceContract.DeviceModel contract;
    /**
     * Created lazily by mergeAlarmSchedules on its first call and reused afterwards.
     */
    private CareSettings alarmHelper;

    private int alarmSlotStart; // 使用者自己設定的鬧鈴從這個索引開始
    private MedicationRecord drugRecord;
    /**
     * Recomputed on each dose-time tap from the frequency text, and read by TimeSetListener to
     * know when to stop opening time pickers.
     */
    private int timesPerDay = 1; // 記錄每天服藥次數
    /**
     * Seven 0/1 day flags. They come from the defaults, the stored record, the repeat-day screen
     * or the weekly frequency choice, and are copied into the record and into every dose alarm.
     */
    private byte[] repeatDays;
    /**
     * Text written into the date fields is parsed back with this pattern in recalcReturnDate and
     * showDatePicker. A parse failure there is only printed, and the current date is used instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy / MM / dd");

    /**
     * One entry per wheel, reset on every popup. For single-wheel pickers the second entry stays
     * "", so the OK handler's concatenation yields just the first value.
     */
    private String[] pickedValues;
    /**
     * Must be set before showOptionPicker runs. It decides both the default wheel positions and
     * which field the OK button writes.
     */
    private PickerType pickerType;
    /**
     * Kept so the OK and Cancel handlers can dismiss the popup that showOptionPicker opened.
     */
    private PopupWindow optionPopup = null;

    /**
     * Which form field the shared option popup is editing.
     */
    private enum PickerType {
        pickupQuantity,
        dosage,
        frequency,
        doseUsage
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_setting);

        isAdd = getIntent().getBooleanExtra("isAdd", true);

        initView();
    }

    private void initView() {
        // If several stored devices match, the last one in the list decides the contract.
        HealthDataRepository database = new HealthDataRepository();

        // 從裝置清單中找出 CARE 系列裝置
        for (DeviceRecord device : database.getDevices(this)) {
            if (device.getProductLine().equals("MelriDor_CARE") || device.getProductLine().equals("MelriDor_CAREX")
                    || device.getProductLine().equals("MelriDor_CAREXPlusHR") || device.getProductLine().equals("MelriDor_CAREONE")) {
                contract = MelridorUtils.parseDeviceType(device.getProductLine(), false);
            }
        }

        // Example: a CAREONE device gives 5. Any other matching device, or none at all, gives 10.
        if (contract == null || !MelridorUtils.getDeviceTypeName(contract).equals("MelriDor_CAREONE")) {
            // 前面的鬧鈴是固定的，CareONE 的固定鬧鈴較少
            alarmSlotStart = 10;
        } else {
            alarmSlotStart = 5;
        }

        // 取得並設置相關 View
        Button delete = (Button)findViewById(R.id.btn_delete);
        // Delete is hidden when adding, since no stored record exists yet.
        delete.setVisibility(isAdd ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(this);
        TextView commit = (TextView) findViewById(R.id.commit);
        commit.setOnClickListener(this);

        drugPicView = (ImageView)findViewById(R.id.img_drug_pic);
        drugNameText = (TextView)findViewById(R.id.tv_drug_name);
        pickupDateText = (TextView)findViewById(R.id.tv_pickup_date);
        pickupQuantityText = (TextView)findViewById(R.id.tv_pickup_quantity);
        dosageText = (TextView)findViewById(R.id.tv_dosage);
        frequencyText = (TextView)findViewById(R.id.tv_frequency);
        returnDateText = (TextView)findViewById(R.id.tv_return_date);
        doseUsageText = (TextView)findViewById(R.id.tv_dose_usage);
        doseTimeText = (TextView)findViewById(R.id.tv_dose_time);
        repeatText = (TextView)findViewById(R.id.tv_repeat);

        bandAlarmCheck = (CheckBox)findViewById(R.id.band_alarm_notification);
        backNotifyCheck = (CheckBox)findViewById(R.id.back_notification);
        useNotifyCheck = (CheckBox)findViewById(R.id.use_notification);

        findViewById(R.id.ic_back).setOnClickListener(this);
        findViewById(R.id.ll_drug_name).setOnClickListener(this);
        findViewById(R.id.ll_pickup_date).setOnClickListener(this);
        findViewById(R.id.ll_pickup_quantity).setOnClickListener(this);
        findViewById(R.id.ll_dosage).setOnClickListener(this);
        findViewById(R.id.ll_frequency).setOnClickListener(this);
        findViewById(R.id.ll_return_date).setOnClickListener(this);
        findViewById(R.id.ll_dose_usage).setOnClickListener(this);
        findViewById(R.id.ll_dose_time).setOnClickListener(this);
        findViewById(R.id.ll_repeat).setOnClickListener(this);

        bandAlarmCheck.setOnClickListener(this);
        backNotifyCheck.setOnClickListener(this);
        useNotifyCheck.setOnClickListener(this);

        // 如果是編輯，取得藥品資料且顯示，反之帶入預設值
        if (!isAdd) {
            drugName = getIntent().getStringExtra("DrugName");
            // The record is looked up by the name passed in. The delete branch of onClick relies
            // on it being loaded here.
            drugRecord = new HealthDataRepository().getMedication(this, drugName);

            if (drugRecord.getDrugName().equals(getString(R.string.String_Medicine_Setting_Roupei))) {
                drugPicView.setImageResource(R.drawable.medicine_pic_roupei);
            } else {
                drugPicView.setImageResource(R.drawable.medicine_pic_setmedicine2);
            }

            drugNameText.setText(drugRecord.getDrugName());
            pickupDateText.setText(drugRecord.getPrescriptionData());
            // Number and unit are joined with no separator, for example "28" plus a unit. This is
            // the shape extractNumber and extractUnit later split apart.
            pickupQuantityText.setText(drugRecord.getPrescriptionQuantity() + drugRecord.getPrescriptionQuantityUnit());
            dosageText.setText(drugRecord.getDosage() + drugRecord.getDosingUnit());
            frequencyText.setText(drugRecord.getFrequency());
            returnDateText.setText(drugRecord.getFollowupData());
            doseUsageText.setText(drugRecord.getUsage());

            ArrayList<AlarmSettings.CareAlarm> alarmDatas = drugRecord.getDosingTimeInfo().getAlarms();
            String takeTimeText = "";

            // Only slots from alarmSlotStart onward that are switched on become dose times. Each
            // is prefixed with a space, and commit trims the text and splits it on spaces.
            for (int i = alarmSlotStart; i < alarmDatas.size(); i++) {
                if (alarmDatas.get(i).isAlarmOn()) {
                    // The text must stay in hour:minute form, because commit splits each token on
                    // ":".
                    takeTimeText += " " + AppUtils.formatDuration(alarmDatas.get(i).getReminderTime(), false);
                }
            }

            doseTimeText.setText(takeTimeText);
            repeatDays = drugRecord.getRepeatDays();
            repeatText.setText(MelridorUtils.getRepeatDaysText(this, repeatDays));

            bandAlarmCheck.setChecked(drugRecord.isBandAlarmNotify());
            backNotifyCheck.setChecked(drugRecord.isFollowupNotify());
            useNotifyCheck.setChecked(drugRecord.isDosingNotify());
        } else {
            // Defaults for a new medicine: today, 28 units picked up, 1 per dose, once a day. With
            // these, recalcReturnDate puts the return date 28 days out.
            pickupDateText.setText(AppUtils.formatDate(new Date()));

            pickupQuantityText.setText("28" + getString(R.string.String_Medicine_Setting_Unit_Ding));
            dosageText.setText("1" + getString(R.string.String_Medicine_Setting_Unit_Ding));
            frequencyText.setText(getString(R.string.String_Medicine_Setting_One_One));

            // All seven days are on by default.
            byte[] repeatData = {1, 1, 1, 1, 1, 1, 1};
            repeatDays = repeatData;
            repeatText.setText(MelridorUtils.getRepeatDaysText(DrugSettingActivity.this, repeatDays));

            recalcReturnDate();
        }

        bandAlarmLayout = (LinearLayout)findViewById(R.id.ll_band_alarm_notification);

        // The band alarm option only applies when a band was found.
        if (contract == null) {
            bandAlarmLayout.setVisibility(View.GONE);
        } else {
            bandAlarmLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the first run of digits, or "" when there is none. Example: "28" followed by a unit
     * gives "28".
     */
    private String extractNumber(String data) {
        // 擷取連續數字
        String regEx = "\\d+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(data);

        if(m.find()){
            data = m.group(0);
        } else {
            data = "";
        }

        return data;
    }

    /**
     * Returns the first run of non-digits, or "" when there is none. Example: "28" followed by a
     * unit gives the unit. A unit containing digits would be cut at its first digit.
     */
    private String extractUnit(String data) {
        // 擷取連續文字
        String regEx = "\\D+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(data);

        if(m.find()){
            data = m.group(0);
        } else {
            data = "";
        }

        return data;
    }

    // 依領藥日期、數量、用量與頻率，重新計算回診日期
    private void recalcReturnDate() {
        // Quantity and dosage are re-read from the displayed text, so this must run after those
        // fields are updated.
        int pickUpQuantity = Integer.parseInt(extractNumber(pickupQuantityText.getText().toString()));
        int dosage = Integer.parseInt(extractNumber(dosageText.getText().toString()));
        String frequency = frequencyText.getText().toString();

        int daysGap = 0;

        // If either count is 0, the gap stays 0 and the return date equals the pickup date.
        if (pickUpQuantity != 0 && dosage != 0) {
            // Only the four frequency option strings match. Any other text leaves the gap at 0.
            if (frequency.compareTo(getString(R.string.String_Medicine_Setting_One_One)) == 0) {
                // Integer division drops partial days. Example: 28 units at 2 per dose twice a day
                // gives 28 / 4 = 7 days. For the weekly option, 4 units at 1 per dose gives 28 / 1
                // = 28 days.
                daysGap = pickUpQuantity / (dosage * 1);
            } else if (frequency.compareTo(getString(R.string.String_Medicine_Setting_One_Two)) == 0) {
                daysGap = pickUpQuantity / (dosage * 2);
            } else if (frequency.compareTo(getString(R.string.String_Medicine_Setting_One_Three)) == 0) {
                daysGap = pickUpQuantity / (dosage * 3);
            } else if (frequency.compareTo(getString(R.string.String_Medicine_Setting_One_Week_One)) == 0) {
                daysGap = (pickUpQuantity * 7) / (dosage * 1);
            }
        }

        // If parsing fails, the calendar keeps the current moment, which the next lines move to
        // the start of that day.
        Calendar lastTime = Calendar.getInstance();
        try {
            lastTime.setTime(dateFormat.parse(pickupDateText.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Clearing the time of day makes the result depend only on the date.
        lastTime.set(Calendar.HOUR_OF_DAY, 0);
        lastTime.set(Calendar.MINUTE, 0);
        lastTime.set(Calendar.SECOND, 0);

        Date returnDate = MelridorUtils.addCalendarField(lastTime.getTime(), Calendar.DAY_OF_YEAR, daysGap);

        // Written in dateFormat's pattern, so showDatePicker can compare it as text.
        returnDateText.setText(dateFormat.format(returnDate));
    }

    /**
     * Checks only that each field is non-empty, not what it contains.
     */
    private boolean isFormValid() {
        return drugNameText.getText().toString().length() > 0
                && pickupDateText.getText().toString().length() > 0
                && pickupQuantityText.getText().toString().length() > 0
                && dosageText.getText().toString().length() > 0
                && frequencyText.getText().toString().length() > 0
                && returnDateText.getText().toString().length() > 0
                && doseUsageText.getText().toString().length() > 0
                && doseTimeText.getText().toString().length() > 0
                && repeatText.getText().toString().length() > 0;
    }

    private void commit() {
        if (!isFormValid()) {
            Toast.makeText(this, R.string.String_Medicine_Fill_Invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        // Every success path below hides this loading view. On a band sync error, onError hides
        // it.
        Loading.show(this, false);

        MedicationRecord record = new MedicationRecord();
        record.setDrugName(drugNameText.getText().toString());
        record.setPrescriptionData(pickupDateText.getText().toString());
        record.setPrescriptionQuantity(Integer.parseInt(extractNumber(pickupQuantityText.getText().toString())));
        record.setPrescriptionQuantityUnit(extractUnit(pickupQuantityText.getText().toString()));
        record.setDosage(Integer.parseInt(extractNumber(dosageText.getText().toString())));
        record.setDosingUnit(extractUnit(dosageText.getText().toString()));
        record.setFrequency(frequencyText.getText().toString());
        record.setFollowupData(returnDateText.getText().toString());
        record.setUsage(doseUsageText.getText().toString());
        record.setRepeatDays(repeatDays);
        record.setBandAlarmNotify(bandAlarmCheck.isChecked());
        record.setFollowupNotify(backNotifyCheck.isChecked());
        record.setDosingNotify(useNotifyCheck.isChecked());

        // Example: " 08:00 20:00" becomes ["08:00", "20:00"] once trimmed.
        String [] takeTimeText = doseTimeText.getText().toString().trim().split(" ");
        // set() replaces existing entries, so this list must already hold an entry at each index
        // written below.
        final AlarmSettings alarmSet = new AlarmSettings(null, null);

        for (int i = 0; i < takeTimeText.length; i++) {
            String[] temp = takeTimeText[i].split(":");

            // Tokens with an empty hour or minute are skipped, but their index still counts toward
            // the target slot.
            if (temp[0].isEmpty() || temp[1].isEmpty()) {
                continue;
            }

            AlarmSettings.CareAlarm alarm = alarmSet.new CareAlarm();
            int hour = Integer.parseInt(temp[0]);
            int minute = Integer.parseInt(temp[1]);

            // Example: 08:30 gives 8 * 60 + 30 = 510 minutes, which is 30,600 seconds.
            int min = hour * 60 + minute;
            int sec = min * 60;

            alarm.setReminderTime(sec);
            alarm.setEnableDate(MelridorUtils.getEnableDate(sec));
            alarm.setEnableAlarm(true);
            // The band should ring only if the band alarm box is checked. The alarm is enabled
            // either way.
            alarm.setActive(record.isBandAlarmNotify());
            alarm.setRepeatDays(repeatDays);
            // Category 7 marks a dose-time slot. Phone scheduling below selects slots by this
            // value.
            alarm.setCategory(7);

            // The i-th time goes to slot alarmSlotStart + i. Example: three times with a start of
            // 10 fill slots 10, 11 and 12.
            alarmSet.getAlarms().set(i + alarmSlotStart, alarm);
        }

        record.setDosingTimeInfo(alarmSet);

        CloudSyncer synchronizer = new CloudSyncer();
        // The record is saved before any alarm is scheduled or synced.
        synchronizer.saveMedicationRecord(this, record);

        // Phone scheduling is used when there is no band or the band's type name is empty.
        if (contract == null || MelridorUtils.getDeviceTypeName(contract).isEmpty()) {
            // 放在手機排程
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

            // Only the slots holding a dose time (category 7) ring, each through the medicine's own
            // pending intent for that slot, first at the next time of day it names.
            for (int i = 0; i < alarmSet.getAlarms().size(); i++) {
                AlarmSettings.CareAlarm alarm = alarmSet.getAlarms().get(i);
                if (alarm.getCategory() != 7) {
                    // Cancelling slots that are not dose times stops phone alarms set for that
                    // slot by an earlier save.
                    alarmManager.cancel(doseAlarm(record.getDrugName(), i));
                    continue;
                }
                PendingIntent pending = doseAlarm(record.getDrugName(), i);
                // Example: 08:30 gives local midnight plus 30,600,000 ms.
                long first = MelridorUtils.getStartOfDay(new Date()).getTime() + alarm.getReminderTime() * 1000L;
                // If that time has already passed today, the first alarm is moved to tomorrow. It
                // then repeats every 86,400,000 ms.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, first > System.currentTimeMillis() ? first : first + 24 * 3600 * 1000, 24 * 3600 * 1000, pending);
            }

            Loading.hide();
            // Result code 1 is returned on every success path, from commit and from delete.
            setResult(1);
            finish();
        } else {
            syncWithContract();
        }
    }

    /** The phone alarm of one medicine's dose slot: its request code is unique per medicine and slot. */
    private PendingIntent doseAlarm(String name, int slot) {
        // The extra tells AlarmReceiver which medicine is due.
        Intent intent = new Intent(this, AlarmReceiver.class).putExtra("DrugName", name);
        // Example: with a name hash h and slot 2, the code is 31h + 2, and int overflow wraps. The
        // same name and slot always give the same code, which lets later cancel calls reach alarms
        // set here. FLAG_UPDATE_CURRENT refreshes the extras of an existing intent.
        return PendingIntent.getBroadcast(this, name.hashCode() * 31 + slot, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void syncWithContract() {
        Loading.show(this, true);
        // This must run first so that alarmHelper exists and holds every stored medicine's alarms
        // before the sync starts.
        mergeAlarmSchedules();

        BandSyncController syncer = new BandSyncController(this, contract);

        syncer.startSync(alarmHelper, new BleCallbacks.StatusCallback() {

            @Override
            public void onSuccess() {
                // The screen closes only on success. On error it stays open so the user can commit
                // again.
                Loading.hide();
                setResult(1);
                finish();
            }

            @Override
            public void onQuery(String status) {
                // Progress text from the sync is shown in the loading view.
                Loading.setStatus(status);
            }

            @Override
            public void onError(int err, String msg) {
                Loading.hide();
                AppUtils.showErrorToast(err, msg);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ic_back:
                finish();
                break;
            case R.id.commit:
                commit();
                break;
            case R.id.ll_drug_name:
                // The chosen name comes back through onActivityResult as "drug_name".
                startActivityForResult(new Intent(this, DrugListActivity.class), requestCodeDrugName);
                break;
            case R.id.ll_pickup_date:
                // true selects the pickup-date rules in showDatePicker: no future date, then
                // recompute the return date.
                showDatePicker(pickupDateText, true);
                break;
            case R.id.ll_pickup_quantity:
                pickerType = PickerType.pickupQuantity;
                // pickerType is set first because showQuantityPicker's popup reads it.
                showQuantityPicker();
                break;
            case R.id.ll_dosage:
                pickerType = PickerType.dosage;
                showQuantityPicker();
                break;
            case R.id.ll_frequency: {
                pickerType = PickerType.frequency;
                List<String> optionList1 = new ArrayList<>();
                optionList1.add(getString(R.string.String_Medicine_Setting_One_One));
                optionList1.add(getString(R.string.String_Medicine_Setting_One_Two));
                optionList1.add(getString(R.string.String_Medicine_Setting_One_Three));
                optionList1.add(getString(R.string.String_Medicine_Setting_One_Week_One));
                // A single wheel, so only pickedValues[0] is filled.
                showOptionPicker(optionList1);
                break;
            }
            case R.id.ll_return_date:
                showDatePicker(returnDateText, false);
                break;
            case R.id.ll_dose_usage: {
                pickerType = PickerType.doseUsage;
                List<String> optionList2 = new ArrayList<>();
                optionList2.add(getString(R.string.String_Medicine_Setting_Take_Method_Before));
                optionList2.add(getString(R.string.String_Medicine_Setting_Take_Method_After));
                optionList2.add(getString(R.string.String_Type_Other));
                showOptionPicker(optionList2);
                break;
            }
            case R.id.ll_dose_time:
                // 每天吃的次數，決定要選幾次時間
                String freqText = frequencyText.getText().toString();

                if (freqText.equals(getString(R.string.String_Medicine_Setting_One_One))) {
                    timesPerDay = 1;
                } else if (freqText.equals(getString(R.string.String_Medicine_Setting_One_Two))) {
                    timesPerDay = 2;
                } else if (freqText.equals(getString(R.string.String_Medicine_Setting_One_Three))) {
                    timesPerDay = 3;
                } else {
                    // The weekly option and any unknown text ask for one time.
                    timesPerDay = 1;
                }

                // The chain starts at position 1. The dialog opens at 00:00 in 24-hour mode, and
                // each OK opens the next until timesPerDay is reached.
                TimePickerDialog popTimePicker
                        = new TimePickerDialog(this, new TimeSetListener(1), 0,0, true);
                popTimePicker.setTitle(getString(R.string.String_Medicine_Setting_Set_Time, 1));
                popTimePicker.show();

                break;
            case R.id.ll_repeat:
                boolean allowMultipleSelect
                        = frequencyText.getText().toString().compareTo(getString(R.string.String_Medicine_Setting_One_Week_One)) != 0;
                startActivityForResult(new Intent(this, ClockRepeatDaySetActivity.class)
                        .putExtra("allowMultipleSelect", allowMultipleSelect)
                        .putExtra("SelectWeek", repeatDays), requestCodeRepeat);
                break;
            case R.id.btn_delete:
                // Deletes from the cloud and cancels the medicine's phone alarms. With a band
                // present, the table is then rebuilt from the stored medicines and resynced.
                Loading.show(this, false);

                CloudSyncer sync = new CloudSyncer();
                // Deleted by the name passed in when the screen opened. Delete is only visible in
                // edit mode, where drugRecord was loaded.
                sync.deleteMedicationRecord(this, drugName);
                // Cancels the pending intent for each slot index in the stored alarm list,
                // matching how commit built the request codes.
                for (int i = 0; i < drugRecord.getDosingTimeInfo().getAlarms().size(); i++) {
                    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(doseAlarm(drugName, i));
                }

                if (contract == null || MelridorUtils.getDeviceTypeName(contract).isEmpty()) {
                    Loading.hide();
                    setResult(1);
                    finish();
                } else {
                    // The band's table is rebuilt from the medicines stored at this point, then
                    // pushed with the same callbacks as syncWithContract.
                    mergeAlarmSchedules();
                    BandSyncController syncer = new BandSyncController(this, contract);

                    syncer.startSync(alarmHelper, new BleCallbacks.StatusCallback() {
                        @Override
                        public void onSuccess() {
                            Loading.hide();
                            setResult(1);
                            finish();
                        }

                        @Override
                        public void onQuery(String status) {
                            Loading.setStatus(status);
                        }

                        @Override
                        public void onError(int err, String msg) {
                            Loading.hide();
                            AppUtils.showErrorToast(err, msg);
                        }
                    });
                }

                break;
        }
    }

    /**
     * Builds the band's full alarm table from all stored medicines. The slots from alarmSlotStart
     * up are cleared, and each medicine's alarms are refilled in order, so syncing one medicine
     * keeps the others.
     */
    private void mergeAlarmSchedules() {
        if (alarmHelper == null) {
            // Created once per screen and reused by later calls.
            alarmHelper = new CareSettings(this, contract);
        }

        // 把所有藥品的鬧鈴設定集中到同一組設定，同步時才不會打掉其他藥的鬧鈴
        ArrayList<AlarmSettings.CareAlarm> mergedAlarmSet = alarmHelper.getNotificationSettings().getAlarms();

        for (int i = alarmSlotStart; i < mergedAlarmSet.size(); i++) {
            // Slots below alarmSlotStart keep the fixed alarms; the rest get new CareAlarm
            // objects.
            mergedAlarmSet.set(i, alarmHelper.getNotificationSettings().new CareAlarm());
        }

        HealthDataRepository database = new HealthDataRepository();
        List<MedicationRecord> medicines = database.getMedications(this);

        for (int i = 0; i < medicines.size(); i++) {
            for (AlarmSettings.CareAlarm alarms : medicines.get(i).getDosingTimeInfo().getAlarms()) {
                for (int j = alarmSlotStart; j < mergedAlarmSet.size(); j++) {
                    if (!mergedAlarmSet.get(j).isAlarmOn()) {
                        // Each source alarm goes into the first slot that is not on. An alarm that
                        // is off occupies a slot that stays free, so the next alarm overwrites it;
                        // in effect only alarms that are on keep a slot. Once every slot is on,
                        // any further alarms are dropped.
                        mergedAlarmSet.set(j, alarms);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The number wheel offers 1 to 98, since the loop stops before 99.
     */
    private void showQuantityPicker() {
        List<String> optionList1 = new ArrayList<>();
        for (int i = 1; i < 99; i++) {
            optionList1.add(i+"");
        }

        List<String> optionList2 = new ArrayList<>();
        optionList2.add(getString(R.string.String_Medicine_Setting_Unit_Ding));
        optionList2.add(getString(R.string.String_Medicine_Setting_Unit_Bag));
        optionList2.add(getString(R.string.String_Type_Other));

        // Two wheels: number first, unit second.
        showOptionPicker(optionList1, optionList2);
    }

    /**
     * pickUpCount selects the pickup-date rules; otherwise the return-date rules apply.
     */
    private void showDatePicker(final TextView target, final boolean pickUpCount) {
        String strTarget = target.getText().toString().trim();
        Date date = new Date();

        // An empty field opens the picker at today. A field that cannot be parsed also falls back
        // to now.
        if (strTarget.length() > 0) {
            try {
                date = dateFormat.parse(strTarget);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        DatePickerHelper datePickerHelper = new DatePickerHelper(this, date);
        datePickerHelper.show(target);

        datePickerHelper.setListener(new DatePickerHelper.DatePickerListener() {
            @Override
            public void onDateSelected(Date date) {
                if (pickUpCount) {
                    // Fixed-width "yyyy-MM-dd" text sorts in date order, so the string comparison
                    // is a date comparison. Today is allowed; later dates are rejected.
                    String strPickupDate = MelridorUtils.formatDate(date, "yyyy-MM-dd");
                    String strSysDate = MelridorUtils.formatDate(new Date(), "yyyy-MM-dd");

                    if (strPickupDate.compareTo(strSysDate) > 0) {
                        Toast.makeText(DrugSettingActivity.this
                                , R.string.String_Date_Invalid, Toast.LENGTH_SHORT).show();
                    } else {
                        pickupDateText.setText(AppUtils.formatDate(date));
                        // A new pickup date moves the return date with it.
                        recalcReturnDate();
                    }
                } else {
                    String returnDate = dateFormat.format(date);
                    String pickupDate = pickupDateText.getText().toString().trim();

                    // Compared as text in the "yyyy / MM / dd" pattern. The return date must be
                    // strictly after the pickup date; the same day is rejected.
                    if (returnDate.compareTo(pickupDate) <= 0) {
                        Toast.makeText(DrugSettingActivity.this
                                , R.string.String_Medicine_Date_Invalid, Toast.LENGTH_SHORT).show();
                    } else {
                        returnDateText.setText(AppUtils.formatDate(date));
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results leave the form unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case requestCodeDrugName:
                    String name = data.getStringExtra("drug_name");

                    // The picture follows the chosen name, as it does when a stored record is
                    // loaded.
                    if (name.equals(getString(R.string.String_Medicine_Setting_Roupei))) {
                        drugPicView.setImageResource(R.drawable.medicine_pic_roupei);
                    } else {
                        drugPicView.setImageResource(R.drawable.medicine_pic_setmedicine2);
                    }

                    drugNameText.setText(name);
                    break;
                case requestCodeRepeat:
                    // The repeat-day screen's selection replaces repeatDays entirely.
                    repeatDays = data.getByteArrayExtra("SelectWeek");
                    repeatText.setText(MelridorUtils.getRepeatDaysText(DrugSettingActivity.this, repeatDays));
                    break;
            }
        }
    }

    /**
     * Runs one time-picker dialog per daily dose. Position is 1-based: the first time replaces the
     * text and later ones are appended. Example with three doses: 1 replaces, 2 and 3 append, and
     * the chain then stops.
     */
    private class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

        private int position;

        public TimeSetListener(int itemPosition) {
            this.position = itemPosition;
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            // Zero-padded hour and minute, such as "08:05", in the form commit splits on ":".
            String takeTime = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);

            if (position == 1) {
                doseTimeText.setText(takeTime);
            } else {
                String text = doseTimeText.getText() + " " + takeTime;
                doseTimeText.setText(text);
            }

            // 還沒選滿每天的次數時，接著選下一個時間
            if (position != timesPerDay) {
                TimePickerDialog popTimePicker
                        = new TimePickerDialog(DrugSettingActivity.this, new TimeSetListener(++position), 0, 0, true);
                popTimePicker.setTitle(getString(R.string.String_Medicine_Setting_Set_Time, position));
                popTimePicker.show();
            }
        }
    }

    /**
     * Copies a wheel's selection into the pickedValues entry for that wheel.
     */
    private class OptionSelectListener implements OnItemSelectedListener {

        private final int pickerIndex;
        private final List<String>[] options;

        public OptionSelectListener(int pickerIndex, List<String>... options) {
            this.options = options;
            this.pickerIndex = pickerIndex;
        }

        @Override
        public void onSelected(int selectedIndex) {
            // Options are indexed by the wheel's own position, so each listener reads its own
            // list.
            pickedValues[pickerIndex] = options[pickerIndex].get(selectedIndex);
        }
    }

    /**
     * Builds a popup with one LoopView per option list. Each wheel is preselected to the field's
     * current value, and the OK button applies pickedValues to the field named by pickerType.
     */
    private void showOptionPicker(List<String>... options) {
        View view = View.inflate(this, R.layout.picker_birth, null);

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.linearLayout);
        // Only two entries exist, so at most two option lists can be passed.
        pickedValues = new String[]{"", ""};

        for (int i = 0; i < options.length; i++) {
            // The i-th child of the layout serves as the i-th wheel, so the layout needs at least
            // as many LoopView children as there are lists.
            LoopView selection = (LoopView) ll.getChildAt(i);
            selection.setList(options[i]);
            selection.setNotLoop();
            selection.setColor(0, Color.parseColor("#fe6005"), 0);

            // Falls back to the first option when the current text matches nothing.
            int defaultOptionIndex = 0;

            switch (pickerType) {
                case pickupQuantity: {
                    String quantity = extractNumber(pickupQuantityText.getText().toString());
                    String unit = extractUnit(pickupQuantityText.getText().toString());

                    if (i == 0) {
                        // Example: a quantity of "28" selects index 27 on the 1 to 98 wheel.
                        defaultOptionIndex = indexOfOption(options[i], quantity);
                    } else {
                        defaultOptionIndex = indexOfOption(options[i], unit);
                    }
                    break;
                }
                case dosage: {
                    String quantity = extractNumber(dosageText.getText().toString());
                    String unit = extractUnit(dosageText.getText().toString());

                    if (i == 0) {
                        defaultOptionIndex = indexOfOption(options[i], quantity);
                    } else {
                        defaultOptionIndex = indexOfOption(options[i], unit);
                    }
                    break;
                }
                case frequency: {
                    String option = frequencyText.getText().toString();
                    defaultOptionIndex = indexOfOption(options[i], option);
                    break;
                }
                case doseUsage: {
                    String option = doseUsageText.getText().toString();
                    defaultOptionIndex = indexOfOption(options[i], option);
                    break;
                }
            }

            selection.setCurrentItem(defaultOptionIndex);
            // Presetting pickedValues means pressing OK without scrolling keeps the current value.
            pickedValues[i] = options[i].get(defaultOptionIndex);

            selection.setListener(new OptionSelectListener(i, options));
        }

        view.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (pickerType) {
                    case pickupQuantity:
                        // The chosen unit is applied to both quantity and dosage, so the two
                        // always share a unit.
                        int pickupQuantity = Integer.valueOf(pickedValues[0]);
                        int dosage = Integer.valueOf(extractNumber(dosageText.getText().toString()));
                        String unit = pickedValues[1];

                        // A quantity below the dosage is rejected. The popup still closes and the
                        // fields stay unchanged.
                        if (pickupQuantity < dosage) {
                            Toast.makeText(DrugSettingActivity.this
                                    , R.string.String_Medicine_Count_Invalid, Toast.LENGTH_SHORT).show();
                        } else {
                            pickupQuantityText.setText(String.valueOf(pickupQuantity) + unit);
                            dosageText.setText(String.valueOf(dosage) + unit);
                            recalcReturnDate();
                        }

                        break;
                    case dosage:
                        int pickupQuantity2 = Integer.valueOf(extractNumber(pickupQuantityText.getText().toString()));
                        int dosage2 = Integer.valueOf(pickedValues[0]);
                        String unit2 = pickedValues[1];

                        if (pickupQuantity2 < dosage2) {
                            Toast.makeText(DrugSettingActivity.this
                                    , R.string.String_Medicine_Count_Invalid, Toast.LENGTH_SHORT).show();
                        } else {
                            pickupQuantityText.setText(String.valueOf(pickupQuantity2) + unit2);
                            dosageText.setText(String.valueOf(dosage2) + unit2);
                            recalcReturnDate();
                        }
                        break;
                    case frequency:
                        // For single-wheel pickers the second entry is "", so the field gets just
                        // the chosen option.
                        frequencyText.setText(pickedValues[0] + pickedValues[1]);
                        // The dose time is reset to a single default time, since the number of
                        // daily doses may have changed.
                        doseTimeText.setText("11:00");
                        recalcReturnDate();

                        // 如果選的是每周一次，重複日預設只有第一天
                        String frequencyStr = frequencyText.getText().toString();

                        if (frequencyStr.compareTo(getString(R.string.String_Medicine_Setting_One_Week_One)) == 0) {
                            // The weekly option keeps only the first day flag on.
                            byte [] week = {1, 0, 0, 0, 0, 0, 0};
                            repeatDays = week;
                            repeatText.setText(MelridorUtils.getRepeatDaysText(DrugSettingActivity.this, repeatDays));
                        }

                        break;
                    case doseUsage:
                        doseUsageText.setText(pickedValues[0] + pickedValues[1]);
                        break;
                }

                // The popup closes whether or not the value was accepted.
                optionPopup.dismiss();
            }
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionPopup.dismiss();
            }
        });

        // The popup is stored here so the button handlers above can dismiss it.
        optionPopup = AppUtils.showPopup(view);
    }

    /**
     * Returns the option's position, or 0 when indexOf finds no match.
     */
    private int indexOfOption(List<String> options, String defaultValue) {
        int index = options.indexOf(defaultValue);

        return index == -1 ? 0 : index;
    }
}
