/*
 * Device type for a car charger: it reports its fixed type name and ProductType.CarCharger, and
 * leaves everything else to AbstractDevice.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class CarCharger extends AbstractDevice {

    public CarCharger(ProductDevice productDevice) {
        super(productDevice);
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.CarCharger;
    }

    private static String typeName() {
        return "CarCharger";
    }
}
