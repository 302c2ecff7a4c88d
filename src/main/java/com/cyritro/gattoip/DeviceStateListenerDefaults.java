/*
 * Forwards a generic Event to the listener's StateEvent overload by casting it, so any other event
 * type throws ClassCastException.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.util.Event;

public final class DeviceStateListenerDefaults {
    public static void $default$onEvent(DeviceStateListener listener, Event event) {
        listener.onEvent((DeviceStateListener.StateEvent) event);
    }
}
