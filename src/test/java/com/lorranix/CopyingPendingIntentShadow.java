/*
 * Overrides only PendingIntent.getService among the Robolectric shadows and hands the normal
 * shadow a fresh Intent built from the caller's.
 */
package com.lorranix;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Android keeps a copy of the Intent that a PendingIntent is made from; Robolectric keeps the
 * object itself. DimScreenService.setListeners reuses one Intent for every button, so the tests
 * take the copy as Android does.
 */
@Implements(PendingIntent.class)
public class CopyingPendingIntentShadow extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        // The copy takes the action, component and extras as they stand now, so a later setAction
        // on the caller's Intent leaves this PendingIntent as it was.
        return ShadowPendingIntent.getService(context, requestCode, new Intent(intent), flags);
    }
}
