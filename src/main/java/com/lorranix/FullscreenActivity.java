/*
 * Shows a borderless full-screen activity that blacks out the screen: on creation it saves the
 * system screen-off timeout and brightness and sets both to 0, and on pause, stop and destroy it
 * writes the saved values back. Pause and stop also finish the activity, so it lives only while in
 * front. Keys and touches re-hide the system bars, volume up closes it, and onResume locks the
 * device instead when FORCELOCK_SCREEN_BUTT is set and the app is an active device admin.
 */
package com.lorranix;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class FullscreenActivity extends AppCompatActivity {


    /**
     * Plain immersive, not sticky: a swipe reveals the bars, and onKeyDown and onTouchEvent hide
     * them again.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                // hide nav bar
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        |
// hide status bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN

                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                        | View.SYSTEM_UI_FLAG_IMMERSIVE

        );
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.e("==onCreate", "onCreate") ;
        hideSystemUi();
        setContentView(R.layout.activity_fullscreen);

        // Saved before being overwritten; -1 when a setting can't be read.
        savedTimeout = Settings.System.getInt(getContentResolver(), "screen_off_timeout", -1);
        savedBrightness = Settings.System.getInt(getContentResolver(), "screen_brightness", -1);
        // Writing Settings.System needs the WRITE_SETTINGS grant; a refused write is caught and
        // printed.
        try {
            Settings.System.putInt(getContentResolver(), "screen_off_timeout", 0);
            Settings.System.putInt(getContentResolver(), "screen_brightness", 0);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }
/**
 * Restored by onPause, onStop and onDestroy, so the same values may be written more than once.
 */
int savedTimeout ;
    int savedBrightness ;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            Settings.System.putInt(getContentResolver(), "screen_off_timeout", savedTimeout);
            Settings.System.putInt(getContentResolver(), "screen_brightness", savedBrightness);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key is consumed by returning true, back included; only volume up finishes.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            finish();
        }
        hideSystemUi();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Settings.System.putInt(getContentResolver(), "screen_off_timeout", savedTimeout);
            Settings.System.putInt(getContentResolver(), "screen_brightness", savedBrightness);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finish() ;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isLockAnotherWay = MainActivity.getBooleanPref(this, "FORCELOCK_SCREEN_BUTT", "FORCELOCK_SCREEN_BUTT", false);
        if (isLockAnotherWay) {      //now lock screen now

            DevicePolicyManager mgr = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = new ComponentName(this, AdminReceiver.class);
            // Locks only when AdminReceiver is an active device admin; otherwise the activity
            // stays open.
            if (mgr.isAdminActive(compName)) {
                mgr.lockNow();
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.e("==onStart", "onStart") ;
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            Settings.System.putInt(getContentResolver(), "screen_off_timeout", savedTimeout);
            Settings.System.putInt(getContentResolver(), "screen_brightness", savedBrightness);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finish() ;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideSystemUi();
        // Returns false after re-hiding the bars, leaving the touch unhandled.
        return false;
    }



}
