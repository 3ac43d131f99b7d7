/*
 * Relays device-admin enable and disable callbacks, after the superclass handling, as in-process
 * LocalBroadcastManager broadcasts "device_admin_action_enabled" or
 * "device_admin_action_disabled", so receivers registered locally in the same app can react.
 */
package com.lorranix;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("device_admin_action_disabled"));
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("device_admin_action_enabled"));
    }

}
