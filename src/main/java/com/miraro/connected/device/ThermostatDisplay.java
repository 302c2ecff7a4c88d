/*
 * Mirrors a thermostat display's brightness and inactivity timeout from a GoIP service, writes
 * changes back, and sends a power-on command. refreshState resolves the characteristic ids, reads
 * both values, and registers a notify callback that keeps brightness current. The inactivity
 * timeout has no callback, so it changes only through refreshState or setInactivityTimeout.
 */
package com.miraro.connected.device;

import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPService;

import java.util.UUID;

public class ThermostatDisplay extends DeviceFeature
{
    private final UUID      serviceUuid        = UUID.fromString("431e0501-0b35-411f-b490-977a11589b51");
    private final UUID      brightnessUuid     = UUID.fromString("431e0502-0b35-411f-b490-977a11589b51");
    private final UUID      screenUuid         = UUID.fromString("431e0503-0b35-411f-b490-977a11589b51");
    private final UUID      powerUuid          = UUID.fromString("431e0504-0b35-411f-b490-977a11589b51");
    private final UUID      inactivityUuid     = UUID.fromString("431e0505-0b35-411f-b490-977a11589b51");
    private final UUID      idleUuid           = UUID.fromString("431e0506-0b35-411f-b490-977a11589b51");

    private long            brightnessCharId;
    private long            powerCharId;
    private long            inactivityCharId;

    private int             brightness;
    private int             inactivityTimeout;

    public ThermostatDisplay(ProductDevice parent)
    {
        super(parent);
    }

    /**
     * Called when the device notifies a new brightness. The boxed Number is truncated to int, then
     * the UI is told.
     */
    private void onBrightnessChanged(Object boxedValue)
    {
        brightness = ((Number)boxedValue).intValue();

        // Update the UI.
        notifyEvent(ProductEvent.THERMO_DISPLAY_BRIGHTNESS_CHANGED);
    }

    @Override
    protected void refreshState()
    {
        brightnessCharId    = device.getGoIPDevice().getCharIid(serviceUuid, brightnessUuid);
        device.getGoIPDevice().getCharIid(serviceUuid, screenUuid);
        powerCharId         = device.getGoIPDevice().getCharIid(serviceUuid, powerUuid);
        inactivityCharId    = device.getGoIPDevice().getCharIid(serviceUuid, inactivityUuid);
        device.getGoIPDevice().getCharIid(serviceUuid, idleUuid);

        GoIPService service = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), serviceUuid);

        brightness          = service.getCharacteristic(brightnessCharId).getValue_int();
        inactivityTimeout   = service.getCharacteristic(inactivityCharId).getValue_int();

        device.registerNotifyCallback(device.getGoIPDevice().getAid(), brightnessCharId, val -> onBrightnessChanged(val));
    }

    public int getBrightness()
    {
        return brightness;
    }

    public int getInactivityTimeout()
    {
        return inactivityTimeout;
    }

    /**
     * Returns early when there is no GoIP device or the value is unchanged. The field is updated
     * before the write is sent, so the UI shows the new brightness at once, whatever the write's
     * outcome.
     */
    public void setBrightness(int newValue)
    {
        if (device.getGoIPDevice() == null)
        {
            return;
        }

        if (brightness == newValue) {
            return;
        }

        brightness = newValue;

        device.writeValue(this, device.getGoIPDevice().getAid(), brightnessCharId, brightness);

        // Update the UI.
        notifyEvent(ProductEvent.THERMO_DISPLAY_BRIGHTNESS_CHANGED);
    }

    /**
     * Same flow as setBrightness, for the inactivity timeout and its own event.
     */
    public void setInactivityTimeout(int newValue)
    {
        if (device.getGoIPDevice() == null)
        {
            return;
        }

        if (inactivityTimeout == newValue) {
            return;
        }

        inactivityTimeout = newValue;

        device.writeValue(this, device.getGoIPDevice().getAid(), inactivityCharId, inactivityTimeout);

        // Update the UI.
        notifyEvent(ProductEvent.THERMO_DISPLAY_INACTIVITY_TIMEOUT_CHANGED);
    }

    /**
     * Writes true to the power characteristic; powerCharId holds 0 until refreshState runs.
     */
    public void turnOn()
    {
        if (device.getGoIPDevice() == null)
        {
            return;
        }

        device.writeValue(this, device.getGoIPDevice().getAid(), powerCharId, Boolean.TRUE);
    }
}
