/*
 * Lower socket of an outlet, reported as ProductType.Outlet. When built from a ProductDevice, it
 * prefixes its address with ":bottom:" so its id differs from the bare address, and
 * getDeviceAddress strips the prefix back off. It lists Switch as its supported schedule mode but
 * reports Switch2 as its mode type.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

import com.miraro.connected.utilities.Logger;

public class OutletBottom extends AbstractDevice {

    public OutletBottom(String pairingId) {
        super(pairingId);
        apexState = 2;
    }

    public OutletBottom(ProductDevice productDevice) {
        super(productDevice);
        changePairingId();
        apexState = 2;
    }

    /**
     * For example, address X becomes ":bottom:X". The pairing-id constructor keeps its given id
     * unchanged.
     */
    private void changePairingId() {
        String prefix = ":bottom:";
        String id = prefix + getAddress();
        Logger.log("Changing pairing Id from " + getAddress() + " to " + id);
        setAddress(id);
    }

    @Override
    public ScheduleManager.ScheduleAttribute[] getSupportedModes() {
        return new ScheduleManager.ScheduleAttribute[] {
                ScheduleManager.ScheduleAttribute.Switch
        };
    }

    @Override
    public ScheduleManager.ScheduleAttribute getModeType() {
        return ScheduleManager.ScheduleAttribute.Switch2;
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.Outlet;
    }

    /**
     * For example, ":bottom:X" returns X, and an address without the prefix comes back unchanged.
     */
    @Override
    public String getDeviceAddress() {
        String address = getAddress();
        return address.replaceFirst(":bottom:", "");
    }

    @Override
    public int getSecondaryLimit() {
        return 1;
    }

    public static String typeName() {
        return "OutletBottom";
    }
}
