/*
 * Starts voice-control pairing for one device once the voice user is known. withUser calls
 * onUserLoaded, which pairs the device with the user's id and key, and PairingListener then saves
 * the resulting record. A failure to load the user is logged and ends the flow.
 */
package com.miraro.connected.voice;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;

import com.cyritro.gattoip.P_GoIPUtils;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.utilities.Logger;

class SingleAccessoryPairCallback implements VoiceAccessoryManager.UserCallback {

    final VoiceAccessoryManager manager;
    final AbstractDevice device;
    final DeviceManager deviceManager;

    SingleAccessoryPairCallback(VoiceAccessoryManager manager, AbstractDevice device, DeviceManager deviceManager) {
        this.manager = manager;
        this.device = device;
        this.deviceManager = deviceManager;
    }

    @Override
    public void onUserLoaded(VoiceUser user) {
        // The user's key comes as hex and is converted to bytes for the pairing call.
        device.startVoiceControlPairing(user.getCId(), P_GoIPUtils.fromHexString(user.getLtpk()), new PairingListener(this));
    }

    @Override
    public void onError(String msg) {
        AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_FailedToGetUser, device.getConnection());
        Logger.logWarning("Something went wrong went getting the AmazonAlexa user! Error: " + msg);

    }
}
