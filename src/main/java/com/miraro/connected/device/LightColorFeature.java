/*
 * Mirrors a color lightbulb's on state and its hue, saturation and brightness. refreshState picks
 * the lightbulb service that has a hue characteristic, stores the four iids and current values,
 * and registers a notification callback for each; those callbacks update the cache and raise
 * SWITCH_SERVICE_CHANGED. getHsv and getColor turn the cached integers into Android's float HSV
 * form. setHsv and setOn convert back, write only what changed through the device and then update
 * the cache.
 */
package com.miraro.connected.device;

import android.graphics.Color;

import app.analytics.AnalyticsLogger;
import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.GoIPService;
import com.cyritro.gattoip.GoIPUuids;

import java.util.Collection;

public class LightColorFeature extends DeviceFeature {

    private long onIid;
    private long hueIid;
    private long saturationIid;
    private long brightnessIid;

    private boolean on;
    /**
     * Holds hue in degrees at index 0, and saturation and brightness as 0..100 percentages at
     * indexes 1 and 2.
     */
    private long[] hsvValues = new long[3];

    public LightColorFeature(ProductDevice device) {
        super(device);
    }

    private long[] toScaledLongs(float[] vals)
    {
        long[] result = new long[3];

        // Converts float HSV to the stored integers, for example {200.4f, 0.5f, 0.756f} becomes
        // {200, 50, 76}.
        result[0] = Math.round(vals[0]);
        result[1] = Math.round(vals[1] * 100);
        result[2] = Math.round(vals[2] * 100);

        return result;
    }

    private void onPowerChanged(Object value)
    {
        on = (boolean)value;
        notifyEvent(ProductEvent.SWITCH_SERVICE_CHANGED);
    }

    private void onHueChanged(Object value)
    {
        // Notification values are cast to long, so the device must deliver a Long for these iids.
        hsvValues[0] = (long) value;
        notifyEvent(ProductEvent.SWITCH_SERVICE_CHANGED);
    }

    private void onSaturationChanged(Object value)
    {
        hsvValues[1] = (long) value;
        notifyEvent(ProductEvent.SWITCH_SERVICE_CHANGED);
    }

    private void onBrightnessChanged(Object value)
    {
        hsvValues[2] = (long) value;
        notifyEvent(ProductEvent.SWITCH_SERVICE_CHANGED);
    }

    @Override
    protected void refreshState()
    {
        Collection<GoIPService> serviceCollection = device.getGoIPDevice().getServiceMultiple(device.getGoIPDevice().getAid(), GoIPUuids.LIGHTBULB_SERVICE);
        GoIPService serviceToRead = null;
        // The color bulb is the lightbulb service that has a hue characteristic.
        for (GoIPService service: serviceCollection)
        {
            if (service.getCharacteristic(GoIPUuids.HUE) != null)
            {
                serviceToRead = service;
                break;
            }
        }

        serviceToRead.getIid();

        GoIPCharacteristic onCharacteristic = serviceToRead.getCharacteristic(GoIPUuids.ON);
        onIid = onCharacteristic.getIid();
        on = onCharacteristic.getValue_boolean();

        GoIPCharacteristic hueCharacteristic = serviceToRead.getCharacteristic(GoIPUuids.HUE);
        hueIid = hueCharacteristic.getIid();
        hsvValues[0] = hueCharacteristic.getValue_long();

        GoIPCharacteristic satCharacteristic = serviceToRead.getCharacteristic(GoIPUuids.SATURATION);
        saturationIid = satCharacteristic.getIid();
        hsvValues[1] = satCharacteristic.getValue_long();

        GoIPCharacteristic brightnessCharacteristic = serviceToRead.getCharacteristic(GoIPUuids.BRIGHTNESS);
        brightnessIid = brightnessCharacteristic.getIid();
        hsvValues[2] = brightnessCharacteristic.getValue_long();

        device.registerNotifyCallback(device.getGoIPDevice().getAid(), onIid, value -> onPowerChanged(value));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), hueIid, value -> onHueChanged(value));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), saturationIid, value -> onSaturationChanged(value));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), brightnessIid, value -> onBrightnessChanged(value));
    }

    public int getColor()
    {
        // Color.HSVToColor expects hue in 0..360 and saturation and value in 0..1, which getHsv
        // supplies by dividing the percentages by 100.
        return Color.HSVToColor(getHsv());
    }

    public float[] getHsv()
    {
        float[] result = new float[3];
        result[0] = (float)hsvValues[0];
        // For example, a stored 50 becomes 0.5f.
        result[1] = (float)hsvValues[1] / 100f;
        result[2] = (float)hsvValues[2] / 100f;
        return result;
    }

    public boolean isOn()
    {
        return on;
    }

    public void setHsv(float[] vals)
    {
        final GoIPDevice goIPDevice = device.getGoIPDevice();
        // Without a device nothing is written and the cache is left unchanged.
        if (goIPDevice == null)
            return;

        long[] valueArgs = toScaledLongs(vals);
        // Only brightness is clamped to 1..100; hue and saturation are sent as rounded. For
        // example, a value of 0.004f rounds to 0 and is raised to 1.
        valueArgs[2] = Math.max(valueArgs[2], 1);
        valueArgs[2] = Math.min(valueArgs[2], 100);

        // When all three values match the cache, nothing is written and no event is posted.
        if (hsvValues[0] == valueArgs[0] && hsvValues[1] == valueArgs[1] && hsvValues[2] == valueArgs[2])
            return;

        // Each component is compared with the old cache and written only if it differs, so a pure
        // hue change sends a single write.
        if (hsvValues[0] != valueArgs[0])
            device.writeValue(this, goIPDevice.getAid(), hueIid, valueArgs[0]);
        if (hsvValues[1] != valueArgs[1])
            device.writeValue(this, goIPDevice.getAid(), saturationIid, valueArgs[1]);
        if (hsvValues[2] != valueArgs[2])
            device.writeValue(this, goIPDevice.getAid(), brightnessIid, valueArgs[2]);

        // This posts NIGHTLIGHT_COLOR_CHANGED rather than SWITCH_SERVICE_CHANGED, and the cached
        // array is replaced only after the event is posted.
        notifyEvent(ProductEvent.NIGHTLIGHT_COLOR_CHANGED);
        hsvValues = valueArgs;
    }

    public void setOn(boolean _on)
    {
        final GoIPDevice goIPDevice = device.getGoIPDevice();
        if (goIPDevice == null)
            return;

        // Setting the current state again skips the analytics log, the write and the event.
        if (on == _on)
        {
            return;
        }
        on = _on;
        // Each real on/off change is logged to analytics before it is written.
        AnalyticsLogger.logOnOff(on);
        device.writeValue(this, goIPDevice.getAid(), onIid, on);
        notifyEvent(ProductEvent.SWITCH_SERVICE_CHANGED);
    }

}
