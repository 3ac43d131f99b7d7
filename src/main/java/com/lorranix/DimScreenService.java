/*
 * Keeps a full-screen translucent ColorOverlayView over the display to dim it, running as a
 * foreground service with a custom notification whose buttons send actions to
 * NotificationIntentService. The on/off state lives in the IS_SWITCHED preference, where 1 means
 * dimmed. showForeground reads it at creation, and switchMaskView flips it, adds or removes the
 * overlay, and updates the notification icon and home-screen widgets to match. Light and
 * accelerometer readings become calls to NotificationIntentService.toggleDim when the user's
 * chosen light or shake levels are crossed. The overlay view, window manager, notification and
 * RemoteViews sit in static fields so static callers reach the running service's objects.
 */
package com.lorranix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;

public class DimScreenService extends Service {
    /**
     * Shared cache that getWindowManager fills lazily; GlobalActionBarService overwrites it with
     * its own window manager when that service connects.
     */
    public static WindowManager windowManager;
    private static RemoteViews remoteViews;
    private static Notification notification;
    /**
     * The overlay built in showForeground; switchMaskView and onDestroy attach and detach this
     * same instance, and switchMaskView does nothing while it is null.
     */
    static ColorOverlayView maskView;

    private static SensorManager sensorManager;

    /**
     * Set and cleared by serviceConnection when a client binds to this service.
     */
    public static DimScreenService instance;

    /**
     * Serializes the sensor callback's preference reads and toggles; it is not final, so the
     * callback recreates it if it is ever null.
     */
    private static Object lock = new Object();

    /**
     * Lux limits per level name, used by the light-sensor branch: dark levels fire at or below
     * their value, bright levels at or above it.
     */
    private static final Map<String, Float> thresholds = new HashMap<>();

    /**
     * Base flags: the overlay covers the whole screen, including beyond insets, and takes neither
     * touches nor focus, so input reaches the apps beneath; switchMaskView resets to this set
     * before it may add FLAG_KEEP_SCREEN_ON.
     */
    private static int windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    static {
        thresholds.put("Dark", 8f);
        thresholds.put("2xDarker", 6f);
        thresholds.put("3xDarker", 4f);
        thresholds.put("4xDarker", 2f);
        thresholds.put("Darkest", 0f);
        thresholds.put("Normal", 40f);
        thresholds.put("2xBrighter", 70f);
        thresholds.put("3xBrighter", 100f);
        thresholds.put("4xBrighter", 130f);
        thresholds.put("Brightest", 160f);
    }

    static Map<String, Float> getThresholds() {
        return thresholds;
    }

