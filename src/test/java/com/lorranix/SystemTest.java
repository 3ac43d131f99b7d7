/*
 * Robolectric tests of how the dimmer meets the system. They cover what a boot or package
 * replacement restarts and re-arms, the screen-off activity's settings and forced lock, the
 * overlay type the accessibility service brings, and the home-screen widget. Robolectric only
 * records binds and alarms, so services are created or connected by hand where the system would do
 * it.
 */
package com.lorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class SystemTest extends DimmerTestCase {

    @Test
    public void bootRestartsTheEnabledDimmerAndRearmsTheScheduleAlarm() throws InterruptedException {
        MainActivity.putBooleanPref(app, "SERVICE_ENABLED", "SERVICE_ENABLED", true);
        MainActivity.putBooleanPref(app, "SCHEDULE_ON_SWITCH", "SCHEDULE_ON_SWITCH", true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The dimmer is enabled and the schedule is on, but RESTART_APP is unset, so a boot binds
        // to nothing.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        MainActivity.putBooleanPref(app, "RESTART_APP", "RESTART_APP", true);
        // the system's part: a bind with BIND_AUTO_CREATE creates the service
        dimmer = Robolectric.buildService(DimScreenService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DimScreenService.class), dimmer.get().binder);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(DimScreenService.serviceConnection));
        // The service is created only after the bind, as the system would create it. Then it
        // becomes DimScreenService.instance and shows the overlay.
        dimmer.create();
        runServices();
        assertSame(dimmer.get(), DimScreenService.instance);
        assertTrue(isDimmed());

        MainActivity.putBooleanPref(app, "RESTART_APP", "RESTART_APP", false);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // With RESTART_APP off, the dimmer is started as a service rather than bound.
        assertEquals(DimScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The schedule alarm is not set by the time onReceive returns, so the test polls for it.
        await(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(ScheduleReceiver.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        // lets the last Timer finish within this test
        Thread.sleep(1500);
    }

    @Test
    public void screenOffSetsTimeoutAndBrightnessToZeroUntilVolumeUpLeaves() {
        ContentResolver resolver = app.getContentResolver();
        Settings.System.putInt(resolver, "screen_off_timeout", 30000);
        Settings.System.putInt(resolver, "screen_brightness", 120);
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        // Opening the screen-off activity sets both settings to 0. The -1 defaults would reveal a
        // key that was never written.
        assertEquals(0, Settings.System.getInt(resolver, "screen_off_timeout", -1));
        assertEquals(0, Settings.System.getInt(resolver, "screen_brightness", -1));
        controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(controller.get().isFinishing());
        // The saved 30000 and 120 are checked only after pause(), once the volume key has finished
        // the activity.
        controller.pause();
        assertEquals(30000, Settings.System.getInt(resolver, "screen_off_timeout", -1));
        assertEquals(120, Settings.System.getInt(resolver, "screen_brightness", -1));
    }

    @Test
    public void screenOffLocksAtOnceWithForceLockAndAnActiveAdmin() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        MainActivity.putBooleanPref(app, "FORCELOCK_SCREEN_BUTT", "FORCELOCK_SCREEN_BUTT", true);
        Robolectric.buildActivity(FullscreenActivity.class).setup();
        // Without an active device admin the force-lock preference locks nothing. Once
        // AdminReceiver is the admin, the next screen-off locks the keyguard and finishes.
        assertFalse(keyguard.isKeyguardLocked());
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        assertTrue(keyguard.isKeyguardLocked());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void overlayCoversTheShadeWithTheAccessibilityServiceConnected() {
        MainActivity.putBooleanPref(app, "DIM_NOTIF_LOCK", "DIM_NOTIF_LOCK", true);
        // The system would call onServiceConnected when the accessibility service is turned on, so
        // the test calls it directly before launch() adds the overlay.
        Robolectric.buildService(GlobalActionBarService.class).create().get().onServiceConnected();
        launch();
        assertTrue(isDimmed());
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, ((WindowManager.LayoutParams) DimScreenService.maskView.getLayoutParams()).type);
    }

    @Test
    public void widgetShowsTheStateAndATapSwitchesTwice() {
        launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget() runs the provider's update for a new id, so its first view shows the
        // current state.
        int id = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget_layout);
        assertTrue(showsIcon(switcher(widgets.getViewFor(id)), R.drawable.switch_on_1));
        switcher(widgets.getViewFor(id)).performClick();
        runServices();
        assertFalse(isDimmed());
        // A widget created after the click shows switch_off_11, so the provider draws the state as
        // it stands at update time.
        assertTrue(showsIcon(switcher(widgets.getViewFor(widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget_layout))), R.drawable.switch_off_11));
        // the home screen builds the widget again from what it was given
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        // The rebuilt view must still reach the service and turn the dim back on.
        switcher(widgets.getViewFor(id)).performClick();
        runServices();
        assertTrue(isDimmed());
    }

    private static ImageView switcher(View widget) {
        return widget.findViewById(R.id.imageViewSwitcher);
    }
}
