/*
 * Relays upload-phase firmware callbacks from the device to a caller's FirmwareListener by posting
 * each one to the given Handler, then decides what happens when the upload ends. If
 * ProductDevice.needsRepush says no commit is needed, the upload is aborted, the device rebooted
 * and the caller told it finished. Otherwise commitFirmware runs with a HandlerFirmwareListener
 * that reuses this object's handler and listener. Thermostats commit external firmware with
 * EXTERNAL_AND_APPLY.
 */
package com.miraro.connected.device;

import android.os.Handler;

import app.colors.ProductType;

import com.cyritro.gattoip.FirmwareListener;
import com.cyritro.gattoip.FirmwareType;
import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.util.Interval;
import com.cyritro.gattoip.util.OtaStep;

class FirmwareUpdateListener implements FirmwareListener {

    final ProductDevice device;
    final Handler handler;
    final FirmwareListener listener;
    final boolean external;
    private boolean finished;
    private OtaStep lastStep;

    FirmwareUpdateListener(ProductDevice productDevice, Handler handler, FirmwareListener listener, boolean doingExternal) {
        this.device = productDevice;
        this.handler = handler;
        this.listener = listener;
        this.external = doingExternal;
        finished = false;
        lastStep = null;
    }

    @Override
    public void onError(GoIPPacket.Error e) {
        handler.post(() -> {
            listener.onError(e);
        });
    }

    @Override
    public void onFinished() {

        FirmwareType commitType = external ? FirmwareType.EXTERNAL : FirmwareType.INTERNAL;

        if (external && device.productType == ProductType.Thermostat) {
            commitType = FirmwareType.EXTERNAL_AND_APPLY;
        }

        // Sends 100% for the last step seen before finished is set, because onProgress drops every
        // report once finished is true.
        onProgress(lastStep, 100);
        finished = true;

        boolean firmwareVersionSet = !device.needsRepush(external);

        if (firmwareVersionSet) {
            device.goIpDevice.abortFirmware();
            device.goIpDevice.reboot();
            handler.post(listener::onFinished);
        } else {
            device.goIpDevice.commitFirmware(new HandlerFirmwareListener(this), commitType, Interval.secs(65.0));
        }
    }

    @Override
    public void onProgress(OtaStep step, int progress) {
        lastStep = step;
        if (finished) {
            return;
        }
        handler.post(() -> {
            listener.onProgress(step, progress);
        });
    }

}