    /**
     * Chooses the overlay window type: TYPE_ACCESSIBILITY_OVERLAY only when GlobalActionBarService
     * is connected and DIM_NOTIF_LOCK is true, otherwise TYPE_APPLICATION_OVERLAY on API 26 and
     * later and TYPE_SYSTEM_OVERLAY below that.
     */
    public static int getOverlayType() {
        GlobalActionBarService gservice = GlobalActionBarService.instance;
        if (gservice != null) {
            boolean isLockedNotif = MainActivity.getBooleanPref(gservice, "DIM_NOTIF_LOCK", "DIM_NOTIF_LOCK", false);
            if (isLockedNotif) {
                return WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {

                    return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {

            return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
    }

    /**
     * Shake-detection state: the magnitudes of the latest and previous accelerometer vectors and a
     * decaying sum of their differences; onCreate seeds all three.
     */
    private float gForce;
    private float lastGForce;
    private float acceleration;

    /**
     * One listener serves both registered sensors; light events are matched against the
     * SENSOR_DARK and SENSOR_LIGHT levels, and every other event is read as accelerometer data.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_LIGHT) { //light sensor
                if (lock == null) {
                    lock = new Object();
                }
                synchronized (lock) {

                    float lux = event.values[0];

                    // Each preference holds a level name from thresholds, or OFF by default; OFF
                    // matches none of the names, so that side never fires.
                    String darkest = MainActivity.getStringPref(getApplicationContext(), "SENSOR_DARK", "SENSOR_DARK", "OFF");
                    String ambient = MainActivity.getStringPref(getApplicationContext(), "SENSOR_LIGHT", "SENSOR_LIGHT", "OFF");

                    // Dark side: fires when lux is at or below the limit of the one chosen level
                    // and dimming is off, so toggleDim turns it on. Example: SENSOR_DARK is
                    // 3xDarker (limit 4), the sensor reports 3 lux and IS_SWITCHED is 0.
                    if (lux <= getThresholds().get("Darkest") && "Darkest".equals(darkest) ||
                            lux <= getThresholds().get("4xDarker") && "4xDarker".equals(darkest) ||
                            lux <= getThresholds().get("3xDarker") && "3xDarker".equals(darkest) ||
                            lux <= getThresholds().get("2xDarker") && "2xDarker".equals(darkest) ||
                            lux <= getThresholds().get("Dark") && "Dark".equals(darkest)) {

                        int isOn = MainActivity.getIntPref(getApplicationContext(), "IS_SWITCHED", "IS_SWITCHED", 1);
                        if (isOn != 1) {

                            NotificationIntentService.toggleDim(getApplicationContext(), false);
                        }
                    } else if ((lux >= getThresholds().get("Brightest") && "Brightest".equals(ambient) ||
                            lux >= getThresholds().get("4xBrighter") && "4xBrighter".equals(ambient) ||
                            lux >= getThresholds().get("3xBrighter") && "3xBrighter".equals(ambient) ||
                            lux >= getThresholds().get("2xBrighter") && "2xBrighter".equals(ambient) ||
                            lux >= getThresholds().get("Normal") && "Normal".equals(ambient))) {

                        // Bright side, tried only when the dark side did not match: at or above
                        // the chosen level's limit, for example 100 lux or more with SENSOR_LIGHT
                        // at 3xBrighter, a dimmed screen (IS_SWITCHED 1) is toggled off.
                        int isOn = MainActivity.getIntPref(getApplicationContext(), "IS_SWITCHED", "IS_SWITCHED", 1);
                        if (isOn == 1) {

                            NotificationIntentService.toggleDim(getApplicationContext(), false);
                        }
                    }
                }
            } else { // otherwise shaking

                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                lastGForce = gForce;
                // Vector magnitude in m/s², about 9.81 while the phone lies still.
                gForce = (float) Math.sqrt(x * x + y * y + z * z);
                // Only changes in magnitude feed the filter, so steady gravity adds nothing.
                float delta = gForce - lastGForce;
                acceleration = acceleration * 0.9f + delta; // perform low-cut filter

                // Goes on only if either threshold is passed; an OFF level yields
                // Double.MAX_VALUE, which nothing exceeds. Example: from 0 at rest, a jolt raising
                // the magnitude from 9.81 to 25 gives 15.19, above Quick (15); each later reading
                // scales the sum by 0.9 before adding its own change.
                if (acceleration > getShakeThreshold("SHAKE_TURN_ON") && acceleration < 1000000) {
                } else if (acceleration > getShakeThreshold("SHAKE_TURN_OFF") && acceleration < 1000000) {
                } else {
                    return;
                }
                if (lock == null) {
                    lock = new Object();
                }
                synchronized (lock) {

                    // Debounce: a shake within 1000 ms of the time stored in LAST_TRIGGER_SENSOR
                    // is ignored; each toggle below stores a new time.
                    long lastTrigger = MainActivity.getLongPref(getApplicationContext(), "LAST_TRIGGER_SENSOR", "LAST_TRIGGER_SENSOR", 0);
                    if (System.currentTimeMillis() > lastTrigger + 1000) {
                    } else {
                        Log.e("====shake level", acceleration + " but waiting: ");
                        return;
                    }
                    Log.e("====shaked level", acceleration + " do it!");
                    // MainActivity.hasShake gates every shake action, and the trigger time is
                    // stored only when a toggle actually happens.
                    boolean hasShake = MainActivity.hasShake(getApplicationContext());
                    if (hasShake) {

                        //if both on then switch
                        if (acceleration > getShakeThreshold("SHAKE_TURN_ON") &&
                                acceleration > getShakeThreshold("SHAKE_TURN_OFF")) {

                            NotificationIntentService.toggleDim(getApplicationContext(), false);
                            MainActivity.putLongPref(getApplicationContext(), "LAST_TRIGGER_SENSOR", "LAST_TRIGGER_SENSOR", System.currentTimeMillis());

                        } else if (acceleration > getShakeThreshold("SHAKE_TURN_ON")) {


                            // Only SHAKE_TURN_ON passed: toggles just when dimming is off, so a
                            // turn-on shake never turns it off.
                            int isOn = MainActivity.getIntPref(getApplicationContext(), "IS_SWITCHED", "IS_SWITCHED", 1);
                            if (isOn != 1) {

                                NotificationIntentService.toggleDim(getApplicationContext(), false);
                                MainActivity.putLongPref(getApplicationContext(), "LAST_TRIGGER_SENSOR", "LAST_TRIGGER_SENSOR", System.currentTimeMillis());
                            }
                        } else if (acceleration > getShakeThreshold("SHAKE_TURN_OFF")) {

                            // Only SHAKE_TURN_OFF passed: toggles just when dimming is on.
                            int isOn = MainActivity.getIntPref(getApplicationContext(), "IS_SWITCHED", "IS_SWITCHED", 1);
                            if (isOn == 1) {

                                NotificationIntentService.toggleDim(getApplicationContext(), false);
                                MainActivity.putLongPref(getApplicationContext(), "LAST_TRIGGER_SENSOR", "LAST_TRIGGER_SENSOR", System.currentTimeMillis());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Maps a shake-level preference to an acceleration threshold: Quick 15, Fast 12, Normal 9,
     * Slow 6, with Fast and Slow matched case-insensitively. OFF or any other value gives
     * Double.MAX_VALUE, which disables that direction; a higher number needs a harder shake.
     */
    private double getShakeThreshold(String key) {

        String shakeLevel = MainActivity.getStringPref(this, key, key, "OFF");

        if ("Quick".equals(shakeLevel)) {
            return 15;
        } else if ("Fast".equalsIgnoreCase(shakeLevel)) {
            return 12;
        } else if ("Normal".equals(shakeLevel)) {
            return 9;
        } else if ("Slow".equalsIgnoreCase(shakeLevel)) {
            return 6;
        } else {
            return Double.MAX_VALUE;
        }
    }

    /**
     * Registers a minimum-importance channel on API 26 and later and returns its id; below that it
     * returns null, which showForeground passes to the builder as the channel id.
     */
    private String createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "mmmmmmmmmmmmmmmm";
            String channelName = "Darker My Phone";
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            return notificationChannel.getId();
        }
        return null;
    }

    /**
     * Returns the cached window manager, asking the given context for one only when none is
     * cached.
     */
    private static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * Called from onCreate: builds and posts the foreground notification, then creates the overlay
     * and attaches it only if the stored state is on.
     */
    private void showForeground() {
        // Without a window manager nothing is built, neither notification nor overlay.
        if (getWindowManager(this) == null) {
            return;
        }
        remoteViews = new RemoteViews(getPackageName(), R.layout.notif);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), createNotificationChannel());
        builder.setSmallIcon(R.drawable.lorranix_128);
        builder.setCustomContentView(remoteViews);
        builder.setCustomBigContentView(remoteViews);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // setOngoing is used only on API 33 and later; below Q the notification gets FLAG_NO_CLEAR
        // further down instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            builder.setOngoing(true);
        }
        // Wires the notification buttons to NotificationIntentService actions before the
        // notification is built.
        setListeners(remoteViews);

