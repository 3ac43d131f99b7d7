/*
 * Base of the app's Robolectric tests. Before each test it clears the statics that a new process
 * would start with empty and grants the overlay permission; after each test it puts the default
 * time zone back. launch builds MainActivity from the manifest's launcher intent. runServices then
 * drains the main looper and the queues of started and stopped services, keeping one
 * DimScreenService controller in dimmer across calls. The other helpers read what the tests assert
 * on, set the time of day, or wait for work on another thread.
 */
package com.lorranix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a phone would: Robolectric stands in for Android, and runServices does the
 * system's part of starting and stopping the services that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DimmerTestCase {
    protected Application app;
    /**
     * The one running DimScreenService, or null. runServices creates it on the first start and
     * destroys it on a stop, so later starts reach the same instance, as they would on a phone.
     */
    protected ServiceController<DimScreenService> dimmer;
    /**
     * Saved before a test can change it through setTimeOfDay.
     */
    private TimeZone timeZone;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        timeZone = TimeZone.getDefault();
        // a new process: the statics start empty
        DimScreenService.windowManager = null;
        DimScreenService.maskView = null;
        DimScreenService.instance = null;
        GlobalActionBarService.instance = null;
        MainActivity.isInForeground = false;
        MainActivity.foregroundInstance = null;
        ScheduleReceiver.scheduleEnabled = false;
        // the user grants the overlay permission
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /**
     * Opens the app through the launcher intent of the manifest.
     */
    protected ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so onResume has already asked for the dimmer
        // before runServices runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runServices();
        return controller;
    }

    /**
     * Runs the main looper and the services that were started or stopped, until none is left.
     */
    protected void runServices() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Stops are handled before starts, and a stop with no running controller is dropped.
            // continue goes back to idling the looper before the next start is taken.
            if (shadowOf(app).getNextStoppedService() != null && dimmer != null) {
                dimmer.destroy();
                dimmer = null;
                continue;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.getComponent().getClassName().equals(DimScreenService.class.getName())) {
                if (dimmer == null) {
                    // Created only once; every later start is delivered to this same controller.
                    dimmer = Robolectric.buildService(DimScreenService.class, intent).create();
                }
                // Flags 0 and start id 1 are passed for every start.
                dimmer.withIntent(intent).startCommand(0, 1);
            } else {
                // Every other intent is handled by a fresh NotificationIntentService called
                // directly on this thread, so its work runs at once and its posts wait on the main
                // looper for the next idle.
                Robolectric.buildService(NotificationIntentService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    protected boolean isDimmed() {
        // An overlay that was made and later removed has no parent, so it counts as not dimmed.
        return DimScreenService.maskView != null && DimScreenService.maskView.getParent() != null;
    }

    protected int isSwitched() {
        return MainActivity.getIntPref(app, "IS_SWITCHED", "IS_SWITCHED", 1);
    }

    /**
     * The colour that the overlay draws over the screen.
     */
    protected int drawnColor() {
        final int[] color = new int[1];
        // onDraw is protected but can be reached from this package; the capturing Canvas keeps the
        // colour instead of drawing it.
        DimScreenService.maskView.onDraw(new Canvas() {
            @Override
            public void drawColor(int c) {
                color[0] = c;
            }
        });
        return color[0];
    }

    protected Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(345546);
    }

    /**
     * Taps a button of the posted notification.
     */
    protected void tapNotification(int viewId) {
        // Inflates the notification's RemoteViews into a throwaway parent, so the click fires the
        // real PendingIntent, then runs the service it started.
        notification().contentView.apply(app, new FrameLayout(app)).findViewById(viewId).performClick();
        runServices();
    }

    protected boolean showsIcon(ImageView view, int drawable) {
        // Constant states are compared because two drawables loaded from the same resource are
        // different objects.
        return view.getDrawable().getConstantState().equals(app.getDrawable(drawable).getConstantState());
    }

    /**
     * Sets the clock's time of day, in minutes, through the time zone.
     */
    protected static void setTimeOfDay(int minutes) {
        // The current UTC minute of the day. The offset is the distance forward to the wanted
        // minute, brought into 0..1439 because Java's % can be negative. E.g. UTC 10:00 (600) and
        // wanted 06:00 (360): (360-600)%1440 = -240, +1440 = 1200, %1440 = 1200.
        long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
        long offset = ((minutes - utcMinutes) % 1440 + 1440) % 1440;
        // Offsets above 720 are shifted down by a day, so the zone lies between -11:59 and +12:00;
        // the 1200 above becomes -240, i.e. UTC-4.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 720 ? offset - 1440 : offset) * 60000, "test"));
    }

    /**
     * Waits up to five seconds for work on BootReceiver's Timer thread.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 50 tries of 100 ms. It returns without failing when the time runs out, so the
        // caller's assert reports the failure.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
