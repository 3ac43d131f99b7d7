/*
 * Accessibility service that acts only on connection: it publishes itself in the static instance
 * DimScreenService.getOverlayType checks, and hands DimScreenService its window manager.
 */
package com.lorranix;

import android.accessibilityservice.AccessibilityService;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public class GlobalActionBarService extends AccessibilityService {

    /**
     * Callback for AccessibilityEvents.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    /**
     * Callback for service interruption
     */
    @Override
    public void onInterrupt() {
    }

    public static GlobalActionBarService instance = null;

    @Override
    protected void onServiceConnected() {
        instance = this;
        // Accessibility overlay windows need this service's window manager.
        DimScreenService.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

}
