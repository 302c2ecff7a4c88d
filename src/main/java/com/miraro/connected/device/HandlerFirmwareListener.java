/*
 * Relays commit-phase firmware callbacks to the handler and listener held by a
 * FirmwareUpdateListener, so the caller sees upload and commit on one thread through one listener.
 * On finish it sends 100% for the last step seen, then marks itself finished so any later progress
 * is dropped.
 */
package com.miraro.connected.device;

import com.cyritro.gattoip.FirmwareListener;
import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.util.OtaStep;

class HandlerFirmwareListener implements FirmwareListener {

    final FirmwareUpdateListener outer;
    private boolean finished;
    private OtaStep lastStep;

    HandlerFirmwareListener(FirmwareUpdateListener fwupListener) {
        this.outer = fwupListener;
        finished = false;
        lastStep = null;
    }

    @Override
    public void onError(GoIPPacket.Error e) {
        outer.handler.post(() -> {
            outer.listener.onError(e);
        });
    }

    @Override
    public void onFinished() {
        onProgress(lastStep, 100);
        finished = true;
        outer.handler.post(() -> {
            outer.listener.onFinished();
        });
    }

    @Override
    public void onProgress(OtaStep step, int progress) {
        lastStep = step;
        if (finished) {
            return;
        }
        outer.handler.post(() -> {
            outer.listener.onProgress(step, progress);
        });
    }

}
