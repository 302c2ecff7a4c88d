/*
 * Fan side of a fan switch, reported as ProductType.FanSwitch. Its primary control is the fan
 * control, so DeviceGroup state checks and toggles act on the fan. isApex always returns true, so
 * countDimmable and getDimmableDevices include it. Its schedules cover fan power and fan speed.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class SmartFan extends AbstractDevice {

    public SmartFan(String pairingId) {
        super(pairingId);
        apexState = 1;
    }

    public SmartFan(ProductDevice productDevice) {
        super(productDevice);
        apexState = 1;
    }

    @Override
    public ScheduleManager.ScheduleAttribute[] getSupportedModes() {
        return new ScheduleManager.ScheduleAttribute[] {
                ScheduleManager.ScheduleAttribute.Fan,
                ScheduleManager.ScheduleAttribute.FanSpeed
        };
    }

    @Override
    public OnOffControl getPrimaryControl() {
        return getFanControl();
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
    public boolean isApex() {
        return true;
    }

    public static String typeName() {
        return "Fan";
    }
}
