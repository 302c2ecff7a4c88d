package com.miraro.connected.device;

import app.colors.ProductType;

import com.cyritro.gattoip.GoIPDevice;

/**
 * A product with the placeholder GoIP device attached: the writes its features send are kept
 * instead of being sent.
 */
class RecordingProductDevice extends ProductDevice {

    Object lastWrite;
    private final boolean msgPackSchedules;

    RecordingProductDevice(String pairingId, ProductType type, boolean msgPackSchedules) {
        super(pairingId, type, pairingId + "-key");
        this.msgPackSchedules = msgPackSchedules;
    }

    @Override
    public GoIPDevice getGoIPDevice() {
        return GoIPDevice.NULL;
    }

    @Override
    public boolean hasDevice() {
        return true;
    }

    @Override
    public boolean hasFeature(FirmwareFeature feature) {
        return feature == FirmwareFeature.MessagePackSchedule && msgPackSchedules;
    }

    @Override
    void writeValueWithEnums(DeviceFeature owner, long iid, long aid, Object obj, Enum requested, Enum complete) {
        lastWrite = obj;
    }

    @Override
    void writeValueWithLong(DeviceFeature owner, long iid, long aid, Object obj, Long extra) {
        lastWrite = obj;
    }
}
