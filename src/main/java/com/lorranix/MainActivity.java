/*
 * Settings screen. Each control loads its value from the SharedPreferences file named after its
 * key and writes back on change. Some controls also open the system screen that grants what their
 * setting needs. Switching the dim goes through NotificationIntentService.toggleDim, and a level
 * change goes through a fresh start of DimScreenService, which the screen also sends on every
 * resume once it may draw overlays. The static helpers are the preference store the other classes
 * use, and in all the shown calls the file name equals the key. foregroundInstance lets a switch
 * made elsewhere show in this screen's dim switch, and adminReceiver keeps the lock switch in line
 * with the device-admin state.
 */
package com.lorranix;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorranix.ads.InterstitialAds;

import java.util.Locale;

/**
 * The app screen: starts the dimmer and stores the settings that the other classes read. Each
 * setting lives in its own SharedPreferences file.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Whether this screen is in the foreground, and the instance on screen, or null.
     */
    public static boolean isInForeground;
    /**
     * Set in onResume and cleared in onPause; showDimOn and showDimOff reach switchDim through it
     * and do nothing while it is null.
     */
    public static MainActivity foregroundInstance;

    private CompoundButton switchDim;
    /**
     * Kept so that adminReceiver can change the lock switch after the admin prompt has been
     * answered.
     */
    private CompoundButton switchForceLock;

    /**
     * Hears the device_admin_action_enabled and device_admin_action_disabled local broadcasts; any
     * action but the enabled one counts as disabled. It is registered in onCreate and unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver adminReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean enabled = "device_admin_action_enabled".equals(intent.getAction());
            putBooleanPref(context, "FORCELOCK_SCREEN_BUTT", "FORCELOCK_SCREEN_BUTT", enabled);
            // When the state changes, setChecked runs bindSwitch's listener, which stores the
            // value again and calls onSwitchChanged; with the admin already active, that opens no
            // prompt.
            switchForceLock.setChecked(enabled);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        InterstitialAds.initialize(this);

        switchDim = findViewById(R.id.switchDim);
        switchDim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // showDimOn and showDimOff set this switch after a switch made elsewhere, when
                // IS_SWITCHED already matches.
                if (isChecked != (getIntPref(MainActivity.this, "IS_SWITCHED", "IS_SWITCHED", 1) == 1)) {
                    // Only a change the user made differs from the stored state. The switch then
                    // follows the dim, so the programmatic setChecked in onResume, showDimOn and
                    // showDimOff never toggles twice.
                    NotificationIntentService.toggleDim(MainActivity.this, false);
                }
            }
        });

        SeekBar seekBarLevel = findViewById(R.id.seekBarLevel);
        // 150 is the level used until one is stored. This runs before the listener is set, so
        // loading writes nothing back.
        seekBarLevel.setProgress(getIntPref(this, "level", "level", 150));
        seekBarLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every step of a drag and for a programmatic setProgress. Each run
                // stores the level and sends another start command.
                putIntPref(MainActivity.this, "level", "level", progress);
                // onStartCommand applies the level to the running overlay.
                startDimmer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The entry texts are the stored values, so strings such as OFF, which hasShake compares
        // against, must match the spinner's entries exactly.
        bindChoice(R.id.spinnerSensorDark, "SENSOR_DARK");
        bindChoice(R.id.spinnerSensorLight, "SENSOR_LIGHT");
        bindChoice(R.id.spinnerShakeOn, "SHAKE_TURN_ON");
        bindChoice(R.id.spinnerShakeOff, "SHAKE_TURN_OFF");
        bindSwitch(R.id.switchDnt, "DNT_ON");
        bindSwitch(R.id.switchKeepScreenOn, "KEEP_SCREENON");
        bindSwitch(R.id.switchDimNotifLock, "DIM_NOTIF_LOCK");
        switchForceLock = bindSwitch(R.id.switchForceLock, "FORCELOCK_SCREEN_BUTT");
        bindSwitch(R.id.switchRestartApp, "RESTART_APP");
        bindSwitch(R.id.switchScheduleOn, "SCHEDULE_ON_SWITCH");
        bindSwitch(R.id.switchScheduleOff, "SCHEDULE_OFF_SWITCH");
        // Times are kept as minutes of the day, with AppUtils' defaults used until the user picks
        // one.
        bindTime(R.id.textScheduleOn, "SCHEDULE_ON_TIME", AppUtils.DEFAULT_ON_TIME);
        bindTime(R.id.textScheduleOff, "SCHEDULE_OFF_TIME", AppUtils.DEFAULT_OFF_TIME);

        // Only broadcasts sent through LocalBroadcastManager in this process reach adminReceiver.
        IntentFilter filter = new IntentFilter("device_admin_action_enabled");
        filter.addAction("device_admin_action_disabled");
        LocalBroadcastManager.getInstance(this).registerReceiver(adminReceiver, filter);

        if (!canDrawOverlays()) {
            // The permission screen opens on top. startDimmer does nothing until the permission is
            // granted, and onResume tries again on the way back.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        foregroundInstance = this;
        // setChecked fires the listener only on a change, and the listener then finds IS_SWITCHED
        // already equal, so this only brings the view in line.
        switchDim.setChecked(getIntPref(this, "IS_SWITCHED", "IS_SWITCHED", 1) == 1);
        // Also after the overlay permission was granted in the settings.
        startDimmer();
        // DimScreenService opened this screen to show the ad after a turn-off.
        if (getBooleanPref(this, "IS_SWITCHED_OFF", "IS_SWITCHED_OFF", false)) {
            // Cleared before showing, so a later resume does not show the ad again.
            putBooleanPref(this, "IS_SWITCHED_OFF", "IS_SWITCHED_OFF", false);
            showAd(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        foregroundInstance = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adminReceiver);
    }

    private boolean canDrawOverlays() {
        // Before API 23 (M) drawing overlays needs no runtime grant, so the check passes there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    private void startDimmer() {
        if (canDrawOverlays()) {
            // Records that the user wants the dimmer running; CLICK_CLOSE in
            // NotificationIntentService clears it again.
            putBooleanPref(this, "SERVICE_ENABLED", "SERVICE_ENABLED", true);
            // A running service gets onStartCommand again for each call, which is how a new level
            // reaches it.
            startService(new Intent(this, DimScreenService.class));
        }
    }

    /**
     * Selects the entry whose text equals the stored string, which defaults to "OFF", and stores
     * the text of each entry selected afterwards. With duplicate texts the last match is selected.
     */
    private void bindChoice(int id, final String key) {
        Spinner spinner = findViewById(id);
        String value = getStringPref(this, key, key, "OFF");
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                putStringPref(MainActivity.this, key, key, parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Loads the stored boolean, false by default, before setting the listener, so loading writes
     * nothing. Every later change is stored first and only then handed to onSwitchChanged. Returns
     * the button for callers that need it later.
     */
    private CompoundButton bindSwitch(int id, final String key) {
        CompoundButton button = findViewById(id);
        button.setChecked(getBooleanPref(this, key, key, false));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putBooleanPref(MainActivity.this, key, key, isChecked);
                onSwitchChanged(key, isChecked);
            }
        });
        return button;
    }

    /**
     * Runs after the new value is stored, and only the first matching branch acts. Turning on
     * force-lock, do-not-disturb or lock-screen notifications opens the screen that grants what
     * they need, and turning them off asks for nothing. Keep-screen-on is pushed to the showing
     * overlay in either direction, and any SCHEDULE_ key re-arms the schedule.
     */
    private void onSwitchChanged(String key, boolean isChecked) {
        ComponentName admin = new ComponentName(this, AdminReceiver.class);
        if (key.equals("FORCELOCK_SCREEN_BUTT") && isChecked
                && !((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).isAdminActive(admin)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
            // The switch is already stored as on before the user answers; adminReceiver changes it
            // only when a broadcast arrives.
            startActivity(intent);
        } else if (key.equals("DNT_ON") && isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()) {
            // Without this access silencing throws, and the turn-on stops before the overlay.
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        } else if (key.equals("DIM_NOTIF_LOCK") && isChecked && GlobalActionBarService.instance == null) {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } else if (key.equals("KEEP_SCREENON")) {
            NotificationIntentService.startAction(this, "UPDATE_KEEPSCREENONSWITCHER");
        } else if (key.startsWith("SCHEDULE_")) {
            // Any SCHEDULE_ switch, on or off, re-arms through BootReceiver, as a new time does in
            // bindTime.
            BootReceiver.scheduleCleanup(getApplicationContext(), 0);
        }
    }

    /**
     * Shows a stored minutes-of-day value as HH:MM. A tap opens a 24-hour picker at the stored
     * time, re-read on each tap so it picks up any time stored since. The chosen hour and minute
     * go back as minutes, e.g. 07:30 stores 7*60+30 = 450, and the schedule is re-armed.
     */
    private void bindTime(int id, final String key, final int defaultMinutes) {
        final TextView text = findViewById(id);
        text.setText(formatTime(getIntPref(this, key, key, defaultMinutes)));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int minutes = getIntPref(MainActivity.this, key, key, defaultMinutes);
                new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        int chosen = hourOfDay * 60 + minute;
                        putIntPref(MainActivity.this, key, key, chosen);
                        text.setText(formatTime(chosen));
                        BootReceiver.scheduleCleanup(getApplicationContext(), 0);
                    }
                }, minutes / 60, minutes % 60, true).show();
            }
        });
    }

    private static String formatTime(int minutes) {
        // Locale.US keeps ASCII digits whatever the device language; 1320 shows as 22:00 and 450
        // as 07:30.
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Each setting gets its own file, named by the caller and opened private to the app.
     */
    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanPref(Context context, String name, String key, boolean defaultValue) {
        return prefs(context, name).getBoolean(key, defaultValue);
    }

    public static void putBooleanPref(Context context, String name, String key, boolean value) {
        // apply writes to disk in the background, but later reads in the same process see the new
        // value at once.
        prefs(context, name).edit().putBoolean(key, value).apply();
    }

    public static long getLongPref(Context context, String name, String key, long defaultValue) {
        return prefs(context, name).getLong(key, defaultValue);
    }

    public static void putLongPref(Context context, String name, String key, long value) {
        prefs(context, name).edit().putLong(key, value).apply();
    }

    public static int getIntPref(Context context, String name, String key, int defaultValue) {
        return prefs(context, name).getInt(key, defaultValue);
    }

    public static void putIntPref(Context context, String name, String key, int value) {
        prefs(context, name).edit().putInt(key, value).apply();
    }

    public static String getStringPref(Context context, String name, String key, String defaultValue) {
        return prefs(context, name).getString(key, defaultValue);
    }

    public static void putStringPref(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).apply();
    }

    /**
     * Whether the user has the dimmer running: set when this screen starts it, cleared when the
     * notification's close button closes it.
     */
    public static boolean isServiceEnabled(Context context) {
        // Reads false until startDimmer has run once.
        return getBooleanPref(context, "SERVICE_ENABLED", "SERVICE_ENABLED", false);
    }

    /**
     * Whether a shake level other than OFF is set for either direction.
     */
    public static boolean hasShake(Context context) {
        // Missing keys read as OFF, so a fresh install has shake off in both directions.
        return !"OFF".equals(getStringPref(context, "SHAKE_TURN_ON", "SHAKE_TURN_ON", "OFF"))
                || !"OFF".equals(getStringPref(context, "SHAKE_TURN_OFF", "SHAKE_TURN_OFF", "OFF"));
    }

    /**
     * Before the dim goes on: with DNT_ON set, keeps the ringer mode that DimScreenService then
     * silences.
     */
    public static void saveRingerMode(Context context) {
        if (getBooleanPref(context, "DNT_ON", "DNT_ON", false)) {
            // Overwrites any mode saved earlier, each time the dim goes on with DNT_ON set.
            putIntPref(context, "RINGER_MODE", "RINGER_MODE", ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        }
    }

    /**
     * After the dim goes off: with DNT_ON set, puts back the ringer mode that saveRingerMode kept.
     */
    public static void restoreRingerMode(Context context) {
        // -1 means no mode was ever saved. The saved mode is not cleared after restoring, so every
        // later turn-off with DNT_ON puts back the same mode.
        int ringerMode = getIntPref(context, "RINGER_MODE", "RINGER_MODE", -1);
        if (getBooleanPref(context, "DNT_ON", "DNT_ON", false) && ringerMode != -1) {
            // A failure to set the ringer mode is printed, and the turn-off carries on.
            try {
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * The dim went on or off: the open screen's switch shows it.
     */
    public static void showDimOn(Context context) {
        // Called after a switch made elsewhere; the switch listener then finds IS_SWITCHED already
        // matching and does not toggle again.
        if (foregroundInstance != null) foregroundInstance.switchDim.setChecked(true);
    }

    public static void showDimOff(Context context) {
        if (foregroundInstance != null) foregroundInstance.switchDim.setChecked(false);
    }

    /**
     * The ad after a turn-off, through the stand-in: one is loaded when the dim goes on and shown
     * after a turn-off.
     */
    public static void loadAd(Context context) {
        InterstitialAds.load(context);
    }

    public static boolean isAdsInitialized(Context context) {
        return InterstitialAds.isInitialized();
    }

    public static boolean isAdLoaded(Context context) {
        return InterstitialAds.isLoaded();
    }

    public static void showAd(Context context) {
        // LAST_SHOW_ADS records when an ad was last shown, in milliseconds since the epoch; the
        // tests read it to see whether a turn-off showed one.
        InterstitialAds.show(context);
        putLongPref(context, "LAST_SHOW_ADS", "LAST_SHOW_ADS", System.currentTimeMillis());
    }
}
