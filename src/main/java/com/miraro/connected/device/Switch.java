/*
 * Device type for a switch: it reports the type name "Switch" and ProductType.Switch, can be built
 * from a pairing id or a ProductDevice, and adds nothing else.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class Switch extends AbstractDevice {

    public Switch(String pairingId) {
        super(pairingId);
    }

    public Switch(ProductDevice productDevice) {
        super(productDevice);
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.Switch;
    }

    public static String typeName() {
        return "Switch";
    }
}
