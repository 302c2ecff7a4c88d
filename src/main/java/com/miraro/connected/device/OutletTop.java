/*
 * Upper socket of an outlet, reported as ProductType.Outlet. Unlike OutletBottom, it keeps its
 * address unprefixed and lists Switch2 as its supported schedule mode. Both sockets share a
 * secondary limit of 1.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class OutletTop extends AbstractDevice {

    public OutletTop(String pairingId) {
        super(pairingId);
        apexState = 1;
    }

    public OutletTop(ProductDevice productDevice) {
        super(productDevice);
        apexState = 1;
    }

    @Override
    public ScheduleManager.ScheduleAttribute[] getSupportedModes() {
        return new ScheduleManager.ScheduleAttribute[] {
                ScheduleManager.ScheduleAttribute.Switch2
        };
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.Outlet;
    }

    @Override
    public int getSecondaryLimit() {
        return 1;
    }

    public static String typeName() {
        return "OutletTop";
    }
}
