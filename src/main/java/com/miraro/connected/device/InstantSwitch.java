/*
 * Device type for an instant switch: it reports the type name "InstantSwitch" and
 * ProductType.InstantSwitch, can be built from a pairing id or a ProductDevice, and adds nothing
 * else.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class InstantSwitch extends AbstractDevice {

    public InstantSwitch(String pairingId) {
        super(pairingId);
    }

    public InstantSwitch(ProductDevice productDevice) {
        super(productDevice);
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.InstantSwitch;
    }

    public static String typeName() {
        return "InstantSwitch";
    }
}
