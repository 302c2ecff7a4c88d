/*
 * Receives the result of saving a single paired device's record. A failure is logged under the
 * link-failed code against the device reached through the pairing listener, and success requests a
 * home graph sync.
 */
package com.miraro.connected.voice;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;

import com.miraro.connected.utilities.Logger;

class SaveAccessoryCallback implements VoiceAccessoryManager.ResultCallback {

    final PairingListener listener;

    SaveAccessoryCallback(PairingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String error) {
        AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_LinkFailed, listener.callback.device.getConnection());
        Logger.logWarning("Something went wrong when trying to push AmazonAlexa accessory to AWS! Error: " + error);
    }

    @Override
    public void onSuccess() {
        listener.callback.manager.requestHomeGraphSync();
    }
}
