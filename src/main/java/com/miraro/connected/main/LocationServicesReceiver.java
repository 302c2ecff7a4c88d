/*
 * Reacts to each broadcast by posting LOCATION_SERVICES_CHANGED on the EventBus. If location
 * services are on and the device runs Marshmallow or later, it first shows a toast and posts
 * LOCATION_SERVICES_TURNED_ON.
 */
package com.miraro.connected.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.events.AppEvent;
import app.eventbus.EventBus;

import com.miraro.connected.R;
import com.miraro.connected.utilities.ToastUtils;

public class LocationServicesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the main activity's context rather than the receiver's, and drops broadcasts that
        // arrive while there is none.
        Activity activity = (Activity) ActivityMain.getContext();

        if (activity == null) {
            return;
        }

        // The state is read here rather than from the intent, so any broadcast that arrives while
        // services are on shows the toast again.
        if (PermissionHelper.getInstance().isMarshmallowOrLater() && PermissionHelper.getInstance().isLocationServiceEnabled()){
            //Location services were enabled, let the user know
            ToastUtils.showToastResource(R.string.location_services_turned_on, Toast.LENGTH_LONG);
            EventBus.getInstance().postKey(AppEvent.LOCATION_SERVICES_TURNED_ON);
        }

        EventBus.getInstance().postKey(AppEvent.LOCATION_SERVICES_CHANGED);
    }
}
