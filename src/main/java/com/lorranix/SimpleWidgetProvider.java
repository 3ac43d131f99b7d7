/*
 * On each update, draws every given widget with the on or off icon taken from IS_SWITCHED. It also
 * wires the icon to send CLICK_SWITCHER to NotificationIntentService, which switches the dim and
 * so changes what the next update shows.
 */
package com.lorranix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Home-screen switch: shows whether the dim is on and switches it on a tap, as the notification's
 * switcher does. DimScreenService.updateWidget changes the icon on each switch.
 */
public class SimpleWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // A missing IS_SWITCHED counts as on, as in showForeground.
        boolean isOn = MainActivity.getIntPref(context, "IS_SWITCHED", "IS_SWITCHED", 1) == 1;
        remoteViews.setImageViewResource(R.id.imageViewSwitcher, isOn ? R.drawable.switch_on_1 : R.drawable.switch_off_11);
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("CLICK_SWITCHER");
        // Request code 2 keeps this PendingIntent apart from others made for the same service with
        // other codes. From API 31 (S) a mutability flag must be given, so FLAG_IMMUTABLE is used
        // there.
        PendingIntent pendingIntent = PendingIntent.getService(context, 2, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.imageViewSwitcher, pendingIntent);
        // One RemoteViews serves all the given widget ids.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}
