/*
 * Device type for an outdoor switch: it reports the type name "OutdoorSwitch" and
 * ProductType.OutdoorSwitch, can be built from a pairing id or a ProductDevice, and adds nothing
 * else.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class OutdoorSwitch extends AbstractDevice {

    public OutdoorSwitch(String pairingId) {
        super(pairingId);
    }

    public OutdoorSwitch(ProductDevice productDevice) {
        super(productDevice);
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.OutdoorSwitch;
    }

    public static String typeName() {
        return "OutdoorSwitch";
    }
}
