package com.melridor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.health.MedicationRecord;
import com.melridor.run.general.R;
import com.melridor.service.AlarmReceiver;
import com.melridor.sync.HealthDataRepository;
import com.melridor.ui.activity.DrugListActivity;
import com.melridor.ui.activity.DrugReminderActivity;
import com.melridor.ui.activity.DrugSettingActivity;
import com.melridor.ui.activity.HealthItemChooseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Medication reminders and the shown health items. The Me tab hides both rows and sets them no click, so these
 * screens are opened directly, as the manifest lets them be.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * The application whose started-activity queue and system services every helper reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Does not wait: the start must already have happened. Earlier starts of other screens are
     * discarded.
     */
    private Intent next(Class<?> screen) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(screen.getName())) return next;
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    private void pickDoseTime(DrugSettingActivity setting, int hour, int minute) {
        setting.findViewById(R.id.ll_dose_time).performClick();
        // The dose-time row opens a time picker, and the latest dialog is taken to be that picker.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The phone's scheduled alarms, each as the medicine it names and its time of day. */
    private String ringing() {
        java.util.List<String> all = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            all.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("DrugName")
                    + " " + new java.text.SimpleDateFormat("HH:mm").format(alarm.getTriggerAtMs()));
        }
        // Sorted, so the result does not depend on the order the alarms were scheduled in.
        java.util.Collections.sort(all);
        return all.toString();
    }

    /** Adds a medicine from the reminder list's title bar: its name picked in the medicine list at {@code row} (typed in first when given), one dose time. */
    private DrugSettingActivity addMedicine(DrugReminderActivity reminders, String typed, int row, int hour, int minute) {
        ((android.view.ViewGroup) reminders.findViewById(R.id.right)).getChildAt(0).performClick();   // the title bar's plus
        Intent toAdd = next(DrugSettingActivity.class);
        DrugSettingActivity add = Robolectric.buildActivity(DrugSettingActivity.class, toAdd).setup().get();
        add.findViewById(R.id.ll_drug_name).performClick();
        Intent toNames = next(DrugListActivity.class);
        DrugListActivity names = Robolectric.buildActivity(DrugListActivity.class, toNames).setup().get();
        // A typed name is added to the medicine list before a row is picked; the caller's row must
        // point at that name.
        if (typed != null) {
            ((EditText) names.findViewById(R.id.edit_drug)).setText(typed);
            names.findViewById(R.id.add_drug).performClick();
        }
        shadowOf((ListView) names.findViewById(R.id.listview)).performItemClick(row);
        // Results are handed back by hand because separately built activities are not linked.
        shadowOf(add).receiveResult(toNames, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());

        add.findViewById(R.id.ll_dose_usage).performClick();
        // Confirming without a change keeps the default usage, which is asserted after the first
        // add.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnOK).performClick();
        pickDoseTime(add, hour, minute);
        add.findViewById(R.id.commit).performClick();
        // Lets the reminder list refresh with the new entry.
        shadowOf(reminders).receiveResult(toAdd, shadowOf(add).getResultCode(), null);
        return add;
    }

    @Test
    public void addEditAndDeleteRemindersWithTheirAlarms() {
        DrugReminderActivity reminders = Robolectric.buildActivity(DrugReminderActivity.class).setup().get();
        // A new medicine name through the medicine list.
        DrugSettingActivity add = addMedicine(reminders, "Aspirin", 1, 8, 30);
        assertTrue(add.isFinishing());

        MedicationRecord saved = new HealthDataRepository().getMedication(app, "Aspirin");
        assertEquals(app.getString(R.string.String_Medicine_Setting_Take_Method_Before), saved.getUsage());
        // The default quantity picked up, 28 tablets.
        assertEquals(28, saved.getPrescriptionQuantity());
        // The phone's alarm: daily, first at the next 08:30, naming the medicine.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The first trigger is the next 08:30, so it falls tomorrow if 08:30 has already passed
        // today.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("Aspirin", fired.getStringExtra("DrugName"));

        ListView rows = (ListView) shadowOf(reminders).getContentView();
        assertEquals(1, rows.getAdapter().getCount());

        // Edit: a new dose time.
        shadowOf(rows).performItemClick(0);
        Intent toEdit = next(DrugSettingActivity.class);
        // Opened from an existing row, the setting screen edits instead of adding.
        assertFalse(toEdit.getBooleanExtra("isAdd", true));
        DrugSettingActivity edit = Robolectric.buildActivity(DrugSettingActivity.class, toEdit).setup().get();
        assertEquals("Aspirin", ((TextView) edit.findViewById(R.id.tv_drug_name)).getText().toString());
        pickDoseTime(edit, 20, 0);
        edit.findViewById(R.id.commit).performClick();
        saved = new HealthDataRepository().getMedication(app, "Aspirin");
        // 20:00 is stored as seconds from midnight: 20 × 3600 = 72000.
        assertEquals(20 * 3600, saved.getDosingTimeInfo().getAlarms().get(10).getReminderTime());
        shadowOf(reminders).receiveResult(toEdit, shadowOf(edit).getResultCode(), null);

        // A second medicine, the list's fixed first one: each rings at its own time under its own name.
        String roupei = app.getString(R.string.String_Medicine_Setting_Roupei);
        addMedicine(reminders, null, 0, 9, 15);
        assertEquals("[Aspirin 20:00, " + roupei + " 09:15]", ringing());

        // Delete Aspirin: its alarm goes, the other's stays; then the other, and the empty list's add button is back.
        for (String left : new String[] {"[" + roupei + " 09:15]", "[]"}) {
            shadowOf((ListView) shadowOf(reminders).getContentView()).performItemClick(0);
            Intent toDelete = next(DrugSettingActivity.class);
            DrugSettingActivity delete = Robolectric.buildActivity(DrugSettingActivity.class, toDelete).setup().get();
            delete.findViewById(R.id.btn_delete).performClick();
            assertTrue(delete.isFinishing());
            assertEquals(left, ringing());
            shadowOf(reminders).receiveResult(toDelete, shadowOf(delete).getResultCode(), null);
        }
        assertTrue(new HealthDataRepository().getMedications(app).isEmpty());
        // With no medicines left, the list screen shows its own add button again.
        assertTrue(reminders.findViewById(R.id.btn_add_drug) != null);
    }

    @Test
    public void shownHealthItemsKeepAtLeastOne() {
        HealthItemChooseActivity choose = Robolectric.buildActivity(HealthItemChooseActivity.class).setup().get();
        int[] rows = {R.id.set_step, R.id.set_sleep, R.id.set_hr_spo2_bp, R.id.set_weight, R.id.set_run};
        for (int row : rows) choose.findViewById(row).performClick();   // the last one stays on
        ((android.view.ViewGroup) choose.findViewById(R.id.right)).getChildAt(0).performClick();   // Finish
        assertTrue(choose.isFinishing());
        SharedPreferences shown = app.getSharedPreferences("health_item_isShow", 0);
        assertFalse(shown.getBoolean("step", true));
        assertFalse(shown.getBoolean("weight", true));
        // The last row stayed on because it was the only one left.
        assertTrue(shown.getBoolean("run", false));

        // Opened again: the stored choice, and the one left still can't be turned off.
        HealthItemChooseActivity again = Robolectric.buildActivity(HealthItemChooseActivity.class).setup().get();
        // Run is the only row shown, so this first click leaves it on.
        again.findViewById(R.id.set_run).performClick();
        again.findViewById(R.id.set_sleep).performClick();
        // Sleep is on now, so run may be turned off.
        again.findViewById(R.id.set_run).performClick();
        ((android.view.ViewGroup) again.findViewById(R.id.right)).getChildAt(0).performClick();
        assertTrue(shown.getBoolean("sleep", false));
        assertFalse(shown.getBoolean("run", true));
    }

    /** Picks an option in the setting screen's wheel picker, as the wheel reports it when it settles. */
    private void pickOption(DrugSettingActivity setting, int row, int wheel, int index) {
        setting.findViewById(row).performClick();
        android.view.View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        com.melridor.ui.view.LoopView loop = (com.melridor.ui.view.LoopView)
                ((android.view.ViewGroup) picker.findViewById(R.id.linearLayout)).getChildAt(wheel);
        loop.setCurrentItem(index);
        // No real scroll settles in the test, so the settle callback is called directly to report
        // the new item, as the wheel would.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(loop, "onSnapFinished");
        // Delivers whatever the callback posted before OK is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        picker.findViewById(R.id.btnOK).performClick();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The return date follows from the pickup date, quantity, dose and frequency; a dose above the quantity and an unnamed medicine are refused. */
    @Test
    public void returnDateAndRefusedEntries() {
        DrugSettingActivity add = Robolectric.buildActivity(DrugSettingActivity.class,
                new Intent(app, DrugSettingActivity.class).putExtra("isAdd", true)).setup().get();
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy / MM / dd");
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, 28);   // 28 tablets, one a day
        assertEquals(day.format(expected.getTime()), text(add, R.id.tv_return_date));

        pickOption(add, R.id.ll_frequency, 0, 1);   // twice a day
        assertEquals(app.getString(R.string.String_Medicine_Setting_One_Two), text(add, R.id.tv_frequency));
        // Twice a day uses the 28 tablets in 28 / 2 = 14 days, so the return date moves 14 days
        // earlier.
        expected.add(Calendar.DAY_OF_YEAR, -14);
        assertEquals(day.format(expected.getTime()), text(add, R.id.tv_return_date));

        // Index 29 means 30 a dose.
        pickOption(add, R.id.ll_dosage, 0, 29);   // 30 a dose, more than the 28 picked up
        assertEquals(app.getString(R.string.String_Medicine_Count_Invalid), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The refused dose leaves the earlier value of 1 in place; the label's non-digit text is
        // stripped before comparing.
        assertEquals("1", text(add, R.id.tv_dosage).replaceAll("\\D", ""));

        add.findViewById(R.id.commit).performClick();   // no medicine named yet
        assertEquals(app.getString(R.string.String_Medicine_Fill_Invalid), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The screen stays open after a refused commit, and nothing is saved.
        assertFalse(add.isFinishing());
        assertTrue(new HealthDataRepository().getMedications(app).isEmpty());
    }
}
