/*
 * Forwards every GoIP device state event to the owning DeviceManager's onDeviceStateChanged and
 * holds no state besides that owner.
 */
package com.miraro.connected.device;

import com.cyritro.gattoip.DeviceStateListener;

public final class DeviceEventRelay implements DeviceStateListener {

    public final DeviceManager owner;
    
    public DeviceEventRelay(DeviceManager owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void onEvent(StateEvent event) {
        owner.onDeviceStateChanged(event);
    }
}
