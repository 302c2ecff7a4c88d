/*
 * Finishes the two-device chain. When the second device pairs, its record is saved through
 * linkIotAccessory with no listener, so nothing follows whether or not that save succeeds.
 */
package com.miraro.connected.voice;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;

import com.cyritro.gattoip.VoiceControlPairingListener;
import com.miraro.connected.utilities.Logger;

class ThirdPairingListener implements VoiceControlPairingListener {

    final SecondPairingListener second;

    ThirdPairingListener(SecondPairingListener second) {
        this.second = second;
    }

    /**
     * Logged against the second device's connection, since that is the device being paired in this
     * step.
     */
    @Override
    public void onError() {
        AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_IotPairingFailed, second.first.callback.secondDevice.getConnection());
        Logger.logWarning("Something went wrong when trying to perform AmazonAlexa pairing!");
    }

    @Override
    public void onPaired() {
        // The manager, the second device and the device manager are reached back through the
        // listener chain to DualAccessoryPairCallback.
        DualAccessoryPairCallback c = second.first.callback;
        c.manager.linkIotAccessory(c.secondDevice, c.deviceManager, null);
    }
}
