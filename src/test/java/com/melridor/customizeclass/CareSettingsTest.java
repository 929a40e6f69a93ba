/*
 * Checks that CareSettings, built from a context and a device model, reads the band record stored
 * through DeviceTestHost together with the saved step goal and member profile. It returns each
 * setting in the form a band command takes: minutes since midnight for time windows, seven-entry
 * day arrays for repeat masks, and seconds for alarm times. One test fills every section for a
 * heart-rate model. The other shows which getters return null or -1 for old firmware, for a model
 * without heart rate, and when no record is stored at all.
 */
package com.melridor.customizeclass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.StepRecord2;
import com.melridor.health.UserProfile;
import com.melridor.service.DeviceTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** A band's settings as read from its stored record, in the forms the band commands send. */
@RunWith(RobolectricTestRunner.class)
public class CareSettingsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Stores the record under one fixed MAC address; details is the band's settings JSON, and the
     * type name picks which model's record a CareSettings for that model reads.
     */
    private void storeDevice(String typeName, String details) {
        DeviceTestHost.storeDevice(context, typeName, "AA:BB:CC:DD:EE:01", details);
    }

    @Test
    public void careXhrSettingsInTheirDeviceForms() {
        // Repeat-day masks map bit value 64 to array index 0 down to bit value 1 at index 6. So 65
        // (64+1) gives {1,0,0,0,0,0,1}, 62 (32+16+8+4+2) sets indices 1 to 5, 96 (64+32) sets
        // indices 0 and 1, and 127 sets all seven.
        storeDevice("MelriDor_CAREXPlusHR", "{\"firmwareVersion\":\"2.04.01\",\"timeFormat\":\"12\",\"switchBLEAlert\":true,"
                + "\"measureHR\":{\"measureHROnOff\":false,\"measureRepeatDays\":65,\"measureStartTimeStamp\":\"08:30\","
                + "\"measureEndTimeStamp\":\"20:00\",\"measureIntervalTimeStamp\":30},"
                + "\"HRWarning\":{\"enableHRWarning\":true,\"maxHRLimit\":150,\"minHRLimit\":45},"
                + "\"doNotDisturb\":{\"dndOnOff\":true,\"dndRepeatDays\":62,\"dndStartTimeStamp\":\"23:15\",\"dndEndTimeStamp\":\"06:45\"},"
                + "\"idleAlert\":{\"idleAlertOnOff\":true,\"idleRepeatDays\":96,\"idleStartTimeStamp\":\"10:00\",\"idleEndTimeStamp\":\"18:30\"},"
                + "\"alarms\":{\"alarmClock+0\":{\"alarmClockOnOff\":true,\"isActive\":true,\"alarmClockCategory\":2,"
                + "\"alarmRepeatDays\":127,\"alarmClockTimeStamp\":\"06:30\"}}}");
        // The step goal and the distance unit come from the store, not from the band record, so
        // both are saved before the CareSettings is built.
        StepRecord2 goal = new StepRecord2();
        goal.setStepGoal(12000);
        goal.setTimestamp(new Date());
        MelridorUtils.getDatabase(context).saveStepGoal(goal);
        UserProfile profile = new UserProfile();
        profile.setSystemUnit("imperial");
        MelridorUtils.getDatabase(context).saveMemberProfile(profile);

        CareSettings settings = new CareSettings(context, DeviceModel.MelriDorCareXHR);
        assertEquals(12000, settings.getStepGoal());
        assertEquals("imperial", settings.getDistanceUnit());
        assertEquals("12", settings.getTimeFormat());
        assertEquals(CareSettings.ToggleState.True, settings.getBleAlert());

        MeasureHRSetting hr = settings.getHeartRateSettings();
        assertFalse(hr.isHeartRateEnabled());
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 1}, hr.getRepeatDays());
        // Window times become minutes since midnight: "08:30" is 8×60+30 = 510 and "20:00" is
        // 1200.
        assertEquals(510, hr.getStartTime());
        assertEquals(1200, hr.getEndTime());
        assertEquals(30, hr.getIntervalTime());

        HeartRateWarningSettings warning = settings.getAdvancedSettings();
        assertTrue(warning.isHrWarningEnabled());
        assertEquals(150, warning.getMaxHeartRate());
        assertEquals(45, warning.getMinHeartRate());

        DndSettings dnd = settings.getFeatureSettings();
        assertArrayEquals(new byte[] {0, 1, 1, 1, 1, 1, 0}, dnd.getRepeatDays());
        // A window may cross midnight: 23:15 becomes 1395 and 06:45 becomes 405, kept as given
        // with the start after the end.
        assertEquals(1395, dnd.getStartTime());
        assertEquals(405, dnd.getEndTime());

        IdleAlertSetting idle = settings.getIdleAlertSettings();
        assertTrue(idle.isIdleAlertEnabled());
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0}, idle.getRepeatDays());
        assertEquals(600, idle.getStartTime());
        assertEquals(1110, idle.getEndTime());
        // The record holds no idle interval, so the 15 comes from CareSettings itself.
        assertEquals(15, idle.getIntervalTime());

        AlarmSettings.CareAlarm alarm = settings.getNotificationSettings().getAlarms().get(0);
        assertTrue(alarm.isAlarmOn());
        // Alarm times are in seconds: 06:30 is 23400. The "alarmClock+0" entry becomes the first
        // alarm in the list.
        assertEquals(6 * 3600 + 30 * 60, alarm.getReminderTime());
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1}, alarm.getRepeatDays());
        assertEquals(2, alarm.getCategory());
        assertTrue(settings.getNotificationSettings().isSupportPillReminder());
    }

    @Test
    public void firmwareGatesAndMissingDevice() {
        // With firmware 1.01.01, the warning and do-not-disturb getters return null, while the
        // heart-rate settings still come back, filled from defaults.
        storeDevice("MelriDor_CAREXPlusHR", "{\"firmwareVersion\":\"1.01.01\"}");
        CareSettings old = new CareSettings(context, DeviceModel.MelriDorCareXHR);
        assertNull(old.getAdvancedSettings());
        assertNull(old.getFeatureSettings());
        // Defaults when the record holds no measureHR: on, all week, 00:00 to 23:59 every 120 min.
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1}, old.getHeartRateSettings().getRepeatDays());
        assertEquals(1439, old.getHeartRateSettings().getEndTime());

        // A plain Care model has no heart-rate settings and no pill reminder, even on firmware
        // 2.01.01.
        storeDevice("MelriDor_CARE", "{\"firmwareVersion\":\"2.01.01\"}");
        CareSettings care = new CareSettings(context, DeviceModel.MelriDorCare);
        assertNull(care.getHeartRateSettings());
        assertFalse(care.getNotificationSettings().isSupportPillReminder());

        // This test stores no record for this model and saves no goal, so the step goal reads -1
        // and the idle alert settings read null instead of failing.
        CareSettings none = new CareSettings(context, DeviceModel.MelriDorCare2HR);
        assertEquals(-1, none.getStepGoal());
        assertNull(none.getIdleAlertSettings());
    }
}
