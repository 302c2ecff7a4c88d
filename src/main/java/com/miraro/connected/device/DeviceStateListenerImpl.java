/*
 * Passes every manager state event to the static DeviceManager.onBleManagerStateEvent; the private
 * constructor keeps INSTANCE as the only instance.
 */
package com.miraro.connected.device;

import com.cyritro.sweetblue.ManagerStateListener;

public final class DeviceStateListenerImpl implements ManagerStateListener {

    public static final DeviceStateListenerImpl INSTANCE = new DeviceStateListenerImpl();

    private DeviceStateListenerImpl(){}

    @Override
    final public void onEvent(StateEvent event) {
        DeviceManager.onBleManagerStateEvent(event);
    }
}
