/*
 * Device type for a dimmer: it reports the type name "Dimmer" and ProductType.Dimmer, can be built
 * from a pairing id or a ProductDevice, and adds nothing else.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class Dimmer extends AbstractDevice {

    public Dimmer(String pairingId) {
        super(pairingId);
    }

    public Dimmer(ProductDevice productDevice) {
        super(productDevice);
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.Dimmer;
    }

    public static String typeName() {
        return "Dimmer";
    }
}
