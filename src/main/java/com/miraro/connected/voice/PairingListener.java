/*
 * Handles the outcome of pairing a single device for voice control. On success it reads the
 * device's stored credential pair, builds the cloud record with toVoiceAccessory and saves it, and
 * SaveAccessoryCallback receives the result. On failure it only logs.
 */
package com.miraro.connected.voice;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;
import app.conduit.CcidListener;
import app.conduit.IotService;

import com.cyritro.gattoip.VoiceControlPairingListener;
import com.miraro.connected.utilities.Logger;

class PairingListener implements VoiceControlPairingListener {

    final SingleAccessoryPairCallback callback;

    PairingListener(SingleAccessoryPairCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError() {
        AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_IotPairingFailed, callback.device.getConnection());
        Logger.logWarning("Something went wrong when trying to perform AmazonAlexa pairing!");
    }

    @Override
    public void onPaired() {
        IotService iot = callback.deviceManager.getGoIpManager().getIotManager();
        CcidListener.PairSlot pair = iot.loadCredentials(callback.device.getDeviceAddress());
        // A missing or empty credential pair leaves nothing to build a record from. The flow ends
        // here under the same failure code as a pairing error.
        if (pair != null && !pair.isEmpty()) {
            DeviceRecord record = callback.manager.toVoiceAccessory(callback.device, pair);
            // Saved with publish set, so putAccessory requests a home graph sync itself, besides
            // the one that SaveAccessoryCallback.onSuccess makes.
            callback.manager.saveAccessoryAsync(record, true, new SaveAccessoryCallback(this));
        } else {
            AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_IotPairingFailed, callback.device.getConnection());
            Logger.logWarning("Failed to get AmazonAlexa CCID pair!");
        }
    }
}
