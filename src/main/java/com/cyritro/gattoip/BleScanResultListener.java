package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GoIPPacket;

/**
 * BLE scanning information & error callback
 */
public interface BleScanResultListener {
    /**
     * Error while scanning
     *
     * @param error The error
     */
    void onError(GoIPPacket.Error error);

    /**
     * New device found
     *
     * @param deviceInfo The device found
     */
    void onDeviceFound(BleDeviceInfo deviceInfo);

    /**
     * Device updated with new information
     *
     * @param deviceInfo The updated device
     */
    void onDeviceUpdated(BleDeviceInfo deviceInfo);
}
