/*
 * Each alarm stamps the time of the check and then lets AppUtils.checkSchedules bring the dim in
 * line with the schedule.
 */
package com.lorranix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm that BootReceiver.scheduleCleanup arms every 11 minutes.
 */
public class ScheduleReceiver extends BroadcastReceiver {
    /**
     * The tests' resetApp sets this back to false along with the other statics.
     */
    public static boolean scheduleEnabled = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // BootReceiver re-arms the alarm when this is older than 22 minutes.
        MainActivity.putLongPref(context, "LAST_CLEANUP_CHECK", "LAST_CLEANUP_CHECK", System.currentTimeMillis());
        AppUtils.checkSchedules(context);
    }
}
