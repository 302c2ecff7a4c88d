/*
 * Starts voice-control pairing for two devices, one after the other, once the voice user is known.
 * withUser hands the user to onUserLoaded, which pairs the first device. FirstPairingListener,
 * SecondPairingListener and ThirdPairingListener then carry the chain through both devices,
 * reading the fields kept here.
 */
package com.miraro.connected.voice;

import app.analytics.AnalyticsLogger;
import app.colors.ErrorCode;

import com.cyritro.gattoip.P_GoIPUtils;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.device.AbstractDevice;
import com.miraro.connected.utilities.Logger;

class DualAccessoryPairCallback implements VoiceAccessoryManager.UserCallback {

    final VoiceAccessoryManager manager;
    final AbstractDevice device;
    final DeviceManager deviceManager;
    final AbstractDevice secondDevice;

    DualAccessoryPairCallback(VoiceAccessoryManager manager, AbstractDevice device, DeviceManager deviceManager, AbstractDevice secondDevice) {
        this.manager = manager;
        this.device = device;
        this.deviceManager = deviceManager;
        this.secondDevice = secondDevice;
    }

    @Override
    public void onUserLoaded(VoiceUser user) {
        // The user's key arrives as hex and is turned into bytes for the pairing call. The user is
        // passed on so that the second device is later paired with the same id and key.
        device.startVoiceControlPairing(user.getCId(), P_GoIPUtils.fromHexString(user.getLtpk()), new FirstPairingListener(this, user));
    }

    @Override
    public void onError(String msg) {
        AnalyticsLogger.logDeviceTypeFailure(ErrorCode.Alexa_FailedToGetUser, device.getConnection());
        Logger.logWarning("Something went wrong went getting the AmazonAlexa user! Error: " + msg);
    }
}
