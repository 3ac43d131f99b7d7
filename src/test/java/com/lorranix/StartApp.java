/*
 * Walks the app's content view and the applied notification layout depth-first. It prints each
 * switch with its state, each text, each seek bar's progress and each spinner's selection, with
 * the overlay state between them.
 */
package com.lorranix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command, not run with the tests: Robolectric is the phone. It opens the app
 * through the manifest's launcher intent with the overlay permission granted, runs the services
 * that the app starts and prints what shows.
 */
public class StartApp extends DimmerTestCase {

    @Test
    public void start() {
        MainActivity activity = launch().get();
        System.out.println("== app screen");
        print(activity.findViewById(android.R.id.content));
        // The unsigned shift leaves only the colour's alpha byte, 0 to 255: 0xB4000000 >>> 24
        // gives 180, where >> would give -76.
        System.out.println("== overlay added: " + isDimmed() + ", level " + (drawnColor() >>> 24));
        System.out.println("== notification 345546 posted: " + (notification() != null) + ", its buttons:");
        print(notification().contentView.apply(app, new FrameLayout(app)));
    }

    private static void print(View view) {
        // CompoundButton is a TextView, so it must be tested first or its state would never print.
        if (view instanceof CompoundButton) {
            System.out.println(((CompoundButton) view).getText() + ": " + (((CompoundButton) view).isChecked() ? "on" : "off"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof SeekBar) {
            System.out.println("  " + ((SeekBar) view).getProgress());
        } else if (view instanceof Spinner) {
            System.out.println("  " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
