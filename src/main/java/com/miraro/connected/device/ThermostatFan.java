/*
 * Keeps a thermostat's fan mode in step with a GoIP characteristic that stores it as an integer.
 * refreshState reads the starting value and registers a callback for later changes, and setFanMode
 * writes a mode's ordinal back.
 */
package com.miraro.connected.device;

import app.colors.FanMode;
import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPService;

import java.util.UUID;

public class ThermostatFan extends DeviceFeature
{
    private final UUID      serviceUuid        = UUID.fromString("5e6d4201-a846-4fc3-99f4-096271961ef8");
    private final UUID      fanModeUuid        = UUID.fromString("5e6d4202-a846-4fc3-99f4-096271961ef8");

    private long            fanModeCharId;

    /**
     * Stays Auto until refreshState reads the device's value.
     */
    private FanMode         fanMode = FanMode.Auto;

    public ThermostatFan(ProductDevice parent)
    {
        super(parent);
    }

    /**
     * The raw integer indexes FanMode.values(), so FanMode's declaration order must match the
     * device's numbering. A number outside that range throws ArrayIndexOutOfBoundsException.
     */
    private void onFanModeChanged(Object boxedValue)
    {
        int rawFanMode = ((Number)boxedValue).intValue();
        fanMode = FanMode.values()[rawFanMode];

        // Update the UI.
        notifyEvent(ProductEvent.THERMO_FAN_MODE_CHANGED);
    }

    @Override
    protected void refreshState()
    {
        fanModeCharId = device.getGoIPDevice().getCharIid(serviceUuid, fanModeUuid);

        GoIPService service = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), serviceUuid);
        GoIPCharacteristic fanModeChar = service.getCharacteristic(fanModeCharId);
        int rawFanMode = fanModeChar.getValue_int();
        fanMode = FanMode.values()[rawFanMode];

        device.registerNotifyCallback(device.getGoIPDevice().getAid(), fanModeCharId, val -> onFanModeChanged(val));
    }

    public FanMode getFanMode()
    {
        return fanMode;
    }

    /**
     * Returns early when there is no GoIP device or the mode is unchanged. Otherwise it stores the
     * mode, sends it as its ordinal, and notifies the UI.
     */
    public void setFanMode(FanMode newValue)
    {
        if (device.getGoIPDevice() == null)
        {
            return;
        }

        if (fanMode == newValue) {
            return;
        }

        fanMode = newValue;

        device.writeValue(this, device.getGoIPDevice().getAid(), fanModeCharId, fanMode.ordinal());

        // Update the UI.
        notifyEvent(ProductEvent.THERMO_FAN_MODE_CHANGED);
    }
}
