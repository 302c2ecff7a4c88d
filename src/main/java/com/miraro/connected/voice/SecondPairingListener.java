/*
 * Continues the two-device chain after the first device's record is saved. It pairs the second
 * device with the user id and key kept by FirstPairingListener, then hands off to
 * ThirdPairingListener.
 */
package com.miraro.connected.voice;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;

import com.cyritro.gattoip.P_GoIPUtils;
import com.cyritro.gattoip.VoiceControlPairingListener;
import com.miraro.connected.utilities.Logger;

class SecondPairingListener implements VoiceControlPairingListener {

    final FirstPairingListener first;

    SecondPairingListener(FirstPairingListener first) {
        this.first = first;
    }

    @Override
    public void onError() {
        // Errors in this step are logged against the first device's connection.
        AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_IotPairingFailed, first.callback.device.getConnection());
        Logger.logWarning("Something went wrong when trying to perform AmazonAlexa pairing!");
    }

    @Override
    public void onPaired() {
        FirstPairingListener f = first;
        f.callback.secondDevice.startVoiceControlPairing(f.user.getCId(), P_GoIPUtils.fromHexString(f.user.getLtpk()), new ThirdPairingListener(this));
    }
}
