/*
 * Drives MainActivity through DimmerTestCase and checks what the user would notice: the overlay
 * attached and its colour, the posted notification, the stored IS_SWITCHED, the lock switch, the
 * ringer mode and the time of the last ad. Each control is changed as a user would change it, and
 * runServices lets the dimmer and the notification service act before the asserts run.
 */
package com.lorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

public class MainActivityTest extends DimmerTestCase {

    @Test
    public void openingTheAppStartsTheDimmerWithTheOverlayBlackAtTheStoredLevel() {
        launch();
        assertTrue(isDimmed());
        // 150 is the level MainActivity falls back to while none is stored.
        assertEquals(Color.argb(150, 0, 0, 0), drawnColor());
        assertNotNull(notification());
        assertTrue(MainActivity.isServiceEnabled(app));
    }

    @Test
    public void openingWithoutTheOverlayPermissionAsksForIt() {
        // Withdrawn before launch, so onCreate opens the permission screen and startDimmer never
        // starts the service.
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(DimScreenService.maskView);
    }

    @Test
    public void levelChangeReachesTheRunningOverlay() {
        MainActivity activity = launch().get();
        ((SeekBar) activity.findViewById(R.id.seekBarLevel)).setProgress(60);
        // The seek bar listener has stored 60 and sent a start; runServices delivers that start to
        // the running overlay.
        runServices();
        assertEquals(Color.argb(60, 0, 0, 0), drawnColor());
    }

    @Test
    public void dimSwitchSwitchesTheOverlayOffAndOn() {
        CompoundButton dim = launch().get().findViewById(R.id.switchDim);
        // The listener finds IS_SWITCHED still 1 and toggles, so the overlay is removed and 0 is
        // stored.
        dim.setChecked(false);
        runServices();
        assertFalse(isDimmed());
        assertEquals(0, isSwitched());
        dim.setChecked(true);
        runServices();
        assertTrue(isDimmed());
        assertEquals(1, isSwitched());
    }

    @Test
    public void enablingAndDisablingTheDeviceAdminReachTheLockSwitch() {
        CompoundButton lock = launch().get().findViewById(R.id.switchForceLock);
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marked active first, so the switch turning on opens no admin prompt, which the last
        // assert checks.
        shadowOf(policy).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        new AdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        // Runs whatever the receiver queued on the main looper before the switch is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isChecked());
        assertTrue(MainActivity.getBooleanPref(app, "FORCELOCK_SCREEN_BUTT", "FORCELOCK_SCREEN_BUTT", false));
        new AdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isChecked());
        assertFalse(MainActivity.getBooleanPref(app, "FORCELOCK_SCREEN_BUTT", "FORCELOCK_SCREEN_BUTT", true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void doNotDisturbSilencesWhileDimmedAndPutsTheRingerModeBack() {
        MainActivity activity = launch().get();
        // Access is granted before DNT is switched on, so onSwitchChanged opens no settings
        // screen.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        ((CompoundButton) activity.findViewById(R.id.switchDnt)).setChecked(true);
        CompoundButton dim = activity.findViewById(R.id.switchDim);
        // Turned off first, so the ringer mode set next is the one saved at the following turn-on.
        dim.setChecked(false);
        runServices();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        dim.setChecked(true);
        runServices();
        // Silenced while dimmed, then VIBRATE is put back after the turn-off below.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(isDimmed());
        dim.setChecked(false);
        runServices();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void adShowsAfterATurnOffAtMostOnceAnHourInTheAppOrOpeningIt() {
        ActivityController<MainActivity> controller = launch();
        CompoundButton dim = controller.get().findViewById(R.id.switchDim);
        // switchMaskView skips the ad on 3% of turn-offs
        for (int i = 0; i < 10 && lastShowAds() == 0; i++) {
            // Each round turns the dim off and on again, and the loop stops as soon as
            // LAST_SHOW_ADS is set, after at most 10 rounds.
            dim.setChecked(false);
            runServices();
            dim.setChecked(true);
            runServices();
        }
        long shown = lastShowAds();
        assertNotEquals(0, shown);
        // A second turn-off within the hour must not show another ad, yet one stays loaded.
        dim.setChecked(false);
        runServices();
        assertEquals(shown, lastShowAds());
        assertTrue(MainActivity.isAdLoaded(app));

        // Paused, so the screen is no longer in the foreground; clearing LAST_SHOW_ADS makes the
        // next turn-off eligible again.
        controller.pause();
        MainActivity.putLongPref(app, "LAST_SHOW_ADS", "LAST_SHOW_ADS", 0);
        Intent opened = null;
        for (int i = 0; i < 10 && opened == null; i++) {
            // Each round switches the dim on and then off again. A turn-off away from the app
            // opens MainActivity instead of showing the ad straight away.
            NotificationIntentService.toggleDim(app, false);
            runServices();
            NotificationIntentService.toggleDim(app, false);
            runServices();
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // No ad is shown yet; it waits for the screen to come to the front.
        assertEquals(0, lastShowAds());
        // onResume finds IS_SWITCHED_OFF set, clears it and shows the ad.
        controller.resume();
        assertNotEquals(0, lastShowAds());
        assertFalse(MainActivity.getBooleanPref(app, "IS_SWITCHED_OFF", "IS_SWITCHED_OFF", true));
    }

    private long lastShowAds() {
        return MainActivity.getLongPref(app, "LAST_SHOW_ADS", "LAST_SHOW_ADS", 0);
    }
}
