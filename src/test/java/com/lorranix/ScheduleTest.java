/*
 * Robolectric tests of the scheduled dim period. They cover the switches that arm and cancel the
 * repeating alarm, the receiver switching the dim by time of day, the refused turn-on, and
 * AppUtils.isInDisallowedPeriod across midnight. setTimeOfDay takes minutes after midnight, so 23
 * * 60 is 23:00.
 */
package com.lorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class ScheduleTest extends DimmerTestCase {

    @Test
    public void scheduleSwitchArmsTheAlarmAndBothOffCancelIt() throws InterruptedException {
        MainActivity activity = launch().get();
        CompoundButton on = activity.findViewById(R.id.switchScheduleOn);
        CompoundButton off = activity.findViewById(R.id.switchScheduleOff);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        on.setChecked(true);
        // The alarm is not yet set when setChecked returns, so await() polls for it.
        await(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 11 * 60 * 1000 is 660000 ms, so the alarm repeats every eleven minutes.
        assertEquals(11 * 60 * 1000, alarm.interval);
        assertEquals(ScheduleReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        off.setChecked(true);
        on.setChecked(false);
        // The off switch is still checked, so unchecking on must keep the alarm. Nothing can be
        // awaited here, so a short sleep lets any cancel land before the test counts exactly one
        // alarm.
        Thread.sleep(300);
        assertEquals(1, alarms.getScheduledAlarms().size());
        off.setChecked(false);
        await(() -> alarms.peekNextScheduledAlarm() == null);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void alarmSwitchesTheDimOnInsideThePeriodAndOffOutsideIt() {
        launch();
        // The tap turns the dim off, so being dimmed at 23:00 shows that the receiver switched it
        // on inside the default period.
        tapNotification(R.id.imageViewSwitcher);
        MainActivity.putBooleanPref(app, "SCHEDULE_ON_SWITCH", "SCHEDULE_ON_SWITCH", true);
        MainActivity.putBooleanPref(app, "SCHEDULE_OFF_SWITCH", "SCHEDULE_OFF_SWITCH", true);
        setTimeOfDay(23 * 60);
        new ScheduleReceiver().onReceive(app, new Intent(app, ScheduleReceiver.class));
        runServices();
        assertTrue(isDimmed());
        // A stored cleanup check time shows the receiver also ran that check.
        assertNotEquals(0, MainActivity.getLongPref(app, "LAST_CLEANUP_CHECK", "LAST_CLEANUP_CHECK", 0));
        setTimeOfDay(12 * 60);
        new ScheduleReceiver().onReceive(app, new Intent(app, ScheduleReceiver.class));
        runServices();
        assertFalse(isDimmed());
    }

    @Test
    public void turnOnInTheDisallowedPeriodIsRefusedWithTheToast() {
        launch();
        tapNotification(R.id.imageViewSwitcher);
        MainActivity.putBooleanPref(app, "SCHEDULE_OFF_SWITCH", "SCHEDULE_OFF_SWITCH", true);
        setTimeOfDay(12 * 60);
        // Only the off switch is on, and noon lies outside 22:00 to 07:00. So the tap that would
        // turn the dim on is refused, and the switched state stays 0.
        tapNotification(R.id.imageViewSwitcher);
        assertFalse(isDimmed());
        assertEquals(0, isSwitched());
        assertEquals("Oops, in disallow time, please change in Scheduled setting!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dimPeriodRunsFromTheOnTimeToTheOffTimeAcrossMidnight() {
        // With no schedule switch on, no time is disallowed.
        assertFalse(AppUtils.isInDisallowedPeriod(app));
        MainActivity.putBooleanPref(app, "SCHEDULE_OFF_SWITCH", "SCHEDULE_OFF_SWITCH", true);
        // the default period, 22:00 to 07:00
        setTimeOfDay(23 * 60);
        assertFalse(AppUtils.isInDisallowedPeriod(app));
        setTimeOfDay(3 * 60);
        assertFalse(AppUtils.isInDisallowedPeriod(app));
        setTimeOfDay(12 * 60);
        assertTrue(AppUtils.isInDisallowedPeriod(app));
        // the same day, 09:00 to 17:00
        MainActivity.putIntPref(app, "SCHEDULE_ON_TIME", "SCHEDULE_ON_TIME", 9 * 60);
        MainActivity.putIntPref(app, "SCHEDULE_OFF_TIME", "SCHEDULE_OFF_TIME", 17 * 60);
        // The clock still reads noon, which lies inside 09:00 to 17:00.
        assertFalse(AppUtils.isInDisallowedPeriod(app));
        setTimeOfDay(20 * 60);
        assertTrue(AppUtils.isInDisallowedPeriod(app));
        setTimeOfDay(6 * 60);
        assertTrue(AppUtils.isInDisallowedPeriod(app));
    }
}
