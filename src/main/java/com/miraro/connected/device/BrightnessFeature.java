/*
 * Keeps a dimmable lightbulb's brightness on top of the inherited on/off control. refreshState
 * finds the lightbulb service and copies its service iid, On iid and On value into the inherited
 * fields, and its brightness iid and value into this class. It then registers a brightness
 * notification callback and subscribes to SWITCH_SERVICE_CHANGED. setBrightness and
 * setBrightnessForced clamp the requested value, mark the light on, write it through the device
 * and raise the same change event that incoming notifications raise.
 */
package com.miraro.connected.device;

import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.GoIPUuids;

import java.util.Collection;

public class BrightnessFeature extends OnOffControl {

    /**
     * Cached brightness as a long; writes from this class are clamped to 1..100, while values from
     * refreshState or notifications are stored as received.
     */
    private long brightness;
    private long brightnessIid;

    public BrightnessFeature(ProductDevice device) {
        super(device);
    }

    private void onBrightnessChanged(Object value)
    {
        brightness = (long)value;
        notifyEvent(ProductEvent.SWITCH_SERVICE_CHANGED);
    }

    @Override
    protected void refreshState()
    {
        Collection<GoIPService> serviceCollection = device.getGoIPDevice().getServiceMultiple(device.getGoIPDevice().getAid(), GoIPUuids.LIGHTBULB_SERVICE);
        GoIPService serviceToRead = null;
        // The plain dimmable bulb is the lightbulb service without a hue characteristic.
        for (GoIPService service: serviceCollection)
        {
            if (service.getCharacteristic(GoIPUuids.HUE) == null)
            {
                serviceToRead = service;
                break;
            }
        }
        
        // The inherited serviceIid, characteristicId and extraArg receive the service iid, the On
        // iid and the brightness iid.
        serviceIid = serviceToRead.getIid();

        GoIPCharacteristic onCharacteristic = serviceToRead.getCharacteristic(GoIPUuids.ON);
        characteristicId = onCharacteristic.getIid();
        on = onCharacteristic.getValue_boolean();

        GoIPCharacteristic brightnessCharacteristic = serviceToRead.getCharacteristic(GoIPUuids.BRIGHTNESS);
        brightnessIid = brightnessCharacteristic.getIid();
        brightness = brightnessCharacteristic.getValue_long();

        extraArg = brightnessIid;

        // Device notifications for the brightness iid come back through onBrightnessChanged, which
        // casts the value to long, so the callback must deliver a Long.
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), brightnessIid, value -> {
            onBrightnessChanged(value);
        });

        subscribe(ProductEvent.SWITCH_SERVICE_CHANGED);
    }

    public long getBrightness()
    {
        return brightness;
    }

    public void setBrightness(long value)
    {
        setBrightnessForced(value, false);
    }

    public void setBrightnessForced(long value, boolean repeatEvents)
    {
        // Clamps the value to 1..100, for example 0 becomes 1, 150 becomes 100 and 42 stays 42.
        final long boundedValue = Math.min(Math.max(value, 1), 100);
        // An unchanged value is dropped unless repeatEvents is true; setBrightness passes false,
        // so setting the same brightness twice sends nothing the second time.
        if (brightness == boundedValue && !repeatEvents) return;
        // The light is marked on locally because a brightness write is treated as turning it on;
        // the On iid in characteristicId is passed as the last argument of the write.
        on = true;
        brightness = boundedValue;
        device.writeValueFull(this, device.getGoIPDevice().getAid(), brightnessIid, brightness, ProductEvent.LIGHTBULB_SERVICE_BRIGHTNESS_WRITTEN, ProductEvent.LIGHTBULB_SERVICE_BRIGHTNESS_FAILED, characteristicId);
        // The change event is raised right after the write call, without waiting for the written
        // or failed event.
        notifyEvent(ProductEvent.SWITCH_SERVICE_CHANGED);
    }
}
