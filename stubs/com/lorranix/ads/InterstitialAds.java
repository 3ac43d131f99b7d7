package com.lorranix.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad network that shows an interstitial after a turn-off. No network is
 * reached and nothing is shown: it only keeps whether it is initialised and whether an ad is
 * loaded, and a shown ad is used up.
 */
public class InterstitialAds {
    private static boolean initialized;
    private static boolean loaded;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(Context context) {
        if (initialized) {
            loaded = true;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void show(Context context) {
        Log.e("==ads", "interstitial shown");
        loaded = false;
    }
}
