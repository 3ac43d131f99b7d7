/*
 * Decides from the clock and the stored schedule whether the dim belongs on, and switches it to
 * match. isInDimPeriod turns the current time and the two stored times into minutes of the day.
 * checkSchedules, which ScheduleReceiver calls on each alarm, and isInDisallowedPeriod both build
 * on it together with the SCHEDULE_ON_SWITCH and SCHEDULE_OFF_SWITCH preferences.
 */
package com.lorranix;

import android.content.Context;

import java.util.Calendar;

/**
 * Schedules: the dim period runs from SCHEDULE_ON_TIME to SCHEDULE_OFF_TIME, minutes of the day,
 * across midnight when the off time is the earlier.
 */
public class AppUtils {
    /**
     * 22:00 and 07:00 as minutes after midnight, 1320 and 420; used while no schedule time is
     * stored.
     */
    static final int DEFAULT_ON_TIME = 22 * 60;
    static final int DEFAULT_OFF_TIME = 7 * 60;

    private static boolean isInDimPeriod(Context context) {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Both times are read on every call, so a time changed in the settings counts from the
        // next check.
        int on = MainActivity.getIntPref(context, "SCHEDULE_ON_TIME", "SCHEDULE_ON_TIME", DEFAULT_ON_TIME);
        int off = MainActivity.getIntPref(context, "SCHEDULE_OFF_TIME", "SCHEDULE_OFF_TIME", DEFAULT_OFF_TIME);
        // Equal times give an empty period, since no minute is both at least on and below off.
        if (on <= off) {
            return minute >= on && minute < off;
        }
        // Across midnight, e.g. on 1320 and off 420: 23:30 (1410) and 06:00 (360) are inside,
        // 12:00 (720) is not.
        return minute >= on || minute < off;
    }

    /**
     * Switches a dim that is off on inside the period (SCHEDULE_ON_SWITCH), and one that is on off
     * outside it (SCHEDULE_OFF_SWITCH).
     */
    public static void checkSchedules(Context context) {
        // An IS_SWITCHED that was never stored counts as on.
        boolean isOn = MainActivity.getIntPref(context, "IS_SWITCHED", "IS_SWITCHED", 1) == 1;
        if (isInDimPeriod(context)) {
            if (!isOn && MainActivity.getBooleanPref(context, "SCHEDULE_ON_SWITCH", "SCHEDULE_ON_SWITCH", false)) {
                // toggleDim switches whatever state the dim is in, so the checks on isOn decide
                // the direction.
                NotificationIntentService.toggleDim(context, false);
            }
        } else if (isOn && MainActivity.getBooleanPref(context, "SCHEDULE_OFF_SWITCH", "SCHEDULE_OFF_SWITCH", false)) {
            NotificationIntentService.toggleDim(context, false);
        }
    }

    /**
     * With SCHEDULE_OFF_SWITCH on, the dim may not be turned on outside the period.
     */
    public static boolean isInDisallowedPeriod(Context context) {
        // The clock is read only when the switch is on; with it off nothing is ever disallowed.
        return MainActivity.getBooleanPref(context, "SCHEDULE_OFF_SWITCH", "SCHEDULE_OFF_SWITCH", false) && !isInDimPeriod(context);
    }
}
