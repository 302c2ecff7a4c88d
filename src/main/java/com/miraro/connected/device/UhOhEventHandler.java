/*
 * Single listener that passes each UhOhEvent unchanged to DeviceManager.onUhOh. The private
 * constructor makes INSTANCE the only instance.
 */
package com.miraro.connected.device;

import com.cyritro.sweetblue.UhOhListener;

public final class UhOhEventHandler implements UhOhListener {

    public static final UhOhEventHandler INSTANCE = new UhOhEventHandler();

    private UhOhEventHandler() {
    }

    @Override
    public final void onEvent(UhOhEvent event) {
        DeviceManager.onUhOh(event);
    }
}
