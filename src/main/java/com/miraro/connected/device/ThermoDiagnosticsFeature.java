/*
 * Mirrors six characteristics of one custom GoIP service as local fields: a sensor value, an
 * active flag, a system type, a mode, a unit and a flagged flag. refreshState resolves each iid,
 * loads the cached values and registers one notify callback per iid. Each callback stores its new
 * value and then posts THERMO_DIAGNOSTIC_INFO_CHANGED through notifyEvent. The getters expose the
 * numeric codes as enums and return null for any code outside its enum.
 */
package com.miraro.connected.device;

import app.events.ProductEvent;

import com.cyritro.gattoip.GoIPService;
import com.miraro.connected.R;

import java.util.UUID;

public class ThermoDiagnosticsFeature extends DeviceFeature
{
    private final UUID serviceUuid = UUID.fromString("ae588f01-4f32-4f78-9d55-33c07f4691ef");
    private final UUID sensorUuid = UUID.fromString("ae588f02-4f32-4f78-9d55-33c07f4691ef");
    private final UUID activeUuid = UUID.fromString("ae588f03-4f32-4f78-9d55-33c07f4691ef");
    private final UUID systemTypeUuid = UUID.fromString("ae588f04-4f32-4f78-9d55-33c07f4691ef");
    private final UUID modeUuid = UUID.fromString("ae588f05-4f32-4f78-9d55-33c07f4691ef");
    private final UUID unitUuid = UUID.fromString("ae588f06-4f32-4f78-9d55-33c07f4691ef");
    private final UUID flaggedUuid = UUID.fromString("ae588f07-4f32-4f78-9d55-33c07f4691ef");

    /**
     * Resolved in refreshState and used both to read the cached values and to key the notify
     * callbacks.
     */
    private long sensorIid;
    private long activeIid;
    private long systemTypeIid;
    private long modeIid;
    private long unitIid;
    private long flaggedIid;

    private int sensorValue;
    private boolean active;
    private int systemType;
    private int modeCode;
    private int unitCode;
    private boolean flagged;

    public ThermoDiagnosticsFeature(ProductDevice device)
    {
        super(device);
    }

    /**
     * Notify values arrive as Object. Numeric ones go through Number so that any boxed integral
     * type works, and the event is posted only after the field is updated.
     */
    private void onSensorValue(Object value)
    {
        sensorValue = ((Number)value).intValue();
        notifyEvent(ProductEvent.THERMO_DIAGNOSTIC_INFO_CHANGED);
    }

    private void onActive(Object value)
    {
        // Unboxing cast: a non-Boolean value throws ClassCastException and a null value
        // NullPointerException, both before any event is posted.
        active = (boolean)value;
        notifyEvent(ProductEvent.THERMO_DIAGNOSTIC_INFO_CHANGED);
    }

    private void onSystemType(Object value)
    {
        systemType = ((Number) value).intValue();
        notifyEvent(ProductEvent.THERMO_DIAGNOSTIC_INFO_CHANGED);
    }

    private void onMode(Object value)
    {
        modeCode = ((Number) value).intValue();
        notifyEvent(ProductEvent.THERMO_DIAGNOSTIC_INFO_CHANGED);
    }

    private void onUnit(Object value)
    {
        unitCode = ((Number) value).intValue();
        notifyEvent(ProductEvent.THERMO_DIAGNOSTIC_INFO_CHANGED);
    }

    private void onFlagged(Object value)
    {
        flagged = (boolean)value;
        notifyEvent(ProductEvent.THERMO_DIAGNOSTIC_INFO_CHANGED);
    }

    /**
     * Values are read before the callbacks are registered, and no event is posted for this initial
     * read, so listeners see only later changes.
     */
    @Override
    protected void refreshState()
    {
        sensorIid = device.getGoIPDevice().getCharIid(serviceUuid, sensorUuid);
        activeIid = device.getGoIPDevice().getCharIid(serviceUuid, activeUuid);
        systemTypeIid = device.getGoIPDevice().getCharIid(serviceUuid, systemTypeUuid);
        modeIid = device.getGoIPDevice().getCharIid(serviceUuid, modeUuid);
        unitIid = device.getGoIPDevice().getCharIid(serviceUuid, unitUuid);
        flaggedIid = device.getGoIPDevice().getCharIid(serviceUuid, flaggedUuid);

        GoIPService service = device.getGoIPDevice().getService(device.getGoIPDevice().getAid(), serviceUuid);

        sensorValue = service.getCharacteristic(sensorIid).getValue_int();
        active = service.getCharacteristic(activeIid).getValue_boolean();
        systemType = service.getCharacteristic(systemTypeIid).getValue_int();
        modeCode = service.getCharacteristic(modeIid).getValue_int();
        unitCode = service.getCharacteristic(unitIid).getValue_int();
        flagged = service.getCharacteristic(flaggedIid).getValue_boolean();

        device.registerNotifyCallback(device.getGoIPDevice().getAid(), sensorIid, this::onSensorValue);
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), activeIid, this::onActive);
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), systemTypeIid, this::onSystemType);
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), modeIid, this::onMode);
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), unitIid, this::onUnit);
        device.registerNotifyCallback(device.getGoIPDevice().getAid(), flaggedIid, this::onFlagged);
    }

    public int getSensorValue()
    {
        return sensorValue;
    }

    /**
     * Codes index declaration order: code 0 gives Hg, 1 gives He, and 2 or a negative code gives
     * null.
     */
    public DiagnosticsMode getMode()
    {
        try
        {
            return DiagnosticsMode.values()[modeCode];
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public DiagnosticsUnit getUnit()
    {
        try
        {
            return DiagnosticsUnit.values()[unitCode];
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public HvacSystemType getSystemType()
    {
        try
        {
            return HvacSystemType.values()[systemType];
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    /**
     * Declaration order is the code mapping used by getMode, getUnit and getSystemType.
     */
    public enum DiagnosticsMode
    {
        Hg,
        He
    }

    public enum DiagnosticsUnit
    {
        O,
        B
    }

    /**
     * Each system type carries a string resource for its label.
     */
    public enum HvacSystemType
    {
        Conventional(R.string.hvac_system_type_conventional),
        HeatPump(R.string.hvac_system_type_heat_pump);

        private final int resId;

        HvacSystemType(int resId)
        {
            this.resId = resId;
        }

        public int getResId()
        {
            return resId;
        }
    }
}
