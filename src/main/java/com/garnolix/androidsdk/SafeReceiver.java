package com.garnolix.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnolix.androidsdk.helpers.Logger;

/**
 * BroadcastReceiver whose exceptions are logged instead of crashing the app.
 */
public abstract class SafeReceiver extends BroadcastReceiver {

    public abstract void handleReceive(Context context, Intent intent);

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            handleReceive(context, intent);
        } catch (Exception e) {
            Logger.warn("SafeReceiver", "uncaught exception", e);
        }
    }
}
