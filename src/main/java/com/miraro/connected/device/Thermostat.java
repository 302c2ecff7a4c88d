/*
 * Device type for a thermostat: it reports the type name "Thermostat" and ProductType.Thermostat,
 * can be built from a pairing id or a ProductDevice, and adds nothing else.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class Thermostat extends AbstractDevice {

    public Thermostat(String pairingId) {
        super(pairingId);
    }

    public Thermostat(ProductDevice productDevice) {
        super(productDevice);
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.Thermostat;
    }

    public static String typeName() {
        return "Thermostat";
    }
}
