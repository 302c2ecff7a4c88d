/*
 * Light side of a fan switch, sharing ProductType.FanSwitch with SmartFan. Its primary control is
 * the light control, and isApex is always false. When built from a ProductDevice, its address
 * gains a ":light:" prefix that getDeviceAddress strips back off.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

import com.miraro.connected.utilities.Logger;

public class SmartFanLight extends AbstractDevice {

    public SmartFanLight(String pairingId) {
        super(pairingId);
    }

    public SmartFanLight(ProductDevice productDevice) {
        super(productDevice);
        changePairingId();
    }

    /**
     * For example, address X becomes ":light:X", which keeps it apart from the unprefixed address.
     * The pairing-id constructor keeps its given id unchanged.
     */
    private void changePairingId() {
        String prefix = ":light:";
        String id = prefix + getAddress();
        Logger.log("Changing pairing Id from " + getAddress() + " to " + id);
        setAddress(id);
    }

    @Override
    public boolean isApex() {
        return false;
    }

    @Override
    public ScheduleManager.ScheduleAttribute[] getSupportedModes() {
        return new ScheduleManager.ScheduleAttribute[] {
                ScheduleManager.ScheduleAttribute.Switch,
                ScheduleManager.ScheduleAttribute.Brightness
        };
    }

    @Override
    public OnOffControl getPrimaryControl() {
        return getLightControl();
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.FanSwitch;
    }

    @Override
    public String getDeviceAddress() {
        String address = getAddress();
        return address.replaceFirst(":light:", "");
    }

    public static String typeName() {
        return "SmartFanLight";
    }
}
