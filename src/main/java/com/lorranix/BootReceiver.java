/*
 * Rearms or cancels a repeating ScheduleReceiver alarm and restarts DimScreenService when this
 * receiver gets a broadcast. onReceive queues scheduleCleanup on a Timer 2 seconds ahead, then
 * uses MainActivity preferences to decide whether to start or bind the service. The timer task
 * cancels the alarm when both schedule switches are off. Otherwise it rearms the alarm when the
 * static ScheduleReceiver.scheduleEnabled flag is false, no matching PendingIntent exists, or the
 * LAST_CLEANUP_CHECK time is stale.
 */
package com.lorranix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BootReceiver extends BroadcastReceiver {
    public static void scheduleCleanup(final Context context, int delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    if (!MainActivity.getBooleanPref(context, "SCHEDULE_ON_SWITCH", "SCHEDULE_ON_SWITCH", false) && !MainActivity.getBooleanPref(context, "SCHEDULE_OFF_SWITCH", "SCHEDULE_OFF_SWITCH", false)) {
                        // no schedule switched on: cancel the repeating alarm
                        try {
                            Intent cleanupIntent = new Intent(context, ScheduleReceiver.class);
                            PendingIntent sender = PendingIntent.getBroadcast(context, 0, cleanupIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(sender);
                            // Clearing the shared flag makes the next pass with a switch on rearm
                            // the alarm even if a PendingIntent still exists.
                            ScheduleReceiver.scheduleEnabled=false;
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("===clean up", "below 23");
                        // FLAG_NO_CREATE returns null instead of creating an intent, so a non-null
                        // result means a matching alarm intent with request code 0 is already
                        // registered.
                        boolean scheduled = PendingIntent.getBroadcast(context, 0, new Intent(context, ScheduleReceiver.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_NO_CREATE) != null;
                        long now = new Date().getTime();
                        // With no stored value, lastCheck is 2147483647 ms, far below the current
                        // epoch millis, so the difference exceeds 22 minutes and the alarm is
                        // armed.
                        long lastCheck = MainActivity.getLongPref(context, "LAST_CLEANUP_CHECK", "LAST_CLEANUP_CHECK", Integer.MAX_VALUE);

                        // (re)schedule when not scheduled yet or the last check is older than 22 minutes
                        if (!ScheduleReceiver.scheduleEnabled || !scheduled || (now - lastCheck) > 1000 * 60 * 22) {
                            ScheduleReceiver.scheduleEnabled = true;
                            // The time is stamped before arming, so a call within the next 22
                            // minutes skips rearming while the flag and PendingIntent remain.
                            MainActivity.putLongPref(context, "LAST_CLEANUP_CHECK", "LAST_CLEANUP_CHECK", System.currentTimeMillis());
                            AppUtils.checkSchedules(context);
                            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            // 660000 ms, so the 22-minute staleness limit equals two missed
                            // intervals.
                            long interval = 1000 * 60 * 11;
                            Intent cleanupIntent = new Intent(context, ScheduleReceiver.class);
                            PendingIntent sender = PendingIntent.getBroadcast(context, 0, cleanupIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                            // The first trigger is the current elapsed time, so ScheduleReceiver
                            // fires at once and then every 11 minutes, waking the device.
                            manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, sender);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // one-shot task: end the Timer's thread
                timer.cancel();
            }
        }, delay);
    }
    @Override
    public void onReceive(final Context context, Intent intent) {
        // The application context outlives this receiver call, so the delayed timer task can still
        // use it.
        scheduleCleanup(context.getApplicationContext(),1000*2);
        try {
            Thread.sleep(1000);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        Uri data =intent.getData();
        Log.e("=========restarting app","onReceive:" + (data==null?" null data":data.toString())+ "-" + intent.getAction());
        // The service is revived only when it is enabled and either RESTART_APP is set or the
        // action name contains "PACKAGE".
        if (MainActivity.isServiceEnabled(context) && (MainActivity.getBooleanPref(context,"RESTART_APP","RESTART_APP",false)
                || (intent.getAction() != null && intent.getAction().indexOf("PACKAGE")>=0))) {

            // A live instance is started again; otherwise binding with BIND_AUTO_CREATE creates
            // the service through the shared static connection.
            if (DimScreenService.instance != null) {
                Log.e("==restartService","normal");
                Intent serviceIntent = new Intent(context.getApplicationContext(), DimScreenService.class);
                context.getApplicationContext().startService(serviceIntent);
            } else {
                Log.e("==rebindService","bind");
                Intent serviceIntent = new Intent(context.getApplicationContext(), DimScreenService.class);
                context.getApplicationContext().bindService(serviceIntent, DimScreenService.serviceConnection, Context.BIND_AUTO_CREATE);
            }

        }

    }
}
