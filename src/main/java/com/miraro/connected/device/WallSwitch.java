/*
 * Device type for a wall switch: it reports the type name "WallSwitch" and ProductType.WallSwitch,
 * can be built from a pairing id or a ProductDevice, and adds nothing else.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class WallSwitch extends AbstractDevice {

    public WallSwitch(String pairingId) {
        super(pairingId);
    }

    public WallSwitch(ProductDevice productDevice) {
        super(productDevice);
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.WallSwitch;
    }

    public static String typeName() {
        return "WallSwitch";
    }
}
