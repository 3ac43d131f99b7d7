/*
 * Turns the action strings sent by the notification, the widget and the settings screen into work:
 * switching the dim, opening a screen, closing the dimmer or applying keep-screen-on. startAction
 * sends an action here, and IntentService handles each one in turn on its worker thread. Anything
 * that touches the overlay is posted to the main looper, as toggleDim does.
 */
package com.lorranix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

/**
 * Carries out the notification's buttons (and the widget's tap) on its worker thread.
 */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        // The name given to the worker thread.
        super("NotificationIntentService");
    }

    public static void startAction(Context context, String action) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Switches the dim on the main thread, where switchMaskView adds and removes the overlay and
     * shows its toast. The flag changes nothing.
     */
    public static void toggleDim(Context context, boolean flag) {
        // The application context is used, so the posted work holds on to no activity or service
        // that may end before it runs.
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DimScreenService.switchMaskView(appContext);
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent becomes "" and a null action becomes "null"; neither matches a branch, so
        // nothing happens.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        Log.e("==notification action", action);
        if (action.equals("CLICK_SWITCHER")) {
            toggleDim(this, false);
        } else if (action.startsWith("CLICK_POWER")) {
            open(FullscreenActivity.class);
        } else if (action.equals("CLICK_SETTING") || action.equals("CLICK_LAYOUT_CLICKSETTING")) {
            open(MainActivity.class);
        } else if (action.equals("CLICK_CLOSE")) {
            // Cleared first, so isServiceEnabled reads false even while the service is still
            // shutting down.
            MainActivity.putBooleanPref(this, "SERVICE_ENABLED", "SERVICE_ENABLED", false);
            // BootReceiver binds the service when it has no instance; a bound service outlives stopService.
            if (DimScreenService.instance != null) {
                getApplicationContext().unbindService(DimScreenService.serviceConnection);
                DimScreenService.instance = null;
            }
            stopService(new Intent(this, DimScreenService.class));
        } else if (action.equals("UPDATE_KEEPSCREENONSWITCHER")) {
            // Read on the worker thread, then applied on the main thread, where the overlay's
            // window is changed.
            final boolean keepScreenOn = MainActivity.getBooleanPref(this, "KEEP_SCREENON", "KEEP_SCREENON", false);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Throws while the overlay is not showing; the next turn-on reads KEEP_SCREENON itself.
                    try {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) DimScreenService.maskView.getLayoutParams();
                        // Sets or clears only the keep-screen-on bit and leaves the other window
                        // flags as they are.
                        params.flags = keepScreenOn ? params.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                : params.flags & ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        DimScreenService.windowManager.updateViewLayout(DimScreenService.maskView, params);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Closes the notification shade and opens the activity.
     */
    private void open(Class<?> activity) {
        // The system may refuse this broadcast; the failure is printed and the activity opens
        // anyway.
        try {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Intent intent = new Intent(this, activity);
        // Needed to start an activity from a service, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
