/*
 * Reads and writes a thermostat tuning service made of four characteristics: offset, span,
 * deadband and recovery rate. refreshState resolves each characteristic's instance id from its
 * UUID, loads the current values, and registers notify callbacks that update the cached field and
 * raise the matching event. The setters write a new value to the device and raise the same event,
 * skipping unchanged values. ThermostatController reads getDeadband to size its displayed min and
 * max temperatures, and TuningLimit supplies the bounds for a tuning value in a chosen temperature
 * unit.
 */
package com.miraro.connected.device;

import app.units.TemperatureUnit;
import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPCharacteristic;
import com.cyritro.gattoip.GoIPService;

import java.util.UUID;

/**
 * Fine tuning parameters for the thermostat
 */
public class ThermostatTuningController extends DeviceFeature
{
    /**
     * Custom 128-bit UUIDs for the tuning service and its four characteristics; getCharIid and
     * getService look them up on the device by these exact values.
     */
    private final UUID serviceUuid = UUID.fromString("8442c201-4c27-4fda-9f4c-4d2368f6785b");
    private final UUID offsetUuid = UUID.fromString("8442c202-4c27-4fda-9f4c-4d2368f6785b");
    private final UUID spanUuid = UUID.fromString("8442c203-4c27-4fda-9f4c-4d2368f6785b");
    private final UUID deadbandUuid = UUID.fromString("8442c204-4c27-4fda-9f4c-4d2368f6785b");
    private final UUID recoveryUuid = UUID.fromString("8442c205-4c27-4fda-9f4c-4d2368f6785b");
    /**
     * Instance ids resolved in refreshState; writes and notify callbacks address characteristics
     * by these, and they stay 0 until refreshState has run.
     */
    private long offsetIid;
    private long spanIid;
    private long deadbandIid;
    private long recoveryIid;

    private float offset;
    private float span;
    private float deadband;
    private int recoveryRate;


    public ThermostatTuningController(ProductDevice device)
    {
        super(device);
    }

    @Override
    protected void refreshState()
    {
        // Ids are resolved first because the value reads below look characteristics up by id
        // rather than by UUID.
        offsetIid = device.getGoIPDevice().getCharIid( serviceUuid, offsetUuid);
        spanIid = device.getGoIPDevice().getCharIid( serviceUuid, spanUuid);
        deadbandIid = device.getGoIPDevice().getCharIid( serviceUuid, deadbandUuid);
        recoveryIid = device.getGoIPDevice().getCharIid( serviceUuid, recoveryUuid);

        GoIPService s = device.getGoIPDevice().getService( device.getGoIPDevice().getAid(), serviceUuid);
        GoIPCharacteristic c;

        c = s.getCharacteristic(offsetIid);                   offset = c.getValue_float();
        c = s.getCharacteristic(spanIid);                     span = c.getValue_float();
        c = s.getCharacteristic(deadbandIid);                 deadband = c.getValue_float();
        // Recovery rate is read as an int while the other three values are floats.
        c = s.getCharacteristic(recoveryIid);                 recoveryRate = c.getValue_int();

        // Each callback converts through Number, so any boxed numeric type the device layer
        // delivers is accepted.
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), offsetIid, (Object o) -> onOffsetChanged(o));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), spanIid, (Object o) -> onSpanChanged(o));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), deadbandIid, (Object o) -> onDeadbandChanged(o));
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), recoveryIid, (Object o) -> onRecoveryRateChanged(o));
    }

    private void onOffsetChanged(Object value)
    {
        offset = ((Number)value).floatValue();
        notifyEvent(ProductEvent.THERMO_TUNING_OFFSET_CHANGED);
    }

    private void onSpanChanged(Object value)
    {
        span = ((Number)value).floatValue();
        notifyEvent(ProductEvent.THERMO_TUNING_SPAN_CHANGED);
    }

    private void onDeadbandChanged(Object value)
    {
        deadband = ((Number)value).floatValue();
        notifyEvent(ProductEvent.THERMO_TUNING_DEADBAND_CHANGED);
    }

    private void onRecoveryRateChanged(Object value)
    {
        // intValue truncates a fractional push, so 2.7 becomes 2.
        recoveryRate = ((Number)value).intValue();
        notifyEvent(ProductEvent.THERMO_TUNING_RECOVERY_RATE_CHANGED);
    }

    /**
     * Raw cached deadband; ThermostatController passes it to TemperatureRange.closest to pick the
     * range shown around the setpoint.
     */
    public float getDeadband() { return deadband; }

    public float getOffset() { return offset; }

    public int getRecoveryRate () {return recoveryRate; }

    public float getSpan() { return span; }

    /**
     * Each setter does nothing without a GoIP device and returns early when the value exactly
     * equals the cache, so no write and no event are issued; otherwise the cache is updated before
     * the write so the getters see the new value immediately.
     */
    public void setDeadband(float value)
    {
        if(device.getGoIPDevice() != null)
        {
            if(deadband == value) return;

            deadband = value;
            device.writeValue(this, device.getGoIPDevice().getAid(),
                    deadbandIid, deadband);
            notifyEvent(ProductEvent.THERMO_TUNING_DEADBAND_CHANGED);
        }
    }

    public void setOffset(float value)
    {
        if(device.getGoIPDevice() != null)
        {
            if(offset == value) return;

            offset = value;
            device.writeValue(this, device.getGoIPDevice().getAid(),
                    offsetIid, offset);
            notifyEvent(ProductEvent.THERMO_TUNING_OFFSET_CHANGED);
        }
    }

    public void setRecoveryRate(int value)
    {
        if(device.getGoIPDevice() != null)
        {
            if(recoveryRate == value) return;

            recoveryRate = value;
            device.writeValue(this, device.getGoIPDevice().getAid(),
                    recoveryIid, recoveryRate);
            notifyEvent(ProductEvent.THERMO_TUNING_RECOVERY_RATE_CHANGED);
        }
    }

    public void setSpan(float value)
    {
        if(device.getGoIPDevice() != null)
        {
            if(span == value) return;

            span = value;
            device.writeValue(this, device.getGoIPDevice().getAid(),
                    spanIid, span);
            notifyEvent(ProductEvent.THERMO_TUNING_SPAN_CHANGED);
        }
    }

    /**
     * Bounds for a tuning adjustment expressed as a temperature difference, so the Fahrenheit
     * values are the Celsius ones scaled by 1.8 without the 32 offset: 3.0 C becomes 5.4 F.
     */
    public enum TuningLimit
    {
        Min(-3.0f, -5.4f),
        Max(3.0f, 5.4f);
        final float celsiusValue;
        final float fahrenheitValue;

        TuningLimit(float cVal, float fVal)
        {
            this.celsiusValue = cVal;
            this.fahrenheitValue = fVal;
        }

        public float valueFor( TemperatureUnit units)
        {
            switch(units)
            {
                case Celsius: return celsiusValue;

                case Fahrenheit: return  fahrenheitValue;

                // For any other unit, the converted zero is subtracted so only the scale of the
                // conversion remains, turning an absolute conversion into a difference; with a
                // Fahrenheit-style conversion, 3.0 gives 37.4 minus 32, which is 5.4.
                default: return (float)(TemperatureUnit.convert(celsiusValue, TemperatureUnit.Celsius, units)
                        - TemperatureUnit.convert(0, TemperatureUnit.Celsius, units));
            }
        }
    }


}
