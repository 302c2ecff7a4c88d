/*
 * Handles the result of pairing the first of two devices. On success the first device's record is
 * saved through linkIotAccessory, and the save's success callback starts SecondPairingListener. On
 * failure the chain stops after logging.
 */
package com.miraro.connected.voice;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;

import com.cyritro.gattoip.VoiceControlPairingListener;
import com.miraro.connected.utilities.Logger;

class FirstPairingListener implements VoiceControlPairingListener {

    final DualAccessoryPairCallback callback;
    final VoiceUser user;

    FirstPairingListener(DualAccessoryPairCallback callback, VoiceUser user) {
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void onError() {
        AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_IotPairingFailed, callback.device.getConnection());
        Logger.logWarning("Something went wrong when trying to perform AmazonAlexa pairing!");
    }

    @Override
    public void onPaired() {
        DualAccessoryPairCallback c = callback;
        // linkIotAccessory only logs a failed save, so the chain goes on only if the first
        // accessory's record was saved.
        c.manager.linkIotAccessory(c.device, c.deviceManager, new SecondPairingListener(this));
    }
}