        // From Q on, tapping the notification body opens MainActivity as a launcher start; API 31
        // and later require a mutability flag, here FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(notificationPendingIntent);
        }
        notification = builder.build();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Assigns the flags outright so the notification can't be swiped away below Q.
            notification.flags = Notification.FLAG_NO_CLEAR;
        }

        // Default 100 here, unlike the 1 used elsewhere, tells a missing value apart from a stored
        // 0 or 1.
        int isOn = MainActivity.getIntPref(this, "IS_SWITCHED", "IS_SWITCHED", 100);
        if (isOn == 100) { // not set yet, default to on
            MainActivity.putIntPref(this, "IS_SWITCHED", "IS_SWITCHED", 1);
            isOn = 1;
        }
        if (isOn == 1) {
            remoteViews.setImageViewResource(R.id.imageViewSwitcher, R.drawable.switch_on_1);
        } else {
            remoteViews.setImageViewResource(R.id.imageViewSwitcher, R.drawable.switch_off_11);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Both calls use id 345546, the id switchMaskView re-posts to and onDestroy cancels;
            // API 33 and later also pass the data-sync service type.
            startForeground(345546, notification);
        } else {
            startForeground(345546, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }

        int layoutFlag = getOverlayType();
        // MATCH_PARENT is only a fallback; on API 17 and later the size is replaced with the real
        // display metrics.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutFlag,
                windowFlags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        // buttonBrightness 0 asks for hardware button backlights to be off while this window
        // shows.
        params.buttonBrightness = 0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later the platform blocks touches passing through untrusted overlays
            // whose opacity exceeds 0.8, so the window alpha stays at 0.79.
            params.alpha = 0.79f;
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics includes the system bar areas, so the overlay covers them too.
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            int mWidth = metrics.widthPixels;
            int mHeight = metrics.heightPixels;
            // width takes the longer side of the screen
            mWidth = mWidth > mHeight ? mWidth : mHeight;
            // Example: a portrait 1080×2400 display gives a 2400×2400 window, which still spans
            // the width after rotating to landscape.
            params.height = mHeight;
            params.width = mWidth;
        }

        maskView = new ColorOverlayView(this);
        // Dim strength from the level preference, 150 when unset; onStartCommand reapplies it on
        // each start command.
        int alpha = MainActivity.getIntPref(this, "level", "level", 150);
        maskView.setAlpha(alpha);
        // Requests hidden bars and low-profile mode while the overlay is laid out; the sticky
        // immersive flag lets bars reappear only for a moment.
        maskView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        // The view is built in both states but attached only when on; switchMaskView later adds or
        // removes this same instance.
        if (isOn == 1) {
            MainActivity.showDimOn(this);
            MainActivity.loadAd(this);
            windowManager.addView(maskView, params);
        } else {
            MainActivity.showDimOff(this);
        }
        // Asks NotificationIntentService to refresh the keep-screen-on switcher.
        NotificationIntentService.startAction(this, "UPDATE_KEEPSCREENONSWITCHER");
    }

    /**
     * Flips the dim state: reads IS_SWITCHED, stores its opposite first, then runs the matching
     * off or on path. Being static, it works on the running service's static maskView, remoteViews
     * and notification and returns early if they were not built. The off path restores the ringer
     * and may show an ad; the on path is refused during a disallowed period.
     */
    public static void switchMaskView(Context context) {
        Log.e("===callling", "switchMaskView");
        // Reset to the base flags on each call, so FLAG_KEEP_SCREEN_ON, added only when turning
        // on, goes away once KEEP_SCREENON is disabled.
        windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (getWindowManager(context) == null) {

            return;
        }
        try {
            if (maskView == null) {

                return;
            }
            int isOn = MainActivity.getIntPref(context, "IS_SWITCHED", "IS_SWITCHED", 1);
            // Default 1 treats a missing value as on, so a first call turns dimming off.
            MainActivity.putIntPref(context, "IS_SWITCHED", "IS_SWITCHED", isOn == 1 ? 0 : 1);
            if (isOn == 1) { //turn off
                MainActivity.showDimOff(context);
                // Puts back the ringer mode that saveRingerMode stored on the turn-on path.
                MainActivity.restoreRingerMode(context);
                getWindowManager(context).removeView(maskView);
                remoteViews.setImageViewResource(R.id.imageViewSwitcher, R.drawable.switch_off_11);
                updateWidget(context.getApplicationContext(), false);
                // Re-posts under the foreground id so the notification shows the new switcher
                // icon.
                if (notification != null) NotificationManagerCompat.from(context).notify(345546, notification);

                // Ad path: both checks must pass, then a 97% chance, then at least an hour
                // (3,600,000 ms) since LAST_SHOW_ADS. A visible MainActivity shows the ad itself;
                // otherwise IS_SWITCHED_OFF is stored and MainActivity is launched in a new task,
                // which starting from a non-activity context requires.
                if (MainActivity.isAdsInitialized(context) && MainActivity.isAdLoaded(context)) {
                    if (Math.random() < 0.97) {
                        //only show 1 per hour
                        long lastShown = MainActivity.getLongPref(context, "LAST_SHOW_ADS", "LAST_SHOW_ADS", 0);
                        if (System.currentTimeMillis() - lastShown > 1000 * 60 * 60) {
                            // show ads now
                            if (MainActivity.isInForeground) {
                                MainActivity.showAd(MainActivity.foregroundInstance != null ? MainActivity.foregroundInstance : context);
                            } else {
                                MainActivity.putBooleanPref(context, "IS_SWITCHED_OFF", "IS_SWITCHED_OFF", true);
                                Intent myIntent = new Intent(context, MainActivity.class);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(myIntent);
                            }
                            // Returning here skips the log below, which runs whenever no ad was
                            // shown.
                            return;
                        }
                    }
                }
                Log.e("==ignore showing", "ads before too fast");
            } else { //turn on
                if (AppUtils.isInDisallowedPeriod(context)) {
                    // Undoes the flip above: isOn is not 1 in this branch, so 0 is written and the
                    // screen stays undimmed.
                    MainActivity.putIntPref(context, "IS_SWITCHED", "IS_SWITCHED", isOn == 1 ? 1 : 0);
                    Toast.makeText(context, "Oops, in disallow time, please change in Scheduled setting!", Toast.LENGTH_LONG).show();
                    return;
                }
                MainActivity.showDimOn(context);
                // The ringer mode is saved before DNT_ON may switch it to silent, so the off path
                // can restore it.
                MainActivity.saveRingerMode(context);
                MainActivity.loadAd(context);
                if (MainActivity.getBooleanPref(context, "DNT_ON", "DNT_ON", false)) {
                    ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
                boolean keepScreenOn = MainActivity.getBooleanPref(context, "KEEP_SCREENON", "KEEP_SCREENON", false);
                if (keepScreenOn) {
                    windowFlags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                }

                int layoutFlag = getOverlayType();
                // WRAP_CONTENT is replaced by the real display size on API 17 and later, the same
                // sizing as in showForeground.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        layoutFlag,
                        windowFlags,
                        PixelFormat.TRANSLUCENT);

                params.gravity = Gravity.TOP;
                params.buttonBrightness = 0f;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.alpha = 0.79f;
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getRealMetrics(metrics);
                    int mWidth = metrics.widthPixels;
                    int mHeight = metrics.heightPixels;
                    // width takes the longer side of the screen
                    mWidth = mWidth > mHeight ? mWidth : mHeight;
                    params.height = mHeight;
                    params.width = mWidth;
                }
                remoteViews.setImageViewResource(R.id.imageViewSwitcher, R.drawable.switch_on_1);
                updateWidget(context.getApplicationContext(), true);
                if (notification != null) NotificationManagerCompat.from(context).notify(345546, notification);
                // Attached last, after the preference, notification and widget already show the on
                // state.
                getWindowManager(context).addView(maskView, params);
            }
        } catch (Throwable t) {
            // Any failure is printed, not rethrown; the IS_SWITCHED value written above is left as
            // it is.
            t.printStackTrace();
        }
    }

    /**
     * Changes only the switcher image on every placed SimpleWidgetProvider widget and returns at
     * once when none are placed; partiallyUpdateAppWidget leaves each widget's other views alone.
     */
    public static void updateWidget(Context context, boolean isOn) {
        try {
            ComponentName thisWidget = new ComponentName(context, SimpleWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            if (appWidgetIds == null || appWidgetIds.length <= 0) return;
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            remoteViews.setImageViewResource(R.id.imageViewSwitcher, isOn ? R.drawable.switch_on_1 : R.drawable.switch_off_11);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }


    /**
     * Handed to clients that bind; getService gives them this running instance.
     */
    public class LocalBinder extends Binder {

        public DimScreenService getService() {
            return DimScreenService.this;
        }
    }

    IBinder binder = new LocalBinder(); // create an object of LocalBinder class

    // define onBind
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // define service connection
    public static final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds for bindings in the same process, where the IBinder is the
            // LocalBinder returned by onBind.
            instance = ((LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("==onServiceDisconnected", "onServiceDisconnected");
            instance = null;
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the sensors are registered, so maskView exists before any sensor event
        // arrives.
        showForeground();


        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Both sensors use normal delay; onSensorChanged tells them apart by sensor type.
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
        acceleration = 0.0f;
        // Seeding both magnitudes with Earth's gravity (9.81) makes the first still reading give a
        // change near 0; seeding with 0 would give about 9.81 and pass the Slow (6) and Normal (9)
        // thresholds.
        gForce = SensorManager.GRAVITY_EARTH;
        lastGForce = SensorManager.GRAVITY_EARTH;
    }

    @Override
    public void onDestroy() {
        Log.e("===detroy service", "onDestroy");
        super.onDestroy();
        // Tear-down mirrors onCreate: sensors are unregistered, the overlay removed, and
        // notification 345546 cancelled; the first two steps are wrapped so a failure there does
        // not stop the rest.
        try {
            if (sensorManager != null) {

                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (getWindowManager(this) != null) {
            try {
                if (maskView != null)
                    getWindowManager(this).removeView(maskView);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(345546);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every path returns START_STICKY, asking the system to recreate the service after killing
        // it.
        if (intent == null) { // restarted by the system with a null intent
            return START_STICKY;
        }

        if (maskView == null) {
            return START_STICKY;
        }


        // Any non-null start command reapplies the stored level, so starting the service again
        // pushes a new dim level to the overlay.
        int alpha = MainActivity.getIntPref(this, "level", "level", 150);
        maskView.setAlpha(alpha);
        return START_STICKY;
    }


    /**
     * Binds each notification button to NotificationIntentService with its own action. All
     * PendingIntents use request code 1 on the same service, so the differing action is what keeps
     * them apart. API 31 and later get FLAG_IMMUTABLE, earlier versions FLAG_UPDATE_CURRENT.
     */
    public void setListeners(RemoteViews remoteViews) {
        Log.e("---clikcing", "setListeners");
        Intent serviceIntent = new Intent(this.getApplicationContext(), NotificationIntentService.class);
        serviceIntent.setAction("CLICK_SWITCHER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageViewSwitcher, pendingIntent);
        } else {
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imageViewSwitcher, pendingIntent);
        }


        // The settings icon is wired only below Q, as is the clickable settings layout further
        // down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            serviceIntent.setAction("CLICK_SETTING");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.imageViewSetting, pendingIntent);
            } else {
                PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.imageViewSetting, pendingIntent);
            }

        }

        serviceIntent.setAction("CLICK_POWER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageViewPower, pendingIntent);
        } else {
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imageViewPower, pendingIntent);
        }
        // The two extra layout areas send their own actions, distinct from the power button's.
        serviceIntent.setAction("CLICK_POWER_DE1");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.layoutDeClickPower1, pendingIntent);
        } else {
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.layoutDeClickPower1, pendingIntent);

        }

        serviceIntent.setAction("CLICK_POWER_DE2");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.layoutDeClickPower2, pendingIntent);

        } else {
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.layoutDeClickPower2, pendingIntent);

        }

        serviceIntent.setAction("CLICK_CLOSE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageViewClose, pendingIntent);

        } else {
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imageViewClose, pendingIntent);
        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            serviceIntent.setAction("CLICK_LAYOUT_CLICKSETTING");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.layoutClickableSetting, pendingIntent);

            } else {
                PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.layoutClickableSetting, pendingIntent);
            }
        }
    }
}
