/*
 * Robolectric tests that drive the dimmer from outside its screen. They use the notification's
 * switcher, power, close and settings buttons, the keep-screen-on switch, and the light sensor and
 * accelerometer. Each test calls launch() first, and after each event it calls runServices() so
 * the app's services finish their work before the overlay, the switched state, the icons or the
 * started activity are checked.
 */
package com.lorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class NotificationTest extends DimmerTestCase {

    @Test
    public void switcherButtonSwitchesTheDimOffAndOnAgain() {
        launch();
        // launch() leaves the dim on, so this first tap turns it off, the switched state reads 0
        // and the icon becomes switch_off_11; the second tap brings back 1 and switch_on_1.
        tapNotification(R.id.imageViewSwitcher);
        assertFalse(isDimmed());
        assertEquals(0, isSwitched());
        assertTrue(showsIcon(switcherIcon(), R.drawable.switch_off_11));
        tapNotification(R.id.imageViewSwitcher);
        assertTrue(isDimmed());
        assertEquals(1, isSwitched());
        assertTrue(showsIcon(switcherIcon(), R.drawable.switch_on_1));
    }

    @Test
    public void powerButtonOpensTheScreenOff() {
        launch();
        tapNotification(R.id.imageViewPower);
        // getNextStartedActivity() takes the next activity intent the app started, which must be
        // the power button's one to FullscreenActivity.
        assertEquals(FullscreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeStopsTheDimmerAndBootNoLongerRestartsIt() throws InterruptedException {
        launch();
        tapNotification(R.id.imageViewClose);
        assertNull(dimmer);
        assertFalse(isDimmed());
        assertNull(notification());
        // A package-replaced broadcast goes to the same receiver as a boot. After close it must
        // neither create the dimmer nor bind to it.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        runServices();
        assertNull(dimmer);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // lets BootReceiver's Timer finish within this test
        Thread.sleep(1500);
    }

    @Test
    public void keepScreenOnAppliesToTheRunningOverlay() {
        CompoundButton keepScreenOn = launch().get().findViewById(R.id.switchKeepScreenOn);
        keepScreenOn.setChecked(true);
        runServices();
        // The service applies the switch only after runServices(). Masking tests this one bit
        // whatever other flags the overlay has.
        assertTrue((overlayFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        keepScreenOn.setChecked(false);
        runServices();
        assertEquals(0, overlayFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void settingsActionOpensTheApp() throws PendingIntent.CanceledException {
        launch();
        // the button is wired below Android 10 only: the action is sent as it would send it
        Intent intent = new Intent(app, NotificationIntentService.class);
        intent.setAction("CLICK_SETTING");
        // FLAG_IMMUTABLE is given because Android 12 and later refuse a PendingIntent without a
        // mutability flag. send() hands the intent to NotificationIntentService.
        PendingIntent.getService(app, 1, intent, PendingIntent.FLAG_IMMUTABLE).send();
        runServices();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void darkReadingsSwitchTheDimOnAndBrightOnesOff() {
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors().addSensor(light);
        MainActivity.putStringPref(app, "SENSOR_DARK", "SENSOR_DARK", "3xDarker");
        MainActivity.putStringPref(app, "SENSOR_LIGHT", "SENSOR_LIGHT", "2xBrighter");
        launch();
        // The tap turns the dim off first. Then 5 leaves it off and 4 turns it on; 69 keeps it on
        // and 70 turns it off, which pins both thresholds to one unit.
        tapNotification(R.id.imageViewSwitcher);
        sense(light, 5);
        assertFalse(isDimmed());
        sense(light, 4);
        assertTrue(isDimmed());
        sense(light, 69);
        assertTrue(isDimmed());
        sense(light, 70);
        assertFalse(isDimmed());
    }

    @Test
    public void shakeSwitchesOnceASecondAtMost() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors().addSensor(accelerometer);
        MainActivity.putStringPref(app, "SHAKE_TURN_ON", "SHAKE_TURN_ON", "Normal");
        MainActivity.putStringPref(app, "SHAKE_TURN_OFF", "SHAKE_TURN_OFF", "Normal");
        launch();
        // The dim starts on, so the first shake turns it off. The second comes within the same
        // second, so it is ignored and the dim stays off.
        shake(accelerometer);
        assertFalse(isDimmed());
        shake(accelerometer);
        assertFalse(isDimmed());
        // Setting the last trigger 1001 ms back puts it just past the one-second gap without a
        // real wait, so the third shake is taken and turns the dim on.
        MainActivity.putLongPref(app, "LAST_TRIGGER_SENSOR", "LAST_TRIGGER_SENSOR", System.currentTimeMillis() - 1001);
        shake(accelerometer);
        assertTrue(isDimmed());
    }

    private ImageView switcherIcon() {
        // Applying the notification's RemoteViews to a spare FrameLayout inflates real views, so
        // the switcher's drawable can be read from an ImageView.
        return notification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.imageViewSwitcher);
    }

    private int overlayFlags() {
        return ((WindowManager.LayoutParams) DimScreenService.maskView.getLayoutParams()).flags;
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    private void sense(Sensor sensor, float... values) {
        // Every listener registered for the sensor gets the event before the services run.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        runServices();
    }

    /**
     * A jolt of 25 m/s² and the phone back at rest.
     */
    private void shake(Sensor accelerometer) {
        sense(accelerometer, 25, 0, 0);
        sense(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH);
    }
}
