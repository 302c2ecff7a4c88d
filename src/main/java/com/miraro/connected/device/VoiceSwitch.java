/*
 * Device type for a voice switch: it reports the type name "VoiceSwitch" and
 * ProductType.VoiceSwitch, and can be built only from a ProductDevice.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class VoiceSwitch extends AbstractDevice {

    public VoiceSwitch(ProductDevice productDevice) {
        super(productDevice);
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.VoiceSwitch;
    }

    private static String typeName() {
        return "VoiceSwitch";
    }
}
