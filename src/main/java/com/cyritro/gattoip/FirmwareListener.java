package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.util.OtaStep;

/**
 * Callbacks for a firmware update: progress for each OtaStep, completion, or a GoIPPacket.Error.
 */
public interface FirmwareListener
{
    /**
     * The current progress while updating the firmware
     * @param otaStep   The current step being done
     * @param progress  The current percentage of completion
     */
    void onProgress(OtaStep otaStep, int progress);

    /**
     * Firmware updating has finished.
     */
    void onFinished();

    /**
     * An error occurred while updating the device
     * @param error The error
     */
    void onError(GoIPPacket.Error error);
}
